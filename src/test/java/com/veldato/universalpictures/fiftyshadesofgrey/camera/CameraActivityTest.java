/*
 * Tests the selfie path of the camera screen from the dialog to the returned result. Media is
 * registered under the media store authority so the platform's scan of the output file gets an
 * answer. The test starts CameraActivity with mode 104, picks the first dialog item, writes bytes
 * to the output file the way a camera app would, then delivers RESULT_OK. It expects the activity
 * to finish and return the file's Uri both as data and as EXTRA_STREAM.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.veldato.universalpictures.fiftyshadesofgrey.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

public class CameraActivityTest extends AppTestCase {

    /**
     * Android 15 hands a camera intent's file: EXTRA_OUTPUT to MediaStore.scanFile on its way out;
     * the media provider answers the scanned file's Uri.
     */
    public static class Media extends ContentProvider {
        /**
         * Ignores the method name and the extras: it treats arg as a file path and answers with
         * that file's file: Uri under EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * onCreate returns true so the provider counts as ready; the other operations return null
         * or zero, so only call has any effect.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void selfieModeReturnsThePhotoAsDataAndStream() throws Exception {
        // The provider has to be registered before the result arrives, because the scan runs when
        // the photo is handed back.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Intent selfie = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("extraCameraMode", 104);
        // setup runs the lifecycle through resume, which is when the source dialog is already
        // showing.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, selfie).setup().get();

        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Take Photo
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The photo's location is read back from the capture intent's EXTRA_OUTPUT Uri rather than
        // assumed.
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(photo.getParent().endsWith("DCIM/FSOG"));
        // The file must exist before the result is delivered, because the activity returns the
        // file it chose.
        Files.write(photo.toPath(), new byte[] {1, 2, 3}); // the camera app writes the photo
        // The result carries no intent, so the activity can only return the file it passed as
        // EXTRA_OUTPUT.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);

        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(Uri.fromFile(photo), result.getData());
        assertEquals(Uri.fromFile(photo), result.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
