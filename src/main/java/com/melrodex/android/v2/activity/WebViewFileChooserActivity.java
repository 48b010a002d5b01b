/*
 * Hosts a WebView that loads the URL given in the launching intent and answers the page's file
 * inputs with a system chooser offering photo capture, video capture and content picking. onCreate
 * configures the WebView, exposes a JavaScript bridge named Android, and installs a chrome client
 * whose onShowFileChooser stores the page's callback in multiFileCallback, prepares capture files
 * and starts the chooser. onActivityResult turns the returned data, or the prepared capture file
 * in photoPath, into URIs, hands them back through that callback and then clears it. Storage and
 * location permissions are requested at startup, camera and storage again when a file input opens,
 * and denials appear as snackbars.
 */
package com.melrodex.android.v2.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.snackbar.Snackbar;
import com.melrodex.android.v2.R;
import com.melrodex.utils.AppParams;
import com.melrodex.utils.LocationPermissions;
import com.melrodex.utils.UiUtils;

import app.core.common.callbacks.WebAppInterface;
import app.core.common.logging.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WebViewFileChooserActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = WebViewFileChooserActivity.class.getSimpleName();
    /**
     * Static, so every instance shares it; each onCreate overwrites it with the url extra before
     * loading.
     */
    private static String currentUrl;
    /**
     * Pending chooser callback, set in onShowFileChooser and answered and cleared in
     * onActivityResult; while it is non-null the page is still waiting for a result.
     */
    private ValueCallback<Uri[]> multiFileCallback;
    private ValueCallback<Uri> singleFileCallback;
    /**
     * file: URI string of the capture file handed to the camera, returned as the result when the
     * camera sends back no data; null when no capture file could be made.
     */
    private String photoPath = null;
    WebView webView;
    /**
     * Never reassigned in this class, so the content picker always asks for multiple selection.
     */
    private boolean allowMultiple = true;
    /**
     * Type used for the content picker; the loop variable of the same name in onShowFileChooser
     * shadows it and does not change it.
     */
    private static String mimeType = "*/*";

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "WrongViewCast"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view_file_chooser);
        // The title extra, when present, replaces the action bar title; the up arrow enabled here
        // is routed through onOptionsItemSelected.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (getIntent().hasExtra("title")) {
                getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
            }
        }
        // Without a url extra the activity shows a toast and finishes, and the return keeps the
        // rest of setup from running on a finishing activity with nothing to load.
        if (this.getIntent().hasExtra("url")) {
            currentUrl = this.getIntent().getStringExtra("url");
        } else {
            Toast.makeText(this, "No URL", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Asks only for storage and location permissions that are still missing; the answers
        // arrive in onRequestPermissionsResult.
        requestRequiredPermissions();

        // This activity is passed as both the connection and the failure callback, and its
        // handlers below are empty.
        AppParams.connectGoogleApiClient(this, this, this);


        webView = (WebView) findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        // Downloads are not passed to the system: the URL is rewritten by
        // WebAppInterface.buildDownloadUrl and loaded back into this same WebView.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                webView.loadUrl(WebAppInterface.buildDownloadUrl(url));
            }
        });

        webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Script, automatic window opening, file and content URLs and DOM storage are all enabled
        // for the loaded page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setLoadWithOverviewMode(true);

        // Page scripts reach this WebAppInterface through the global object Android.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setGeolocationEnabled(true);
        // Remote debugging of the page is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // From Lollipop on, HTTP content inside HTTPS pages is blocked and a hardware layer is
        // used; older versions render in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setWebViewClient(new ErrorWebViewClient());

        webView.loadUrl(currentUrl);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Every origin gets geolocation without a prompt, and the grant is not retained
                // because the third argument is false.
                callback.invoke(origin, true, false);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

                // Without storage and camera permission this requests both and returns false, so
                // this attempt opens no chooser and the user must tap the file input again after
                // granting.
                if (!ensureCameraPermissions()) return false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    multiFileCallback = filePathCallback;
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


                    boolean includeVideo = false;
                    String[] acceptTypes = fileChooserParams.getAcceptTypes();

                    // a wildcard type ends the scan of all remaining accept types
                    acceptTypeLoop:
                    for (String acceptType : acceptTypes) {
                        AppLogger.getInstance(WebViewFileChooserActivity.this).log("acceptTypes : " + acceptType,
                                AppLogger.LogLevel.INFO, WebViewFileChooserActivity.this);
                        String []types = acceptType.split(", ?+");
                        for (String mimeType : types) {

                            if (mimeType.equals("*/*")) {
                                includeVideo = true;
                                break acceptTypeLoop;
                            } else if (mimeType.equals("video/*")) {
                                includeVideo = true;
                            }
                        }
                    }
                    // An empty accept list is treated like the wildcard.
                    if (fileChooserParams.getAcceptTypes().length == 0) {
                        includeVideo = true;
                    }
                    // The photo intent gets a temp .jpg as EXTRA_OUTPUT only when some camera app
                    // resolves it; if none resolves, the intent is still offered but without an
                    // output file and photoPath is left as it was.
                    if (takePictureIntent.resolveActivity(WebViewFileChooserActivity.this.getPackageManager()) != null) {
                        File photoFile;
                        try {
                            photoFile = createImageFile();
                            takePictureIntent.putExtra("PhotoPath", photoPath);
                        } catch (IOException ex) {
                            photoFile = null;
                            Log.e(TAG, "Image file creation failed", ex);
                            AppLogger.getInstance(WebViewFileChooserActivity.this).log("Image file creation failed : " + ex,
                                    AppLogger.LogLevel.ERROR, WebViewFileChooserActivity.this);
                        }
                        if (photoFile != null) {
                            photoPath = "file:" + photoFile.getAbsolutePath();
                            Uri photoURI = Uri.fromFile(photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        } else {
                            // When the image file cannot be made, the photo intent is dropped and
                            // photoPath cleared so a path from an earlier request is not returned.
                            photoPath = null;
                            takePictureIntent = null;
                        }
                    } else {
                        AppLogger.getInstance(WebViewFileChooserActivity.this).log("WebViewFileChooserActivity.this.getPackageManager() is null",
                                AppLogger.LogLevel.INFO, WebViewFileChooserActivity.this);
                    }


                    Intent takeVideoIntent = null;
                    if (includeVideo) {
                        takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        if (takeVideoIntent.resolveActivity(WebViewFileChooserActivity.this.getPackageManager()) != null) {
                            File videoFile;
                            try {
                                videoFile = createVideoFile();
                            } catch (IOException ex) {
                                videoFile = null;
                                Log.e(TAG, "Video file creation failed", ex);
                                AppLogger.getInstance(WebViewFileChooserActivity.this).log("Video file creation failed : " + ex,
                                        AppLogger.LogLevel.ERROR, WebViewFileChooserActivity.this);
                            }
                            if (videoFile != null) {
                                // The video file becomes photoPath only when no photo intent
                                // remains; with both intents, photoPath keeps pointing at the
                                // photo file.
                                if (takePictureIntent == null) {
                                    photoPath = "file:" + videoFile.getAbsolutePath();
                                }
                                Uri videoURI = Uri.fromFile(videoFile);
                                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
                            } else {
                                // A failed video file drops the video intent and also clears
                                // photoPath, including a photo path set above.
                                takeVideoIntent = null;

                                photoPath = null;
                            }
                        }
                    }

                    // The picker is the main chooser entry, and the capture intents are added
                    // beside it as initial intents.
                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType(mimeType);
                    if (allowMultiple) {
                        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }

                    // Example: with both capture files made, the chooser lists photo, video and
                    // the picker; with neither, only the picker appears.
                    Intent[] intentArray;
                    if (takePictureIntent != null && takeVideoIntent != null) {
                        intentArray = new Intent[]{takePictureIntent, takeVideoIntent};
                    } else if (takePictureIntent != null) {
                        intentArray = new Intent[]{takePictureIntent};
                    } else if (takeVideoIntent != null) {
                        intentArray = new Intent[]{takeVideoIntent};
                    } else {

                        intentArray = new Intent[0];
                    }

                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "File chooser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                    // Request code 1 is checked only on the pre-Lollipop result path; the Lollipop
                    // path answers multiFileCallback whatever the code.
                    WebViewFileChooserActivity.this.startActivityForResult(chooserIntent, 1);

                    // Returning true tells the WebView the callback will be answered later, from
                    // onActivityResult.
                    return true;
                } else {
                    return false;
                }

            }

        });
    }

    /**
     * Collects the storage and fine-location permissions not yet granted and requests them in one
     * call through LocationPermissions; when both are granted nothing is requested.
     */
    private void requestRequiredPermissions() {
        List<String> permission_not_granted = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permission_not_granted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permission_not_granted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        String[] pending_permissions =
                permission_not_granted.toArray(new String[permission_not_granted.size()]);
        if (pending_permissions.length > 0) {
            LocationPermissions.requestPermissions(this, pending_permissions);
        }
    }

    /**
     * Creates a temp .jpg in the app's external Pictures directory, named img_ plus a
     * yyyyMMdd_HHmmss timestamp; createTempFile adds a random part, so two calls in the same
     * second still get distinct files.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        return imageFile;
    }

    /**
     * Works like createImageFile but makes a .3gp in the external Music directory; the yyyy_mm_ss
     * pattern yields year, minute and second.
     */
    private File createVideoFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
        String videoFileName = "file_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        File videoFile = File.createTempFile(videoFileName, ".3gp", storageDir);
        return videoFile;
    }

    /**
     * Below Marshmallow grants are made at install time, so it returns true; otherwise it returns
     * true only when storage and camera are both granted, and if not it requests both with code 1
     * and returns false.
     */
    public boolean ensureCameraPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(WebViewFileChooserActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(WebViewFileChooserActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(WebViewFileChooserActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // No chooser is pending, so there is nothing to answer.
            if (multiFileCallback == null) {
                return;
            }
            // A cancel still answers the page, with null, so the pending file input is released.
            if (resultCode == Activity.RESULT_CANCELED) {
                multiFileCallback.onReceiveValue(null);
                return;
            }

            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (multiFileCallback == null) {
                    return;
                }
                String dataString = null;
                ClipData clipData = null;
                // data may be null, for example when the camera wrote straight to EXTRA_OUTPUT;
                // the exception is caught and both values stay null.
                try {
                    clipData = data.getClipData();
                    dataString = data.getDataString();
                } catch (Exception e) {
                    clipData = null;
                }
                // With no clip data and no data URI, the prepared capture file is the result. Clip
                // data gives one URI per item, so three picked files yield a three-element array.
                // Otherwise the data URI or a saved thumbnail is used.
                if (clipData == null && dataString == null && photoPath != null) {
                    results = new Uri[]{Uri.parse(photoPath)};
                } else if (clipData != null) { // checking if multiple files selected
                    results = new Uri[clipData.getItemCount()];

                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                } else {
                    try {
                        //this is for reading camera thumbnail and writing to device as captured image.
                        Bitmap photo = (Bitmap) data.getExtras().get("data");
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        dataString = MediaStore.Images.Media.insertImage(getContentResolver(), photo, null, null);
                    } catch (Exception ignore) {
                    }
                    results = dataString != null ? new Uri[]{Uri.parse(dataString)} : null;
                }

            }
            // A result code that is neither OK nor cancel reaches here with results null, and the
            // callback is cleared so later results without a pending chooser are ignored.
            multiFileCallback.onReceiveValue(results);
            multiFileCallback = null;
        } else {
            // On older versions, the single-URI callback gets the picked URI, or null on cancel or
            // missing data.
            if (requestCode != 1)
                return;
            if (singleFileCallback == null) {
                return;
            }
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            singleFileCallback.onReceiveValue(result);
            singleFileCallback = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Shows a toast for any load error reported through this onReceivedError signature; loading is
     * neither stopped nor retried.
     */
    public class ErrorWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(getApplicationContext(), "Failed loading app!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first and finishes the activity only when there
        // is no earlier page; the key is consumed in both cases.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow acts like a back press, and the item is still passed on to the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // For the LocationPermissions request code, each denied storage or fine-location
        // permission shows its own indefinite snackbar, and grants need no action.
        if (requestCode == LocationPermissions.permissionRequestCode) {
            for (int index = 0; index < permissions.length; index++) {
                if (permissions[index].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {

                    } else {
                        UiUtils.showSnackbarWithAction(WebViewFileChooserActivity.this, webView,
                                "Storage permission is required for uploading files.",
                                Snackbar.LENGTH_INDEFINITE, R.color.error_color, R.string.hint_app);

                    }
                }
                if (permissions[index].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {

                    } else {
                        UiUtils.showSnackbarWithAction(WebViewFileChooserActivity.this, webView,
                                "Need location permission.",
                                Snackbar.LENGTH_INDEFINITE, R.color.error_color, R.string.hint_app);

                    }
                }
            }
        } else if (requestCode == 5){
            // For request code 5, only the first entry is read, and only when it is fine location.
            if (permissions.length > 0 && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    UiUtils.showSnackbarWithAction(WebViewFileChooserActivity.this, webView,
                            "Need location permission.",
                            Snackbar.LENGTH_INDEFINITE, R.color.error_color, R.string.hint_app);

                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(WebViewFileChooserActivity.class.getSimpleName());
    }
}
