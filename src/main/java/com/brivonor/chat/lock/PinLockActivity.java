/*
 * Forwards every lifecycle callback of its subclasses to one static PageListener, always after the
 * framework's own handling. onCreate must ensure the lock first, because that call is what sets
 * the listener, and any callback before it would find the listener null.
 */
package com.brivonor.chat.lock;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of every screen: hands its lifecycle to the app lock's PageListener.
 */
public class PinLockActivity extends AppCompatActivity {

	// Set by LockManager.enableAppLock.
	static PageListener listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The lock exists from the first screen on, so getAppLock() never returns null after it.
		LockManager.getInstance().enableAppLock(getApplication());
		// Runs after enableAppLock so that listener is set; moving this line above that call would
		// throw on the first screen.
		listener.onActivityCreated(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		listener.onActivityStarted(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		listener.onActivityResumed(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		listener.onActivityPaused(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		listener.onActivityStopped(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listener.onActivitySaveInstanceState(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		listener.onActivityDestroyed(this);
	}
}
