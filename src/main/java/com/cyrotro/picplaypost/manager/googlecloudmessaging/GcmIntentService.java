/*
 * Handles incoming push intents on the IntentService worker thread and turns them into one
 * status-bar notification that opens MainActivity. onHandleIntent asks GoogleCloudMessaging for
 * the message type, picks the text to show and passes it to sendNotification. Intents with empty
 * extras or with any other type show nothing.
 */
package com.cyrotro.picplaypost.manager.googlecloudmessaging;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.ui.MainActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
	
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	public static final String tag = GcmIntentService.class.getSimpleName();
	
	public GcmIntentService() {
		super("GcmIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
		if(!extras.isEmpty()){
			
			if("send_error".equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			}else if("deleted_messages".equals(messageType)) {
				sendNotification("Deleted messages on server: " + extras.toString());
			}else if("gcm".equals(messageType)){
				
				// The default key is checked before message, so a payload carrying both shows only
				// the default text; a gcm message with neither key shows nothing.
				if(extras.containsKey("default")) {
					sendNotification(extras.getString("default"));
				}else if(extras.containsKey("message")){
					sendNotification(extras.getString("message"));
				}
			}
		}
		// Reached after every branch, including those that post nothing, so each handled intent is
		// completed through GcmBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	private void sendNotification(String msg) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class), 0);
		
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("PicPlayPost")
				.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(msg))
				.setContentText(msg);
		
		mBuilder.setContentIntent(contentIntent);
		// Because NOTIFICATION_ID is fixed, each new message replaces the previous notification
		// instead of stacking.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
