/*
 * Shows the signed-in user's level header and a list that switches between assignments
 * (activities) and available rewards, fed by a chain of data fetches. onStart pulls rewards and
 * badges, and each fetch-complete notification then starts the next step: rewards lead to
 * activities, activities to submissions, and submissions to building and showing the assignment
 * list and pulling user level types, whose arrival draws the level wheels. The observers are
 * registered in onResume and removed in onPause. The reward, activity and submission steps stop
 * while a child fragment sits in the layout_activityfeed container. Global.mCollectionList holds
 * the rows; the construct methods rebuild it and displayFeedList builds its adapter from it, so
 * they must run first.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.activityfeed;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.kinvey.android.callback.KinveyUserCallback;
import com.kinvey.java.User;
import com.kinvey.java.model.FileMetaData;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.AlertFragmentHelper;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.UIUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivityAndRewardModel;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivityEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.KinveyUser;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.RewardEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.UserLevelTypeEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KActivityService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KActivitySubmissionService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KBadgeService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KRewardService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KUserLevelTypeService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.NotificationService;
import com.veldato.universalpictures.fiftyshadesofgrey.imageasync.ImageLoader;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Handles its own clicks for the profile button and the two tab layouts, all wired in
 * onCreateView.
 */
public class ActivityFeedFragment extends Fragment implements android.view.View.OnClickListener {
	public static final String TAG = "ActivityFeedFragment";

	private ListView mActivityListView;

	private ProgressWheel mInternLevelWheel;
	private ProgressWheel mNextLevelWheel;

	private ImageView mMaxLevelImage;
	private TextView mLevelName;
	private TextView mLevelProgressLevel;
	private ActivityFeedListAdapter mAdapter;
	
	private RelativeLayout layoutAssignments;
	private RelativeLayout layoutRewards;
	
	private TextView tvAssignments;
	private TextView tvRewards;

	/**
	 * Target of the next-level wheel, the level progress times 360 and rounded, set in
	 * displayUserInfo and re-read on every step by the animation thread.
	 */
	private int mCurrentProgress;
	private int mPrevShownProgress;

	private ImageView ivProfileImage;
	private ImageLoader mImageLoader;
	
	public ScrollView svFeed;
	
