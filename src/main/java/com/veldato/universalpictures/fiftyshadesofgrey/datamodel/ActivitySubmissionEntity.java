/*
 * Submission record that links an activity and a user, mapped to backend JSON fields through @Key
 * annotations. newSubmissionWithActivity builds a ready record with a fresh UUID, references to
 * the given activity and to the user from Global.mKinveyClient.user(), empty details and url, and
 * the status "submitted". The reference initializers log a null or id-less input as an exception
 * but carry on. They then store a reference built with a null id, or leave the field unchanged if
 * building the reference throws.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.datamodel;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import com.kinvey.java.User;
import com.kinvey.java.model.KinveyMetaData;
import com.kinvey.java.model.KinveyReference;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;

public class ActivitySubmissionEntity extends GenericJson {

    @Key("_id")
    private String id;

    @Key("_kmd")
    private KinveyMetaData meta;

    @Key("_activity")
    private KinveyReference activity;

    @Key("_user")
    private KinveyReference user;

    @Key("submission_details")
    private String details;

    @Key("url")
    private String url;

    /**
     * ActivityEntity.isCompleted counts "verified" and "completed" as done, and new submissions
     * start as "submitted".
     */
    @Key("status")
    private String status;

    @Key("_tracked_code")
    private KinveyReference tracked_code;

    @Key("_acl")
    private KinveyMetaData.AccessControlList acl;

    public ActivitySubmissionEntity() {
    }

    // activity reference

    public void initActivityReference(ActivityEntity act) {
        // The IllegalArgumentException is only logged and printed, never thrown, so execution
        // continues on to build the reference.
        if (act == null || act.get("_id") == null) {
            IllegalArgumentException e = new IllegalArgumentException("ActivityEntity is empty or wrong");
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        try {
            // The guarded expression passes null as the id rather than dereferencing a missing
            // activity or id.
            activity = new KinveyReference("Activities", act != null && act.get("_id") != null ? act.get("_id").toString() : null);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public void initUserReference(User currentUser) {
        if (currentUser == null) {
            IllegalArgumentException e = new IllegalArgumentException("User is empty");
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        try {
            // Uses the user's id, or null when no user is given.
            user = new KinveyReference("user", currentUser != null ? currentUser.getId() : null);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public void initTrackedCodeReference(String codeId) {
        // codeId is not checked, so a null id is passed straight to the reference.
        tracked_code = new KinveyReference("TrackedCodes", codeId);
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

    public void setActivity(KinveyReference activity) {
        this.activity = activity;
    }

    public KinveyReference getActivity() {
        return activity;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public static ActivitySubmissionEntity newSubmissionWithActivity(ActivityEntity activity) {
        ActivitySubmissionEntity submission = new ActivitySubmissionEntity();

        // A newly generated UUID string becomes the id when the submission is created.
        submission.setId(Utils.generateUuidString());
        submission.initActivityReference(activity);
        submission.initUserReference(Global.mKinveyClient.user());
        submission.setDetails("");
        submission.setUrl("");
        submission.setStatus("submitted");

        return submission;
    }

}
