/*
 * Tests the assignments feed on MainTabActivity's activity tab against the seeded data for the fan
 * account and for a guest. submitted and submittedAs save ActivitySubmissions records through the
 * app's Kinvey client before the activity starts. startMain builds MainTabActivity and idles the
 * looper so the feed's loads finish. row finds a laid-out feed row by its title, topOfFeed returns
 * the fragment shown over the feed, and latestMessage and wheelText read dialog and ProgressWheel
 * text. Each test then taps rows, switches and buttons and checks the views, dialogs and fragments
 * that follow.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.activityfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.client.json.GenericJson;
import com.todddavies.components.progressbar.ProgressWheel;
import com.veldato.universalpictures.fiftyshadesofgrey.AppTestCase;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivityEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KActivityService;
import com.veldato.universalpictures.fiftyshadesofgrey.imageasync.ImageLoader;
import com.veldato.universalpictures.fiftyshadesofgrey.landing.TourActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.profile.ProfileBadgeDetailFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ActivityFeedTest extends AppTestCase {

    /** Saves completed submissions of the active user, as earlier visits of the app would have. */
    static void submitted(String... activityIds) {
        submittedAs("completed", activityIds);
    }

    /**
     * Each id becomes one submission whose _activity is a KinveyRef to the Activities collection
     * with the given status. Saves run with a null callback, and a single idle after the loop
     * handles everything the saves queued.
     */
    static void submittedAs(String status, String... activityIds) {
        for (String id : activityIds) {
            Map<String, Object> ref = new HashMap<>();
            ref.put("_type", "KinveyRef");
            ref.put("_collection", "Activities");
            ref.put("_id", id);
            GenericJson submission = new GenericJson();
            submission.put("_activity", ref);
            submission.put("status", status);
            Global.mKinveyClient.appData("ActivitySubmissions", GenericJson.class).save(submission, null);
        }
        idle();
    }

    /** Starts the main tabs as the app does and lets the feed's load chain finish. */
    static MainTabActivity startMain(Intent intent) {
        // setup drives the activity through create, start, resume and visible, and the idle then
        // runs the work the feed queued on the main looper.
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
        idle();
        return main;
    }

    static MainTabActivity startMain() {
        // This default intent carries no extras, so just_registered is absent.
        return startMain(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
    }

    /** The feed row showing this title. */
    static View row(MainTabActivity main, String title) {
        ListView list = main.findViewById(R.id.lv_activity);
        // Only rows the ListView has laid out as children are searched, so a title scrolled out of
        // view fails with "no row" even if the adapter holds it. contentEquals compares
        // characters, so styled text still matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_activity_title);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    static Fragment topOfFeed() {
        // Detail screens are placed in layout_activityfeed in the activity fragment's child
        // fragment manager. Null means nothing is shown over the feed.
        return MainTabActivity.mActivityFragment.getChildFragmentManager().findFragmentById(R.id.layout_activityfeed);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String latestMessage() {
        // The cast expects the latest dialog to be an AlertDialog; any other dialog type fails
        // with a ClassCastException.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** The text the wheel draws in its centre. */
    static String wheelText(View wheel) throws Exception {
        // ProgressWheel keeps its centre text in a private field named text, which is read here
        // through reflection.
        Field text = ProgressWheel.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(wheel);
    }

    @Test
    public void headerShowsLevelProgressAndCounts() throws Exception {
        logIn("fan", "fanpass1");
        MainTabActivity main = startMain();

        // fan has 150 points: level 2 (from 100), a quarter of the way to level 3 (at 300)
        assertEquals("2", wheelText(main.findViewById(R.id.pw_intern_level)));
        assertEquals("Intern Level", text(main, R.id.level_name_text));
        ProgressWheel next = main.findViewById(R.id.pw_next_level);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.image_level_max).getVisibility());
        // The percentage follows from the points: (150 − 100) / (300 − 100) = 50 / 200 = 25.
        assertEquals("25", wheelText(next));
        // The progress climbs on the wheel's own thread, so the loop polls every 10 ms for up to
        // 200 rounds, about 2 s, until it reaches the expected 90.
        for (int i = 0; i < 200 && next.getProgress() < 90; i++) {
            Thread.sleep(10); // the wheel's own thread animates it
        }
        assertEquals(90, next.getProgress());
        // all 16 seeded assignments are running; the public Image and URL rewards are fan's
        assertEquals("16", text(main, R.id.tv_assignments));
        assertEquals("2", text(main, R.id.tv_rewards));
        ListView list = main.findViewById(R.id.lv_activity);
        // The count is one more than the 16 assignments. The rewards view shows the same extra
        // entry (2 + 1), so the extra entry does not come from the items.
        assertEquals(16 + 1, list.getAdapter().getCount());
        View checkIn = row(main, "Check In at a Screening").findViewById(R.id.iv_centericon);
        // getCreatedFromResId reports which drawable resource the background was built from, so
        // the icon is checked by resource id rather than by pixels.
        assertEquals(R.drawable.square_location_marker, shadowOf(checkIn.getBackground()).getCreatedFromResId());

        main.findViewById(R.id.user_details_btn).performClick();
        idle();
        assertTrue(MainTabActivity.mProfileFragment.isAdded());
    }

    @Test
    public void switchShowsRewardsAndBackAssignments() {
        logIn("fan", "fanpass1");
        MainTabActivity main = startMain();
        ListView list = main.findViewById(R.id.lv_activity);

        // Tapping the rewards switch fills the list with fan's two rewards and changes the footer
        // text. It also swaps the switch backgrounds: the active one becomes 0xff4a7784 and the
        // inactive one 0xff505050.
        main.findViewById(R.id.layout_rewards).performClick();
        idle();
        assertEquals(2 + 1, list.getAdapter().getCount());
        row(main, "Wallpaper");
        row(main, "Behind the Scenes");
        assertEquals("Check back soon for new rewards.", text(main, R.id.footer_text_view));
        assertEquals(0xff4a7784, ((ColorDrawable) main.findViewById(R.id.layout_rewards).getBackground()).getColor());
        assertEquals(0xff505050, ((ColorDrawable) main.findViewById(R.id.layout_assignments).getBackground()).getColor());

        main.findViewById(R.id.layout_assignments).performClick();
        idle();
        // The list fetched before the first switch reflects both switches, so switching updates
        // this ListView rather than replacing it.
        assertEquals(16 + 1, list.getAdapter().getCount());
        assertEquals("Check back soon for new assignments.", text(main, R.id.footer_text_view));
        assertEquals(0xff4a7784, ((ColorDrawable) main.findViewById(R.id.layout_assignments).getBackground()).getColor());
    }

    @Test
    public void recycledRowShowsOnlyItsNewItem() throws Exception {
        logIn("fan", "fanpass1");
        submitted("a-facebook");
        MainTabActivity main = startMain();
        ActivityFeedFragment feed = MainTabActivity.mActivityFragment;
        feed.constructCollectionData(); // assignments with a reward after every third
        // A separate adapter over the same Global.mCollectionList lets the test call getView
        // directly with a chosen convertView, as a ListView does when it recycles rows.
        ActivityFeedListAdapter adapter = new ActivityFeedListAdapter(feed, Global.mCollectionList, R.id.layout_activityfeed, Global.mKinveyClient);
        ActivityEntity facebook = KActivityService.getInstance(main).getActivityWithName("Facebook");
        int position = 0;
        while (Global.mCollectionList.get(position).activity != facebook) position++;
        String url = facebook.getImageUrl();
        // Waits until the image loader has Facebook's image in its memory cache, which means the
        // first load has finished.
        await(() -> ImageLoader.memoryCache.get(url));
        // the assignment's image id is yet to be resolved; the reward's image is at hand
        facebook.setImageUrl(null);
        // With the URL cleared and the cached file deleted, the assignment's image must be looked
        // up again by id, which takes a looper turn. The reward's image is already in the memory
        // cache under file:reward.png.
        Global.mFileCache.getFileById(facebook.getImageId()).delete();
        Bitmap rewardImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        ImageLoader.memoryCache.put("file:reward.png", rewardImage);
        // With a reward after every third assignment, positions 0, 1 and 2 are assignments and
        // position 3 is the first reward.
        Global.mCollectionList.get(3).reward.setImageUrl("file:reward.png");

        ListView list = main.findViewById(R.id.lv_activity);
        // Passing null builds a fresh row for Facebook, which shows its check icon because of the
        // completed submission.
        View row = adapter.getView(position, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_checkicon).getVisibility());
        adapter.getView(3, row, list); // scrolled on: the row now shows the reward
        // After the row is rebound to the reward, the assignment's late image lookup finishes
        // here. The asserts show it neither restores the check icon nor replaces the reward's
        // bitmap.
        idle(); // the assignment's image id resolves
        assertEquals(View.GONE, row.findViewById(R.id.iv_checkicon).getVisibility());
        assertSame(rewardImage, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.iv_activity_image)).getDrawable()).getBitmap());
    }

    @Test
    public void levelBoundAssignmentIsLockedBelowItsLevel() {
        logIn("fan", "fanpass1");
        MainTabActivity main = startMain();

        // Group Tweet needs level 3: fan (level 2) sees the lock and gets the level alert on a tap
        View groupTweet = row(main, "Group Tweet");
        // iv_righticon is the lock shown on locked rows.
        assertEquals(View.VISIBLE, groupTweet.findViewById(R.id.iv_righticon).getVisibility());
        groupTweet.performClick();
        idle();
        assertEquals("You must reach level 3 to unlock this.", latestMessage());
        // A locked row opens no detail, so nothing sits over the feed.
        assertNull(topOfFeed());

        // Check In needs level 2, fan's own level: open
        View checkIn = row(main, "Check In at a Screening");
        assertEquals(View.GONE, checkIn.findViewById(R.id.iv_righticon).getVisibility());
        checkIn.performClick();
        idle();
        assertTrue(topOfFeed() instanceof ActivityDetailFragment);
    }

    @Test
    public void guestTappingMembersOnlyAssignmentIsOfferedRegistration() {
        // a guest, made as the tour's "continue as guest" makes one
        Global.mKinveyClient.user().create(null, null, SUCCEEDS);
        idle();
        Utils.setGuestUser(true, RuntimeEnvironment.getApplication());
        MainTabActivity main = startMain();

        // Tweet With the Hashtag is not public and has no required level
        View tweet = row(main, "Tweet With the Hashtag");
        assertEquals(View.VISIBLE, tweet.findViewById(R.id.iv_righticon).getVisibility());
        // Recruit Your Friends shows no lock, so for a guest the lock falls only on assignments
        // such as the tweet.
        assertEquals(View.GONE, row(main, "Recruit Your Friends").findViewById(R.id.iv_righticon).getVisibility());
        tweet.performClick();
        idle();
        assertEquals("Register to unlock this assignment.", latestMessage());
        // Clearing the queued intents first makes the next started activity the one launched by
        // the dialog's positive button.
        shadowOf(main).clearNextStartedActivities();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent tour = shadowOf(main).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());
        // The tour is asked to show its join screen through display_join_ranks, and the main
        // activity finishes behind it.
        assertTrue(tour.getBooleanExtra("display_join_ranks", false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void welcomeShowsOnceAfterRegistering() {
        logIn("fan", "fanpass1");
        MainTabActivity main = startMain(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class)
                .putExtra("just_registered", true));

        Dialog welcome = ShadowDialog.getLatestDialog();
        assertEquals("Thanks for registering. Check your inbox for your first message.", latestMessage());
        // The number of shown dialogs is recorded so the repeated fetch notice can be checked to
        // add no new dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        // a later activity fetch, before any button is pressed, does not bring it up again
        KActivityService.getInstance(main).notifyFetchComplete();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        ((AlertDialog) welcome).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The welcome's positive button switches to the inbox tab.
        assertTrue(MainTabActivity.mInboxFragment.isVisible());
    }

    @Test
    public void detailShowsTextsStatusAndRewardArea() {
        logIn("fan", "fanpass1");
        submitted("a-facebook");
        MainTabActivity main = startMain();

        // done and repeatable: check mark in the feed; status, "Submit Again" and its badge in the detail
        View facebook = row(main, "Share on Facebook");
        assertEquals(View.VISIBLE, facebook.findViewById(R.id.iv_checkicon).getVisibility());
        facebook.performClick();
        idle();
        View detail = topOfFeed().getView();
        assertEquals("Assignment Complete", text(detail, R.id.tv_title));
        assertEquals("Complete this assignment to earn 20 points.", text(detail, R.id.tv_description));
        assertEquals("Assignment: Share on Facebook.", text(detail, R.id.assignment_details));
        assertEquals("Submit Again", text(detail, R.id.btn_activitydetail_submit));
        assertEquals(View.GONE, detail.findViewById(R.id.locked_reward_available_layout).getVisibility());
        View badge = detail.findViewById(R.id.big_center_badge_container);
        assertEquals(View.VISIBLE, badge.getVisibility());
        badge.performClick();
        idle();
        assertTrue(topOfFeed() instanceof ProfileBadgeDetailFragment);
        // Two back presses close the badge detail and then the assignment detail, returning to the
        // feed so the next row can be tapped.
        main.onBackPressed();
        main.onBackPressed();
        idle();

        // not yet done: its own title and action, the reward locked
        row(main, "Sign the Pledge").performClick();
        idle();
        detail = topOfFeed().getView();
        assertEquals("Sign the Pledge", text(detail, R.id.tv_title));
        assertEquals("Sign", text(detail, R.id.btn_activitydetail_submit));
        assertEquals(R.drawable.activity_type_icon_pencil_paper,
                shadowOf(detail.findViewById(R.id.iv_activitydetail_action).getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.locked_reward_available_layout).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.big_center_reward_container).getVisibility());
        // Tapping the locked reward only shows a message; no fragment opens over the detail.
        detail.findViewById(R.id.locked_reward).performClick();
        idle();
        assertEquals("Complete this assignment to unlock the reward.", latestMessage());
    }

    @Test
    public void detailCountsAVerifiedSubmissionAsCompleteButNotOneAwaitingVerification() {
        logIn("fan", "fanpass1");
        submittedAs("submitted", "a-tweet");
        submittedAs("verified", "a-instagram");
        MainTabActivity main = startMain();

        // The same detail gives two titles: status "submitted" reads as awaiting, while "verified"
        // counts like "completed".
        row(main, "Tweet With the Hashtag").performClick();
        idle();
        assertEquals("Assignment Submitted", text(topOfFeed().getView(), R.id.tv_title));
        main.onBackPressed();
        idle();
        row(main, "Instagram With the Hashtag").performClick();
        idle();
        assertEquals("Assignment Complete", text(topOfFeed().getView(), R.id.tv_title));
    }
}
