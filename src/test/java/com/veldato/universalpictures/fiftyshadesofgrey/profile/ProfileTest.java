/*
 * Tests the profile tab's figures and the screens opened from it: badges, assignments, the ID
 * card, the profile picture, web pages and log out. Tests open the profile, or log in and start it
 * after changing the stored user. They submit activities through the app's services, click views,
 * and idle or await until asynchronous work has answered. Results are checked on the shown views,
 * on the share intents handed to a chooser, and on what the backend stored: points, submissions
 * and image ids. Point totals start at 150, so each assignment's reward shows as the difference.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.todddavies.components.progressbar.ProgressWheel;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.activityfeed.ActivityDetailFragment;
import com.veldato.universalpictures.fiftyshadesofgrey.camera.CameraActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.BadgeEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KActivityService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KActivitySubmissionService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KBadgeService;
import com.veldato.universalpictures.fiftyshadesofgrey.imageasync.ImageLoader;
import com.veldato.universalpictures.fiftyshadesofgrey.landing.TourActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;

/**
 * Shares ProfileTestCase's profile set-up and lookup helpers with the account tests.
 */
public class ProfileTest extends ProfileTestCase {

    /** The text a level/count wheel draws (the stand-in widget has no getter). */
    private static String wheel(View v) throws Exception {
        Field text = ProgressWheel.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(v);
    }

