/*
 * Sets up the process-wide services when the app starts: crash reporting, the analytics tracker,
 * UI and layout helpers, the file cache and a single Kinvey client, which is shared through Global
 * and the social bookmarks service. It also removes six previously saved share images. The app
 * object also holds the Facebook users and place the user selected, so screens can pass that
 * choice between them while the process lives.
 */
package com.veldato.universalpictures.fiftyshadesofgrey;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.kinvey.android.Client;
import com.kinvey.android.callback.KinveyPingCallback;
import com.veldato.universalpictures.fiftyshadesofgrey.common.DataManager;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.UIUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KSocialBookmarksService;
import com.veldato.universalpictures.fiftyshadesofgrey.imageasync.FileCache;

import java.util.List;

public class FSOGApplication extends Application {

    public static final String ACCOUNT_TYPE = "com.kinvey.myapplogin";
    public static final String AUTHTOKEN_TYPE = "com.kinvey.myapplogin";

    public static final String LOGIN_TYPE_KEY = "loginType";

    /**
     * The Facebook selection is kept here only through the setters below and stays null until one
     * of them is called.
     */
    private List<GraphUser> selectedUsers;
    private GraphPlace selectedPlace;
    private Client service;

    public List<GraphUser> getSelectedUsers() {
        return selectedUsers;
    }

    public void setSelectedUsers(List<GraphUser> selectedUsers) {
        this.selectedUsers = selectedUsers;
    }

    public GraphPlace getSelectedPlace() {
        return selectedPlace;
    }

    public void setSelectedPlace(GraphPlace selectedPlace) {
        this.selectedPlace = selectedPlace;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }

    /**
     * Runs once per process from onCreate, so every service it creates exists before any activity
     * or service uses it.
     */
    private void initialize() {
        // Create a Crashlytics instance
        Crashlytics.start(getApplicationContext());
        
//        initialize Google Analytics tracker
        initGoogleAnalyticsTracker();
        
        // Keep reference to Application Context in UIUtils
        UIUtils.setContext(this);

        // Layouts are in dp already, so LayoutAdjuster keeps them as laid out
        DataManager.mXRate = DataManager.mYRate = 1;
        
        // Create File Manager
        Global.mFileCache = new FileCache(getApplicationContext(), "fm");

        // Create Kinvey client
        service = new Client.Builder(this).build();

        // Ping the Kinvey server - Valid client exists
        service.ping(new KinveyPingCallback() {
            @Override
            public void onSuccess(Boolean result) {
            }

            @Override
            public void onFailure(Throwable t) {
                Crashlytics.logException(t);
            }
        });

        // Global and the bookmarks singleton get the same client instance as getKinveyService
        // returns, so all three share one connection setup.
        Global.mKinveyClient = service;
        KSocialBookmarksService.getInstance().mKinveyClient = service;
        
        Runnable clearDiskCacheTask = new Runnable() {
			
			@Override
			public void run() {
				Utils.deleteImageWithName(getApplicationContext(), getString(R.string.tweet_with_hashtag_filename));
				Utils.deleteImageWithName(getApplicationContext(), getString(R.string.share_your_inspiration_filename));
				Utils.deleteImageWithName(getApplicationContext(), getString(R.string.share_by_facebook_filename));
				Utils.deleteImageWithName(getApplicationContext(), getString(R.string.wake_up_with_grey_filename));
				Utils.deleteImageWithName(getApplicationContext(), getString(R.string.recruit_your_friends_filename));
				Utils.deleteImageWithName(getApplicationContext(), getString(R.string.go_coffee_run_filename));
			}
		};

		// Calling run directly, not on a thread, deletes the six images synchronously during
		// onCreate, before the first screen opens.
		clearDiskCacheTask.run();
    }

    public Client getKinveyService() {
        return service;
    }
    
   /**
    * Synchronized on the application instance, so two callers cannot create trackers at the same
    * moment.
    */
   synchronized void initGoogleAnalyticsTracker(){
    	GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
    	Tracker tracker = analytics.newTracker(R.xml.app_tracker);
    	GoogleAnalyticsUtils.setGoogleAnalyticsAppTracker(tracker);
    }
}
