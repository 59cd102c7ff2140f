/*
 * Loads the whole Kinvey "NewUserLevelType" collection into the shared Global.mUserLevelTypeList,
 * then posts KinveyNotification_UserLevelTypeFetchComplete with no payload, so listeners read the
 * list itself. pullData throttles requests with a 5000 ms window that the callbacks reset to 0. It
 * shows a progress dialog only on a first load and records that in mIsProgressShow so the callback
 * knows whether to hide it. A failure leaves the list untouched and still notifies.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.dataservice;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.kinvey.android.AsyncAppData;
import com.kinvey.android.callback.KinveyListCallback;
import com.kinvey.java.model.KinveyMetaData;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.common.UIUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.UserLevelTypeEntity;

/**
 * Service wrapper to get User Level Types related information.
 */
public class KUserLevelTypeService {

    public static final String KinveyNotification_UserLevelTypeFetchComplete = "KinveyNotification_UserLevelTypeFetchComplete";
    private Context mContext;
    private static volatile KUserLevelTypeService sInstance = null;

    /**
     * Unlike the social feed service, a call inside the 5000 ms window here posts no notification
     * at all.
     */
    private volatile static long mLastPullTimestamp = 0;

    /**
     * True only while a dialog opened by pullData is showing; the asynchronous callbacks read it
     * to decide whether to hide it.
     */
    private static volatile boolean mIsProgressShow = false;

    public KUserLevelTypeService(Context _context) {
        mContext = _context;
    }

    public static KUserLevelTypeService getInstance(Context _context) {
        if (sInstance == null) {
            sInstance = new KUserLevelTypeService(_context);
        }
        return sInstance;
    }

    public static void removeInstance() {
        sInstance = null;
    }

    public void pullData() {
        long now = System.currentTimeMillis();

        if ((now - mLastPullTimestamp) < 5000) {
            // do nothing...
        } else {
            Log.w("!!!", "KUserLevelTypeService.pullData");
            // Set before the client check, so after the server-error alert any call within the
            // next 5 seconds is ignored.
            mLastPullTimestamp = System.currentTimeMillis();

            if (Global.mKinveyClient == null) {
                Utils.showAlert(mContext, "Server error", "Can't get any data due to server error.", -1);
                return;
            }

            // The dialog appears only when the list exists and is empty; a refresh over a filled
            // list runs without one.
            if (Global.mUserLevelTypeList != null && Global.mUserLevelTypeList.size() == 0) {
                Log.w("!!!", "KUserLevelTypeService.pullData.ShowProgress");
                mIsProgressShow = true;
                UIUtils.showProgressDialog(mContext);
            }
            AsyncAppData<UserLevelTypeEntity> levelTypes = Global.mKinveyClient.appData("NewUserLevelType",
                    UserLevelTypeEntity.class);

            // No query is given, so the request covers every record in the collection.
            levelTypes.get(new KinveyListCallback<UserLevelTypeEntity>() {

                @Override
                public void onSuccess(UserLevelTypeEntity[] result) {
                    mLastPullTimestamp = 0;
                    if (result == null) {
                        return;
                    }
                    Log.v("fiftyshadesofgrey", "received " + result.length + " events");

                    // The shared list is emptied and refilled in place, so every holder of that
                    // reference sees the new contents.
                    Global.mUserLevelTypeList.clear();
                    for (int i = 0; i < result.length; i++) {
                        UserLevelTypeEntity feedItem = result[i];
                        int index = -1;
                        int j = 0;
                        for (; i < Global.mUserLevelTypeList.size(); i++) {
                            if (Global.mUserLevelTypeList.get(j).getId().equalsIgnoreCase(feedItem.getId()))
                                index = j;
                        }
                        if (index > 0) {
                            KinveyMetaData kvMetaData = (KinveyMetaData) feedItem.get("_kmd");

                            if (kvMetaData.getLastModifiedTime().compareToIgnoreCase(
                                    Global.mUserLevelTypeList.get(index).getKvMetaData().getLastModifiedTime()) > 0) {

                                Global.mUserLevelTypeList.remove(index);
                                Global.mUserLevelTypeList.add(index, feedItem);
                            }
                            // else the one already in the list is newer
                        } else {
                            Global.mUserLevelTypeList.add(feedItem);
                        }
                    }
                    // Notifies before hiding the dialog; listeners must read
                    // Global.mUserLevelTypeList because the payload is null.
                    notifyFetchComplete();
                    if (mIsProgressShow) {
                        mIsProgressShow = false;
                        UIUtils.hideProgressDialog();
                    }

                }

                @Override
                public void onFailure(Throwable th) {
                    // On failure the list keeps its previous contents; the exception goes to
                    // Crashlytics before listeners are notified.
                    if (mIsProgressShow) {
                        mIsProgressShow = false;
                        UIUtils.hideProgressDialog();
                    }
                    mLastPullTimestamp = 0;
                    Crashlytics.logException(th);
                    Log.e("fiftyshadesofgrey", "failed to fetch all", th);

                    notifyFetchComplete();
                }
            });
        }
    }

    public void notifyFetchComplete() {
        NotificationService.getInstance().postNotification(KinveyNotification_UserLevelTypeFetchComplete, null);
    }

}
