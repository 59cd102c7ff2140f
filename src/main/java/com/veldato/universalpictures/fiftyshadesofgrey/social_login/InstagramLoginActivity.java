/*
 * Links or unlinks the Kinvey user's Instagram account. If an Instagram access token is already
 * stored, onCreate asks whether to disconnect; otherwise it starts Instagram authorization. When
 * authorization succeeds, the listener copies the Instagram id into the Kinvey user and
 * updateKinveyUser saves it. The activity then finishes with RESULT_OK or RESULT_CANCELED.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.social_login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import br.com.dina.oauth.instagram.InstagramApp;

import com.facebook.AppEventsLogger;
import com.kinvey.android.Client;
import com.kinvey.android.callback.KinveyUserCallback;
import com.kinvey.java.User;
import com.veldato.universalpictures.fiftyshadesofgrey.FSOGApplication;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.Settings;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;

public class InstagramLoginActivity extends Activity {

    /**
     * Handles Instagram OAuth with the client id, secret and callback URL from Settings, and
     * reports the outcome through listener.
     */
    private InstagramApp mApp;
    private Client mKinveyClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.instagram_login);
        Settings settings = Settings.getInstance(this);

        mApp = new InstagramApp(this, settings.InstagramClientId(), settings.InstagramClientSecret(), settings.InstagramCallbackURL());
        mApp.setListener(listener);

        mKinveyClient = ((FSOGApplication)getApplication()).getKinveyService();

        // A stored token means an account is already linked, so the user is offered a disconnect
        // instead of a new authorization; both buttons finish.
        if (mApp.hasAccessToken()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Disconnect from Instagram?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Only the stored Instagram token is cleared; the Kinvey user's
                            // instagram_user_id is left as it is.
                            mApp.resetAccessToken();
                            finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
            final AlertDialog alert = builder.create();

            alert.show();
        } else {
            // The authorization outcome arrives in listener's onSuccess or onFail.
            mApp.authorize(InstagramLoginActivity.this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
    }

    /**
     * A field initializer runs at construction, so this is already set when onCreate passes it to
     * setListener.
     */
    InstagramApp.OAuthAuthenticationListener listener = new InstagramApp.OAuthAuthenticationListener() {

        @Override
        public void onSuccess() {

            // The Instagram id known to mApp after authorization is set on the local user, then
            // saved by updateKinveyUser.
            mKinveyClient.user().put("instagram_user_id", mApp.getId());

            // Null because this activity shows no progress dialog; the callback's null checks then
            // skip the dismissal.
            updateKinveyUser(null);
        }

        @Override
        public void onFail(String error) {
            //Analytic action
            GoogleAnalyticsUtils.trackSystemActionNamed("Instagram Link Cancelled");
            // A null error only skips the toast; the result is still RESULT_CANCELED.
            if (error != null) {
                Toast.makeText(InstagramLoginActivity.this, error, Toast.LENGTH_SHORT).show();
            }
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    /**
     * Saves the current Kinvey user and tells the caller the outcome: RESULT_OK after a successful
     * save, RESULT_CANCELED after a failed one, then finishes.
     */
    public void updateKinveyUser(final ProgressDialog progressDialog) {

        mKinveyClient.user().update(new KinveyUserCallback() {

            @Override
            public void onFailure(Throwable t) {
                Toast myError = Toast.makeText(getApplicationContext(), "Linking Instagram user failed", Toast.LENGTH_SHORT);
                myError.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

                myError.show();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onSuccess(User user) {
                //Analytic action
                GoogleAnalyticsUtils.trackSystemActionNamed("Instagram Linked");
                Toast.makeText(getApplicationContext(), "Logged in with Instagram.", Toast.LENGTH_LONG).show();
                //Refresh the user data from Kinvey
                mKinveyClient.user().retrieve(null);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                setResult(RESULT_OK);
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
       // Finishing without setResult leaves the caller with Android's default RESULT_CANCELED.
       finish();
    }
}
