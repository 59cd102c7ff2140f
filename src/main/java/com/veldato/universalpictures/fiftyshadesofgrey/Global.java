/*
 * Holds process-wide constants and shared mutable state for the app: preference and extra keys,
 * GA_ labels, request codes, type and status strings, date patterns and age thresholds. Public
 * static lists and flags act as an in-memory store that any class can read or replace. They live
 * as long as the process and start with empty lists and both flags false. The one method decides
 * from build properties, the installing store and a string resource whether the device counts as a
 * Kindle Fire.
 */
package com.veldato.universalpictures.fiftyshadesofgrey;

import android.app.Application;
import android.os.Build;

import com.kinvey.android.Client;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivityAndRewardModel;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivityEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivitySubmissionEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.BadgeEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.FlaggedSocialFeedEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.RewardEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.UserLevelTypeEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.imageasync.FileCache;

import java.util.ArrayList;

public class Global {

	public static final String APP_PACKAGE = "com.veldato.universalpictures.fiftyshadesofgrey";

	public static final String GA_EVENT_CATEGORY_SYSTEM_ACTION = "system_action";
	public static final String GA_EVENT_CATEGORY_INFORMATION_ACTION = "information_action";
	public static final String GA_EVENT_CATEGORY_UI_ACTION = "ui_action";
	public static final String GA_ACTION_TYPE_AUTOMATIC_ACTION = "automatic_event";
	public static final String GA_ACTION_TYPE_INFORMATION_EVENT = "information_event";
	public static final String GA_ACTION_TYPE_BUTTON_PRESS = "button_press";

	/**
	 * Keys are plain strings, so two constants sharing a value would name the same stored entry or
	 * extra; a new key needs a value not already used here.
	 */
	public static final String SHARED_PREFERENCES = "preferences";
	public static final String WELCOME_SHOWED_LIST = "welcome_showed_list";
	public static final String EXTRA_DISPLAY_JOIN_RANKS = "display_join_ranks";
	public static final String EXTRA_JUST_REGISTERED = "just_registered";
	public static final String EXTRA_MESSAGE_SELECTED = "message_selected";
	public static final String EXTRA_PREVIOUS_SELECTED_TAB = "previous_selected_tab";
	public static final String EXTRA_IS_GUEST_USER = "is_guest_user";
	public static final String UNLINKED_KEY = "unlinked";
	public static final String USER_BANNED = "user_banned";
	public static final String USER_DATE_OF_BIRTH = "DOB";
	public static final String SHARE_CARD_ID_KEY = "share_card_id";
	public static final String EXTRA_MAIL_HAS_BEEN_VISITED = "mail_has_been_visited";
	public static final String AVATAR_URI = "avatar_uri";

	/**
	 * Codes run 100 through 114 plus 125, each distinct, so a handler comparing an incoming code
	 * against these constants can tell the flows apart; a new code must avoid all of these values.
	 */
	public static final int TAB_REQ_CAMERA_IMAGE = 100;
	public static final int ASSIGNMENT_SHOW_YOUR_STYLE_CODE = 101;
	public static final int ASSIGNMENT_SENT_EMAIL_CODE = 102;
	public static final int ASSIGNMENT_TWEET_SENT_CODE = 103;
	public static final int ASSIGNMENT_TAKE_SELFIE_CODE = 104;
	public static final int REWARD_SHARE_CODE = 105;
	public static final int ID_CARD_SHARE_CODE = 106;
	public static final int SOCIAL_FEED_SHARE_CODE = 107;
	public static final int ASSIGNMENT_HALLOWEEN_CODE = 108;
	public static final int ASSIGNMENT_CHARLIE_TANGO_CODE = 109;
	public static final int ASSIGNMENT_SHARE_INSPIRATION_CODE = 110;
	public static final int ASSIGNMENT_WAKE_UP_WITH_GREY_CODE = 111;
	public static final int BADGE_SHARE_CODE = 112;
	public static final int EDIT_USER_PROFILE_TAKE_PICTURE = 113;
	public static final int ASSIGNMENT_GO_ON_COFFEE_RUN_CODE = 114;
	public static final int ASSIGNMENT_FACEBOOK_SENT_CODE = 125;

