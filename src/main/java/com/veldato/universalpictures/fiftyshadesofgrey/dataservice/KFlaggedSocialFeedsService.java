/*
 * Keeps Global.mFlaggedFeedsList in step with the "FlaggedSocialFeeds" records created by the
 * logged-in user, and adds new flags for feed ids. pullData shows a progress dialog, queries the
 * backend and, on success or failure, hides the dialog and posts
 * KinveyNotification_FlaggedFeedsFetchComplete. flagFeed saves one new record and, once the save
 * succeeds, appends the stored record to the same global list and posts
 * KinveyNotification_FlaggedFeedsUpdateComplete instead. The single instance keeps the Context
 * from its first getInstance call, since the constructor is private and nothing clears the
 * instance.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.dataservice;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.kinvey.android.AsyncAppData;
import com.kinvey.android.callback.KinveyListCallback;
import com.kinvey.java.Query;
import com.kinvey.java.core.KinveyClientCallback;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.common.UIUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.FlaggedSocialFeedEntity;

import java.util.Arrays;

public class KFlaggedSocialFeedsService {

    private volatile static KFlaggedSocialFeedsService sInstance = null;
    /**
     * Static, so the throttle window is shared across every call to pullData for the life of the
     * process.
     */
    private static volatile long mLastPullTimestamp;

    private Context mContext;

    private KFlaggedSocialFeedsService(Context context) {
        mContext = context;
    }

    public static KFlaggedSocialFeedsService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new KFlaggedSocialFeedsService(context);
        }
        return sInstance;
    }


    public void pullData() {
        // throttle: at most one pull every 5 seconds
        if((System.currentTimeMillis() - mLastPullTimestamp) < 5000){
            // Unlike a full pull, a throttled call still posts the fetch-complete notification at
            // once, so listeners are answered from the list as it stands.
            notifyFetchComplete();
            return;
        }
        Log.w("!!!", "KFlaggedSocialFeedsService.pullData");

        mLastPullTimestamp = System.currentTimeMillis();

        // The dialog is shown with the Context captured at first getInstance, and each callback
        // path below hides it.
        UIUtils.showProgressDialog(mContext);

        Query myQuery = Global.mKinveyClient.query();
        // Restricts results to records whose _acl.creator equals the current user's id, that is,
        // the flags this user created.
        myQuery = myQuery.equals("_acl.creator", Global.mKinveyClient.user().getId());

        AsyncAppData<FlaggedSocialFeedEntity> flaggedSocialFeeds = Global.mKinveyClient.appData("FlaggedSocialFeeds", FlaggedSocialFeedEntity.class);
        flaggedSocialFeeds.get(myQuery, new KinveyListCallback<FlaggedSocialFeedEntity>() {

            @Override
            public void onSuccess(FlaggedSocialFeedEntity[] flaggedSocialFeeds) {
                // The whole list is replaced by the response, so flags added locally but not yet
                // returned by the server are dropped.
                Global.mFlaggedFeedsList.clear();
                Global.mFlaggedFeedsList.addAll(Arrays.asList(flaggedSocialFeeds));
                UIUtils.hideProgressDialog();
                notifyFetchComplete();
            }

            @Override
            public void onFailure(Throwable t) {
                Crashlytics.logException(t);
                Log.d("FlaggedSocialFeedsModel", "Error fetching data: " + t.getMessage());
                UIUtils.hideProgressDialog();
                notifyFetchComplete();
            }
        });
    }
    /**
     * The new record carries only feedId; nothing checks whether the id is already flagged, so
     * flagging the same id twice stores and appends two records.
     */
    public void flagFeed(String feedId) {
        final AsyncAppData<FlaggedSocialFeedEntity> flaggedSocialFeeds = Global.mKinveyClient.appData("FlaggedSocialFeeds", FlaggedSocialFeedEntity.class);

        FlaggedSocialFeedEntity flaggedFeed = new FlaggedSocialFeedEntity();
        flaggedFeed.feedId = feedId;
        flaggedSocialFeeds.save(flaggedFeed, new KinveyClientCallback<FlaggedSocialFeedEntity>() {
            @Override
            public void onFailure(Throwable error) {
                Log.e("KFlaggedSocialFeeds", "failed to save flagged feed", error);
                Crashlytics.logException(error);
            }

            @Override
            public void onSuccess(FlaggedSocialFeedEntity result) {
                Log.d("KFlaggedSocialFeeds", "saved flagged feed");
                // Appends the server's copy of the record, not the local object, so fields filled
                // by the backend are present in the list.
                Global.mFlaggedFeedsList.add(result);
                NotificationService.getInstance().postNotification(KinveyNotification_FlaggedFeedsUpdateComplete, null);
            }
        });
    }

    public static final String KinveyNotification_FlaggedFeedsFetchComplete = "KinveyNotification_FlaggedFeedsFetchComplete";
    public static final String KinveyNotification_FlaggedFeedsUpdateComplete = "KinveyNotification_FlaggedFeedsUpdateComplete";

    public void notifyFetchComplete() {
        NotificationService.getInstance().postNotification(KinveyNotification_FlaggedFeedsFetchComplete, null);
    }
}
