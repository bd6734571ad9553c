/*
 * Keeps one process-wide AppLock, built lazily. A different Application instance asking for it
 * gets a new lock, and PinLockActivity's shared listener is pointed at that same lock.
 */
package com.brivonor.chat.lock;

import android.app.Application;

/**
 * Holds the one app lock.
 */
public class LockManager {

	private static LockManager instance;

	private AppLock appLock;

	public static synchronized LockManager getInstance() {
		if (instance == null) {
			instance = new LockManager();
		}
		return instance;
	}

	// Called by every PinLockActivity.onCreate; a new Application (a new process) gets a new lock.
	public synchronized void enableAppLock(Application app) {
		if (appLock == null || appLock.app != app) {
			appLock = new AppLock(app);
			PinLockActivity.listener = appLock;
		}
	}

	public AppLock getAppLock() {
		return appLock;
	}
}
