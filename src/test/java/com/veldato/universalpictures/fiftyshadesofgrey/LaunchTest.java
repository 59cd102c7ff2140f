/*
 * Checks where the splash screen sends the user: with no account logged in it starts the tour, and
 * after a seeded login it starts the main tabs. activityAfterSplash builds the splash activity,
 * advances the main looper clock five seconds so its delayed launch fires, and returns the class
 * name of the activity it started.
 */
package com.veldato.universalpictures.fiftyshadesofgrey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.veldato.universalpictures.fiftyshadesofgrey.landing.SplashActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.landing.TourActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class LaunchTest extends AppTestCase {

    private String activityAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void newUserIsLedToTheTour() {
        assertEquals(TourActivity.class.getName(), activityAfterSplash());
    }

    @Test
    public void loggedInUserIsLedToTheMainTabs() {
        logIn("fan", "fanpass1");
        assertEquals(MainTabActivity.class.getName(), activityAfterSplash());
    }
}
