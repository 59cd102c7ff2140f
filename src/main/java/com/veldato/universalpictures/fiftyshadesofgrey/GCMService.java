/*
 * Handles Kinvey push messages: each message is shown as a system notification that opens the
 * splash screen, and a background pull of inbox messages is started. Exceptions from the base
 * class's intent handling are caught and sent to Crashlytics so that the service does not crash.
 * The other callbacks only log.
 */
package com.veldato.universalpictures.fiftyshadesofgrey;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.kinvey.android.push.KinveyGCMService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.InboxMessagesPullService;
import com.veldato.universalpictures.fiftyshadesofgrey.landing.SplashActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMService extends KinveyGCMService {

	/**
	 * Any exception from the base handler, which dispatches to the callbacks below, is caught here
	 * and reported.
	 */
	protected void onHandleIntent(Intent intent) {
		try {
			super.onHandleIntent(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	public void onMessage(String message) {
		// The inbox pull starts only if the notification was shown without an exception; on
		// failure, the stack trace is printed and nothing more happens.
		try{
			displayNotification(message);

			// Update inbox messages from server in background
			startService(new Intent(this, InboxMessagesPullService.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onError(String errorId) {
		Log.i("KINVEY-GCM", "onError: " + errorId);
	}

	public void onDelete(String msg) {
		Log.i("KINVEY-GCM", "onDelete: " + msg);
	}

	public void onRegistered(String regId) {
		Log.i("KINVEY-GCM", "onRegistered: " + regId);
	}

	public void onUnregistered(String regId) {
		Log.i("KINVEY-GCM", "onUnregistered: " + regId);
	}

	/**
	 * Tells the Kinvey push base class which receiver class belongs to this service.
	 */
	public Class getReceiver() {
		return GCMReceiver.class;
	}

	private void displayNotification(String message) {
		Log.i("fiftyshadesofgrey", "GCM - onMessage: " + message);

		// If the payload is not JSON or has no "message" field, the text stays empty and the
		// notification is still shown.
		String text = "";
		try {
			text = new JSONObject(message).getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Intent notificationIntent = new Intent(this, SplashActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// The current time is used as the request code, so each notification gets its own pending
		// intent rather than reusing an earlier one.
		PendingIntent contentIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), notificationIntent, 0);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon_fsog)
				.setContentTitle(getString(R.string.app_name))
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setTicker(text)
				.setContentText(text)
				.setContentIntent(contentIntent);

		// The fixed id 0 means a new message replaces the notification currently shown, not adding
		// another.
		notificationManager.notify(0, builder.build());
	}
}
