/*
 * Shows three terms documents as tabs, each one a TermsWebFr that receives a different page
 * address under "mInputUrl". onCreate stores this activity and its tab buttons in static fields,
 * then opens the tab given by the "index" extra (0 by default). Tab clicks and the static
 * fragmentReplace swap the fragment and highlight the matching button. fragmentReplace and
 * getFragment use those static fields, so they work only after onCreate has run.
 */
package com.brivonor.chat.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.fragment.TermsWebFr;
import com.brivonor.chat.lock.PinLockActivity;
import com.brivonor.chat.util.JBlog;

public class TermsActivity extends PinLockActivity implements OnClickListener {

	public static Boolean flagLogin = false;
		
	public static final int FRAGMENT_0 = 0;
	public static final int FRAGMENT_1 = 1;
	public static final int FRAGMENT_2 = 2;

	public static Button bt_fragment_0, bt_fragment_1, bt_fragment_2;
	/**
	 * Index of the tab last requested; it is static, so it is shared by every use of this class.
	 */
	static int mCurrentFragmentIndex;
	public static FragmentActivity activity;
	public static Activity fa;
	public static Context context;
 
	@Override
	protected void onPause() {
		super.onPause();
		// MainActivity.another is true only while this screen is in the foreground.
		MainActivity.another = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.another = true;
	}

  private int index = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_acac);
		overridePendingTransition(R.anim.fade_in2, R.anim.effect_none);
		
		fa = this;
		activity = TermsActivity.this;
		context = TermsActivity.this;
		
		index = getIntent().getIntExtra("index", 0);

		bt_fragment_0 	= (Button) findViewById(R.id.tab_0);
		bt_fragment_0.setOnClickListener(this);
		
		bt_fragment_1 	= (Button) findViewById(R.id.tab_1);
		bt_fragment_1.setOnClickListener(this);
		
		bt_fragment_2 	= (Button) findViewById(R.id.tab_2);
		bt_fragment_2.setOnClickListener(this);
		
		mCurrentFragmentIndex = index;
		fragmentReplace(mCurrentFragmentIndex);

	}

	public static void fragmentReplace(int reqNewFragmentIndex) {
		// Puts the fragment for the index into ll_fragment222 with the tag "tName" plus the index,
		// for example "tName2" for index 2. commitAllowingStateLoss lets the change commit even
		// after the state has been saved, but the change may then be lost on restore.
		Fragment newFragment = getFragment(reqNewFragmentIndex);
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		String tname = "tName" + Integer.toString(reqNewFragmentIndex);
		transaction.replace(R.id.ll_fragment222, newFragment, tname);
		transaction.commitAllowingStateLoss();
	}
	
	private static Fragment getFragment(int idx) {
		
		// All tabs are cleared first so exactly one is highlighted for indexes 0 to 2. Any other
		// index logs and returns a fragment with no "mInputUrl" and no tab highlighted.
		bt_fragment_0.setSelected(false);
		bt_fragment_1.setSelected(false);
		bt_fragment_2.setSelected(false);
		
		Fragment newFragment = new TermsWebFr();
		Bundle args = new Bundle();

		switch (idx) {
		case FRAGMENT_0:
			bt_fragment_0.setSelected(true);
			args.putString("mInputUrl", "https://app.chatservice.example/chat/web_g5_one.php?bo_table=terms&wr_id=1");
			break;
			
		case FRAGMENT_1:
			bt_fragment_1.setSelected(true);
			args.putString("mInputUrl", "https://app.chatservice.example/chat/web_g5_one.php?bo_table=terms&wr_id=2");
			break;
			
		case FRAGMENT_2:
			bt_fragment_2.setSelected(true);
			args.putString("mInputUrl", "https://app.chatservice.example/chat/web_g5_one.php?bo_table=terms&wr_id=3");
			break;

		default:
			JBlog.d("Unhandle case");
			break;
		}

		newFragment.setArguments(args);
		
		return newFragment;
	}

	@Override
	public void onClick(View v) {
		// Each tab records its index before replacing the fragment, so mCurrentFragmentIndex
		// always names the tab shown last.
		switch (v.getId()) {
		case R.id.tab_0:
			mCurrentFragmentIndex = FRAGMENT_0;
			fragmentReplace(mCurrentFragmentIndex);
			break;
		case R.id.tab_1:
			mCurrentFragmentIndex = FRAGMENT_1;
			fragmentReplace(mCurrentFragmentIndex);
			break;
		case R.id.tab_2:
			mCurrentFragmentIndex = FRAGMENT_2;
			fragmentReplace(mCurrentFragmentIndex);
			break;

		default:
			break;
		}
	}

}
