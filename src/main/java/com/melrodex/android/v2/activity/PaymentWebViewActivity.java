/*
 * Shows a payment page in a WebView and closes itself once the WebView reaches a fixed completion
 * address. onCreate reads the "url" extra, percent-decodes it and installs a WebViewClient that
 * watches finished pages, load errors and SSL errors. Only then does it load the page. Load errors
 * reuse one shared dialog. SSL errors show a new dialog each time, and both of its buttons cancel
 * the load.
 */
package com.melrodex.android.v2.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.UiUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PaymentWebViewActivity extends EverythingDotMe{

WebView webView;
String url;

@Override
@SuppressLint("SetJavaScriptEnabled")
protected void onCreate(Bundle savedInstanceState) {
// This runs ahead of setContentView because window features must be requested before any content
// is added.
requestWindowFeature(Window.FEATURE_NO_TITLE);
super.onCreate(savedInstanceState);
setContentView(R.layout.activity_payment_web_view);
getSupportActionBar().setDisplayHomeAsUpEnabled(true);
getSupportActionBar().setTitle("Payment");
url=getIntent().getStringExtra("url");
webView=(WebView)findViewById(R.id.web_payment);

webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setPluginState(WebSettings.PluginState.ON);

try {
	url=URLDecoder.decode(url, "UTF-8");
} catch (UnsupportedEncodingException e) {
}

       // One dialog serves every load error. Each error overwrites its title and message before
       // showing it again.
       final AlertDialog alertDialog = new AlertDialog.Builder(PaymentWebViewActivity.this).create();
webView.setWebViewClient(new WebViewClient() 
{
	@Override
  public void onPageFinished(WebView view, String url) {
                         
		// Finishing on this address closes the screen, and the comparison ignores case. Every
		// other page goes to the default handling.
		if(url.equalsIgnoreCase("https://v2.portal.example/net.html")){
			finish();
			
		}
		else
      super.onPageFinished(webView, url);
  }

	 @Override
   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		 // An error on the completion address also closes the screen, with no dialog.
		 if(failingUrl.equalsIgnoreCase("https://v2.portal.example/net.html")){
				finish();
				return;
				
			}
	       alertDialog.setTitle("Error");
	                 alertDialog.setMessage(description);
	                 // The listener adds nothing, so clicking OK only dismisses the dialog.
	                 alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int which) {
	                         return;
	                       }
	                 });
	                 alertDialog.show();    
	} 
	 
	 @Override
	 public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

        super.onReceivedHttpError(view, request, errorResponse);

	}
	 
	 
	 @Override
	public void onReceivedSslError(WebView view, final  SslErrorHandler handler, SslError error) {
	
		 // The SSL load stays pending until a button on this dialog decides it.
		 AlertDialog.Builder builder = new AlertDialog.Builder(PaymentWebViewActivity.this);
	        String message = "SSL Certificate Invalid";

	            builder.setMessage( message);

	            // Both buttons cancel the handler, so a page with a rejected certificate is never
	            // shown.
	            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {

	                    handler.cancel();
	                }
	            });
	            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {

	                    handler.cancel();
	                }
	            });

	        final AlertDialog dialog2 = builder.create();
	        dialog2.show();
	}
	
	
	 @Override
   public boolean shouldOverrideUrlLoading(WebView view, String URL) {

    return super.shouldOverrideUrlLoading(webView, URL);
}
});
webView.setWebChromeClient(new WebChromeClient());
webView.loadUrl(url);
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	// The Back key leaves through onBackPressed and returns true, so the WebView never steps back
	// through its own history.
	if (keyCode == KeyEvent.KEYCODE_BACK) {
		onBackPressed();
		return true;
	}
	return super.onKeyDown(keyCode, event);
}

@Override
protected void onResume() {
	super.onResume();
	UiUtils.ignore(PaymentWebViewActivity.class.getSimpleName());
}
}
