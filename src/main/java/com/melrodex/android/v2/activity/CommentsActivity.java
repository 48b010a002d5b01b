/*
 * Shows a web page of comments for one report, travel request, money request or card load request
 * inside a WebView. onCreate reads ids and a sub-type from the launching intent and maps the
 * sub-type to entity and line-item ids and titles. It adds the company id, token and role flag
 * from the application's request headers and serialises everything with Gson into modelJson.
 * setupWebView then loads the admin page, and when the page finishes it passes modelJson to
 * window.initWebView. The page can call back through JSBridge to open an image, and its file
 * requests go through the system chooser and return in onActivityResult.
 */
package com.melrodex.android.v2.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CommentWebDataModel;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.ReportDetailModel;
import com.melrodex.models.TRFModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsActivity extends EverythingDotMe implements View.OnClickListener, TabLayout.OnTabSelectedListener, ItemChangeListener {


    /**
     * Stays empty unless the intent supplies a non-null "twfId"; a non-empty value makes the page
     * mode "workflow", otherwise it is "preworkflow".
     */
    public String workflowId="";
    public String objectId = "";
    public String resourceId = "";
    public String openExpenseId;
    public String openTrId;
    WebView webView;
    /**
     * Holds the page's pending file request between onShowFileChooser and onActivityResult; it is
     * answered once and then set back to null.
     */
    public ValueCallback<Uri[]> fileUploadCallback;
    TRFModel trfModel;
    ReportDetailModel reportDetail;
    JSONArray transactionsJson;
    public int subType;
    ArrayList<String> tripIds;
    ProgressDialog loadingDialog;

    /**
     * Read only by the older-platform branch of onActivityResult, for request code 1.
     */
    private ValueCallback<Uri> fileChooserCallback;

    /**
     * Built at the end of onCreate and read in onPageFinished, so it must be set before
     * setupWebView starts the load.
     */
    String modelJson;

    /**
     * Defaults; onCreate replaces four of them through getFlexText. The same strings are sent to
     * the page as entity names and matched against tab labels in onTabSelected.
     */
    String reportsTitle = "Reports";
    String expensesTitle = "Expenses";
    String trfsTitle = "TRFs";
    String tripsTitle = "Trips";
    String moneyRequestsTitle = "Money Requests";
    String cardLoadRequestsTitle = "Card Load Requests";


    private void setupWebView(WebView webView, String url) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setGeolocationEnabled(true);
        // Exposes ImageBridge.comments to page scripts as window.JSBridge.comments.
        webView.addJavascriptInterface(new ImageBridge(), "JSBridge");
        // Indeterminate dialog that stays up until the page has been handed its data; onDestroy
        // closes it if the activity ends first.
        loadingDialog = ProgressDialog.show(CommentsActivity.this,"Fetching Data","Please wait...",true);
        // Replaces the plain client set a few lines above, so this one handles page-finished and
        // link events.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // hand the page data to the web page once it has loaded
                String javascript = "window.initWebView(" + JSONObject.quote(modelJson) + ")";
                // JSONObject.quote turns modelJson into an escaped JavaScript string literal, so
                // initWebView gets the whole JSON as one string argument. The dialog closes only
                // after the script has run, and any exception from dismiss, such as a window that
                // is already gone, is ignored.
                webView.evaluateJavascript(javascript, new android.webkit.ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        try {
                            loadingDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each link the page navigates to is opened with ACTION_VIEW in another app;
                // returning true stops the WebView from loading it itself.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A request that is still waiting is answered with null first, which cancels it on
                // the page before the new callback takes its place.
                if (fileUploadCallback != null) {
                    fileUploadCallback.onReceiveValue(null);
                    fileUploadCallback = null;
                }
                fileUploadCallback = filePathCallback;
                // createIntent builds the chooser from the page's accept types; code 100 is the
                // one onActivityResult checks on newer platforms.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException e) {
                    // With no app to pick files, the callback is dropped and false tells the
                    // WebView the request was not handled.
                    fileUploadCallback = null;
                    UiUtils.showToast(CommentsActivity.this, "Cannot Open File Chooser");
                    return false;
                }
                return true;
            }

        });


        // Loading starts only after both clients and the bridge are attached, so onPageFinished
        // and JSBridge are in place for the first page.
        webView.loadUrl(url);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_melrodex);
        setSupportActionBar(toolbar);
        TextView tvTitle = toolbar.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.title_comments);

        toolbar.findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        int comType = getIntent().getIntExtra("com_type", -1);
        // An absent "sub_type" gives -1, which matches no case in either switch below, so no model
        // is read and the entity ids stay empty.
        subType = getIntent().getIntExtra("sub_type", -1);

        // The null check keeps the empty default, so workflowId.length() below never meets null.
        if (getIntent().hasExtra("twfId") && getIntent().getStringExtra("twfId") != null)
            workflowId = getIntent().getStringExtra("twfId");

        if (getIntent().hasExtra("object_id") && getIntent().getStringExtra("object_id") != null)
            objectId = getIntent().getStringExtra("object_id");
        if (getIntent().hasExtra("resource_id") && getIntent().getStringExtra("resource_id") != null)
            resourceId = getIntent().getStringExtra("resource_id");

        getIntent().getBooleanExtra("currentUserIsRequestor", false);
        getIntent().getStringExtra("requestor");


        // Each call gets a key and the title to fall back on; expensesTitle and
        // cardLoadRequestsTitle keep their defaults.
        reportsTitle  = MelrodexUtils.getFlexText("54", "Reports");
        trfsTitle  = MelrodexUtils.getFlexText("81", "TRFs");
        tripsTitle  = MelrodexUtils.getFlexText("82", "Trips");
        moneyRequestsTitle  = MelrodexUtils.getFlexText("85", "Money Requests");


        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }


        // Sub-types 1 and 4 must carry a "reportDetail" extra, since its transactions are read at
        // once; 2 and 5 read the TRF and trip id list. For any other value, transactionsJson and
        // tripIds stay null.
        switch (subType) {
            case 1:
            case 4:
                reportDetail = getIntent().getParcelableExtra("reportDetail");
                transactionsJson = reportDetail.getTransactionModelsLiteJSONArray();
                new ArrayList<>();
                break;
            case 5:
            case 2:
                trfModel = getIntent().getParcelableExtra("trf");
                tripIds = (ArrayList<String>) getIntent().getSerializableExtra("tripIds");
                new ArrayList<>();
                break;
        }





        // When no resource id arrives, or it is empty, the object id is used in its place.
        if (resourceId == null || resourceId.length() == 0) {
            resourceId = objectId;
        }
        // the trip request id, when given, takes the place of the expense id
        String openId ="";
        if (getIntent().hasExtra("openExpenseId")) {
            openId = getIntent().getStringExtra("openExpenseId");
            openExpenseId = openId;
        }

        if (getIntent().hasExtra("openTrId")) {
            openId = getIntent().getStringExtra("openTrId");
            openTrId = openId;
        }


        // entity ids and names passed to the comments page
        String fkEntityId= "";
        String fkEntityName = "";
        String lineItemTypeId = "";
        String lineItemTypeName = "";

        // Reports (1 and 4) send entity "1" with line-item type "4", and TRFs (2 and 5) send "2"
        // with "5". Money requests (3) send "3" and card loads (9) send "4", both with no
        // line-item type. Any other value sends all four strings empty.
        switch (subType){

            case  1:
                fkEntityId = "1";
                fkEntityName = reportsTitle;

                lineItemTypeId = "4";
                lineItemTypeName = expensesTitle;
                break;

            case  4:
                fkEntityId = "1";
                fkEntityName = reportsTitle;

                lineItemTypeId = "4";
                lineItemTypeName = expensesTitle;

                break;

            case 5:
                fkEntityId = "2";
                fkEntityName = trfsTitle;

                lineItemTypeId = "5";
                lineItemTypeName = tripsTitle;

                break;

            case 2:
                fkEntityId = "2";
                fkEntityName = trfsTitle;

                lineItemTypeId = "5";
                lineItemTypeName = tripsTitle;

                break;

            case 3:
                fkEntityId = "3";
                fkEntityName = moneyRequestsTitle;

                break;

            case 9:
                fkEntityId = "4";
                fkEntityName = cardLoadRequestsTitle;

                break;

            default:
                break;
        }


        // The "MELRODEX-HASROLE" header must be present, because its value is compared with equals
        // a few lines below.
        String companyId = ((MelrodexApplication) getApplication()).getRequestHeaders().get("MELRODEX-CID");
        String token = ((MelrodexApplication) getApplication()).getRequestHeaders().get("MELRODEX-TOKEN");
        String hasRole = ((MelrodexApplication) getApplication()).getRequestHeaders().get("MELRODEX-HASROLE");
        String mode = workflowId.length()>0?"workflow":"preworkflow";
        ArrayList<CurrencyModel> currencies = ((MelrodexApplication) getApplication()).getOrgCurrencies();


        CommentWebDataModel jsonData = new CommentWebDataModel();
        jsonData.pageUrl = "comments";

        // When an email comment URL is given, the page gets only notificationUrl; setpageData is
        // skipped, so no ids, titles, transactions or currencies are sent.
        String emailCommentUrl = getIntent().getStringExtra("emailCommentUrl");
        if (emailCommentUrl!= null && emailCommentUrl.length()>0) {
            jsonData.notificationUrl = emailCommentUrl;

        }
        else {
            jsonData.setpageData(mode,openId,resourceId,workflowId,companyId,fkEntityId,fkEntityName,lineItemTypeId,lineItemTypeName,transactionsJson,tripIds,currencies);
        }
        // Empty when no default currency has been saved in preferences.
        jsonData.defaultCurrency= ((EverythingDotMe) activity).prefs.getString("defaultCurrency","");
        // Only the exact header value "Y" becomes "true"; anything else, including "y", becomes
        // "false".
        jsonData.setHasData(companyId,token,hasRole.equals("Y")?"true":"false");



        Gson gson = new Gson();
        modelJson = gson.toJson(jsonData);



        webView = (WebView) findViewById(R.id.commentswebview);

        // Must come after modelJson is set, because onPageFinished reads it.
        setupWebView(webView, SmsConstants.adminWebviewUrl);

    }


    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(CommentsActivity.class.getSimpleName());
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog if the page never finished, for example when the user leaves while it
        // is still loading.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
    }
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Maps a tab's label back to a sub-type by comparing it, ignoring case, with the current
     * titles, checked in order from reports to card loads. A label that matches none leaves
     * subType unchanged. Only the field changes here; the page is not reloaded.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        String title = tab.getText().toString();
        int newSubType = -1;
        if(title.equalsIgnoreCase(reportsTitle)){
            newSubType = 1;
        }else if(title.equalsIgnoreCase(expensesTitle)){
            newSubType = 4;
        }else if(title.equalsIgnoreCase(trfsTitle)){
            newSubType = 2;
        }else if(title.equalsIgnoreCase(tripsTitle)){
            newSubType = 5;
        }else if(title.equalsIgnoreCase(moneyRequestsTitle)){
            newSubType = 3;
        }else if(title.equalsIgnoreCase(cardLoadRequestsTitle)){
            newSubType = 9;
        }else {
            return;
        }

        subType = newSubType;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On newer platforms parseResult turns the result into a Uri array, or null when the user
        // cancels. The callback is then cleared so the next chooser starts fresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 100) {
                if (null == this.fileUploadCallback) return;
                fileUploadCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                fileUploadCallback = null;
            }
        } else {
            // On older platforms only code 1 is handled: the page gets one Uri when the result is
            // RESULT_OK with data, and null otherwise. Any other code shows the upload-failed
            // toast.
            if (requestCode == 1) {
                if (null == fileChooserCallback) return;
                Uri result = null;
                if (data != null && resultCode == RESULT_OK) {
                    result = data.getData();
                }
                fileChooserCallback.onReceiveValue(result);
                fileChooserCallback = null;
            }else {
                UiUtils.showToast(CommentsActivity.this,"Failed to Upload Image");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onItemChanged(Object item, int position) {
    }



    class ImageBridge {
        // called from the web page to open a comment's image
        @JavascriptInterface
        public void comments(String json) {
            try {
                // Expects an object with an "image" string; malformed JSON or a missing key throws
                // JSONException and opens nothing.
                JSONObject jsonData = new JSONObject(json);
                String imageUrl = jsonData.getString("image");
                Intent intent = new Intent(CommentsActivity.this,WebViewActivity.class);
                intent.putExtra("url",imageUrl);
                intent.putExtra("title","");
                // Sent as the string "true", not a boolean extra.
                intent.putExtra("fromImageUrl","true");
                startActivity(intent);
            } catch (JSONException e) {
            }
        }
    }
}
