/*
 * Handles incoming Google Cloud Messaging intents on the IntentService worker thread and routes
 * each message by its "gcm_gubun" extra. Chat messages ("mess") are broadcast locally, may raise a
 * single replaceable chat notification and may trigger a badge refresh. Video calls ("video")
 * start AlertVideo only while an app screen is flagged as in front. "check" does nothing, and any
 * other kind becomes an event notification. The two notification methods share the manager and
 * notification fields, which hold only the most recently built notification.
 */
package com.brivonor.chat.util;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.SplashScreen;
import com.brivonor.chat.activity.ChatActivity;

public class MSGService extends IntentService {
	
	/**
	 * Reassigned on every notify call, so these fields keep only the last manager lookup and
	 * builder.
	 */
	NotificationManager manager;
	NotificationCompat.Builder notification;
	SharedPreferences prefs;

	public MSGService() {
		// The name labels the IntentService's worker thread; intents are handled one at a time on
		// it.
		super("MSGService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// Classifies the intent as send error, deleted or normal message; only normal messages are
		// acted on.
		String messageType = gcm.getMessageType(intent);

        // The "Chat" preferences hold CURRENT_ACTIVE, the room id of the chat screen now open,
        // compared with the pushed room below.
        prefs = this.getSharedPreferences("Chat",Context.MODE_PRIVATE);
        
		// Empty extras skip all handling but still fall through to completeWakefulIntent.
		if (!extras.isEmpty()) {
			// Send errors and deleted-message notices are only logged.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.e("L2C", "Error");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.e("L2C", "Error");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				
				// The kind of push, which picks the branch below.
				String gubun = extras.getString("gcm_gubun");
				if (gubun.equals("mess")) { // 메시지 Push
					// an open chat room reloads, or shows its banner for another room
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("Msg").putExtra("gcm_bang_sno", extras.getString("gcm_bang_sno")));
					
			     	// No notification is raised for the room the user is already viewing.
			     	if (!prefs.getString("CURRENT_ACTIVE", "").equals(extras.getString("gcm_bang_sno"))) { // 같은 화면일때는 알림 X
			     		// The user's push setting must be "Y" for any chat notification.
			     		if (JBfunction.getMember(getApplicationContext(), "user_push").equals("Y")) {
			     			// Notifies only when none of the three static screen flags is set,
			     			// that is, when no tracked app screen is in front.
			     			if ( !MainActivity.focused && !ChatActivity.active && !MainActivity.another ) {
			     				sendNotification(extras.getString("gcm_title"), extras.getString("gcm_content"), extras.getString("gcm_fuser_sno"), extras.getString("gcm_fuser_name"), extras.getString("gcm_fuser_age"), extras.getString("gcm_bang_sno"), extras.getString("gcm_gubun"));
	     			}
			     		}
			        }
					// Runs whether or not a notification was shown: a logged-in user with
					// MainActivity active gets a badge refresh and a view broadcast.
					if (JBfunction.checkLogin(getApplicationContext()) && MainActivity.active) {
						new GetBadge().execute(JBfunction.getMember(getApplicationContext(), "user_sno"));
						Intent intentActivity = new Intent("com.brivonor.chat.view");
						// The data URI is part of the broadcast, so only receivers whose filter
						// accepts this scheme get it.
						intentActivity.setData(Uri.parse("honeytalk:"));
						sendBroadcast(intentActivity);
					}
					
		        } else if (gubun.equals("video")) {
		        	
		        	// If no screen flag is set, nothing is done even when push and video are
		        	// enabled; AlertVideo runs only in the else branch.
		        	if (!MainActivity.focused && !ChatActivity.active && !MainActivity.another) {
		        		if (JBfunction.getMember(getApplicationContext(), "user_push").equals("Y") && JBfunction.getMember(getApplicationContext(), "user_video").equals("Y")) {
		        			
		        		}
		        	} else {
		        		if (JBfunction.checkLogin(getApplicationContext()) && JBfunction.getMember(getApplicationContext(), "user_video").equals("Y")) {
		        			// Passes user id, room id and invite value, in that order, to
		        			// AlertVideo.
		        			new AlertVideo().execute(JBfunction.getMember(getApplicationContext(), "user_sno"), extras.getString("gcm_bang_sno"), extras.getString("gcm_invite"));
		        		}
		        	}
		        	
				} else if (gubun.equals("check")) { // 알림 아니고 푸시받는지만 테스트하는 녀석
				} else {
			        // Any other kind uses the keys til, msg, img and sno, and passes the kind on
			        // to SplashScreen.
			        sendNotificationEvent(extras.getString("til"), extras.getString("msg"), extras.getString("img"), extras.getString("sno"), gubun);
				}
				
			}
		}
		