	/**
	 * Submission status, reward type and activity type values are case-sensitive literals, so
	 * String.equals with "Completed" would not match ACTIVITYSUBMISSION_STATUSCOMPLETED.
	 */
	public static final String ACTIVITYSUBMISSION_STATUSSUBMITTED = "submitted";
	public static final String ACTIVITYSUBMISSION_STATUSCOMPLETED = "completed";
	public static final String ACTIVITYSUBMISSION_STATUSVERIFIED = "verified";
	public static final String USER_LEVEL_TYPES_TABLE = "NewUserLevelType";

	public static final String REWARD_TYPE_IMAGE = "Image";
	public static final String REWARD_TYPE_AUDIO = "Audio";
	public static final String REWARD_TYPE_VIDEO = "Video";
	public static final String REWARD_TYPE_AD_GREETZ = "AdGreetz";
	public static final String REWARD_TYPE_URL = "URL";

	public static final String ACTIVITY_TYPE_RECRUIT_FRIENDS = "RecruitFriends";
	public static final String ACTIVITY_TYPE_UPDATE_STATUS = "UpdateStatus";
	public static final String ACTIVITY_TYPE_TWEET_WITH_HASHTAG = "TweetWithHashtag";
	public static final String ACTIVITY_TYPE_SHARE_ID_CARD = "ShareIDCard";
	public static final String ACTIVITY_TYPE_OPEN_URL = "OpenURL";
	public static final String ACTIVITY_TYPE_GROUP_TWEET = "GroupTweet";
	public static final String ACTIVITY_TYPE_ENTER_CODE = "EnterCode";
	public static final String ACTIVITY_TYPE_MULTIPLE_CHOICE = "MultipleChoice";
	public static final String ACTIVITY_TYPE_PHOTO_SHARE = "PhotoShare";
	public static final String ACTIVITY_TYPE_SUBMIT_URL = "SubmitURL";
	public static final String ACTIVITY_TYPE_INSTAGRAM_WITH_HASHTAG = "InstagramWithHashtag";
	public static final String ACTIVITY_TYPE_SIGN = "Sign";
	public static final String ACTIVITY_TYPE_FACEBOOK = "Facebook";
	public static final String ACTIVITY_TYPE_CHECK_IN = "CheckIn";
	public static final String ACTIVITY_TYPE_SHARE_CONTENT = "ShareContent";
	public static final String ACTIVITY_TYPE_SET_PROFILE_PICTURE = "SetProfilePicture";

	public static final String USER_PROFILE_IMAGE = "user_profile_image";
	public static final String USER_ADDRESS = "street_address";
	public static final String USER_CITY = "city";
	public static final String USER_STATE = "state";
	public static final String USER_ZIP_CODE = "zipcode";
	public static final String USER_EMAIL = "email";
	public static final String USER_FIRSTNAME = "first_name";
	public static final String USER_LASTNAME = "last_name";
	public static final String USER_PHONE = "phone";
	public static final String USER_SMS_ALLOWED = "sms_allowed";
	public static final String SP_AGE = "age";
	public static final String USER_RECEIVE_TEXT_AND_GIFTS = "receive_text_and_gifts";
	public static final String USER_POINTS = "points";
	public static final String SHOULD_SHOW_LINK_YOUR_ACCOUNT_MESSAGE = "should_show_link_account_message";
	public static final String GCM_REGISTRATION_ID = "gcmRegistrationId";
	public static final String APP_FIRST_RUN = "app_first_run";

	public static final String USER_FACEBOOK_USERID = "facebook_user_id";
	public static final String USER_TWITTER_USERID = "twitter_user_id";
	public static final String USER_TWITTER_USERNAME = "twitter_user_name";
	public static final String USER_FOURSQUARE_USERID = "foursquare_user_id";
	public static final String USER_GOOGLEPLUS_USERID = "googleplus_user_id";
	public static final String USER_INSTAGRAM_USERID = "instagram_user_id";

