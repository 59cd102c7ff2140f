/*
 * Creates a new, uniquely named JPEG file in the album and lets the user choose the camera or the
 * gallery from a dialog. The pending request is tracked through mFile, which survives recreation
 * through the saved state. onActivityResult fills the file, asks the media scanner to index it,
 * may launch a share, and only then returns the Uri. The share's own result code is not inspected.
 * A failed or cancelled step finishes without setting a result.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.common.io.Files;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.camera.photogallery.AppConstant;

import java.io.File;
import java.io.InputStream;

/**
 * Takes a photo with the device's camera app or picks one from the gallery, keeps it as a new
 * file in the app's album and returns its file: Uri with RESULT_OK, as data and as EXTRA_STREAM.
 * With "extraCameraMode" 109 the photo is first sent to Instagram, with 101 shared through a
 * chooser. Cancelling returns RESULT_CANCELED.
 */
public class CameraActivity extends Activity {

    /**
     * Request codes tell onActivityResult which step came back; REQUEST_SHARE skips the copy and
     * the share and goes straight to returning the Uri.
     */
    private static final int REQUEST_CAMERA = 1, REQUEST_GALLERY = 2, REQUEST_SHARE = 3;

    /**
     * Target file of the pending request, null until the user picks a dialog item. A non-null
     * value in onCreate therefore means a result is still owed to this activity.
     */
    private File mFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null on first launch; on recreation it restores the file chosen
        // before the other app came to the front.
        if (savedInstanceState != null) {
            mFile = (File) savedInstanceState.getSerializable("file");
        }
        if (mFile != null) {
            return; // the camera, gallery or share is still on its way back
        }

        // The album lies directly under external storage; mkdirs does nothing when it already
        // exists, and its result is not checked.
        File album = new AlbumStorageDirFactory() {
            @Override
            public File getAlbumStorageDir(String albumName) {
                return new File(Environment.getExternalStorageDirectory(), albumName);
            }
        }.getAlbumStorageDir(AppConstant.PHOTO_ALBUM);
        album.mkdirs();
        // Naming by the current millisecond gives each launch its own file. Nothing is written
        // here: the camera or the gallery copy creates the file later.
        final File file = new File(album, "IMG_" + System.currentTimeMillis() + ".jpg");

        new AlertDialog.Builder(this)
                .setItems(new String[] { "Take Photo", "Photos" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set just before leaving, so onSaveInstanceState stores it while the
                        // camera or gallery is in front.
                        mFile = file;
                        if (which == 0) {
                            // The camera app writes the full photo straight into the file through
                            // EXTRA_OUTPUT, so its result data is never read.
                            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file)), REQUEST_CAMERA);
                        } else {
                            // The gallery answers with a content Uri in the result data, which
                            // onActivityResult copies into the file.
                            startActivityForResult(new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out of the dialog ends the activity with no result set, so the
                        // caller gets RESULT_CANCELED.
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null when no choice was made yet, which makes onCreate show the dialog again
        // after recreation.
        outState.putSerializable("file", mFile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Built before any branch because every successful outcome returns it; mFile must already
        // be set by the dialog choice.
        Uri uri = Uri.fromFile(mFile);
        // A share result of any code falls through to returning the photo, since the file is
        // already complete by then.
        if (requestCode != REQUEST_SHARE) {
            if (resultCode != RESULT_OK) {
                finish();
                return;
            }
            try {
                if (requestCode == REQUEST_GALLERY) {
                    // Guava's ByteSink replaces the file's contents with the whole stream. A null
                    // data, a null Uri or a read error lands in the catch and ends the activity
                    // without a result.
                    InputStream in = getContentResolver().openInputStream(data.getData());
                    Files.asByteSink(mFile).writeFrom(in);
                    in.close();
                }
            } catch (Exception e) {
                finish();
                return;
            }
            // Asks the media scanner to index the new file so other apps' image queries can find
            // it.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

            // A missing extra takes Global.TAB_REQ_CAMERA_IMAGE as the mode.
            int mode = getIntent().getIntExtra("extraCameraMode", Global.TAB_REQ_CAMERA_IMAGE);
            if (mode == Global.ASSIGNMENT_SHOW_YOUR_STYLE_CODE || mode == Global.ASSIGNMENT_CHARLIE_TANGO_CODE) {
                Intent share = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri);
                // The Charlie Tango mode targets the Instagram package directly; the other share
                // mode opens a system chooser. Returning here defers setResult until the share
                // comes back as REQUEST_SHARE.
                startActivityForResult(mode == Global.ASSIGNMENT_CHARLIE_TANGO_CODE ? share.setPackage("com.instagram.android")
                        : Intent.createChooser(share, null), REQUEST_SHARE);
                return;
            }
        }
        setResult(RESULT_OK, new Intent().setData(uri).putExtra(Intent.EXTRA_STREAM, uri));
        finish();
    }
}
