/*
 * Shows a terms document whose address arrives in the "tnc_url" extra, loaded through a hosted
 * document viewer in a WebView with swipe-to-refresh. Back cannot leave this screen; it closes
 * when the accept request returns status 200 or when the page fails to load. Without the extra,
 * onCreate stops after setting the layout, and no view is wired up.
 */
package com.melrodex.android.v2.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.TncLogListener;

public class TnCActivity extends EverythingDotMe implements ItemChangeListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    String tncUrl;
    private WebView webView;

    @Override
    public void onRefresh() {
        // tncUrl is appended as-is after the viewer's url parameter; a swipe or the first posted
        // run reloads the whole page.
        webView.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + tncUrl);
    }

    @Override
    public void onBackPressed() {
        // Back only shows a reminder to accept and never calls super, so the user cannot leave by
        // pressing back.
        UiUtils.showToast(this, getResources().getString(R.string.message_accept_tnc));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_accept) {
            //accept button clicked
            new TncLogListener(this, 51);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tnc);

        if (getIntent().hasExtra("tnc_url")) {
            tncUrl = getIntent().getStringExtra("tnc_url");
        }

        // Without a URL, the views stay unwired and nothing loads.
        if (tncUrl == null) {
            return;
        }

        webView = (WebView) this.findViewById(R.id.webview_tnc);
        Button acceptButton = (Button) findViewById(R.id.button_accept);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_to_refresh);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("tnc url", url);
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                UiUtils.showToast(TnCActivity.this, description);
                finish();
            }
        };
        webView.setWebViewClient(webViewClient);

        acceptButton.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(this);
        // Posting runs after the view is attached, so the refresh spinner is visible while the
        // first load starts; onPageFinished turns it off.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
                onRefresh();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(TnCActivity.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object item, int scope) {
        // Only status 200 closes the screen; the item is cast to ApiResponse, and any other status
        // leaves the screen open.
        if (((ApiResponse) item).getStatusCode() == 200) {
            finish();
        }
    }
}
