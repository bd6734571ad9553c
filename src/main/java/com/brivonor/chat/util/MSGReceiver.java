/*
 * Turns each push broadcast into a wakeful start of MSGService, copying every extra of the
 * broadcast onto the service intent so the service receives the payload as sent.
 */
package com.brivonor.chat.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM push and hands its extras on to MSGService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class MSGReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, MSGService.class);
		service.putExtras(intent);
		startWakefulService(context, service);
	}
}