    @Test
    public void profileShowsTheUsersFigures() throws Exception {
        openProfile();

        assertEquals("Alex", text(view(R.id.tv_profile_firstname)));
        assertEquals("Morgan", text(view(R.id.tv_profile_lastname)));
        assertEquals("fan", text(view(R.id.tv_profile_username)));
        // 150 points: level 2 (from 100 points), a quarter of the way to level 3 (300)
        assertEquals("2", wheel(view(R.id.pw_intern_level)));
        assertEquals("Associate", text(view(R.id.tv_internlevel_data)));
        // This wheel shows the next level, 3. The bar's 25 works out as (150 - 100) / (300 - 100)
        // = 50 / 200 = 25%.
        assertEquals("3", wheel(view(R.id.pw_progress_data)));
        assertEquals(25, ((ProgressBar) view(R.id.pb_progress_data)).getProgress());
        assertEquals("0", wheel(view(R.id.pw_completed_data)));
        assertEquals("0", text(view(R.id.tv_completed_assignments)));
        assertEquals("0", wheel(view(R.id.pw_badges_data)));
        assertEquals("16", text(view(R.id.tv_available_assignments)));
        // The Facebook button offers to link. The edit button is shown and the register/login
        // button is hidden for this signed-in user.
        assertEquals(main.getString(R.string.linked_facebook), text(view(R.id.profile_connect_facebook)));
        assertEquals(View.VISIBLE, view(R.id.actionbar_right_button).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_register_login).getVisibility());
    }

    @Test
    public void earnedBadgeOpensItsDetailWhichSharesIt() throws Exception {
        openProfile();
        // "Share on Facebook" gives the Social Butterfly badge
        KActivitySubmissionService.getInstance(main).submitActivity(KActivityService.getInstance(main).getActivityWithName("Facebook"));
        idle();

        click(view(R.id.layout_badges_assignments));
        View badges = top().getView();
        // The title counts earned badges, one here.
        assertEquals("Badges (1)", text(badges.findViewById(R.id.tv_title)));
        GridView grid = badges.findViewById(R.id.grid_earned_badges);
        View row = grid.getChildAt(0);
        assertEquals("Social Butterfly", text(row.findViewById(R.id.tv_badge_title)));
        click(row);
        // Tapping the row puts ProfileBadgeDetailFragment in the earned_badges_layout_id container
        // of the profile's child fragments.
        View detail = ((ProfileBadgeDetailFragment) profile.getChildFragmentManager()
                .findFragmentById(R.id.earned_badges_layout_id)).getView();
        assertEquals("Social Butterfly", text(detail.findViewById(R.id.tv_badgetitle)));

        // Share starts a chooser for a result. Its inner ACTION_SEND intent carries the text and
        // link, plus a temporary image that must be deleted once the chooser returns.
        click(detail.findViewById(R.id.btn_share));
        IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("I earned the Social Butterfly badge!\nhttps://example.com/badges/social",
                share.getStringExtra(Intent.EXTRA_TEXT));
        File image = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(image.exists());
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertFalse(image.exists());
    }

    @Test
    public void badgeRowKeepsItsOwnIconAndAClosedGridIsLeftAlone() throws Exception {
        openProfile();
        KActivitySubmissionService.getInstance(main).submitActivity(KActivityService.getInstance(main).getActivityWithName("Facebook"));
        KActivitySubmissionService.getInstance(main).submitActivity(KActivityService.getInstance(main).getActivityWithName("ShareIDCard"));
        idle();
        click(view(R.id.layout_badges_assignments));
        GridView grid = top().getView().findViewById(R.id.grid_earned_badges);
        // Checks that a recycled row keeps the icon of the badge it now shows. It also checks that
        // a closed badges screen ignores later fetches.
        BadgesListAdapter adapter = (BadgesListAdapter) grid.getAdapter();
        BadgeEntity first = (BadgeEntity) adapter.getItem(0);
        String url = first.getImageUrl();
        // The wait lasts until the first badge's icon is in the memory cache, so its first load
        // has finished before the setup below changes things.
        await(() -> ImageLoader.memoryCache.get(url));
        // the first badge's image id is yet to be resolved; the second's image is at hand
        first.setImageUrl(null);
        Global.mFileCache.getFileById(first.getImageId()).delete();
        Bitmap secondImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        ImageLoader.memoryCache.put("file:second.png", secondImage);
        ((BadgeEntity) adapter.getItem(1)).setImageUrl("file:second.png");

        // Row 0 starts the first badge's lookup. Reusing the same view for position 1 must stop
        // that late answer from replacing the second badge's icon, which assertSame checks after
        // idle().
        View row = adapter.getView(0, null, grid);
        adapter.getView(1, row, grid); // scrolled on: the row now shows the second badge
        idle(); // the first badge's image id resolves
        assertSame(secondImage, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.iv_badge_icon)).getDrawable()).getBitmap());

        // once the screen is closed, a badge fetch leaves its grid alone
        main.onBackPressed();
        idle();
        KBadgeService.getInstance(main).notifyFetchComplete();
        assertSame(adapter, grid.getAdapter());
    }

    @Test
    public void assignmentListsOpenTheDetailInTheProfileTab() {
        openProfile();

        // The completed list is empty, so its no-assignments layout shows.
        click(view(R.id.layout_completed_assignments));
        View completed = top().getView();
        assertEquals("Completed Assignments", text(completed.findViewById(R.id.tv_title)));
        assertEquals(View.VISIBLE, completed.findViewById(R.id.layout_no_assignments).getVisibility());
        main.onBackPressed();
        idle();

        click(view(R.id.layout_available_assignments));
        View available = top().getView();
        assertEquals("Available Assignments", text(available.findViewById(R.id.tv_title)));
        ListView list = available.findViewById(R.id.lv_assignments);
        // The available list has 16 rows, the same count the profile showed. Tapping one opens
        // ActivityDetailFragment in the profile's layout_assignments container.
        assertEquals(16, list.getAdapter().getCount());
        click(list.getChildAt(0));
        assertTrue(profile.getChildFragmentManager().findFragmentById(R.id.layout_assignments) instanceof ActivityDetailFragment);
    }

    @Test
    public void sharingTheIdCardSubmitsItsAssignmentAndOffersTheBadge() throws Exception {
        openProfile();
        click(view(R.id.id_card_layout));
        ProfileIdCardFragment card = (ProfileIdCardFragment) top();
        assertEquals("Alex", text(card.getView().findViewById(R.id.card_firstname_txt)));

        // The card's share uses request code 106. Returning from the chooser deletes the temporary
        // card image and submits the ID card assignment once.
        click(card.getView().findViewById(R.id.btn_share));
        IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(106, chooser.requestCode);
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File image = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(image.exists());
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        idle();

        assertFalse(image.exists());
        assertEquals(1, storedSubmissions("a-idcard"));
        // Points go from 150 to 175, so this assignment is worth 25.
        assertEquals(new BigDecimal(175), storedUser("u-fan").get("points"));
        // the assignment gives the Card Carrier badge: the offer opens it over the card
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The badge opens in the card's own child container, layout_profile_share_id, so it sits
        // over the card.
        View badge = card.getChildFragmentManager().findFragmentById(R.id.layout_profile_share_id).getView();
        assertEquals("Card Carrier", text(badge.findViewById(R.id.tv_badgetitle)));
    }

    @Test
    public void newPictureIsUploadedSetOnTheUserAndSubmitsItsAssignment() throws Exception {
        logIn("fan", "fanpass1");
        // The user's picture is removed and saved, so the profile starts without one.
        Global.mKinveyClient.user().remove("user_profile_image");
        Global.mKinveyClient.user().update(null);
        idle();
        startProfile();
        // no picture: the ID card stays locked
        click(view(R.id.id_card_layout));
        assertEquals(main.getString(R.string.no_profile_picture_message),
                shadowOf(latestDialog()).getMessage().toString());
        latestDialog().dismiss();

        click(view(R.id.profile_photo));
        IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        // The camera is opened in mode 104 through the extraCameraMode extra.
        assertEquals(104, camera.intent.getIntExtra("extraCameraMode", 0));
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, photoResult());
        idle();

        Object imageId = storedUser("u-fan").get("user_profile_image");
        assertNotNull(imageId);
        assertTrue(storedFile(imageId));
        assertEquals(1, storedSubmissions("a-selfie"));
        // The upload sets a stored image id with its file in the store, and submits a-selfie once.
        // Points go from 150 to 165, a reward of 15.
        assertEquals(new BigDecimal(165), storedUser("u-fan").get("points"));
        // its offer's other button opens the now unlocked ID card
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The picture unlocked the ID card, so the offer's negative button can open it on top.
        assertTrue(top() instanceof ProfileIdCardFragment);
    }

    @Test
    public void webPagesComeFromTheAppSettingsOrTheirFallbacks() {
        openProfile();
        click(view(R.id.btn_terms));
        // The terms page loads the URL from the app settings.
        assertEquals("https://example.com/terms",
                shadowOf((WebView) top().getView().findViewById(R.id.webView_profile)).getLastLoadedUrl());
        main.onBackPressed();
        idle();

        // With the FAQ setting removed, the FAQ page falls back to the portal URL.
        Utils.removeAppSetting(main, "appSettingFqaUrl");
        click(view(R.id.btn_faq));
        assertEquals("http://preview.portal.example/#/faq",
                shadowOf((WebView) top().getView().findViewById(R.id.webView_profile)).getLastLoadedUrl());
    }

    @Test
    public void logOutLeadsBackToTheTour() {
        openProfile();
        click(view(R.id.btn_logout));

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), next.getComponent().getClassName());
        // The default given to getBooleanExtra is true, so this passes only if display_join_ranks
        // was put as false, which opens the tour at its start.
        assertFalse(next.getBooleanExtra("display_join_ranks", true));
        assertTrue(main.isFinishing());
        assertFalse(Global.mKinveyClient.user().isUserLoggedIn());
        // Log out also signs the user out, finishes main and empties Global.mActivityList.
        assertTrue(Global.mActivityList.isEmpty());
    }
}
