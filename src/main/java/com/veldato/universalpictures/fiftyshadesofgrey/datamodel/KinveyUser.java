package com.veldato.universalpictures.fiftyshadesofgrey.datamodel;

import android.content.Context;

import com.kinvey.android.Client;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KRewardService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the current user's app-side view. Static getters read fields from the Kinvey client's
 * user, and instance methods derive rewards, badges and levels from the lists held in Global.
 */
public class KinveyUser {
	
	private String profileImageUrl;

	/** Instance of this class */
	private static volatile KinveyUser sInstance = null;

	/**
	 * Creates the shared instance on the first call. After removeInstance the next call builds a
	 * fresh object with no stored profile image URL.
	 */
	public static KinveyUser getInstance() {
		if(sInstance == null)
			sInstance = new KinveyUser();
		
		return sInstance;
	}

	public static void removeInstance() {
		sInstance = null;
	}

	/**
	 * Tell if the user is guest or not
	 * This check will be done checking if the user has email or not, as it is something that
	 * any user have
	 * @return true if it's a guest user and false otherwise
	 */
	public boolean isGuestUser() {
		String email = KinveyUser.getEmail(Global.mKinveyClient);
		// A null email returns false. Only a non-null email of 0 or 1 characters marks a guest.
		return email != null && email.length() < 2;
	}
	
	/**
	 * Public rewards are always included. A non-public reward is included only when a submitted
	 * activity's reward reference "_id" equals the reward id.
	 */
	public List<RewardEntity> getAvailableRewards (Context context) {
		List<RewardEntity> rewardList = new ArrayList<RewardEntity>();
		for (RewardEntity reward : KRewardService.getInstance(context).getCurrentObjects()) {
			if (reward.getPublicStatus()) {
				rewardList.add(reward);
			} else {
				for (ActivityEntity activity : getSubmittedActivities()) {
					if (activity.getReward() != null)
						if (reward.getId().equals(
							activity.getReward().get("_id"))) {
							rewardList.add(reward);
							// Stops after the first match so a reward shared by several activities
							// is added once.
							break;
						}
				}
			}
		}
		return rewardList;
	}

	public int getPoints() {
		Object points = Global.mKinveyClient.user().get("points");
		// Points count only when stored as BigDecimal. A missing value or any other type gives 0,
		// and intValue drops the fraction, so 12.7 gives 12.
		return points != null && points instanceof BigDecimal ? ((BigDecimal)points).intValue(): 0;
	}

	/**
	 * Both conditions must hold before level data is used.
	 */
	public boolean userLevelsAvailable() {
		return Global.mUserLevelTypeList.size() > 0 
			&& Global.mSubmissionsLoaded;
	}

	/**
	 * Prepare level progression logic
	 */
	public ArrayList<UserLevelTypeEntity> getSortedUserLevels() {
		// Sorts Global.mUserLevelTypeList in place and returns that same list, so every caller
		// sees and shares the ascending-by-level order.
		ArrayList<UserLevelTypeEntity> userLevelTypeList = Global.mUserLevelTypeList;

		Collections.sort(userLevelTypeList, new Comparator<UserLevelTypeEntity>() {
			@Override
			public int compare(UserLevelTypeEntity s1,
					UserLevelTypeEntity s2) {
				return s1.getLevel() < s2.getLevel() ? -1 : 1;
			}
		});
		return userLevelTypeList;
	}

	/**
	 * Prepare level progression logic
	 */
	public float calculateProgressTowardUserLevel(UserLevelTypeEntity nextLevel, UserLevelTypeEntity currentLevel) {
		// Returns the fraction of the way from the current threshold to the next. With current
		// 100, next 300 and 200 points, the result is 100 / 200 = 0.5. If either level is null,
		// the result is 1.
		float progressLeft = 1;

		if (nextLevel != null && currentLevel != null) {
			int difference = nextLevel.getPointsThreshold() - currentLevel.getPointsThreshold();
			float pointProgress = getPoints() - currentLevel.getPointsThreshold();

			// This is float division, so equal thresholds give NaN or Infinity instead of an
			// exception. Points below the current threshold give a negative value.
			progressLeft = pointProgress / difference;
		}

		return progressLeft;
	}

	/**
	 * With no levels loaded, returns the default level 1. Otherwise returns the level before the
	 * first one whose threshold is unmet or whose required activity is incomplete. With thresholds
	 * 0, 100 and 300, 150 points and no required activities, this is the level with threshold 100.
	 */
	public UserLevelTypeEntity getUserLevel(Context context) {
		ArrayList<UserLevelTypeEntity> userLevelSorted = getSortedUserLevels();
		
		// Trick to return default level without breaking code
		if (userLevelSorted.size() == 0) 
			return new UserLevelTypeEntity().initWithDefaultVals();
		
		// Starts at index 1 so the lowest sorted level is the floor and is never skipped.
		for (int i = 1; i < userLevelSorted.size(); i++) {
			UserLevelTypeEntity userLevel = userLevelSorted.get(i);

			int points = getPoints();
			// Higher points threshold means users is under a different level than this
			if (points < userLevel.getPointsThreshold()
					// If not enough points, check if the activity has been done
					|| userLevel.isActivityRequired(context))
				return userLevelSorted.get(i - 1);
		}

		// Every level was reached, so the highest one is the user's level.
		return userLevelSorted.get(userLevelSorted.size() - 1);
	}

