/*
 * Fetches the app's settings record and stores its URLs as local app settings. `pullData` makes
 * one asynchronous query to the `AppSettings` collection and reads only its first record. It saves
 * each URL under a fixed key, then starts `GetShortUrlTask` to store a shortened contact URL from
 * a background thread. Errors are logged and no earlier settings are removed.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.dataservice;

import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.kinvey.android.AsyncAppData;
import com.kinvey.android.callback.KinveyListCallback;
import com.kinvey.java.Query;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.AppSettingsModel;

public class KAppSettingsService {
	private Context mContext;

    private static volatile KAppSettingsService sInstance = null;

	
    /**
     * Lazy singleton without locking. The constructor is public, so callers can also create
     * separate instances.
     */
    public static KAppSettingsService getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new KAppSettingsService(context);
        }

        return sInstance;
    }
    public KAppSettingsService(Context context){
    	mContext = context;
    }
    /**
     * Has no throttle, so each call makes a new request. A missing client shows an alert and
     * nothing is fetched.
     */
    public void pullData(){
    	if(Global.mKinveyClient == null){
			Utils.showAlert(mContext, "Server error", "Can't get any data due to server error.", -1);
			return;
		}
    	AsyncAppData<AppSettingsModel> appSettings  = Global.mKinveyClient.appData("AppSettings", AppSettingsModel.class);		
		Query q = Global.mKinveyClient.query();
		appSettings.get(q, new KinveyListCallback<AppSettingsModel>() {
			public void onSuccess(AppSettingsModel[] list) {
					// An empty or null result, or a null first record, leaves every stored setting
					// as it was.
					if(list != null && list.length > 0)
					{
						AppSettingsModel model = list[0];
						if(model != null){
							Utils.setAppSetting(mContext, "appSettingsTerms", model.getTermsUrl());
							Utils.setAppSetting(mContext, "appSettingsPrivacy", model.getPrivacyUrl());
							Utils.setAppSetting(mContext, "appSettingsContact", model.getContactUrl());
							Utils.setAppSetting(mContext, "appSettingsADTracking", model.getAdTrackingUrl());
							try {
                                // Shortening runs in the background, so `appSettingsContactShort`
                                // may be written after the other keys. A failure to start it does
                                // not stop the keys below from being saved.
                                new GetShortUrlTask().execute(model.getContactUrl());
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							Utils.setAppSetting(mContext, "appSettingFqaUrl", model.getFaqUrl());
							Utils.setAppSetting(mContext, "appSettingRateUrl", model.getRateUrl());
						}
					}
											
			}

			@Override
			public void onFailure(Throwable error) {
				Crashlytics.logException(error);
			}
		});

		
	}

    private class GetShortUrlTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // Only the first parameter is used. If shortening throws, nothing is stored and the
            // earlier short URL stays.
            if(params != null && params.length > 0) {
                try {
                    Utils.setAppSetting(mContext, "appSettingsContactShort", Utils.getShortUrl(params[0]));
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
            return null;
        }
    }
}
