/*
 * Tests the inbox through the pull service, the list, the message detail and a push. startMainTabs
 * logs in and launches MainTabActivity, which starts InboxMessagesPullService. runPull builds that
 * service from the started intent and waits until the unread count label becomes visible, and
 * stopPullTimer cancels the service's timer task through reflection after each test.
 * storedMessages reads the local database directly, so what the pull saved can be checked apart
 * from the list. waitFor is the shared poll: it sleeps and idles the main looper so work done on
 * other threads can post its results.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldato.universalpictures.fiftyshadesofgrey.AppTestCase;
import com.veldato.universalpictures.fiftyshadesofgrey.GCMService;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.MessageEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.SentMessageEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.InboxMessagesPullService;
import com.veldato.universalpictures.fiftyshadesofgrey.db.DBDataSource;
import com.veldato.universalpictures.fiftyshadesofgrey.landing.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

/** The inbox: the pull of the user's messages, the list, reading a message, and a push. */
public class InboxTest extends AppTestCase {

    /** Logs the fan in and starts the main tabs as the splash does. */
    private static MainTabActivity startMainTabs() {
        logIn("fan", "fanpass1");
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        idle();
        return main;
    }

    private InboxMessagesPullService pull;

    /** Runs the pull service the main tabs started; its timer task runs at once on the timer's thread. */
    private void runPull(MainTabActivity main) throws InterruptedException {
        // getNextStartedService consumes the started intent, so each test can run runPull only
        // once.
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(InboxMessagesPullService.class.getName(), started.getComponent().getClassName());
        // Starts the service with flags 0 and start id 1.
        pull = Robolectric.buildService(InboxMessagesPullService.class, started).create().startCommand(0, 1).get();
        TextView count = main.findViewById(R.id.lblMessageCount);
        // The count label turning visible is taken as the sign that the pull has finished and
        // posted its result.
        waitFor(() -> count.getVisibility() == View.VISIBLE);
    }

    /** Stops the pull's 10-minute repeat, which would otherwise outlive the test. */
    @After
    public void stopPullTimer() throws Exception {
        if (pull != null) {
            // The timer task sits in a private field, so it is read by reflection; renaming that
            // field makes the teardown throw NoSuchFieldException.
            Field task = InboxMessagesPullService.class.getDeclaredField("mTimerTask");
            task.setAccessible(true);
            ((TimerTask) task.get(pull)).cancel();
        }
    }

