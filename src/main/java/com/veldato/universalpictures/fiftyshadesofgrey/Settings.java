/*
 * Lazily creates one shared instance that keeps the Resources of the first context it receives and
 * serves fixed string resources through named accessors. getInstance must run once with a non-null
 * context, and every accessor reads the Resources captured there.
 */
package com.veldato.universalpictures.fiftyshadesofgrey;

import android.content.Context;
import android.content.res.Resources;

public class Settings {

    private static Settings mInstance;
    private static Resources mResources;

    /**
     * Synchronized so two first calls cannot both build an instance; once one is built, the
     * context argument is ignored, even when null.
     */
    public static synchronized Settings getInstance(Context context) {
		if (mInstance == null) {
			if (context == null) {
				throw new IllegalArgumentException(
						"Context should be not null!");
			}
			mInstance = new Settings();
			mResources = context.getResources();
		}
		return mInstance;
	}

    public String InstagramClientId() {
        return getString(R.string.Instagram_CLIENT_ID);
    }

    public String InstagramClientSecret() {
        return getString(R.string.Instagram_CLIENT_SECRET);
    }

    public String InstagramCallbackURL() {
        return getString(R.string.Instagram_CALLBACK_URL);
    }

    public String TwitterConsumerKey() {
        return getString(R.string.Twitter_CONSUMER_KEY);
    }

    public String TwitterConsumerSecret() {
        return getString(R.string.Twitter_CONSUMER_SECRET);
    }

    public String FoursquareClientId() {
        return getString(R.string.Foursquare_CLIENT_ID);
    }

    public String FoursquareClientSecret() {
        return getString(R.string.Foursquare_CLIENT_SECRET);
    }

    /**
     * Static and reading the shared Resources, so it returns null whenever mResources was never
     * set.
     */
    private static String getString(int resID) {
        return (mResources != null) ? mResources.getString(resID) : null;
    }

}
