/*
 * Shows a titled web page in a WebView with JavaScript on. The title and address come from the
 * goTitle and goUrl extras, and the address and every followed link go through JBConn.serverUrl.
 * The back control finishes the screen. NoticeWeb reuses it by setting the two extras before this
 * onCreate runs.
 */
package com.brivonor.chat.activity;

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
 * Web page from the "goUrl" extra under the title from "goTitle".
 */
public class WebContents extends PinLockActivity {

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
        pageTitle.setText(getIntent().getStringExtra("goTitle"));

        RelativeLayout layBack = (RelativeLayout) findViewById(R.id.lay_back);
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // links go through the server setting too
                view.loadUrl(JBConn.serverUrl(url));
                // true tells the WebView the link is handled, since it was just loaded here, so no
                // other app opens it.
                return true;
            }
        });
        // Read from the intent at creation, so a subclass must put goUrl and goTitle there before
        // calling super.onCreate.
        mWebView.loadUrl(JBConn.serverUrl(getIntent().getStringExtra("goUrl")));
    }
}
