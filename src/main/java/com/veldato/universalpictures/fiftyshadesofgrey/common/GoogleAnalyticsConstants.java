/*
 * Defines the string labels for the app's analytics. Screen names go with screen-view hits, and
 * the other groups go with events. Some values are format patterns with %s placeholders that must
 * be filled with String.format before sending. The value strings, not the field names, are what a
 * tracker receives, so changing a value changes what reports show.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.common;

/**
 * Fields in an interface are implicitly public static final, so they can be read through the
 * interface name or inherited by implementing it.
 */
public interface GoogleAnalyticsConstants {
    // region Screens
    public static final String SCREEN_LOGIN_SCREEN = "Login Screen";
    /**
     * When any of these is passed to GoogleAnalyticsUtils.trackScreenNamed, the text becomes the
     * tracker's screen name.
     */
    public static final String SCREEN_REGISTRATION_SCREEN_ONE = "Registration Screen One";
    public static final String SCREEN_REGISTRATION_SCREEN_TWO = "Registration Screen Two";
    public static final String SCREEN_SOCIAL_ACCOUNTS_LIST = "Social Accounts List";
    public static final String SCREEN_CAMERA_TAB = "Camera Tab";
    public static final String SCREEN_EARNED_BADGES = "Earned Badges";
    public static final String SCREEN_AVAILABLE_ASSIGNMENTS = "Available Assignments";
    public static final String SCREEN_COMPLETED_ASSIGNMENTS = "Completed Assignments";
    public static final String SCREEN_BADGE_DETAIL = "Badge Detail";
    public static final String SCREEN_ASSIGNMENT_DETAIL = "Assignment Detail";
    public static final String SCREEN_REWARD_DETAIL = "Reward Detail";
    public static final String SCREEN_MESSAGE_DETAIL = "Message Detail";
    public static final String SCREEN_ASSIGNMENT_REWARDS = "Assignments and Rewards";
    public static final String SCREEN_SOCIAL_FEED = "Social Feed";
    public static final String SCREEN_USER_PROFILE = "User Profile";
    public static final String SCREEN_WEB_VIEW = "Web View";
    public static final String SCREEN_USER_ACCOUNT_DETAILS = "User Account Details";
    public static final String SCREEN_INTERN_ID_DETAIL = "Intern ID Detail";
    public static final String SCREEN_INBOX = "Inbox";
    public static final String SCREEN_LAUNCH_SCREEN = "Launch Screen";
    /**
     * The page numbers are digits in the values but words in the field names.
     */
    public static final String SCREEN_TUTORIAL_PAGE_ONE = "Tutorial Page 1";
    public static final String SCREEN_TUTORIAL_PAGE_TWO = "Tutorial Page 2";
    public static final String SCREEN_TUTORIAL_PAGE_THREE = "Tutorial Page 3";
    // endregion

