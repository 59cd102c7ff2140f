/*
 * Shows a logo briefly and then sends the user to MainTabActivity when a user is logged in, or to
 * TourActivity otherwise. The logo image depends on the display size in pixels. After a delay of
 * SPLASH_TIME_OUT milliseconds, a posted runnable records whether the logged-in user is a guest,
 * starts the next screen and finishes the splash.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.landing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Window;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;

public class SplashActivity extends Activity
{
    /**
     * The delay in milliseconds before the runnable below routes the user on.
     */
    private static int SPLASH_TIME_OUT= 500;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);


        // Display.getSize fills the point with the display width and height in pixels.
        Display display= getWindowManager().getDefaultDisplay();
        Point size= new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;

        ImageView splashImage= (ImageView) findViewById(R.id.imgLogo);
        // Both dimensions must reach the threshold. A 1824×1200 landscape display fails the height
        // test and gets fs_logo.
        if(width >= 1200 && height >= 1824)
        {
            splashImage.setBackgroundResource(R.drawable.fsog_kindle_splash);
        }else
        {
            splashImage.setBackgroundResource(R.drawable.fs_logo);
        }

        // A Handler created on the main thread runs the runnable there, so it can start activities
        // directly.
        new Handler().postDelayed(new Runnable()
        {

            /*
             * Showing splash screen with a timer. This will be useful when you
             * want to show case your app logo / company
             */

            @Override
            public void run()
            {
                // Back during the delay finishes the splash; the user has then left the app.
                if (isFinishing())
                {
                    return;
                }
                if (Global.mKinveyClient.user().isUserLoggedIn())
                {
                    if (Utils.isGuestUser(SplashActivity.this))
                    {
                        GoogleAnalyticsUtils.trackSystemActionNamed("Guest Automatically Entered");
                    } else
                    {
                        GoogleAnalyticsUtils.trackSystemActionNamed("Automatically Logged In");
                    }

                    Intent i= new Intent(SplashActivity.this, MainTabActivity.class);

                    // When MainTabActivity already exists in the task, this flag brings that
                    // instance to the front instead of stacking a new one.
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    startActivity(i);
                } else
                {
                    Intent i= new Intent(SplashActivity.this, TourActivity.class);
                    startActivity(i);
                }
                // Finishing the splash removes it from the back stack, so Back from the next
                // screen does not show it again.
                finish();
            }
        }, SPLASH_TIME_OUT);

        Crashlytics.start(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
        GoogleAnalyticsUtils.trackScreenNamed("Launch Screen");
    }
}
