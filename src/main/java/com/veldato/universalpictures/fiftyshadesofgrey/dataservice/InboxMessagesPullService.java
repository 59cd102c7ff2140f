/*
 * Pulls the signed-in user's inbox from the backend every ten minutes and copies it into the local
 * database. The service's `onHandleIntent` opens `DBDataSource`, takes the Kinvey client from the
 * application and, only for a logged-in user, schedules a `TimerTask` on a new `Timer`. Each run
 * queries the `SentMessages` collection and passes the result to
 * `handleOnSuccessSentMessagesRetrieve`. That method loads each referenced message, fills in the
 * recipient name, date and read flag, and stores it. It then broadcasts local intents with the
 * count of new unread messages.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.dataservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.kinvey.android.AsyncAppData;
import com.kinvey.android.Client;
import com.kinvey.java.Query;
import com.kinvey.java.model.KinveyMetaData;
import com.kinvey.java.query.AbstractQuery;
import com.veldato.universalpictures.fiftyshadesofgrey.FSOGApplication;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.KinveyUser;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.MessageEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.MessageTypeEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.SentMessageEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.db.DBDataSource;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class InboxMessagesPullService extends IntentService {

    /**
     * The no-argument constructor is the one Android uses when it starts the service; it names the
     * worker thread with an empty string.
     */
    public InboxMessagesPullService() {
        super("");
    }

    public InboxMessagesPullService(String name) {
        super(name);
    }

    /**
     * Set by `onHandleIntent` before the timer task runs, then used by the task and the handler,
     * so neither may run first.
     */
    private Client kinveyClient;
    private Context context;
    private DBDataSource datasource;
    private TimerTask mTimerTask;

    /**
     * Runs on the timer thread and makes one blocking fetch per sent message. It counts a message
     * only when `createMessage` does not return -1 and the sent record is unread.
     */
    private void handleOnSuccessSentMessagesRetrieve(SentMessageEntity[] result) {
        Log.v("fiftyshadesofgrey", "InboxMessagesPullService.received " + result.length + " events");
        int numberOfMsg = 0;
        // Server creation times are parsed as GMT. `displayFormat` has no time zone set, so it
        // shows them in the device's default zone as a 12-hour time with AM/PM.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat displayFormat = new SimpleDateFormat("M/d/yy, hh:mm a", Locale.US);
        // Holds hash codes of the message ids already handled in this batch. A message referenced
        // by several sent records is stored and counted only once. Because the query sorts newest
        // first, the newest sent record wins.
        ArrayList<Integer> messagesId = new ArrayList<Integer>();
        for (int i = 0; i < result.length; i++) {
            SentMessageEntity sentMessage = result[i];
            String messageId = (String) sentMessage.getMessage().getResolvedObject().get("_id");
            AsyncAppData<MessageEntity> appData = kinveyClient.appData("Messages", MessageEntity.class);
            MessageEntity message = null;
            try {
                // Fetches the message again with its `_message_type` reference resolved. The typed
                // entity is attached only when that resolution succeeded.
                message = appData.getEntityBlocking(messageId, new String[]{"_message_type"}).execute();
                if (message != null && message.getMessageType() != null
                        && message.getMessageType().getResolvedObject() != null) {
                    MessageTypeEntity typeEntity = message.getMessageType().getTypedObject(MessageTypeEntity.class);
                    if (typeEntity != null) {
                        message.setMessageTypeEntity(typeEntity);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            if (message != null) {
                String firstName = KinveyUser.getFirstName(kinveyClient);
                String lastName = KinveyUser.getLastName(kinveyClient);
                // Both names must be present; if either one is missing, the recipient is shown as
                // "Guest".
                if (firstName != null && lastName != null) {
                    message.setTo(firstName + " " + lastName);
                } else {
                    message.setTo("Guest");
                }
                try {
                    KinveyMetaData metaData = (KinveyMetaData) sentMessage.get("_kmd");
                    Date sentDate = dateformat.parse(metaData.getEntityCreationTime());
                    message.setDate(displayFormat.format(sentDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                message.setRead(sentMessage.isHasRead());
                message.setSentMessageId(sentMessage.getId());
                // Example: three sent records, where two point to the same unread message and one
                // is read. The first two yield one insert and a count of 1, and the read one adds
                // nothing, so `MsgCount` is 1.
                if (!messagesId.contains(messageId.hashCode())) {
                    messagesId.add(messageId.hashCode());
                    if (datasource.createMessage(message) != -1
                            && !sentMessage.isHasRead()) {
                        numberOfMsg++;
                    }
                }
            }
        }
        // Both broadcasts are sent only when at least one new unread message was stored, so
        // listeners hear nothing after a pull that added nothing.
        if (numberOfMsg > 0) {
            Intent intent = new Intent("updateMessagesCount");
            intent.putExtra("MsgCount", numberOfMsg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("updateMessages"));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        context = this;
        datasource = new DBDataSource(context);
        datasource.open();
        kinveyClient = ((FSOGApplication) getApplication()).getKinveyService();
        if (kinveyClient.user().isUserLoggedIn()) {
            Timer timer = new Timer();
            // Cancels any task this instance scheduled earlier, so only its latest task repeats.
            if (mTimerTask != null) {
                mTimerTask.cancel();
            }
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Log.d("!!!",
                            "InboxMessagesPullService.TimerTask run");
                    Query query = new Query();
                    // Limits the query to sent messages addressed to the current user, newest
                    // creation time first.
                    query.equals("to._id", kinveyClient.user().getId());
                    query.addSort("_kmd.ect", AbstractQuery.SortOrder.DESC);
                    AsyncAppData<SentMessageEntity> sentMessages = kinveyClient
                            .appData("SentMessages", SentMessageEntity.class);
                    try {
                        SentMessageEntity[] result = sentMessages
                                .getBlocking(query, new String[]{"Messages"}, 2, true).execute();
                        handleOnSuccessSentMessagesRetrieve(result);
                    } catch (Exception e) {
                        Log.e("fiftyshadesofgrey", "failed to fetch all", e);
                        Crashlytics.logException(e);
                    }

                }
            };
            // Starts at once and repeats every 600000 ms, which is ten minutes.
            timer.scheduleAtFixedRate(mTimerTask, 0, 600000);
        }
    }
}