    // region Button Press Labels
    public static final String BUTTON_PRESS_TAKE_PHOTO = "Take Photo";
    /**
     * Passed to GoogleAnalyticsUtils.trackButtonPressNamed, each value becomes the label of an
     * event with category ui_action and action button_press.
     */
    public static final String BUTTON_PRESS_SAVE_PHOTO = "Save Photo";
    public static final String BUTTON_PRESS_SWITCH_CAMERAS = "Switch Cameras";
    /**
     * The parentheses are part of the label text.
     */
    public static final String BUTTON_PRESS_RETAKE_PHOTO_BACK = "Retake Photo (Back)";
    public static final String BUTTON_PRESS_SHARE_PHOTO = "Share Photo";
    public static final String BUTTON_PRESS_ASSIGNMENTS_REWARDS_TOP_VIEW = "Assignments/Rewards Top View";
    /**
     * The pattern is only a placeholder, so String.format(BUTTON_PRESS_ASSIGNMENT_DETAIL, "Day
     * One") gives "Day One". Sent without formatting, the label is the literal %s.
     */
    public static final String BUTTON_PRESS_ASSIGNMENT_DETAIL = "%s";
    /**
     * Same text as BUTTON_PRESS_PROFILE_CHANGE_PICTURE, so hits using either constant cannot be
     * told apart in reports.
     */
    public static final String BUTTON_PRESS_CHANGE_PROFILE_PICTURE = "Change Profile Picture";
    public static final String BUTTON_PRESS_SEND_TO_INSTAGRAM = "Send To Instagram";
    public static final String BUTTON_PRESS_SAVE_USER = "Save User";
    public static final String BUTTON_PRESS_REGISTRATION_EULA = "Eula";
    public static final String BUTTON_PRESS_TUTORIAL_FACEBOOK_REGISTRATION = "Facebook Registration";
    public static final String BUTTON_PRESS_TUTORIAL_EMAIL_REGISTRATION = "Email Registration";
    public static final String BUTTON_PRESS_TUTORIAL_LOGIN = "Login";
    public static final String BUTTON_PRESS_TUTORIAL_SKIP_LOGIN = "Skip Login";
    public static final String BUTTON_PRESS_PROFILE_CONTACT_US = "Contact Us";
    public static final String BUTTON_PRESS_PROFILE_SHOW_USER_ID = "Show User ID";
    public static final String BUTTON_PRESS_PROFILE_SHOW_REGISTRATION_LOGIN = "Show Registration/Login";
    public static final String BUTTON_PRESS_SHARE_SOCIAL_FEED = "Share Social Feed";
    public static final String BUTTON_PRESS_LIKED_SOCIAL_FEED = "Social Feed Liked";
    public static final String BUTTON_PRESS_UNLIKED_SOCIAL_FEED = "Social Feed Unliked";
    public static final String BUTTON_PRESS_OVERFLOW_SOCIAL_FEED = "Social Overflow Feed";
    public static final String BUTTON_PRESS_REWARDS_FILTER = "Rewards Filter";
    public static final String BUTTON_PRESS_ACTIVITIES_FILTER = "Activities Filter";
    public static final String BUTTON_PRESS_PROFILE_RATE_US = "Rate Us";
    public static final String BUTTON_PRESS_PROFILE_PRIVACY_POLICY = "Privacy Policy";
    public static final String BUTTON_PRESS_PROFILE_TERMS = "Terms";
    public static final String BUTTON_PRESS_PROFILE_LINK_GOOGLE = "Link Google";
    public static final String BUTTON_PRESS_PROFILE_LINK_TWITTER = "Link Twitter";
    public static final String BUTTON_PRESS_PROFILE_LINK_INSTAGRAM = "Link Instagram";
    public static final String BUTTON_PRESS_PROFILE_LINK_FOURSQUARE = "Link Foursquare";
    public static final String BUTTON_PRESS_PROFILE_LINK_FACEBOOK = "Link Facebook";
    public static final String BUTTON_PRESS_PROFILE_LINKED_GOOGLE_TAPPED = "Linked Google Tapped";
    public static final String BUTTON_PRESS_PROFILE_LINKED_TWITTER_TAPPED = "Linked Twitter Tapped";
    public static final String BUTTON_PRESS_PROFILE_LINKED_INSTAGRAM_TAPPED = "Linked Instagram Tapped";
    public static final String BUTTON_PRESS_PROFILE_LINKED_FOURSQUARE_TAPPED = "Linked Foursquare Tapped";
    public static final String BUTTON_PRESS_PROFILE_LINKED_FACEBOOK_TAPPED = "Linked Facebook Tapped";
    /**
     * Same text as BUTTON_PRESS_CHANGE_PROFILE_PICTURE.
     */
    public static final String BUTTON_PRESS_PROFILE_CHANGE_PICTURE = "Change Profile Picture";
    public static final String BUTTON_PRESS_PROFILE_CHOSE_TWITTER_ACCOUNT = "Chose Twitter Account";
    public static final String BUTTON_PRESS_UPDATE_PROFILE_PICTURE = "Update Profile Picture";
    public static final String BUTTON_PRESS_PROFILE_LOG_OUT = "Log Out";
    public static final String BUTTON_PRESS_PROFILE_LOCKED_USER_ID = "Locked User ID";
    /**
     * The four filter labels share the "Camera Filter: " prefix, so only the suffix separates
     * them.
     */
    public static final String BUTTON_PRESS_CAMERA_FILTER_NONE = "Camera Filter: None";
    public static final String BUTTON_PRESS_CAMERA_FILTER_RED = "Camera Filter: Red";
    public static final String BUTTON_PRESS_CAMERA_FILTER_PLUM = "Camera Filter: Plum";
    public static final String BUTTON_PRESS_CAMERA_FILTER_GREY = "Camera Filter: Grey";
    public static final String BUTTON_PRESS_CANCEL_CAMERA = "Cancel Camera";
    public static final String BUTTON_PRESS_TAP_FOCUS = "Tap Focus";
    public static final String BUTTON_PRESS_PHOTOS = "Photos";

    // endregion

    // region UI Action Labels
    public static final String AUTO_UI_ACTION_SKIPPED_TO_LOGIN_BUTTONS = "Skipped To Login Buttons";
    /**
     * Passed to GoogleAnalyticsUtils.trackAutomaticUIActionNamed, these become labels under
     * category ui_action and action automatic_event. This pattern takes one argument.
     */
    public static final String AUTO_UI_ACTION_SUBMITTED_ACTIVITY = "Submitted Activity: %s";
    /**
     * The two placeholders are filled in order, so String.format(this, "Share", "mail") gives
     * "Submitted Sharing Activity: Share withActivityType: mail". Passing too few arguments throws
     * MissingFormatArgumentException.
     */
    public static final String AUTO_UI_ACTION_SUBMITTED_SHARING_ACTIVITY = "Submitted Sharing Activity: %s withActivityType: %s";
    // endregion

