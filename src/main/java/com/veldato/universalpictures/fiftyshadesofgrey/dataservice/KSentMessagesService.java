/*
 * Marks a sent message as read on the backend by calling the "setSentMessageRead" custom endpoint
 * with the message's sent-message id. The call is asynchronous and fire-and-forget: success is
 * only logged, failure is logged and reported to Crashlytics, and no local list or notification is
 * touched. The shared instance holds no state, and removeInstance simply lets the next getInstance
 * build a new one.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.dataservice;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.json.GenericJson;
import com.kinvey.android.AsyncCustomEndpoints;
import com.kinvey.java.core.KinveyClientCallback;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.MessageEntity;

public class KSentMessagesService {

    private volatile static KSentMessagesService sInstance = null;

    public static KSentMessagesService getInstance() {
        if (sInstance == null) {
            sInstance = new KSentMessagesService();
        }
        return sInstance;
    }

    public static void removeInstance() {
        sInstance = null;
    }

    public void setSentMessageToRead(MessageEntity message) {

        // The endpoint receives a JSON object with a single field, sentMessageID, taken from the
        // message.
        GenericJson input = new GenericJson();
        input.put("sentMessageID", message.getSentMessageId());
        AsyncCustomEndpoints<GenericJson, GenericJson> endpoints = Global.mKinveyClient.customEndpoints(GenericJson.class);
        endpoints.callEndpoint("setSentMessageRead", input, new KinveyClientCallback<GenericJson>() {
            @Override
            public void onSuccess(GenericJson result) {
                Log.v("fiftyshadesofgrey", "Message updated");
            }

            @Override
            public void onFailure(Throwable error) {
                Crashlytics.logException(error);
                Log.e("fiftyshadesofgrey", "Failed to update message", error);
            }
        });
    }


}
