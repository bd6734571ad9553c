/*
 * Counts started app screens through PageListener callbacks. When the count falls to zero outside
 * a configuration change, the app is taken as backgrounded and becomes locked. The next resumed
 * screen other than AppLockActivity then starts AppLockActivity in UNLOCK mode, provided the lock
 * is enabled and a passcode is stored. A correct checkPasscode lifts the lock.
 */
package com.brivonor.chat.lock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The app lock: keeps the passcode and asks for it when the app comes back from the background.
 */
public class AppLock implements PageListener {

	final Application app;
	private final SharedPreferences prefs;

	private boolean enabled = true;
	// True from the start and after the last screen stopped: the next resumed screen asks.
	private boolean locked = true;
	/**
	 * Screens started but not yet stopped. Example: A starts (1), opening B starts it (2), A stops
	 * (1), so no lock; Home then stops B (0) and locks.
	 */
	private int started;

	AppLock(Application app) {
		this.app = app;
		prefs = app.getSharedPreferences("app_lock", Context.MODE_PRIVATE);
	}

	public boolean isPasscodeSet() {
		return prefs.contains("passcode");
	}

	public void setPasscode(String passcode) {
		// commit writes synchronously, so isPasscodeSet sees the change right after.
		prefs.edit().putString("passcode", passcode).commit();
	}

	public void removePasscode() {
		prefs.edit().remove("passcode").commit();
	}

	// A right code also lifts a pending lock.
	public boolean checkPasscode(String passcode) {
		// passcode must not be null; with no stored code the comparison is false and the lock
		// stays.
		boolean ok = passcode.equals(prefs.getString("passcode", null));
		if (ok) {
			locked = false;
		}
		return ok;
	}

	// Re-arms the lock after disable().
	public void enable() {
		enabled = true;
	}

	// Suspends the lock, e.g. while the camera or gallery is open.
	public void disable() {
		enabled = false;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (activity instanceof AppLockActivity) {
			// The lock screen is skipped so that its own resume does not start another copy of
			// itself.
			return;
		}
		// While locked, every resumed screen starts the lock screen again until checkPasscode
		// succeeds.
		if (locked && enabled && isPasscodeSet()) {
			Intent intent = new Intent(activity, AppLockActivity.class);
			intent.putExtra("type", AppLockActivity.UNLOCK);
			activity.startActivity(intent);
		} else {
			// With no passcode set, or the lock disabled, this also clears locked, so nothing asks
			// again until the next trip to the background.
			locked = false;
			// Back from the camera or gallery (disable()): the next trip to the background asks again.
			enabled = true;
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		started++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// No screen of the app left visible: it went to the background (a rotation does not count).
		if (--started == 0 && !activity.isChangingConfigurations()) {
			locked = true;
		}
	}

	@Override
	public void onActivityCreated(Activity activity) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity) {
	}
}
