/*
 * Shows a support chat page in a WebView loaded from SmsConstants.freshbotUrl. After every page
 * load, and whenever the page signals through the JSBridge interface, the user details stored
 * under the "user_info" preference are passed to the page's window.initate function. File requests
 * from the page open a document picker with request code 910, and onActivityResult returns the
 * chosen Uri through the stored callback. The back key walks the web history before closing the
 * activity.
 */
package com.melrodex.android.v2.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.UiUtils;

import app.constants.SmsConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatBoatActivity extends EverythingDotMe {
    /**
     * Shared by injectUserInfo and the back-key handling, so it must be set before the page loads.
     */
    WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatbots);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_melrodex);
        setSupportActionBar(mToolbar);
        TextView tvTitle= (TextView) mToolbar.findViewById(R.id.tv_title);
        tvTitle.setText("Help and Support");
        mToolbar.findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        webView= (WebView) findViewById(R.id.commentswebview);
        configureWebView(webView, "");
    }

    private void configureWebView(WebView webview, String homepage) {
        // Remote debugging of the page is on only in builds marked debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Replaced by the client set further down; only the last client set receives callbacks.
        webview.setWebViewClient(new WebViewClient());
        // Don't save data entered into forms
        webview.getSettings().setSaveFormData(false);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setAllowContentAccess(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // This later call overrides LOAD_NO_CACHE, so cached content is used when available.
        webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webview.getSettings().setGeolocationEnabled(true);
        // Page scripts can call methods of JsBridge through the global object JSBridge.
        webview.addJavascriptInterface(new JsBridge(), "JSBridge");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load, so the user details are sent again each time the
                // page changes.
                injectUserInfo();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if(fileChooserCallback != null) {
                    fileChooserCallback = null;
                }
                // Kept until onActivityResult answers it; a new request simply replaces an earlier
                // one.
                fileChooserCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // Returning true tells the WebView that the app will deliver the result through
                // the callback.
                startActivityForResult(intent, 910);
                return true;
            }
        });
        webview.loadUrl(SmsConstants.freshbotUrl);
    }


    private ValueCallback<Uri[]> fileChooserCallback;

    void injectUserInfo() {
        // A missing preference is read as "{}"; invalid JSON leaves jsonObject null.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(prefs.getString("user_info", "{}"));
        } catch (JSONException e) {
        }
        String firstName = AppUtils.jsonStringOrNull(jsonObject, "first_name");
        String lastName = AppUtils.jsonStringOrNull(jsonObject, "last_name");
        String mobileNumber =AppUtils.jsonStringOrNull(jsonObject, "mobile_number");
        String email= AppUtils.jsonStringOrNull(jsonObject, "email_id");
        String userIdhappay = AppUtils.jsonStringOrNull(jsonObject, "melrodex_id");
        // values are quoted as escaped string literals so they cannot break out of the script
        String code = "window.initate("+JSONObject.quote(String.valueOf(userIdhappay))+", "+JSONObject.quote(String.valueOf(email))+","+JSONObject.quote(String.valueOf(mobileNumber))+","+JSONObject.quote(String.valueOf(firstName))+","+JSONObject.quote(String.valueOf(lastName))+")";
        webView.evaluateJavascript(code,new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String res) {
                try{
                    // Any exception thrown while dismissing the dialog is swallowed.
                    loadingDialog.dismiss();
                }catch (Exception ignored){

                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            // Cancel answers the page with null, when a callback is pending. The callback is kept
            // and replaced on the next chooser request.
            if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
        } else if (resultCode == RESULT_OK) {
            if (fileChooserCallback == null) return;
            if (fileChooserCallback == null) return;
            if (resultCode != RESULT_OK) return;
            // Only the single Uri from getData is passed, and the callback is cleared so it is not
            // answered twice.
            fileChooserCallback.onReceiveValue(new Uri[]{data.getData()});
            fileChooserCallback = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(ChatBoatActivity.class.getSimpleName());
    }

    class JsBridge {

        /**
         * Expects JSON like {"value": "true"}. Any other value, or a message that is not valid
         * JSON, is ignored.
         */
        @JavascriptInterface
        public void freshChatBot(String message) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                String initiated = jsonObject.getString("value");
                if (initiated != null && initiated.equals("true")){
                    // Bridge methods run on the web view's own thread; the page is scripted from
                    // the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            injectUserInfo();
                        }
                    });
                }
            } catch (JSONException e1) {
            }
        }
    }

    ProgressDialog loadingDialog;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous web page while there is one, and only closes the activity once
        // the history is exhausted.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
