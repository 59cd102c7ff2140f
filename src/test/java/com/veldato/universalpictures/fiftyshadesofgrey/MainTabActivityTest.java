/*
 * Each test logs a seeded account in, builds MainTabActivity through its full lifecycle and idles
 * the looper. It then drives the activity as a user would and reads the results from the shadow
 * activity, dialogs, toasts and MainTabActivity's static fragment fields. start builds and idles
 * the activity, nextStarted takes the next started intent and asserts its target class, and
 * highlighted tells a selected tab by its text colour.
 */
package com.veldato.universalpictures.fiftyshadesofgrey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import com.veldato.universalpictures.fiftyshadesofgrey.landing.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** MainTabActivity's own jobs: tabs, the exit dialog, the banned check on resume, first-run tracking. */
public class MainTabActivityTest extends AppTestCase {

    private static MainTabActivity start() {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        idle();
        return main;
    }

    private static Intent nextStarted(MainTabActivity main, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk through the
        // started activities in the order they were started.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static boolean highlighted(MainTabActivity main, int buttonId) {
        // A tab counts as selected when its text colour equals the tabbar_bg colour resource,
        // resolved through getColor so the check follows any change to that resource.
        return ((Button) main.findViewById(buttonId)).getCurrentTextColor() == main.getResources().getColor(R.color.tabbar_bg);
    }

    @Test
    public void tabButtonsHighlightTheirTabAndShowItsFragment() {
        logIn("fan", "fanpass1");
        MainTabActivity main = start();
        assertTrue(highlighted(main, R.id.tabbtn_assignments));
        assertTrue(MainTabActivity.mActivityFragment.isVisible());

        main.findViewById(R.id.tabbtn_social).performClick();
        idle();
        assertTrue(highlighted(main, R.id.tabbtn_social));
        assertFalse(highlighted(main, R.id.tabbtn_assignments));
        assertTrue(MainTabActivity.mSocialFeedFragment.isVisible());
        assertTrue(MainTabActivity.mActivityFragment.isHidden()); // a first visit hides the tab it leaves

        main.findViewById(R.id.tabbtn_assignments).performClick();
        idle();
        assertTrue(highlighted(main, R.id.tabbtn_assignments));
        assertFalse(highlighted(main, R.id.tabbtn_social));
        assertTrue(MainTabActivity.mActivityFragment.isVisible());
        assertTrue(MainTabActivity.mSocialFeedFragment.isHidden());
    }

    @Test
    public void backAsksBeforeExitingAndYesGoesHome() {
        logIn("fan", "fanpass1");
        MainTabActivity main = start();
        // Taking the first-run AdTheorent intent off the queue here means the next intent read
        // after the dialog is the home intent.
        nextStarted(main, AdTheorent.class);

        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Click yes to exit!", shadowOf(exit).getMessage().toString());
        assertFalse(main.isFinishing());

        // The dialog alone leaves the activity running. Only pressing its positive button finishes
        // the activity and starts the home screen.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void bannedUserIsSentToLoginOnResume() {
        logIn("banned", "bannedpass1");
        MainTabActivity main = start();

        Intent login = nextStarted(main, LoginActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP is tested as a single bit, so other flags on the intent do not
        // affect the check.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(main.getString(R.string.aler_user_banned_because_of_inappropriate_use),
                ShadowToast.getTextOfLatestToast());
        // Besides the redirect, the banned path shows the ban message as a toast, logs the user
        // out of the client and finishes the activity.
        assertFalse(Global.mKinveyClient.user().isUserLoggedIn());
        assertTrue(main.isFinishing());
    }

    @Test
    public void firstRunStartsAdTheorentThatFinishesAndLoadsTheAdTrackingUrl() {
        logIn("fan", "fanpass1");
        MainTabActivity main = start();

        Intent adTheorent = nextStarted(main, AdTheorent.class);
        // The intent MainTabActivity started is replayed into a real AdTheorent, which finishes
        // itself during setup.
        AdTheorent tracker = Robolectric.buildActivity(AdTheorent.class, adTheorent).setup().get();
        assertTrue(tracker.isFinishing());
        // the properties ask for a web ping: the install URL opens in the browser before the flag is cleared
        Intent web = shadowOf(tracker).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().startsWith("http://adentifi.com/tracking/track_clickat-cpi-1.php?androidid="));
        // The first-run flag is read with true as the default, so false here proves the flag was
        // written.
        assertFalse(main.getSharedPreferences("AdTheorent", Context.MODE_PRIVATE).getBoolean("AdTheorent_First_Run", true));

        // Two seconds of clock time let the delayed load of the ad web view run. The loaded URL
        // and the JavaScript setting are then read through the shadow and the settings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        WebView adWebView = main.findViewById(R.id.ad_web_view);
        assertEquals("https://example.com/ad-tracking", shadowOf(adWebView).getLastLoadedUrl());
        assertTrue(adWebView.getSettings().getJavaScriptEnabled());
    }
}
