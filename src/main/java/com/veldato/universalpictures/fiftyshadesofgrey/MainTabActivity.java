/*
 * Hosts a bottom bar of five buttons that switch among four tab fragments, each created on first
 * use and kept in static fields, while the camera button launches a separate activity instead.
 * onCreate resets cached service singletons and fragment statics, wires the buttons, starts
 * background pulls and the inbox count service, then opens the activity tab. handleOnSelectedTab
 * drives both button highlighting (changeTabIndex) and fragment visibility (showFragmentByTab),
 * which keep separate indices. Back presses and activity results are routed by those indices and
 * by request code to the fragment, or child fragment, that owns them. Each resume re-fetches the
 * user record and sends a banned user back to login.
 */
package com.veldato.universalpictures.fiftyshadesofgrey;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.google.ads.conversiontracking.DoubleClickAudienceReporter;
import com.kinvey.java.User;
import com.kinvey.java.core.KinveyCancellableCallback;
import com.veldato.universalpictures.fiftyshadesofgrey.activityfeed.ActivityFeedFragment;
import com.veldato.universalpictures.fiftyshadesofgrey.camera.CameraActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.UIUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.KinveyUser;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.InboxMessagesPullService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KActivityService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KActivitySubmissionService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KAppSettingsService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KBadgeService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KRewardService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KSocialBookmarksService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KSocialFeedService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KUserLevelTypeService;
import com.veldato.universalpictures.fiftyshadesofgrey.inbox.InboxFragment;
import com.veldato.universalpictures.fiftyshadesofgrey.landing.LoginActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.profile.ProfileAssignmentsFragment;
import com.veldato.universalpictures.fiftyshadesofgrey.profile.ProfileFragment;
import com.veldato.universalpictures.fiftyshadesofgrey.socialfeed.SocialFeedFragment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class MainTabActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Tab indices passed to handleOnSelectedTab. tabIndexIsOutOfBounds rejects only values above
	 * TAB_STATUS_INBOX (4), and a negative index matches no switch case.
	 */
	public final static int TAB_STATUS_ACTIVITY = 0;
	public final static int TAB_STATUS_SOCIALFEED = 1;
	public final static int TAB_STATUS_CAMERA = 2;
	public final static int TAB_STATUS_PROFILE = 3;
	public final static int TAB_STATUS_INBOX = 4;

	/**
	 * Animation selectors read only by changeFragment; any other value leaves its transaction
	 * without custom animations.
	 */
	private static final int TRANSITION_ANIM_TO_LEFT = 0;
	private static final int TRANSITION_ANIM_TO_RIGHT = 1;
	private static final int ANIM_FADE_IN = 2;
	private static final int ANIM_FADE_OUT = 3;

	// Main Tabs
	private int mTabIconHeight;
	private Button mTabAssignmentsButton;
	private Button mTabProfileButton;
	private Button mTabSocialButton;
	private Button mTabCameraButton;
	private Button mTabInboxButton;

	private LinearLayout mTabbar;

	/**
	 * Last highlighted tab other than the camera, or -1 before the first selection; it chooses
	 * which fragment's child back stack onBackPressed pops.
	 */
	private int mCurrentTabIdx = -1;
	/**
	 * Tab whose content showFragmentByTab last handled, including the camera (2); a repeat request
	 * for this index is ignored.
	 */
	private int mActiveTabIdx = -1;
	/**
	 * Keeps a second camera tap from launching CameraActivity again before onActivityResult clears
	 * the flag.
	 */
	private boolean mCameraActivityIsStarted;
	private TextView lblMessageCount;

	// Main Fragments
	public static ActivityFeedFragment mActivityFragment = null;
	/**
	 * Tab fragments are static so other classes can reach them through this class. Each is null
	 * until its tab is first shown and is reset to null in onCreate and onDestroy.
	 */
	public static ProfileFragment mProfileFragment = null;
	public static SocialFeedFragment mSocialFeedFragment = null;
	public static InboxFragment mInboxFragment = null;

	/**
	 * Set in onCreate to the most recently created activity; no code here clears it.
	 */
	public static MainTabActivity instance;

	public static boolean bOnline = true;

	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// The flag defaults to false, so the extra activity starts on every launch until something
		// else stores true; this class never writes it. It opens on top while this activity
		// finishes creating.
		SharedPreferences prefs = this.getSharedPreferences("AdTheorent", MODE_PRIVATE);
		boolean appInstalled = prefs.getBoolean("AdTheorent_First_Run", false);

		if (!appInstalled) {
			Intent adt = new Intent(this, AdTheorent.class);
			this.startActivity(adt);
		}

		setContentView(R.layout.activity_main);
		// Clearing these singletons and the static fragments means a recreated activity starts
		// with fresh instances rather than fragments tied to an earlier, destroyed activity.
		KActivityService.removeInstance();
		KActivitySubmissionService.removeInstance();
		KRewardService.removeInstance();
		KSocialFeedService.removeInstance();

		// remove static variables
		mActivityFragment = null;
		mProfileFragment = null;
		mSocialFeedFragment = null;
		mInboxFragment = null;

		UIUtils.setContext(this);

		// Hash code for Facebook
		try {
			// Logs a base64 SHA digest of each signing certificate under "KeyHash:". Lookup
			// failures are only logged and do not stop onCreate.
			PackageInfo info = this.getPackageManager().getPackageInfo(
					this.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.i("KeyHash:",
						Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("name not found", e.toString());
		} catch (NoSuchAlgorithmException e) {
			Log.e("no such an algorithm", e.toString());
		}

		instance = this;
		Utils.verifyCameraDirectoryExists();

		mTabbar = (LinearLayout) findViewById(R.id.TabBar);
		// The cast requires the tab bar's parent to be a RelativeLayout. Icons are squares of 44%
		// of the bar's layout height, truncated: a 120 px bar gives (int) 52.8 = 52 px.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTabbar.getLayoutParams();
		mTabIconHeight = (int) (params.height * 0.44);

		// Assignments Tab
		mTabAssignmentsButton = (Button) findViewById(R.id.tabbtn_assignments);
		mTabAssignmentsButton.setOnClickListener(this);

		// Profile Tab
		mTabProfileButton = (Button) findViewById(R.id.tabbtn_profile);
		mTabProfileButton.setOnClickListener(this);

		// Social Tab
		mTabSocialButton = (Button) findViewById(R.id.tabbtn_social);
		mTabSocialButton.setOnClickListener(this);

		// Camera Tab
		mTabCameraButton = (Button) findViewById(R.id.tabbtn_camera);
		mTabCameraButton.setOnClickListener(this);

		// Inbox Tab
		mTabInboxButton = (Button) findViewById(R.id.tabbtn_inbox);
		mTabInboxButton.setOnClickListener(this);

		// Pull in bookmarks
		KSocialBookmarksService.getInstance().pullData();

		// Setup for inbox count
		lblMessageCount = ((TextView) findViewById(R.id.lblMessageCount));
		// The badge stays hidden until the receiver below gets a positive count.
		lblMessageCount.setVisibility(View.INVISIBLE);

		// Receive inbox message count updates
		LocalBroadcastManager.getInstance(this).registerReceiver(
				updateMessagesCount, new IntentFilter("updateMessagesCount"));

		// Pull service for inbox message count
		Intent pullservice = new Intent(this,
				InboxMessagesPullService.class);
		// The service starts after the receiver is registered. The badge changes only through that
		// receiver.
		startService(pullservice);

		// Highlights the assignments button and creates and adds ActivityFeedFragment as the first
		// visible tab.
		handleOnSelectedTab(TAB_STATUS_ACTIVITY);

		// App settings pull service
		KAppSettingsService.getInstance(this).pullData();

		// Push Notification
		try {
			// Push setup is skipped for guest users and Kindle Fire, and any exception is
			// logged and caught so onCreate always finishes.
			if (!Utils.isGuestUser(this) && !Global.isKindleFire(getApplication())) {
				Global.mKinveyClient.push().initialize(getApplication());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}

		// track app first run
		if (Utils.isFirstRun(this))
			trackFirstRun();
	}

	/**
	 * Posts run on the main thread. onDestroy removes any pending first-run retry.
	 */
	private final Handler mFirstRunHandler = new Handler();

	// Retries every second until the ad tracking setting has been pulled
	private void trackFirstRun() {
		// There is no upper bound on retries; polling stops once the setting is non-null, or when
		// onDestroy drops the pending retry. Its value is then loaded as a URL with JavaScript on.
		mFirstRunHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The setting is read once to test for null and again to get the URL to load.
				if (Utils.getAppSetting(MainTabActivity.this,
						"appSettingsADTracking") == null) {
					trackFirstRun();
				} else {
					// Needs an ad_web_view in activity_main; the page loads in that view.
					WebView webview = (WebView) findViewById(R.id.ad_web_view);
					webview.getSettings().setJavaScriptEnabled(true);
					webview.loadUrl(Utils.getAppSetting(
							MainTabActivity.this,
							"appSettingsADTracking"));
				}
			}
		}, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();

		DoubleClickAudienceReporter.reportActivity(getApplicationContext(), "MainActivity", null);

		AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));

		// The ban check runs directly on each resume, not through the handler.
		checkIfUserBanned.run();

		UIUtils.hideVirtualKeyboard(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUserCheckHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Diagnostic only: logs which fragment is in the main container when state is saved.
		Log.i("!!!", "Current fragment: " + getSupportFragmentManager()
				.findFragmentById(R.id.FrameLayoutMain));
	}

	/**
	 * onPause and the ban check remove all pending callbacks and messages from this handler.
	 */
	private Handler mUserCheckHandler = new Handler();

	/**
	 * Fetches the current user. A banned user is logged out, shown a reason, sent to a cleared
	 * login task, and this activity finishes. Failures and cancellations do nothing, and
	 * isCancelled always returns false.
	 */
	private Runnable checkIfUserBanned = new Runnable() {
		@Override
		public void run() {
			mUserCheckHandler.removeCallbacksAndMessages(null);
			Global.mKinveyClient.user().retrieve(
					new KinveyCancellableCallback<User>() {

						@Override
						public void onCancelled() {
						}

						@Override
						public boolean isCancelled() {
							return false;
						}

						@Override
						public void onSuccess(User user) {
							if (user.get("user_banned") == (Boolean) true) {
								String date = (String) user.get("DOB");
								// log user out
								Global.mKinveyClient.user().logout().execute();

								// A birth date plus MINIMAL_AGE years that is still in the future
								// means the user is under that age. The empty test runs only after
								// parseDate has already handled the string.
								Calendar bdDate = Utils.parseDate(date);
								bdDate.add(Calendar.YEAR, Global.MINIMAL_AGE);
								if (bdDate.after(Calendar.getInstance())
										&& !TextUtils.isEmpty(date)) {
									Toast.makeText(
											MainTabActivity.this,
											R.string.alert_user_banned_because_of_age,
											Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(
											MainTabActivity.this,
											R.string.aler_user_banned_because_of_inappropriate_use,
											Toast.LENGTH_LONG).show();
								}

								Intent intent = new Intent(MainTabActivity.this,
										LoginActivity.class);
								// CLEAR_TOP with NEW_TASK removes activities above an existing
								// login instance instead of stacking a new one over this activity.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);

								// The new Exception is logged only to record the call stack;
								// nothing throws it.
								Log.e("!!!", "hideProgressDialogImmediately",
										new Exception());
								UIUtils.hideProgressDialogImmediately();
								finish();
							} else {
								try {
									user.get("user_profile_image");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}

						@Override
						public void onFailure(Throwable t) {
						}
					});
		}
	};

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				updateMessagesCount);
		// Stops first-run polling so a pending retry cannot reach the views of a destroyed
		// activity.
		mFirstRunHandler.removeCallbacksAndMessages(null);

		// remove static variables
		mActivityFragment = null;
		mProfileFragment = null;
		mInboxFragment = null;
		mSocialFeedFragment = null;

		// Remove singleton classes
		KinveyUser.removeInstance();
		// Removes more singletons than onCreate does, including KinveyUser, KBadgeService and
		// KUserLevelTypeService.
		KActivityService.removeInstance();
		KActivitySubmissionService.removeInstance();
		KBadgeService.removeInstance();
		KRewardService.removeInstance();
		KSocialFeedService.removeInstance();
		KUserLevelTypeService.removeInstance();

		super.onDestroy();
	}

	/**
	 * Updates the inbox badge from "MsgCount". A missing key reads as 0 and hides the badge, and a
	 * count of 3 shows the text "3".
	 */
	protected BroadcastReceiver updateMessagesCount = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int msgCount = intent.getExtras().getInt("MsgCount");
			System.out.println("msgcount " + msgCount);
			if (msgCount > 0) {
				lblMessageCount.setText("" + msgCount);
				lblMessageCount.setVisibility(View.VISIBLE);
			} else {
				lblMessageCount.setVisibility(View.INVISIBLE);
			}
		}

	};

	/**
	 * Highlighting runs before content changes. Both steps ignore indices above 4.
	 */
	public void handleOnSelectedTab(int tabIndex) {

		changeTabIndex(tabIndex);
		showFragmentByTab(tabIndex);
	}

	/**
	 * Clears every highlight, then highlights the chosen button. For the camera it leaves
	 * mCurrentTabIdx unchanged, so back handling and getCurrentTabSelected still refer to the
	 * previous tab.
	 */
	private void changeTabIndex(int selectedTabIndex) {

		if (tabIndexIsOutOfBounds(selectedTabIndex)) {
			return;
		}

		unselectAllTabButton();

		switch (selectedTabIndex) {
		case TAB_STATUS_ACTIVITY:

			selectTabButton(mTabAssignmentsButton,
					R.drawable.tab_icon_assignments);

			mCurrentTabIdx = selectedTabIndex;
			break;
		case TAB_STATUS_SOCIALFEED:

			selectTabButton(mTabSocialButton, R.drawable.tab_icon_social);

			mCurrentTabIdx = selectedTabIndex;
			break;
		case TAB_STATUS_CAMERA:

			selectTabButton(mTabCameraButton, R.drawable.tab_icon_camera);

			// Camera Button won't change index
			break;
		case TAB_STATUS_PROFILE:

			selectTabButton(mTabProfileButton, R.drawable.tab_icon_profile);

			mCurrentTabIdx = selectedTabIndex;
			break;
		case TAB_STATUS_INBOX:

			selectTabButton(mTabInboxButton, R.drawable.tab_icon_inbox);

			mCurrentTabIdx = selectedTabIndex;
			break;
		}
	}

	/**
	 * Checks only the upper bound.
	 */
	private boolean tabIndexIsOutOfBounds(int tabIndex) {
		if (tabIndex > TAB_STATUS_INBOX) {
			return true;
		}
		return false;
	}

	/**
	 * Returns early when the same tab is already active, so a repeat tap neither re-shows the
	 * fragment nor tracks the screen again. mActiveTabIdx is set before the switch, so a camera
	 * tap records 2 even when the camera is already running and nothing launches.
	 */
	private void showFragmentByTab(int selectedTabIndex) {

		if (tabIndexIsOutOfBounds(selectedTabIndex)
				|| mActiveTabIdx == selectedTabIndex) {
			return;
		}

		mActiveTabIdx = selectedTabIndex;

		switch (selectedTabIndex) {
		case TAB_STATUS_ACTIVITY:

			// The first visit creates and adds the fragment. Later visits reuse it through
			// showFragment, which also clears its child back stack.
			if (mActivityFragment == null) {

				mActivityFragment = new ActivityFeedFragment();

				addFragment(mActivityFragment, "ActivityFeedFragment");

			} else {
				showFragment(mActivityFragment);
			}

			// On the first visit the add has only been scheduled when this runs, because fragment
			// commits execute asynchronously.
			mActivityFragment.updateActivityHeader();

			GoogleAnalyticsUtils.trackScreenNamed("Assignments and Rewards");
			Crashlytics.log("Assignments and Rewards");

			break;
		case TAB_STATUS_SOCIALFEED:

			if (mSocialFeedFragment == null) {
				mSocialFeedFragment = new SocialFeedFragment();

				addFragment(mSocialFeedFragment, "SocialFeedFragment");

			} else {
				showFragment(mSocialFeedFragment);
			}
			GoogleAnalyticsUtils.trackScreenNamed("Social Feed");
			Crashlytics.log("Social Feed");

			break;
		case TAB_STATUS_CAMERA:
			// The result comes back in onActivityResult under TAB_REQ_CAMERA_IMAGE, which clears
			// this flag.
			if (mCameraActivityIsStarted == false) {
				mCameraActivityIsStarted = true;

				Intent intent = new Intent(this, CameraActivity.class);
				startActivityForResult(intent, Global.TAB_REQ_CAMERA_IMAGE);

				GoogleAnalyticsUtils.trackScreenNamed("Camera Tab");
				Crashlytics.log("Camera Tab");
			}
			break;
		case TAB_STATUS_PROFILE:

			if (mProfileFragment == null) {
				mProfileFragment = new ProfileFragment();

				addFragment(mProfileFragment, "ProfileFragment");

			} else {
				showFragment(mProfileFragment);
			}

			// As with the activity tab, this runs on both paths, including right after a scheduled
			// add.
			mProfileFragment.updateProfileImage(false);

			GoogleAnalyticsUtils.trackScreenNamed("User Profile");
			Crashlytics.log("User Profile");
			break;

		case TAB_STATUS_INBOX:

			if (mInboxFragment == null) {
				mInboxFragment = new InboxFragment();

				addFragment(mInboxFragment, "InboxFragment");

			} else {

				showFragment(mInboxFragment);
			}

			GoogleAnalyticsUtils.trackScreenNamed("Inbox");
			Crashlytics.log("Inbox");
			break;
		}
	}

	/**
	 * Callers assign the static field before calling, so the identity check skips the new fragment
	 * while hiding the other tabs. The tag names the back-stack entry, not the fragment.
	 * commitAllowingStateLoss lets the transaction run after state is saved, but that change can
	 * be lost on restore.
	 */
	public void addFragment(Fragment newFragment, String tag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// The other tab fragments are hidden, as in showFragment, so only the new one is visible.
		for (Fragment tab : new Fragment[] {mActivityFragment, mProfileFragment, mSocialFeedFragment, mInboxFragment}) {
			if (tab != null && tab != newFragment) {
				ft.hide(tab);
			}
		}
		ft.add(R.id.FrameLayoutMain, newFragment);
		ft.addToBackStack(tag);

		ft.commitAllowingStateLoss();
	}

	/**
	 * Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the selected fragment's child
	 * back stack, so a tab always reopens at its root. Errors there are swallowed, and the
	 * visibility change still happens.
	 */
	public void showFragment(Fragment selectedFragment) {
		try {
			int childBackStack = selectedFragment.getChildFragmentManager()
					.getBackStackEntryCount();
			if (childBackStack > 0) {
				selectedFragment.getChildFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		} catch (Exception e) {
		}

		// Hiding all four and showing the selected one in a single transaction switches tabs in
		// one step.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (mActivityFragment != null) {
			ft.hide(mActivityFragment);
		}
		if (mProfileFragment != null) {
			ft.hide(mProfileFragment);
		}
		if (mSocialFeedFragment != null) {
			ft.hide(mSocialFeedFragment);
		}
		if (mInboxFragment != null) {
			ft.hide(mInboxFragment);
		}
		ft.show(selectedFragment);

		ft.commitAllowingStateLoss();
	}

	/**
	 * Replaces the main container's content and records a back-stack entry. Slide types set enter,
	 * exit, pop-enter and pop-exit animations. Fade types set only enter and exit, so popping that
	 * entry is not animated.
	 */
	public void changeFragment(Fragment newFragment, int animType, String tag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		if (animType == TRANSITION_ANIM_TO_LEFT) {
			ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right,
					R.anim.slide_in_right, R.anim.slide_out_left);
		} else if (animType == TRANSITION_ANIM_TO_RIGHT) {
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
					R.anim.slide_in_left, R.anim.slide_out_right);
		} else if (animType == ANIM_FADE_IN) {
			ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (animType == ANIM_FADE_OUT) {
			ft.setCustomAnimations(R.anim.fade_out, R.anim.fade_in);
		}

		ft.replace(R.id.FrameLayoutMain, newFragment);
		ft.addToBackStack(tag);

		ft.commitAllowingStateLoss();
	}

	/**
	 * Pops only the child back stack of the current tab's fragment and shows the exit dialog when
	 * it is empty. super is never called, and with mCurrentTabIdx at -1 nothing happens.
	 */
	@Override
	public void onBackPressed() {

		switch (mCurrentTabIdx) {
		case TAB_STATUS_ACTIVITY:
			if (mActivityFragment != null
					&& mActivityFragment.getChildFragmentManager()
							.getBackStackEntryCount() > 0) {
				// Pops immediately so updateActivityHeader sees the restored screen; the social
				// and inbox tabs use the scheduled pop because nothing follows it.
				mActivityFragment.getChildFragmentManager()
						.popBackStackImmediate();
				mActivityFragment.updateActivityHeader();
			} else {
				showExitDialog();
			}

			break;
		case TAB_STATUS_SOCIALFEED:
			if (mSocialFeedFragment != null
					&& mSocialFeedFragment.getChildFragmentManager()
							.getBackStackEntryCount() > 0) {
				mSocialFeedFragment.getChildFragmentManager().popBackStack();
			} else {
				showExitDialog();
			}
			break;
		case TAB_STATUS_PROFILE:
			if (mProfileFragment != null
					&& mProfileFragment.getChildFragmentManager()
							.getBackStackEntryCount() > 0) {
				// The immediate pop makes findFragmentById return the fragment now on top, whose
				// list and the profile image are then refreshed.
				mProfileFragment.getChildFragmentManager().popBackStackImmediate();
				Fragment fragment = mProfileFragment.getChildFragmentManager()
						.findFragmentById(R.id.layout_profile);
				if (fragment != null
						&& fragment instanceof ProfileAssignmentsFragment) {
					((ProfileAssignmentsFragment) fragment).updateList();
				}
				mProfileFragment.updateProfileImage(false);

			} else {
				showExitDialog();
			}
			break;
		case TAB_STATUS_INBOX:
			if (mInboxFragment != null
					&& mInboxFragment.getChildFragmentManager()
							.getBackStackEntryCount() > 0) {
				mInboxFragment.getChildFragmentManager().popBackStack();
			} else {
				showExitDialog();
			}
			break;
		}
	}

	/**
	 * The dialog cannot be dismissed by back or an outside tap. Yes finishes this activity and
	 * starts the home screen, and No only closes the dialog.
	 */
	public void showExitDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set dialog message
		alertDialogBuilder.setTitle("Are you sure you want to Exit FSOG?");

		alertDialogBuilder.setMessage("Click yes to exit!").setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						MainTabActivity.this.finish();

						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				})

				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
						dialog.cancel();
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Sets each button to the tabbar_bg background, white text and the white icon variant.
	 * setCompoundDrawables uses the bounds as set, so each icon is sized to mTabIconHeight first.
	 */
	public void unselectAllTabButton() {

		// Assignment Tab Button
		mTabAssignmentsButton.setBackgroundColor(getResources().getColor(
				R.color.tabbar_bg));
		mTabAssignmentsButton
				.setTextColor(getResources().getColor(R.color.white));
		Drawable img = getResources().getDrawable(
				R.drawable.tab_icon_assignments_white);
		img.setBounds(0, 0, mTabIconHeight, mTabIconHeight);
		mTabAssignmentsButton.setCompoundDrawables(null, img, null, null);

		// Profile Tab Button
		mTabProfileButton.setBackgroundColor(getResources().getColor(
				R.color.tabbar_bg));
		mTabProfileButton.setTextColor(getResources().getColor(R.color.white));
		img = getResources().getDrawable(R.drawable.tab_icon_profile_white);
		img.setBounds(0, 0, mTabIconHeight, mTabIconHeight);
		mTabProfileButton.setCompoundDrawables(null, img, null, null);

		// Social Tab Button
		mTabSocialButton.setBackgroundColor(getResources().getColor(
				R.color.tabbar_bg));
		mTabSocialButton.setTextColor(getResources().getColor(R.color.white));
		img = getResources().getDrawable(R.drawable.tab_icon_social_white);
		img.setBounds(0, 0, mTabIconHeight, mTabIconHeight);
		mTabSocialButton.setCompoundDrawables(null, img, null, null);

		// Camera Tab Button
		mTabCameraButton.setBackgroundColor(getResources().getColor(
				R.color.tabbar_bg));
		mTabCameraButton.setTextColor(getResources().getColor(R.color.white));
		img = getResources().getDrawable(R.drawable.tab_icon_camera_white);
		img.setBounds(0, 0, mTabIconHeight, mTabIconHeight);
		mTabCameraButton.setCompoundDrawables(null, img, null, null);

		// Inbox Tab Button
		mTabInboxButton.setBackgroundColor(getResources().getColor(
				R.color.tabbar_bg));
		mTabInboxButton.setTextColor(getResources().getColor(R.color.white));
		img = getResources().getDrawable(R.drawable.tab_icon_inbox_white);
		img.setBounds(0, 0, mTabIconHeight, mTabIconHeight);
		mTabInboxButton.setCompoundDrawables(null, img, null, null);

	}

	/**
	 * Uses the reverse colour scheme of unselectAllTabButton: white background, tabbar_bg text,
	 * and the given icon at the same square size.
	 */
	public void selectTabButton(Button tabBtn, int imageId) {
		tabBtn.setBackgroundColor(getResources().getColor(R.color.white));
		tabBtn.setTextColor(getResources().getColor(R.color.tabbar_bg));
		Drawable img = getResources().getDrawable(imageId);
		img.setBounds(0, 0, mTabIconHeight, mTabIconHeight);
		tabBtn.setCompoundDrawables(null, img, null, null);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		Log.i("MAinTabActivity",
				"OnActivityResult with request code: " + requestCode);
		Fragment fragment = null;
		switch (requestCode) {

		// Example: on social (current 1, active 1) a camera tap leaves current at 1 and sets
		// active to 2. A cancelled camera returns to the activity tab. An OK result resets active
		// to -1 and re-highlights social, so the next tap on any tab, social included, runs
		// showFragmentByTab again.
		case Global.TAB_REQ_CAMERA_IMAGE:
			mCameraActivityIsStarted = false;

			// canceled
			if (resultCode != RESULT_OK) {
				handleOnSelectedTab(TAB_STATUS_ACTIVITY);
			}

			else {

				mActiveTabIdx = -1;
				changeTabIndex(mCurrentTabIdx);
			}

			break;

		// Forwarded to whichever child fragment the profile tab shows in layout_profile.
		case Global.ID_CARD_SHARE_CODE:
		case Global.EDIT_USER_PROFILE_TAKE_PICTURE:
			try {
				if (mProfileFragment != null) {

					fragment = mProfileFragment.getChildFragmentManager()
							.findFragmentById(R.id.layout_profile);
					if (fragment != null) {
						fragment.onActivityResult(requestCode, resultCode, data);
					}
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
			break;

		case Global.SOCIAL_FEED_SHARE_CODE:
			try {
				if (mSocialFeedFragment != null) {

					fragment = mSocialFeedFragment;
					if (fragment != null) {
						fragment.onActivityResult(requestCode, resultCode, data);
					}
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
			break;

		case Global.ASSIGNMENT_SHOW_YOUR_STYLE_CODE:
		case Global.ASSIGNMENT_SENT_EMAIL_CODE:
		case Global.ASSIGNMENT_TWEET_SENT_CODE:
		case Global.ASSIGNMENT_TAKE_SELFIE_CODE:
		case Global.REWARD_SHARE_CODE:
		case Global.ASSIGNMENT_HALLOWEEN_CODE:
		case Global.ASSIGNMENT_CHARLIE_TANGO_CODE:
		case Global.ASSIGNMENT_SHARE_INSPIRATION_CODE:
		case Global.ASSIGNMENT_WAKE_UP_WITH_GREY_CODE:
		case Global.ASSIGNMENT_GO_ON_COFFEE_RUN_CODE:
		case Global.ASSIGNMENT_FACEBOOK_SENT_CODE:

			// Prefers the activity feed's child in layout_activityfeed and falls back to the
			// profile's layout_assignments child. If mProfileFragment is null there, the exception
			// is caught and logged below.
			try {
				if (mActivityFragment != null) {
					Fragment childFragment = mActivityFragment
							.getChildFragmentManager().findFragmentById(
									R.id.layout_activityfeed);

					if (childFragment == null) {
						childFragment = mProfileFragment.getChildFragmentManager()
								.findFragmentById(R.id.layout_assignments);
					}
					if (childFragment != null) {
						childFragment
								.onActivityResult(requestCode, resultCode, data);
					}
				}
			} catch (Exception e) {

				Crashlytics.logException(e);

				e.printStackTrace();
			}

			break;
		}
		// Runs for every request code while the profile's static flag is set, after any routing
		// above.
		if (ProfileFragment.fromFacebookActivity) {
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
		}

	}

	/**
	 * Maps each bar button's id to its tab index. Other ids are ignored.
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.tabbtn_assignments:
			handleOnSelectedTab(TAB_STATUS_ACTIVITY);
			break;
		case R.id.tabbtn_inbox:
			handleOnSelectedTab(TAB_STATUS_INBOX);
			break;
		case R.id.tabbtn_camera:
			handleOnSelectedTab(TAB_STATUS_CAMERA);
			break;
		case R.id.tabbtn_social:
			handleOnSelectedTab(TAB_STATUS_SOCIALFEED);
			break;
		case R.id.tabbtn_profile:
			handleOnSelectedTab(TAB_STATUS_PROFILE);
			break;
		default:
			break;
		}
	}

	/**
	 * Never returns the camera index. It returns -1 before any tab has been selected.
	 */
	public int getCurrentTabSelected() {
		return mCurrentTabIdx;
	}
}
