/*
 * Exercises the social tab of MainTabActivity under Robolectric against the Kinvey client kept in
 * Global, whose records the tests change with save either before the tab opens or after it has
 * loaded. Most tests call openSocialTab first, because it sets main and list, which posts, showRow
 * and chooseFromOverflow all read. Each test then acts on rows, the overflow menu, the like box or
 * the refresh listener, and checks two things: the list as the adapter binds it, and the
 * collections read back through backend. settle advances the main looper so that posted callbacks
 * and layout passes run before any assertion.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.socialfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.api.client.json.GenericJson;
import com.kinvey.java.model.FileMetaData;
import com.veldato.universalpictures.fiftyshadesofgrey.AppTestCase;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.FlaggedSocialFeedEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.SocialBookmarksEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.SocialFeedEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.imageasync.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The social feed tab, seeded with 13 posts, a featured one, one hidden by the moderators
 * (flag: true) and one (p-12) the fan flagged before.
 */
public class SocialFeedTest extends AppTestCase {

    /**
     * Null until openSocialTab runs.
     */
    private MainTabActivity main;
    private ListView list;

    /** Logs the fan in, starts the main tabs and opens the social tab. */
    private void openSocialTab() {
        logIn("fan", "fanpass1");
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist before the tab button is clicked.
        main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        idle();
        main.findViewById(R.id.tabbtn_social).performClick();
        settle();
        list = main.findViewById(R.id.lv_socialfeed);
    }

