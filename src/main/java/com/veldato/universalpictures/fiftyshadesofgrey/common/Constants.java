/*
 * Holds the app-wide log tag and the Kinvey app key, app secret and GCM sender id as compile-time
 * constants.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.common;

public class Constants {
	
	// GLOBAL TAG:
	public static final String TAG = "fiftyshadesofgrey";
    // Kinvey Key
    public static final String KINVEY_APP_KEY = "YOUR_KINVEY_APP_KEY";
    public static final String KINVEY_APP_SECRET = "YOUR_KINVEY_APP_SECRET";
    // GCM IDs
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
}
