/*
 * Shows one event page in a WebView by POSTing the event serial and member serial to the event
 * URL, with a progress bar tracking the load. A close button can store a per-event "never show"
 * flag before leaving, and that option row appears only when eventPush is 0. Pages on the event
 * host can call back through a JavaScript bridge to close the screen or open another activity by
 * class name. Both back and close go through onBackPressed, which returns to MainActivity when
 * MainActivity.active is false.
 */
package com.brivonor.chat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.lock.PinLockActivity;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;
import com.brivonor.chat.util.JBlog;

import org.apache.http.util.EncodingUtils;

/**
 * 면표: 이벤트상세
 */
public class EventPopup extends PinLockActivity {

    private static final String EVENT_URL = "https://app.chat-service.example/chat/web_event.php";

    private RelativeLayout layNever;
    private CheckBox togNever;
    private WebView mWeb;
    private ProgressBar progressBar;
    private JBProgressDialog progressDialog;



    private String mInputUrl;
    private WebSettings mWebSettings;
    private ProgressBar mProgressBar;
    private WebView mWebView;

    /**
     * Set in onCreate and used by the bridge to start activities.
     */
    public static Context context;
    private String eventSno;
    private int eventPush;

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

    /**
     * When MainActivity.active is true, back behaves normally. Otherwise MainActivity is started
     * before this screen finishes, so the user lands on it.
     */
    @Override
    public void onBackPressed() {
        if(MainActivity.active){
            super.onBackPressed();
        }else{
            Intent intent = new Intent(this,MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_ac);


        context = this;
        Intent intent = getIntent();
        eventSno = intent.getStringExtra("eventSno");
        eventPush = intent.getIntExtra("eventPush",0);


        mWeb = (WebView)findViewById(R.id.web1);
        progressBar = (ProgressBar)findViewById(R.id.pro);

        WebSettings set = mWeb.getSettings();
        set.setJavaScriptEnabled(true);
        set.setBuiltInZoomControls(false);

        mWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        mWeb.setWebViewClient(new WebViewClient() {

            // Every link is loaded inside this WebView and true is returned, so navigation is
            // never handed to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
            }



            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Toast.makeText(EventPopup.this, "Loading Error ... " + description, Toast.LENGTH_SHORT)
                        .show();
            }
        });
        mWeb.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });


        // The body is built by hand as form fields; for example, serial "12" and member "7" give
        // "sno=12&user_sno=7".
        String POST_URL = JBConn.serverUrl(EVENT_URL);
        JBlog.i(POST_URL);
        String postData = "sno=" + eventSno + "&user_sno=" + JBfunction.getMember(context,"user_sno");
        mWeb.postUrl(POST_URL, EncodingUtils.getBytes(postData, "UTF-8"));
        // The bridge is exposed to page scripts under the name android, so a page calls
        // android.callAndroid(...).
        mWeb.addJavascriptInterface( new AndroidBridge(), "android");




        togNever = (CheckBox)findViewById(R.id.tog_never);

        ImageView imgBack = (ImageView)findViewById(R.id.img_close_event);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               // When the box is checked, "Y" is written under "pref_event_" plus the serial in
               // the "chat_event" preferences. commit writes synchronously before the screen
               // closes.
               if( togNever.isChecked()){
                   String prefName = "pref_event_"+eventSno;
                   SharedPreferences sharedPreferences = getSharedPreferences("chat_event", MODE_PRIVATE);
                   SharedPreferences.Editor editor = sharedPreferences.edit();
                   editor.putString(prefName,"Y");
                   editor.commit();
                   JBlog.i("saved");

               }
                // Closing goes through onBackPressed so the MainActivity fallback applies here
                // too.
                onBackPressed();
            }
        });


        layNever = (RelativeLayout)findViewById(R.id.lay_never);
        // The "never show" row stays hidden unless eventPush is 0, which is also its value when
        // the extra is absent.
        if(eventPush == 0){
            layNever.setVisibility(View.VISIBLE);
        }

        }




    /**
     * Compares only the scheme and host of the current page with the server event URL, ignoring
     * case. The path is ignored, and a page with no URL yet returns false.
     */
    private boolean isEventPage() {
        String current = mWeb.getUrl();
        if (current == null) {
            return false;
        }
        Uri uri = Uri.parse(current);
        Uri base = Uri.parse(JBConn.serverUrl(EVENT_URL));
        return base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost().equalsIgnoreCase(uri.getHost());
    }

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     * Bridge calls arrive on a WebView thread and are moved here before they touch the activity.
     */
    private final Handler handler = new Handler();
    private class AndroidBridge {
        @JavascriptInterface public void callAndroid(final String arg) {
            handler.post(new Runnable() {
                public void run() {

                    // "FINISH" closes the screen. An argument containing ".this" while on the
                    // event host has that suffix removed and is treated as a class name;
                    // "com.brivonor.chat.MainActivity.this" becomes
                    // "com.brivonor.chat.MainActivity". The class is loaded without initialization
                    // and started only if it is an Activity subclass. Every branch, including an
                    // unknown class, ends by finishing.
                    if(arg.equals("FINISH")){
                        finish();
                    }else if(arg.contains(".this") && isEventPage()) {
                        Class targetClass= null;

                        try {
                            targetClass = Class.forName(arg.replace(".this", ""), false, getClassLoader());
                            if (Activity.class.isAssignableFrom(targetClass)) {
                                Intent activityIntent = new Intent(context,targetClass);

                                context.startActivity(activityIntent);
                            }
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }

                        finish();
                    }else{
                        finish();
                    }


                }
            });
        }
    }


    /**
     * Replaces a failed page with a local HTML body from R.string.web_error and dismisses
     * progressDialog when a page finishes. It reads mProgressBar, mWebSettings and progressDialog,
     * which must be set before an instance receives callbacks.
     */
    class webViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            mWeb.loadData("<!doctype html><html lang=\"ko\"> <head><meta charset=\"UTF-8\"></head><body>"+getString(R.string.web_error)+"</body></html>", "text/html; charset=UTF-8",
                    null);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The bar is shown as a full-width strip 3 pixels high while the new URL loads.
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 3));
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mWebSettings.setJavaScriptEnabled(true);

            if(progressDialog!=null){
                progressDialog.dismiss();
            }

            super.onPageFinished(view, url);

        }
    }

    private class webViewChrome extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Below 100 the bar advances. At 100 it is hidden and given 0×0 layout params so it
            // takes no space.
            if (newProgress < 100) {
                mProgressBar.setProgress(newProgress);
            } else {
                mProgressBar.setVisibility(View.INVISIBLE);
                mProgressBar.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            }
        }
    }

  

    

}
