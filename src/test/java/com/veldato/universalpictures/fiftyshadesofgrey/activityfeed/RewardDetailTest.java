/*
 * Robolectric tests that open each reward from the rewards list and check which viewer shows it
 * and what its share button sends. rewardsOfFan logs the fan in, marks three assignments as
 * submitted, starts the main tabs and switches the feed to rewards. open clicks a row by its title
 * and requires the reward detail fragment on top of the feed. loadedUrl and videoUri each first
 * assert which of the web and video layouts is visible, so a reward shown in the wrong viewer
 * fails there before its address is compared.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.activityfeed;

import static com.veldato.universalpictures.fiftyshadesofgrey.activityfeed.ActivityFeedTest.row;
import static com.veldato.universalpictures.fiftyshadesofgrey.activityfeed.ActivityFeedTest.startMain;
import static com.veldato.universalpictures.fiftyshadesofgrey.activityfeed.ActivityFeedTest.submitted;
import static com.veldato.universalpictures.fiftyshadesofgrey.activityfeed.ActivityFeedTest.topOfFeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.VideoView;

import com.veldato.universalpictures.fiftyshadesofgrey.AppTestCase;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class RewardDetailTest extends AppTestCase {

    /** fan, having done the assignments that unlock the other three rewards, on the rewards list. */
    private MainTabActivity rewardsOfFan() {
        logIn("fan", "fanpass1");
        submitted("a-quiz", "a-sign", "a-entercode");
        MainTabActivity main = startMain();
        // The click switches the list to rewards; idle lets the queued work run so the rows exist
        // before any is looked up.
        main.findViewById(R.id.layout_rewards).performClick();
        idle();
        return main;
    }

    private View open(MainTabActivity main, String title) {
        row(main, title).performClick();
        idle();
        // Checking the fragment type first makes a wrong screen fail here rather than as a null or
        // mismatched view in the callers.
        assertTrue(topOfFeed() instanceof RewardDetailFragment);
        return topOfFeed().getView();
    }

    private static String loadedUrl(View detail) {
        assertEquals(View.VISIBLE, detail.findViewById(R.id.web_layout).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.video_layout).getVisibility());
        return shadowOf((WebView) detail.findViewById(R.id.webView_rewarddetail)).getLastLoadedUrl();
    }

    private static Uri videoUri(View detail) throws InterruptedException {
        assertEquals(View.GONE, detail.findViewById(R.id.web_layout).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.surface_video).getVisibility());
        VideoView video = detail.findViewById(R.id.surface_video);
        // Polls at most 500 times with 10 ms sleeps, about 5 s, idling each time so a result
        // posted back from the worker thread can reach the view.
        for (int i = 0; i < 500 && shadowOf(video).getVideoURIString() == null; i++) {
            Thread.sleep(10); // AdGreetz first asks its server on a worker thread
            idle();
        }
        return Uri.parse(shadowOf(video).getVideoURIString());
    }

    @Test
    public void eachRewardTypeOpensInItsViewer() throws Exception {
        MainTabActivity main = rewardsOfFan();
        // The adapter holds the five rewards plus one further row.
        assertEquals(5 + 1, ((ListView) main.findViewById(R.id.lv_activity)).getAdapter().getCount());

        // The wallpaper loads from a local file, so only the scheme and file name are matched and
        // the path, which depends on the test's file directory, is left open.
        assertTrue(loadedUrl(open(main, "Wallpaper")).matches("file:.*/reward\\.png"));
        // Going back after each reward means the next row is clicked on the list and not inside
        // the previous detail.
        main.onBackPressed();
        assertEquals("https://example.com/reward/theme.mp3", loadedUrl(open(main, "Theme Song")));
        main.onBackPressed();
        assertEquals("https://example.com/behind-the-scenes", loadedUrl(open(main, "Behind the Scenes")));
        main.onBackPressed();
        // Unlike the web rewards, the trailer must land in the video viewer.
        assertEquals("https://example.com/reward/trailer.mp4", videoUri(open(main, "Trailer")).toString());
        main.onBackPressed();
        // the greeting's server is out of reach here, so its fixed stream plays
        assertEquals("https://streams.adgreetz.com/a8b526dd8899b545ca39c92f419e2cf2.mp4",
                videoUri(open(main, "Personal Greeting")).toString());
    }

    @Test
    public void shareSendsTheRewardTextAndImage() {
        MainTabActivity main = rewardsOfFan();
        View detail = open(main, "Behind the Scenes");

        // The right action-bar button on the detail is the share button.
        detail.findViewById(R.id.actionbar_right_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The chooser is started for a result with request code 105.
        assertEquals(105, chooser.requestCode);
        // The chooser carries the real send intent inside its EXTRA_INTENT extra, which holds the
        // subject, text and stream.
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Check this out", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I unlocked Behind the Scenes!\nhttps://example.com/behind-the-scenes",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // Only the presence of the image stream is checked, not its content.
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
