/*
 * Shared base for profile screens, holding one static activity list that subclasses append
 * themselves to.
 */
package com.brivonor.chat.activity;

import android.app.Activity;

import com.brivonor.chat.lock.PinLockActivity;

import java.util.ArrayList;

public abstract class ProfileBaseActivity extends PinLockActivity {
	// 전체 activity
	public static ArrayList<Activity> actList = new ArrayList<Activity>();

}
