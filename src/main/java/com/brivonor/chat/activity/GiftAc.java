/*
 * Hosts the gift-sending screen. It sets the title, makes the back row finish the activity, and
 * places a GiftFr into the container with the recipient serial from the "to_user_sno" extra. The
 * shared MainActivity.another flag is raised while the screen is resumed and cleared on pause.
 */
package com.brivonor.chat.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.fragment.GiftFr;
import com.brivonor.chat.lock.PinLockActivity;

/**
 * 면표: 선물 전송 화면.
 */
public class GiftAc extends PinLockActivity {

	@Override
	protected void onPause() {
		super.onPause();
		MainActivity.another = false;
	}

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.another = true;

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_ac);

        TextView pageTitle = (TextView)findViewById(R.id.txt_page_title);
        pageTitle.setText(getString(R.string.send_gift));

        RelativeLayout layBack = (RelativeLayout) findViewById(R.id.lay_back);
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        // Make certain Fragment is created at Activity's host container
        String to_user_sno = getIntent().getStringExtra("to_user_sno")  ;
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
        // After recreation the FragmentManager restores the earlier GiftFr into the container, so
        // a new one is added only when the container is empty; adding one every time would stack a
        // second copy.
        if (fragment == null) {
            fragment = new GiftFr();
            Bundle args = new Bundle();
            // The recipient travels in the fragment's arguments, which the framework keeps across
            // recreation. A missing extra is passed on as null.
            args.putString("to_user_sno", to_user_sno);
            fragment.setArguments(args);
            fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }
}
