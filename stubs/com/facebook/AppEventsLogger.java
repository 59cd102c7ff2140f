// Stands in for the Facebook SDK 3.x app events (com.facebook.AppEventsLogger, analytics): logs.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
        Log.i("AppEventsLogger", "activateApp " + applicationId);
    }
}
