/*
 * Works through the Facebook SDK's active session. Opening it may start the login UI, whose result
 * comes back through onActivityResult and must reach the session before the status callback fires.
 * Once the session is open, one Me request fetches the profile. Its fields become extras of the
 * registration screen.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.social_login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.veldato.universalpictures.fiftyshadesofgrey.landing.RegisterWithEmailActivity;

/**
 * Registers with Facebook: opens the Facebook session, asks for the user and opens RegisterWithEmailActivity filled
 * with the user's details, then finishes. A failed or cancelled login only finishes.
 */
public class FacebookLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // True lets the SDK show its login UI. The callback may run once per state change; only an
        // error or the opened state acts.
        Session.openActiveSession(this, true, new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (exception != null) {
                    finish();
                } else if (state.isOpened()) {
                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            // A failed Me request gives a null user, and the activity then
                            // finishes without opening the registration screen.
                            if (user != null) {
                                Intent intent = new Intent(FacebookLoginActivity.this, RegisterWithEmailActivity.class);
                                intent.putExtra("username", user.getUsername());
                                intent.putExtra("firstname", user.getFirstName());
                                intent.putExtra("lastname", user.getLastName());
                                // Email is read as a raw graph property and cast to String; it is
                                // null when the response has no such field.
                                intent.putExtra("email", (String) user.getProperty("email"));
                                intent.putExtra("facebookid", user.getId());
                                startActivity(intent);
                            }
                            // Finishes whether or not the registration screen was opened.
                            finish();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward the session never learns the login result, and the status callback
        // would not see the opened state.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }
}
