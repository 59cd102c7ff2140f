/*
 * Tests the landing screens under Robolectric: the tour's join page, log in, password reset,
 * two-step email registration and Facebook registration. Each test builds an activity, types into
 * its fields and clicks its views, then drains the main looper with idle() so posted work has run.
 * It then checks the next started intent, the latest toast or dialog title, and the user held by
 * Global.mKinveyClient. The helpers read Robolectric's static "latest dialog" and "next started
 * activity" records. So a dialog must be read only after idling, and each nextStarted call
 * consumes one queued intent.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.veldato.universalpictures.fiftyshadesofgrey.AppTestCase;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.social_login.FacebookLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

/** The landing jobs: tour page three, log in, password reset, registration in two steps, Facebook registration. */
public class LandingTest extends AppTestCase {

    /**
     * Idles first because a dialog shown from posted work does not exist until the looper runs. If
     * nothing new was shown, the same dialog as before comes back, which is why the retry test
     * checks identity with assertNotSame.
     */
    private static AlertDialog latestAlert() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The title is read through the shadow because AlertDialog has no public title getter. A
     * dialog shown without a title makes toString throw.
     */
    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /**
     * which is one of the DialogInterface.BUTTON_* constants. getButton gives null for a button
     * the dialog does not have, so the click then throws. Idling afterwards lets the button's
     * listener, and anything it posts, finish before the test checks state.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * Fails with ClassCastException if the id is not an EditText, and with NullPointerException if
     * the layout lacks it.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Each call removes one intent from the shadow's queue, so two calls check two different
     * launches. When nothing was started the intent is null and the call fails with
     * NullPointerException, not an assertion error.
     */
    private static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Depth-first, pre-order search that returns the first EditText found under view, or null. It
     * is used to reach the input of the password reset dialog, whose id is not known here.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The display_join_ranks extra opens the tour at its join page, where the guest and Facebook
     * buttons are. setup() runs create, start and resume, and idle() lets the page's posted work
     * settle.
     */
    private static TourActivity tourAtJoinRanks() {
        TourActivity tour = Robolectric.buildActivity(TourActivity.class,
                new Intent().putExtra("display_join_ranks", true)).setup().get();
        idle();
        return tour;
    }

