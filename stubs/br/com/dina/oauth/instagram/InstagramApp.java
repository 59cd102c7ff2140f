// Stands in for the Instagram OAuth helper (br.com.dina.oauth.instagram.InstagramApp, sign-in): authorize keeps the
// instagram.* token and id of signin.properties (stubs/, read from the class path) and calls the listener.
package br.com.dina.oauth.instagram;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Properties;

import signin.Identities;

public class InstagramApp {
    private final SharedPreferences prefs;
    private OAuthAuthenticationListener listener;

    public interface OAuthAuthenticationListener {
        void onSuccess();

        void onFail(String error);
    }

    public InstagramApp(Context context, String clientId, String clientSecret, String callbackUrl) {
        prefs = context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
    }

    public void setListener(OAuthAuthenticationListener listener) {
        this.listener = listener;
    }

    public boolean hasAccessToken() {
        return prefs.getString("access_token", null) != null;
    }

    public void resetAccessToken() {
        prefs.edit().clear().apply();
    }

    public String getId() {
        return prefs.getString("id", null);
    }

    /**
     * Unlike the library's authorize, which opens an Instagram login dialog built from the
     * constructor's client id and callback URL, this stub ignores those arguments and signs in at
     * once from the properties.
     */
    public void authorize(Activity activity) {
        Properties identity;
        try {
            identity = Identities.load();
        } catch (IOException e) {
            listener.onFail(e.getMessage());
            return;
        }
        prefs.edit().putString("access_token", identity.getProperty("instagram.token"))
                .putString("id", identity.getProperty("instagram.id")).apply();
        listener.onSuccess();
    }
}
