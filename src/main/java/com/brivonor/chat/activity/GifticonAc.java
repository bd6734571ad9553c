/*
 * Shows the gift voucher page with its title and a back control that finishes it, and sets
 * MainActivity.another while it is in front.
 */
package com.brivonor.chat.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.lock.PinLockActivity;

/**
 * Gift voucher screen of the More tab.
 */
public class GifticonAc extends PinLockActivity {

    @Override
    protected void onPause() {
        // When moving between screens the leaving one pauses before the next resumes, so a
        // following app screen sets the flag true again after this clears it.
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
        setContentView(R.layout.gifticon_ac);

        TextView pageTitle = (TextView) findViewById(R.id.txt_page_title);
        pageTitle.setText(R.string.title_gifticon);

        RelativeLayout layBack = (RelativeLayout) findViewById(R.id.lay_back);
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
