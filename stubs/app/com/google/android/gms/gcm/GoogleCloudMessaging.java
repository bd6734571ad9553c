// Stand-in for Google Cloud Messaging (GoogleCloudMessaging), which is not served here.
// Only the members the app calls: getInstance, register, getMessageType and the message types.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String PREFS = "gcm_standin";
	private static final String KEY_REG_ID = "registration_id";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	// Hands out a random registration id, kept per app so later calls return the same one.
	public synchronized String register(String... senderIds) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_REG_ID, "");
		if (id.length() == 0) {
			id = "reg-" + UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_REG_ID, id).commit();
		}
		return id;
	}

	// The "message_type" extra of the intent; a plain message when it has none.
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
