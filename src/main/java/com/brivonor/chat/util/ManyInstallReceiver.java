/*
 * For each install broadcast, passes the referrer extra, which is null when the broadcast has
 * none, to a new SaveReferer.
 */
package com.brivonor.chat.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's install referrer and sends it to the server.
 */
public class ManyInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		new SaveReferer(context).execute(intent.getStringExtra("referrer"));
	}
}
