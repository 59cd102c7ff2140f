/*
 * Loads activity submissions into a lazily created singleton and saves new ones. `pullData`
 * throttles calls, then fetches the `ActivitySubmissions` collection with each `_activity`
 * reference resolved. `processReceivedData` rebuilds the local `mActivitySubmissionList`, copies
 * it into `Global.mActivitySubmissionList` and posts
 * `KinveyNotification_ActivitySubmissionFetchComplete`. The three `submitActivity*` overloads
 * build a submission and pass it to `upload`. `upload` adds the activity's points to the user
 * locally, saves the submission, reloads the user's points from the server and forces a new pull.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.dataservice;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.kinvey.android.AsyncAppData;
import com.kinvey.android.callback.KinveyListCallback;
import com.kinvey.android.callback.KinveyUserCallback;
import com.kinvey.java.Query;
import com.kinvey.java.User;
import com.kinvey.java.core.KinveyClientCallback;
import com.kinvey.java.model.KinveyMetaData;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.common.UIUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivityEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivitySubmissionEntity;

import java.math.BigDecimal;
import java.util.ArrayList;

public class KActivitySubmissionService {

	private Context mContext;
    private volatile static long mLastPullTimestamp;
    private volatile static boolean mIsProgressShow;
	/**
	 * This list is replaced by a new one on each successful pull. `submissionsForActivity` reads
	 * it, not the global list, so it is empty until a pull succeeds.
	 */
	private ArrayList<ActivitySubmissionEntity> mActivitySubmissionList;

    private static volatile KActivitySubmissionService sInstance = null;
	
	public static final String KinveyNotification_ActivitySubmissionFetchComplete = "KinveyNotification_ActivitySubmissionFetchComplete";

    public static KActivitySubmissionService getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new KActivitySubmissionService(context);
        }

        return sInstance;
    }

    public static void removeInstance(){
        sInstance = null;
    }

    private KActivitySubmissionService(Context context){
    	mContext = context;
    }
	
	/**
	 * Synchronized, so the throttle check and the timestamp update run as one step per instance.
	 * The null-client check comes before the throttle here, so the alert appears on every call
	 * without a client.
	 */
	public synchronized void pullData() {
		
		if(Global.mKinveyClient == null){
			Utils.showAlert(mContext, "Server error", "Can't get any data due to server error.", -1);
			processReceivedData(null);
			return;
		}
		
        // Drops calls made within 5000 ms of the last one. `upload` resets the timestamp to 0 so
        // that its own refresh gets through.
        if (System.currentTimeMillis() - mLastPullTimestamp < 5000){
            return;
        }
        mLastPullTimestamp = System.currentTimeMillis();
        Log.w("!!!", "KActivitySubmissionService.pullData");
		
		// The dialog appears only while the shared submission list exists and is empty.
		if(Global.mActivitySubmissionList != null && Global.mActivitySubmissionList.size() == 0)
		{
            Log.w("!!!", "KActivitySubmissionService.pullData.ShowProgress");
			mIsProgressShow = true;
			UIUtils.showProgressDialog(mContext);
		}
		AsyncAppData<ActivitySubmissionEntity> submissions = Global.mKinveyClient.appData("ActivitySubmissions", ActivitySubmissionEntity.class);		
		Query q = Global.mKinveyClient.query();
		submissions.get(q, new String[] {"_activity"}, new KinveyListCallback<ActivitySubmissionEntity>()
			{
	   		@Override
	   		public void onSuccess(ActivitySubmissionEntity[] result) {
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

    private void processReceivedData(ActivitySubmissionEntity[] result){
        Log.v("!!!", "KActivitySubmissionService received " + (result != null ? result.length : "null") + " events");

        // A null result keeps the old lists but still notifies listeners and closes the dialog.
        if(result == null){
            notifyFetchComplete();
            if(mIsProgressShow)
            {
                mIsProgressShow = false;
                UIUtils.hideProgressDialog();
            }
            return;
        }

        mActivitySubmissionList = new ArrayList<ActivitySubmissionEntity>();
        // The global list is cleared and then refilled from the new local list, so both hold the
        // same entries once the notification is posted.
        Global.mActivitySubmissionList.clear();

        for(int i = 0; i < result.length; i++)  {
            ActivitySubmissionEntity feedItem = result[i];
            int index = -1;
            for(int j = 0; i < mActivitySubmissionList.size(); i++)
            {
                if(mActivitySubmissionList.get(j).getId().equalsIgnoreCase( feedItem.getId()) )
                {
                    index = j;
                }
            }
            if(index > 0)
            {
                KinveyMetaData kvMetaData = (KinveyMetaData) feedItem.get("_kmd");
                if(kvMetaData.getLastModifiedTime().compareToIgnoreCase(mActivitySubmissionList.get(index).getKvMetaData().getLastModifiedTime()) > 0)
                {
                    mActivitySubmissionList.remove(index);
                    mActivitySubmissionList.add(index, feedItem);
                }
            }
            else{
                mActivitySubmissionList.add(feedItem);
            }
        }

        Global.mActivitySubmissionList.addAll(mActivitySubmissionList);
        notifyFetchComplete();
        if(mIsProgressShow)
        {
            mIsProgressShow = false;
            UIUtils.hideProgressDialog();
        }
    }
	public ArrayList<ActivitySubmissionEntity> submissionsForActivity(ActivityEntity activity)
	{
		ArrayList<ActivitySubmissionEntity> submissionList = new ArrayList<ActivitySubmissionEntity>();
		if(mActivitySubmissionList != null)
		{
			for (ActivitySubmissionEntity submission : mActivitySubmissionList) {
				// Skips submissions without an activity and matches activity ids without regard to
				// case.
				if(submission.getActivity()!= null && submission.getActivity().getId().equalsIgnoreCase(activity.getId()))
				{
					submissionList.add(submission);
				}
			}
		}
		return submissionList;
	}
	/**
	 * Each shorter overload passes null for the missing URL or tracked code, and nulls leave those
	 * fields unset.
	 */
	public void submitActivity(ActivityEntity activity)
	{
		submitActivityWithURL(activity,null);
	}
	public void submitActivityWithURL(ActivityEntity activity,String url)
	{
		submitActivityWithURLAndCode(activity,url,null);
	}
	public void submitActivityWithURLAndCode(ActivityEntity activity,String url,String trackedCode)
	{
		ActivitySubmissionEntity submission = ActivitySubmissionEntity.newSubmissionWithActivity(activity);
		if(url != null)
		{
			submission.setUrl(url);
		}
		if(trackedCode != null)
		{
			submission.initTrackedCodeReference(trackedCode);
		}
		// An activity that needs no verification is saved as "completed" straight away. Otherwise
		// the status stays as `newSubmissionWithActivity` set it.
		if(!activity.requiresVerification())
		{
			submission.setStatus("completed");
		}
        upload(submission, activity.getPoints());
	}
	public void upload(ActivitySubmissionEntity submission, int points)
	{
		
		AsyncAppData<ActivitySubmissionEntity> submissions = Global.mKinveyClient.appData("ActivitySubmissions", ActivitySubmissionEntity.class);		 
		boolean isProgressShown = false;
		// Whether the dialog is shown depends on the activity list being empty; `hideProgress`
		// carries that choice into the save callback.
		if(Global.mActivityList != null && Global.mActivityList.size() == 0)
		{
			isProgressShown = true;
			UIUtils.showProgressDialog(mContext);
		}
        final boolean hideProgress = isProgressShown;

        Object oPoints = Global.mKinveyClient.user().get("points");

        BigDecimal bdPoints;
        // A missing value or any value that is not a `BigDecimal` counts as 0. Example: stored
        // points 40 plus an activity worth 15 gives 55 on the local user.
        if(oPoints != null && oPoints instanceof BigDecimal){
            bdPoints = (BigDecimal) Global.mKinveyClient.user().get("points");
        }
        else{
            bdPoints = new BigDecimal(0);
        }
        // The sum is stored only on the local user object before the save; the server value is
        // read back after a successful save.
        Global.mKinveyClient.user().put("points", bdPoints.add(new BigDecimal(points)));
        submissions.save(submission, new KinveyClientCallback<ActivitySubmissionEntity>() {
     		
     		@Override
     		public void onSuccess(ActivitySubmissionEntity result) {
                Log.v("fiftyshadesofgrey", "save completed");
				if(hideProgress)
				{
					UIUtils.hideProgressDialog();
				}
         		// Replaces the local points with whatever the server now holds, overwriting the
         		// sum set before the save.
         		Global.mKinveyClient.user().retrieve(new KinveyUserCallback() {
        			@Override
        			public void onSuccess(User user){
        				try {
        					Global.mKinveyClient.user().put("points", user.get("points"));
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        			}
        			@Override
        			public void onFailure(Throwable throwable){
        				Crashlytics.logException(throwable);
        			}
        		});
     			
                // The refresh after a save must run, whatever the throttle says.
                mLastPullTimestamp = 0;
                pullData();
     		}
     		@Override
     		public void onFailure(Throwable error) {
                Crashlytics.logException(error);
     			Log.e("fiftyshadesofgrey", "failed to fetch all", error);
     			UIUtils.hideProgressDialog();
     			
     		}
            });
	}
    public void notifyFetchComplete(){
        NotificationService.getInstance().postNotification(KinveyNotification_ActivitySubmissionFetchComplete, null);
    }
}
