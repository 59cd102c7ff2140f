// Stand-in for the Kinvey SDK (com.kinvey.android.push.KinveyGCMService): an IntentService that hands
// an incoming push intent's "msg" extra to onMessage, then releases the app receiver's wake lock.
package com.kinvey.android.push;

import android.app.IntentService;
import android.content.Intent;

public abstract class KinveyGCMService extends IntentService {

    public KinveyGCMService() {
        super("KinveyGCMService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Object msg = intent.getExtras() != null ? intent.getExtras().get("msg") : null;
        if (msg != null) {
            onMessage(msg.toString());
        }
        try {
            getReceiver().getMethod("completeWakefulIntent", Intent.class).invoke(null, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public abstract void onMessage(String message);

    public abstract void onError(String error);

    public abstract void onDelete(String message);

    public abstract void onRegistered(String registrationId);

    public abstract void onUnregistered(String registrationId);

    public abstract Class getReceiver();
}
