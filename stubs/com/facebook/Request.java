// Stands in for the Facebook SDK 3.x Graph request (com.facebook.Request, sign-in): the me request answers the
// session's identity (null once the session is closed) on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(session.user, new Response()));
    }
}
