/*
 * Loads one terms page into a WebView with JavaScript on, from the fragment's mInputUrl argument
 * passed through JBConn.serverUrl, and loads every followed link the same way in the same view.
 */
package com.brivonor.chat.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivonor.chat.R;
import com.brivonor.chat.util.JBConn;

/**
 * Web page from the "mInputUrl" argument (one terms page of TermsActivity).
 */
public class TermsWebFr extends Fragment {

	public TermsWebFr() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_terms_web, container, false);

		WebView mWebView = (WebView) v.findViewById(R.id.web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the link here keeps it inside this WebView instead
				// of handing it to another app.
				view.loadUrl(JBConn.serverUrl(url));
				return true;
			}
		});
		// The fragment must be created with an arguments bundle; without one getArguments returns
		// null and this line throws.
		mWebView.loadUrl(JBConn.serverUrl(getArguments().getString("mInputUrl")));

		return v;
	}
}
