/*
 * Fetches posts from the Kinvey "SocialFeed" collection and reports each outcome through
 * NotificationService instead of returning it. getSocialPosts loads the first page with a progress
 * dialog and getMoreSocialPosts pages older posts quietly; both go through pullData, which
 * throttles requests, hides flagged posts and posts the list under
 * KinveyNotification_SocialFeedFetchComplete. getFeaturedObject runs apart from that path, without
 * throttling, and posts one post or null under its own key. A null feed payload can mean an empty
 * page, a failure or a throttled call.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.dataservice;

import android.content.Context;
import android.util.Log;

import com.kinvey.android.AsyncAppData;
import com.kinvey.android.callback.KinveyListCallback;
import com.kinvey.java.Query;
import com.kinvey.java.model.KinveyMetaData;
import com.kinvey.java.query.AbstractQuery;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.common.UIUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.SocialFeedEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KSocialFeedService {

    public static final String KinveyNotification_SocialFeedFetchComplete = "KinveyNotification_SocialFeedFetchComplete";
    public static final String KinveyNotification_FeaturedObjectFetchComplete = "KinveyNotification_FeaturedObjectFetchComplete";
    private static final String TAG = "KSocialFeedService";
    private Context mContext;
    private static volatile KSocialFeedService sInstance = null;

    /**
     * Start time of the pull in flight, or 0 when none is running; static, so every instance
     * shares it. pullData refuses a new request while it is under 5000 ms old, and both callbacks
     * reset it to 0.
     */
    private volatile static long mLastPullTimestamp = 0;

    public KSocialFeedService(Context _context) {
        this.mContext = _context;
    }

    /**
     * Returns the shared instance, built with the first Context passed in; later Contexts are
     * ignored until removeInstance clears it.
     */
    public static KSocialFeedService getInstance(Context _context) {
        if (sInstance == null) {
            sInstance = new KSocialFeedService(_context);
        }

        return sInstance;
    }

    /**
     * Only the instance is dropped; the static pull timestamp keeps its value, so a pull still in
     * flight goes on throttling the next instance.
     */
    public static void removeInstance() {
        sInstance = null;
    }

    public void getSocialPosts() {
        Query query = new Query();
        query.addSort("creation_date", AbstractQuery.SortOrder.DESC);
        query.setLimit(10);

        this.pullData(query, true);
    }

    /**
     * Pages below _lastSocialFeed: only posts whose creation_date is less than that post's, newest
     * first and capped at ten. Posts with exactly the same creation_date are excluded by the
     * strict comparison.
     */
    public void getMoreSocialPosts(SocialFeedEntity _lastSocialFeed) {
        Query query = new Query();
        query.lessThan("creation_date", _lastSocialFeed.getCreationDateString());
        query.addSort("creation_date", AbstractQuery.SortOrder.DESC);
        query.setLimit(10);

        Log.d(TAG, "getMoreSocialPosts: " + query.toString());

        this.pullData(query, false);
    }
	
    /**
     * Example: a pull starts at t=10000 and is still running when another call comes at t=12000;
     * 12000 - 10000 = 2000 is under 5000, so that call only posts a null completion. Once a
     * callback sets the timestamp to 0, now minus 0 exceeds 5000 and the next call queries again.
     */
    private void pullData(Query query, final boolean _showProgress) {
        long now = System.currentTimeMillis();

        if ((now - mLastPullTimestamp) < 5000) {
            // pulled too recently, just notify complete
            NotificationService.getInstance().postNotification(KinveyNotification_SocialFeedFetchComplete, null);
        } else {
            mLastPullTimestamp = System.currentTimeMillis();
            AsyncAppData<SocialFeedEntity> socialFeeds = Global.mKinveyClient.appData("SocialFeed", SocialFeedEntity.class);
            // Only the first-page load shows the dialog; each exit of both callbacks hides it
            // under the same flag.
            if (_showProgress) {
                UIUtils.showProgressDialog(mContext);
            }

            // Added here so both pages leave out posts whose flag equals true; it changes the
            // caller's Query object.
            query.notEqual("flag", Boolean.TRUE);
            // Asynchronous: this returns at once and the result arrives in a callback; "_user" is
            // passed as the reference field to resolve.
            socialFeeds.get(query, new String[] {"_user"}, new KinveyListCallback<SocialFeedEntity>() {

                @Override
                public void onSuccess(SocialFeedEntity[] result) {
                    mLastPullTimestamp = 0;
                    // An empty page posts the same null payload as a throttled or failed call.
                    if (result == null || result.length == 0) {
                        NotificationService.getInstance().postNotification(KinveyNotification_SocialFeedFetchComplete, null);
                        if (_showProgress) {
                            UIUtils.hideProgressDialog();
                        }
                        return;
                    }

                    List<SocialFeedEntity> socialFeedList = new ArrayList<>();
                    for (int i = 0; i < result.length; i++) {
                        SocialFeedEntity feedItem = result[i];
                        int index = -1;
                        int j = 0;
                        for (; i < socialFeedList.size(); i++) {
                            if (socialFeedList.get(j).getId().equalsIgnoreCase(feedItem.getId()))
                                index = j;
                        }
                        if (index > 0) {
                            KinveyMetaData kvMetaData = (KinveyMetaData) feedItem.get("_kmd");
                            if (kvMetaData.getLastModifiedTime().compareToIgnoreCase(socialFeedList.get(index).getMeta().getLastModifiedTime()) > 0) {
                                socialFeedList.remove(index);
                                socialFeedList.add(index, feedItem);
                            }
                            // else the one already in the list is newer
                        } else {
                            socialFeedList.add(feedItem);
                        }
                    }
                    NotificationService.getInstance().postNotification(KinveyNotification_SocialFeedFetchComplete, socialFeedList);

                    if (_showProgress) {
                        UIUtils.hideProgressDialog();
                    }

                }

                @Override
                public void onFailure(Throwable th) {
                    // Resetting the throttle here allows an immediate retry after a failure.
                    mLastPullTimestamp = 0;
                    Log.e("fiftyshadesofgrey", "failed to fetch all", th);
                    NotificationService.getInstance().postNotification(KinveyNotification_SocialFeedFetchComplete, null);
                    if (_showProgress) {
                        UIUtils.hideProgressDialog();
                    }

                }
            });
        }
    }

    /**
     * Not throttled, and the dialog is always shown. The query takes only the featured post with
     * the latest sunrise_date, so only that one is checked against its window; an older featured
     * post whose window is open is never considered.
     */
    public void getFeaturedObject() {
        AsyncAppData<SocialFeedEntity> socialFeeds = Global.mKinveyClient.appData("SocialFeed", SocialFeedEntity.class);
        UIUtils.showProgressDialog(mContext);

        Query query = new Query();
        query.equals("featured", Boolean.TRUE);
        query.addSort("sunrise_date", AbstractQuery.SortOrder.DESC);
        query.setLimit(1);
        socialFeeds.get(query, new String[] {"_user"}, new KinveyListCallback<SocialFeedEntity>() {

            @Override
            public void onSuccess(SocialFeedEntity[] result) {
                UIUtils.hideProgressDialog();
                if (result != null && result.length > 0) {
                    SocialFeedEntity socialFeed = result[0];
                    Date now = new Date();
                    // Posted only while now lies between sunrise and sunset. A featured post
                    // outside that window posts null, as when there is none.
                    if (socialFeed.getSunriseDate().before(now) && socialFeed.getSunsetDate().after(now)) {
                        NotificationService.getInstance().postNotification(KinveyNotification_FeaturedObjectFetchComplete, socialFeed);
                    } else {
                        NotificationService.getInstance().postNotification(KinveyNotification_FeaturedObjectFetchComplete, null);
                    }
                } else {
                    NotificationService.getInstance().postNotification(KinveyNotification_FeaturedObjectFetchComplete, null);
                }
            }

            @Override
            public void onFailure(Throwable th) {
                Log.e("fiftyshadesofgrey", "failed to fetch the featured object", th);
                NotificationService.getInstance().postNotification(KinveyNotification_FeaturedObjectFetchComplete, null);
                UIUtils.hideProgressDialog();

            }
        });
    }

}