    /** Runs the callbacks and the next frames (layout) on the main looper. */
    private static void settle() {
        // Advancing the main looper's clock by 100 ms runs every task due in that window,
        // including the layout that fills the list's children.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The text of each post in the list, bound as the list binds it. */
    private List<String> posts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView inflates a new row for each position, so rows that are
            // off screen are read as well.
            View row = list.getAdapter().getView(i, null, list);
            // Removes that tag wherever it appears in the bound text, so the assertions name only
            // the post itself.
            texts.add(((TextView) row.findViewById(R.id.tv_feed_text)).getText().toString().replace(" #FanClub", ""));
        }
        return texts;
    }

    /** Scrolls the row to the top of the list and answers its view. */
    private View showRow(int position) {
        list.setSelection(position);
        settle();
        // getChildAt counts only visible children. For example, if setSelection(8) leaves position
        // 8 first, the index is 8 - 8 = 0. If the list cannot scroll that far and 5 stays first,
        // the index is 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void chooseFromOverflow(int position, int itemId) {
        showRow(position).findViewById(R.id.social_button_overflow).performClick();
        // The popup just opened by the click above is the latest one.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Runs the menu item as if the user had chosen it.
        popup.getMenu().performIdentifierAction(itemId, 0);
    }

    private static <T> T[] backend(String collection, Class<T> type) throws Exception {
        // Reads the whole collection synchronously through the same client the app uses, so
        // assertions see what the app stored.
        return Global.mKinveyClient.appData(collection, type).getBlocking(null, null, 0, false).execute();
    }

    private static void save(GenericJson post) {
        // Records saved before openSocialTab change the first load. Records saved later appear
        // only after a refresh.
        Global.mKinveyClient.appData("SocialFeed", GenericJson.class).save(post, null);
    }

    @Test
    public void featuredPostComesFirstAndFlaggedPostsAreLeftOut() {
        openSocialTab();

        View featured = showRow(0);
        // The featured post's row shows the featured icon; plain rows hide it.
        assertEquals(View.VISIBLE, featured.findViewById(R.id.featured_icon_img).getVisibility());
        assertEquals("poster", ((TextView) featured.findViewById(R.id.tv_username)).getText().toString());
        View post = showRow(1);
        assertEquals(View.GONE, post.findViewById(R.id.featured_icon_img).getVisibility());
        assertEquals("fan", ((TextView) post.findViewById(R.id.tv_username)).getText().toString());
        // ten newest without the hidden one: the featured post, 13..5 without the fan's flagged 12
        assertEquals(List.of("Featured: the premiere is coming", "Fan post number 13", "Fan post number 11",
                "Fan post number 10", "Fan post number 9", "Fan post number 8", "Fan post number 7",
                "Fan post number 6", "Fan post number 5"), posts());
    }

    @Test
    public void postsStillLoadOnceTheFeaturedPostHasEnded() throws Exception {
        GenericJson featured = Global.mKinveyClient.appData("SocialFeed", GenericJson.class)
                .getEntityBlocking("p-featured", null).execute();
        // The test expects a sunset date this early to end the featured post, which then counts as
        // a plain post.
        featured.put("sunset_date", "2015-02-28T00:00:00.000Z");
        save(featured);

        openSocialTab();

        assertEquals(9, list.getAdapter().getCount()); // the ended post is the newest plain one
    }

    @Test
    public void aRecycledRowGetsNoAvatarResolvedForItsFormerPost() throws Exception {
        logIn("fan", "fanpass1");
        GenericJson post = new GenericJson(); // by a user with no profile picture
        post.put("_id", "p-banned");
        post.put("_user", Map.of("_type", "KinveyRef", "_collection", "user", "_id", "u-banned"));
        // The post refers to a user record by reference, as Kinvey stores links between
        // collections.
        save(post);
        // the fan's avatar is in memory, so it shows as soon as its key resolves
        Bitmap fansAvatar = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // The key is the avatar blob's download URL, so the loader finds this bitmap in memory
        // once the fan's avatar key resolves.
        ImageLoader.memoryCache.put(Global.mKinveyClient.appData("_blob", FileMetaData.class)
                .getEntityBlocking("img-avatar", null).execute().getDownloadURL(), fansAvatar);
        List<SocialFeedEntity> feed = new ArrayList<>();
        for (String id : List.of("p-13", "p-banned", "p-11")) {
            // Asks for the _user reference to be resolved along with each post, in the order p-13,
            // p-banned, p-11.
            feed.add(Global.mKinveyClient.appData("SocialFeed", SocialFeedEntity.class)
                    .getEntityBlocking(id, new String[] {"_user"}).execute());
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The adapter runs on a bare Activity, outside the main tabs, with null as its third
        // argument.
        SocialFeedListAdapter adapter = new SocialFeedListAdapter(activity, feed, null);

        View row = adapter.getView(0, null, null); // the fan's post: its avatar key is resolving
        // Passing the first row as convertView makes the adapter rebind that same view for
        // p-banned while the lookup for p-13 is still pending.
        adapter.getView(1, row, null); // the row recycled for the other post
        idle();

        ImageView avatar = row.findViewById(R.id.iv_avatar);
        // If the pending lookup for the fan's post wrote into the recycled row, its drawable would
        // hold fansAvatar.
        assertNotSame(fansAvatar, ((BitmapDrawable) avatar.getDrawable()).getBitmap());
    }

    @Test
    public void lastRowLoadsTheNextOlderPosts() {
        openSocialTab();
        // The first page holds the featured post plus 13, 11, 10, 9, 8, 7, 6 and 5.
        assertEquals(9, list.getAdapter().getCount());

        showRow(8);

        // Binding the last row fetched the rest: 9 + 4 (posts 4 to 1) = 13.
        assertEquals(13, list.getAdapter().getCount());
        assertEquals(List.of("Fan post number 5", "Fan post number 4", "Fan post number 3", "Fan post number 2",
                "Fan post number 1"), posts().subList(8, 13));
    }

    @Test
    public void pullToRefreshReloadsTheFeed() throws Exception {
        openSocialTab();
        showRow(8); // loads the older posts
        GenericJson post = new GenericJson();
        post.put("text", "Fresh post");
        // This date is later than every seeded post, so the new post sorts right after the
        // featured one.
        post.put("creation_date", "2015-03-01T12:00:00.000Z");
        save(post);

        showRow(0); // a pull starts at the top
        // the refresh layout's listener: a swipe sets the layout refreshing here, but the layout calls its
        // listener at the end of the spinner's view animation, which does not end under Robolectric
        MainTabActivity.mSocialFeedFragment.onRefresh();
        settle();

        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.refreshLayout)).isRefreshing());
        List<String> posts = posts();
        // The refresh reloads only the first page and drops the appended rows. The fresh post
        // pushes number 5 out: featured, fresh, then 13, 11, 10, 9, 8, 7, 6.
        assertEquals(9, posts.size());
        assertEquals("Fresh post", posts.get(1));
    }

    @Test
    public void anEmptyFeedClosesTheProgressDialog() throws Exception {
        for (GenericJson post : backend("SocialFeed", GenericJson.class)) { // the moderators hid every post
            post.put("flag", true);
            save(post);
        }

        openSocialTab();

        // The latest dialog is the one shown while the feed loads; with no visible posts it must
        // still be dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailedRefreshKeepsThePostsAndOlderOnesStillAppend() {
        openSocialTab();
        GenericJson unreadable = new GenericJson(); // a post the app cannot read fails the request
        // The text field holds a list instead of a string.
        unreadable.put("text", List.of("not", "text"));
        unreadable.put("creation_date", "2015-03-01T12:00:00.000Z");
        save(unreadable);

        MainTabActivity.mSocialFeedFragment.onRefresh();
        settle();
        // The rows from the first load stay after the failed request.
        assertEquals(9, list.getAdapter().getCount());

        showRow(8); // loads the older posts
        // Paging still works after the failure: 9 + 4 = 13.
        assertEquals(13, list.getAdapter().getCount());
    }

    @Test
    public void flaggingAPostSavesTheFlagAndTakesThePostOut() throws Exception {
        openSocialTab();

        // Row 1 is p-13, the newest plain post.
        chooseFromOverflow(1, R.id.menu_flag);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.flagging_confirmation), shadowOf(confirm).getMessage().toString());
        // The positive button confirms the flag.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        List<String> posts = posts();
        // One post fewer: 9 - 1 = 8, and the featured post stays on top.
        assertEquals(8, posts.size());
        assertFalse(posts.contains("Fan post number 13"));
        assertEquals("Featured: the premiere is coming", posts.get(0));
        List<String> flagged = new ArrayList<>();
        for (FlaggedSocialFeedEntity f : backend("FlaggedSocialFeeds", FlaggedSocialFeedEntity.class)) {
            flagged.add(f.feedId);
        }
        // The seeded flag on p-12 plus the new one, in the order the backend returns them.
        assertEquals(List.of("p-12", "p-13"), flagged);
    }

    @Test
    public void likeAndUnlikeKeepThePostInTheUsersBookmarks() throws Exception {
        openSocialTab();
        // Row 1 is p-13, which the fan has not liked.
        CheckBox like = showRow(1).findViewById(R.id.social_button_like);
        assertFalse(like.isChecked());

        like.performClick();
        idle();
        assertTrue(backend("SocialBookmarks", SocialBookmarksEntity.class)[0].instagram_likes.contains("p-13"));
        // A fresh view bound from the adapter shows the checked state, so it does not rely on the
        // clicked box alone.
        CheckBox rebound = list.getAdapter().getView(1, null, list).findViewById(R.id.social_button_like);
        assertTrue(rebound.isChecked());

        // A second click removes the like again.
        like.performClick();
        idle();
        assertFalse(backend("SocialBookmarks", SocialBookmarksEntity.class)[0].instagram_likes.contains("p-13"));
    }

    @Test
    public void shareSendsThePostAndRemovesTheTemporaryImageOnReturn() {
        openSocialTab();

        shadowOf(main).clearNextStartedActivities(); // the first-run ad screen
        chooseFromOverflow(1, R.id.menu_share);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The share chooser is started for a result under this request code, so the app can delete
        // the image when the result returns.
        assertEquals(107, started.requestCode);
        Intent chooser = started.intent;
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The body is the shared text, a newline, then a file URI.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.social_sharing_body_text) + "\nfile:"));
        File image = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(image.exists());

        // Delivers the result for the chooser intent back to main, which removes the temporary
        // image.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        idle();
        assertFalse(image.exists());
    }
}
