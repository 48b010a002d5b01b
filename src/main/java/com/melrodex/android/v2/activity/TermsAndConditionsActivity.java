/*
 * Shows a WebView in a window that fills the width and wraps its height, with built-in zoom and a
 * default WebChromeClient; onCreate loads no page into it.
 */
package com.melrodex.android.v2.activity;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.UiUtils;

public class TermsAndConditionsActivity extends EverythingDotMe {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_terms_conditions_view);
		// Resizing the window after setContentView makes the screen full width but only as tall as
		// its content.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		WebView webView = (WebView) this.findViewById(R.id.webview);
	    WebSettings webSettings = webView.getSettings();
	    webSettings.setAllowFileAccessFromFileURLs(true);
	    webSettings.setAllowUniversalAccessFromFileURLs(true);
	    webSettings.setBuiltInZoomControls(true);
	    webView.setWebChromeClient(new WebChromeClient());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Passes the class's simple name to UiUtils.ignore on each resume, like the other
		// activities.
		UiUtils.ignore(TermsAndConditionsActivity.class.getSimpleName());
	}
}
