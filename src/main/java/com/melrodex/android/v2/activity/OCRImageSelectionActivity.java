/*
 * Lets the user choose a bill image and sends it through ImageCropper2Activity for processing. The
 * image can come from a live back-camera preview, a horizontal strip of recent gallery images, an
 * image shared into the activity, or a PDF chosen with the system picker. The crop result (request
 * 1) branches on ocrEnabled: when true, an OcrRequest is sent with the mode id looked up in the
 * ocrConfig JSON, either at once or after OCRSavePrefActivity returns on request 54. When false,
 * an OcrUploadTask starts and uploadInProgress guards back and stop until its reply. Replies come
 * back through onItemChanged keyed by request code, and selectedMode (0 create, 1 update) is
 * shared state forwarded with every crop and OCR request.
 */
package com.melrodex.android.v2.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.ImageFormat;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.PhotoGalleryAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.core.common.logging.AppLogger;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import api.parser.TransactionParser;
import app.request.OcrRequest;
import app.request.OcrUploadTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OCRImageSelectionActivity extends EverythingDotMe implements View.OnLayoutChangeListener, SurfaceHolder.Callback, View.OnClickListener, Camera.PictureCallback, Camera.ShutterCallback, PhotoGalleryAdapter.PhotoSelectionListener, View.OnTouchListener, ItemChangeListener {

    SurfaceView cameraPreview;
    ImageView captureButton, flashButton;
    Camera camera;
    SurfaceHolder previewHolder;
    ProgressDialog captureDialog;
    /**
     * Parallel arrays filled by loadRecentImages, newest image first, and handed to
     * PhotoGalleryAdapter; index i of imageIds and index i of imagePaths describe the same image.
     */
    private int[] imageIds;
    private String[] imagePaths;
    private int imageCount;
    RecyclerView recentImagesView;
    private PhotoGalleryAdapter recentImagesAdapter;
    /**
     * Request codes for expense screens and the PDF picker; onActivityResult also handles the
     * literal codes 1 for the cropper and 54 for OCRSavePrefActivity.
     */
    private int requestSimilarExpenses = 21;
    private int requestAddExpense = 22;
    private int requestPdfPicker = 23;
    /**
     * Parsed from the "ocr_config" extra and can stay null when OCR is disabled and no config was
     * passed, which is why each crop intent checks for null before calling toString.
     */
    JSONObject ocrConfig;
    boolean ocrEnabled;
    /**
     * -1 means not yet chosen; onCreate always resolves it to 0 or 1 before the screen is used.
     */
    int selectedMode = -1;
    /**
     * Written by surfaceChanged just before it calls openCamera, which reads them to choose the
     * picture size.
     */
    int surfaceWidth, surfaceHeight;

    /**
     * Collects whichever of CAMERA and WRITE_EXTERNAL_STORAGE is not yet granted and asks for all
     * of them in one request with code 21. Returns true only when both were already granted; the
     * user's answer arrives later in onRequestPermissionsResult.
     */
    private boolean requestCameraPermissions() {
        boolean permissionGranted = true;
        List<String> permissionsToRequest = new ArrayList<>();
        int requestCode = 21;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.CAMERA);
            permissionGranted = false;
            requestCode = 21;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionGranted = false;
            requestCode = 21;
        }

        // With nothing missing no dialog is shown, so onRequestPermissionsResult is not called and
        // the camera opens through surfaceChanged instead.
        if (permissionsToRequest.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), requestCode);
        }
        return permissionGranted;
    }

    /**
     * Maps mode 0 to "create" and any other mode to "update", then returns the id of the first
     * modes_of_req entry whose name matches, ignoring case. It returns "" when nothing matches or
     * a JSONException is thrown. Example: [{"name":"Create","id":"7"}] gives "7" for mode 0 and ""
     * for mode 1.
     */
    private String findModeId(int mode) {
        try {
            JSONArray array = ocrConfig.getJSONArray("modes_of_req");
            String modeName = "";
            if (mode == 0) {
                modeName = "create";
            } else {
                modeName = "update";
            }

            for (int i = 0; i < array.length(); i++) {
                if (array.getJSONObject(i).getString("name").equalsIgnoreCase(modeName)) {
                    return array.getJSONObject(i).getString("id");
                }
            }
        } catch (JSONException e) {

        }
        return "";
    }

    /**
     * Queries every external image ordered by _ID ascending, then walks the cursor backwards so
     * the highest _ID lands at index 0. Example: rows with ids 4, 9 and 12 give imageIds [12, 9,
     * 4]. Any exception during loading is swallowed, and then the strip gets no adapter.
     */
    private void loadRecentImages() {
        try {
            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};

            // content:// style URI for the "primary" external storage volume
            Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            // Make the query.
            Cursor cur = this.getContentResolver().query(images,
                    projection, // Which columns to return
                    null,       // Which rows to return (all rows)
                    null,       // Selection arguments (none)
                    android.provider.MediaStore.Images.Media._ID // Ordering
            );

            int imageID = cur.getColumnIndex(android.provider.MediaStore.Images.Media._ID);

            int len = cur.getCount();
            imageCount = len;
            // Arrays are sized to the row count; i counts up while location counts down, so each
            // slot is filled exactly once.
            imagePaths = new String[imageCount];
            imageIds = new int[imageCount];
            boolean[] selected = new boolean[imageCount];

            // Newest images first
            int i = 0;
            for (int location = len - 1; location >= 0; location--) {
                cur.moveToPosition(location);

                int photoId = cur.getInt(imageID);
                imageIds[i] = photoId;

                int colindex = cur.getColumnIndex(android.provider.MediaStore.Images.Media.DATA);
                imagePaths[i] = cur.getString(colindex);
                i++;
            }
            cur.close();
            // The adapter is built only after both arrays are complete.
            setupRecentImages();
        } catch (Exception e) {

        }
    }

    /**
     * Horizontal list. The activity is passed both as the context and as the
     * PhotoSelectionListener, so a tapped thumbnail comes back to onPhotoSelected.
     */
    private void setupRecentImages() {
        recentImagesView.setHasFixedSize(true);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recentImagesView.setLayoutManager(layoutManager);
        recentImagesAdapter = new PhotoGalleryAdapter(this, imageIds, imagePaths, this);
        recentImagesView.setAdapter(recentImagesAdapter);
    }

    /**
     * Shows the underline bar and bold label of the chosen tab and hides or un-bolds the other.
     * Any mode other than 0 is treated as update and stored as 1.
     */
    private void selectMode(int mode) {
        if (mode == 0) {
            findViewById(R.id.view_bar_create).setVisibility(View.VISIBLE);
            findViewById(R.id.view_bar_update).setVisibility(View.GONE);
            TextView tvCreate = findViewById(R.id.tv_create);
            tvCreate.setTypeface(null, Typeface.BOLD);
            TextView tvUpdate = findViewById(R.id.tv_update);
            tvUpdate.setTypeface(null, Typeface.NORMAL);
            selectedMode = 0;
        } else {
            findViewById(R.id.view_bar_update).setVisibility(View.VISIBLE);
            findViewById(R.id.view_bar_create).setVisibility(View.GONE);
            TextView tvCreate = findViewById(R.id.tv_create);
            tvCreate.setTypeface(null, Typeface.NORMAL);
            TextView tvUpdate = findViewById(R.id.tv_update);
            tvUpdate.setTypeface(null, Typeface.BOLD);
            selectedMode = 1;
        }
    }

    /**
     * Writes the JPEG bytes to a time-stamped file in the images folder. Returns a two-element
     * array [Boolean saved, File imageFile], which onPictureTaken reads by position, so the order
     * must not change.
     */
    private Object[] saveCapturedImage(byte[] data) {
        File folder = CommonUtils.getImagesFolder(this);
        if (folder == null) {
            Toast.makeText(this, "Billora folder couldn't be created", Toast.LENGTH_SHORT).show();
        }

        String fileNamePrefix = "Billora_Bill_";

        String fileName = fileNamePrefix + CommonUtils.formatMillis(System.currentTimeMillis(), SmsConstants.compactDateTimeFormat) + ".jpeg";
        File imageFile = new File(folder, fileName);
        boolean saved = CommonUtils.saveImageBytesToFile(imageFile, data, this);
        return new Object[]{saved, imageFile};
    }

    /**
     * Scales the view about its centre from start to end over 200 ms. setFillAfter keeps the end
     * scale, so a pressed button stays enlarged until the release animation scales it back.
     */
    private void animatePressScale(final View v, float start, float end) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(start, end,
                start, end, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(200);
        scaleAnimation.setFillAfter(true);
        v.startAnimation(scaleAnimation);
    }

    /**
     * Same scaling, but finish() runs only when the animation ends, so the close button first
     * shrinks the preview to a tenth of its size and then leaves.
     */
    private void animateCloseAndFinish(final View v, float start, float end) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(start, end,
                start, end, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(200);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(scaleAnimation);

    }

    /**
     * Picks a back-facing camera (the last one found; index 0 if none faces back) and replaces any
     * camera already held. It then sets portrait rotation, full JPEG quality, a focus mode and a
     * picture size that covers the surface, and starts the preview on previewHolder.
     */
    private void openCamera() {
        try {
            int numberOfCameras = Camera.getNumberOfCameras();
            if (numberOfCameras == 0) {
                finish();
            }
            // Find the ID of the back-facing camera
            int defaultIndex = 0;
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    defaultIndex = i;
                }
            }

            // The previous instance is released first, because Camera.open throws when the camera
            // is still held.
            if (camera != null) {
                camera.release();
            }
            camera = Camera.open(defaultIndex);
            try {
                // Display orientation turns the preview; setRotation below turns the saved JPEG,
                // and together they keep both in portrait.
                camera.setDisplayOrientation(90);
                Camera.Parameters parameters = camera.getParameters();
                parameters.setJpegQuality(100);
                parameters.setPictureFormat(ImageFormat.JPEG);

                List<String> focusModes = parameters.getSupportedFocusModes();
                // Continuous-picture autofocus is preferred; otherwise the first mode the device
                // reports is used, if there is one.
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    // Now set continuous picture as focus mode
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    AppLogger.getInstance(this).log("FocusModes found=" + focusModes+", settings continuous_picture", AppLogger.LogLevel.INFO, this);
                }else{
                    AppLogger.getInstance(this).log("FocusModes found=" + focusModes+", setting first available mode", AppLogger.LogLevel.INFO, this);
                    if(focusModes.size()>0) {
                        parameters.setFocusMode(focusModes.get(0));
                    }

                }

                getStatusBarHeight();
                getActionBarHeight();

                List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
                // Sorting by ascending width makes the first match in the loop below the narrowest
                // size that qualifies.
                Collections.sort(sizes, new Comparator<Camera.Size>() {
                    @Override
                    public int compare(Camera.Size size, Camera.Size size2) {
                        return size.width - size2.width;
                    }
                });

                // Smallest non-square size that covers the preview surface
                Camera.Size desiredSize =null;
                for(int i =0; i <sizes.size(); i++){
                    Camera.Size size = sizes.get(i);
                    if(size.width>=surfaceWidth && size.height>=surfaceHeight && size.width !=size.height){
                        desiredSize = sizes.get(i);
                        AppLogger.getInstance(this).log("supported size selected "+desiredSize.width+","+desiredSize.height, AppLogger.LogLevel.INFO, this);
                        break;
                    }
                }
                // When no size covers the surface, the widest one, last after sorting, is used.
                if(desiredSize==null){
                    desiredSize = sizes.get(sizes.size()-1);
                    AppLogger.getInstance(this).log("Last supported size selected "+desiredSize.width+","+desiredSize.height, AppLogger.LogLevel.INFO, this);
                }
                parameters.setPictureSize(desiredSize.width, desiredSize.height);

                parameters.set("orientation", "portrait");
                parameters.setRotation(90);
                camera.setParameters(parameters);
                // Attaching the preview needs a live surface, which is why openCamera is driven
                // from surfaceChanged.
                camera.setPreviewDisplay(previewHolder);
                camera.startPreview();
            } catch (IOException e) {
                Toast.makeText(this, e.getMessage() + "-first catch", Toast.LENGTH_LONG).show();
                AppLogger.getInstance(this).log(e.getMessage() + "-first catch", AppLogger.LogLevel.ERROR, this);
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage() + "-second catch", Toast.LENGTH_LONG).show();
            AppLogger.getInstance(this).log(e.getMessage() + "-second catch", AppLogger.LogLevel.ERROR, this);
        }
    }

    @Override
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        Log.d("getStatusBarHeight", "statusbar height=" + result);
        return result;
    }

    @Override
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }
        Log.d("getActionBarHeight", "ActionBar height=" + actionBarHeight);
        return actionBarHeight;
    }

    @Override
    public void onPhotoSelected(String imagePath) {

        if (! "pdf_holder".equalsIgnoreCase(imagePath)) {
            Intent cropIntent = new Intent(this, ImageCropper2Activity.class);
            cropIntent.putExtra("uri", imagePath);
            cropIntent.putExtra("ocr_enabled", ocrEnabled);
            cropIntent.putExtra("selectedMode", selectedMode);
            cropIntent.putExtra("ocrConfig", ocrConfig == null ? null : ocrConfig.toString());
            cropIntent.putExtra("type", "image");
            startActivityForResult(cropIntent, 1);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("application/pdf");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, requestPdfPicker);
        }

    }

    /**
     * True only while an OcrUploadTask on the non-OCR path waits for its reply on code 26;
     * onBackPressed and onStop check it.
     */
    private boolean uploadInProgress;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String uri = data.getStringExtra("uri");
                File savedImage = new File(uri);
                // Crops larger than 15 * 1024 * 1024 = 15,728,640 bytes are rejected before any
                // request is sent.
                if (savedImage.length() > 15 * 1024 * 1024) {
                    Toast.makeText(activity, "" + getResources().getString(R.string.img_file_size_error_msg), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (ocrEnabled) {
                    boolean saveAsDefault = data.getBooleanExtra("isDefaultPresent", false);
                    String defaultType = data.getStringExtra("selected_txn_type");
                    // When the cropper already supplies a default transaction type, the preference
                    // screen is skipped and OcrRequest is sent with saveAsDefault false and reply
                    // code 25.
                    if (saveAsDefault) {
                        new OcrRequest(this, uri, defaultType, findModeId(selectedMode), false, 25);
                    } else {
                        Intent intent = new Intent(this, OCRSavePrefActivity.class);
                        intent.putExtra("ocr_config", ocrConfig.toString());
                        intent.putExtra("crop_uri", uri);
                        startActivityForResult(intent, 54);
                    }
                } else {
                    // The flag is set before the task starts so the back and stop guards see it;
                    // the code-26 branch of onItemChanged clears it.
                    uploadInProgress = true;
                    new OcrUploadTask(this, uri, 26, "Smart scan in progress...");
                }
            } else {
                Toast.makeText(this, "Crop failed. Please try again!", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 54) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    String defaultType = data.getStringExtra("selected_txn_type");
                    boolean saveAsDefault = data.getBooleanExtra("save_default", true);
                    String cropUri = data.getStringExtra("crop_uri");
                    new OcrRequest(this, cropUri, defaultType, findModeId(selectedMode), saveAsDefault, 25);
                } catch (Exception e) {
                }
            }
        }

        // A RESULT_OK from either expense screen passes success up and closes this screen; any
        // other result leaves the user here.
        if (requestCode == requestSimilarExpenses) {
            if (resultCode != Activity.RESULT_OK) return;

            setResult(Activity.RESULT_OK);
            finish();
        } else if (requestCode == requestAddExpense) {
            if (resultCode != Activity.RESULT_OK) return;

            setResult(Activity.RESULT_OK);
            finish();
        } else if (requestCode == requestPdfPicker && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            Intent cropIntent = new Intent(this, ImageCropper2Activity.class);
            cropIntent.putExtra("uri", uri.toString());
            cropIntent.putExtra("ocr_enabled", ocrEnabled);
            cropIntent.putExtra("selectedMode", selectedMode);
            cropIntent.putExtra("ocrConfig", ocrConfig == null ? null : ocrConfig.toString());
            cropIntent.putExtra("type", "pdf");
            startActivityForResult(cropIntent, 1);

        }
    }

    @Override
    public void onBackPressed() {

        if (!ocrEnabled && uploadInProgress) {
            Toast.makeText(this, "Can't go back. If you go back, process will interrupt", Toast.LENGTH_LONG).show();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_click) {
            try {
                if (camera != null) {
                    // The dialog cannot be cancelled by the user; onPictureTaken dismisses it.
                    captureDialog = ProgressDialog.show(this, "Capturing image", "Please wait...", true, false);
                    // This activity is given as the shutter callback and as the JPEG callback,
                    // with no raw callback, so the JPEG bytes arrive in onPictureTaken.
                    camera.takePicture(this, null, this);
                }
            } catch (Exception e) {

            }
        } else if (view.getId() == R.id.iv_flash) {
            if (camera != null) {
                Camera.Parameters params = camera.getParameters();
                if (params.getFlashMode() == null) {
                    Toast.makeText(this, "Flash mode not found", Toast.LENGTH_SHORT).show();
                    return;
                }

                // "off" or "auto" switches to "on"; any other reported mode switches to "off". The
                // icon is updated to match, and the change applies only once setParameters runs.
                if (params.getFlashMode().equalsIgnoreCase("off") || params.getFlashMode().equalsIgnoreCase("auto")) {
                    params.setFlashMode("on");
                    flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_on_white_24dp));
                } else {
                    params.setFlashMode("off");
                    flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_off_white_24dp));
                }
                camera.setParameters(params);
            }
        } else if (view.getId() == R.id.iv_close) {
            animateCloseAndFinish(cameraPreview, 1.0f, 0.1f);
        } else if (view.getId() == R.id.tv_create) {
            selectMode(0);
        } else if (view.getId() == R.id.tv_update) {
            selectMode(1);
        } else if (view.getId() == R.id.rl_create) {
            // The rl_create and rl_update rows only set selectedMode and leave the tab visuals
            // unchanged, unlike tv_create and tv_update, which go through selectMode.
            selectedMode = 0;
        } else if (view.getId() == R.id.rl_update) {
            selectedMode = 1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_image_selection);

        String configStr = getIntent().getStringExtra("ocr_config");
        ocrEnabled = getIntent().getBooleanExtra("ocr_enabled", false);

        // OCR mode cannot work without a config, so the activity closes at once.
        if (configStr == null && ocrEnabled) {
            Toast.makeText(this, "Cannot find the OCR configuration.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            Log.d("OCR-oncreate", "roation=" + getWindowManager().getDefaultDisplay().getRotation());
            if (configStr != null && !configStr.isEmpty()) {
                try {
                    ocrConfig = new JSONObject(configStr);
                    JSONArray array = ocrConfig.getJSONArray("modes_of_req");
                    // Each mode named in the config makes its row visible. "create" always sets 0,
                    // while "update" sets 1 only if 0 is not already set. Example: [update,
                    // create] gives 1 then 0, [create, update] stays 0, and [update] alone gives
                    // 1.
                    for (int i = 0; i < array.length(); i++) {
                        if (array.getJSONObject(i).has("name") && array.getJSONObject(i).getString("name").equalsIgnoreCase("update")) {
                            RelativeLayout rlUpdate = findViewById(R.id.rl_update);
                            rlUpdate.setVisibility(View.VISIBLE);
                            rlUpdate.setOnClickListener(this);
                            if (selectedMode != 0) {
                                selectedMode = 1;
                            }
                        }
                        if (array.getJSONObject(i).has("name") && array.getJSONObject(i).getString("name").equalsIgnoreCase("create")) {
                            RelativeLayout rlUpdate = findViewById(R.id.rl_create);
                            rlUpdate.setVisibility(View.VISIBLE);
                            rlUpdate.setOnClickListener(this);
                            selectedMode = 0;
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(this, "OCR config parse error", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }

            // With no config, or a config naming neither mode, the screen defaults to create.
            if (selectedMode == -1)
                selectedMode = 0;
        }

        // The request is asynchronous; the camera opens from surfaceChanged, or from
        // onRequestPermissionsResult once access is granted.
        requestCameraPermissions();
        cameraPreview = findViewById(R.id.sv_camera_preview);
        recentImagesView = findViewById(R.id.recycler_recent_images);
        captureButton = findViewById(R.id.btn_click);
        captureButton.setOnTouchListener(this);
        flashButton = findViewById(R.id.iv_flash);
        flashButton.setOnClickListener(this);
        flashButton.setOnTouchListener(this);
        findViewById(R.id.tv_create).setOnClickListener(this);
        findViewById(R.id.tv_update).setOnClickListener(this);
        previewHolder = cameraPreview.getHolder();
        // Registering the callback lets surfaceChanged and surfaceDestroyed drive opening and
        // releasing the camera.
        previewHolder.addCallback(this);
        captureButton.setOnClickListener(this);
        captureButton.setOnTouchListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);

        // The gallery strip loads now only if storage access is already granted; otherwise it
        // loads after the grant.
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm == PackageManager.PERMISSION_GRANTED) {
            loadRecentImages();
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // An image shared to this activity through ACTION_SEND goes straight to the cropper, as if
        // it had been picked from the strip.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                Uri image = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                onPhotoSelected(image.toString());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The camera may be null here; any exception from stopping or releasing it is ignored.
        try {
            camera.stopPreview();
            camera.release();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Object[] objects = saveCapturedImage(data);

        if (captureDialog != null && captureDialog.isShowing()) {
            captureDialog.dismiss();
        }

        boolean saved = (Boolean) objects[0];
        if (saved) {
            camera.stopPreview();
            camera.release();
            this.camera = null;
            Intent intent = new Intent(OCRImageSelectionActivity.this, ImageCropper2Activity.class);
            File image = (File) objects[1];
            intent.putExtra("uri", image.getAbsolutePath());
            intent.putExtra("selectedMode", selectedMode);
            intent.putExtra("ocrConfig", ocrConfig == null ? null : ocrConfig.toString());
            intent.putExtra("ocr_enabled", ocrEnabled);
            intent.putExtra("type", "image");
            startActivityForResult(intent, 1);
        } else {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 21) {
            boolean granted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.CAMERA)) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }
            }
            if (granted) {
                openCamera();
                loadRecentImages();
            } else {
                Toast.makeText(this, "Both the permissions are needed for this feature to work", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(OCRImageSelectionActivity.class.getSimpleName());
    }

    @Override
    public void onShutter() {

    }

    @Override
    public void onStop() {
        super.onStop();
        if (!ocrEnabled && uploadInProgress) {
            Toast.makeText(this, "Your ongoing OCR request will be lost", Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (view.getId() == R.id.btn_click) {
                    animatePressScale(view, 1.0f, 1.1f);
                } else {
                    animatePressScale(view, 1.0f, 1.5f);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (view.getId() == R.id.btn_click) {
                    animatePressScale(view, 1.1f, 1.0f);
                } else {
                    animatePressScale(view, 1.5f, 1.0f);
                }
        }
        return false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int i, int width, int height) {
        surfaceHeight=height;
        surfaceWidth =width;
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (perm == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onItemChanged(Object o, int reqCode) {
        ApiResponse response;
        // On status 200 the body is parsed and the method returns; otherwise the message goes to
        // setSearchText.
        if (reqCode == 21) {
            response = (ApiResponse) o;
            if (response.getStatusCode() == 200) {
                try {
                    String responseStr = response.getResponseBody();
                    new JSONObject(responseStr);
                } catch (JSONException e) {
                }
                return;
            }

            setSearchText(response.getMessage());
        } else if (reqCode == 26) {
            ApiResponse response1 = (ApiResponse) o;
            if (response1.getStatusCode() == 200) {
                try {

                    JSONObject responseJson = new JSONObject(response1.getResponseBody());
                    int txnCount = responseJson.getInt("txns_count");
                    String txnStr = CommonUtils.jsonStringOrNull(responseJson, "transaction");
                    if (txnCount == 0) {

                        TransactionModelNew model = TransactionParser.parseTransactionString(txnStr);
                        JSONArray array = new JSONArray();
                        array.put(0, response1.getDetail());
                        model.setBill_urls(array.toString());
                        Intent addExpense = new Intent(this, AddExpenseActivity.class);
                        addExpense.putExtra("transaction", model);
                        addExpense.putExtra("ocr_lite", true);
                        startActivityForResult(addExpense, requestAddExpense);
                    } else if (txnCount >= 1) {

                        Intent showSimilarExpenses = new Intent(this, SimilarExpensesActivity.class);
                        showSimilarExpenses.putExtra("ocr_lite", true);
                        showSimilarExpenses.putExtra("similar_txns", responseJson.toString());
                        showSimilarExpenses.putExtra("bill_uri", response1.getDetail());
                        showSimilarExpenses.putExtra("expense", txnStr);
                        startActivityForResult(showSimilarExpenses, requestSimilarExpenses);
                    }
                } catch (JSONException e) {
                }
            } else if (response1.getMessage().toLowerCase().contains("unable")) {
                final Snackbar snackbar = Snackbar.make(cameraPreview, "Receipt should be clear and within the camera bounds", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });

                snackbar.show();
            }
            // Every code-26 reply shows its message and clears the flag, whatever the outcome.
            Toast.makeText(this, response1.getMessage(), Toast.LENGTH_SHORT).show();
            uploadInProgress = false;
        } else if (reqCode == 25) {
            response = (ApiResponse) o;
            // Status 200 opens TransactionsNewActivity and closes this screen.
            if (response.getStatusCode() == 200) {
                Intent intent = new Intent(this, TransactionsNewActivity.class);
                startActivity(intent);
                finish();
            }

            // getDetail() is treated as a file path and that file is deleted whether or not the
            // request succeeded; the message is then shown.
            try {
                File f = new File(response.getDetail());
                f.delete();
            } catch (Exception e) {

            }
            setSearchText(response.getMessage());
        }
    }
}
