/*
 * Loads all "Rewards" records into Global.mRewardList and offers getCurrentObjects, which picks
 * out rewards whose time window contains the present moment. pullData is synchronized and
 * throttled by a static timestamp; both callbacks reset that timestamp to 0, so the throttle only
 * covers the time a request is in flight, up to 5 seconds. A progress dialog appears only when the
 * list is empty before the pull, and mIsProgressShow records that so exactly the pull that showed
 * it hides it. Completion is announced through NotificationService as
 * KinveyNotification_RewardFetchComplete.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.dataservice;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.kinvey.android.AsyncAppData;
import com.kinvey.android.callback.KinveyListCallback;
import com.kinvey.java.Query;
import com.kinvey.java.model.KinveyMetaData;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.common.UIUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.RewardEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class KRewardService {

    private volatile static KRewardService sInstance = null;
    private volatile static long mLastPullTimestamp;
    /**
     * Set only when this service shows the dialog, so the callbacks never hide a dialog some other
     * code opened.
     */
    private static volatile boolean mIsProgressShow;

    private Context mContext;

    public KRewardService(Context context) {
        mContext = context;
    }

    public static KRewardService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new KRewardService(context);
        }
        return sInstance;
    }

    public static void removeInstance() {
        sInstance = null;
    }

    public static final String KinveyNotification_RewardFetchComplete = "KinveyNotification_RewardFetchComplete";


    /**
     * synchronized only guards the check-and-stamp of the throttle; the callbacks run later and
     * outside this lock.
     */
    public synchronized void pullData() {
        // throttle: at most one pull every 5 seconds
        if((System.currentTimeMillis() - mLastPullTimestamp) < 5000){
            // A throttled call posts no notification.
            return;
        }
        Log.w("!!!", "KRewardService.pullData");

        mLastPullTimestamp = System.currentTimeMillis();
        if (Global.mKinveyClient == null) {
            Utils.showAlert(mContext, "Server error", "Can't get any data due to server error.", -1);
            return;
        }

        if (Global.mRewardList != null) {
            // The dialog appears only on a first load, when nothing is shown yet; later refreshes
            // update the list silently.
            if (Global.mRewardList.size() == 0) {
                Log.w("!!!", "KRewardService.pullData.ShowProgress");
                mIsProgressShow = true;
                UIUtils.showProgressDialog(mContext);
            }
        }

        final AsyncAppData<RewardEntity> rewards = Global.mKinveyClient.appData("Rewards", RewardEntity.class);

        // fetch all from server
        Query q = Global.mKinveyClient.query();
        // An empty query matches every record, so the whole collection is returned.
        rewards.get(q, new String[] {"reward_type"}, new KinveyListCallback<RewardEntity>() {
            @Override
            public void onSuccess(RewardEntity[] result) {
                // Clearing the stamp lets the next pullData run immediately after a response
                // instead of waiting out the 5 seconds.
                mLastPullTimestamp = 0;
                // A null result hides the dialog but posts no notification and leaves the list as
                // it was.
                if (result == null){
                    if (mIsProgressShow) {
                        mIsProgressShow = false;
                        UIUtils.hideProgressDialog();
                    }

                } else {
                    Log.v("fiftyshadesofgrey", "received " + result.length + " events");

                    // Emptied before refilling, so after success the list reflects only this
                    // response.
                    Global.mRewardList.clear();
                    for (int i = 0; i < result.length; i++) {
                        RewardEntity feedItem = result[i];
                        int duplicatedIndex = -1;
                        int j = 0;
                        for (; i < Global.mRewardList.size(); i++) {
                            if (Global.mRewardList.get(j).getId().equalsIgnoreCase(feedItem.getId())) {
                                duplicatedIndex = j;
                            }
                        }
                        if (duplicatedIndex > 0) {
                            KinveyMetaData kvMetaData = (KinveyMetaData) feedItem.get("_kmd");
                            // Last-modified times are compared as strings, ignoring case; the
                            // stored item is swapped in place only when the incoming one sorts
                            // later.
                            if (kvMetaData.getLastModifiedTime().compareToIgnoreCase(Global.mRewardList.get(duplicatedIndex).getKvMetaData().getLastModifiedTime()) > 0) {
                                Global.mRewardList.remove(duplicatedIndex);
                                Global.mRewardList.add(duplicatedIndex, feedItem);
                            }
                        } else {
                            Global.mRewardList.add(feedItem);
                        }
                    }

                    // Listeners are notified before the dialog is hidden.
                    notifyFetchComplete();
                    if (mIsProgressShow) {
                        mIsProgressShow = false;
                        UIUtils.hideProgressDialog();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                mLastPullTimestamp = 0;
                Crashlytics.logException(error);
                Log.e("fiftyshadesofgrey", "failed to fetch all", error);

                // Failure also posts the completion notification so listeners can stop waiting,
                // with the list unchanged.
                notifyFetchComplete();
                if (mIsProgressShow) {
                    mIsProgressShow = false;
                    UIUtils.hideProgressDialog();
                }
            }
        });
    }

	/**
	 * Returns a new list; Global.mRewardList itself is neither filtered nor reordered.
	 */
	public List<RewardEntity> getCurrentObjects() {
        List<RewardEntity> rewardList = new ArrayList<RewardEntity>();
        for (RewardEntity reward : Global.mRewardList) {
        	// The current time is taken per reward, and both bounds are strict, so a reward is
        	// kept only if its sunrise is before and its sunset after that moment.
        	Date now = new Date();
        	if (reward.getSunRiseDate().before(now) && reward.getSunSetDate().after(now)) {
        		rewardList.add(reward);
        	}
        }
        // Sort it from the latest to the oldest one
        Collections.sort(rewardList, new Comparator<RewardEntity>() {

			@Override
			public int compare(RewardEntity lhs, RewardEntity rhs) {
				// Reversed comparison sorts newest sunrise first: a reward that rose one day ago
				// comes before one that rose three days ago.
				return rhs.getSunRiseDate().compareTo(lhs.getSunRiseDate());
			}
		});
		return rewardList;
		
    }

    public void notifyFetchComplete() {
        NotificationService.getInstance().postNotification(KinveyNotification_RewardFetchComplete, null);
    }
}
