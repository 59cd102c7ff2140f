/*
 * Drives the profile tab: it inflates the profile layout, routes taps on its buttons and panels to
 * onClick, and fills the views from the signed-in Kinvey user held in Global.mKinveyClient and the
 * KinveyUser singleton. Linking a social account puts its ID on the Kinvey user, and unlinking
 * sets that ID to null; either way updateKinveyUser then saves the user, and its success callback
 * redraws the screen through displayUserInfo. A new profile picture flows from CameraActivity
 * through onActivityResult to uploadImage and then to a user update, which on success may submit
 * the grey ID assignment and show a badge or reward prompt. Secondary screens are child fragments
 * added over R.id.layout_profile on the child back stack. onResume and onHiddenChanged refresh the
 * display, and the shared progress dialog field is replaced on each update and dismissed on
 * detach.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.profile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.kinvey.android.callback.KinveyUserCallback;
import com.kinvey.java.User;
import com.kinvey.java.core.MediaHttpUploader;
import com.kinvey.java.core.UploaderProgressListener;
import com.kinvey.java.model.FileMetaData;
import com.kinvey.java.model.KinveyMetaData;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.Settings;
import com.veldato.universalpictures.fiftyshadesofgrey.activityfeed.RewardDetailFragment;
import com.veldato.universalpictures.fiftyshadesofgrey.camera.CameraActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.common.AlertFragmentHelper;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivityEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.BadgeEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.KinveyUser;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.RewardEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.UserLevelTypeEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KActivityService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KActivitySubmissionService;
import com.veldato.universalpictures.fiftyshadesofgrey.imageasync.ImageLoader;
import com.veldato.universalpictures.fiftyshadesofgrey.landing.TourActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.social_login.GoogleLoginActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.social_login.InstagramLoginActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.social_login.foursquare.FoursquareApp;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.io.IOException;

/**
 * Implements OnClickListener so that one onClick switch on the view ID serves the buttons and
 * panels registered in onCreateView; the edit button uses its own listener instead.
 */
public class ProfileFragment extends Fragment implements android.view.View.OnClickListener {
	public static final String TAG = "ProfileFragment";
	private Button mRegisterLogin, mLogout, mSocialAccounts, mContactUs, mRateThisApp, mPrivacyPolicy, mTerms, mFaq;
	private ImageView mProfileImageView, mIdCardImage, mMaxLevelImage;
	private TextView mAddPictureTextView, mLevelProgressLevel, mLevelName;
	private Button mFacebookConnectButton, mTwitterConnectButton, mGooglePlusConnectButton, mInstagramConnectButton,
			mFoursquareConnectButton, mEditButton;
	private LinearLayout mIdCardLayout, mInternLevelLayout;
	private TextView mCompletedAssignmentsTextView, mAvailableAssignmentsTextView, mInternLevelDataTextView;
	private ProgressWheel mBadgesDataWheel, mCompletedDataWheel, mInternLevelWheel, mProgressDataWheel;
	private ProgressBar mProgressDataBar;
	/**
	 * Root of the inflated layout, kept so that displayUserInfo can look up whole sections by ID
	 * and hide them for guest users.
	 */
	private View view;
	/**
	 * A 100×100 copy of the last picture passed to uploadImage. Once it is set, each successful
	 * updateKinveyUser shows it in the profile image view and hides the add-picture label.
	 */
	private Bitmap mBitmapProfile = null;
	/**
	 * Bundle key under which onClick passes 0 for the completed panel and 1 for the available
	 * panel to ProfileAssignmentsFragment.
	 */
	public static final String ASSIGNMENTS_PARAMS_KEY = "Assignments Parameters Key";
	private final int PICK_FROM_FILE = 1001;
	/**
	 * Marker that the Facebook session callback stores in fromActivity.
	 */
	private final int FACEBOOK_ACTIVITY = 1002;
	/**
	 * Request code for InstagramLoginActivity, matched in onActivityResult.
	 */
	private final int INSTAGRAM_ACTIVITY = 1003;
	/**
	 * Progress dialog shared by updateKinveyUser: each call dismisses the previous one before
	 * showing a new one, and onDetach dismisses whatever is still showing.
	 */
	private ProgressDialog dialog;
	/**
	 * Set to FACEBOOK_ACTIVITY inside the Facebook session callback. Once it is set,
	 * onActivityResult offers each result to the active Facebook session first, and clears it when
	 * the session takes one; a result the session does not take goes to the request-code switch.
	 */
	private int fromActivity;

	private TextView tvFirstName, tvLastName, tvUserName;

	private ImageLoader mImageLoader;

	/**
	 * Set when the profile photo is tapped, and cleared only after a successful updateKinveyUser
	 * has submitted mSetProfilePictureActivity. While it stays set, any successful user update
	 * performs that submission.
	 */
	private boolean shouldUpdateProfilePictureActivity;
	/**
	 * Assignment looked up by the string R.string.assignment_update_your_grey_id when the photo is
	 * tapped; its badge and reward flags choose the buttons of the confirmation prompt.
	 */
	private ActivityEntity mSetProfilePictureActivity;
	
	/**
	 * Static flag raised in the Facebook session callback and lowered in onResume; nothing in this
	 * class reads it.
	 */
	public static boolean fromFacebookActivity = false;