    /** Idles the main looper until the work of the service's threads has shown, at most 10 s. */
    private static void waitFor(BooleanSupplier shown) throws InterruptedException {
        // At most 400 polls of 25 ms, which makes the 10 s limit.
        for (int i = 0; i < 400 && !shown.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        // The condition is checked once more after the loop, so running out of time fails with
        // "timed out" instead of letting the test go on.
        assertTrue("timed out", shown.getAsBoolean());
    }

    private static ListView openInbox(MainTabActivity main) {
        main.findViewById(R.id.tabbtn_inbox).performClick();
        idle();
        return main.findViewById(R.id.lv_inboxMessages);
    }

    private static List<MessageEntity> storedMessages() {
        // A new data source is opened and closed on each call, so every call sees the rows as they
        // are now.
        DBDataSource db = new DBDataSource(RuntimeEnvironment.getApplication());
        db.open();
        List<MessageEntity> messages = db.getMessages();
        db.close();
        return messages;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.lblMessageTitle)).getText().toString();
    }

    @Test
    public void pullStoresTheUsersMessagesAndShowsTheUnreadCount() throws Exception {
        MainTabActivity main = startMainTabs();
        runPull(main);

        // Two of the three stored messages are unread.
        assertEquals("2", ((TextView) main.findViewById(R.id.lblMessageCount)).getText().toString());
        List<MessageEntity> stored = storedMessages();
        List<String> rows = new ArrayList<>();
        for (MessageEntity m : stored) {
            rows.add(m.getId() + " " + m.getSentMessageId() + " read=" + m.isRead() + " " + m.getTo() + " "
                    + m.getMessageTypeEntity().getName());
        }
        // Rows come back newest first, sm-3 down to sm-1, and the welcome message is already read
        // when it is stored.
        assertEquals(List.of(
                "m-news sm-3 read=false Alex Morgan News",
                "m-assignment sm-2 read=false Alex Morgan Assignment",
                "m-welcome sm-1 read=true Alex Morgan News"), rows);
    }

    @Test
    public void inboxListsMessagesNewestFirstWithTypeColoursAndReadRowsDimmed() throws Exception {
        MainTabActivity main = startMainTabs();
        ListView list = openInbox(main);
        // Before the pull the list is empty, which shows the rows come from the pull.
        assertEquals(0, list.getAdapter().getCount());
        runPull(main); // its "updateMessages" broadcast reloads the open list
        // populateItems makes the ListView create its child rows, so getChildAt returns views.
        shadowOf(list).populateItems();

        assertEquals(3, list.getChildCount());
        View news = list.getChildAt(0), assignment = list.getChildAt(1), welcome = list.getChildAt(2);
        assertEquals("Premiere news", title(news));
        assertEquals("A new assignment is waiting", title(assignment));
        assertEquals("Welcome to the fan club", title(welcome));
        // Unread rows keep full opacity and read rows are drawn at 0.3, compared exactly.
        assertEquals(1f, news.getAlpha(), 0f);
        assertEquals(0.3f, welcome.getAlpha(), 0f);
        // the type colour on the bar and the icon; a read message is grey whatever its type
        int newsColour = Color.parseColor("#c0392b"), grey = main.getResources().getColor(R.color.grey);
        // The bar of an unread row takes its message type's colour, and a read row's bar takes the
        // grey resource.
        assertEquals(newsColour, ((ColorDrawable) news.findViewById(R.id.v_readMsg).getBackground()).getColor());
        assertEquals(grey, ((ColorDrawable) welcome.findViewById(R.id.v_readMsg).getBackground()).getColor());
        // The icon is tinted with the same colour through an SRC_ATOP filter.
        assertEquals(new PorterDuffColorFilter(newsColour, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) news.findViewById(R.id.ivIconMessage)).getDrawable().getColorFilter());
        assertEquals(new PorterDuffColorFilter(grey, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) welcome.findViewById(R.id.ivIconMessage)).getDrawable().getColorFilter());
    }

    @Test
    public void messagesStoredBeforeTheDeviceLanguageChangesStillList() throws Exception {
        MainTabActivity main = startMainTabs();
        runPull(main);
        // The default locale is saved and put back in finally, so later tests do not run under the
        // Japanese locale.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN); // its AM/PM markers are not English
        try {
            ListView list = openInbox(main);
            shadowOf(list).populateItems();
            // All three rows still appear, so the stored dates are read back under the changed
            // locale.
            assertEquals(3, list.getChildCount());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void openingAnUnreadMessageShowsItAndMarksItReadHereAndOnTheBackend() throws Exception {
        MainTabActivity main = startMainTabs();
        ListView list = openInbox(main);
        runPull(main);
        shadowOf(list).populateItems();

        // Row 0 is the newest message, the unread news.
        shadowOf(list).performItemClick(0);
        idle();

        assertEquals("Premiere news", ((TextView) main.findViewById(R.id.lblMsgTitle)).getText().toString());
        assertEquals("The Fan Club", ((TextView) main.findViewById(R.id.lblMsgFrom)).getText().toString());
        assertEquals("Alex Morgan", ((TextView) main.findViewById(R.id.lblMsgTo)).getText().toString());
        assertEquals("The premiere date is set.", ((TextView) main.findViewById(R.id.lblMsgDescription)).getText().toString().trim());
        // Reading the news message drops the unread count from 2 to 1.
        assertEquals("1", ((TextView) main.findViewById(R.id.lblMessageCount)).getText().toString());
        // Index 0 is the news message, because stored messages come back newest first.
        assertTrue(storedMessages().get(0).isRead());
        // Fetches the sent message sm-3 from the backend with a blocking call, to confirm that its
        // read flag was written there too.
        SentMessageEntity sent = Global.mKinveyClient.appData("SentMessages", SentMessageEntity.class)
                .getEntityBlocking("sm-3", null).execute();
        assertTrue(sent.isHasRead());

        main.findViewById(R.id.actionbar_back_button).performClick();
        idle();
        shadowOf(list).populateItems();
        // The back button pops the detail, which leaves the inbox's child back stack empty.
        assertEquals(0, MainTabActivity.mInboxFragment.getChildFragmentManager().getBackStackEntryCount());
        // Back on the list, the message just read is dimmed like the other read rows.
        assertEquals(0.3f, list.getChildAt(0).getAlpha(), 0f);
    }

    @Test
    public void pushShowsTheMessageAsANotificationAndStartsThePull() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A push arrives as the c2dm RECEIVE broadcast with the app's package as its category, and
        // the message field of the msg JSON becomes the notification text.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("msg", "{\"message\": \"A new assignment is waiting\"}"));
        idle();
        // The receiver only starts GCMService, so the test builds and runs the service itself.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(GCMService.class.getName(), push.getComponent().getClassName());

        Robolectric.buildService(GCMService.class, push).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification is posted from the service's own thread, so the test waits for it.
        waitFor(() -> shadowOf(notifications).size() == 1);

        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(shown).getContentTitle());
        assertEquals("A new assignment is waiting", shadowOf(shown).getContentText());
        // Tapping the notification opens SplashActivity.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
        // peek leaves the intent in the queue, so the following getNextStartedService can still
        // take it and check that the push started the pull service.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(InboxMessagesPullService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
