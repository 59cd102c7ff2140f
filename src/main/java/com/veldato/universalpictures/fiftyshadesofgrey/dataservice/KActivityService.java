/*
 * Holds a lazily created singleton that downloads the `Activities` collection into the shared
 * `Global.mActivityList` and answers queries over it. `pullData` throttles requests, shows a
 * progress dialog on first load and makes an asynchronous query. Both success and failure end in
 * `processReceivedData`, which refills the list, posts `KinveyNotification_ActivityFetchComplete`
 * and hides the dialog. The `getAvailableObjects`, `getCurrentObjects` and `getActivityWithName`
 * lookups read `Global.mActivityList`, so they reflect the last completed pull.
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
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivityEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.KinveyUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class KActivityService {

	private Context mContext;
    /**
     * Static, so the throttle lasts across instances created after `removeInstance`.
     */
    private volatile static long mLastPullTimestamp;
    private volatile static boolean mIsProgressShow;

    private static volatile KActivityService sInstance = null;

    public static final String KinveyNotification_ActivityFetchComplete = "KinveyNotification_ActivityFetchComplete";


    /**
     * Creates the instance on first call without locking; later calls ignore their context and
     * return the same instance.
     */
    public static KActivityService getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new KActivityService(context);
        }

        return sInstance;
    }

    /**
     * Clears the instance so that the next `getInstance` builds a new one with a fresh context.
     */
    public static void removeInstance(){
        sInstance = null;
    }
    private KActivityService(Context context){
    	mContext = context;
    }
    
	public void pullData() {
    	
        // Drops any call made within 5000 ms of the previous one. The timestamp is set before the
        // request, so a failed request also blocks retries for five seconds.
        if (System.currentTimeMillis() - mLastPullTimestamp < 5000){
            return;
        }
        mLastPullTimestamp = System.currentTimeMillis();
		
		if(Global.mKinveyClient == null){
			Utils.showAlert(mContext, "Server error", "Can't get any data due to server error.", -1);
			// Passes null so that listeners still get the completion notification when there is no
			// client.
			processReceivedData(null);
			return;
		}
		// Shows the progress dialog only on a first load, that is when the shared list exists but
		// is empty.
		if(Global.mActivityList != null && Global.mActivityList.size() == 0)
		{
            Log.w("!!!", "KActivityService.pullData.ShowProgress");
			mIsProgressShow = true;
			UIUtils.showProgressDialog(mContext);
		}
		
		AsyncAppData<ActivityEntity> activities = Global.mKinveyClient.appData("Activities", ActivityEntity.class);		
		Query q = Global.mKinveyClient.query();
	   	// Asks the server to resolve the four named references on each activity.
	   	activities.get(q, new String[] {"_activity_type","_reward","required_level","_badge"}, new KinveyListCallback<ActivityEntity>(){
	   		@Override
	   		public void onSuccess(ActivityEntity[] result) {
                processReceivedData(result);
	   		}
	   		@Override
	   		public void onFailure(Throwable error) {
	   			Log.e("fiftyshadesofgrey", "failed to fetch all", error);
                Crashlytics.logException(error);
                processReceivedData(null);
	   		}
	   	});
	}

    private void processReceivedData(ActivityEntity[] result){
        Log.v("fiftyshadesofgrey", "KActivityService received " + (result != null ? result.length : "null") + " events");
        // A null result, from a failure or a missing client, leaves the current list unchanged but
        // still notifies listeners and closes the dialog.
        if ( result == null) {
            notifyFetchComplete();
            if(mIsProgressShow)
            {
                mIsProgressShow = false;
                UIUtils.hideProgressDialog();
            }
            return;
        }
        // Empties the shared list before refilling it, so it holds only the latest server result.
        Global.mActivityList.clear();
        for(int i = 0; i < result.length; i++)  {
            ActivityEntity feedItem = result[i];
            int index = -1;
            for(int j = 0; i < Global.mActivityList.size(); i++)
            {
                if(Global.mActivityList.get(j).getId().equalsIgnoreCase( feedItem.getId()) )
                {
                    index = j;
                }
            }
            if(index > 0)
            {
                KinveyMetaData kvMetaData = (KinveyMetaData) feedItem.get("_kmd");
                if(kvMetaData.getLastModifiedTime().compareToIgnoreCase(Global.mActivityList.get(index).getKvMetaData().getLastModifiedTime()) > 0)
                {
                    Global.mActivityList.remove(index);
                    Global.mActivityList.add(index, feedItem);
                }
            }
            else{
                Global.mActivityList.add(feedItem);
            }
        }
        notifyFetchComplete();
        if(mIsProgressShow)
        {
            mIsProgressShow = false;
            UIUtils.hideProgressDialog();
        }
    }
	/**
	 * Guest users get only activities whose public status is set and that are doable. Other users
	 * get every doable one. Both keep the order from `getCurrentObjects`.
	 */
	public List<ActivityEntity> getAvailableObjects()
	{
		
		List<ActivityEntity> activityList = new ArrayList<ActivityEntity>();
		if(KinveyUser.getInstance().isGuestUser())
		{
			for (ActivityEntity activity : getCurrentObjects()) {
				if(activity.getPublicStatus() && activity.isDoable(mContext) )
				{
					activityList.add(activity);
				}
			}
		}
		else{
			for (ActivityEntity activity : getCurrentObjects()) {
				if(activity.isDoable(mContext) )
				{
					activityList.add(activity);
				}
			}
		}
		return activityList;
	}
	public List<ActivityEntity> getCurrentObjects()
	{
		List<ActivityEntity> activityList = new ArrayList<ActivityEntity>();
		for (ActivityEntity activity : Global.mActivityList) {
            Date now = new Date();
			// Keeps only activities whose sunrise is strictly before now and whose sunset is
			// strictly after now.
			if(activity.getSunRiseDate().before(now) && activity.getSunSetDate().after(now))
			{
				activityList.add(activity);
			}
		}
		Collections.sort(activityList,new Comparator<ActivityEntity>() {
			@Override
			public int compare(ActivityEntity activity1, ActivityEntity activity2) {
				// Compares the second activity to the first, which sorts by sunrise newest first:
				// an activity that rises later comes before one that rose earlier.
				return activity2.getSunRiseDate().compareTo(activity1.getSunRiseDate());
			}
		});
		return activityList;
	}
	
	
	public ActivityEntity getActivityWithName(String name)
	{
		// Returns the first activity whose name matches exactly, case included, or null if none
		// does.
		for (ActivityEntity activity : Global.mActivityList) {
			if(activity.getName().equals(name))
			{
				return activity;
			}
		}
		return null;
		
	}
	public ActivityEntity getActivityForSharingUserIdCard()
	{
		return getActivityWithName("ShareIDCard");
	}
    public void notifyFetchComplete(){
        NotificationService.getInstance().postNotification(KinveyNotification_ActivityFetchComplete, null);
    }
}
