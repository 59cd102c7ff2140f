/*
 * Links the signed-in Kinvey user to a Google+ profile. onCreate opens the Google account picker,
 * and onResume shows a progress dialog while the flow runs. onActivityResult takes the chosen
 * account and requests the Google+ profile with that account's OAuth scope. A 200 response gives
 * the profile id, which is stored on the Kinvey user and saved by updateKinveyUser. Every ending
 * dismisses the shared progress dialog and finishes the activity: a picker failure, a non-200
 * response, a failed save or a successful save.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.social_login;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.AccountPicker;
import com.kinvey.android.Client;
import com.kinvey.android.callback.KinveyUserCallback;
import com.kinvey.java.User;
import com.veldato.universalpictures.fiftyshadesofgrey.FSOGApplication;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;
import com.norrania.authorized.AuthorizedActivity;
import com.norrania.authorized.Response;
import com.norrania.authorized.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class GoogleLoginActivity extends AuthorizedActivity {
    // The request code must be 0 or greater.
    private static final int GPLAY_REQUEST_CODE = 782049854;
    // The setting signin.server points the host elsewhere (see README); the given one is the default.
    private static final String PLUS_PEOPLE_ME = System.getProperty("signin.server", "https://www.googleapis.com") + "/plus/v1/people/me";
    private static final String simpleApiKey = "YOUR_GOOGLE_API_KEY";
    /**
     * The oauth2: prefix plus the scope URL forms the scope string passed to get along with the
     * chosen account name.
     */
    static final String SCOPE_STRING = "oauth2:https://www.googleapis.com/auth/plus.me";
    /**
     * Created on the first onResume and shared by the response handler, error and
     * updateKinveyUser, each of which dismisses it before finishing.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Account name returned by the picker; the profile request is made for this account.
     */
    private String mAccount;
    /**
     * Google+ profile id from the response body, copied into the Kinvey user as
     * googleplus_user_id.
     */
    private String mID;
    private Client mKinveyClient;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.google_login);

        // Shared Kinvey client from the application; its current user is the one updated here.
        mKinveyClient = ((FSOGApplication)getApplication()).getKinveyService();


        try {
            // Only Google accounts are offered; the choice comes back to onActivityResult under
            // GPLAY_REQUEST_CODE.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, false, null, null, null, null);
            startActivityForResult(intent, GPLAY_REQUEST_CODE);
        }catch(Exception e) {
            Crashlytics.logException(e);
            Toast myError = Toast.makeText(getApplicationContext(), "Google play service was not installed on your device", Toast.LENGTH_SHORT);
            myError.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

            myError.show();

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or any other request code only dismisses the progress dialog.
        if(requestCode == GPLAY_REQUEST_CODE && resultCode == RESULT_OK) {

            // The picker returns the chosen account name under KEY_ACCOUNT_NAME.
            mAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

            get(PLUS_PEOPLE_ME + "?key=" + simpleApiKey, mAccount, SCOPE_STRING, null, new ResponseHandler() {
                @Override
                public void handle(Response response) {
                    // Any status other than 200 goes to error, which finishes the activity, so no
                    // id is saved.
                    if(response.status != HttpURLConnection.HTTP_OK)
                        error(response);
                    else {
                        try {
                            // A body that is not a JSON object throws JSONException, which is
                            // rethrown unchecked rather than reported to the user.
                            JSONObject profile = new JSONObject(new String(response.body));
                            mID = profile.optString("id");
                            Log.i("AuthorizedActivity", "Google+ Authorized. Proceeed to login");
                            //Analytic action
                            GoogleAnalyticsUtils.trackSystemActionNamed("Google Linked");
                            // put only sets the attribute on the local user object;
                            // updateKinveyUser is what saves it to the server.
                            mKinveyClient.user().put("googleplus_user_id", mID);
                            updateKinveyUser(mProgressDialog);
                        } catch (JSONException je) {
                            throw new RuntimeException(je);
                        }

                    }
                }
            });
        } else {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }


    }


    @Override
    public void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
        // Only the first resume creates the dialog, so returning from the account picker does not
        // open a second one.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, "Connecting to Google+", "Please wait...");
        }
    }

    /**
     * Logs the status and body of a non-200 response, tells the user linking failed, closes the
     * progress dialog and finishes, as a failed save does.
     */
    protected void error(Response response) {
        String resp = new String(response.body);
        Log.d("AuthorizedActivity","Error " + response.status + " body: " + resp);
        Toast.makeText(getApplicationContext(), "Linking Google+ user failed", Toast.LENGTH_SHORT).show();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        finish();
    }


    //Kinvey: saves the user Google+ ID
    public void updateKinveyUser(final ProgressDialog progressDialog) {

        mKinveyClient.user().update(new KinveyUserCallback() {

            @Override
            public void onFailure(Throwable t) {
                Toast myError = Toast.makeText(getApplicationContext(), "Linking Google+ user failed", Toast.LENGTH_SHORT);
                myError.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

                myError.show();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                finish();
            }

            @Override
            public void onSuccess(User user) {
                //Refresh the user data from Kinvey
                mKinveyClient.user().retrieve(null);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                finish();
            }
        });
    }
}
