/*
 * Tests the profile tab's account features: editing the profile, and linking and unlinking
 * Facebook, Google+ and Foursquare. ProfileTestCase provides the shared pieces: main and
 * mainController, the profile fragment, and top() for the screen pushed over the profile (null
 * once it is closed). It also provides storedUser and storedFile, which read what the backend
 * saved. Tests open the profile, click views and then idle or await, so asynchronous saves and
 * lookups have answered before the stored user is checked. Some tests run one looper task at a
 * time, to place a recreate or a screen close between a request and its reply.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.profile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.social_login.GoogleLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import signin.SignInServer;

/** Edit profile, linking and unlinking networks. */
public class ProfileAccountTest extends ProfileTestCase {

    /**
     * The action bar's right button on the profile opens the edit screen. The view returned is the
     * one of whatever fragment is on top after the click.
     */
    private View openEdit() {
        openProfile();
        click(view(R.id.actionbar_right_button));
        return top().getView();
    }

    @Test
    public void editProfileStopsAtAnEmptyFirstName() throws Exception {
        // An emptied first name must stop the save with a toast. The edit screen stays on top, and
        // the stored city keeps its earlier value even though a new city was typed.
        View edit = openEdit();
        ((EditText) edit.findViewById(R.id.EditText_FirstName)).setText("");
        ((EditText) edit.findViewById(R.id.EditText_City)).setText("Chicago");
        click(edit.findViewById(R.id.actionbar_right_button));

        assertEquals(main.getString(R.string.first_name_message_empty_field), ShadowToast.getTextOfLatestToast());
        assertSame(edit, top().getView());
        assertEquals("Springfield", storedUser("u-fan").get("city"));
    }

    @Test
    public void editProfileSavesTheUserWithANewPhoto() throws Exception {
        View edit = openEdit();
        assertEquals("fan@example.com", text(edit.findViewById(R.id.EditText_Email)));
        click(edit.findViewById(R.id.profile_photo));
        // The edit screen asks the camera with request code 113. The delivered result is the photo
        // from photoResult().
        IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(113, camera.requestCode);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, photoResult());
        idle();
        // The staged photo is not uploaded until Save, so the stored image id is still the old
        // one.
        assertEquals("img-avatar", storedUser("u-fan").get("user_profile_image")); // kept until saved
        ((EditText) edit.findViewById(R.id.EditText_FirstName)).setText("Alexa");
        ((EditText) edit.findViewById(R.id.EditText_City)).setText("Chicago");
        click(edit.findViewById(R.id.actionbar_right_button));

