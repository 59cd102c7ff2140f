/*
 * Each test starts from a logged-in fan with the main tabs built, opens one assignment's detail
 * through its feed row and presses the submit button. It then plays the user's part: returning an
 * activity result, choosing a quiz answer, typing into a dialog or pressing dialog buttons.
 * Results are read from Global.mActivitySubmissionList, the user's points attribute and the dialog
 * fragment tagged "dialog" in the detail's child fragment manager. main is set by startFeed before
 * each test, and open must run before submit, dialog or enter, because those use detail.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.activityfeed;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.kinvey.java.model.KinveyReference;
import com.veldato.universalpictures.fiftyshadesofgrey.AppTestCase;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.camera.CameraActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivitySubmissionEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KActivityService;
import com.veldato.universalpictures.fiftyshadesofgrey.profile.ProfileBadgeDetailFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The fan completes assignments from their detail screen: each kind of ending saves a submission
 * with the assignment's points and shows the result dialog with its badge and reward buttons.
 */
public class AssignmentSubmissionTest extends AppTestCase {

    private MainTabActivity main;
    private ActivityDetailFragment detail;

    @Before
    public void startFeed() {
        logIn("fan", "fanpass1"); // 150 points, no submissions
        main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        idle();
        shadowOf(main).clearNextStartedActivities(); // AdTheorent, on first run
    }

    /** Taps the feed row of the assignment with this name. */
    private void open(String name) {
        ListView list = (ListView) main.findViewById(R.id.lv_activity);
        // Items are matched by the activity's name field rather than the row title. Each matching
        // row is built through the adapter, not found among laid-out children, so off-screen items
        // can be opened too. The loop does not stop at the first match, so every match is clicked.
        for (int i = 0; i < Global.mCollectionList.size(); i++) {
            if (Global.mCollectionList.get(i).activity != null
                    && name.equals(Global.mCollectionList.get(i).activity.getName())) {
                list.getAdapter().getView(i, null, list).performClick();
            }
        }
        idle();
        detail = (ActivityDetailFragment) topOfFeed();
    }

    private static Fragment topOfFeed() {
        return MainTabActivity.mActivityFragment.getChildFragmentManager().findFragmentById(R.id.layout_activityfeed);
    }

    /** Presses the real submit button as a user does, within 5 s of the last pull of the submissions. */
    private void submit() {
        // Advancing 2 s clears the 1 s pause while staying inside the 5 s window.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2)); // the button listens again after 1 s
        detail.getView().findViewById(R.id.btn_activitydetail_submit).performClick();
        idle();
    }

