// Stands in for Google Analytics' tracker (com.google.android.gms.analytics.Tracker): logs every hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", "screen " + screenName + " hit " + hit);
    }
}
