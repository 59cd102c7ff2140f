/*
 * Keeps one app-wide analytics Tracker in a static field and wraps it in helpers that send screen
 * views and events. setGoogleAnalyticsAppTracker must run before any track method, because each
 * one reads the field and calls the tracker directly. Each event helper fixes its own category and
 * action pair and passes only the label through.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.common;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class GoogleAnalyticsUtils {

    private static Tracker appTracker;

    public static Tracker getGoogleAnalyticsAppTracker() {
        return appTracker;
    }

    public static void setGoogleAnalyticsAppTracker(Tracker tracker) {
        appTracker = tracker;
    }

    /**
     * The screen name is set on the tracker before the view hit is sent, so that hit carries it,
     * and so do later hits from the same tracker.
     */
    public static void trackScreenNamed(String screenName){
        getGoogleAnalyticsAppTracker().setScreenName(screenName);
        getGoogleAnalyticsAppTracker().send(new HitBuilders.AppViewBuilder().build());
    }

    public static void trackButtonPressNamed(String buttonPressed) {
        getGoogleAnalyticsAppTracker().send(createEvent("ui_action", "button_press", buttonPressed));
    }

    public static void trackSystemActionNamed(String actionDescription) {
        getGoogleAnalyticsAppTracker().send(createEvent("system_action", "automatic_event", actionDescription));
    }

    public static void trackAutomaticUIActionNamed(String uiActionPerformed) {
        getGoogleAnalyticsAppTracker().send(createEvent("ui_action", "automatic_event", uiActionPerformed));
    }

    public static void trackInfoNamed(String infoDescription) {
        getGoogleAnalyticsAppTracker().send(createEvent("information_action", "information_event", infoDescription));
    }

    /**
     * Builds the parameter map the tracker sends. For example, trackInfoNamed("No Profile
     * Picture") gives category information_action, action information_event and label "No Profile
     * Picture".
     */
    private static Map<String,String> createEvent(String category, String action, String label) {
        return new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build();
    }
}
