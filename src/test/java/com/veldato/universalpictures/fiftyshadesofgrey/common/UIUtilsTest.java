/*
 * Checks that UIUtils counts overlapping progress-dialog shows: hiding when nothing is shown does
 * not fail, and after two shows the first hide leaves the dialog up while the second takes it
 * down.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.veldato.universalpictures.fiftyshadesofgrey.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class UIUtilsTest extends AppTestCase {

    @Test
    public void progressDialogStaysUpUntilTheLastOverlappingShowIsHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UIUtils.hideProgressDialog(); // nothing shown: harmless
        UIUtils.showProgressDialog(activity);
        // The dialog captured after the first show is the one the later hides must keep up and
        // then take down.
        Dialog dialog = ShadowDialog.getLatestDialog();
        UIUtils.showProgressDialog(activity);

        UIUtils.hideProgressDialog();
        assertTrue(dialog.isShowing());
        UIUtils.hideProgressDialog();
        assertFalse(dialog.isShowing());
    }
}
