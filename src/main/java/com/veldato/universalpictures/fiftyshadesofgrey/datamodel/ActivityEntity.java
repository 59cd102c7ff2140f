/*
 * Activity record mapped to backend JSON through @Key annotations on GenericJson, with getters and
 * setters over those fields. The references to activity types, levels, rewards and badges are
 * built from the related entities' "_id" values; they are marked transient, so Java serialization
 * drops them along with the metadata and ACL. The sunrise and sunset getters turn stored date
 * strings into UTC Dates, falling back when a value is empty or cannot be parsed, and shifting the
 * result back a century when a required level is set. The submission checks ask
 * KActivitySubmissionService for this activity's submissions and judge them by count or by status.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.datamodel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import com.kinvey.java.model.KinveyMetaData;
import com.kinvey.java.model.KinveyReference;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KActivitySubmissionService;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class ActivityEntity extends GenericJson implements Serializable {

    private static final long serialVersionUID = -1818798529445762482L;

    @Key("_id")
    private String id;

    /**
     * transient keeps the metadata and ACL out of Java serialization. After deserialization acl is
     * null, because the field initializer does not run for transient fields.
     */
    @Key("_kmd")
    private transient KinveyMetaData meta;
    @Key("_acl")
    private transient KinveyMetaData.AccessControlList acl = new KinveyMetaData.AccessControlList();

    @Key("name")
    private String name;
    @Key("points")
    private int points;
    /**
     * Maximum number of submissions allowed; isDoable treats 0 as no limit.
     */
    @Key("max_submissions")
    private int maxSubmissions;
    @Key("title")
    private String title;
    @Key("description")
    private String description;
    @Key("public")
    private boolean public_status;
    @Key("activity_details")
    private String activity_details;
    @Key("image")
    private String image;
    /**
     * Start and end of the activity window, kept as strings. The getters expect a 10-character
     * date, one separator character, and then a time in HH:mm:ss, read as UTC.
     */
    @Key("sunrise_date")
    private String sunrise_date;
    @Key("sunset_date")
    private String sunset_date;
    @Key("action_subject")
    private String action_subject;
    @Key("action_text")
    private String action_text;
    @Key("action_url")
    private String action_url;
    @Key("alert_text")
    private String alert_text;
    @Key("alert_title")
    private String alert_title;
    @Key("search_term")
    private String search_term;
    /**
     * References to related records, built by the init...Reference methods or set directly, and
     * transient like the metadata.
     */
    @Key("_activity_type")
    private transient KinveyReference activity_type;
    @Key("reminder_frequency")
    private int reminder_frequency;
    @Key("reminder_interval")
    private int reminder_interval;
    @Key("reminder_total")
    private int reminder_total;
    /**
     * Apart from serving as a reference, a non-null value on its own makes the sunrise and sunset
     * getters shift their dates back a century.
     */
    @Key("required_level")
    private transient KinveyReference required_level;
    @Key("_reward")
    private transient KinveyReference reward;
    @Key("_badge")
    private transient KinveyReference badge;
    /**
     * Per-network verification flags; if any one is set, requiresVerification returns true.
     */
    @Key("verified_by_facebook")
    public boolean verifiedByFacebook;
    @Key("verified_by_twitter")
    public boolean verifiedByTwitter;
    @Key("verified_by_instagram")
    public boolean verifiedByInstagram;
    @Key("verified_by_foursquare")
    public boolean verifiedByFoursquare;
    @Key("dialog_title")
    public String dialog_title;
    @Key("dialog_message")
    public String dialog_message;
    @Key("action_image_id")
    private String actionImageId;
    @Key("custom_dictionary")
    private HashMap<?,?> customDictionary;

    private String imageUrl;

    public ActivityEntity() {
    }

    public void setCustomDictionary(HashMap<?, ?> customDictionary) {
        this.customDictionary = customDictionary;
    }

    public HashMap<?, ?> getCustomDictionary(){
        return  customDictionary;
    }



    // type references

    public void initActivityTypeReference(ActivityTypeEntity entity) {
        // Builds a reference into the "ActivityTypes" collection from the entity's "_id", read
        // through GenericJson.get. An entity without "_id" makes toString throw a
        // NullPointerException. The other three init methods follow the same pattern for their own
        // collections.
        activity_type = new KinveyReference("ActivityTypes", entity.get("_id").toString());
    }

    public void initUserLevelTypeReference(UserLevelTypeEntity entity) {
        required_level = new KinveyReference("NewUserLevelType", entity.get("_id").toString());
    }

    public void initRewardReference(RewardEntity entity) {
        reward = new KinveyReference("Rewards", entity.get("_id").toString());
    }

    public void initBadgeReference(BadgeEntity entity) {
        badge = new KinveyReference("Badges", entity.get("_id").toString());
    }

    public KinveyMetaData.AccessControlList getAccess() {
        return acl;
    }

    public void setAccess(KinveyMetaData.AccessControlList acl) {
        this.acl = acl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setKvMetaData(KinveyMetaData meta) {
        this.meta = meta;
    }

    public KinveyMetaData getKvMetaData() {
        return meta;
    }

    public void setImageId(String imageId) {
        image = imageId;
    }

    public String getImageId() {
        return image;
    }

    public void setActionImageId(String imageId) {
        this.actionImageId = imageId;
    }

    public String getActionImageId() {
        return actionImageId;
    }

    public void setImageUrl(String url) {
        imageUrl = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getMaxSubmissions() {
        return maxSubmissions;
    }

    public void setMaxSubmissions(int max) {
        maxSubmissions = max;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public String getDescription() {
        return description;
    }

    public void setActivityDetails(String activity_details) {
        this.activity_details = activity_details;
    }

    public String getActivityDetails() {
        return activity_details;
    }

    // shifts the date back by 100 years
    private Date correctDate(Date date) {
        // Calendar.roll on YEAR changes only the year, so 2015-06-01 12:00 becomes 1915-06-01
        // 12:00 with month, day and time kept.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.roll(Calendar.YEAR, -100);
        return calendar.getTime();
    }

    @SuppressLint("SimpleDateFormat")
    public Date getSunRiseDate() {
        // Starts as the current time and stays that way if parsing fails, because the catch only
        // logs.
        Date sunRiseDate = new Date();

        if (TextUtils.isEmpty(sunrise_date)) {
            // An empty value falls back to exactly one day after the moment of the call, and the
            // missing value is reported as a non-fatal exception.
            sunRiseDate.setTime(sunRiseDate.getTime() + DateUtils.DAY_IN_MILLIS);
            Crashlytics.logException(new Exception("empty sunrise date for activity " + getId()));
        } else {
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                // Rebuilds the string with a space at index 10, so "2015-02-13T05:00:00" becomes
                // "2015-02-13 05:00:00". Parsing stops once the pattern is matched, so trailing
                // text such as milliseconds is ignored. A non-empty value shorter than 11
                // characters makes substring throw.
                sunRiseDate = dateformat.parse(sunrise_date.substring(0, 10) + " " + sunrise_date.substring(11, sunrise_date.length()));
            } catch (ParseException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        if (required_level != null) {
            // A set required level moves the date back 100 years through correctDate. This also
            // applies to the fallback, so an empty date with a level yields one day from now minus
            // a century.
            sunRiseDate = correctDate(sunRiseDate);
        }

        return sunRiseDate;
    }

    @SuppressLint("SimpleDateFormat")
    public Date getSunSetDate() {
        Date sunSetDate = new Date();

        if (TextUtils.isEmpty(sunset_date)) {
            // An empty sunset falls back to two days from now, which is one day after the
            // empty-sunrise fallback when both dates are empty.
            sunSetDate.setTime(sunSetDate.getTime() + DateUtils.DAY_IN_MILLIS * 2);
            Crashlytics.logException(new Exception("empty sunSetDate date for activity " + getId()));
        } else {
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                // Same reshaping and UTC parse as the sunrise getter; a failed parse leaves the
                // current time.
                sunSetDate = dateformat.parse(sunset_date.substring(0, 10) + " " + sunset_date.substring(11, sunset_date.length()));
            } catch (ParseException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        if (required_level != null) {
            sunSetDate = correctDate(sunSetDate);
        }

        return sunSetDate;
    }

    public void setSunsetDate(String sunSetDate) {
        sunset_date = sunSetDate;
    }

    public String getAction_subject() {
        return action_subject;
    }

    public void setAction_subject(String action_subject) {
        this.action_subject = action_subject;
    }

    public String getAction_text() {
        return action_text;
    }

    public void setAction_text(String action_text) {
        this.action_text = action_text;
    }

    public String getAction_url() {
        return action_url;
    }

    public void setAction_url(String action_url) {
        this.action_url = action_url;
    }

    public String getAlert_text() {
        return alert_text;
    }

    public void setAlert_text(String alert_text) {
        this.alert_text = alert_text;
    }

    public String getAlert_title() {
        return alert_title;
    }

    public void setAlert_title(String alert_title) {
        this.alert_title = alert_title;
    }

    public String getSearch_term() {
        return search_term;
    }

    public void setSearch_term(String term) {
        search_term = term;
    }

    public void setActivityType(KinveyReference type) {
        activity_type = type;
    }

    public KinveyReference getActivityType() {
        return activity_type;
    }

    public void setReward(KinveyReference rewardRef) {
        reward = rewardRef;
    }

    public KinveyReference getReward() {
        return reward;
    }

    public void setBadge(KinveyReference badge) {
        this.badge = badge;
    }

    public KinveyReference getBadge() {
        return badge;
    }

    public boolean isSubmitted(Context context) {
        // True when the service returns at least one submission for this activity, whatever its
        // status.
        ArrayList<ActivitySubmissionEntity> matching = KActivitySubmissionService
                .getInstance(context).submissionsForActivity(this);
        return matching.size() > 0;
    }

    /**
     * True once a submission for this activity is "completed" (no verification needed) or
     * "verified"; one still "submitted" awaits its verification.
     */
    public boolean isCompleted(Context context) {
        ArrayList<ActivitySubmissionEntity> matching = KActivitySubmissionService
                .getInstance(context).submissionsForActivity(this);

        // Returns on the first "verified" or "completed" submission; an empty list, or one holding
        // only other statuses, gives false.
        if (matching.size() > 0) {
            for (ActivitySubmissionEntity sub : matching) {
                if ("verified".equals(sub.getStatus()) || "completed".equals(sub.getStatus())) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    public boolean getPublicStatus() {
        return public_status;
    }

    public void setPublicStatus(boolean status) {
        public_status = status;
    }

    public boolean isDoable(Context context) {
        boolean doable = true;

        // A limit of 0 skips the lookup and allows the activity. Otherwise the count must stay
        // below the limit: with a limit of 3, two submissions allow one more and three block it.
        if (maxSubmissions != 0) {
            ArrayList<ActivitySubmissionEntity> matching = KActivitySubmissionService
                    .getInstance(context).submissionsForActivity(this);
            if (matching.size() >= maxSubmissions) {
                doable = false;
            }
        }

        return doable;
    }

    public boolean requiresVerification() {
        return (this.verifiedByFacebook ||
                this.verifiedByInstagram ||
                this.verifiedByTwitter ||
                this.verifiedByFoursquare);
    }

    public boolean hasBadge() {
        // Needs both the reference and its resolved object; an unresolved reference counts as no
        // badge.
        return (this.getBadge() != null &&
                this.getBadge().getResolvedObject() != null);
    }

    public boolean hasReward() {
        // Same test as hasBadge, applied to the reward reference.
        return (this.getReward() != null &&
                this.getReward().getResolvedObject() != null);
    }

    public String getBadgeId() {
        // Reads "_id" from the resolved badge object and casts it to String; without a resolved
        // badge the result is the empty string rather than null.
        return hasBadge() ? (String) this.getBadge()
                .getResolvedObject().get("_id") : "";
    }

    public String getRewardId() {
        // Same as getBadgeId, for the reward: the empty string when no reward is resolved.
        return hasReward() ?

                (String) this.getReward()
                        .getResolvedObject().get("_id") : "";
    }

    public KinveyReference getRequiredLevel() {
        return required_level;
    }


}