		// Releases the wake lock taken by the wakeful receiver, so it must come after all
		// handling.
		MSGReceiver.completeWakefulIntent(intent);
	}
	
	private void sendNotification(String gcm_title, String gcm_content, String gcm_fuser_sno, String gcm_fuser_name, String gcm_fuser_age, String gcm_bang_sno, String gcm_gubun) {
		// A fixed id makes each new chat notification replace the previous one instead of
		// stacking.
		int notiId = 6981;
		
		Bundle args = new Bundle();
		args.putString("gcm_fuser_sno", gcm_fuser_sno);
		args.putString("gcm_fuser_name", gcm_fuser_name);
		args.putString("gcm_fuser_age", gcm_fuser_age);
		args.putString("gcm_fuser_distance", "");
		args.putString("gcm_bang_sno", gcm_bang_sno);
		
		Intent intent = new Intent(this, ChatActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a ChatActivity already on the stack, which then
		// receives the new extras.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("INFO", args);
		intent.putExtra("gcmGubun", gcm_gubun);
		intent.putExtra("gcmSno", "0");
		// FLAG_CANCEL_CURRENT cancels the earlier pending intent with request code 0, so a tap
		// always opens the newest room.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		notification =
				new NotificationCompat.Builder(this)
					.setContentIntent(pIntent)
					.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.icon_big))
					.setTicker(gcm_title)
					.setContentTitle(gcm_title)
					.setContentText(gcm_content)
					.setAutoCancel(true)
					.setPriority(NotificationCompat.PRIORITY_MAX)
					.setLights(Color.parseColor("#FFF200"), 3000, 2000)
					.setWhen(System.currentTimeMillis());

		// Older platforms get a different small icon than Lollipop and later, which draw small
		// icons as monochrome masks.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			notification.setSmallIcon(R.drawable.noti_icon);
		} else {
			notification.setSmallIcon(R.drawable.icon_ticker);
		}

		// Pattern in milliseconds: no delay, vibrate 100, pause 50, vibrate 700.
		if (JBfunction.getMember(getApplicationContext(), "user_vib").equals("Y")) notification.setVibrate( new long[] {0, 100, 50, 700});
		if (JBfunction.getMember(getApplicationContext(), "user_bell").equals("Y")) notification.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
		
		notification.setAutoCancel(true);

		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.notify(notiId, notification.build());
	}
	
	private void sendNotificationEvent(String til, String msg, String img, String sno, String gubun) {
		// Math.random() * 99999999 lies in [0, 99999999); truncating and adding 1 gives ids from 1
		// to 99999999, so event notifications stack.
		int noti_id = (int) (Math.random() * 99999999) + 1;
		
		notification =
				new NotificationCompat.Builder(this)
					.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.icon_big))
					.setTicker(til)
					.setContentTitle(til)
					.setContentText(msg)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
					.setAutoCancel(true)
					.setPriority(NotificationCompat.PRIORITY_MAX)
					.setVibrate(new long[] { 0, 700 })
					.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
					.setLights(Color.GREEN, 3000, 3000)
					.setWhen(System.currentTimeMillis());

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			notification.setSmallIcon(R.drawable.noti_icon);
		} else {
			notification.setSmallIcon(R.drawable.icon_ticker);
		}

		// An empty img keeps the big-text style; otherwise a fetched picture replaces it with
		// BigPictureStyle, using msg as summary.
		if (!img.equals("")) {
			Bitmap bmBigPicture = BitmapUtil.getImage(img);
			
			NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle(notification);
			bigStyle.setBigContentTitle(til);
			bigStyle.setSummaryText(msg);
			bigStyle.bigPicture(bmBigPicture);
			notification.setStyle(bigStyle);
		}

		Intent noti_intent = new Intent(this, SplashScreen.class);
		// NEW_TASK lets the activity start from a notification outside any existing task.
		noti_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		noti_intent.putExtra("gcmGubun", gubun);
		noti_intent.putExtra("gcmMessage", msg);
		noti_intent.putExtra("gcmSno", sno);

		// Using the notification id as request code keeps each event's pending intent distinct, so
		// FLAG_CANCEL_CURRENT does not cancel intents of other event notifications.
		PendingIntent pIntent = PendingIntent.getActivity(this, noti_id, noti_intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		notification.setContentIntent(pIntent);
		
		notification.setAutoCancel(true);

		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.notify(noti_id, notification.build());
	}

}