	public UserLevelTypeEntity getNextLevel(Context context) {

		ArrayList<UserLevelTypeEntity> userLevelSorted = getSortedUserLevels();

		UserLevelTypeEntity currentLevel = getUserLevel(context);

		// Uses the level number as a list index, which relies on levels numbered 1..n in sorted
		// order. For levels 1, 2 and 3 at level 2, index 2 holds level 3. At the top level this
		// returns the current level, and with an empty list it returns the default level.
		return userLevelSorted.size() <= currentLevel.getLevel() ? userLevelSorted.size() > 0 ? userLevelSorted.get(currentLevel.getLevel()-1) : currentLevel : userLevelSorted.get(currentLevel.getLevel());
	}

	/**
	 * Prepare level progression bar user data
	 */
	public float getLevelProgress(Context context) {

		UserLevelTypeEntity userNextLevel = getNextLevel(context);

		// If there is no pending next level activity, progression must continue
		// to be animated
		float progressLeft = calculateProgressTowardUserLevel(userNextLevel,
				getUserLevel(context));

		// At the top level, next and current are the same, so 0 / 0 gives NaN. That fails this
		// range test, and the method falls through to 1.
		if (progressLeft < 1 && progressLeft >= 0)
			return progressLeft;

		// Returns 0.99 instead of 1 while the next level still needs an activity, so the bar stays
		// short of full.
		return 1 - (userNextLevel != null && userNextLevel.isActivityRequired(context) ? 0.01f : 0);
	}

	/**
	 * Joins submissions to activities by id, ignoring case. Submissions with no activity are
	 * skipped. An activity submitted twice appears twice.
	 */
	public ArrayList<ActivityEntity> getSubmittedActivities() {
		ArrayList<ActivityEntity> activities = new ArrayList<ActivityEntity>();
		
		// Get submitted activities
		for (ActivitySubmissionEntity submission : Global.mActivitySubmissionList) {
			for (ActivityEntity activity : Global.mActivityList) {
				if (submission.getActivity() != null) {
					if (submission.getActivity().getId().equalsIgnoreCase(activity.getId())) {
						activities.add(activity);
					}
				}
			}
		}
		return activities;
	}

	/**
	 * A badge counts as earned when any submitted activity's badge "_id" equals its id. The break
	 * adds each badge once, and the result keeps the order of Global.mBadgeList.
	 */
	public List<BadgeEntity> getEarnedBadges() {
		List<BadgeEntity> badges = new ArrayList<BadgeEntity>();
		
		for (BadgeEntity badge : Global.mBadgeList) {
			for (ActivityEntity activity : getSubmittedActivities()) {
				if (activity.getBadge() != null) {
					Object id = activity.getBadge().get("_id");
					if (badge.getId().equals(id)) {
						badges.add(badge);
						break;
					}
				}
			}
		}
		
		return badges;
	}
	
	/**
	 * Stores the URL of the profile picture
	 * @param profileImageUrl
	 */
	public void setImageUrl(String profileImageUrl) {
		this.profileImageUrl = profileImageUrl;
	}
	
	public String getProfileImageUrl() {
		return this.profileImageUrl;
	}

	/**
	 * These field getters return null when the field is absent. A stored value that is not a
	 * String throws ClassCastException.
	 */
	public static String getFacebookUserId(Client kinveyClient) {
		return (String) kinveyClient.user().get("facebook_user_id");
	}

	public static String getTwitterUserId(Client kinveyClient) {
		return (String) kinveyClient.user().get("twitter_user_id");
	}
	
	public static String getInstagramUserId(Client kinveyClient) {
		return (String) kinveyClient.user().get("instagram_user_id");
	}
	
	public static String getFoursquareUserId(Client kinveyClient) {
		return (String) kinveyClient.user().get("foursquare_user_id");
	}
	
	public static String getGooglePlusUserId(Client kinveyClient) {
		return (String) kinveyClient.user().get("googleplus_user_id");
	}
	
	/**
	 * This method returns the current user's name.
	 */
	public static String getUserName(Client kinveyClient) {
		return kinveyClient.user().getUsername();
	}
	
	/**
	 * This method returns the current user's email.
	 */
	public static String getEmail(Client kinveyClient) {
		return (String) kinveyClient.user().get("email");
	}
	
	/**
	 * This method returns the current user's first name.
	 */
	public static String getFirstName(Client kinveyClient) {
		return (String) kinveyClient.user().get("first_name");
	}

	/**
	 * This method returns the current user's last name.
	 */
	public static String getLastName(Client kinveyClient) {
		return (String) kinveyClient.user().get("last_name");
	}

	/**
	 * This method returns the current user's date of birth.
	 */
	public static String getDateOfBirth(Client kinveyClient) {
		return (String) kinveyClient.user().get("DOB");
	}

	/**
	 * This method returns the current user's phone number.
	 */
	public static String getPhone(Client kinveyClient) {
		return (String) kinveyClient.user().get("phone");
	}
	
	/**
	 * This method returns the current user's address.
	 */	
	public static String getAddress(Client kinveyClient) {
		return (String) kinveyClient.user().get("street_address");
	}
	
	/**
	 * This method returns the current user's city.
	 */
	public static String getCity(Client kinveyClient) {
		return (String) kinveyClient.user().get("city");
	}
	
	/**
	 * This method returns the current user's state.
	 */
	public static String getState(Client kinveyClient) {
		return (String) kinveyClient.user().get("state");
	}
	
	/**
	 * This method returns the current user's zip code.
	 */
	public static String getZipCode(Client kinveyClient) {
		return (String) kinveyClient.user().get("zipcode");
	}
}
