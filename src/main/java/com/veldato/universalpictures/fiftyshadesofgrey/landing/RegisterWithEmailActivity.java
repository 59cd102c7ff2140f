/*
 * Collects first name, last name, email, username and password for a new account, with the fields
 * prefilled from intent extras that may also carry a Facebook id. The Continue button checks the
 * fields in a fixed order and stops at the first failure. It shows a single alert whose dialog id
 * is the failing field's view id, and doNeutralClick receives that id and moves focus to the
 * field. When every check passes, the values are put onto the Kinvey user held by Global and
 * RegisterWithEmailNextActivity is started.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.landing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.AlertFragmentHelper;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;

public class RegisterWithEmailActivity extends FragmentActivity implements AlertFragmentHelper.OnAlertDialogListener{

	/**
	 * The string fields below start as the intent extras and are replaced with the typed text only
	 * once validation passes; mFacebookID keeps its extra for the life of the activity.
	 */
	Context mContext;
	String mUserName;
	String mFirstName;
	String mLastName;
	String mEmail;
	String mPassword;
	String mFacebookID;
	private EditText mEtUserName;
	private EditText mEtFirstName;
	private EditText mEtLastName;
	private EditText mEtEmail;
	private EditText mEtPassword;	
	private Button mBtnContinue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register_email);
		mContext = this;

		// User information passed from the previous Activity
		Bundle extras = getIntent().getExtras();
		// With no extras every value stays null, and setText(null) leaves each text field blank.
		if (extras != null) {
			mUserName = extras.getString("username");
			mFirstName = extras.getString("firstname");
			mLastName = extras.getString("lastname");
			mEmail = extras.getString("email");
			mFacebookID = extras.getString("facebookid"); 
		}

		mEtFirstName = (EditText) findViewById(R.id.et_firstname);
		mEtFirstName.setText(mFirstName);
		mEtLastName = (EditText) findViewById(R.id.et_lastname);
		mEtLastName.setText(mLastName);
		mEtEmail = (EditText) findViewById(R.id.et_email);
		mEtEmail.setText(mEmail);
		mEtUserName = (EditText) findViewById(R.id.et_username);
		mEtUserName.setText(mUserName);
		mEtPassword = (EditText) findViewById(R.id.et_password);
		mBtnContinue = (Button) findViewById(R.id.btn_register_continue);
		mBtnContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// One builder serves every branch, and only one branch runs per click, so each
				// click shows at most one alert.
				final AlertFragmentHelper.Builder alertBuilder = new AlertFragmentHelper.Builder(getSupportFragmentManager());

				// Validate First Name
				if(Utils.isBlankField(mEtFirstName)) {
					// The check order is: first name blank or invalid, last name blank or invalid,
					// email blank, username blank, password blank, and finally email format.
					// Because the format check comes last, a blank last name together with a
					// malformed email reports only the last name. The email format is reported
					// only once all the other fields are filled.
					alertBuilder.title(R.string.first_name_title_empty_field)
					.message(R.string.first_name_message_empty_field)
					.dialogId(mEtFirstName.getId())
					.alertDialogListener(RegisterWithEmailActivity.this).build().show();
				} else 
					if(!Utils.isValidName(mEtFirstName)) {
						alertBuilder.title(R.string.first_name_title_invalid_field)
						.message(R.string.first_name_message_invalid_field)
						.dialogId(mEtFirstName.getId())
						.alertDialogListener(RegisterWithEmailActivity.this).build().show();
					} else
						// Validate Last Name
						if(Utils.isBlankField(mEtLastName)) {
							alertBuilder.title(R.string.last_name_title_empty_field)
							.message(R.string.last_name_message_empty_field)
							.dialogId(mEtLastName.getId())
							.alertDialogListener(RegisterWithEmailActivity.this).build().show();
						} else 
							if(!Utils.isValidName(mEtLastName)) {
								alertBuilder.title(R.string.last_name_title_invalid_field)
								.message(R.string.last_name_message_invalid_field)
								.dialogId(mEtLastName.getId())
								.alertDialogListener(RegisterWithEmailActivity.this).build().show();
							} else
								// Validate Email
								if(Utils.isBlankField(mEtEmail)) {
									alertBuilder.title(R.string.email_empty_title_field)
									.message(R.string.email_message_empty_field)
									.dialogId(mEtEmail.getId())
									.alertDialogListener(RegisterWithEmailActivity.this).build().show();
								} else 
									// Validate Username
									if(Utils.isBlankField(mEtUserName)) {
										alertBuilder.title(R.string.username_title_empty_field)
										.message(R.string.username_message_empty_field)
										.dialogId(mEtUserName.getId())
										.alertDialogListener(RegisterWithEmailActivity.this).build().show();
									} else 
										// Validate Password
										if(Utils.isBlankField(mEtPassword)) {
											alertBuilder.title(R.string.password_title_empty_field)
											.message(R.string.password_message_empty_field)
											.dialogId(mEtPassword.getId())
											.alertDialogListener(RegisterWithEmailActivity.this).build().show();
										} else {
											// mEmail is read before the format check, so it holds
											// the typed text even when the check fails; the other
											// values are read only after it passes.
											mEmail = mEtEmail.getText().toString();
											if(!Utils.isValidEmail(mEmail)) {
												alertBuilder.title(R.string.email_not_valid_title)
												.message(R.string.email_not_valid_message)
												.dialogId(mEtEmail.getId())
												.alertDialogListener(RegisterWithEmailActivity.this).build().show();
											} else {
												// If validations pass:

												// Obtain values from EditText
												mFirstName = mEtFirstName.getText().toString();
												mLastName = mEtLastName.getText().toString();
												mUserName = mEtUserName.getText().toString();
												mPassword = mEtPassword.getText().toString();

												// Hide Soft Keyboard
												Utils.hideSoftInput(mContext, mEtUserName);
												Utils.hideSoftInput(mContext, mEtEmail);
												Utils.hideSoftInput(mContext, mEtFirstName);
												Utils.hideSoftInput(mContext, mEtLastName);
												Utils.hideSoftInput(mContext, mEtPassword);

												// Set the values on the Kinvey user
												putBasicUserData();

												// Redirect User
												Intent nextStepIntent = new Intent(RegisterWithEmailActivity.this, RegisterWithEmailNextActivity.class);
												// This activity is not finished, so Back from the
												// next step returns here with the typed values still
												// in the fields.
												startActivity(nextStepIntent);
											}
										}

			}
		});
	}

	/**
	 * Writes the collected values as attributes on the current Kinvey user held by Global.
	 * facebook_user_id is written only when a non-empty id arrived in the extras, so an email-only
	 * sign-up leaves that key alone.
	 */
	public void putBasicUserData(){
		Global.mKinveyClient.user().put("username", mUserName);
		Global.mKinveyClient.user().put("first_name", mFirstName);
		Global.mKinveyClient.user().put("last_name", mLastName);
		Global.mKinveyClient.user().put("email", mEmail);
		Global.mKinveyClient.user().put("password", mPassword);

		if(!Utils.isNullOrEmpty(mFacebookID)) {
			Global.mKinveyClient.user().put("facebook_user_id", mFacebookID);
		}
	}

	@Override
	public void doNeutralClick(int id) {
		// Matches the dialog id that the validation alerts set from the failing field. An id that
		// matches none of the fields leaves focus where it is.
		if (id == mEtEmail.getId()) {
			mEtEmail.requestFocus();
		} else if(id == mEtFirstName.getId()){
			mEtFirstName.requestFocus();
		} else if(id == mEtLastName.getId()){
			mEtLastName.requestFocus();
		} else if(id == mEtUserName.getId()){
			mEtUserName.requestFocus();
		} else if(id == mEtPassword.getId()){
			mEtPassword.requestFocus();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the foreground records a Facebook app activation, a screen view and a
		// Crashlytics log line.
		AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
		GoogleAnalyticsUtils.trackScreenNamed("Registration Screen One");
		Crashlytics.log("Registration Screen One");
	}
}
