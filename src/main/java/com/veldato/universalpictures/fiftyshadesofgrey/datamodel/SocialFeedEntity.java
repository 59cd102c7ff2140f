/*
 * Binds one feed record to fields through the Google HTTP client's @Key JSON mapping and exposes
 * them through read-only getters. Its three date strings are parsed into a Date on each call,
 * never cached. The poster's image URL is a plain field outside the JSON, set by whoever resolves
 * the user reference.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.datamodel;

import android.annotation.SuppressLint;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import com.kinvey.java.model.KinveyMetaData;
import com.kinvey.java.model.KinveyReference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A post of the "SocialFeed" collection, with a reference to the user who posted it.
 */
public class SocialFeedEntity extends GenericJson {

    /**
     * _id and _kmd are the backend's own id and metadata fields of the record.
     */
    @Key("_id")
    private String id;

    @Key("_kmd")
    private KinveyMetaData meta;

    /**
     * Holds only a reference to the posting user, not the user's data.
     */
    @Key("_user")
    private KinveyReference user;
    @Key("text")
    private String text;
    @Key("image_url")
    private String image_url;
    @Key("creation_date")
    private String creation_date;
    @Key("sunrise_date")
    private String sunrise_date;
    @Key("sunset_date")
    private String sunset_date;
    @Key("featured")
    private boolean featured;

    // the poster's image URL once resolved; not stored
    private String userImageUrl;

    public String getId() {
        return id;
    }

    public KinveyMetaData getMeta() {
        return meta;
    }

    public KinveyReference getUser() {
        return user;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return image_url;
    }

    public boolean isFeatured() {
        return featured;
    }

    public String getCreationDateString() {
        return creation_date;
    }

    public Date getCreationDate() {
        return parseDate(creation_date);
    }

    public Date getSunriseDate() {
        return parseDate(sunrise_date);
    }

    public Date getSunsetDate() {
        return parseDate(sunset_date);
    }

    public String getUserImageUrl() {
        return userImageUrl;
    }

    public void setUserImageUrl(String url) {
        userImageUrl = url;
    }

    /**
     * Reads "yyyy-MM-ddTHH:mm:ss..." as UTC like ActivityEntity; a missing or unreadable date is
     * now.
     */
    @SuppressLint("SimpleDateFormat")
    private static Date parseDate(String date) {
        // A new formatter is made on each call, so concurrent calls share no SimpleDateFormat
        // state.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Index 10 is skipped and a space put in its place, so a T separator becomes a space.
            // Text after the seconds, such as a fraction or zone, is ignored because parse reads
            // only the prefix it needs.
            return dateformat.parse(date.substring(0, 10) + " " + date.substring(11));
        } catch (Exception e) {
            // A null date, a string shorter than 11 characters, or a bad format all land here. The
            // error goes to Crashlytics and the current time stands in, so the getters never
            // return null.
            Crashlytics.logException(e);
            return new Date();
        }
    }
}
