package com.brivonor.chat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.lock.PinLockActivity;
import com.brivonor.chat.util.JBConn;

/**
 * One board post, named by the "bo_table" and "wr_id" extras, as the server's web page.
 */
public class NoticeWeb extends PinLockActivity {

    private WebView mWebView;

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
        setContentView(R.layout.web_contents);

        TextView pageTitle = (TextView) findViewById(R.id.txt_page_title);
        pageTitle.setText(R.string.title_notice);

        RelativeLayout layBack = (RelativeLayout) findViewById(R.id.lay_back);
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        String bo_table = intent.getStringExtra("bo_table");
        String wr_id = intent.getStringExtra("wr_id");

        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(JBConn.serverUrl(url));
                return true;
            }
        });
        mWebView.loadUrl(JBConn.serverUrl("http://app.chatservice.example/chat/web_g5_one.php?bo_table="
                + bo_table + "&wr_id=" + wr_id));
    }
}
