/*
 * Backs a list that mixes activity and reward entries, deciding for each row whether it is locked
 * and drawing its title, image, level tint and icons. getView works out each row's lock state and
 * stores it, with the row's position, in a ViewHolder kept as the row's tag. The adapter itself is
 * every row's click listener, and onClick reads that tag to either show a locked alert or open a
 * detail fragment inside the parent fragment. Items with no image URL but an image id have the id
 * resolved asynchronously. The resolved URL is cached on the item, so later redraws load it
 * directly. setData and setCurrentLevel change the shared list and level and trigger a redraw.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.activityfeed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.kinvey.android.Client;
import com.kinvey.java.model.FileMetaData;
import com.kinvey.java.model.KinveyReference;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.AlertFragmentHelper;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivityAndRewardModel;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivityEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.UserLevelTypeEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.imageasync.ImageLoader;
import com.veldato.universalpictures.fiftyshadesofgrey.landing.TourActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ActivityFeedListAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Computed once in the constructor, so guest status stays fixed for the adapter's lifetime.
	 */
	private final boolean isGuestUser;

	/**
	 * Never null after construction; when the caller passes a list, the adapter keeps that same
	 * object, so setData also changes the caller's list.
	 */
	private List<ActivityAndRewardModel> mDisplayList = null;
	private LayoutInflater mInflater;
	/**
	 * Container id that the detail fragments replace in the parent's child fragment manager; row
	 * layout inflation does not use it.
	 */
	private int mLayoutId;
	private ImageLoader mImageLoader;
	Fragment mParent;
	/**
	 * Null means no level is known yet, which locks every activity that has a required level.
	 */
	private UserLevelTypeEntity mCurrentLevel;
	private Client mKinveyClient;

	public ActivityFeedListAdapter(Fragment parent,
			List<ActivityAndRewardModel> list, int resId, Client kinveyClient) {
		super();
		mParent = parent;
		this.mLayoutId = resId;
		this.mDisplayList = list == null ? new ArrayList<ActivityAndRewardModel>(): list;
		// Inflater and image loader come from the static MainTabActivity.instance, so that
		// activity must exist before the adapter is built.
		this.mInflater = LayoutInflater.from(MainTabActivity.instance);
		this.mImageLoader = ImageLoader.getInstance(MainTabActivity.instance);
		this.mKinveyClient = kinveyClient;
		// Must run after mParent is assigned, because the helper reads mParent rather than its
		// argument.
		this.isGuestUser = isGuestUser(parent);
	}
	
	
	/**
	 * Refills the existing list in place rather than swapping the reference; a null argument
	 * throws from addAll.
	 */
	public void setData(List<ActivityAndRewardModel> displayList) {
		mDisplayList.clear();
		mDisplayList.addAll(displayList);
		notifyDataSetChanged();
	}
	/**
	 * Sets the current level and refreshes the list when the level changes.
	 * 
	 * @param theCurrentLevel
	 *            The current level entity containing the level's information.
	 */
	public void setCurrentLevel(UserLevelTypeEntity theCurrentLevel) {
		// A null level is ignored. A level with the same id as the current one replaces it without
		// a redraw, because lock states depend only on the level number of that id. A different
		// id, or the first level set, triggers a redraw.
		if(theCurrentLevel != null){
			if((mCurrentLevel != null) && (TextUtils.equals(mCurrentLevel.getId(),theCurrentLevel.getId()))){
				mCurrentLevel = theCurrentLevel;
			} else {
				mCurrentLevel = theCurrentLevel;
				notifyDataSetChanged();
			}
		}
	}
	
	
	
	/**
	 * Returns false when there is no parent fragment, so a parentless adapter treats the user as
	 * registered.
	 */
	private boolean isGuestUser(Fragment parent){
		if(parent != null){
		//--check if this is in guest mode
			return Utils.isGuestUser(mParent.getActivity());
		} 
		return false;
		
	}
	@Override
	public int getCount() {
		return mDisplayList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDisplayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Starts out locked. An activity stays locked for a guest unless it is public. Otherwise it is
	 * locked only when it has a required level and that level exceeds the current one (or no
	 * current level is known). A reward is locked only for a guest when it is not public.
	 */
	private boolean shouldLockItemPosition(int position){
		boolean shouldLockItem = true;
		ActivityAndRewardModel thisItem = mDisplayList.get(position);
		if(thisItem.activity != null){
			if (isGuestUser == false || thisItem.activity.getPublicStatus() == true) {
				int thisActivityRequiredLevel = 0;
				KinveyReference requiredLevel = thisItem.getActivity()
						.getRequiredLevel();
				
				// The level is read from the resolved reference's "level" field. If the field is
				// missing or not a number, parsing fails and the level falls back to 0.
				try{
					thisActivityRequiredLevel = requiredLevel != null ? Integer
							.parseInt(requiredLevel.getResolvedObject()
									.get("level")
									.toString()) : 0;
				} catch (Exception e){
					thisActivityRequiredLevel = 0;
				}
				
				// Example: required level "3" with current level 2 gives 3 > 2, so the item is
				// locked; with current level 3 it is unlocked. A level that failed to parse (0)
				// still locks when no current level is known.
				shouldLockItem = requiredLevel != null
						&& (mCurrentLevel == null || thisActivityRequiredLevel > mCurrentLevel
								.getLevel());
			}
		} else {
			// Rewards have no level check; only guest status and public status matter.
			if (isGuestUser == false || thisItem.reward.getPublicStatus() == true) {
				shouldLockItem = false;	
			} 
		}
		
		return shouldLockItem;
	}
	
	/**
	 * The positive button opens TourActivity with the display_join_ranks flag and finishes the
	 * current activity, so the user leaves the feed to register.
	 */
	private void showLockedAlertDialogWithRegisterOption(){
		AlertFragmentHelper.OnPromptDialogListener listener = new AlertFragmentHelper.OnPromptDialogListener(){

			@Override
			public void doPositiveClick(int dialog_id) {
					Activity activity = mParent.getActivity();
					Intent regIntent = new Intent(mParent.getActivity(),TourActivity.class);
					regIntent.putExtra("display_join_ranks", true);
					activity.startActivity(regIntent);
					activity.finish();
			}

			@Override
			public void doNegativeClick(int dialog_id) {}
			
		};
		( new AlertFragmentHelper.Builder(mParent.getActivity().getSupportFragmentManager(),R.string.guest_user_assignment_locked_message,R.string.locked_title))
		.promptDialogListener(listener)
		.positiveButton(R.string.register_button)
		.negativeButton(R.string.dismiss_button)
		.build()
		.show();
	}
	
	/**
	 * Default message used for locked rewards.
	 */
	private void showSimpleLockedAlertDialog(){
		showSimpleLockedAlertDialog(mParent.getString(R.string.guest_user_reward_locked_message));
	}
	private void showSimpleLockedAlertDialog(String message){
		( new AlertFragmentHelper.Builder(mParent.getActivity().getSupportFragmentManager(),message,mParent.getString(R.string.locked_title)))
		.neutralButton(R.string.dismiss_button)
		.build()
		.show();
	}
	@Override
	public View getView(
			final int position, 
			View view, 
			final ViewGroup parent) {

		ViewHolder viewHolder;

		// Row views are inflated once and their children cached in the holder. Recycled rows reuse
		// the holder, so every visual property must be reset on each call.
		if (view == null) {
			view = mInflater.inflate(
					R.layout.list_activityrow,
					parent,
					false);
			viewHolder = new ViewHolder();
			viewHolder.titleTextView = (TextView) view
					.findViewById(R.id.tv_activity_title);
			viewHolder.activityImageView = (ImageView) view
					.findViewById(R.id.iv_activity_image);
			viewHolder.newIconTextView = (TextView) view
					.findViewById(R.id.tv_new_activity);
			viewHolder.leftIconImageView = (ImageView) view
					.findViewById(R.id.iv_checkicon);
			viewHolder.centerIconImageView = (ImageView) view
					.findViewById(R.id.iv_centericon);
			viewHolder.rightIconImageView = (ImageView) view
					.findViewById(R.id.iv_righticon);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// The position and lock state are stored on the holder so onClick and the async image
		// callback know which item this row currently shows.
		viewHolder.position = position;
		boolean shouldLockItem = shouldLockItemPosition(position);
		viewHolder.shouldLockItemOnClick = shouldLockItem;
		view.setOnClickListener(this);


		ActivityAndRewardModel listItem = mDisplayList
				.get(position);
		// Reward rows: the tint, check mark and new badge that an activity row might have left
		// behind are cleared.
		if (listItem.activity == null) {
			// A recycled row may still show an activity's tint, check mark or new badge.
			view.setBackgroundColor(Color.TRANSPARENT);
			viewHolder.leftIconImageView.setVisibility(View.GONE);
			viewHolder.newIconTextView.setVisibility(View.GONE);
			viewHolder.titleTextView.setText(listItem.reward.getTitle());
			// A known URL is loaded directly; otherwise the image id is resolved, and the
			// resulting URL is cached on the item.
			if(mDisplayList.get(position).reward.getImageUrl() != null){
				mImageLoader.DisplayImage(mDisplayList.get(position).reward.getImageUrl(), viewHolder.activityImageView, true);
			} else {
				displayImage(listItem.reward.getImageId(), viewHolder.activityImageView,position);
			}
			// Public rewards get the star icon and the rest get the diamond icon.
			if (listItem.reward.getPublicStatus() == true) {
				viewHolder.centerIconImageView
						.setBackgroundResource(R.drawable.circle_star);
			} else {
				viewHolder.centerIconImageView
						.setBackgroundResource(R.drawable.diamond_icon);
			}
			viewHolder.rightIconImageView.setVisibility(shouldLockItem ? View.VISIBLE : View.GONE);
		} else {
			ActivityEntity activity = mDisplayList.get(position).activity;
			if(activity.getRequiredLevel() != null){
				// The tint comes from the required level's color; a color value of 0 is treated as
				// having no color, giving a transparent background.
				int color = UserLevelTypeEntity.getColor(activity.getRequiredLevel().getResolvedObject().get("color_hexvalue"));
				if(color != 0){
					// The mask keeps RGB and caps alpha at 0x27 (39/255, about 15%); for example
					// 0xFFCC0000 becomes 0x27CC0000.
					view.setBackgroundColor(color & 0x27ffffff); //set ~15% alpha
				} else {
					view.setBackgroundColor(Color.TRANSPARENT);
				}
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
			viewHolder.titleTextView.setText(listItem.activity.getTitle());
			if(activity.getImageUrl() != null){
				mImageLoader.DisplayImage(activity.getImageUrl(), viewHolder.activityImageView, true);
			} else {
				displayImage(listItem.activity.getImageId(), viewHolder.activityImageView,position);
			}
			
			// Badge, check, lock and type icons are updated only when the activity type has a
			// name.
			String activityTypeName = (String) listItem.activity
					.getActivityType().getResolvedObject().get("name");
			if (activityTypeName != null) {

				//--if the activity has not been submitted.
				boolean hasBeenSubmitted = false;
				// If the submission check throws, the error is logged with the activity's JSON and
				// the activity is treated as not submitted. If serializing the activity also
				// fails, that IOException is logged instead.
				try {
					hasBeenSubmitted = listItem.activity.isSubmitted(mParent.getActivity());
				} catch (Exception e) {
					e.printStackTrace();
					try {
						Crashlytics.logException(new Exception(listItem.activity.toPrettyString(),e));
					} catch (IOException e1) {
						e.printStackTrace();
						Crashlytics.logException(e1);
					}
				}
				
				// The new badge shows for an unsubmitted activity whose sunrise date is less than
				// 7 days (604,800,000 ms) ago. Example: a sunrise 3 days ago shows it. A future
				// sunrise gives a negative difference, which also shows it.
				viewHolder.newIconTextView.setVisibility((hasBeenSubmitted == false && System
						.currentTimeMillis()
						- listItem.activity
								.getSunRiseDate().getTime() < 7L * 24L * 60L * 60L * 1000L) ? View.VISIBLE  : View.GONE);
				
				// --if activity has been submitted and the activity was not
				// locked
				viewHolder.leftIconImageView
						.setVisibility(View.GONE);
				// The check mark is hidden first. A locked row shows the lock icon; an unlocked
				// row shows the check only if the activity was submitted.
				if(shouldLockItem){
						viewHolder.rightIconImageView
						.setVisibility(View.VISIBLE);
				} else {
					viewHolder.rightIconImageView.setVisibility(View.GONE);
					if( hasBeenSubmitted == true){
						viewHolder.leftIconImageView
								.setBackgroundResource(R.drawable.circle_check_blue);
						viewHolder.leftIconImageView
								.setVisibility(View.VISIBLE);
					}
				}

				// The type name is matched case-insensitively to a center icon, and several types
				// share the same icon.
				if (activityTypeName.equalsIgnoreCase("InstagramWithHashtag")) {
					viewHolder.centerIconImageView
							.setBackgroundResource(R.drawable.square_camera);
				} else if (activityTypeName.equalsIgnoreCase("PhotoShare")) {
					viewHolder.centerIconImageView
							.setBackgroundResource(R.drawable.square_camera);
				} else if (activityTypeName.equalsIgnoreCase("MultipleChoice")) {
					viewHolder.centerIconImageView
							.setBackgroundResource(R.drawable.square_pencil_paper);
				} else if (activityTypeName
						.equalsIgnoreCase("TweetWithHashtag")) {
					viewHolder.centerIconImageView
							.setBackgroundResource(R.drawable.square_bullhorn);
				} else if (activityTypeName.equalsIgnoreCase("ShareContent")) {
					viewHolder.centerIconImageView
							.setBackgroundResource(R.drawable.square_bullhorn);
				} else if (activityTypeName.equalsIgnoreCase("CheckIn")) {
					viewHolder.centerIconImageView
							.setBackgroundResource(R.drawable.square_location_marker);
				} else if (activityTypeName.equalsIgnoreCase("OpenURL")) {
					viewHolder.centerIconImageView
							.setBackgroundResource(R.drawable.square_pencil_paper);
				} else if (activityTypeName.equalsIgnoreCase("SubmitURL")) {
					viewHolder.centerIconImageView
							.setBackgroundResource(R.drawable.square_pencil_paper);
				} else if (activityTypeName.equalsIgnoreCase("UpdateStatus")) {
					viewHolder.centerIconImageView
							.setBackgroundResource(R.drawable.square_bullhorn);
				} else if (activityTypeName.equalsIgnoreCase("GroupTweet")) {
					viewHolder.centerIconImageView
							.setBackgroundResource(R.drawable.square_bullhorn);
				} else if (activityTypeName.equalsIgnoreCase("Sign")) {
					viewHolder.centerIconImageView
							.setBackgroundResource(R.drawable.square_pencil_paper);
				} else if (activityTypeName
						.equalsIgnoreCase("SetProfilePicture")) {
					viewHolder.centerIconImageView
							.setBackgroundResource(R.drawable.square_camera);
				} else if (activityTypeName.equalsIgnoreCase("RecruitFriends")) {
					viewHolder.centerIconImageView
							.setBackgroundResource(R.drawable.square_bullhorn);
				} else if (activityTypeName.equalsIgnoreCase("Facebook")) {
					viewHolder.centerIconImageView
							.setBackgroundResource(R.drawable.square_bullhorn);
				} else if (activityTypeName.equalsIgnoreCase("ShareIDCard")) {
					viewHolder.centerIconImageView
							.setBackgroundResource(R.drawable.square_bullhorn);
				} else if (activityTypeName.equalsIgnoreCase("EnterCode")) {
					viewHolder.centerIconImageView
							.setBackgroundResource(R.drawable.square_enter_code);
				}

			}
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		// The tag is the ViewHolder that getView attached, so its position and lock state reflect
		// the last time the row was drawn.
		ViewHolder viewHolder = (ViewHolder)v.getTag();
		if(viewHolder != null){
			// A locked activity with a required level shows a message naming that level. A locked
			// activity without one can only be a guest's non-public item, so it offers
			// registration. A locked reward shows the simple reward message.
			if(viewHolder.shouldLockItemOnClick){
				if(itemIsActivity(viewHolder.position)){
					if(mDisplayList.get(viewHolder.position).activity.getRequiredLevel() != null){
						showSimpleLockedAlertDialog(mParent.getString(R.string.error_specified_level_is_required,mDisplayList.get(viewHolder.position).activity.getRequiredLevel().getResolvedObject().get("level").toString()));
					} else {
						showLockedAlertDialogWithRegisterOption();
					}
				} else {
					showSimpleLockedAlertDialog();
				}
			} else {
				if(itemIsActivity(viewHolder.position)){
					goActivityDetailFragment(viewHolder.position);
				} else {
					goRewardDetailFragment(viewHolder.position);
				}
			}
		}
	}
	
	private boolean itemIsActivity(int position){
		return mDisplayList.get(position).activity != null;
	}
	
	/**
	 * Passes the whole model under "Activity" and replaces mLayoutId's content, adding a
	 * back-stack entry so that back returns to the list. commitAllowingStateLoss lets the commit
	 * run even after state is saved, at the risk of the transaction being lost on restore.
	 */
	public void goActivityDetailFragment(int index) {
		Fragment nextFragment = new ActivityDetailFragment();
		Bundle bundle = new Bundle();
		ActivityAndRewardModel item = mDisplayList
				.get(index);
		bundle.putSerializable("Activity", item);
		nextFragment.setArguments(bundle);
		mParent
				.getChildFragmentManager()
				.beginTransaction()
				.replace(mLayoutId, nextFragment)
				.addToBackStack("ActivityDetailFragment")
				.commitAllowingStateLoss();
	}
	
	/**
	 * Unlike the activity screen, this one receives only the reward object, under "Reward".
	 */
	public void goRewardDetailFragment(int index) {
		Fragment nextFragment = new RewardDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("Reward", mDisplayList.get(index).reward);
		nextFragment.setArguments(bundle);
		mParent
				.getChildFragmentManager()
				.beginTransaction()
				.replace(mLayoutId, nextFragment)
				.addToBackStack("RewardDetailFragment")
				.commitAllowingStateLoss();
	}
	
	/**
	 * A null or empty id does nothing, so the image view keeps whatever it last showed. Exceptions
	 * thrown while starting the resolution are logged, not rethrown.
	 */
	public void displayImage(String imageId, final ImageView imgView, final int position) {
		if ((imageId != null) &&(imageId.length() > 0)) {
			// load image
			try {
				Utils.resolveImagePath(mParent.getActivity(), imageId,
						new Utils.OnResolveImageListener() {

							@Override
							public void onSuccess(FileMetaData fileMeta) {
								Log.i("fiftyshadesofgrey", fileMeta.getDownloadURL());
								// The callback arrives asynchronously, and the list may have
								// shrunk by then. Positions past the end are skipped, and the image
								// is shown only if the row view still holds this position.
								if(position < mDisplayList.size()){
									if(mDisplayList.get(position).activity != null){
										mDisplayList.get(position).activity.setImageUrl(fileMeta.getDownloadURL());
									} else {
										mDisplayList.get(position).reward.setImageUrl(fileMeta.getDownloadURL());
									}
									// This relies on the image view's direct parent being the row
									// view tagged with the ViewHolder.
									if (((ViewHolder) ((View) imgView.getParent()).getTag()).position == position)
										mImageLoader.DisplayImage(fileMeta.getDownloadURL(), imgView,
												true);
								}
							}

							@Override
							public void onFailure(Throwable th) {
								// On failure the error is only logged, and the row keeps its
								// previous image.
								Crashlytics.logException(th);
							}
						});
			} catch (Exception ex) {
				ex.printStackTrace();
				Crashlytics.logException(ex);
			}

		}
	}
	
	/**
	 * Per-row cache of child views, together with the position and lock state from the last
	 * getView call for that row.
	 */
	public static class ViewHolder{
		/**
		 * Changes whenever the row is recycled; the async image callback compares against it to
		 * avoid drawing into a reused row.
		 */
		int position;
		boolean shouldLockItemOnClick;
		TextView titleTextView;
		ImageView activityImageView;
		TextView newIconTextView;
		ImageView leftIconImageView;
		ImageView centerIconImageView;
		ImageView rightIconImageView;
	}
}