	private TextView mFooterText;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);		
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		
		// Each observer is a final field, so the same instance is passed here and to
		// removeObserver in onPause; a fetch that completes while the fragment is paused does not
		// reach these handlers.
		NotificationService.getInstance().addObserver("KinveyNotification_ActivityFetchComplete", activityDataLoaded);
		NotificationService.getInstance().addObserver("KinveyNotification_ActivitySubmissionFetchComplete", activitySubmissionDataLoaded);
		NotificationService.getInstance().addObserver("KinveyNotification_RewardFetchComplete", rewardDataLoaded);	
		NotificationService.getInstance().addObserver("KinveyNotification_UserLevelTypeFetchComplete", userLevelsLoaded);	
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		NotificationService.getInstance().removeObserver("KinveyNotification_ActivityFetchComplete", activityDataLoaded);
		NotificationService.getInstance().removeObserver("KinveyNotification_ActivitySubmissionFetchComplete", activitySubmissionDataLoaded);	
		NotificationService.getInstance().removeObserver("KinveyNotification_RewardFetchComplete", rewardDataLoaded);
		NotificationService.getInstance().removeObserver("KinveyNotification_UserLevelTypeFetchComplete", userLevelsLoaded);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_activityfeed, container, false);
		
		svFeed = (ScrollView) v.findViewById(R.id.sv_feed);
		mActivityListView = (ListView) v.findViewById(R.id.lv_activity);
		mFooterText = null; // the new list gets its own footer in displayFeedList
		layoutAssignments = (RelativeLayout) v.findViewById(R.id.layout_assignments);
		layoutAssignments.setOnClickListener(this);
		layoutRewards = (RelativeLayout) v.findViewById(R.id.layout_rewards);
		layoutRewards.setOnClickListener(this);
		
		tvAssignments = (TextView) v.findViewById(R.id.tv_assignments);
		tvRewards = (TextView) v.findViewById(R.id.tv_rewards);
		
		Button userDetailsButton = (Button)v.findViewById(R.id.user_details_btn);
		userDetailsButton.setOnClickListener(this);


		mInternLevelWheel = (ProgressWheel) v.findViewById(R.id.pw_intern_level);
		mNextLevelWheel = (ProgressWheel) v.findViewById(R.id.pw_next_level);
		mMaxLevelImage = (ImageView) v.findViewById(R.id.image_level_max);
		mLevelProgressLevel = (TextView) v.findViewById(R.id.level_progress_text);
		mLevelName = (TextView) v.findViewById(R.id.level_name_text);

		ivProfileImage = (ImageView) v.findViewById(R.id.iv_prfile_image);
		mImageLoader = ImageLoader.getInstance(getActivity());
		return v;
	}
	
	@Override
	public void onStart()
	{				
		super.onStart();
		
		// The dialog is shown only when there is nothing to list yet; displayUserInfo hides it
		// once user levels are available.
		if(Global.mActivityList == null || Global.mActivityList.size() == 0 
				|| mAdapter == null || mAdapter.getCount() == 0)
		{
			UIUtils.showProgressDialog(getActivity());
		}
		
		// The reward pull starts the chain, because rewardDataLoaded then pulls activities; the
		// badge pull has no observer in this fragment.
		KRewardService.getInstance(getActivity()).pullData();
		KBadgeService.getInstance(getActivity()).pullData();
	}

	/**
	 * Second link of the chain: once activities arrive, offers the welcome dialog and pulls
	 * submissions unless a child fragment covers the feed.
	 */
	final private Observer activityDataLoaded = new Observer() {
		@Override
		public void update(Observable observable, Object data) {

			showWelcomeMessage();

			Fragment topFragment = getChildFragmentManager().findFragmentById(R.id.layout_activityfeed);
			if (topFragment == null)
				KActivitySubmissionService.getInstance(getActivity()).pullData();
			else
				Log.i("!!!", "KActivityService.pulData was skipped because of the top fragment " + topFragment);
		}
	};

	/**
	 * First link of the chain: once rewards arrive, pulls activities unless a child fragment
	 * covers the feed.
	 */
	final private Observer rewardDataLoaded = new Observer() {
		@Override
		public void update(Observable observable, Object data) {

			Fragment topFragment = getChildFragmentManager().findFragmentById(R.id.layout_activityfeed);
			if (topFragment == null)
				KActivityService.getInstance(getActivity()).pullData();
			else
				Log.i("!!!", "KActivityService.pulData was skipped because of the top fragment " + topFragment);
		}
	};

	/**
	 * Selects the footer text in displayFeedList; true shows the assignments prompt, false the
	 * rewards prompt.
	 */
	private Boolean isOnAssignments = true;
	
	/**
	 * Third link of the chain: builds and shows the assignment list, then pulls user level types;
	 * with a child fragment on top it only refreshes the rows the existing adapter already holds.
	 */
	final private Observer activitySubmissionDataLoaded = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			Fragment topFragment = getChildFragmentManager().findFragmentById(R.id.layout_activityfeed);
			if (topFragment == null){
				Global.mSubmissionsLoaded = true;
				// Each completed submission fetch switches the view back to the assignments tab,
				// even if the rewards tab was selected.
				isOnAssignments = true;
				handleOnAssignmentTabClicked();
				displayFeedList(Global.mCollectionList);
				KUserLevelTypeService.getInstance(getActivity()).pullData();
			}else {
				Log.i("!!!", "KActivityService.pulData was skipped because of the top fragment " + topFragment);
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Last link of the chain: it redraws the header without checking for a child fragment.
	 */
	final private Observer userLevelsLoaded = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// Zeroing the wheel first makes displayUserInfo see a difference from any nonzero
			// target and replay the fill animation from zero.
			mNextLevelWheel.setProgress(0);
			displayUserInfo();

			if (mAdapter != null)
				mAdapter.setCurrentLevel(KinveyUser.getInstance().getUserLevel(getActivity()));
		}
	};

	/**
	 * Shows the dialog only for a session started with the just_registered extra and only if Utils
	 * has not recorded it as shown; either button records it, and the positive one also switches
	 * to the inbox tab.
	 */
	private void showWelcomeMessage() {
		// show welcome message
		boolean isNewUser = getActivity().getIntent().getBooleanExtra("just_registered", false);
		if(isNewUser && !Utils.isWelcomeShown(getActivity())) {
			new AlertFragmentHelper.Builder(getChildFragmentManager(), R.string.welcome_message, R.string.welcome)
				.positiveButton(R.string.inbox)
				.negativeButton(R.string.dismiss_button)
				.promptDialogListener(new AlertFragmentHelper.OnPromptDialogListener() {
					@Override
					public void doPositiveClick(int dialogId) {
						setWelcomeAsShown();
						((MainTabActivity) getActivity()).handleOnSelectedTab(MainTabActivity.TAB_STATUS_INBOX);
					}

					@Override
					public void doNegativeClick(int dialogId) {
						setWelcomeAsShown();
					}

				})
				.build().show();
			// Clearing the extra at once stops later activity fetches in this activity from
			// showing the dialog again, even before the user answers it.
			getActivity().getIntent().putExtra("just_registered", false);    // reset param
		}
	}

	/**
	 * Any exception from the wheel is swallowed, so a reset never interrupts updateActivityHeader.
	 */
	private void resetProgress() {
		try{
			if (mInternLevelWheel != null)
				mInternLevelWheel.setProgress(0);
		}catch(Exception ex){}
	}

	private void setWelcomeAsShown() {
		Utils.setWelcomeShown(getActivity());
	}
    
    /**
     * Refreshes the profile image and level header; when no submissions are loaded yet, it also
     * pulls user level types, whose arrival calls displayUserInfo again through userLevelsLoaded.
     */
    public void updateActivityHeader() {
    	Log.i(TAG, "updateActivityHeader");
    	
    	updateProfileImage();
    	
    	resetProgress();
		displayUserInfo();
		if (Global.mActivitySubmissionList == null || Global.mActivitySubmissionList.size() == 0) {
			KUserLevelTypeService.getInstance(getActivity()).pullData();
		}
    }
    
    /**
     * Fetches the current user from the Kinvey client and passes its user_profile_image value to
     * displayProfileImage, which ignores a null or empty id; a failed fetch is only logged to
     * Crashlytics.
     */
    public void updateProfileImage() {
    	Global.mKinveyClient.user().retrieve(new KinveyUserCallback()  {
            @Override
            public void onSuccess(User kinveyUser) {
           	 	try {
           		 	kinveyUser.get("user_profile_image");
           	 	}catch(Exception ex) {
           	 		ex.printStackTrace();
           	 	}
                    
                displayProfileImage((String) kinveyUser.get("user_profile_image"));
            }
                
            @Override
            public void onFailure(Throwable error) {
            	Crashlytics.logException(error);
            }
        });
    }


    @Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
		    // Prefers the download URL cached on KinveyUser; otherwise resolves the image id
		    // stored on the client's user object, which again does nothing for a null or empty id.
		    if (KinveyUser.getInstance().getProfileImageUrl() != null) {
		    	mImageLoader.DisplayImage(KinveyUser.getInstance().getProfileImageUrl(), ivProfileImage, false);
		    } else {
		    	displayProfileImage((String) Global.mKinveyClient.user().get("user_profile_image"));
		    }
		}
	}

    /**
     * Replaces the shared list with one row per current activity, in service order, with no
     * rewards.
     */
    private void constructActivityCollectionData(){
	    List<ActivityEntity> activityList = KActivityService.getInstance(getActivity()).getCurrentObjects();

	    Global.mCollectionList = new ArrayList<ActivityAndRewardModel>();

	    for (ActivityEntity activity : activityList) {
	      	Global.mCollectionList.add(new ActivityAndRewardModel(activity, null));
	    }
    }
    /**
     * Replaces the shared list with one row per available reward, in list order, with no
     * activities.
     */
    private void constructRewardCollectionData(){
	    List<RewardEntity> rewardList = KinveyUser.getInstance().getAvailableRewards(getActivity());

	    Global.mCollectionList = new ArrayList<ActivityAndRewardModel>();

	    for (int i = 0; i < rewardList.size(); i++) {
	      	Global.mCollectionList.add(new ActivityAndRewardModel(null, rewardList.get(i)));
	    }
    }

    /**
     * Builds the mixed list: all activities first, then rewards slotted in so that they land at
     * indices 3, 7, 11 and so on.
     */
    public void constructCollectionData() {
	    
	    List<ActivityEntity> activityList = KActivityService.getInstance(getActivity()).getCurrentObjects();
	    List<RewardEntity> rewardList = KinveyUser.getInstance().getAvailableRewards(getActivity());

	    Global.mCollectionList = new ArrayList<ActivityAndRewardModel>();

	    for (ActivityEntity activity : activityList) {
	      	Global.mCollectionList.add(new ActivityAndRewardModel(activity, null));
	    }

		// insert every 4-th item, starting from position 3
		for (int i = 0; i < rewardList.size(); i++) {
			// With 5 activities and 2 rewards, the first reward goes to index 3 (size becomes 6);
			// the second computes 7, which exceeds the size of 6, so it is clamped to 6 and
			// appended at the end.
			int newIndex = (i+1)*4-1;
			if (newIndex > Global.mCollectionList.size())
				newIndex = Global.mCollectionList.size();

			Global.mCollectionList.add(newIndex, new ActivityAndRewardModel(null, rewardList.get(i)));
		}
    }
    
    /**
     * The adapter reads Global.mCollectionList, so callers rebuild that list with one of the
     * construct methods before calling this.
     */
    public void displayFeedList(ArrayList<ActivityAndRewardModel> displayList){
    	// Both tab counters show the full activity and reward counts, whichever tab is selected.
    	tvAssignments.setText(String.valueOf(KActivityService.getInstance(getActivity()).getCurrentObjects().size()));
    	tvRewards.setText(String.valueOf(KinveyUser.getInstance().getAvailableRewards(getActivity()).size()));

    	mAdapter = new ActivityFeedListAdapter(this, Global.mCollectionList, R.id.layout_activityfeed, Global.mKinveyClient);
        mAdapter.setCurrentLevel(KinveyUser.getInstance().getUserLevel(getActivity()));
        
	    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View footerView =  inflater.inflate(R.layout.list_footer_assignments, null);

		// Later calls inflate a fresh footer that is never attached. The text always goes to the
		// first footer of this view, which is the one added below.
		if(mFooterText == null){
	    	mFooterText = (TextView) footerView.findViewById(R.id.footer_text_view);
		}
	    mFooterText.setText(isOnAssignments ? R.string.check_new_assignments : R.string.check_new_rewards);
	    
		// Only the first footer is attached, and it is added before setAdapter, an order older
		// Android versions require for list footers.
		if(mActivityListView.getFooterViewsCount() < 1){
			mActivityListView.addFooterView(footerView);
		}
		
		int listHeight = (int) getActivity().getResources().getDimension(R.dimen.activity_row_footer);
       
        mActivityListView.setAdapter(mAdapter);
        
        // The list height counts the footer plus one fixed row height per item, and the float
        // product is truncated back to int by the compound assignment.
        listHeight += mAdapter.getCount() * getActivity().getResources().getDimension(R.dimen.activity_row_height);
        
        ViewGroup.LayoutParams paramsListView = mActivityListView.getLayoutParams();
        // Adds one divider between each pair of rows; for example, a footer of 50, 3 rows of 80
        // and a divider of 2 give 50 + 240 + 2 * 2 = 294 pixels, so every row gets room without
        // the list scrolling.
        paramsListView.height = listHeight
                + (mActivityListView.getDividerHeight() * (mAdapter.getCount() - 1));

        mActivityListView.setLayoutParams(paramsListView);
        mActivityListView.requestLayout();
    }

    /**
     * Turns a stored image id into file metadata through Utils and loads its download URL into the
     * profile view; a failed lookup shows a toast and is logged.
     */
    public void displayProfileImage(String imageId) {
    	if (!Utils.isNullOrEmpty(imageId)) {
        	// resolve the image asynchronously and show it as the profile image
    		Utils.OnResolveImageListener onResolveImageListener = new Utils.OnResolveImageListener() {
  			  @Override
  			  public void onSuccess(FileMetaData fileMeta) {
  				mImageLoader.DisplayImage(fileMeta.getDownloadURL(), ivProfileImage, true);
  			  }
  			  @Override
  			  public void onFailure(Throwable error) {
  				  Toast.makeText(getActivity().getApplicationContext(), "Profile image downloading error.", Toast.LENGTH_SHORT).show();
  				  Crashlytics.logException(error);
  			  }
  			};
  			Utils.resolveImagePath(getActivity(), imageId, onResolveImageListener);
        }
    }
    
	@Override
	public void onClick(View v) {
		
		// The shared list is emptied before every click; each tab branch then rebuilds it before
		// displayFeedList reads it.
		Global.mCollectionList = new ArrayList<ActivityAndRewardModel>();
		switch (v.getId()) {
		case R.id.user_details_btn:
	      	GoogleAnalyticsUtils.trackButtonPressNamed("Assignments/Rewards Top View");
			((MainTabActivity)getActivity()).handleOnSelectedTab(MainTabActivity.TAB_STATUS_PROFILE);
			Crashlytics.log("Assignments/Rewards Top View");
	  		break;
		case R.id.layout_assignments:
	      	GoogleAnalyticsUtils.trackButtonPressNamed("Activities Filter");
	      	isOnAssignments = true;
			handleOnAssignmentTabClicked();
			displayFeedList(Global.mCollectionList);
			Crashlytics.log("Activities Filter");
			break;
		case R.id.layout_rewards:
	      	GoogleAnalyticsUtils.trackButtonPressNamed("Rewards Filter");
	      	isOnAssignments = false;
			handleOnRewardTabClicked();
			displayFeedList(Global.mCollectionList);
			Crashlytics.log("Rewards Filter");
			break;
		}
	}

	/**
	 * The selected tab and the other tab swap the same two background colors, as in
	 * handleOnAssignmentTabClicked.
	 */
	private void handleOnRewardTabClicked() {
		constructRewardCollectionData();
		
		layoutAssignments.setBackgroundColor(Color.parseColor("#505050"));
		layoutRewards.setBackgroundColor(Color.parseColor("#4a7784"));
	}

	private void handleOnAssignmentTabClicked() {
		constructActivityCollectionData();

		layoutAssignments.setBackgroundColor(Color.parseColor("#4a7784"));
		layoutRewards.setBackgroundColor(Color.parseColor("#505050"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Non-null while an animation thread is running; it guards against starting a second thread
	 * and is cleared when the loop ends.
	 */
	private Runnable mProgressUpdater;
    public void displayUserInfo() {		
		// Does nothing until the fragment is attached and user levels are loaded, so calls made
		// earlier in the fetch chain are simply dropped.
		if (isAdded() && KinveyUser.getInstance().userLevelsAvailable()){
	    	UIUtils.hideProgressDialog();
	    	UserLevelTypeEntity currentLevel = KinveyUser.getInstance().getUserLevel(getActivity());
	    	if (mAdapter != null) {
	        	mAdapter.setCurrentLevel(currentLevel);
	    	}

			mInternLevelWheel.resetCount();
			mInternLevelWheel.setText(String.valueOf(currentLevel.getLevel()));
			mInternLevelWheel.setTextColor(currentLevel.getColor());
			mInternLevelWheel.setRimColor(currentLevel.getColor());
			mInternLevelWheel.setBarColor(currentLevel.getColor());
			mInternLevelWheel.invalidate();


			// At the top level the next-level wheel gives way to the max-level image, and the
			// wheel's parent takes the level color as its background.
			if (currentLevel.isMaxLevel()) {
				mNextLevelWheel.setVisibility(View.GONE);
				mMaxLevelImage.setVisibility(View.VISIBLE);
				mLevelProgressLevel.setText(R.string.max_level);
				mLevelProgressLevel.setTextColor(Color.WHITE);
				((View)mNextLevelWheel.getParent()).setBackgroundColor(currentLevel.getColor());
				mLevelName.setText(currentLevel.getName().toUpperCase());
				mLevelName.setVisibility(View.VISIBLE);
			} else {
				UserLevelTypeEntity nextLevel = KinveyUser.getInstance().getNextLevel(getActivity());

				mNextLevelWheel.setVisibility(View.VISIBLE);
				mMaxLevelImage.setVisibility(View.GONE);
				mLevelName.setText(R.string.intern_level);
				mLevelProgressLevel.setText(R.string.percent_next_level);
				mLevelProgressLevel.setTextColor(Color.BLACK);
				((View)mNextLevelWheel.getParent()).setBackgroundColor(Color.TRANSPARENT);

				float levelProgress = KinveyUser.getInstance().getLevelProgress(getActivity());
				Log.i(TAG, "Level progress: " + levelProgress);

				// The shown percent is capped at 99 so a rounded 100 never appears below max
				// level; for example, progress 0.996 gives 99.6, rounded to 100 and capped to 99,
				// and a target of 358.56 rounded to 359.
				int percent = Math.min(Math.round(100*levelProgress), 99);
				mCurrentProgress = Math.round(360*levelProgress);
				mNextLevelWheel.resetCount();
				mNextLevelWheel.setText(String.valueOf(percent));

				if (nextLevel != null) {
					mNextLevelWheel.setTextColor(nextLevel.getColor());
					mNextLevelWheel.setBarColor(nextLevel.getColor());
				}

				// When the wheel already shows the target it is just set; otherwise an animation
				// is started, or a running one carries on toward the new target.
				if (mCurrentProgress != mNextLevelWheel.getProgress()) {
					mPrevShownProgress = mCurrentProgress;
					// A running thread reads mCurrentProgress on each step, so a new target set
					// here is picked up without starting another thread.
					if (mProgressUpdater == null) {
						mNextLevelWheel.setProgress(0);
						mNextLevelWheel.invalidate();

						// animate the wheel up to the current progress on a background thread
						mProgressUpdater = new Runnable() {
							@Override
							public void run() {
								// Steps one unit every 10 milliseconds, so a target of 180 takes
								// about 1.8 seconds; if the target falls below the wheel's
								// progress the loop ends at once.
								while (mNextLevelWheel.getProgress() < mCurrentProgress) {
									mNextLevelWheel.incrementProgress();
									try {
										Thread.sleep(10);
									} catch (InterruptedException e) {
										e.printStackTrace();
										Crashlytics.logException(e);
										mProgressUpdater = null;
									}
								}
								mProgressUpdater = null;
							}
						};
						Thread progressThread = new Thread(mProgressUpdater);
						progressThread.start();
					}
				} else {
					mNextLevelWheel.setProgress(mCurrentProgress);
				}
			}
		}
    }
}
