// Stands in for the Facebook SDK 3.x session (com.facebook.Session, sign-in): openActiveSession opens at once, with no
// login screen, for the facebook.* identity in signin.properties (stubs/, read from the class path).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import signin.Identities;

public class Session {
    private static Session activeSession;
    private SessionState state = SessionState.OPENED;
    GraphUser user;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /** Makes the active session open for the identity and calls back with OPENED on the main thread. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
        final Session session = new Session();
        Properties identity;
        try {
            identity = Identities.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Map<String, String> fields = new HashMap<>();
        for (String key : identity.stringPropertyNames()) {
            if (key.startsWith("facebook.")) {
                fields.put(key.substring("facebook.".length()), identity.getProperty(key));
            }
        }
        session.user = new GraphUser(fields);
        activeSession = session;
        new Handler(Looper.getMainLooper()).post(() -> callback.call(session, session.state, null));
        return session;
    }

    /** No login screen is started, so no result belongs to the session. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        user = null;
    }
}
