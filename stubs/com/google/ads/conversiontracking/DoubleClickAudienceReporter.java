// Stands in for Google's conversion tracking (com.google.ads.conversiontracking.DoubleClickAudienceReporter, ad): logs.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class DoubleClickAudienceReporter {

    public static void reportActivity(Context context, String activityName, Map<String, String> customParameters) {
        Log.i("DoubleClickAudience", activityName + " " + customParameters);
    }
}
