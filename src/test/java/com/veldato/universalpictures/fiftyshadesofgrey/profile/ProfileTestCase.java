package com.veldato.universalpictures.fiftyshadesofgrey.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.gson.GsonFactory;
import com.veldato.universalpictures.fiftyshadesofgrey.AppTestCase;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Starts the main tabs as the app does for the seeded user fan and opens the profile tab with its button. */
abstract class ProfileTestCase extends AppTestCase {

    ActivityController<MainTabActivity> mainController;
    MainTabActivity main;
    ProfileFragment profile;

    void openProfile() {
        logIn("fan", "fanpass1");
        startProfile();
    }

    void startProfile() {
        mainController = Robolectric.buildActivity(MainTabActivity.class).setup();
        main = mainController.get();
        idle();
        shadowOf(main).clearNextStartedActivities(); // AdTheorent's first run
        main.findViewById(R.id.tabbtn_profile).performClick();
        idle();
        profile = MainTabActivity.mProfileFragment;
    }

    /** A view of the profile screen itself. */
    <T extends View> T view(int id) {
        return profile.getView().findViewById(id);
    }

    /** The sub-screen on top in the profile's layout_profile. */
    Fragment top() {
        return profile.getChildFragmentManager().findFragmentById(R.id.layout_profile);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    /** The camera's result as the app receives it: a PNG file written here, as data and EXTRA_STREAM. */
    Intent photoResult() throws Exception {
        File photo = new File(main.getCacheDir(), "selfie.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent().setData(Uri.fromFile(photo)).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
    }

    /** Whether the stand-in's file store holds the file. */
    static boolean storedFile(Object id) throws Exception {
        for (GenericJson file : stored("_blob")) {
            if (file.get("_id").equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** The records as the Kinvey stand-in keeps them in its collection file. */
    static List<GenericJson> stored(String collection) throws Exception {
        List<GenericJson> records = new ArrayList<>();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "kinvey/" + collection + ".json");
        try (InputStream in = new FileInputStream(file)) {
            GsonFactory.getDefaultInstance().createJsonParser(in, StandardCharsets.UTF_8).parseArray(records, GenericJson.class);
        }
        return records;
    }

    /** How many submissions of the activity the stand-in keeps for fan. */
    static int storedSubmissions(String activityId) throws Exception {
        int n = 0;
        for (GenericJson s : stored("ActivitySubmissions")) {
            if ("u-fan".equals(((Map<?, ?>) s.get("_acl")).get("creator"))
                    && activityId.equals(((Map<?, ?>) s.get("_activity")).get("_id"))) {
                n++;
            }
        }
        return n;
    }

    static GenericJson storedUser(String id) throws Exception {
        for (GenericJson user : stored("user")) {
            if (id.equals(user.get("_id"))) {
                return user;
            }
        }
        return null;
    }
}