	/**
	 * Looks up and stores each view the other methods update, registers this fragment as click
	 * listener on the tappable ones, and gets the shared ImageLoader. It fills in no user data;
	 * that happens in onResume through updateProfileImage and displayUserInfo.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_profile, container, false);
		mInternLevelLayout = (LinearLayout) view.findViewById(R.id.layout_internlevel);
		mIdCardLayout = (LinearLayout) view.findViewById(R.id.id_card_layout);
		mIdCardLayout.setOnClickListener(this);
		mIdCardImage = (ImageView) view.findViewById(R.id.id_card_image);
		mCompletedAssignmentsTextView = (TextView) view.findViewById(R.id.tv_completed_assignments);
		LinearLayout completedAssignmentsWrapper = (LinearLayout) view
				.findViewById(R.id.layout_completed_assignments);
		completedAssignmentsWrapper.setOnClickListener(this);

		mAvailableAssignmentsTextView = (TextView) view.findViewById(R.id.tv_available_assignments);
		LinearLayout availableAssignmentsWrapper = (LinearLayout) view
				.findViewById(R.id.layout_available_assignments);
		availableAssignmentsWrapper.setOnClickListener(this);
		LinearLayout badgesAssignmentsWrapper = (LinearLayout) view.findViewById(R.id.layout_badges_assignments);
		badgesAssignmentsWrapper.setOnClickListener(this);
		mAddPictureTextView = (TextView) view.findViewById(R.id.tv_addpicture);
		mInternLevelDataTextView = (TextView) view.findViewById(R.id.tv_internlevel_data);
		mInternLevelWheel = (ProgressWheel) view.findViewById(R.id.pw_intern_level);
		mProgressDataWheel = (ProgressWheel) view.findViewById(R.id.pw_progress_data);
		mProgressDataBar = (ProgressBar) view.findViewById(R.id.pb_progress_data);
		mCompletedDataWheel = (ProgressWheel) view.findViewById(R.id.pw_completed_data);
		mBadgesDataWheel = (ProgressWheel) view.findViewById(R.id.pw_badges_data);
		mMaxLevelImage = (ImageView) view.findViewById(R.id.image_level_max);
		mLevelProgressLevel = (TextView) view.findViewById(R.id.level_progress_text);
		mLevelName = (TextView) view.findViewById(R.id.level_name_text);

		mFacebookConnectButton = (Button) view.findViewById(R.id.profile_connect_facebook);
		mFacebookConnectButton.setOnClickListener(this);
		mTwitterConnectButton = (Button) view.findViewById(R.id.profile_connect_twitter);
		mTwitterConnectButton.setOnClickListener(this);
		mGooglePlusConnectButton = (Button) view.findViewById(R.id.profile_connect_google);
		mGooglePlusConnectButton.setOnClickListener(this);
		// The Google+ link button is removed when Global.isKindleFire reports true for the
		// application.
		if (Global.isKindleFire(getActivity().getApplication())) {
			mGooglePlusConnectButton.setVisibility(View.GONE);
		}
		mInstagramConnectButton = (Button) view.findViewById(R.id.profile_connect_instagram);
		mInstagramConnectButton.setOnClickListener(this);
		mFoursquareConnectButton = (Button) view.findViewById(R.id.profile_connect_foursquare);
		mFoursquareConnectButton.setOnClickListener(this);

		mProfileImageView = (ImageView) view.findViewById(R.id.profile_photo);
		mProfileImageView.setOnClickListener(this);
		mLogout = (Button) view.findViewById(R.id.btn_logout);
		mLogout.setOnClickListener(this);
		mRegisterLogin = (Button) view.findViewById(R.id.btn_register_login);
		mRegisterLogin.setOnClickListener(this);
		mSocialAccounts = (Button) view.findViewById(R.id.btn_socail_accounts);
		mSocialAccounts.setOnClickListener(this);
		mContactUs = (Button) view.findViewById(R.id.btn_contactus);
		mContactUs.setOnClickListener(this);
		mRateThisApp = (Button) view.findViewById(R.id.btn_rate_thisapp);
		mRateThisApp.setOnClickListener(this);
		mPrivacyPolicy = (Button) view.findViewById(R.id.btn_privacy_policy);
		mPrivacyPolicy.setOnClickListener(this);
		mTerms = (Button) view.findViewById(R.id.btn_terms);
		mTerms.setOnClickListener(this);
		mFaq = (Button) view.findViewById(R.id.btn_faq);
		mFaq.setOnClickListener(this);
		tvFirstName = (TextView) view.findViewById(R.id.tv_profile_firstname);
		tvLastName = (TextView) view.findViewById(R.id.tv_profile_lastname);
		tvUserName = (TextView) view.findViewById(R.id.tv_profile_username);
		mEditButton = (Button) view.findViewById(R.id.actionbar_right_button);
		// The action-bar button is relabelled here and opens the edit screen through its own
		// listener rather than through the onClick switch.
		mEditButton.setText("Edit");
		mEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pushProfileEditUserFragment();
			}
		});
		mImageLoader = ImageLoader.getInstance(getActivity());
		return view;
	} 

	/**
	 * With force false, the image ID is read from the locally cached Kinvey user. With force true,
	 * the user is first fetched from the server and the fresh ID is used, and a failed fetch
	 * leaves the current image untouched. Either way, displayProfileImage does the resolving and
	 * drawing.
	 */
	public void updateProfileImage(boolean force) {
		if (!force) {
			displayProfileImage((String) Global.mKinveyClient.user().get("user_profile_image"));
		} else {
			Global.mKinveyClient.user().retrieve(new KinveyUserCallback() {

				@Override
				public void onSuccess(User u) {
					// Any error while reading or showing the field is printed and swallowed, so
					// the callback never throws.
					try {
						u.get("user_profile_image");
						displayProfileImage((String) u.get("user_profile_image"));
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onFailure(Throwable error) {}
			});
		}
	}

	/**
	 * Adds the edit screen over R.id.layout_profile on the child back stack, so Back removes it
	 * and returns to this profile view.
	 */
	public void pushProfileEditUserFragment() {
		final Fragment profileEditUserFragment = new ProfileEditUserFragment();
		this.getChildFragmentManager().beginTransaction().add(R.id.layout_profile, profileEditUserFragment)
				.addToBackStack(TAG).commit();
	}

	@Override 
	public void onClick(View v) {

		// Each case handles one registered view; any ID not listed falls to default and does
		// nothing.
		int id = v.getId();
		Activity context = getActivity();
		Fragment profileBadgesFragment, profileAssignmentsFragment;
		switch (id) {
			// Records that this photo change should complete the matching assignment, then opens
			// the camera in selfie mode; the picture comes back in onActivityResult under the same
			// request code.
			case R.id.profile_photo: {

				GoogleAnalyticsUtils.trackButtonPressNamed("Change Profile Picture");
				shouldUpdateProfilePictureActivity = true;
				mSetProfilePictureActivity = KActivityService.getInstance(getActivity()).getActivityWithName(
						getString(R.string.assignment_update_your_grey_id));
				Intent takeSelfieIntent = new Intent(getActivity(), CameraActivity.class);
				takeSelfieIntent.putExtra("extraCameraMode", Global.ASSIGNMENT_TAKE_SELFIE_CODE);
				startActivityForResult(takeSelfieIntent, Global.ASSIGNMENT_TAKE_SELFIE_CODE);
				Crashlytics.log("Change Profile Picture");
			}
				break;
			case R.id.id_card_layout:
				viewIdCard();
				break;
			case R.id.layout_completed_assignments:
				// Passing 0 in ASSIGNMENTS_PARAMS_KEY selects completed assignments; the available
				// panel below passes 1.
				profileAssignmentsFragment = new ProfileAssignmentsFragment();
				Bundle args = new Bundle();
				args.putInt(ASSIGNMENTS_PARAMS_KEY, 0);
				profileAssignmentsFragment.setArguments(args);
				this.getChildFragmentManager().beginTransaction()
						.add(R.id.layout_profile, profileAssignmentsFragment).addToBackStack("ProfileAssignmentsFragment").commit();
				break;
			case R.id.layout_available_assignments:
				profileAssignmentsFragment = new ProfileAssignmentsFragment();
				Bundle avalArgs = new Bundle();
				avalArgs.putInt(ASSIGNMENTS_PARAMS_KEY, 1);
				profileAssignmentsFragment.setArguments(avalArgs);
				this.getChildFragmentManager().beginTransaction()
						.add(R.id.layout_profile, profileAssignmentsFragment).addToBackStack("ProfileAssignmentsFragment").commit();
				break;
			case R.id.layout_badges_assignments:
				profileBadgesFragment = new ProfileBadgesFragment();
				this.getChildFragmentManager().beginTransaction().add(R.id.layout_profile, profileBadgesFragment)
						.addToBackStack("ProfileBadgesFragment").commit();
				break;
			case R.id.profile_connect_facebook:
				// With no stored Facebook ID, the sign-in flow starts; otherwise the active
				// session is closed and its token cleared. Both paths then reach the lines that
				// clear facebook_user_id and save the user, except when there is no active
				// session: there, break leaves the switch and nothing is saved.
				if (KinveyUser.getFacebookUserId(Global.mKinveyClient) == null) {
					GoogleAnalyticsUtils.trackButtonPressNamed("Link Facebook");
					connectWithFacebook(context);
				} else {
					GoogleAnalyticsUtils.trackButtonPressNamed("Linked Facebook Tapped");
					try {
						if (Session.getActiveSession() == null) {
							break;
						}
						Session.getActiveSession().closeAndClearTokenInformation();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Global.mKinveyClient.user().put("facebook_user_id", null);
				updateKinveyUser();
				Crashlytics.log("profile connect facebook");
				break;

			case R.id.profile_connect_twitter:
				Log.d(TAG, "Twitter");

				// Each social button toggles: a null stored ID starts linking, while a non-null ID
				// is set to null and saved through updateKinveyUser, whose success path redraws
				// the button states.
				if (KinveyUser.getTwitterUserId(Global.mKinveyClient) == null) {
					GoogleAnalyticsUtils.trackButtonPressNamed("Link Twitter");
					connectWithTwitter(context);
				} else {
					GoogleAnalyticsUtils.trackButtonPressNamed("Linked Twitter Tapped");
					Global.mKinveyClient.user().put("twitter_user_id", null);
					updateKinveyUser();
				}
				Crashlytics.log("profile connect twitter");
				break;

			case R.id.profile_connect_instagram:
				Log.d(TAG, "Instagram");
				if (KinveyUser.getInstagramUserId(Global.mKinveyClient) == null) {
					GoogleAnalyticsUtils.trackButtonPressNamed("Link Instagram");
					connectWithInstagram(context);

				} else {
					GoogleAnalyticsUtils.trackButtonPressNamed("Linked Instagram Tapped");
					Global.mKinveyClient.user().put("instagram_user_id", null);
					updateKinveyUser();
				}
				Crashlytics.log("profile connect instagram");
				break;

			case R.id.profile_connect_foursquare:
				Log.d(TAG, "Foursquare");
				if (KinveyUser.getFoursquareUserId(Global.mKinveyClient) == null) {
					GoogleAnalyticsUtils.trackButtonPressNamed("Link Foursquare");
					connectWithFoursquare(context);
				} else {
					GoogleAnalyticsUtils.trackButtonPressNamed("Linked Foursquare Tapped");
					Global.mKinveyClient.user().put("foursquare_user_id", null);
					updateKinveyUser();
				}
				Crashlytics.log("prifle connect foursquare");
				break;

			case R.id.profile_connect_google:
				Log.d(TAG, "Google+");
				if (KinveyUser.getGooglePlusUserId(Global.mKinveyClient) == null) {
					GoogleAnalyticsUtils.trackButtonPressNamed("Link Google");
					connectWithGooglePlus(context);
				} else {
					GoogleAnalyticsUtils.trackButtonPressNamed("Linked Google Tapped");
					Global.mKinveyClient.user().put("googleplus_user_id", null);
					updateKinveyUser();
				}
				Crashlytics.log("profile connect google");
				break;

			case R.id.btn_faq:
				// The address comes from the app setting and falls back to a fixed default when
				// the setting is null or empty; contact, privacy and terms follow the same
				// pattern.
				String link = Utils.getAppSetting(getActivity(), "appSettingFqaUrl");
				if (Utils.isNullOrEmpty(link)) {
					link = "http://preview.portal.example/#/faq";
				}
				pushWebsiteFragment(link);
				break;

			case R.id.btn_socail_accounts:
				Fragment unlinkSocialAccountsFragment = new UnlinkSocialAccountsActivity();
				this.getChildFragmentManager().beginTransaction().add(R.id.layout_profile, unlinkSocialAccountsFragment)
						.addToBackStack("UnlinkSocialAccountsActivity").commit();
				break;

			case R.id.btn_contactus:
				GoogleAnalyticsUtils.trackButtonPressNamed("Contact Us");
				String contactUsUrl = Utils.getAppSetting(getActivity(), "appSettingsContact");
				if (Utils.isNullOrEmpty(contactUsUrl)) {
					contactUsUrl = "http://preview.portal.example/#/contactus";
				}
				pushWebsiteFragment(contactUsUrl);
				Crashlytics.log("Contact Us");
				break;

			case R.id.btn_rate_thisapp:
				GoogleAnalyticsUtils.trackButtonPressNamed("Rate Us");
				String rateThisApp = "https://play.google.com/store/apps/details?id=com.veldato.universalpictures.fiftyshadesofgrey";
				// The store page depends on the platform: the default store link, or an alternate
				// store link when Global.isKindleFire reports true.
				if (Global.isKindleFire(getActivity().getApplication())) {
					rateThisApp = "http://www.amazon.com/gp/mas/dl/android?p=com.veldato.universalpictures.fiftyshadesofgrey";
				}
				pushWebsiteFragment(rateThisApp);
				Crashlytics.log("Rate Us");
				break;

			case R.id.btn_privacy_policy:
				GoogleAnalyticsUtils.trackButtonPressNamed("Privacy Policy");
				String privacyPolicyUrl = Utils.getAppSetting(getActivity(), "appSettingsPrivacy");
				if (Utils.isNullOrEmpty(privacyPolicyUrl)) {
					privacyPolicyUrl = "http://preview.portal.example/#/privacypolicy";
				}
				pushWebsiteFragment(privacyPolicyUrl);
				Crashlytics.log("Privacy Policy");
				break;

			case R.id.btn_terms:
				GoogleAnalyticsUtils.trackButtonPressNamed("Terms");
				String termsUrl = Utils.getAppSetting(getActivity(), "appSettingsTerms");
				if (Utils.isNullOrEmpty(termsUrl)) {
					termsUrl = "http://preview.portal.example/#/termsofservice";
				}
				pushWebsiteFragment(termsUrl);
				Crashlytics.log("Terms");
				break;

			case R.id.btn_logout:
				GoogleAnalyticsUtils.trackButtonPressNamed("Log Out");
				// Removing the flag lets the next signed-in user
				// see the link-account message again.
				SharedPreferences preferences = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove("should_show_link_account_message");
				editor.commit();

				// The logout runs synchronously through execute() before the local session is
				// cleaned; showRegistrationActivity then finishes the host activity, so this
				// fragment does not stay on screen.
				Global.mKinveyClient.user().logout().execute();
				Utils.cleanCurrentSession(context);
				showRegistrationActivity(false);
				Crashlytics.log("Log Out");
				break;
			case R.id.btn_register_login:
				GoogleAnalyticsUtils.trackButtonPressNamed("Show Registration/Login");
				showRegistrationActivity(true);
				Crashlytics.log("Show Registration/Login");
				break;
			default:
				break;
		}
	}
	
	/**
	 * Opens the ID card only when KinveyUser has a profile image URL. It first switches the host
	 * to the profile tab if another tab is selected, which needs the host to be a MainTabActivity
	 * because of the cast. Without an image, it shows the no-picture alert instead and removes the
	 * share_card_id preference, so checkShareableCardId does not trigger this again.
	 */
	private void viewIdCard() {
		if (KinveyUser.getInstance().getProfileImageUrl() != null) {
			GoogleAnalyticsUtils.trackButtonPressNamed("Show User ID");
			MainTabActivity activity = (MainTabActivity) getActivity();
			if (activity.getCurrentTabSelected() != MainTabActivity.TAB_STATUS_PROFILE) {
				activity.handleOnSelectedTab(MainTabActivity.TAB_STATUS_PROFILE);
			}
			Fragment profileIdCardFragment = new ProfileIdCardFragment();
			this.getChildFragmentManager().beginTransaction().add(R.id.layout_profile, profileIdCardFragment)
					.addToBackStack("ProfileIdCardFragment").commit();
		} else {
			GoogleAnalyticsUtils.trackButtonPressNamed("Locked User ID");
			SharedPreferences preferences = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
			boolean displayCardId = preferences.getBoolean("share_card_id", false);
			if (displayCardId) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove("share_card_id");
				editor.commit();
			}
			new AlertFragmentHelper.Builder(getChildFragmentManager(), R.string.no_profile_picture_message,
					R.string.no_profile_picture_title).build().show();
		}
		Crashlytics.log("viewIdCard");
	}

	/**
	 * Starts TourActivity with display_join_ranks (true from the register button, false after
	 * logout) and finishes the host activity, so Back does not return to the profile.
	 */
	private void showRegistrationActivity(boolean displayJoinRanks) {
		Intent intent = new Intent(getActivity(), TourActivity.class);
		intent.putExtra("display_join_ranks", displayJoinRanks);
		startActivity(intent);
		getActivity().finish();
	}

	/**
	 * Handles null and already-closed dialogs, so it can be called more than once for the same
	 * dialog.
	 */
	private void dismissDialog(ProgressDialog dialog) {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		dismissDialog(dialog);
	}

	/**
	 * Saves the locally edited Kinvey user to the server behind a modal progress dialog. Callers
	 * first put or clear fields such as the social IDs or user_profile_image. The success path
	 * refreshes the screen and, if a profile picture change is pending, submits the assignment,
	 * resolves the new image URL and shows the confirmation prompt. Failure only shows a toast.
	 */
	public void updateKinveyUser() {
		dismissDialog(dialog);
		dialog = ProgressDialog.show(getActivity(), "Updating user information", "Please wait...");
		Global.mKinveyClient.user().update(new KinveyUserCallback() {

			@Override
			public void onFailure(Throwable error) {
				dismissDialog(dialog);
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Linking user failed",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}

			@Override
			public void onSuccess(User result) {
				// Make sure the user profile image persists
				try {
					Object user_profile_image = result.get("user_profile_image");
					if (user_profile_image != null) {
						Global.mKinveyClient.user().set("user_profile_image", user_profile_image);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				dismissDialog(dialog);
				// The scaled bitmap from uploadImage is shown directly, without waiting for the
				// uploaded file's URL to be resolved.
				if (mBitmapProfile != null) {
					mProfileImageView.setImageBitmap(mBitmapProfile);
					mAddPictureTextView.setVisibility(View.INVISIBLE);
				}

				displayUserInfo();
				// The submission and prompt run once per picture change, because the flag is
				// cleared right after them.
				if (shouldUpdateProfilePictureActivity) {
					KActivitySubmissionService activitySubmissionService = KActivitySubmissionService
							.getInstance(getActivity());
					activitySubmissionService.submitActivity(mSetProfilePictureActivity);
					resolveProfileImage((String) result.get("user_profile_image"));
					showConfirmationMessage();
					shouldUpdateProfilePictureActivity = false;
				}

			}

			// Turns the stored file ID into its download URL through Utils.resolveImagePath and
			// stores it on KinveyUser with setImageUrl; a failure only shows a toast.
			private void resolveProfileImage(String fileId) {
				Utils.resolveImagePath(getActivity(), fileId, new Utils.OnResolveImageListener() {

					@Override
					public void onSuccess(FileMetaData fileMeta) {
						KinveyUser.getInstance().setImageUrl(fileMeta.getDownloadURL());

					}

					@Override
					public void onFailure(Throwable error) {
						Toast.makeText(getActivity().getApplicationContext(), "Profile image downloading error.", Toast.LENGTH_SHORT)
								.show();

					}
				});
			}

			// Chooses the prompt layout from the assignment's badge and reward flags. Both flags
			// give three buttons (badge, reward, ID card), one flag gives two (that item or the ID
			// card), and neither gives a single ID-card button. For example, hasBadge true and
			// hasReward false shows view-badge as the positive button and the ID-card action as
			// the negative one.
			private void showConfirmationMessage() {

				boolean shouldShowBadge = mSetProfilePictureActivity.hasBadge();
				boolean shouldShowReward = mSetProfilePictureActivity.hasReward();

				AlertFragmentHelper.Builder dialogBuilder = new AlertFragmentHelper.Builder(
						getChildFragmentManager());

				if (shouldShowBadge && shouldShowReward) {
					dialogBuilder.title(R.string.profile_picture_title).message(R.string.profile_picture_message)
							.positiveButton(R.string.view_badge_button).negativeButton(R.string.view_reward_button)
							.neutralButton(R.string.profile_picture_neutral_action)
							.tripleOptionPromptDialogListener(new AlertFragmentHelper.OnTripleOptionPromptDialogListener() {

								@Override
								public void doPositive(int dialogId) {
									showBadgeDetailFragment();

								}

								@Override
								public void doNeutralClick(int dialogId) {
									viewIdCard();

								}

								@Override
								public void doNegative(int dialogId) {
									showRewardDetailFragment();

								}
							});
				} else if (shouldShowBadge) {
					dialogBuilder.title(R.string.profile_picture_title).message(R.string.profile_picture_message)
							.positiveButton(R.string.view_badge_button)
							.negativeButton(R.string.profile_picture_neutral_action)
							.promptDialogListener(new AlertFragmentHelper.OnPromptDialogListener() {

								@Override
								public void doPositiveClick(int dialogId) {
									showBadgeDetailFragment();

								}

								@Override
								public void doNegativeClick(int dialogId) {
									viewIdCard();

								}
							});
				} else if (shouldShowReward) {
					dialogBuilder.title(R.string.profile_picture_title).message(R.string.profile_picture_message)
							.positiveButton(R.string.view_reward_button)
							.negativeButton(R.string.profile_picture_neutral_action)
							.promptDialogListener(new AlertFragmentHelper.OnPromptDialogListener() {

								@Override
								public void doPositiveClick(int dialogId) {
									showRewardDetailFragment();

								}

								@Override
								public void doNegativeClick(int dialogId) {
									viewIdCard();

								}
							});
				} else {
					dialogBuilder.title(R.string.profile_picture_title).message(R.string.profile_picture_message)
							.neutralButton(R.string.profile_picture_neutral_action)
							.alertDialogListener(new AlertFragmentHelper.OnAlertDialogListener() {

								@Override
								public void doNeutralClick(int dialogId) {
									viewIdCard();

								}
							});
				}
				dialogBuilder.build().show();
			}

		});
	}

	/**
	 * Finds the reward of mSetProfilePictureActivity in Global.mRewardList. A negative position or
	 * a null entry opens nothing, and the detail screen is added only when the host is a
	 * MainTabActivity.
	 */
	public void showRewardDetailFragment() {
		int currentRewardPosition = Utils.getRewardPositionByRewardId(mSetProfilePictureActivity.getRewardId());
		if (currentRewardPosition >= 0) {
			RewardEntity activityReward = Global.mRewardList.get(currentRewardPosition);
			if (activityReward != null) {
				Fragment rewardDetailFragment = new RewardDetailFragment();
				Bundle rewardArgs = new Bundle();
				rewardArgs.putSerializable("Reward", activityReward);
				rewardDetailFragment.setArguments(rewardArgs);
				if (getActivity() instanceof MainTabActivity) {
					this.getChildFragmentManager().beginTransaction().add(R.id.layout_profile, rewardDetailFragment)
							.addToBackStack("RewardDetailFragment").commit();
				}
			}
		}
	}

	/**
	 * Same lookup as the reward case, using the badge ID and Global.mBadgeList, and opening
	 * ProfileBadgeDetailFragment.
	 */
	public void showBadgeDetailFragment() {
		int currentBadgePosition = Utils.getBadgePositionByBadgeId(mSetProfilePictureActivity.getBadgeId());
		if (currentBadgePosition >= 0) {
			BadgeEntity activityBadge = Global.mBadgeList.get(currentBadgePosition);
			if (activityBadge != null) {
				Fragment badgeDetailFragment = new ProfileBadgeDetailFragment();
				Bundle badgeArgs = new Bundle();
				badgeArgs.putSerializable("Badge", activityBadge);
				badgeDetailFragment.setArguments(badgeArgs);
				if (getActivity() instanceof MainTabActivity) {
					this.getChildFragmentManager().beginTransaction().add(R.id.layout_profile, badgeDetailFragment)
							.addToBackStack("ProfileBadgeDetailFragment").commit();
				}
			}
		}
	}

	/**
	 * Opens a Facebook session behind a progress dialog, allowing the login UI. The status
	 * callback first sets fromActivity, so the login activity's result is routed to the session in
	 * onActivityResult. Once the session is open, it requests the Graph user and stores that
	 * user's ID as facebook_user_id before saving with updateKinveyUser. A callback exception only
	 * closes the dialog and logs the message.
	 */
	private void connectWithFacebook(final Activity context) {
		final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Connecting to Facebook",
				"Please wait...");
		Log.i(TAG, "Starting Facebook SSO");
		try {
			Session.openActiveSession(getActivity(), true, new Session.StatusCallback() {

				@Override
				public void call(Session session, SessionState state, Exception exception) {
					fromActivity = FACEBOOK_ACTIVITY;
					fromFacebookActivity = true;
					if (exception == null) {
						if (state.equals(0)) {
							Toast.makeText(getActivity().getApplicationContext(), "FB login cancelled",
									Toast.LENGTH_LONG).show();
							dismissDialog(progressDialog);
						} else if (state.isOpened()) {
							Toast.makeText(getActivity().getApplicationContext(), "Logged in with Facebook.",
									Toast.LENGTH_LONG).show();

							// The Me request runs asynchronously; only a non-null user is stored
							// and saved.
							Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
								// callback after Graph API response with user object
								@Override
								public void onCompleted(GraphUser user, Response response) {
									Log.d("Testing","user null or not  " + (user == null));
									if (user != null) {

										Log.d("Testing", "user info:::  " + user); 
										GoogleAnalyticsUtils.trackSystemActionNamed("Facebook Linked");
										Global.mKinveyClient.user().put("facebook_user_id", user.getId());
										dismissDialog(progressDialog);
										updateKinveyUser();
									}
								}
							});

						}
					} else {
						error(progressDialog, exception.getMessage());
					}
				}

			});
		} catch (Exception e) {
			// Errors thrown while opening the session are logged and reported to Crashlytics.
			Log.i(TAG, e.getMessage());
			Crashlytics.logException(e);
		}
	} 
 
	/**
	 * Links Twitter without a web flow: it reads the accounts registered on the device under the
	 * Twitter app's account type and stores the first account's name as twitter_user_id. With two
	 * such accounts, only accounts[0] is used; with none, two analytics events are sent and a
	 * toast asks the user to sign in to the native app.
	 */
	private void connectWithTwitter(Activity context) { 

		AccountManager manager = AccountManager.get(getActivity());
		Account[] accounts = manager.getAccountsByType("com.twitter.android.auth.login");
		if (accounts.length > 0) {
			GoogleAnalyticsUtils.trackSystemActionNamed("Twitter Linked");
			Account acct = accounts[0];
			Global.mKinveyClient.user().put("twitter_user_id", acct.name);
			updateKinveyUser();
		} else {
			GoogleAnalyticsUtils.trackSystemActionNamed("No Twitter Account to Link");
			// Account not logged in
			GoogleAnalyticsUtils.trackSystemActionNamed("No Twitter on Device");
			Toast.makeText(getActivity().getApplicationContext(),
					"Please login to native twitter app with your twitter account.", Toast.LENGTH_LONG).show();
		}
		Crashlytics.log("connect twitter");
	}

	/**
	 * Only starts GoogleLoginActivity, not for a result; the button state is redrawn by
	 * displayUserInfo when this fragment resumes.
	 */
	private void connectWithGooglePlus(Activity context) {
		context.startActivity(new Intent(context, GoogleLoginActivity.class));
	}

	/**
	 * Builds the Foursquare client from the credentials in Settings and registers the listener
	 * before authorize(), so that the outcome reaches it. On success, the Foursquare user ID is
	 * stored and saved; on failure, the error text is shown in a toast. Both toasts use
	 * MainTabActivity.instance as their context.
	 */
	private void connectWithFoursquare(Activity context) {
		Settings settings = Settings.getInstance(context);
		final FoursquareApp fsqApp = new FoursquareApp(getActivity(), settings.FoursquareClientId(),
				settings.FoursquareClientSecret());

		FoursquareApp.FsqAuthListener listener = new FoursquareApp.FsqAuthListener() {

			@Override
			public void onSuccess() {
				GoogleAnalyticsUtils.trackSystemActionNamed("Foursquare Linked");
				Toast.makeText(MainTabActivity.instance, "Connected as " + fsqApp.getUserId(), Toast.LENGTH_SHORT)
						.show();
				Global.mKinveyClient.user().put("foursquare_user_id", fsqApp.getUserId());
				updateKinveyUser();
				Crashlytics.log("Foursquare Linked");
			}

			@Override
			public void onFail(String error) {
				Toast.makeText(MainTabActivity.instance, error, Toast.LENGTH_SHORT).show();
			}
		};

		fsqApp.setListener(listener);
		fsqApp.authorize();
	}

	private void connectWithInstagram(Activity context) {
		// Started for a result, so onActivityResult can refresh the screen when
		// InstagramLoginActivity returns RESULT_OK.
		startActivityForResult(new Intent(context, InstagramLoginActivity.class), INSTAGRAM_ACTIVITY);
	}

	/**
	 * While a Facebook login is pending, the active session gets the first claim on each result,
	 * and any result it does not take goes to the switch by request code. A selfie returned with
	 * RESULT_OK and a data URI is turned into a file path and uploaded; a missing intent or URI is
	 * ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (fromActivity == FACEBOOK_ACTIVITY
				&& Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data)) {
			fromActivity = 0;
		} else {
			switch (requestCode) {
				case Global.ASSIGNMENT_TAKE_SELFIE_CODE:
					if (resultCode == Activity.RESULT_OK) {
						Uri imageUri = data != null ? data.getData() : null;
						if (imageUri != null) {
							String filePath = Utils.getImagePathFromUri(getActivity(), imageUri);
							uploadImage(filePath);
						}
					}

					break;

				// The Instagram case falls through into default, which only breaks.
				case INSTAGRAM_ACTIVITY:
					if (resultCode == Activity.RESULT_OK) {
						displayUserInfo();
					}
				default:
					break;
			}
		}

	}

	/**
	 * Uploads the image file at filePath as the profile picture, under a fresh UUID file ID, with
	 * a file name built from the user ID, typed image/png and readable by everyone. A 100×100
	 * scaled copy is kept in mBitmapProfile for display. A file that cannot be decoded closes the
	 * dialog and returns before any upload.
	 */
	public void uploadImage(String filePath) {

		final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Uploading Profile Image", "Please wait...");

		try {
			Bitmap bitmapOriginal = BitmapFactory.decodeFile(filePath);
			if (bitmapOriginal == null) {
				dismissDialog(progressDialog);
				return;
			}

			// The scaling ignores the aspect ratio and uses no filtering, so a 4000×3000 photo
			// becomes 100×100. The original bitmap is recycled right after, since only the scaled
			// copy is kept.
			mBitmapProfile = Bitmap.createScaledBitmap(bitmapOriginal, 100, 100, false);
			bitmapOriginal.recycle();

			FileMetaData fm = new FileMetaData();
			// The uploaded bytes come from the file itself, not from the scaled bitmap.
			File file = new File(filePath);
			String imageFileName = "profile_image_user_" + Global.mKinveyClient.user().getId() + ".png";
			final String imageId = Utils.generateUuidString();
			fm.setId(imageId);
			fm.setFileName(imageFileName);
			fm.setMimetype("image/png");
			KinveyMetaData.AccessControlList acl = new KinveyMetaData.AccessControlList();
			acl.setGloballyReadable(true);
			fm.setAcl(acl);

			Global.mKinveyClient.file().upload(fm, file, new UploaderProgressListener() {

				@Override
				public void progressChanged(MediaHttpUploader uploader) throws IOException {
				}

				@Override
				public void onSuccess(Void r) {
					GoogleAnalyticsUtils.trackInfoNamed("Done With Profile Picture Camera");
					Log.w(TAG, "new photo: " + imageId);
					// The new ID is put on the local user before updateKinveyUser saves it, and
					// that save also completes the pending assignment. The label is cleared and
					// the ID card icon switches from the lock icon to the share icon.
					Global.mKinveyClient.user().put("user_profile_image", imageId);
					dismissDialog(progressDialog);
					updateKinveyUser();
					mAddPictureTextView.setText("");
					mIdCardImage.setImageResource(R.drawable.share_id_icon);
				}

				@Override
				public void onFailure(Throwable error) {
					dismissDialog(progressDialog);
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Image uploading failed",
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	/**
	 * Shows the image with the given Kinvey file ID, returning at once when the fragment is
	 * detached, since it is called from async callbacks. A null or empty ID shows the Add Picture
	 * label and the lock icon on the ID card. Any other ID is resolved to a download URL, stored
	 * on KinveyUser and loaded by ImageLoader. checkShareableCardId runs in every outcome except a
	 * failed resolve.
	 */
	public void displayProfileImage(final String imageId) {
		if (!isAdded() || getActivity() == null) {
			return;
		}

		if (Utils.isNullOrEmpty(imageId)) {
			GoogleAnalyticsUtils.trackInfoNamed("No Profile Picture");
			mAddPictureTextView.setText("Add Picture");
			mIdCardImage.setImageResource(R.drawable.lock_icon);
			checkShareableCardId();
		} else {
			GoogleAnalyticsUtils.trackInfoNamed("Profile Picture Exists");
			Utils.OnResolveImageListener onResolveImageListener = new Utils.OnResolveImageListener() {

				@Override
				public void onSuccess(FileMetaData file) {
					String imageUrl = file.getDownloadURL();
					Log.i(TAG, imageUrl);
					mAddPictureTextView.setText("");

					KinveyUser.getInstance().setImageUrl(imageUrl);
					mImageLoader.DisplayImage(imageUrl, mProfileImageView, true);
					checkShareableCardId();
				}

				@Override
				public void onFailure(Throwable error) {
					Toast.makeText(getActivity().getApplicationContext(), "Profile image downloading error.", Toast.LENGTH_SHORT)
							.show();
					Crashlytics.logException(error);
				}
			};
			Utils.resolveImagePath(getActivity(), imageId, onResolveImageListener);
		}
	}

	/**
	 * Opens ProfileExternalWebsiteFragment with the URL under website_url, added over
	 * R.id.layout_profile on the child back stack so that Back returns here.
	 */
	public void pushWebsiteFragment(String url) {
		Fragment profileWebsiteFragment = new ProfileExternalWebsiteFragment();
		Bundle bundle = new Bundle();
		bundle.putString("website_url", url);
		profileWebsiteFragment.setArguments(bundle);
		this.getChildFragmentManager().beginTransaction().add(R.id.layout_profile, profileWebsiteFragment)
				.addToBackStack("ProfileExternalWebsiteFragment").commit();
	}

	/**
	 * Redraws the data-driven parts of the profile from KinveyUser and Global.mKinveyClient: the
	 * level panel, the available and completed counts, the names, the social link states and the
	 * badge count. It does nothing when the fragment is not added, since the callbacks that call
	 * it may arrive after the fragment has left its activity.
	 */
	public void displayUserInfo() {
		if (isAdded()) {
			mEditButton.setVisibility(Utils.isGuestUser(getActivity()) ? View.GONE : View.VISIBLE);

			// The level panel is only touched when level data is present. At the top level, the
			// progress bar and wheel are hidden and a max-level banner is shown instead.
			if (KinveyUser.getInstance().userLevelsAvailable()) {
				UserLevelTypeEntity currentLevel = KinveyUser.getInstance().getUserLevel(getActivity());
				mInternLevelLayout.setBackgroundColor(currentLevel.getColor());

				mInternLevelWheel.resetCount();
				mInternLevelWheel.setText(String.valueOf(currentLevel.getLevel()));
				mInternLevelWheel.invalidate();

				if (currentLevel.isMaxLevel()) {
					ViewGroup.MarginLayoutParams internLevelParams = (ViewGroup.MarginLayoutParams) mInternLevelLayout
							.getLayoutParams();
					// Adds a 1dp right margin converted to pixels for this screen; for example,
					// 2px at density 2.0.
					internLevelParams
							.setMargins(
									0,
									0,
									(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
											.getDisplayMetrics()), 0);
					mInternLevelLayout.setLayoutParams(internLevelParams);

					mMaxLevelImage.setVisibility(View.VISIBLE);
					mLevelProgressLevel.setText(R.string.max_level_reached);
					mLevelProgressLevel.setTextColor(Color.WHITE);
					((View) mProgressDataWheel.getParent()).setBackgroundColor(currentLevel.getColor());
					mLevelName.setText(currentLevel.getName().toUpperCase());

					mProgressDataBar.setVisibility(View.GONE);
					mProgressDataWheel.setVisibility(View.INVISIBLE);
				} else {
					mMaxLevelImage.setVisibility(View.GONE);
					mLevelProgressLevel.setText(R.string.progress);
					mLevelProgressLevel.setTextColor(Color.BLACK);
					((View) mProgressDataWheel.getParent()).setBackgroundResource(R.drawable.border);

					mInternLevelDataTextView.setText(currentLevel.getName());
					mInternLevelLayout.setBackgroundColor(currentLevel.getColor());

					// The progress fraction becomes a whole percent capped at 99, so the bar never
					// looks full before the next level. For example, 0.42 gives 42, and 0.996
					// rounds to 100 and then drops to 99.
					int percent = Math.round(KinveyUser.getInstance().getLevelProgress(getActivity()) * 100);
					percent = Math.min(percent, 99);

					UserLevelTypeEntity nextLevel = KinveyUser.getInstance().getNextLevel(getActivity());
					if (nextLevel != null) {
						mProgressDataWheel.setTextColor(nextLevel.getColor());
						mProgressDataWheel.setRimColor(nextLevel.getColor());
					}
					mProgressDataWheel.setVisibility(View.VISIBLE);
					mProgressDataWheel.resetCount();
					if (nextLevel != null) {
						mProgressDataWheel.setText(String.valueOf(nextLevel.getLevel()));
					}
					mProgressDataWheel.invalidate();

					// The bar has two layers: a full background in the next level's colour (light
					// gray when there is no next level), and a left-anchored ClipDrawable in the
					// current level's colour whose visible width follows the progress.
					ShapeDrawable backgroundDrawable = new ShapeDrawable();
					backgroundDrawable.getPaint().setStyle(Paint.Style.FILL);
					backgroundDrawable.getPaint().setColor(
							nextLevel != null ? nextLevel.getColor() : getResources().getColor(R.color.light_gray));

					ShapeDrawable progressDrawable = new ShapeDrawable();
					progressDrawable.getPaint().setStyle(Paint.Style.FILL);
					progressDrawable.getPaint().setColor(currentLevel.getColor());
					ClipDrawable drawableClip = new ClipDrawable(progressDrawable, Gravity.LEFT,
							ClipDrawable.HORIZONTAL);
					LayerDrawable layer = new LayerDrawable(new Drawable[] { backgroundDrawable, drawableClip });
					mProgressDataBar.setProgressDrawable(layer);
					// Setting 0 first makes the next call a change, since ProgressBar ignores a
					// setProgress to its current value; this way the new drawable gets its level
					// applied.
					mProgressDataBar.setProgress(0);
					mProgressDataBar.setProgress(percent);
					mProgressDataBar.setVisibility(View.VISIBLE);
				}

			}

			// The available count is the size of the list that KActivityService holds at this
			// moment.
			int availableAssignments = KActivityService.getInstance(getActivity()).getAvailableObjects().size();
			mAvailableAssignmentsTextView.setText(String.valueOf(availableAssignments));

			if (KinveyUser.getUserName(Global.mKinveyClient) != null) {
				// The guest check sits inside the username check, so it runs only when a username
				// is stored. For a guest, it hides the personal sections, the ID card, the social
				// buttons, the rating button and logout, and shows register/login in their place.
				if (Utils.isGuestUser(getActivity())) {
					view.findViewById(R.id.profile_info).setVisibility(View.GONE);
					view.findViewById(R.id.profile_progress).setVisibility(View.GONE);
					view.findViewById(R.id.id_card_layout).setVisibility(View.GONE);
					view.findViewById(R.id.social_buttons).setVisibility(View.GONE);
					view.findViewById(R.id.btn_rate_thisapp).setVisibility(View.GONE);
					view.findViewById(R.id.btn_logout).setVisibility(View.GONE);
					view.findViewById(R.id.btn_register_login).setVisibility(View.VISIBLE);

				} else {
					tvUserName.setText(KinveyUser.getUserName(Global.mKinveyClient));
				}
			}
			if (KinveyUser.getFirstName(Global.mKinveyClient) != null) {
				tvFirstName.setText(KinveyUser.getFirstName(Global.mKinveyClient));
			}
			if (KinveyUser.getLastName(Global.mKinveyClient) != null) {
				tvLastName.setText(KinveyUser.getLastName(Global.mKinveyClient));
			}

			Drawable icon_green = getActivity().getResources().getDrawable(R.drawable.profile_check_checked);
			Drawable icon_red = getActivity().getResources().getDrawable(R.drawable.profile_check_unchecked);

			// Your Account Connections
			if (KinveyUser.getFacebookUserId(Global.mKinveyClient) == null) {
				mFacebookConnectButton.setCompoundDrawablesWithIntrinsicBounds(icon_red, null, null, null);
				mFacebookConnectButton.setText(getResources().getString(R.string.linked_facebook));
			} else {
				mFacebookConnectButton.setCompoundDrawablesWithIntrinsicBounds(icon_green, null, null, null);
				mFacebookConnectButton.setText(getResources().getString(R.string.unlinked_facebook));
			}
			if (KinveyUser.getTwitterUserId(Global.mKinveyClient) == null) {
				mTwitterConnectButton.setCompoundDrawablesWithIntrinsicBounds(icon_red, null, null, null);
				mTwitterConnectButton.setText(getResources().getString(R.string.linked_twitter));
			} else {
				mTwitterConnectButton.setCompoundDrawablesWithIntrinsicBounds(icon_green, null, null, null);
				mTwitterConnectButton.setText(getResources().getString(R.string.unlinked_twitter));
			}
			if (KinveyUser.getGooglePlusUserId(Global.mKinveyClient) == null) {
				mGooglePlusConnectButton.setCompoundDrawablesWithIntrinsicBounds(icon_red, null, null, null);
				mGooglePlusConnectButton.setText(getResources().getString(R.string.linked_google_plus));
			} else {
				mGooglePlusConnectButton.setCompoundDrawablesWithIntrinsicBounds(icon_green, null, null, null);
				mGooglePlusConnectButton.setText(getResources().getString(R.string.unlinked_google_plus));
			}
			if (KinveyUser.getFoursquareUserId(Global.mKinveyClient) == null) {
				mFoursquareConnectButton.setCompoundDrawablesWithIntrinsicBounds(icon_red, null, null, null);
				mFoursquareConnectButton.setText(getResources().getString(R.string.linked_foursquare));
			} else {
				mFoursquareConnectButton.setCompoundDrawablesWithIntrinsicBounds(icon_green, null, null, null);
				mFoursquareConnectButton.setText(getResources().getString(R.string.unlinked_foursquare));
			}

			if (KinveyUser.getInstagramUserId(Global.mKinveyClient) == null) {
				mInstagramConnectButton.setCompoundDrawablesWithIntrinsicBounds(icon_red, null, null, null);
				mInstagramConnectButton.setText(getResources().getString(R.string.linked_instagram));
			} else {
				mInstagramConnectButton.setCompoundDrawablesWithIntrinsicBounds(icon_green, null, null, null);
				mInstagramConnectButton.setText(getResources().getString(R.string.unlinked_instagram));
			}

			// Your Achievements
			String completedActivities = String.valueOf(KinveyUser.getInstance().getSubmittedActivities().size());
			// The submitted-activity count feeds both the achievements wheel and the completed
			// panel, so the two always match.
			mCompletedDataWheel.setText(completedActivities);
			mCompletedDataWheel.invalidate();
			mCompletedAssignmentsTextView.setText(completedActivities);

			mBadgesDataWheel.setText(String.valueOf(KinveyUser.getInstance().getEarnedBadges().size()));
			mBadgesDataWheel.invalidate();

		}
	}

	/**
	 * Becoming visible again after a hide does not pass through onResume, so the same refresh runs
	 * here, together with the share-card and unlink checks.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			displayUserInfo();
			checkShareableCardId();
		}
	}

	/**
	 * Clears the Facebook flag and redraws from cached data; updateProfileImage(false) avoids a
	 * server fetch.
	 */
	@Override
	public void onResume() {
		super.onResume();
		fromFacebookActivity = false;
		updateProfileImage(false);
		displayUserInfo();
	}

	/**
	 * Failure path of the Facebook callback: closes the given dialog and logs the message.
	 */
	public void error(ProgressDialog progressDialog, String result) {
		dismissDialog(progressDialog);
		Log.d(TAG, "Error " + result);
	}

	/**
	 * Acts on two preference flags. share_card_id posts a click on the ID card panel, which later
	 * runs onClick and then viewIdCard from the UI thread's message queue. unlinked forces a save
	 * of the user through updateKinveyUser and is then reset to false. When the fragment is
	 * detached, the method does nothing.
	 */
	private void checkShareableCardId() {
		if (getActivity() != null) {
			SharedPreferences preferences = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
			boolean displayCardId = preferences.getBoolean("share_card_id", false);
			if (displayCardId) {
				mIdCardLayout.post(new Runnable() {

					@Override
					public void run() {
						mIdCardLayout.performClick();
					}
				});
			}
			boolean isUnlinked = preferences.getBoolean("unlinked", false);
			if (isUnlinked) {
				updateKinveyUser();
				preferences.edit().putBoolean("unlinked", false).commit();
			}
		}
	}

}