        assertEquals("Alexa", storedUser("u-fan").get("first_name"));
        assertEquals("Chicago", storedUser("u-fan").get("city"));
        // State and date of birth were not touched, so they must keep their stored values through
        // the save.
        assertEquals("Illinois", storedUser("u-fan").get("state"));
        assertEquals("1990/05/14", storedUser("u-fan").get("DOB"));
        assertTrue(storedFile(storedUser("u-fan").get("user_profile_image")));
        // A new image id means the photo was uploaded and stored. top() being null shows the edit
        // screen closed, and the profile header shows the new name.
        assertNotEquals("img-avatar", storedUser("u-fan").get("user_profile_image"));
        assertNull(top());
        assertEquals("Alexa", text(view(R.id.tv_profile_firstname)));
    }

    @Test
    public void imageLookupFailingAfterTheSaveClosedTheScreenIsReported() throws Exception {
        View edit = openEdit();
        // No camera result is ever delivered, so no new photo is staged.
        click(edit.findViewById(R.id.profile_photo)); // the camera is left without a photo
        Global.mKinveyClient.user().put("user_profile_image", "img-gone"); // a file the store no longer has
        edit.findViewById(R.id.actionbar_right_button).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        // Tasks are run one at a time and only until the saving dialog hides. The save's success
        // is handled, but the image lookup's answer is still queued.
        while (saving.isShowing()) {
            shadowOf(getMainLooper()).runOneTask(); // until the save succeeds
        }
        // The pending pop of the edit screen is forced now, so the screen is gone before idle()
        // delivers the failed lookup. The error toast must still appear.
        profile.getChildFragmentManager().executePendingTransactions(); // the screen closes before the lookup answers
        idle();
        assertNull(top());
        assertEquals("Profile image downloading error.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookLinksAndALaterPhotoIsStillUploaded() throws Exception {
        openProfile();
        // Linking stores the Facebook id on the user and turns the button into an unlink.
        click(view(R.id.profile_connect_facebook));
        assertEquals("100000000000001", storedUser("u-fan").get("facebook_user_id"));
        assertEquals(main.getString(R.string.unlinked_facebook), text(view(R.id.profile_connect_facebook)));

        // A photo taken after linking must still be uploaded and replace the stored image id.
        click(view(R.id.profile_photo));
        IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, photoResult());
        idle();
        assertNotEquals("img-avatar", storedUser("u-fan").get("user_profile_image"));
    }

    /** Starts Google+ linking from the profile and picks the account; returns once the screen has closed. */
    private void linkGooglePlus(String account) throws Exception {
        // The Google+ button must start GoogleLoginActivity. Main is paused as it would be while
        // that activity covers it.
        click(view(R.id.profile_connect_google));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(GoogleLoginActivity.class.getName(), started.getComponent().getClassName());
        mainController.pause();
        GoogleLoginActivity google = Robolectric.buildActivity(GoogleLoginActivity.class, started).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is showing while the account picker is open.
        assertTrue(progress.isShowing());

        IntentForResult picker = shadowOf(google).getNextStartedActivityForResult();
        // The account name is delivered as the picker's result, under
        // AccountManager.KEY_ACCOUNT_NAME, which is what an account chooser returns.
        shadowOf(google).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        // The lambda gives null until the activity is finishing, so the wait ends only once
        // linking has answered and the screen closed itself.
        await(() -> google.isFinishing() ? google : null);
        assertFalse(progress.isShowing());
        // Resuming main lets the profile refresh its link buttons from the updated user.
        mainController.resume();
    }

    @Test
    public void googlePlusLinksThePickedAccountButNotOneTheServerRefuses() throws Exception {
        // The refused account is tried first, so the later success shows the first attempt left
        // the user unchanged.
        openProfile();
        // the server answers 401 for an account it does not know: the screen says so and closes
        linkGooglePlus("someone.else@gmail.com");
        assertEquals("Linking Google+ user failed", ShadowToast.getTextOfLatestToast());
        assertNull(storedUser("u-fan").get("googleplus_user_id"));

        linkGooglePlus("dana.reader@gmail.com");
        // The stored id comes from the server's answer for the picked account, and the button now
        // offers to unlink.
        assertEquals("110000000000000000001", storedUser("u-fan").get("googleplus_user_id"));
        assertEquals(main.getString(R.string.unlinked_google_plus), text(view(R.id.profile_connect_google)));
    }

    /** The WebView of Foursquare's authorize dialog. */
    private static WebView oauthPage() {
        // The authorize dialog's content frame is expected to hold the WebView as its first child.
        // A different layout makes the cast fail.
        return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void foursquareLinksAfterTheAuthorizeRedirectButNotWhenDenied() throws Exception {
        openProfile();
        click(view(R.id.profile_connect_foursquare));
        WebView oauth = oauthPage();
        // The authorize page is loaded from the sign-in server whose base URL is in the
        // SignInServer.SETTING system property.
        assertTrue(shadowOf(oauth).getLastLoadedUrl().startsWith(System.getProperty(SignInServer.SETTING) + "/oauth2/authenticate"));
        // The redirect is fed straight to the WebView client. An error parameter is shown as a
        // toast, and the button keeps its link label.
        shadowOf(oauth).getWebViewClient().shouldOverrideUrlLoading(oauth, "http://localhost/foursquare?error=access_denied");
        assertEquals("access_denied", ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.linked_foursquare), text(view(R.id.profile_connect_foursquare)));

        click(view(R.id.profile_connect_foursquare));
        oauth = oauthPage();
        // A code parameter in the redirect leads to linking. The await ends once the user has a
        // Foursquare id, and idle() lets the button update.
        shadowOf(oauth).getWebViewClient().shouldOverrideUrlLoading(oauth, "http://localhost/foursquare?code=fsq-code-1");
        await(() -> Global.mKinveyClient.user().get("foursquare_user_id"));
        idle();
        assertEquals("3000001", storedUser("u-fan").get("foursquare_user_id"));
        assertEquals(main.getString(R.string.unlinked_foursquare), text(view(R.id.profile_connect_foursquare)));
    }

    @Test
    public void unlinkingANetworkRemovesItsRowAndId() throws Exception {
        // The user gets two linked networks, saved with update(null). The idle lets that save
        // finish before the profile reads the user.
        logIn("fan", "fanpass1");
        Global.mKinveyClient.user().put("facebook_user_id", "100000000000001");
        Global.mKinveyClient.user().put("instagram_user_id", "1000001");
        Global.mKinveyClient.user().update(null);
        idle();
        startProfile();
        click(view(R.id.btn_socail_accounts));
        ListView list = top().getView().findViewById(R.id.listView_main);
        ListAdapter rows = list.getAdapter();
        // Three rows: a disabled header and one row for each linked network.
        assertEquals(3, rows.getCount());
        assertFalse(rows.isEnabled(0)); // the header
        assertEquals("Unlink Facebook", text(list.getChildAt(1)));

        // Tapping row 1 asks for confirmation, and its positive button unlinks Facebook only. The
        // same adapter then holds 2 rows, with Instagram moved up to row 1.
        shadowOf(list).performItemClick(1);
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(storedUser("u-fan").get("facebook_user_id"));
        assertEquals("1000001", storedUser("u-fan").get("instagram_user_id"));
        assertEquals(2, rows.getCount());
        assertEquals("Unlink Instagram", text(list.getChildAt(1)));

        // a refused update that answers after the device is turned is still reported
        Global.mKinveyClient.user().setUsername("poster"); // as a failed profile save leaves it
        shadowOf(list).performItemClick(1);
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One task starts the update. The activity is then recreated and idle() delivers the
        // refusal, which must still show its toast.
        shadowOf(getMainLooper()).runOneTask(); // the update is under way
        mainController.recreate();
        idle();
        assertEquals("Unlinking account failed!", ShadowToast.getTextOfLatestToast());
    }
}
