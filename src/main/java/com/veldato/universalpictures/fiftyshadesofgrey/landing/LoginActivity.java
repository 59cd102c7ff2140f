/*
 * Signs a user in through the Kinvey client and offers a password-reset prompt. The login button
 * checks that both fields are non-empty, stores them in mUserName and mPassword, then calls
 * userLogin, which reads those fields; userLogin therefore depends on the click handler setting
 * them first. After a successful login the user's banned flag decides the outcome. A banned user
 * is logged straight back out and shown an age or misuse message; anyone else is registered for
 * push and sent to MainTabActivity. The forgot-password button opens a prompt whose listener asks
 * Kinvey to reset the password for the typed email or username.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.landing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.kinvey.android.Client;
import com.kinvey.android.callback.KinveyUserCallback;
import com.kinvey.android.callback.KinveyUserManagementCallback;
import com.kinvey.java.User;
import com.veldato.universalpictures.fiftyshadesofgrey.FSOGApplication;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.AlertFragmentHelper;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.UIUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;

import java.util.Calendar;

public class LoginActivity extends FragmentActivity {

	public static final String TAG = LoginActivity.class.getSimpleName();
	Context mContext;
	ProgressDialog mProgressDialog;
	protected EditText mEditUserName;
	protected EditText mEditPassword;
	protected Button mButtonLogin;
	protected Button mButtonForgotPassword;
	protected Boolean mRequestNewAccount = false;
	/**
	 * Taken from the application in onCreate; login, logout and the password reset all go through
	 * this client.
	 */
	protected Client mKinveyClient;
	/**
	 * Filled by the login click handler; userLogin sends these values rather than reading the text
	 * fields again.
	 */
	protected String mUserName;
	protected String mPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		mContext = this;

		// Get our Kinvey Client
		mKinveyClient = ((FSOGApplication) getApplication()).getKinveyService();

		mEditUserName = (EditText) findViewById(R.id.et_username);
		mEditPassword = (EditText) findViewById(R.id.et_password);

		mButtonLogin = (Button) findViewById(R.id.btn_login);
		mButtonLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mUserName = mEditUserName.getText().toString();
				// A value made only of spaces has a length above zero and passes this check.
				if(mUserName == null || mUserName.length() <= 0){
					Utils.showAlert(mContext, "Input Error", "Username can't be empty value.", -1);
					return;
				}
				mPassword = mEditPassword.getText().toString();
				if(mPassword == null || mPassword.length() <= 0){
					Utils.showAlert(mContext, "Input Error", "Password can't be empty value.", -1);
					return;
				}

				Utils.hideSoftInput(LoginActivity.this, mEditUserName);
				Utils.hideSoftInput(LoginActivity.this, mEditPassword);

				userLogin();
			}
		});

		mButtonForgotPassword = (Button) findViewById(R.id.btn_forgot_password);
		mButtonForgotPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				userForgotPassword();
			}
		});
	}

	/**
	 * Guest users and Kindle Fire devices skip push setup. Every exception is logged and caught
	 * here, so push setup never breaks the login flow.
	 */
	private void doGcmRegistration() {
		try {
			if (!Utils.isGuestUser(this) && !Global.isKindleFire(getApplication())) {
				Global.mKinveyClient.push().initialize(getApplication());
			}

		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	public void userLogin(){
		// Each call creates a new dialog. The callbacks dismiss whatever mProgressDialog holds
		// only if it is still showing, because setCancelable(true) lets the user close it early.
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle("Logging");
		mProgressDialog.setMessage("Please wait...");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();

		// Remove any previous session data
		Utils.cleanCurrentSession(this);

		// Log out any previously logged in Kinvey user
		mKinveyClient.user().logout().execute();

		// User login with Kinvey.
		mKinveyClient.user().login(mUserName, mPassword, new KinveyUserCallback() {

			@Override
			public void onFailure(Throwable t) {
				// Every failure reaches this one message, whatever the Throwable is, including
				// errors that have nothing to do with credentials.
				CharSequence text = "Wrong username or password";
				Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();

				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(User user) {

				// Track Successful User Login
				GoogleAnalyticsUtils.trackSystemActionNamed("User Logged In Successfully");
				Crashlytics.log("User Logged In Successfully");

				// If user is already flagged as banned.
				if(user.get("user_banned") == Boolean.valueOf(true)) {

					// Log the banned user back out of Kinvey
					mKinveyClient.user().logout().execute();

					if(mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}

					// The banned path reads DOB only to choose the message. Adding MINIMAL_AGE
					// years to the birth date gives the day the user comes of age, and if that day
					// is still ahead the age message is shown. For example, with a birth date ten
					// years ago and a limit above ten, the shifted date falls in the future, so
					// the age message is chosen. A DOB that is empty fails the isEmpty test and
					// gets the misuse message instead.
					String dob = (String) user.get("DOB");

					// Check to make sure that the user is old enough
					Calendar dobInstance = Utils.parseDate(dob);
					dobInstance.add(Calendar.YEAR, Global.MINIMAL_AGE);

					if(dobInstance.after(Calendar.getInstance()) && !TextUtils.isEmpty(dob)) {
						Toast.makeText(LoginActivity.this, R.string.alert_user_banned_because_of_age, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(LoginActivity.this, R.string.aler_user_banned_because_of_inappropriate_use, Toast.LENGTH_LONG).show();
					}
				} else {

					// Register for push notifications
					try {
						doGcmRegistration();
					} catch (UnsupportedOperationException e) {
						Crashlytics.logException(e);
						e.printStackTrace();
					}

					CharSequence text = "Logged in.";
					Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();

					if(mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}

					// Finishing removes the login screen from the back stack, so pressing Back in
					// the main tabs does not return here.
					Intent i = new Intent(LoginActivity.this, MainTabActivity.class);
					startActivity(i);
					LoginActivity.this.finish();
				}
			}
		});
	}

	public void userForgotPassword(){

		// The inflated view becomes the prompt's content view further down, so the listener reads
		// the same EditText the user typed into.
		View child = getLayoutInflater().inflate(R.layout.alert_message_and_input, null);

		final EditText input = (EditText) child.findViewById(R.id.email_input_text);
		TextView message = (TextView) child.findViewById(R.id.text_view_message);
		message.setText(R.string.forgot_your_password_message);
		input.setId(0);

		final AlertFragmentHelper.OnPromptDialogListener listener = new AlertFragmentHelper.OnPromptDialogListener() {

			@Override
			public void doPositiveClick(int dialogId) {
				String inputValue = input.getText().toString();

				if (TextUtils.isEmpty(inputValue)) {
					// Empty input shows an alert whose OK button calls userForgotPassword again,
					// which inflates a fresh prompt.
					UIUtils.showAlertWithOkButton(LoginActivity.this, getString(R.string.email_or_username_are_required),
							getString(R.string.app_name), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							userForgotPassword();
						}
					});
				} else {
					// The confirmation dialog is built before the request and shown from both
					// onSuccess and onFailure, so the user sees the same confirmation whatever the
					// server answers.
					final AlertFragmentHelper dialog = new AlertFragmentHelper.Builder(getSupportFragmentManager(),
							R.string.forgot_your_password_confirmation_message, R.string.forgot_your_password_confirmation_title)
							.build();

					mKinveyClient.user().resetPassword(inputValue, new KinveyUserManagementCallback() {

						@Override
						public void onSuccess(Void result) {
							dialog.show();
						}

						@Override
						public void onFailure(Throwable error) {
							dialog.show();
						}
					});
				}
			}

			@Override
			public void doNegativeClick(int dialogId) {
			}
		};

		// The listener ignores the dialog id it receives, so R.id.retrieve_password has no effect
		// on what the positive button does.
		new AlertFragmentHelper.Builder(getSupportFragmentManager(), R.string.forgot_your_password_message, R.string.forgot_your_password_title)
		.positiveButton(R.string.forgot_your_password_retrieval_button).negativeButton(R.string.cancel_button)
		.dialogId(R.id.retrieve_password).promptDialogListener(listener).contentView(child).build().show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, not only the first, so the activation event and the screen
		// view are recorded each time the screen comes back.
		AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
		GoogleAnalyticsUtils.trackScreenNamed("Login Screen");
	}
}
