/*
 * Yields a UUID that stays fixed for the install: the first construction derives it and writes it
 * to a private preferences file, and every later one reads it back. An ANDROID_ID gives a
 * name-based UUID from its UTF-8 bytes, so the same id always maps to the same UUID; without one,
 * a random UUID is stored.
 */
package com.brivonor.chat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * The device's id: made once from ANDROID_ID (random when there is none) and kept in the
 * app's preferences.
 */
public class DeviceUuidFactory {

	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";

	private UUID uuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id != null) {
			uuid = UUID.fromString(id);
		} else {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			try {
				uuid = androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8")) : UUID.randomUUID();
			} catch (java.io.UnsupportedEncodingException e) {
				uuid = UUID.randomUUID();
			}
			// commit writes synchronously, so the id is on disk before the constructor returns.
			prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