    /** The dialog the detail screen shows now (AlertFragmentHelper). */
    private AlertDialog dialog() {
        idle();
        // Returns the Dialog behind the DialogFragment tagged "dialog". If no such fragment is
        // shown, findFragmentByTag returns null and this call throws.
        return (AlertDialog) ((DialogFragment) detail.getChildFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private void enter(String text) {
        AlertDialog d = dialog();
        ((EditText) d.findViewById(0)).setText(text);
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    /** Checks the title and message of the dialog shown, and its positive, negative and neutral labels ("" = none). */
    private AlertDialog assertDialog(Object title, Object message, Object... buttons) {
        AlertDialog d = dialog();
        assertEquals(string(title), String.valueOf(shadowOf(d).getTitle()));
        assertEquals(string(message), String.valueOf(shadowOf(d).getMessage()));
        int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        // buttons needs at least three entries, matched in order to positive, negative and
        // neutral. String.valueOf of an unlabelled button's text is "", which is how "none" is
        // written.
        for (int i = 0; i < 3; i++) {
            assertEquals(string(buttons[i]), String.valueOf(d.getButton(which[i]).getText()));
        }
        return d;
    }

    private String string(Object textOrRes) {
        // Integers are resolved as string resources through the activity, so expectations can mix
        // resource ids and literal text.
        return textOrRes instanceof Integer ? main.getString((Integer) textOrRes) : (String) textOrRes;
    }

    private static List<ActivitySubmissionEntity> submissions(String activityId) {
        List<ActivitySubmissionEntity> found = new ArrayList<ActivitySubmissionEntity>();
        for (ActivitySubmissionEntity s : Global.mActivitySubmissionList) {
            // Matches on the id in each submission's activity reference, searching the app's
            // in-memory list.
            if (activityId.equals(s.getActivity().getId())) {
                found.add(s);
            }
        }
        return found;
    }

    private static int points() {
        // Points are read as a Number, so stored int and long values both work.
        return ((Number) Global.mKinveyClient.user().get("points")).intValue();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registering the package makes the package manager report that app as installed, which
        // selects the branch for that app when sharing.
        shadowOf(main.getPackageManager()).installPackage(info);
    }

    @Test
    public void sharesSubmitWhenTheirResultComesBack() throws Exception {
        open("RecruitFriends");
        submit();
        // The chooser appears only after the shared image file is written, so await polls until an
        // intent for a result is queued.
        IntentForResult chooser = await(() -> shadowOf(main).getNextStartedActivityForResult());
        assertEquals(102, chooser.requestCode);
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals("Join the fan club", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I am a member of the fan club.\nhttps://example.com/join", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        // Launching the chooser saves nothing; the submission waits for the result to come back.
        assertEquals(0, submissions("a-recruit").size());

        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("completed", submissions("a-recruit").get(0).getStatus());
        // Points rise from 150 to 180, so this assignment is worth 30.
        assertEquals(180, points());
        assertDialog(R.string.congratulations_title, R.string.assigment_completed_message, "", "", R.string.dismiss_button);

        // Facebook's result comes back under 125, and submits once
        install("com.facebook.katana");
        open("Facebook");
        submit();
        IntentForResult facebook = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(125, facebook.requestCode);
        assertEquals(Intent.ACTION_SEND, facebook.intent.getAction());
        assertEquals("Fan club news\nhttps://example.com/news", facebook.intent.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(main).receiveResult(facebook.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, submissions("a-facebook").size());
        // 180 + 20 = 200.
        assertEquals(200, points());
        AlertDialog result = assertDialog(R.string.congratulations_title, R.string.assigment_completed_message,
                R.string.view_badge_button, R.string.dismiss_button, "");
        // its badge is missing from the loaded badge list: the button opens nothing
        Global.mBadgeList.removeIf(badge -> "b-social".equals(badge.getId()));
        press(result, AlertDialog.BUTTON_POSITIVE);
        // The detail is still on top, which shows that the badge button opened nothing.
        assertTrue(topOfFeed() instanceof ActivityDetailFragment);
    }

    @Test
    public void shareWithNoPictureGoesOutAsText() {
        // Without an image id the share has no picture to attach, so its inner intent goes out as
        // text/plain.
        KActivityService.getInstance(main).getActivityWithName("ShareContent").setImageId(null);
        open("ShareContent");
        submit();
        IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(110, chooser.requestCode);
        assertEquals("text/plain", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void quizSubmitsOnlyTheRightAnswer() throws Exception {
        open("MultipleChoice");
        submit();
        AlertDialog quiz = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Which colour is a shade of grey?", String.valueOf(shadowOf(quiz).getMessage()));
        // The answers are the dialog's own ListView. Position 0, "Crimson", is the wrong answer.
        ListView answers = (ListView) shadowOf(quiz).getView();
        assertEquals("Crimson", answers.getAdapter().getItem(0));
        answers.performItemClick(null, 0, 0);
        idle();
        assertDialog(R.string.assignment_multiple_choice_incorrect_tittle,
                R.string.assignment_multiple_choice_incorrect_message, "", "", android.R.string.ok);
        // A wrong answer saves nothing and can be retried with a fresh submit.
        assertEquals(0, submissions("a-quiz").size());

        submit();
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 1, 1);
        idle();
        // The right-answer dialog comes first, and pressing its neutral button brings up the
        // result dialog.
        press(assertDialog("Well done", "That is the right answer.", "", "", R.string.btn_great), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, submissions("a-quiz").size());
        // 150 + 15 = 165.
        assertEquals(165, points());
        // it has a badge and a reward: view badge, view reward, dismiss
        AlertDialog result = assertDialog(R.string.congratulations_title, R.string.assigment_completed_message,
                R.string.view_badge_button, R.string.view_reward_button, R.string.dismiss_button);
        press(result, AlertDialog.BUTTON_POSITIVE);
        assertTrue(topOfFeed() instanceof ProfileBadgeDetailFragment);
    }

    @Test
    public void codeIsCheckedByTheServer() throws Exception {
        open("EnterCode");
        submit();
        enter("NOPE");
        // The server refuses NOPE, and no submission is saved.
        assertDialog(R.string.sorry_title, "This code is not valid for this assignment.", "", "", android.R.string.ok);
        assertEquals(0, submissions("a-entercode").size());

        submit();
        assertDialog("Enter your code", "", R.string.ok, R.string.cancel, ""); // its message is in its layout_dialog
        enter("FAN2015");
        List<ActivitySubmissionEntity> saved = submissions("a-entercode");
        // The saved submission references the tracked code record tc-1 that the server matched to
        // FAN2015.
        assertEquals("tc-1", ((KinveyReference) saved.get(0).get("_tracked_code")).getId());
        // 150 + 50 = 200.
        assertEquals(200, points());
        assertDialog(R.string.congratulations_title, R.string.assigment_completed_message,
                R.string.view_reward_button, R.string.dismiss_button, "");
    }

    @Test
    public void submittedUrlMustBeValid() throws Exception {
        open("SubmitURL");
        submit();
        enter("not a link");
        // A string that is not a link is refused with url_not_valid_message, and no submission is
        // saved.
        assertDialog(R.string.sorry_title, R.string.url_not_valid_message, "", "", android.R.string.ok);
        assertEquals(0, submissions("a-submiturl").size());

        submit();
        enter("https://example.com/my-playlist");
        assertEquals("https://example.com/my-playlist", submissions("a-submiturl").get(0).getUrl());
        // 150 + 15 = 165.
        assertEquals(165, points());
        assertDialog(R.string.congratulations_title, R.string.assigment_completed_message, "", "", R.string.dismiss_button);
    }

    @Test
    public void signingSubmitsOnceAndOpensTheReward() throws Exception {
        open("Sign");
        submit();
        press(assertDialog("The pledge", "I pledge to be a true fan.", R.string.sign_button, R.string.cancel_button, ""),
                AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, submissions("a-sign").size());
        // 150 + 10 = 160.
        assertEquals(160, points());
        press(assertDialog(R.string.congratulations_title, R.string.assigment_completed_message,
                R.string.view_reward_button, R.string.dismiss_button, ""), AlertDialog.BUTTON_POSITIVE);
        assertTrue(topOfFeed() instanceof RewardDetailFragment);

        // Back leaves the reward and returns to the detail. The second submit then hits the
        // one-submission limit and saves nothing.
        main.onBackPressed();
        idle();
        // at most one submission
        submit();
        assertDialog(R.string.sorry_title, R.string.assigment_max_number_completed_message, "", "", android.R.string.ok);
        assertEquals(1, submissions("a-sign").size());
    }

    @Test
    public void selfieIsUploadedSetAsProfileImageAndSubmitted() throws Exception {
        open("Update Your Grey ID");
        submit();
        IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(104, camera.requestCode);
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        // The camera gets mode 104 as an extra, the same number as the request code.
        assertEquals(104, camera.intent.getIntExtra("extraCameraMode", 0));

        File photo = new File(main.getCacheDir(), "selfie.png");
        // Copies an avatar PNG from the test resources into the cache directory, so the upload
        // reads a real image file.
        try (InputStream in = getClass().getResourceAsStream("/com/kinvey/img/avatar.png")) {
            Files.copy(in, photo.toPath());
        }
        Uri uri = Uri.fromFile(photo);
        // The result carries the file URI both as its data and as EXTRA_STREAM.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().setData(uri).putExtra(Intent.EXTRA_STREAM, uri));
        idle();
        String imageId = (String) Global.mKinveyClient.user().get("user_profile_image");
        // The profile image id must differ from img-avatar, so the user record was changed by the
        // upload.
        assertTrue(!"img-avatar".equals(imageId)); // the user was updated with the uploaded file
        assertEquals(1, submissions("a-selfie").size());
        // 150 + 15 = 165.
        assertEquals(165, points());
        assertDialog(R.string.profile_picture_title, R.string.profile_first_picture_message,
                R.string.view_badge_button, R.string.dismiss_button, "");
    }
}
