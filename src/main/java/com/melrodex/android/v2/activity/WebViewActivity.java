/*
 * Shows a web page in a WebView, taking the URL and an optional title from the launching intent,
 * and finishes at once when no URL is given. Page requests for a file picker go to the system
 * chooser, and the picked files return through a callback the WebView supplies. That callback is
 * held in filePathCallback between onShowFileChooser and onActivityResult, so only one chooser
 * request is pending at a time.
 */
package com.melrodex.android.v2.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.UiUtils;

public class WebViewActivity extends EverythingDotMe {

    /**
     * Single-URI callback read only by the pre-Lollipop branch of onActivityResult, which returns
     * without action while it is null.
     */
    private ValueCallback<Uri> uploadMessage;
    public ValueCallback<Uri[]> filePathCallback;

    private void setupWebView(WebView webView, String url) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setGeolocationEnabled(true);

        // The extra must be the string "true". Pinch zoom and a wide viewport with overview mode
        // then fit a large image to the screen.
        if (getIntent().hasExtra("fromImageUrl") && getIntent().getStringExtra("fromImageUrl").equals("true")) {
            webView.getSettings().setBuiltInZoomControls(true); // allow pinch to zoom
            webView.getSettings().setUseWideViewPort(true); // use a wide viewport
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // A still-pending callback is answered with null first, because the WebView
                // expects each callback to get a value, and the new request replaces it.
                if (WebViewActivity.this.filePathCallback != null) {
                    WebViewActivity.this.filePathCallback.onReceiveValue(null);
                    WebViewActivity.this.filePathCallback = null;
                }

                WebViewActivity.this.filePathCallback = filePathCallback;

                // createIntent builds the chooser intent from the page's accepted types and its
                // multiple-selection setting.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException e) {
                    // Returning false tells the WebView no chooser was shown, and the callback is
                    // dropped so it is not answered later.
                    WebViewActivity.this.filePathCallback = null;
                    UiUtils.showToast(WebViewActivity.this, "Cannot Open File Chooser");
                    return false;
                }

                return true;
            }
        });

        webView.loadUrl(url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On Lollipop and later, only request code 100 is handled here; any other code goes to the
        // superclass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] results = null;

            if (requestCode != 100) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            } else if (this.filePathCallback == null) {
                return;
            }

            // parseResult yields null when the user cancels, and that null is still delivered so
            // the page's file input is released.
            results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            this.filePathCallback.onReceiveValue(results);
            // Cleared after delivery so a later request does not answer a spent callback.
            this.filePathCallback = null;
            super.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode != 1) {
            UiUtils.showToast(this, "Failed to Upload Image");
            super.onActivityResult(requestCode, resultCode, data);
        } else if (this.uploadMessage == null) {
            return;
        } else {
            Uri uri = null;
            // A URI is passed only for RESULT_OK with data; a cancel or missing data gives null.
            if (!(data == null || resultCode != RESULT_OK)) {
                uri = data.getData();
            }
            this.uploadMessage.onReceiveValue(uri);
            this.uploadMessage = null;
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_web_view);

        WebView webView = findViewById(R.id.web_view);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if (getIntent().hasExtra("title")) {
                getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
            }
        }

        // The title is applied before this check; without a url extra the activity shows a toast
        // and finishes at once.
        if (getIntent().hasExtra("url")) {
            setupWebView(webView, getIntent().getStringExtra("url"));
        } else {
            Toast.makeText(this, "No URL", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(WebViewActivity.class.getSimpleName());
    }
}