	/**
	 * The first pattern is a four-digit year, two-digit month and two-digit day separated by
	 * slashes; the alternative uses an abbreviated month name, which depends on the formatter's
	 * locale.
	 */
	public static final String DOB_FORMAT = "yyyy/MM/dd";
	public static final String DOB_FORMAT_ALT = "MMM dd, yyyy";

	public static final String APP_SETTINGS_TERMS = "appSettingsTerms";
	public static final String APP_SETTINGS_PRIVACY = "appSettingsPrivacy";
	public static final String APP_SETTINGS_CONTACT = "appSettingsContact";
	public static final String APP_SETTINGS_CONTACT_SHORT = "appSettingsContactShort";
	public static final String APP_SETTINGS_RATE = "appSettingRateUrl";
	public static final String APP_SETTINGS_FAQ = "appSettingFqaUrl";
	public static final String APP_SETTINGS_AD_TRACKING = "appSettingsADTracking";

	/**
	 * Ages in whole years; the second is higher, so any age meeting it also meets MINIMAL_AGE.
	 */
	public static final int MINIMAL_AGE = 14;
	public static final int MINIMAL_AGE_TO_RECEIVE_EMAILS = 17;

	/**
	 * Being static and public, these flags keep whatever value was last written for as long as the
	 * process lives; nothing in this class resets them.
	 */
	public static boolean mIsDataLoaded = false;
	public static boolean mSubmissionsLoaded = false;
	/**
	 * The lists are created empty at class load, so readers see an empty list rather than null
	 * until something fills them; they are non-final, so a caller may replace a whole list, and
	 * any holder of the old reference keeps the old contents.
	 */
	public static ArrayList<ActivityEntity> mActivityList = new ArrayList<ActivityEntity>();
	public static ArrayList<ActivitySubmissionEntity> mActivitySubmissionList = new ArrayList<ActivitySubmissionEntity>();
	public static ArrayList<RewardEntity> mRewardList = new ArrayList<RewardEntity>();
	public static ArrayList<ActivityAndRewardModel> mCollectionList = new ArrayList<ActivityAndRewardModel>();
	public static ArrayList<UserLevelTypeEntity> mUserLevelTypeList = new ArrayList<UserLevelTypeEntity>();
	public static ArrayList<BadgeEntity> mBadgeList = new ArrayList<BadgeEntity>();
	public static ArrayList<FlaggedSocialFeedEntity> mFlaggedFeedsList = new ArrayList<FlaggedSocialFeedEntity>();
	/**
	 * These have no initializer, so both start null and must be assigned before use.
	 */
	public static Client mKinveyClient;
	public static FileCache mFileCache;

	/**
	 * Returns true if any of three checks passes: a matching manufacturer and model, an install
	 * from one particular store, or the supported_devices string resource reading kindle in any
	 * case.
	 */
	public static boolean isKindleFire(Application application) {
		boolean isKindleFire = false;

		// The package manager can return null when the installer is unknown, and the check below
		// guards against that.
		String installerPackageName = application.getPackageManager()
				.getInstallerPackageName(application.getPackageName());
		boolean installedFromAmazonAppStore = installerPackageName != null
				&& installerPackageName.equalsIgnoreCase("com.amazon.venezia");

		// Because && binds tighter than ||, the manufacturer test pairs only with the model tests.
		// A matching manufacturer with model KFABC gives true. A matching manufacturer with
		// another model falls through to the store and resource checks. An install from that store
		// gives true on any manufacturer. Putting the literal first in the resource check means a
		// null string yields false instead of throwing.
		if (Build.MANUFACTURER.equals("Amazon")
				&& (Build.MODEL.equals("Kindle Fire") || (Build.MODEL
						.startsWith("KF"))) || installedFromAmazonAppStore
				|| "kindle".equalsIgnoreCase(application.getResources()
						.getString(R.string.supported_devices))) {
			isKindleFire = true;
		}
		return isKindleFire;

	}

}
