/*
 * Lists the nations from a string array resource. Tapping one returns its name to the caller in
 * the "user_nation" extra with RESULT_OK and closes the screen; the back control closes it without
 * a result.
 */
package com.brivonor.chat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.lock.PinLockActivity;

/**
 * Picks a nation; returns it as "user_nation" with RESULT_OK.
 */
public class NationActivity extends PinLockActivity {

    @Override
    protected void onPause() {
        super.onPause();
        // The next screen resumes after this pause, so if it is another app screen it sets the
        // flag true again.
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
        setContentView(R.layout.nation_activity);

        TextView pageTitle = (TextView) findViewById(R.id.txt_page_title);
        pageTitle.setText(R.string.title_nation);

        RelativeLayout layBack = (RelativeLayout) findViewById(R.id.lay_back);
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The same array backs the adapter and the click handler, so a row's position is also its
        // index here.
        final String[] nations = getResources().getStringArray(R.array.nations);
        ListView listNation = (ListView) findViewById(R.id.list_nation);
        listNation.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, nations));
        listNation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("user_nation", nations[position]);
                setResult(RESULT_OK, intent);
                // Leaving through the back control never calls setResult, so the caller then gets
                // RESULT_CANCELED and no extra.
                finish();
            }
        });
    }
}
