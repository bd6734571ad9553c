/*
 * Thin pass-throughs to android.util.Log; only d accepts a caller's tag, so i and e always log
 * under TAG.
 */
package com.brivonor.chat.util;

import android.util.Log;

/**
 * Log helpers; the one-argument forms log under the app's tag.
 */
public class JBlog {

	private static final String TAG = "chat";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
