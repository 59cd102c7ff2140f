/*
 * Checks NotificationService's delivery when observers change: one that removes itself during its
 * update gets only the first post, and one added twice under the same name is called once per
 * post. The two posts therefore give once, twice, twice.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.dataservice;

import static org.junit.Assert.assertEquals;

import com.veldato.universalpictures.fiftyshadesofgrey.AppTestCase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class NotificationServiceTest extends AppTestCase {

    @Test
    public void observerRemovingItselfAndOneAddedTwiceAreEachNotifiedOnce() {
        final NotificationService service = NotificationService.getInstance();
        final List<String> calls = new ArrayList<String>();
        Observer once = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                calls.add("once");
                // The removal happens while "n" is being delivered, and delivery to the other
                // observer must still go on.
                service.removeObserver("n", this);
            }
        };
        Observer twice = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                calls.add("twice");
            }
        };
        service.addObserver("n", once);
        service.addObserver("n", twice);
        service.addObserver("n", twice);

        service.postNotification("n", null);
        service.postNotification("n", null);

        assertEquals("[once, twice, twice]", calls.toString());
    }
}