    /**
     * The returned activity lets the caller check toasts, started intents and isFinishing. idle()
     * after the click means the backend's login answer has already been handled.
     */
    private static LoginActivity logInThroughScreen(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_username, username);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_login).performClick();
        idle();
        return login;
    }

    /** Step 1 filled and continued; answers step 2 started from the intent step 1 sent. */
    private static RegisterWithEmailNextActivity registerStepOne(String username) {
        // Every step 1 field is filled, so only the username varies between callers. Passing
        // "fan", a name the login tests sign in with, makes the later sign-up collide with an
        // existing user.
        RegisterWithEmailActivity step1 = Robolectric.buildActivity(RegisterWithEmailActivity.class).setup().get();
        type(step1, R.id.et_firstname, "Sam");
        type(step1, R.id.et_lastname, "O'Neil");
        type(step1, R.id.et_email, "sam@example.com");
        type(step1, R.id.et_username, username);
        type(step1, R.id.et_password, "sampass1");
        step1.findViewById(R.id.btn_register_continue).performClick();
        idle();
        // Step 2 is built from the very intent step 1 started, so any extras step 1 passes along
        // reach it just as in the app.
        Intent next = nextStarted(step1, RegisterWithEmailNextActivity.class);
        return Robolectric.buildActivity(RegisterWithEmailNextActivity.class, next).setup().get();
    }

    /** Opens the date of birth picker, sets the date the given years before today and confirms it. */
    private static void pickBirthday(RegisterWithEmailNextActivity step2, int yearsAgo) {
        // Tapping the date of birth field opens a DatePickerDialog. Idling makes it the latest
        // dialog before it is read.
        step2.findViewById(R.id.et_dob).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Only the year moves back and day and month stay today's. With yearsAgo 13 the user turns
        // 13 exactly today. Calendar.MONTH is zero-based, which is what updateDate expects.
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -yearsAgo);
        picker.updateDate(birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
        // The positive button hands the date to the activity's listener. Idling lets the activity
        // update the over-17 box before the caller checks it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void guestButtonCreatesGuestAndOpensMainTabsAsJustRegistered() {
        // Confirming the remain-guest prompt should sign up a guest, launch the main tabs flagged
        // just_registered, and finish the tour.
        TourActivity tour = tourAtJoinRanks();
        tour.findViewById(R.id.btn_register_guest).performClick();
        AlertDialog prompt = latestAlert();
        assertEquals(tour.getString(R.string.registration_remain_guest_title), title(prompt));

        click(prompt, DialogInterface.BUTTON_POSITIVE);

        Intent main = nextStarted(tour, MainTabActivity.class);
        assertTrue(main.getBooleanExtra("just_registered", false));
        assertTrue(Global.mKinveyClient.user().isUserLoggedIn());
        assertTrue(Utils.isGuestUser(tour));
        assertTrue(tour.isFinishing());
    }

    @Test
    public void failedGuestSignUpLetsTheGuestButtonTryAgain() {
        TourActivity tour = tourAtJoinRanks();
        // The backend's user file is replaced by a directory at the same path, so storing a user
        // fails. The delete comes first because mkdirs returns false when the path already exists,
        // and the assertTrue confirms the failure was set up.
        File users = new File(tour.getFilesDir(), "kinvey/user.json");
        users.delete();
        assertTrue(users.mkdirs()); // the backend can no longer store users
        tour.findViewById(R.id.btn_register_guest).performClick();
        AlertDialog prompt = latestAlert();
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        // The failed sign-up shows a toast and launches nothing.
        assertEquals("Could not sign up.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tour).getNextStartedActivity());

        // A second tap must build a fresh prompt, so the button still works after a failure.
        tour.findViewById(R.id.btn_register_guest).performClick();
        assertNotSame(prompt, latestAlert());
        assertEquals(tour.getString(R.string.registration_remain_guest_title), title(latestAlert()));
    }

    @Test
    public void guestSignUpAnsweredAfterTheTourIsRecreatedStillMakesTheGuest() {
        // An ActivityController is kept, instead of just the activity, so the tour can be
        // recreated mid-request.
        ActivityController<TourActivity> controller = Robolectric.buildActivity(TourActivity.class,
                new Intent().putExtra("display_join_ranks", true)).setup();
        idle();
        controller.get().findViewById(R.id.btn_register_guest).performClick();
        // There is no idle after this click, so the sign-up's reply stays queued.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the click's first queued task runs, which starts the request without delivering its
        // answer.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the click starts the sign-up; its answer is still queued
        // Recreating destroys the activity that made the request. The following idle delivers the
        // reply, and the guest must still be logged in and marked as guest on the new instance.
        controller.recreate(); // e.g. rotated
        idle();
        assertTrue(Global.mKinveyClient.user().isUserLoggedIn());
        assertTrue(Utils.isGuestUser(controller.get()));
    }

    @Test
    public void loginWithRightPasswordOpensMainTabs() {
        // Right credentials give a Logged in. toast, start the main tabs and finish the login
        // screen.
        LoginActivity login = logInThroughScreen("fan", "fanpass1");

        nextStarted(login, MainTabActivity.class);
        assertEquals("fan", Global.mKinveyClient.user().getUsername());
        assertEquals("Logged in.", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginWithWrongPasswordShowsToastAndStays() {
        // A wrong password leaves the screen open with no logged-in user.
        LoginActivity login = logInThroughScreen("fan", "wrong");

        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(Global.mKinveyClient.user().isUserLoggedIn());
    }

    @Test
    public void bannedUserIsLoggedOutWithMisuseToast() {
        // The banned account signs in with its real password, yet ends with the misuse toast, no
        // logged-in user and the login screen still open.
        LoginActivity login = logInThroughScreen("banned", "bannedpass1");

        assertEquals(login.getString(R.string.aler_user_banned_because_of_inappropriate_use),
                ShadowToast.getTextOfLatestToast());
        assertFalse(Global.mKinveyClient.user().isUserLoggedIn());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void passwordResetPromptAsksAgainWhenEmptyThenConfirms() {
        // The flow under test: OK with an empty field, then the required message, then the prompt
        // again, then an address, then the confirmation. After that, OK followed by Back shows the
        // prompt once more.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_forgot_password).performClick();
        AlertDialog prompt = latestAlert();
        assertEquals(login.getString(R.string.forgot_your_password_title), title(prompt));

        click(prompt, DialogInterface.BUTTON_POSITIVE);
        AlertDialog required = latestAlert();
        assertEquals(login.getString(R.string.email_or_username_are_required), shadowOf(required).getMessage().toString());

        click(required, DialogInterface.BUTTON_POSITIVE);
        prompt = latestAlert();
        assertEquals(login.getString(R.string.forgot_your_password_title), title(prompt));
        // The reset dialog's input is found by walking its window's views, since no id for it is
        // used here.
        findEditText(prompt.getWindow().getDecorView()).setText("fan@example.com");
        click(prompt, DialogInterface.BUTTON_POSITIVE);

        assertEquals(login.getString(R.string.forgot_your_password_confirmation_title), title(latestAlert()));

        // OK, then Back brings the prompt back
        click(latestAlert(), DialogInterface.BUTTON_NEUTRAL);
        // Back is sent to the activity, not the dialog, because the confirmation was already
        // dismissed by its OK.
        login.onBackPressed();
        assertEquals(login.getString(R.string.forgot_your_password_title), title(latestAlert()));
    }

    @Test
    public void stepOneAlertsOnlyTheFirstFailingCheckAndFocusesItsField() {
        // Username and password are left blank and the email is malformed. Only the first check
        // that fails in the activity's order should alert.
        RegisterWithEmailActivity step1 = Robolectric.buildActivity(RegisterWithEmailActivity.class).setup().get();
        type(step1, R.id.et_firstname, "Sam");
        type(step1, R.id.et_lastname, "Lee");
        type(step1, R.id.et_email, "not-an-email");
        step1.findViewById(R.id.btn_register_continue).performClick();

        // the blank username comes before the invalid email in the chain
        AlertDialog alert = latestAlert();
        assertEquals(step1.getString(R.string.username_title_empty_field), title(alert));
        // Dismissing the alert must move focus to the field that failed and keep step 2 unopened.
        click(alert, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(step1.findViewById(R.id.et_username).hasFocus());
        assertNull(shadowOf(step1).getNextStartedActivity());
    }

    @Test
    public void stepTwoRefusesUnder14AndChecksOver17From17() {
        // Age rules on step 2: a 13-year-old is refused with the must_be_14 alert even with the
        // terms accepted. Picking 17 years checks and enables the over-17 box, and no user is
        // signed up.
        RegisterWithEmailNextActivity step2 = registerStepOne("sam");
        CheckBox over17 = step2.findViewById(R.id.cb_over17);

        pickBirthday(step2, 13);
        assertFalse(over17.isChecked());
        assertFalse(over17.isEnabled());
        ((CheckBox) step2.findViewById(R.id.cb_accept_terms)).setChecked(true);
        step2.findViewById(R.id.btn_email_signup).performClick();
        AlertDialog alert = latestAlert();
        assertEquals(step2.getString(R.string.must_be_14), title(alert));
        click(alert, DialogInterface.BUTTON_NEUTRAL);

        pickBirthday(step2, 17);
        assertTrue(over17.isChecked());
        assertTrue(over17.isEnabled());
        assertFalse(Global.mKinveyClient.user().isUserLoggedIn());
    }

    @Test
    public void stepTwoCreatesTheUserAndOpensMainTabs() {
        // A full sign-up with every optional field. The username and city must land on the new
        // user, and step 2 must finish and open the main tabs flagged just_registered.
        RegisterWithEmailNextActivity step2 = registerStepOne("sam");
        pickBirthday(step2, 20);
        type(step2, R.id.et_cellphone, "5551239876");
        type(step2, R.id.et_address, "2 Oak Lane");
        type(step2, R.id.et_city, "Dayton");
        type(step2, R.id.et_zipcode, "45402");
        ((CheckBox) step2.findViewById(R.id.cb_accept_terms)).setChecked(true);
        step2.findViewById(R.id.btn_email_signup).performClick();
        idle();

        Intent main = nextStarted(step2, MainTabActivity.class);
        assertTrue(main.getBooleanExtra("just_registered", false));
        assertEquals("sam", Global.mKinveyClient.user().getUsername());
        assertEquals("Dayton", Global.mKinveyClient.user().get("city"));
        assertTrue(step2.isFinishing());
    }

    @Test
    public void takenUsernameShowsItsAlert() {
        // The optional contact fields are left empty, so the incomplete-form prompt comes first,
        // and its positive button goes on with the sign-up. The taken username then shows its
        // alert and nobody is logged in.
        RegisterWithEmailNextActivity step2 = registerStepOne("fan");
        pickBirthday(step2, 20);
        ((CheckBox) step2.findViewById(R.id.cb_accept_terms)).setChecked(true);
        step2.findViewById(R.id.btn_email_signup).performClick();
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE); // the incomplete form prompt: "no thanks"

        assertEquals(step2.getString(R.string.user_exists_title_empty_field), title(latestAlert()));
        assertNull(shadowOf(step2).getNextStartedActivity());
        assertFalse(Global.mKinveyClient.user().isUserLoggedIn());
    }

    @Test
    public void facebookRegistrationPrefillsStepOne() {
        // The Facebook button opens FacebookLoginActivity. After setup and idle, that activity
        // starts step 1 with a facebookid extra and finishes, and step 1 shows the names, email
        // and username taken from the Facebook profile.
        TourActivity tour = tourAtJoinRanks();
        tour.findViewById(R.id.btn_register_facebook).performClick();
        Intent facebook = nextStarted(tour, FacebookLoginActivity.class);

        Activity facebookLogin = Robolectric.buildActivity(FacebookLoginActivity.class, facebook).setup().get();
        idle();
        Intent register = nextStarted(facebookLogin, RegisterWithEmailActivity.class);
        assertEquals("100000000000001", register.getStringExtra("facebookid"));
        assertTrue(facebookLogin.isFinishing());

        RegisterWithEmailActivity step1 = Robolectric.buildActivity(RegisterWithEmailActivity.class, register).setup().get();
        assertEquals("Dana", ((TextView) step1.findViewById(R.id.et_firstname)).getText().toString());
        assertEquals("Reader", ((TextView) step1.findViewById(R.id.et_lastname)).getText().toString());
        assertEquals("dana.reader@example.com", ((TextView) step1.findViewById(R.id.et_email)).getText().toString());
        assertEquals("dana.reader", ((TextView) step1.findViewById(R.id.et_username)).getText().toString());
    }
}
