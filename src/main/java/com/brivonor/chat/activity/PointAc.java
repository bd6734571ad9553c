/*
 * Shows the point list screen: it sets the title, makes the back area finish the activity, and
 * hosts a PointFr in fragmentContainer. Like PhotoTalk, it keeps MainActivity.another true while
 * it is in the foreground.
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
import com.brivonor.chat.fragment.PointFr;
import com.brivonor.chat.lock.PinLockActivity;

public class PointAc extends PinLockActivity {

    @Override
    protected void onPause() {
        super.onPause();
        MainActivity.another = false;
    }
    public void onResume() {
        super.onResume();
        MainActivity.another = true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_ac);
        TextView txtTitle = (TextView) findViewById(R.id.txt_page_title);
        txtTitle.setText(R.string.point_list);
        RelativeLayout layBack = (RelativeLayout) findViewById(R.id.lay_back);
        layBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
        // After recreation, such as a rotation, the fragment manager restores the existing
        // fragment, so a new PointFr is added only when none is found.
        if (fragment == null) {
            fragment = new PointFr();
            fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }
}
