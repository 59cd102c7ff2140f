/*
 * Shows one assignment (an activity plus optional badge and reward) passed in the fragment
 * arguments under "Activity", and walks the user through doing and submitting it. onCreateView
 * binds the views and fills in the assignment's text and image. onResume and updateActivityStatus
 * choose the status title, type icon, button label and which badge and reward views appear; when
 * the global badge or reward list is empty they ask the matching service to pull it, and the
 * NotificationService observers redraw once the fetch is reported. onClick dispatches on the
 * activity type name to a do... handler that opens another app, the camera, a share chooser or a
 * dialog. Those paths end in sendAssignmentSubmission through onActivityResult, flags consumed in
 * onResume, or dialog callbacks, and the submission service's completion notification runs
 * updateAssignmentUI to mark the assignment submitted or complete and show the result dialog.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.activityfeed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.json.GenericJson;
import com.google.api.client.util.ArrayMap;
import com.kinvey.android.callback.KinveyUserCallback;
import com.kinvey.java.User;
import com.kinvey.java.core.KinveyClientCallback;
import com.kinvey.java.core.MediaHttpUploader;
import com.kinvey.java.core.UploaderProgressListener;
import com.kinvey.java.model.FileMetaData;
import com.kinvey.java.model.KinveyMetaData.AccessControlList;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.camera.CameraActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.common.AlertFragmentHelper;
import com.veldato.universalpictures.fiftyshadesofgrey.common.AlertFragmentHelper.Builder;
import com.veldato.universalpictures.fiftyshadesofgrey.common.AlertFragmentHelper.OnAlertDialogListener;
import com.veldato.universalpictures.fiftyshadesofgrey.common.AlertFragmentHelper.OnPromptDialogListener;
import com.veldato.universalpictures.fiftyshadesofgrey.common.AlertFragmentHelper.OnTripleOptionPromptDialogListener;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.UIUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils.OnResolveImageListener;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivityAndRewardModel;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivitySubmissionEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.BadgeEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.KinveyUser;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.RewardEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KActivitySubmissionService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KBadgeService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KRewardService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.NotificationService;
import com.veldato.universalpictures.fiftyshadesofgrey.imageasync.ImageLoader;
import com.veldato.universalpictures.fiftyshadesofgrey.imageasync.ImageLoader.BitmapListener;
import com.veldato.universalpictures.fiftyshadesofgrey.profile.ProfileBadgeDetailFragment;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ActivityDetailFragment extends Fragment implements
		View.OnClickListener {
	public static final String TAG = "ActivityDetailFragment";
	/**
	 * Key that onCreate reads from a restored state bundle into mRequestCode; the entry is removed
	 * right after it is read.
	 */
	public static final String REQUEST_CODE = "request_code";
	/**
	 * The assignment taken from the arguments in onCreateView; nearly every method dereferences
	 * mItem.activity, so the fragment expects its arguments to hold a non-null "Activity" entry.
	 */
	private ActivityAndRewardModel mItem;
	private TextView mTitleTextView;
	private TextView mDescriptionTextView;
	private TextView mAssignmentDetails;
	private ImageView mPrimaryImageView;
	/**
	 * Shows the icon for the activity type before submission, and the green check once
	 * updateActivityStatus finds the assignment submitted or complete.
	 */
	private ImageView mActionImageView;
	/**
	 * Visible while the assignment is unsubmitted to show that a badge or reward is waiting;
	 * tapping the image inside opens the locked-reward explanation.
	 */
	private RelativeLayout mLockedRewardAvailableLayout;
	private ImageView mLockedBadgeAndReward;
	/**
	 * Used only when the activity has both a badge and a reward; with just one of them, the
	 * matching big center view below is used instead.
	 */
	private RelativeLayout mBadgeAndRewardLayout;
	private ImageView mBadgeAndRewardLayout_rewardImageView;
	private ImageView mBadgeAndRewardLayout_badgeImageView;
	private ImageView mBigCenterBadgeContainerImageView;
	private ImageView mBigCenterRewardContainerImageView;

	private Button mSubmitButton;
	private ImageLoader mImageLoader;
	private ImageButton mBackButton;
	/**
	 * Local flags set by updateAssignmentUI once the submission service reports back, and reset to
	 * false in onCreateView; updateActivityStatus combines them with the activity's own
	 * isSubmitted, isCompleted and isDoable answers.
	 */
	private boolean mIsSubmitted;
	private boolean mIsCompleted;
	/**
	 * Request code of the most recent screen started for a result; set before each launch, logged
	 * in onResume and onActivityResult, and cleared to 0 when a result arrives.
	 */
	private int mRequestCode;
	/**
	 * Set when the Facebook share is started; onActivityResult for the Facebook code and the next
	 * onResume each clear it and submit, so the submission still happens if the result is not
	 * routed back here.
	 */
	private boolean mFacebookTaskInProgress;

	/**
	 * Runs when NotificationService reports that badges were fetched; it draws the badge into the
	 * paired badge-and-reward layout when the activity has both, otherwise into the big center
	 * badge view.
	 */
	private final Observer badgeDataLoaded = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			showBadge(
					getBadgeIdFromCurrentActivity(),
					activityHasRewardAvailable() && activityHasBadgeAvailable() ? mBadgeAndRewardLayout_badgeImageView
							: mBigCenterBadgeContainerImageView);
		}
	};

	/**
	 * Reward counterpart of badgeDataLoaded, run when the reward fetch completes, choosing the
	 * target view by the same both-or-one rule.
	 */
	private final Observer rewardDataLoaded = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			showReward(
					getRewardIdFromCurrentActivity(),
					activityHasRewardAvailable() && activityHasBadgeAvailable() ? mBadgeAndRewardLayout_rewardImageView
							: mBigCenterRewardContainerImageView);
		}
	};
	/**
	 * Set when an external app or page is opened that returns no result (check-in or URL visit);
	 * onResume submits the assignment on the next return and clears the flag.
	 */
	private boolean mHasCheckIn = false;
	private boolean mHasVisitedURL = false;
	private boolean mHasTweeted = false;

	/**
	 * Keeps the success dialog in updateAssignmentUI to a single appearance per fragment instance,
	 * even if several submission notifications arrive.
	 */
	private boolean mDialogIsAlreadyShown = false;
	/**
	 * File path of the selfie uploaded successfully in this instance; doShareIdCard passes it on
	 * through preferences only when it is set.
	 */
	private String mAvatarImagePath;

	public ActivityDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the request code only from a saved state bundle; a fresh fragment keeps the
		// field default of 0.
		if (savedInstanceState != null) {
			mRequestCode = savedInstanceState.getInt(REQUEST_CODE, 0);
			savedInstanceState.remove(REQUEST_CODE);
		}

		// Register notification service listener
		NotificationService.getInstance().addObserver(
				"KinveyNotification_BadgesFetchComplete", badgeDataLoaded);
		// These two observers stay registered from onCreate until the removals in onDestroy, so
		// they can run whenever either fetch completes while the fragment exists.
		NotificationService.getInstance().addObserver(
				"KinveyNotification_RewardFetchComplete", rewardDataLoaded);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_activitydetail,
				container, false);
		mBackButton = (ImageButton) view
				.findViewById(R.id.actionbar_back_button);
		// The shared action bar back button is hidden by default in the layout, so it is shown
		// here; its click delegates to the host activity's back handling.
		mBackButton.setVisibility(View.VISIBLE);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		mSubmitButton = (Button) view
				.findViewById(R.id.btn_activitydetail_submit);
		mSubmitButton.setOnClickListener(this);

		mTitleTextView = (TextView) view.findViewById(R.id.tv_title);
		mDescriptionTextView = (TextView) view.findViewById(R.id.tv_description);
		mAssignmentDetails = (TextView) view
				.findViewById(R.id.assignment_details);
		mPrimaryImageView = (ImageView) view.findViewById(R.id.iv_primary);
		mActionImageView = (ImageView) view
				.findViewById(R.id.iv_activitydetail_action);
		mLockedRewardAvailableLayout = (RelativeLayout) view
				.findViewById(R.id.locked_reward_available_layout);
		mLockedBadgeAndReward = (ImageView) view
				.findViewById(R.id.locked_reward);
		// Tapping the locked image only explains, in a dialog with a single dismiss button, that
		// the reward is locked; no state changes.
		mLockedBadgeAndReward.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertFragmentHelper.Builder(getChildFragmentManager(),
								R.string.locked_reward_message,
								R.string.locked_reward_title)
						.neutralButton(R.string.dismiss_button).build().show();
			}
		});
		mBigCenterBadgeContainerImageView = (ImageView) view
				.findViewById(R.id.big_center_badge_container);
		mBigCenterRewardContainerImageView = (ImageView) view
				.findViewById(R.id.big_center_reward_container);

		mBadgeAndRewardLayout = (RelativeLayout) view
				.findViewById(R.id.badgeReward_layout);

		mBadgeAndRewardLayout_rewardImageView = (ImageView) view
				.findViewById(R.id.badgeReward_reward_container);

		mBadgeAndRewardLayout_badgeImageView = (ImageView) view
				.findViewById(R.id.badgeReward_badge_container);

		// One shared loader instance is used for every image this fragment displays, including
		// badge, reward and share images.
		mImageLoader = ImageLoader.getInstance(getActivity());

		// The arguments bundle must exist and hold a serializable ActivityAndRewardModel under
		// "Activity"; a missing bundle makes the next line throw.
		Bundle bundle = this.getArguments();
		mItem = (ActivityAndRewardModel) bundle.getSerializable("Activity");
		if (mItem.activity != null) {
			// The primary image is drawn only when an image id exists; the URL is then preferred,
			// and the id is resolved through displayImage only when no URL is set.
			if (mItem.activity.getImageId() != null) {
				// if there is an image url use that to
				// download it, othewise use the image id
				if (mItem.activity.getImageUrl() != null) {
					mImageLoader.DisplayImage(mItem.activity.getImageUrl(),
							mPrimaryImageView, true);
				} else {
					displayImage(mItem.activity.getImageId(), mPrimaryImageView);
				}
			} else {
				Log.d(TAG, "No Image");
			}
			mTitleTextView.setText(mItem.activity.getTitle());
			mDescriptionTextView.setText(mItem.activity.getActivityDetails());
			mAssignmentDetails.setText(mItem.activity.getDescription());
		}

		// Each new view starts from the unsubmitted state; the status shown comes from the
		// activity itself until a submission notification sets these flags.
		mIsSubmitted = false;
		mIsCompleted = false;

		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Offers, once, to send the user to the profile to link social accounts when this
		// assignment needs verification by a network whose user id is not yet linked on the
		// client.
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);
		boolean shouldDisplay = prefs.getBoolean(
				"should_show_link_account_message", true);
		// Example: verification required, verifiedByTwitter true and no Twitter user id linked
		// makes the condition true even if every other network is linked.
		if (shouldDisplay
				&& mItem != null
				&& mItem.getActivity().requiresVerification()
				&& ((mItem.activity.verifiedByFacebook && KinveyUser
						.getFacebookUserId(Global.mKinveyClient) == null)
						|| (mItem.activity.verifiedByTwitter && KinveyUser
								.getTwitterUserId(Global.mKinveyClient) == null)
						|| (mItem.activity.verifiedByInstagram && KinveyUser
								.getInstagramUserId(Global.mKinveyClient) == null) || (mItem.activity.verifiedByFoursquare && KinveyUser
						.getFoursquareUserId(Global.mKinveyClient) == null))) {
			// The preference is switched off before the dialog is shown, so the prompt never
			// reappears, whether the user follows it or dismisses it.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("should_show_link_account_message",
					false);
			editor.commit();

			// The positive button casts the host to MainTabActivity and switches to the profile
			// tab; the negative button only closes the dialog.
			OnPromptDialogListener listener = new OnPromptDialogListener() {

				@Override
				public void doPositiveClick(int dialogId) {
					((MainTabActivity) getActivity())
							.handleOnSelectedTab(MainTabActivity.TAB_STATUS_PROFILE);
				}

				@Override
				public void doNegativeClick(int dialogId) {

				}
			};

			new Builder(getChildFragmentManager(),
					R.string.link_your_social_accounts_message,
					R.string.link_your_social_accounts_title)
					.promptDialogListener(listener)
					.positiveButton(R.string.go_to_profile_button)
					.negativeButton(R.string.no_thanks).build().show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.i(TAG, "onResume with RequestCode " + mRequestCode);

		GoogleAnalyticsUtils.trackScreenNamed("Assignment Detail");
		GoogleAnalyticsUtils.trackInfoNamed(String.format(
				"Viewed Assignment: %s", mItem.activity.getTitle()));

		// Keeps the soft keyboard hidden on this screen, including after returning from dialogs
		// with text input.
		getActivity()
				.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Status views are refreshed before any pending submission, so the screen reflects the
		// current activity data first.
		updateActivityStatus();

		// Consumes at most one pending flag per resume, in this order; the check-in and URL flags
		// are cleared after submitting, the Facebook flag before.
		if (mHasCheckIn) {
			sendAssignmentSubmission();
			mHasCheckIn = false;

		} else if (mHasVisitedURL) {
			sendAssignmentSubmission();
			mHasVisitedURL = false;
		} else if (mFacebookTaskInProgress) {
			mFacebookTaskInProgress = false;
			sendAssignmentSubmission();
		}

		try {
			// Reattaches the submit listener in case onClick detached it and its delayed restore
			// never ran, for example when the view had no handler.
			mSubmitButton.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Crashlytics.log("Assignment Detail");
	}

	@Override
	public void onDestroy() {

		// Removes all three observers; the submission observer may already have removed itself
		// after its first notification.
		NotificationService
				.getInstance()
				.removeObserver(
						"KinveyNotification_ActivitySubmissionFetchComplete",
						activitySubmissionDataLoaded);
		NotificationService.getInstance().removeObserver(
				"KinveyNotification_BadgesFetchComplete", badgeDataLoaded);
		NotificationService.getInstance().removeObserver(
				"KinveyNotification_RewardFetchComplete", rewardDataLoaded);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Sets the title, action icon, submit button label and badge or reward visibility from three
	 * cases: submitted locally and still doable; not submitted anywhere; otherwise submitted or
	 * complete. Any exception is logged and the views stay as they were.
	 */
	public void updateActivityStatus() {
		// Also called from notification callbacks, which may arrive after the fragment has left
		// its activity; getActivity would then be unusable.
		if (!this.isAdded())
			return;
		try {
			// Example: after a successful submission mIsSubmitted is true, and if isDoable still
			// allows another attempt the title reads "Assignment Submitted" with a "Submit Again"
			// button.
			if (mIsSubmitted
					&& mItem.activity.isDoable(getActivity())) {

				mTitleTextView.setText("Assignment Submitted");
				mActionImageView
						.setBackgroundResource(R.drawable.circle_check_green);
				mSubmitButton.setText("Submit Again");

				setRewardsAndActivities(true);

			} else if (!mItem.activity.isSubmitted(getActivity())
					&& !mIsCompleted) {

				// Unsubmitted state: type icon and default button label, with the locked badge and
				// reward hint.
				setActivityIconToDefault();
				setActionButtonToDefault();

				setRewardsAndActivities(false);

			} else {

				mActionImageView
						.setBackgroundResource(R.drawable.circle_check_green);
				// Either the activity's own completion check or the local flag from
				// updateAssignmentUI is enough to show "Assignment Complete".
				if (mItem.activity.isCompleted(getActivity()) || mIsCompleted) {

					mTitleTextView.setText("Assignment Complete");
				} else {
					mTitleTextView.setText("Assignment Submitted");

				}
				// When no further attempt is allowed, the button reads "Complete" on a grey
				// background; onClick then shows the maximum-reached dialog instead of acting.
				if (mItem.activity.isDoable(getActivity())) {
					mSubmitButton.setText("Submit Again");
				} else {
					mSubmitButton.setText("Complete");
					mSubmitButton.setBackgroundResource(R.color.grey);
				}

				setRewardsAndActivities(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	/**
	 * With true, hides the locked hint and shows the badge and reward: both go into the paired
	 * layout, one alone goes into its big center view. With false, shows only the locked hint.
	 * Either way, an activity with neither badge nor reward ends with all four views hidden.
	 */
	public void setRewardsAndActivities(boolean shouldShowBadgeAndReward) {
		boolean hasReward;
		boolean hasBadge;

		if (shouldShowBadgeAndReward) {
			setViewVisibility(mLockedRewardAvailableLayout, View.GONE);

			hasReward = activityHasRewardAvailable();
			hasBadge = activityHasBadgeAvailable();

			// The parameter is reused to mean the activity has both a badge and a reward. Example:
			// hasReward true, hasBadge false gives false here, so only the big center reward view
			// is filled and the paired layout is left untouched.
			shouldShowBadgeAndReward = hasReward && hasBadge;

			if (shouldShowBadgeAndReward) {
				handleShowBadgeAndReward();
				setViewVisibility(mBadgeAndRewardLayout, View.VISIBLE);
			} else {
				if (hasReward) {
					handleShowRewardOnly();
				} else {
					// Reached both for badge only and for neither; in the neither case nothing is
					// drawn without an id, but an empty badge list still triggers a pull, and the
					// final check below hides every view.
					handleShowBadgeOnly();
				}
			}
		} else {
			setViewVisibility(mLockedRewardAvailableLayout, View.VISIBLE);

			setViewVisibility(mBadgeAndRewardLayout, View.GONE);
			setViewVisibility(mBigCenterBadgeContainerImageView, View.GONE);
			setViewVisibility(mBigCenterRewardContainerImageView, View.GONE);
		}

		if (!mItem.activity.hasBadge() && !mItem.activity.hasReward()) {
			setViewVisibility(mLockedRewardAvailableLayout, View.GONE);
			setViewVisibility(mBadgeAndRewardLayout, View.GONE);
			setViewVisibility(mBigCenterBadgeContainerImageView, View.GONE);
			setViewVisibility(mBigCenterRewardContainerImageView, View.GONE);
		}
	}

	/**
	 * One-shot completion handler for a submission: it removes itself before doing anything, so
	 * each registration is handled once, then refreshes the assignment UI and closes the shared
	 * progress dialog.
	 */
	private final Observer activitySubmissionDataLoaded = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			try {
				NotificationService
						.getInstance()
						.removeObserver(
								"KinveyNotification_ActivitySubmissionFetchComplete",
								activitySubmissionDataLoaded);
			} catch (Exception e) {
				e.printStackTrace();
			}

			updateAssignmentUI();

			// The progress dialog is closed only while the fragment is attached, since it belongs
			// to the fragment's activity.
			if (isAdded())
				UIUtils.hideProgressDialog();
		}
	};

	/**
	 * Registered right before each submission call so the service's completion notification
	 * reaches this fragment; the observer then unregisters itself.
	 */
	private void registerAssignmentSubmissionListener() {
		NotificationService.getInstance().addObserver(
				"KinveyNotification_ActivitySubmissionFetchComplete",
				activitySubmissionDataLoaded);

	}

	/**
	 * Null-safe checks used by the observers and dialog callbacks, which can run while mItem or
	 * its activity is absent.
	 */
	private boolean activityHasBadgeAvailable() {
		return mItem != null && mItem.activity != null
				&& mItem.activity.hasBadge();

	}

	private boolean activityHasRewardAvailable() {
		return mItem != null && mItem.activity != null
				&& mItem.activity.hasReward();
	}

	/**
	 * Return null when there is no assignment, which the callers treat like an empty id.
	 */
	private String getBadgeIdFromCurrentActivity() {
		return mItem != null && mItem.activity != null ? mItem.activity
				.getBadgeId() : null;
	}

	private String getRewardIdFromCurrentActivity() {
		return mItem != null && mItem.activity != null ? mItem.activity
				.getRewardId() : null;
	}

	/**
	 * Reward and badge are handled independently: if the global list is loaded the item is drawn
	 * now, otherwise its service is asked to pull the list and the matching observer draws it into
	 * the paired layout when the fetch completes.
	 */
	private void handleShowBadgeAndReward() {
		// GET THE REWARD ID AND POSITION ID
		if (isGlobalRewardListAvailable()) {
			String rewardId = getRewardIdFromCurrentActivity();
			if (!Utils.isNullOrEmpty(rewardId)) {
				showReward(rewardId, mBadgeAndRewardLayout_rewardImageView);
			}
		} else {
			// No drawing happens on this path; rewardDataLoaded does it after the service posts
			// its completion notification.
			KRewardService.getInstance(getActivity()).pullData();
		}

		// GET THE BADGE ID AND POSITION ID
		if (isGlobalBadgeListAvailable()) {
			String badgeId = getBadgeIdFromCurrentActivity();
			if (!Utils.isNullOrEmpty(badgeId)) {
				showBadge(badgeId, mBadgeAndRewardLayout_badgeImageView);
			}
		} else {
			KBadgeService.getInstance(getActivity()).pullData();
		}

	}

	/**
	 * Single-badge case: draws into the big center badge view, or pulls the list and lets
	 * badgeDataLoaded draw it later.
	 */
	private void handleShowBadgeOnly() {
		if (isGlobalBadgeListAvailable()) {
			String badgeId = getBadgeIdFromCurrentActivity();
			if (!Utils.isNullOrEmpty(badgeId)) {
				showBadge(badgeId, mBigCenterBadgeContainerImageView);
			}
		} else {
			KBadgeService.getInstance(getActivity()).pullData();
		}
	}

	/**
	 * Single-reward case: draws into the big center reward view, or pulls the list and lets
	 * rewardDataLoaded draw it later.
	 */
	private void handleShowRewardOnly() {
		if (isGlobalRewardListAvailable()) {
			String rewardId = getRewardIdFromCurrentActivity();
			if (!Utils.isNullOrEmpty(rewardId)) {
				showReward(rewardId, mBigCenterRewardContainerImageView);
			}
		} else {
			KRewardService.getInstance(getActivity()).pullData();
		}

	}

	/**
	 * Looks up the reward's index in Global.mRewardList by id; a negative index means it is not
	 * there and the view is left untouched. Found rewards are drawn from their image URL, or
	 * through a server lookup by image id and position when the URL is empty, then made visible
	 * and clickable to open their detail screen.
	 */
	private void showReward(String rewardId, ImageView imageContainer) {
		final int currentRewardPosition = Utils
				.getRewardPositionByRewardId(rewardId);
		// Utils returns a negative position for an unknown id, so the get below is reached only
		// with an index inside the list.
		if (currentRewardPosition >= 0) {
			final RewardEntity activityReward = Global.mRewardList
					.get(currentRewardPosition);

			if (activityReward != null) {
				if (Utils.isNullOrEmpty(activityReward.getImageUrl())) {
					Utils.getRewardImageFromServer(getActivity(),
							activityReward.getImageId(), imageContainer,
							currentRewardPosition);
				} else {
					mImageLoader.DisplayImage(activityReward.getImageUrl(),
							imageContainer, true);
				}

				imageContainer.setVisibility(View.VISIBLE);

				imageContainer.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showRewardDetailFragment(activityReward);
					}
				});
			}
		}
	}

	/**
	 * Badge counterpart of showReward: finds the index in Global.mBadgeList, draws from URL or
	 * resolves by image id, shows the view and opens the badge detail on tap; an unknown id
	 * changes nothing.
	 */
	private void showBadge(String badgeId, ImageView imageContainer) {
		final int currentBadgePosition = Utils
				.getBadgePositionByBadgeId(badgeId);
		if (currentBadgePosition >= 0) {
			final BadgeEntity activityBadge = Global.mBadgeList
					.get(currentBadgePosition);

			if (activityBadge != null) {
				if (Utils.isNullOrEmpty(activityBadge.getImageUrl())) {
					Utils.getBadgeImageFromServer(getActivity(),
							activityBadge.getImageId(), imageContainer,
							currentBadgePosition);

				} else {
					mImageLoader.DisplayImage(activityBadge.getImageUrl(),
							imageContainer, true);
				}

				setViewVisibility(imageContainer, View.VISIBLE);

				imageContainer.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showBadgeDetailFragment(activityBadge);
					}
				});
			}
		}
	}

	/**
	 * Opens the reward detail on top of the activity feed container using the child manager of the
	 * static MainTabActivity.mActivityFragment, adding a back-stack entry so Back returns here;
	 * when the host is not MainTabActivity nothing happens.
	 */
	public void showRewardDetailFragment(RewardEntity activityReward) {
		Fragment rewardDetailFragment = new RewardDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("Reward", activityReward);
		rewardDetailFragment.setArguments(bundle);

		if (getActivity() instanceof MainTabActivity) {
			MainTabActivity.mActivityFragment
					.getChildFragmentManager()
					.beginTransaction()
					.add(R.id.layout_activityfeed, rewardDetailFragment)
					.addToBackStack(RewardDetailFragment.class.getSimpleName())
					.commit();
		}
	}

	/**
	 * Same as showRewardDetailFragment, but opens the profile badge detail with the badge under
	 * the "Badge" key.
	 */
	public void showBadgeDetailFragment(BadgeEntity activityBadge) {
		Fragment badgeDetailFragment = new ProfileBadgeDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("Badge", activityBadge);
		badgeDetailFragment.setArguments(bundle);

		if (getActivity() instanceof MainTabActivity) {
			MainTabActivity.mActivityFragment
					.getChildFragmentManager()
					.beginTransaction()
					.add(R.id.layout_activityfeed, badgeDetailFragment)
					.addToBackStack(
							ProfileBadgeDetailFragment.class.getSimpleName())
					.commit();
		}
	}

	/**
	 * An empty list counts as not loaded, so callers pull it again instead of searching a list
	 * that has no entries.
	 */
	private boolean isGlobalBadgeListAvailable() {
		return Global.mBadgeList != null && Global.mBadgeList.size() > 0;
	}

	private boolean isGlobalRewardListAvailable() {
		return Global.mRewardList != null && Global.mRewardList.size() > 0;
	}

	private void setViewVisibility(View view, int visibility) {
		view.setVisibility(visibility);
	}

	/**
	 * Picks the action icon from the activity type name, ignoring case: camera, pencil-and-paper,
	 * bullhorn, location marker or enter-code. An unknown name gets the bullhorn, while a name
	 * that cannot be read leaves the icon unchanged.
	 */
	public void setActivityIconToDefault() {
		if (!isAdded())
			return;

		if (mActionImageView == null || mItem == null
				|| mItem.activity == null)
			return;

		String actionType;
		try {
			// The name comes from the resolved activity type object; any failure along the chain,
			// such as an unresolved type, is caught and treated as no name.
			actionType = (String) mItem.activity.getActivityType()
					.getResolvedObject().get("name");

		} catch (Exception e) {
			e.printStackTrace();
			actionType = null;
		}

		if (actionType != null) {
			if (actionType.equalsIgnoreCase("InstagramWithHashtag")) {
				mActionImageView
						.setBackgroundResource(R.drawable.activity_type_icon_camera);
			} else if (actionType.equalsIgnoreCase("PhotoShare")) {
				mActionImageView
						.setBackgroundResource(R.drawable.activity_type_icon_camera);
			} else if (actionType
					.equalsIgnoreCase("MultipleChoice")) {
				mActionImageView
						.setBackgroundResource(R.drawable.activity_type_icon_pencil_paper);
			} else if (actionType.equalsIgnoreCase("TweetWithHashtag")) {
				mActionImageView
						.setBackgroundResource(R.drawable.activity_type_icon_bullhorn);
			} else if (actionType.equalsIgnoreCase("ShareContent")) {
				mActionImageView
						.setBackgroundResource(R.drawable.activity_type_icon_bullhorn);
			} else if (actionType.equalsIgnoreCase("CheckIn")) {
				mActionImageView
						.setBackgroundResource(R.drawable.square_location_marker);
			} else if (actionType.equalsIgnoreCase("OpenURL")) {
				mActionImageView
						.setBackgroundResource(R.drawable.activity_type_icon_pencil_paper);
			} else if (actionType.equalsIgnoreCase("SubmitURL")) {
				mActionImageView
						.setBackgroundResource(R.drawable.activity_type_icon_pencil_paper);
			} else if (actionType.equalsIgnoreCase("UpdateStatus")) {
				mActionImageView
						.setBackgroundResource(R.drawable.activity_type_icon_bullhorn);
			} else if (actionType.equalsIgnoreCase("GroupTweet")) {
				mActionImageView
						.setBackgroundResource(R.drawable.activity_type_icon_bullhorn);
			} else if (actionType.equalsIgnoreCase("Sign")) {
				mActionImageView
						.setBackgroundResource(R.drawable.activity_type_icon_pencil_paper);
			} else if (actionType
					.equalsIgnoreCase("SetProfilePicture")) {
				mActionImageView
						.setBackgroundResource(R.drawable.activity_type_icon_camera);
			} else if (actionType.equalsIgnoreCase("RecruitFriends")) {
				mActionImageView
						.setBackgroundResource(R.drawable.activity_type_icon_bullhorn);
			} else if (actionType.equalsIgnoreCase("Facebook")) {
				mActionImageView
						.setBackgroundResource(R.drawable.activity_type_icon_bullhorn);
			} else if (actionType.equalsIgnoreCase("ShareIDCard")) {
				mActionImageView
						.setBackgroundResource(R.drawable.activity_type_icon_bullhorn);
			} else if (actionType.equalsIgnoreCase("EnterCode")) {
				mActionImageView
				.setBackgroundResource(R.drawable.activity_type_icon_enter_code);
			} else {
				mActionImageView
						.setBackgroundResource(R.drawable.activity_type_icon_bullhorn);
			}
		}
	}

	/**
	 * Sets the submit button label. When the field is null it is looked up again from the view,
	 * and if that fails the error is logged and the label stays unchanged. Otherwise the label
	 * asks the user to download a required app that is missing, or shows the type's action_title.
	 */
	public void setActionButtonToDefault() {

		if (mSubmitButton == null) {
			// The exception is created only to record a stack trace and, if recovery fails, to log
			// it; it is never thrown.
			IllegalStateException e = new IllegalStateException(
					"mSubmitButton is null, getView is " + getView());
			e.printStackTrace();

			if (getView() != null) {
				mSubmitButton = (Button) getView().findViewById(
						R.id.btn_activitydetail_submit);
			}

			if (mSubmitButton == null) {

				Crashlytics.logException(e);
				return;
			}

		}

		String actionType;
		try {
			actionType = (String) mItem.activity.getActivityType().getResolvedObject()
					.get("name");

			// Unlike the icon mapping and onClick, these comparisons are case-sensitive; a name
			// that differs only in case falls through to action_title.
			if (actionType.equals("InstagramWithHashtag")
					&& !Utils.isAppInstalled(getActivity(),
							"com.instagram.android"))
				mSubmitButton.setText("Download Instagram");
			else if (actionType.equals("CheckIn")
					&& !Utils.isAppInstalled(getActivity(),
							"com.joelapenna.foursquared"))
				mSubmitButton.setText("Download Foursquare");
			else if ((actionType.equals("TweetWithHashtag") || actionType
					.equals("GroupTweet"))
					&& !Utils.isAppInstalled(getActivity(),
							"com.twitter.android"))
				mSubmitButton.setText("Download Twitter");
			else
				mSubmitButton.setText((CharSequence) mItem.activity
						.getActivityType().getResolvedObject()
						.get("action_title"));
		} catch (Exception e) {
			// Any failure in the lookup, including a missing type or action_title, logs the
			// activity's text and falls back to the platform OK label.
			Crashlytics
					.logException(new Exception(String.valueOf(mItem.activity),
							e));
			mSubmitButton.setText(android.R.string.ok);
		}

	}

	private void goBack() {
		getActivity().onBackPressed();
	}

	/**
	 * Resolves the image id to file metadata asynchronously and then loads the download URL into
	 * the given view; a null or empty id does nothing, and resolution failures are only logged.
	 */
	public void displayImage(String imageId, final ImageView imgView) {
		if (imageId == null || imageId.length() <= 0) {
			return;
		}
		try {
			Utils.resolveImagePath(getActivity(), imageId,
					new OnResolveImageListener() {

						@Override
						public void onSuccess(FileMetaData fileMeta) {
							Log.i("fiftyshadesofgrey", fileMeta.getDownloadURL());

							mImageLoader.DisplayImage(
									fileMeta.getDownloadURL(), imgView, true);
						}

						@Override
						public void onFailure(Throwable error) {
							error.printStackTrace();
							Crashlytics.logException(error);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	/**
	 * Records the press, detaches the listener from the clicked view, runs the handler for the
	 * activity type, and reattaches the fragment to the submit button after one second.
	 */
	@Override
	public void onClick(View v) {
		GoogleAnalyticsUtils.trackButtonPressNamed(String.format("%s",
				mSubmitButton.getText()));

		// Temporarily disable view to ensure it is not accidentally clicked
		// multiple times
		v.setOnClickListener(null);

		// Once no further attempt is allowed, the click only shows the maximum-completed dialog;
		// no handler runs.
		if (!mItem.activity.isDoable(getActivity())) {
			new Builder(getChildFragmentManager(),
					R.string.assigment_max_number_completed_message,
					R.string.sorry_title).build().show();

		} else {
			// Names are matched ignoring case; a name that matches no branch does nothing beyond
			// the analytics event and the listener reset.
			String actionType = (String) mItem.activity.getActivityType()
					.getResolvedObject().get("name");

			// Only the submit button registers this fragment as its listener, so only clicks on it
			// dispatch here.
			if (v.getId() == R.id.btn_activitydetail_submit) {
				if (actionType.equalsIgnoreCase("MultipleChoice")) {
					doTakeTheQuizAssignment();
				} else if (actionType.equalsIgnoreCase("RecruitFriends")) {
					doRecruitYourFriends();
				} else if (actionType.equalsIgnoreCase("SetProfilePicture")) {
					doTakeSelfieAssignment(null);
				} else if (actionType.equalsIgnoreCase("ShareIDCard")) {
					doShareIdCard();
				} else if (actionType.equalsIgnoreCase("GroupTweet")) {
					doGroupTweetWithHashTag();
				} else if (actionType.equalsIgnoreCase("ShareContent") || actionType.equalsIgnoreCase("UpdateStatus")) {
					// Only this path shows the progress dialog up front;
					// doShareWithActivityImageAssignment or its failure callback hides it before
					// the chooser opens.
					UIUtils.showProgressDialog(getActivity());
					doShareInspiration();
				} else if (actionType.equalsIgnoreCase("TweetWithHashtag")) {
					doTweetWithHashtag();
				} else if (actionType.equalsIgnoreCase("Sign")) {
					doSignGreyndaAssignment();
				} else if (actionType.equalsIgnoreCase("InstagramWithHashtag")) {
					doCharlieTangoAssignment();
				} else if (actionType.equalsIgnoreCase("PhotoShare")) {
					doShowYourStyleAssignment();
				} else if (actionType.equalsIgnoreCase("CheckIn")) {
					doFoursquaredCheckInAssignment();
				} else if (actionType.equalsIgnoreCase("OpenURL")) {
					doVisitURL(mItem.activity.getAction_url());
				} else if (actionType.equalsIgnoreCase("SubmitURL")) {
					doSubmitUrl();
				} else if (actionType.equalsIgnoreCase("Facebook")) {
					doShareByFacebook();
				} else if (actionType.equalsIgnoreCase("EnterCode")) {
					doCheckCode();
				}

			}

		}

		try {
			// The view's handler is null when the view is detached, which throws here; the
			// exception is swallowed and onResume reattaches the listener later.
			v.getHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mSubmitButton != null) {
						mSubmitButton.setOnClickListener(ActivityDetailFragment.this);
					}

				}
			}, 1000);
		} catch (Exception e) {
		}

		Crashlytics.log(mSubmitButton.getText().toString());

	}

	/**
	 * Sets the share_card_id flag, plus the uploaded selfie path when there is one, in the shared
	 * preferences, then switches to the profile tab; the host must be MainTabActivity for the
	 * cast.
	 */
	private void doShareIdCard() {
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("share_card_id", true);
		if (!TextUtils.isEmpty(mAvatarImagePath)) {
			editor.putString("avatar_uri", mAvatarImagePath);
		}
		editor.commit();

		((MainTabActivity) getActivity())
				.handleOnSelectedTab(MainTabActivity.TAB_STATUS_PROFILE);
	}

	/**
	 * Asks for confirmation in a sign or cancel dialog and submits directly on the positive
	 * button; alert text and title from the activity replace the default strings when present.
	 */
	private void doSignGreyndaAssignment() {
		OnPromptDialogListener listener = new OnPromptDialogListener() {

			@Override
			public void doPositiveClick(int dialogId) {
				sendAssignmentSubmission();
			}

			@Override
			public void doNegativeClick(int dialogId) {

			}
		};
		String message;
		if (mItem.activity.getAlert_text() != null)
			message = mItem.activity.getAlert_text();
		else
			message = getResources()
					.getString(R.string.SignPackageAssignment_message);

		String title;
		if (mItem.activity.getAlert_title() != null)
			title = mItem.activity.getAlert_title();
		else
			title = getResources().getString(
					R.string.SignPackageAssignment_title);

		new Builder(getChildFragmentManager(), message, title)
				.promptDialogListener(listener)
				.positiveButton(R.string.sign_button)
				.negativeButton(R.string.cancel_button).build().show();
	}

	/**
	 * Submits for each known assignment code without looking at resultCode, so any return from the
	 * launched screen counts as done; the selfie code instead carries the photo on to the upload
	 * step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult with RequestCode " + mRequestCode);
		// Cleared on every result; the value logged just above is the code recorded before
		// launching.
		mRequestCode = 0;

		if (requestCode == Global.ASSIGNMENT_SHOW_YOUR_STYLE_CODE
				|| requestCode == Global.ASSIGNMENT_HALLOWEEN_CODE
				|| requestCode == Global.ASSIGNMENT_CHARLIE_TANGO_CODE
				|| requestCode == Global.ASSIGNMENT_GO_ON_COFFEE_RUN_CODE) {
			sendAssignmentSubmission();
		} else if (requestCode == Global.ASSIGNMENT_SENT_EMAIL_CODE) {
			sendAssignmentSubmission();
		} else if (requestCode == Global.ASSIGNMENT_SHARE_INSPIRATION_CODE) {
			sendAssignmentSubmission();
		} else if (requestCode == Global.ASSIGNMENT_TWEET_SENT_CODE) {
			sendAssignmentSubmission();
		} else if (requestCode == Global.ASSIGNMENT_FACEBOOK_SENT_CODE) {
			mFacebookTaskInProgress = false;
			sendAssignmentSubmission();
		} else if (requestCode == Global.ASSIGNMENT_WAKE_UP_WITH_GREY_CODE) {
			sendAssignmentSubmission();
		} else if (requestCode == Global.ASSIGNMENT_GO_ON_COFFEE_RUN_CODE) {
			sendAssignmentSubmission();
		} else if (requestCode == Global.ASSIGNMENT_TAKE_SELFIE_CODE && data != null
				&& data.hasExtra(Intent.EXTRA_STREAM)) {

			Uri selfieUri = (Uri) data.getExtras().get(Intent.EXTRA_STREAM);

			doTakeSelfieAssignment(selfieUri);

		}
	}

	/**
	 * Opens the in-app camera in the photo assignment mode when Instagram is installed, or the
	 * Instagram store page otherwise; the store path records no request code and does not submit.
	 */
	private void doCharlieTangoAssignment() {
		if (Utils.isAppInstalled(getActivity(),
				"com.instagram.android")) {
			Intent intent;
			intent = new Intent(getActivity(), CameraActivity.class);
			intent.putExtra("extraCameraMode",
					Global.ASSIGNMENT_CHARLIE_TANGO_CODE);
			mRequestCode = Global.ASSIGNMENT_CHARLIE_TANGO_CODE;
			// Started from the host activity, so the result goes to the activity's
			// onActivityResult with this request code.
			this.getActivity().startActivityForResult(intent,
					Global.ASSIGNMENT_CHARLIE_TANGO_CODE);
		} else {
			final Intent goToMarket = new Intent(Intent.ACTION_VIEW)
					.setData(Uri
							.parse("market://details?id=com.instagram.android"));
			startActivity(goToMarket);
		}
	}

	/**
	 * Reads the quiz from the activity's custom dictionary: "answers" as a list of strings,
	 * "question" as a string and "correct_index" as a BigDecimal. intValueExact throws if the
	 * index has a fractional part or does not fit an int. Example: answers [A, B, C] with
	 * correct_index 1 makes B the correct choice.
	 */
	private void doTakeTheQuizAssignment() {
		HashMap<?, ?> map = mItem.activity.getCustomDictionary();
		ArrayList<String> answersList = (ArrayList<String>) map.get("answers");
		String question = (String) map.get("question");
		int correctIndex = ((BigDecimal) map.get("correct_index")).intValueExact();

		QuizAlertDialog.QuizItemListener listener = new QuizAlertDialog.QuizItemListener() {
			@Override
			public void onIncorrectItem() {
				new Builder(
						getChildFragmentManager(),
						R.string.assignment_multiple_choice_incorrect_message,
						R.string.assignment_multiple_choice_incorrect_tittle)
						.build().show();
			}

			@Override
			public void onCorrectItem() {
				// A correct answer shows a dialog whose single button submits; an incorrect one
				// only shows a notice, so the user can tap the button again and retry.
				OnAlertDialogListener simpleListener = new OnAlertDialogListener() {

					@Override
					public void doNeutralClick(int dialogId) {
						sendAssignmentSubmission();
					}
				};

				String message;
				if (mItem.activity.getAlert_text() != null)
					message = mItem.activity.getAlert_text();
				else
					message = getResources()
							.getString(R.string.quizAssignment_correct_message);

				String title;
				if (mItem.activity.getAlert_title() != null)
					title = mItem.activity.getAlert_title();
				else
					title = getResources().getString(
							R.string.quizAssignment_correct_tittle);

				new Builder(getChildFragmentManager(), message, title)
						.alertDialogListener(simpleListener)
						.neutralButton(R.string.btn_great).build().show();
			}
		};

		QuizAlertDialog alert = new QuizAlertDialog(getActivity(),
				getResources().getString(R.string.multiple_choice_title),
				question,

				answersList.toArray(new String[answersList.size()]),
				correctIndex, listener);
		alert.show();

	}

	/**
	 * Shows the progress dialog while attached, registers the one-shot completion observer, asks
	 * the submission service to submit the activity, and records the submission in analytics.
	 */
	private void sendAssignmentSubmission() {
		if (isAdded()) {
			UIUtils.showProgressDialog(getActivity());
		}

		KActivitySubmissionService kActivitySubmissionService = KActivitySubmissionService
				.getInstance(getActivity());

		// Registration comes before submitActivity so the observer is in place whenever the
		// service posts its completion notification.
		registerAssignmentSubmissionListener();
		// An empty assignment is only logged here; execution continues to the submit call.
		if (mItem==null||mItem.activity==null) {
			Crashlytics.logException(new IllegalArgumentException("Assignment for Submission is empty: "+mItem));
		}
		kActivitySubmissionService.submitActivity(mItem.activity);
		GoogleAnalyticsUtils.trackSystemActionNamed(String.format(
				"Submitted Activity: %s", mItem.activity.getTitle()));

		Crashlytics.log("Submitted Activity: %s");

	}

	/**
	 * URL variant used by the SubmitURL dialog; it shows no progress dialog, though the completion
	 * observer still asks for it to be hidden.
	 */
	private void sendAssignmentSubmissionWithURL(String url) {
		KActivitySubmissionService kActivitySubmissionService = KActivitySubmissionService
				.getInstance(getActivity());

		registerAssignmentSubmissionListener();

		if (mItem==null||mItem.activity==null) {
			Crashlytics.logException(new IllegalArgumentException("Assignment for Submission is empty: "+mItem));
		}
		kActivitySubmissionService.submitActivityWithURL(mItem.activity, url);
	}

	/**
	 * Opens the in-app camera in the photo share mode; the returning result submits in
	 * onActivityResult.
	 */
	private void doShowYourStyleAssignment() {
		Intent intent;
		intent = new Intent(getActivity(), CameraActivity.class);
		intent.putExtra("extraCameraMode",
				Global.ASSIGNMENT_SHOW_YOUR_STYLE_CODE);
		mRequestCode = Global.ASSIGNMENT_SHOW_YOUR_STYLE_CODE;
		this.getActivity().startActivityForResult(intent,
				Global.ASSIGNMENT_SHOW_YOUR_STYLE_CODE);
	}

	/**
	 * Two stages: with no URI it opens the camera in selfie mode; the URI from onActivityResult
	 * then leads to uploading the file at the resolved path.
	 */
	private void doTakeSelfieAssignment(Uri selfieUri) {
		if (selfieUri == null) {
			Intent takeSelfieIntent = new Intent(getActivity(),
					CameraActivity.class);
			takeSelfieIntent.putExtra("extraCameraMode",
					Global.ASSIGNMENT_TAKE_SELFIE_CODE);
			mRequestCode = Global.ASSIGNMENT_TAKE_SELFIE_CODE;
			this.getActivity().startActivityForResult(takeSelfieIntent,
					Global.ASSIGNMENT_TAKE_SELFIE_CODE);
		} else {
			String photoPath = Utils.getImagePathFromUri(getActivity(), selfieUri);
			doUploadImage(photoPath);
		}
	}

	/**
	 * Shares the activity's subject, plus text and URL separated by a newline, through a chooser
	 * that returns with the email-sent code.
	 */
	private void doRecruitYourFriends() {
		doShareWithActivityImageAssignment(
				getString(R.string.recruit_your_friends_filename),
				getResources().getString(R.string.recruit_via_title),
				Global.ASSIGNMENT_SENT_EMAIL_CODE,
				mItem.activity.getAction_subject(),
				mItem.activity.getAction_text() + "\n"
						+ mItem.activity.getAction_url());
	}

	private void doShareInspiration() {
		doShareWithActivityImageAssignment(
				getString(R.string.share_your_inspiration_filename),
				getResources().getString(R.string.share_via_title),
				Global.ASSIGNMENT_SHARE_INSPIRATION_CODE,
				mItem.activity.getAction_subject(),
				mItem.activity.getAction_text() + "\n"
						+ mItem.activity.getAction_url());
	}

	/**
	 * Shares text plus URL to Facebook with the primary image turned into a URI when the view has
	 * a drawable; the MIME type stays text/plain.
	 */
	private void doShareByFacebook() {
		Bitmap imageData = null;

		if (mPrimaryImageView.getDrawable() != null)
			imageData = ((BitmapDrawable) mPrimaryImageView.getDrawable())
					.getBitmap();

		postToFacebook(
				mItem.activity.getAction_text() + "\n"
						+ mItem.activity.getAction_url(),
				Utils.getImageUri(getActivity(), imageData,
						getString(R.string.share_by_facebook_filename)),
				"text/plain");
	}

	/**
	 * Entry point for image shares: with no action image id it shares at once using the primary
	 * image view; otherwise it resolves the id to file metadata and continues in the six-argument
	 * overload. A failed resolution hides the progress dialog and shares text only.
	 */
	private void doShareWithActivityImageAssignment(final String imageName,
			final String chooserTitle, final int assignmentCode,
			final String subject, final String message) {
		try {
			if (mItem.activity.getActionImageId() == null) {
				doShareWithActivityImageAssignment(imageName, chooserTitle,
						assignmentCode, subject, message, null);
			} else {
				Utils.resolveImagePath(getActivity(),
						mItem.activity.getActionImageId(),
						new OnResolveImageListener() {

							@Override
							public void onSuccess(FileMetaData fileMeta) {
								doShareWithActivityImageAssignment(imageName,
										chooserTitle, assignmentCode, subject,
										message, fileMeta);
							}

							@Override
							public void onFailure(Throwable error) {
								UIUtils.hideProgressDialog();
								Crashlytics.logException(error);
								buildSendIntent(imageName, chooserTitle,
										assignmentCode, subject, message,
										null);
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	private void doShareWithActivityImageAssignment(final String imageName,
			final String chooserTitle, final int assignmentCode,
			final String subject, final String message, FileMetaData file) {

		// Both branches of the entry point arrive here once resolving is finished, so this closes
		// the progress dialog shown by onClick.
		UIUtils.hideProgressDialog();

		// With no separate action image, the primary image view's bitmap is shared, and text
		// only while it shows none. This assumes the view holds a BitmapDrawable.
		if (file == null) {
			Bitmap imageToShare = mPrimaryImageView.getDrawable() == null ? null
					: ((BitmapDrawable) mPrimaryImageView.getDrawable()).getBitmap();
			buildSendIntent(imageName, chooserTitle, assignmentCode, subject,
					message, imageToShare);
		} else {
			// The action image is downloaded first; if that fails the share still goes out without
			// an image.
			mImageLoader.RetrieveBitmap(file.getDownloadURL(),
					new BitmapListener() {

						@Override
						public void onImageRetrieved(Bitmap bitmap) {
							buildSendIntent(imageName, chooserTitle,
									assignmentCode, subject, message, bitmap);
						}

						@Override
						public void onImageRetrievalFailed() {
							buildSendIntent(imageName, chooserTitle,
									assignmentCode, subject, message,
									null);
						}
					}, true);
		}
	}

	/**
	 * Builds a send intent with subject and text, attaches the bitmap as a stream URI when one is
	 * given, and opens a chooser started from the host activity with the assignment code as
	 * request code.
	 */
	private void buildSendIntent(String imageName, String chooserTitle,
			int assignmentCode, String subject, String message, Bitmap image) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		share.putExtra(android.content.Intent.EXTRA_TEXT, message);

		if (image != null) {
			try {
				Uri streamUri = Utils.getImageUri(getActivity(), image,
						imageName);
				share.putExtra(Intent.EXTRA_STREAM, streamUri);

			} catch (Exception e) {
				try {
				// Building the log description can itself throw, for example with a null reward,
				// so the inner catch logs the original error instead.
				Crashlytics.logException(new Exception(mItem!=null?(mItem.activity!=null?
						mItem.activity.toPrettyString():mItem.reward.toPrettyString()):"empty Assignment&Reward", e));
				} catch (Exception e1) {
					Crashlytics.logException(e);
				}
			}
		}

		share.setType(image == null ? "text/plain" : "image/*");

		// Recorded even when the activity is gone and no chooser is started.
		mRequestCode = assignmentCode;
		if (getActivity() != null)
			getActivity().startActivityForResult(
					Intent.createChooser(share, chooserTitle), assignmentCode);
	}

	/**
	 * Tweets the action text and search term joined by a space, with the primary image as a URI
	 * when the view has a drawable.
	 */
	private void doTweetWithHashtag() {
		Bitmap imageData = null;
		if (mPrimaryImageView.getDrawable() != null) {
			imageData = ((BitmapDrawable) mPrimaryImageView.getDrawable())
					.getBitmap();
		}
		tweet(mItem.activity.getAction_text() + " "
				+ mItem.activity.getSearch_term(),

		Utils.getImageUri(getActivity(), imageData,
				getString(R.string.tweet_with_hashtag_filename)), "text/plain");
	}

	/**
	 * Same tweet text as doTweetWithHashtag but without an image.
	 */
	private void doGroupTweetWithHashTag() {
		tweet(mItem.activity.getAction_text() + " "
				+ mItem.activity.getSearch_term(), null, "text/plain");
	}

	/**
	 * When Twitter is installed, sends the text and optional stream pinned to the first matching
	 * activity whose package begins with the Twitter package; if none matches, the intent stays
	 * implicit. Otherwise opens the store page and submits nothing.
	 */
	private void tweet(String text, Uri image, String mimeType) {
		if (Utils.isAppInstalled(getActivity(),
				"com.twitter.android")) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			intent.putExtra(Intent.EXTRA_STREAM, image);
			intent.setType(mimeType);

			// We need to do this to make sure the correct Twitter app gets
			// launched
			PackageManager pm = getActivity().getPackageManager();
			// Only activities that accept the default category are listed, the same ones an
			// implicit start would consider.
			List<ResolveInfo> activityList = pm.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			for (final ResolveInfo app : activityList) {
				if ((app.activityInfo.packageName)
						.startsWith("com.twitter.android")) {
					final ActivityInfo activity = app.activityInfo;
					intent.setClassName(activity.packageName, activity.name);
					break;
				}
			}

			mRequestCode = Global.ASSIGNMENT_TWEET_SENT_CODE;
			this.getActivity().startActivityForResult(intent,
					Global.ASSIGNMENT_TWEET_SENT_CODE);
		} else {
			final Intent goToMarket = new Intent(Intent.ACTION_VIEW)
					.setData(Uri
							.parse("market://details?id=com.twitter.android"));
			startActivity(goToMarket);
		}
	}

	/**
	 * Facebook counterpart of tweet: pins the send intent to a Facebook activity when the app is
	 * installed, or opens its store page. The in-progress flag lets onResume submit even when no
	 * result arrives.
	 */
	private void postToFacebook(String text, Uri image, String mimeType) {
		if (Utils.isAppInstalled(getActivity(),
				"com.facebook.katana")) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			intent.putExtra(Intent.EXTRA_STREAM, image);
			intent.setType(mimeType);

			// We need to do this to make sure the correct Facebook app gets
			// launched
			PackageManager pm = getActivity().getPackageManager();
			List<ResolveInfo> activityList = pm.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);

			for (final ResolveInfo app : activityList) {
				if ((app.activityInfo.packageName)
						.startsWith("com.facebook.katana")) {
					final ActivityInfo activity = app.activityInfo;
					intent.setClassName(activity.packageName, activity.name);
					break;
				}
			}

			mFacebookTaskInProgress = true;
			mRequestCode = Global.ASSIGNMENT_TWEET_SENT_CODE;
			this.getActivity().startActivityForResult(intent,
					Global.ASSIGNMENT_FACEBOOK_SENT_CODE);
		} else {
			final Intent goToMarket = new Intent(Intent.ACTION_VIEW)
					.setData(Uri
							.parse("market://details?id=com.facebook.katana"));
			startActivity(goToMarket);
		}
	}

	/**
	 * A browser returns no result, so the flag makes the next onResume submit the assignment.
	 */
	private void doVisitURL(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
		mHasVisitedURL = true;
	}

	/**
	 * Asks for a URL in a text field, using the activity's dialog message and title when they are
	 * non-empty. A value that Utils accepts as a URL is submitted with it; any other value shows
	 * an error, and the user must tap the button again to retry.
	 */
	private void doSubmitUrl() {
		final EditText input;

		input = new EditText(getActivity());
		input.setId(0);

		OnPromptDialogListener alertFragmentListener = new OnPromptDialogListener() {

			@Override
			public void doPositiveClick(int dialogId) {
				String value = input.getText().toString();
				if (Utils.isValidURL(value)) {
					sendAssignmentSubmissionWithURL(value);
				} else {
					new Builder(getChildFragmentManager(),
							R.string.url_not_valid_message, R.string.sorry_title)
							.build().show();
				}
			}

			@Override
			public void doNegativeClick(int dialogId) {

			}
		};

		Builder alertHelperBuilder = new Builder(
				getChildFragmentManager(),
				TextUtils.isEmpty(mItem.activity.dialog_message) ? getString(R.string.submit_spotify_url_message)
						: mItem.activity.dialog_message,
				TextUtils.isEmpty(mItem.activity.dialog_title) ? getString(R.string.submit_spotify_url_title)
						: mItem.activity.dialog_title)
				.contentView(input)
				.promptDialogListener(alertFragmentListener)
				.positiveButton(R.string.ok).negativeButton(R.string.cancel);

		alertHelperBuilder.build().show();
	}
	
	/**
	 * Shows a dialog built from layout_dialog with the activity's message and an added text field.
	 * A non-empty code is checked by the backend endpoint "isValidCode" together with the
	 * assignment and user ids; a valid result submits the assignment with the code's id, while
	 * anything else shows the returned message or a default error.
	 */
	private void doCheckCode() {

		// Inflated without a parent so it can become the dialog's content view; the message text
		// is set here and the input is appended below it.
		final LinearLayout view = (LinearLayout) getLayoutInflater(null).inflate(R.layout.layout_dialog, null);
		final EditText input;

		input = new EditText(getActivity());
		
		TextView messageView = (TextView) view.findViewById(R.id.message);
		messageView.setText(TextUtils.isEmpty(mItem.activity.dialog_message) ? mItem.activity.getActivityDetails()
					: mItem.activity.dialog_message);

		input.setId(0);
		view.addView(input);

		OnPromptDialogListener alertFragmentListener = new OnPromptDialogListener() {

			@Override
			public void doPositiveClick(int dialogId) {
				String value = input.getText().toString();
				if (TextUtils.isEmpty(value)) {
					new Builder(getChildFragmentManager(),
								R.string.error_code_required, R.string.sorry_title).build().show();
				} else {				
					GenericJson genericJson = new GenericJson();
					genericJson.set("code", value);
					genericJson.set("assignmentId", mItem.activity.getId());
					genericJson.set("userId", Global.mKinveyClient.user().getId());
					
					final ProgressDialog progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage(getString(R.string.checking_the_code));
					progressDialog.show();

					Global.mKinveyClient.customEndpoints(GenericJson.class).callEndpoint("isValidCode",
							genericJson, new KinveyClientCallback<GenericJson>() {
								@Override
								public void onSuccess(GenericJson result) {
									progressDialog.dismiss();
									String message = null;
									if (result != null) {
										// The status goes through its string form, so only a value
										// printing as "true", ignoring case, counts as valid; a
										// missing status gives "null" and false.
										boolean status = Boolean.parseBoolean(String.valueOf(result.get("status")));
										if (status) {
											String foundCode = null;
											Object o = result.get("code");
											if (o != null && o instanceof ArrayMap) {
												try {
													// The code's id is read from the "_id" entry of a
													// returned map; if it is missing or unreadable,
													// foundCode stays null and the submission still goes
													// ahead.
													foundCode = ((ArrayMap) o).get("_id").toString();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
											registerAssignmentSubmissionListener();
											KActivitySubmissionService kActivitySubmissionService = KActivitySubmissionService
													.getInstance(getActivity());
											kActivitySubmissionService.submitActivityWithURLAndCode(mItem.activity, null, foundCode);
											// Returning here skips the error dialog below;
											// completion is reported through the submission
											// observer.
											return;
										} else {
											message = (String) result.get("message");
										}
									}
									if (message == null) {
										message = getString(R.string.error_code_invalid);
									}
									new Builder(getChildFragmentManager(), message, getString(R.string.sorry_title)).build().show();
								}
	
								@Override
								public void onFailure(Throwable throwable) {
									if (throwable != null) {
										throwable.printStackTrace();
									}
									progressDialog.dismiss();
									new Builder(getChildFragmentManager(), 
											R.string.error_code_invalid, R.string.sorry_title).build().show();
								}
							});
				}
			}

			@Override
			public void doNegativeClick(int dialogId) {

			}
		};

		Builder alertHelperBuilder = new Builder(
				getChildFragmentManager(),
				TextUtils.isEmpty(mItem.activity.dialog_message) ? mItem.activity.getActivityDetails()
					: mItem.activity.dialog_message,
				TextUtils.isEmpty(mItem.activity.dialog_title) ? mItem.activity.getTitle()
						: mItem.activity.dialog_title)
				.contentView(view)
				.promptDialogListener(alertFragmentListener)
				.positiveButton(R.string.ok).negativeButton(R.string.cancel);
		alertHelperBuilder.build().show();
		
		// Opens the keyboard for the code field 100 ms after the dialog is shown.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				UIUtils.showVirtualKeyboard(getActivity(), input);
			}
		}, 100);
	}
	

	/**
	 * Opens Foursquare when installed, otherwise its store page; the app returns no result, so the
	 * check-in flag makes the next onResume submit.
	 */
	private void doFoursquaredCheckInAssignment() {
		if (!Utils.isAppInstalled(getActivity(),
				"com.joelapenna.foursquared")) {
			final Intent goToMarket = new Intent(Intent.ACTION_VIEW)
					.setData(Uri
							.parse("market://details?id=com.joelapenna.foursquared"));
			startActivity(goToMarket);
		} else {
			Intent launchIntent = getActivity().getPackageManager()
					.getLaunchIntentForPackage("com.joelapenna.foursquared");
			startActivity(launchIntent);
			mHasCheckIn = true;
		}
	}

	/**
	 * Uploads a selfie as the user's profile image. The file is first decoded only to confirm it
	 * is an image, then recycled at once; a file that does not decode just closes the progress
	 * dialog. The upload uses a fresh UUID as file id and a globally readable ACL; success stores
	 * the id in the user's "user_profile_image" field and continues through updateKinveyUser to
	 * the submission, while failure shows a toast.
	 */
	public void doUploadImage(final String filePath) {
		final ProgressDialog progressDialog = ProgressDialog.show(
				getActivity(),
				getResources().getString(
						R.string.uploading_profile_image_message),
				getResources().getString(R.string.please_wait_message));

		try {
			Bitmap bitmapOriginal = BitmapFactory.decodeFile(filePath);
			if (bitmapOriginal == null) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} else {
				bitmapOriginal.recycle();

				FileMetaData fm = new FileMetaData();
				File file = new File(filePath);

				// The file name is built from the current user's id, so the client must have a
				// logged-in user here.
				String imageName = "profile_image_user_"
						+ Global.mKinveyClient.user().getId() + ".png";

				final String imageId = Utils.generateUuidString();
				fm.setId(imageId);
				fm.setFileName(imageName);
				fm.setMimetype("image/png");

				AccessControlList acl = new AccessControlList();
				acl.setGloballyReadable(true);

				fm.setAcl(acl);

				Global.mKinveyClient.file().upload(fm, file,
						new UploaderProgressListener() {

							@Override
							public void onFailure(Throwable error) {
								if (progressDialog != null
										&& progressDialog.isShowing()) {
									progressDialog.dismiss();
								}

								Toast toast = Toast
										.makeText(
												getActivity()
														.getApplicationContext(),
												getResources()
														.getString(
																R.string.image_uploading_failed_message),
												Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								toast.show();

								Crashlytics.logException(error);
							}

							@Override
							public void onSuccess(Void result) {

								// The path is kept for doShareIdCard, which hands it to the
								// profile through preferences.
								mAvatarImagePath=filePath;
								Global.mKinveyClient.user().put(
										"user_profile_image",
										imageId);

								if (progressDialog != null
										&& progressDialog.isShowing()) {
									progressDialog.dismiss();
								}

								updateKinveyUser();
							}

							@Override
							public void progressChanged(MediaHttpUploader uploader)
									throws IOException {

							}

						});
			}

		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	public void updateKinveyUser() {

		// Saves the modified user to the backend; success submits the assignment, failure shows a
		// toast and submits nothing.
		final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
				"Updating user infomation", "Please wait...");
		Global.mKinveyClient.user().update(new KinveyUserCallback() {

			@Override
			public void onFailure(Throwable error) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					Crashlytics.logException(error);
				}
				Toast toast = Toast.makeText(getActivity()
						.getApplicationContext(), "Linking user failed",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();

			}

			@SuppressWarnings("deprecation")
			@Override
			public void onSuccess(User user) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				sendAssignmentSubmission();

			}
		});
	}

	/**
	 * Compares the activity's name with a string resource to spot the assignments that need
	 * special handling.
	 */
	private boolean isAssignment(int resourceId) {
		return mItem.activity.getName().equals(getString(resourceId));
	}

	/**
	 * Runs when a submission completes. The ID-card assignment first pops the profile back stack.
	 * Assignments without verification become submitted and complete and get a congratulation
	 * dialog offering their badge or reward; assignments needing verification become submitted
	 * only and get the submitted dialog.
	 */
	private void updateAssignmentUI() {

		if (isAssignment(R.string.assignment_share_your_id_card)) {

			if (MainTabActivity.mProfileFragment != null
					&& MainTabActivity.mProfileFragment
							.getChildFragmentManager().getBackStackEntryCount() > 0) {
				MainTabActivity.mProfileFragment.getChildFragmentManager()
						.popBackStack();
			}

		}

		if (!mItem.activity.requiresVerification()) {
			// Refresh activity status and display success dialog box
			mIsSubmitted = true;
			mIsCompleted = true;
			updateActivityStatus();

			boolean showBadge = activityHasBadgeAvailable();
			boolean showReward = activityHasRewardAvailable();
			boolean showBadgeAndReward = showBadge && showReward;

			int resTitle = R.string.congratulations_title;
			int resDescription = R.string.assigment_completed_message;

			// The selfie assignment gets its own title and a first-time message. Example: if
			// Global.mActivitySubmissionList holds exactly one submission with this activity id,
			// profile_first_picture_message is used; with two or more, profile_picture_message.
			final boolean isTakeSelfie = isAssignment(R.string.assignment_update_your_grey_id);

			if (isTakeSelfie) {
				resTitle = R.string.profile_picture_title;

				int numOfActivitySubmissionsWithThisId = 0;
				for (ActivitySubmissionEntity activitySubmission : Global.mActivitySubmissionList) {
					if (activitySubmission.getActivity() != null
							&& activitySubmission.getActivity().getId()
									.equals(mItem.activity.getId())) {
						numOfActivitySubmissionsWithThisId++;
					}
				}

				if (numOfActivitySubmissionsWithThisId == 1) {

					resDescription = R.string.profile_first_picture_message;
				} else {
					resDescription = R.string.profile_picture_message;
				}
			}

			// Marked before building, so a dialog skipped below because the fragment is not
			// resumed is never retried.
			if (!mDialogIsAlreadyShown) {
				mDialogIsAlreadyShown = true;

				Builder alert = new Builder(getChildFragmentManager(),
						resDescription, resTitle);

				// With both items, the positive button opens the badge detail, the negative opens
				// the reward detail and the neutral dismisses; each opens only when its list is
				// loaded and contains the id.
				if (showBadgeAndReward) {

					OnTripleOptionPromptDialogListener listener = new OnTripleOptionPromptDialogListener() {

						@Override
						public void doPositive(int dialogId) {
							if (isGlobalBadgeListAvailable()) {
								int badgePosition = Utils
										.getBadgePositionByBadgeId(getBadgeIdFromCurrentActivity());
								if (badgePosition >= 0)
									showBadgeDetailFragment(Global.mBadgeList
											.get(badgePosition));
							}
						}

						@Override
						public void doNeutralClick(int dialogId) {
						}

						@Override
						public void doNegative(int dialogId) {
							if (isGlobalRewardListAvailable()) {
								int rewardPosition = Utils
										.getRewardPositionByRewardId(getRewardIdFromCurrentActivity());
								if (rewardPosition >= 0)
									showRewardDetailFragment(Global.mRewardList
											.get(rewardPosition));
							}
						}
					};

					alert.tripleOptionPromptDialogListener(listener)
							.positiveButton(R.string.view_badge_button)
							.negativeButton(R.string.view_reward_button)
							.neutralButton(R.string.dismiss_button);

				} else {

					// With neither item, one neutral button either dismisses or, for the selfie
					// assignment, goes on to doShareIdCard.
					if (!showBadge && !showReward) {
						OnAlertDialogListener listener = new OnAlertDialogListener() {

							@Override
							public void doNeutralClick(int dialogId) {
								if (isTakeSelfie) {

									doShareIdCard();
								}
							}
						};
						alert.alertDialogListener(listener);
						if (!isTakeSelfie) {

							alert.neutralButton(R.string.dismiss_button);
						} else {
							alert.neutralButton(R.string.profile_picture_neutral_action);
						}
					} else {
						// With exactly one item, the positive button views it (the badge is
						// checked first) and the negative button dismisses.
						OnPromptDialogListener listener = new OnPromptDialogListener() {

							@Override
							public void doPositiveClick(int dialogId) {
								if (showBadge && isGlobalBadgeListAvailable()) {
									int badgePosition = Utils
											.getBadgePositionByBadgeId(getBadgeIdFromCurrentActivity());
									if (badgePosition >= 0)
										showBadgeDetailFragment(Global.mBadgeList
												.get(badgePosition));
								} else if (showReward
										&& isGlobalRewardListAvailable()) {
									int rewardPosition = Utils
											.getRewardPositionByRewardId(getRewardIdFromCurrentActivity());
									if (rewardPosition >= 0)
										showRewardDetailFragment(Global.mRewardList
												.get(rewardPosition));
								}
							}

							@Override
							public void doNegativeClick(int dialogId) {
							}
						};
						alert.promptDialogListener(listener);

						if (showBadge) {
							alert.positiveButton(R.string.view_badge_button);
						} else if (showReward) {
							alert.positiveButton(R.string.view_reward_button);
						}
						alert.negativeButton(R.string.dismiss_button);
					}

				}
				// Shown only while resumed, since the notification can arrive when the fragment is
				// in the background.
				if (isResumed()) {
					alert.build().show();

				}
			}

		} else {
			// Refresh activity status and display submitted dialog box
			mIsSubmitted = true;
			mIsCompleted = false;
			updateActivityStatus();
			// Unlike the success dialog, this one is shown without a resumed check and without the
			// once-only flag.
			new Builder(getChildFragmentManager(),
					R.string.assigment_sumbitted_message,
					R.string.nice_work_title).build().show();

		}
	}

	/**
	 * Quiz dialog that lists the answers; tapping one closes the dialog and tells the listener
	 * whether its position equals the correct index.
	 */
	private static class QuizAlertDialog extends AlertDialog {

		private QuizItemListener mListener;

		protected QuizAlertDialog(final Context context, String title,
				String message, String[] items, final int correctPosition,
				QuizItemListener listener) {
			super(context);

			mListener = listener;

			setTitle(title);
			setMessage(message);

			ListView listView = new ListView(context);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
					R.layout.centered_listitem, R.id.text1, items);

			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					dismiss();

					// Positions are zero-based, matching how correct_index is compared: index 0 is
					// the first answer in the list.
					boolean isCorrect = (position == correctPosition);

					if (isCorrect) {
						mListener.onCorrectItem();
					} else {
						mListener.onIncorrectItem();
					}
				}
			});

			setView(listView);
		}

		/**
		 * Callbacks for the quiz outcome; exactly one is called per tap, after the dialog is
		 * dismissed.
		 */
		public interface QuizItemListener {
			public void onCorrectItem();

			public void onIncorrectItem();
		}
	}

}
