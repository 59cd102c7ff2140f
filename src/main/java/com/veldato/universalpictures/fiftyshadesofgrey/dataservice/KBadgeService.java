/*
 * Fetches every record of the "Badges" collection through the shared Kinvey client in Global,
 * refills Global.mBadgeList with the response and announces the result through NotificationService
 * under KinveyNotification_BadgesFetchComplete. One instance lives in a static field, built on the
 * first getInstance call with that call's Context; later calls return it and ignore their Context
 * until removeInstance clears it. pullData is throttled by a static timestamp, then either alerts
 * when no client exists or starts an asynchronous get whose callback writes the global list on
 * completion.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.dataservice;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.kinvey.android.AsyncAppData;
import com.kinvey.android.callback.KinveyListCallback;
import com.kinvey.java.model.KinveyMetaData;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.BadgeEntity;

public class KBadgeService {

    private volatile static KBadgeService sInstance = null;
    /**
     * Static, so the 5-second throttle survives removeInstance and applies to whichever instance
     * calls pullData; it starts at 0, so the first pull always passes.
     */
    private static volatile long mLastPullTimestamp;

    private Context mContext;

    public KBadgeService(Context context) {
        mContext = context;
    }

    public static KBadgeService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new KBadgeService(context);
        }
        return sInstance;
    }

    public static void removeInstance() {
        sInstance = null;
    }

    public static final String KinveyNotification_BadgesFetchComplete = "KinveyNotification_BadgesFetchComplete";

    public void pullData() {
        // throttle: at most one pull every 5 seconds
        if((System.currentTimeMillis() - mLastPullTimestamp) < 5000){
            // A throttled call returns without posting the fetch-complete notification, so
            // listeners hear nothing for it.
            return;
        }
        // Stamped before the client check, so a pull that fails for lack of a client still blocks
        // retries for 5 seconds: a call at 1000 ms and another at 4000 ms gives 3000 < 5000, and
        // the second returns.
        mLastPullTimestamp = System.currentTimeMillis();

        if (Global.mKinveyClient == null) {
            Utils.showAlert(mContext, "Server error", "Can't get any data due to server error.", -1);
            return;
        }


        final AsyncAppData<BadgeEntity> badges = Global.mKinveyClient.appData("Badges", BadgeEntity.class);
        badges.get(new KinveyListCallback<BadgeEntity>() {
            @Override
            public void onSuccess(BadgeEntity[] result) {

                // A null result posts no notification and leaves the list untouched.
                if (result != null) {
                    Log.v("fiftyshadesofgrey", "received " + result.length + " events");

                    // The list is emptied first, so after a successful response it holds only
                    // items from this response.
                    Global.mBadgeList.clear();
                    for (int i = 0; i < result.length; i++) {
                        BadgeEntity feedItem = result[i];
                        int duplicatedIndex = -1;
                        int j = 0;
                        for (; i < Global.mBadgeList.size(); i++) {
                            if (Global.mBadgeList.get(j).getId().equalsIgnoreCase(feedItem.getId())) {
                                duplicatedIndex = j;
                            }
                        }
                        if (duplicatedIndex > 0) {
                            KinveyMetaData kvMetaData = (KinveyMetaData) feedItem.get("_kmd");
                            // Last-modified times are compared as strings, ignoring case, so a
                            // stored item is replaced only when the incoming string sorts after
                            // it.
                            if (kvMetaData.getLastModifiedTime().compareToIgnoreCase(Global.mBadgeList.get(duplicatedIndex).getKvMetaData().getLastModifiedTime()) > 0 ) {
                                Global.mBadgeList.remove(duplicatedIndex);
                                Global.mBadgeList.add(duplicatedIndex, feedItem);
                            }
                        } else {
                            Global.mBadgeList.add(feedItem);
                        }
                    }

                    notifyFetchComplete();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Crashlytics.logException(error);
                Log.e("fiftyshadesofgrey", "failed to fetch all", error);

                // Failure still posts the completion notification so listeners can stop waiting;
                // the list keeps its previous contents.
                notifyFetchComplete();
            }
        });
    }

    public void notifyFetchComplete() {
        NotificationService.getInstance().postNotification(KinveyNotification_BadgesFetchComplete, null);
    }
}