    // region Info Labels
    public static final String INFO_ACTION_NO_CAMERA = "No Device Camera";
    /**
     * Passed to GoogleAnalyticsUtils.trackInfoNamed, these become labels under category
     * information_action and action information_event.
     */
    public static final String INFO_ACTION_CANCELLED_PICKING_PHOTOS = "Cancelled Picking Photos";
    public static final String INFO_ACTION_IMG_PICKED_FROM_PHOTOS = "Image Picked From Photos";
    public static final String INFO_ACTION_IMG_SENT_INSTAGRAM = "Image Was Sent to Instagram";
    /**
     * Needs one argument, which is appended after the fixed prefix.
     */
    public static final String INFO_ACTION_VIEWED_ASSIGNMENT = "Viewed Assignment: %s";
    public static final String INFO_ACTION_NO_PROFILE_PICTURE = "No Profile Picture";
    public static final String INFO_ACTION_PROFILE_PICTURE_EXISTS = "Profile Picture Exists";
    public static final String INFO_ACTION_PROFILE_PICTURE_CAMERA_DONE = "Done With Profile Picture Camera";
    public static final String INFO_ACTION_USER_CAN_SAVE_CHANGES = "User Can Save Changes";
    /**
     * From here to INFO_ACTION_NEW_MESSAGES_INBOX each pattern is a bare %s, so the label is
     * exactly the formatted argument. A null argument becomes the text "null".
     */
    public static final String INFO_ACTION_VISITED_URL = "%s";
    public static final String INFO_ACTION_VIEWED_MESSAGE_TYPE = "%s";
    /**
     * Needs one argument, which is appended after the fixed prefix.
     */
    public static final String INFO_ACTION_VIEWED_BADGE = "Viewed Badge Named: %s";
    public static final String INFO_ACTION_VIEWED_REWARD = "%s";
    public static final String INFO_ACTION_NEW_MESSAGES_INBOX = "%s";
    public static final String INFO_ACTION_CAMERA_EDIT_MODE = "Camera Edit Mode";
    // endregion

    // region System Action Labels
    public static final String SYSTEM_ACTION_LOGIN_GUEST_AUTOMATICALLY_ENTERED = "Guest Automatically Entered";
    /**
     * Passed to GoogleAnalyticsUtils.trackSystemActionNamed, these become labels under category
     * system_action and action automatic_event.
     */
    public static final String SYSTEM_ACTION_LOGIN_USER_LOGGED_IN_SUCCESSFULLY = "User Logged In Successfully";
    public static final String SYSTEM_ACTION_LOGIN_AUTO_CREATED_USER = "Auto Created User";
    public static final String SYSTEM_ACTION_LOGIN_AUTOMATICALLY_LOGGED_IN = "Automatically Logged In";
    public static final String SYSTEM_ACTION_PROFILE_TWITTER_LINKED = "Twitter Linked";
    public static final String SYSTEM_ACTION_PROFILE_GOOGLE_LINKED = "Google Linked";
    public static final String SYSTEM_ACTION_PROFILE_INSTAGRAM_LINK_CANCELLED = "Instagram Link Cancelled";
    public static final String SYSTEM_ACTION_PROFILE_INSTAGRAM_LINKED = "Instagram Linked";
    public static final String SYSTEM_ACTION_PROFILE_FOURSQUARE_LINKED = "Foursquare Linked";
    public static final String SYSTEM_ACTION_PROFILE_FACEBOOK_LINKED = "Facebook Linked";
    public static final String SYSTEM_ACTION_PROFILE_NO_TWITTER_ON_DEVICE = "No Twitter on Device";
    public static final String SYSTEM_ACTION_PROFILE_NO_TWITTER_ACCOUNT_TO_LINK = "No Twitter Account to Link";
    public static final String SYSTEM_ACTION_PROFILE_TWITTER_ACCESS_DENIED = "Twitter Access Denied";
    public static final String SYSTEM_ACTION_PROFILE_TWITTER_ACCOUNT_IS_PROTECTED = "Twitter Account is Protected";
    /**
     * Paired with SYSTEM_ACTION_USER_DETAIL_ERROR_SAVING for the two outcomes of a save.
     */
    public static final String SYSTEM_ACTION_USER_DETAIL_SAVED_SUCCESSFULLY = "User Saved Successfully";
    public static final String SYSTEM_ACTION_USER_DETAIL_ERROR_SAVING = "Error Saving User";
    // endregion
}
