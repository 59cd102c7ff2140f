// Stands in for Crashlytics (crash reporting, com.crashlytics.android.Crashlytics): writes to android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void start(Context context) {
        Log.i(TAG, "start");
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable t) {
        Log.w(TAG, t);
    }
}
