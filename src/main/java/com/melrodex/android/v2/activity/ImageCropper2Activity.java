/*
 * Lets the user crop an image, or preview the first page of a PDF, then returns the result to the
 * caller. onCreate reads the intent extras and screen size, builds the transaction-type radio
 * buttons from the optional OCR config, and then either renders the PDF or calls loadImage. The
 * crop button's onClick saves the cropped bitmap, or hands back the PDF cache copy, together with
 * the checked radio's tag. The fields bitmap, imagePath, pdfTempFile, txnTypeButtons and
 * defaultTxnTypePresent carry state between these steps, so ocrConfig and selectedMode must be
 * read before loadTxnTypes runs.
 */
package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.PdfOpener;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.UiUtils;
import com.theartofdev.edmodo.cropper.CropImageView;
import app.core.common.logging.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the crop button is wired to this class's onClick. The cancel, rotate, scroll-down and PDF
 * preview clicks use their own anonymous listeners.
 */
public class ImageCropper2Activity extends EverythingDotMe implements OnClickListener {

    CropImageView cropView;
    Button cropButton;
    /**
     * Holds either a content: URI string or a plain file path. loadImage and onClick choose their
     * branch by checking for the "content:" prefix.
     */
    String imagePath;
    /**
     * The working image. Rotation and scaling replace it with a new Bitmap rather than changing it
     * in place. It is what the crop view or the PDF preview shows.
     */
    Bitmap bitmap;
    /**
     * Taken from the display metrics in onCreate. These are the upper bounds for the PDF render
     * size and for scaling in loadImage.
     */
    int screenHeight, screenWidth;
    /**
     * Defaults to "image". Only "pdf" (any case) switches onCreate to the PDF path, and onClick's
     * crop branch needs exactly "image".
     */
    private String inputType = "image";

    boolean ocrEnabled;
    /**
     * getModeIdForRequest maps 0 to "create" and any other value to "update". It stays 0 when the
     * extra is absent.
     */
    int selectedMode;
    /**
     * Parsed only when OCR is enabled and the extra is present. It stays null on malformed JSON,
     * which turns loadTxnTypes into a no-op.
     */
    JSONObject ocrConfig;
    ArrayList<RadioButton> txnTypeButtons;
    /**
     * Set by populateTxnTypeRadios and returned to the caller as "isDefaultPresent". It stays
     * false whenever the radios are never built.
     */
    boolean defaultTxnTypePresent;
    FloatingActionButton fabScrollDown;
    ScrollView rootScrollView;
    ImageView pdfPreview;
    /**
     * Cache-directory copy of the picked PDF. It is non-null only once the copy has been made, and
     * its path is what onClick returns for PDF input.
     */
    private File pdfTempFile;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_layout_image_cropper);
        cropView = (CropImageView) findViewById(R.id.crop_image_view);
        cropButton = (Button) findViewById(R.id.btn_crop);
        txnTypeButtons = new ArrayList<RadioButton>();
        fabScrollDown = (FloatingActionButton)findViewById(R.id.fb_down);
        rootScrollView = (ScrollView)findViewById(R.id.sv_root);
        pdfPreview = findViewById(R.id.iv_pdf);

        if(getIntent().hasExtra("type")) {
            inputType = getIntent().getStringExtra("type");
        }

        fabScrollDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rootScrollView.fullScroll(ScrollView.FOCUS_DOWN);            }
        });

        ocrEnabled = getIntent().getBooleanExtra("ocr_enabled",false);
        if(getIntent().hasExtra("selectedMode")) {
            selectedMode = getIntent().getIntExtra("selectedMode", -1);
        }

        // This must run before loadTxnTypes below, which reads ocrConfig and selectedMode.
        if(ocrEnabled && getIntent().hasExtra("ocrConfig")) {
            try {
                ocrConfig = new JSONObject(getIntent().getStringExtra("ocrConfig"));
            }catch (JSONException e) {}
        }

        // An explicit "uri" extra takes precedence. A share intent is accepted only for image/
        // MIME types, so a shared PDF does not arrive through this route.
        if (this.getIntent().hasExtra("uri")) {
            imagePath = getIntent().getStringExtra("uri");
        } else if (Intent.ACTION_SEND.equals(getIntent().getAction()) && getIntent().getType() != null && getIntent().getType().startsWith("image/")) {
            Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            imagePath = imageUri.toString();
        }

        // With no path there is nothing to show. The return keeps the rest of onCreate from
        // dereferencing a null imagePath.
        if(imagePath == null) {
            finish();
            Toast.makeText(this,"Please select image again",Toast.LENGTH_SHORT).show();
            return;
        }

        DisplayMetrics dm = new DisplayMetrics();

        // On API 17 and up, getRealMetrics includes the system bars. The fallback reports only the
        // area the app can use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        } else {
            getWindowManager().getDefaultDisplay().getMetrics(dm);
        }
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        AppLogger.getInstance(this).log("Screen Dimension:"+screenWidth+", "+screenHeight, AppLogger.LogLevel.INFO,ImageCropper2Activity.this);

        bitmap = null;

        cropButton.setOnClickListener(this);

        findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }

        });

        loadTxnTypes();

        if (inputType.equalsIgnoreCase("pdf")){
            // Leaves 40dp below the rendered page. The width bound is the full screen width.
            int IMPORT_PDF_MAX_HEIGHT = screenHeight - CommonUtils.dpToPxByDensity(40);
            int IMPORT_PDF_MAX_WIDTH = screenWidth;


            // The rotate control is hidden and the crop view is swapped for a plain ImageView,
            // because a PDF page is previewed, not cropped.
            findViewById(R.id.image_rotate).setVisibility(View.INVISIBLE);
            pdfPreview.setVisibility(View.VISIBLE);
            cropView.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ParcelFileDescriptor fileDescriptor = null;
                PdfRenderer renderer = null;
                try{
                    Uri pdfUri = Uri.parse(imagePath);
                    // Files over 10 MB are rejected. Finishing is delayed 800 ms so the toast
                    // stays visible, and the return still runs the finally block, which closes
                    // nothing because both handles are null.
                    if(CommonUtils.getFileSizeMb(pdfUri,ImageCropper2Activity.this)>10){
                        Toast.makeText(ImageCropper2Activity.this, "File size greater than 10 MB not supported", Toast.LENGTH_LONG).show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }, 800);
                        return;
                    }

                    // The content is copied into a real cache file because
                    // ParcelFileDescriptor.open takes a File, and PdfRenderer needs a seekable
                    // descriptor.
                    pdfTempFile = File.createTempFile("tempPDF", ".pdf", getCacheDir());
                    FileUtils.copyInputStreamToFile((FileInputStream) getContentResolver().openInputStream(pdfUri), pdfTempFile);


                    fileDescriptor = ParcelFileDescriptor.open(pdfTempFile, ParcelFileDescriptor.MODE_READ_ONLY);

                    renderer = new PdfRenderer(fileDescriptor);
                    // A zero-page document finishes the activity at once. The finally block still
                    // closes the renderer and the descriptor.
                    if (renderer.getPageCount() == 0) {
                        Toast.makeText(ImageCropper2Activity.this, "PDF has no pages", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }

                    // Render first page as bitmap
                    PdfRenderer.Page page = renderer.openPage(0);
                    int pdfWidth = page.getWidth();
                    int pdfHeight = page.getHeight();

                    // The page is fitted inside both bounds by taking the smaller scale. For
                    // example, a 612x792 page with bounds 1080x2290 gives widthScale 1.7647 and
                    // heightScale 2.891, so it renders at 1080x1397.
                    float widthScale = IMPORT_PDF_MAX_WIDTH / (float) pdfWidth;
                    float heightScale = IMPORT_PDF_MAX_HEIGHT / (float) pdfHeight;
                    float scale = Math.min(widthScale, heightScale);

                    int renderWidth = (int) (pdfWidth * scale);
                    int renderHeight = (int) (pdfHeight * scale);

                    // Create a white-background bitmap
                    bitmap = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.WHITE); // Set white before drawing
                    canvas.drawBitmap(bitmap, 0, 0, null);


                    // Render the page onto bitmap
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    // The page must be closed before the renderer is closed in the finally block,
                    // since PdfRenderer allows only one open page at a time.
                    page.close();

                    // Show first page bitmap in ImageView
                    pdfPreview.setImageBitmap(bitmap);

                    // After 1.5 s the scroll view moves down by a screen height, so the controls
                    // below the preview come into view.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rootScrollView.smoothScrollTo(0, screenHeight);
                        }
                    }, 1500);

                    // A tap on the preview passes the original content URI, not the cache copy, to
                    // PdfOpener.openPdfUri.
                    pdfPreview.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PdfOpener.openPdfUri(ImageCropper2Activity.this, pdfUri);

                        }
                    });
                } catch (Exception e) {
                    // On any failure the activity stays open with a placeholder icon and error
                    // text. pdfTempFile may already be set, in which case the crop button still
                    // returns it.
                    showPdfLoadError();
                    AppLogger.getInstance(ImageCropper2Activity.this).log("OCR PDF render exception: " + CommonUtils.getExceptionStackTrace(e), AppLogger.LogLevel.ERROR, ImageCropper2Activity.this);
                } finally {
                    // The renderer is closed before the descriptor it reads from. This runs on
                    // every exit path, including the early returns above.
                    if (renderer != null) {
                        renderer.close();
                    }
                    if (fileDescriptor != null) {
                        try {
                            fileDescriptor.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            } else {
                // PdfRenderer exists only from Lollipop on, so older devices get only the error
                // view and pdfTempFile stays null.
                showPdfLoadError();
            }
        }
        else {
            loadImage();
        }

    }

    /**
     * A missing "txn_types" or "pref_txn_type" key throws and silently aborts. The type holder
     * then keeps its layout-default visibility, and defaultTxnTypePresent stays false.
     */
    private void loadTxnTypes() {

        if(ocrConfig == null)
            return;
        try{
            JSONArray txnTypes = ocrConfig.getJSONArray("txn_types");
            JSONArray defaultTxnTypes = ocrConfig.getJSONArray("pref_txn_type");

            String modeId = getModeIdForRequest(selectedMode);
            String preferredTxnType = findTxnTypeIdForMode(defaultTxnTypes,modeId);

            populateTxnTypeRadios(txnTypes, preferredTxnType, modeId);

        }catch (JSONException e){

        }
    }

    /**
     * Scans every entry without breaking, so the last entry whose mode matches wins. For example,
     * [{mode:m1,id:a},{mode:m1,id:b}] with m1 gives "b". It returns "" when nothing matches, and
     * malformed entries are skipped.
     */
    private String findTxnTypeIdForMode(JSONArray defaultTxnTypes, String modeId) {
        String txnTypeId = "";
        for (int i = 0; i < defaultTxnTypes.length(); i++) {
            try {
                JSONObject txnTypeObj = defaultTxnTypes.getJSONObject(i);
                if (txnTypeObj.getString("mode").equalsIgnoreCase(modeId)) {
                    txnTypeId = txnTypeObj.getString("id");
                }
            } catch (JSONException e) {
            }
        }
        return txnTypeId;
    }

    /**
     * Adds one radio button per transaction type whose mode equals modeId, then checks the one
     * whose id equals the preferred id.
     */
    private void populateTxnTypeRadios(JSONArray txnTypes, String preferredTxnType, String modeId) {

        LinearLayout rl_txn_type_holder = findViewById(R.id.rl_expense_types);
        RadioGroup radioGroup = findViewById(R.id.rg);

        // Without a preferred type the whole holder is hidden and no buttons are built, so
        // getSelectedTxnTypeTag later returns "".
        if(preferredTxnType==null || preferredTxnType.isEmpty()){
            //if default txn type is not present, do not show the txn types
            rl_txn_type_holder.setVisibility(View.GONE);
            defaultTxnTypePresent = false;
            return;
        }
        defaultTxnTypePresent = true;


        rl_txn_type_holder.setVisibility(View.VISIBLE);

        for (int i = 0; i < txnTypes.length(); i++) {

            try {
                JSONObject txnTypeObj = txnTypes.getJSONObject(i);
                boolean isPrefType = txnTypeObj.getString("mode").equalsIgnoreCase(modeId);

                if (isPrefType) {

                    RadioButton radioButton = new RadioButton(this);
                    // The view id is the entry's index in the JSON array. If only entries 0, 2 and
                    // 5 match, the ids are 0, 2 and 5, which are unique within the group.
                    radioButton.setId(i);
                    radioButton.setTag(txnTypeObj.getString("id"));
                    radioButton.setText(txnTypeObj.getString("name"));
                    radioButton.setTextColor(Color.WHITE);

                    // The button tint is light gray when unchecked and the accent color when
                    // checked. It is applied only on Lollipop and up, where setButtonTintList
                    // exists.
                    ColorStateList colorStates = new ColorStateList(
                            new int[][]{
                                    new int[]{-android.R.attr.state_checked},
                                    new int[]{android.R.attr.state_checked}

                            },
                            new int[]{Color.LTGRAY, getResources().getColor(R.color.old_accent)}
                    );
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        radioButton.setButtonTintList(colorStates);
                    }

                    // The button is checked only after addView, so the RadioGroup's own check
                    // tracking sees the change.
                    txnTypeButtons.add(radioButton);
                    radioGroup.addView(radioButton);
                    if (txnTypeObj.getString("id").equalsIgnoreCase(preferredTxnType)) {
                        radioButton.setSelected(true);
                        radioButton.setChecked(true);
                    }
                }

            } catch (JSONException e) {

            }
        }
    }

    /**
     * inJustDecodeBounds reads only the header and allocates no pixels. For a content: string,
     * which is not a filesystem path, decoding fails and both logged values come out as -1.
     */
    private void logImageBounds(String fileAbsolutePath){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(fileAbsolutePath).getAbsolutePath(), options);

        int height = options.outHeight;
        int width = options.outWidth;

        AppLogger.getInstance(this).log("Image Bound decoding:"+ width+", "+height, AppLogger.LogLevel.INFO, this);
    }

    /**
     * Maps 0 to "create" and anything else to "update", then returns the id of the first
     * "modes_of_req" entry with that name. It returns "" when there is no config, no match, or the
     * JSON is malformed.
     */
    private String getModeIdForRequest(int selectMode){
        String modeId = "";

        if(ocrConfig ==null)
            return modeId;
        try{
            String mode = selectMode==0?"create":"update";

            JSONArray modes = ocrConfig.getJSONArray("modes_of_req");
            for(int i=0;i<modes.length();i++)
            {
                if(modes.getJSONObject(i).getString("name").equalsIgnoreCase(mode))
                {
                    modeId = modes.getJSONObject(i).getString("id");
                    break;
                }
            }
        }catch (JSONException e){

        }
        return modeId;
    }

    /**
     * Returns the tag, which holds the JSON id, of the first checked button, or "" when none is
     * checked or no buttons exist.
     */
    private String getSelectedTxnTypeTag(){
        for(int i=0;i<txnTypeButtons.size();i++){
            if(txnTypeButtons.get(i).isChecked()){
                String txnTypeName =  txnTypeButtons.get(i).getText().toString();
                return txnTypeButtons.get(i).getTag().toString();
            }
        }
        return "";
    }

    /**
     * When the bitmap is at least 80% of maxHeight tall, the height bound drops to that 80%. For
     * example, 1500x3000 on a 1080x2400 screen gives a bound of 1920. viewRatio 0.5625 is above
     * bitmapRatio 0.5, so the height limits the fit and the result is 960x1920.
     */
    private static Bitmap scaleBitmapToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        int actualHeight = bitmap.getHeight();
        int allowedHeight = (int) (maxHeight * 0.80);
        if (actualHeight >= allowedHeight) {
            maxHeight = allowedHeight;
        }

        // A non-positive bound means no usable target, so the input bitmap is returned unchanged.
        if (maxWidth <= 0 || maxHeight <= 0) {
            return bitmap; // no scaling
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float bitmapRatio = (float) width / height;
        float viewRatio = (float) maxWidth / maxHeight;

        int scaledWidth;
        int scaledHeight;

        if (viewRatio > bitmapRatio) {
            // Limit height
            scaledHeight = maxHeight;
            scaledWidth = (int) (maxHeight * bitmapRatio);
        } else {
            // Limit width
            scaledWidth = maxWidth;
            scaledHeight = (int) (maxWidth / bitmapRatio);
        }

        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }

    /**
     * A positive postRotate turns the image clockwise on screen's y-down axes. Each call allocates
     * a new bitmap with width and height swapped and hands it to the crop view.
     */
    private void rotateBitmap90() {
        // 1. Create rotation matrix
        Matrix matrix = new Matrix();
        matrix.postRotate(90);

        // 2. Rotate bitmap
        bitmap = Bitmap.createBitmap(
                bitmap,
                0, 0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                matrix,
                true
        );

        // 3. Set to CropImageView
        cropView.setImageBitmap(bitmap);

        // 4. Layout refresh
        rootScrollView.invalidate();
        rootScrollView.requestLayout();
    }

    private void loadImage(){
        pdfPreview.setVisibility(View.GONE);
        cropView.setVisibility(View.VISIBLE);

        logImageBounds(imagePath);

        // content: URIs are opened through the ContentResolver, and anything else is decoded as a
        // file path. An IOException is swallowed, which leaves bitmap null for the check below.
        if (imagePath.startsWith("content:")) {
            try {
                AppLogger.getInstance(this).log("Making bitmap object for " + imagePath, AppLogger.LogLevel.INFO, ImageCropper2Activity.this);
                InputStream in = getContentResolver().openInputStream(Uri.parse(imagePath));
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            } catch (IOException e) {
            }
        } else {
            AppLogger.getInstance(this).log("Making bitmap object for " + imagePath, AppLogger.LogLevel.INFO, ImageCropper2Activity.this);
            bitmap = BitmapFactory.decodeFile(imagePath);
        }

        // A null bitmap means the file could not be read or decoded, so the activity finishes
        // without setting a result.
        if (bitmap == null) {

            Toast.makeText(this, "File not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ///Rotate and resize image
        {
            int image_height = bitmap.getHeight();
            int image_width = bitmap.getWidth();
            AppLogger.getInstance(this).log("Bitmap dimension:" + image_width + ", " + image_height, AppLogger.LogLevel.INFO, ImageCropper2Activity.this);

            // Landscape images are turned upright. A 4000x3000 bitmap becomes 3000x4000 before
            // scaling.
            if (image_width > image_height) {
                Matrix mat = new Matrix();
                mat.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
            }

            // Scaling happens only when the image reaches the screen size in either dimension.
            // Smaller images keep their size.
            if (bitmap.getHeight() >= screenHeight || bitmap.getWidth() >= screenWidth) {
                bitmap = scaleBitmapToFit(bitmap, screenWidth, screenHeight);
                AppLogger.getInstance(this).log("Resized bitmap:" + bitmap.getWidth() + ", " + bitmap.getHeight(), AppLogger.LogLevel.INFO, ImageCropper2Activity.this);
            }
        }

        cropView.setImageBitmap(bitmap);

        ImageView image_rotate = (ImageView)findViewById(R.id.image_rotate);

        image_rotate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateBitmap90();
            }
        });


        // The 100 ms delay lets the first layout pass finish. The bitmap ends up in the same
        // orientation but as a fresh copy set four times on the crop view.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Four quarter turns keep the orientation while refreshing the crop view
                rotateBitmap90();
                rotateBitmap90();
                rotateBitmap90();
                rotateBitmap90();
                rootScrollView.invalidate();
                rootScrollView.requestLayout();
            }
        },100);
    }

    /**
     * The activity stays open after this. The crop button then returns pdfTempFile if the copy
     * exists, and otherwise cancels.
     */
    private void showPdfLoadError(){
        pdfPreview.setImageResource(R.drawable.ic_pdf_200);
        findViewById(R.id.tv_pdf_error).setVisibility(View.VISIBLE);
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels. It returns 0 when the theme does not
     * define it.
     */
    @Override
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        Log.d("getActionBarHeight", "ActionBar height=" + actionBarHeight);


        return actionBarHeight;
    }

    /**
     * Looks up the platform "status_bar_height" dimen by name. It returns 0 when the identifier is
     * not found.
     */
    @Override
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        Log.d("getStatusBarHeight", "statusbar height=" + result);
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_crop) {
            Bitmap cropped;
            File file, croppedFile;
            Intent resultData = new Intent();
            // Only here is the crop view's selection saved. Any other inputType falls through to
            // the PDF result below.
            if (inputType.equalsIgnoreCase("image")) {
                cropped = cropView.getCroppedImage();

                file = CommonUtils.getImagesFolder(this);
                String name ="", ext = "";

                // For a file path, the name and extension come from the last path segment.
                // "receipt.png" becomes "cropped_receipt.png", and a name with no dot gets "jpg".
                if (!imagePath.startsWith("content:")) {
                    String arr[] = imagePath.split("/");
                    String[] parts = arr[arr.length-1].split("\\.");
                    name = parts[0];
                    ext = parts.length > 1 ? parts[1] : "jpg";
                }
                else {
                    // For a content URI, the last segment becomes the name and the extension is
                    // always jpg. ".../media/42" becomes "cropped_42.jpg".
                    try {
                        name = imagePath.substring(imagePath.lastIndexOf("/")+1);
                    }
                    catch(Exception e){                        
                        name = "acme_bill_"+System.currentTimeMillis();
                    }
                    ext = "jpg";                 
                }
                croppedFile = new File(file, "cropped_"+name+"."+ext);


                // A failed save returns RESULT_CANCELED with a toast. Either way the activity
                // finishes right after.
                if (CommonUtils.saveBitmapToFile(croppedFile,cropped,this) == false) {
                    setResult(RESULT_CANCELED, resultData);
                    Toast.makeText(this,
                            "couldn't save cropped image. Please check available storage.",
                            Toast.LENGTH_SHORT).show();
                }
                else {
                    // The caller receives the saved file's absolute path, whether a default type
                    // existed, and the checked type's id or "".
                    resultData.putExtra("uri", croppedFile.getAbsolutePath());
                    resultData.putExtra("isDefaultPresent",(boolean)defaultTxnTypePresent);
                    resultData.putExtra("selected_txn_type",getSelectedTxnTypeTag());
                    setResult(RESULT_OK, resultData);
                }
                finish();
            }
            else if (v.getId() == R.id.btn_crop) {
                // Null when the PDF copy never happened, as on older devices, oversize files or a
                // failed copy. In that case the result is a cancel.
                if (pdfTempFile == null) {
                    setResult(RESULT_CANCELED, resultData);
                    finish();
                    return;
                }
                // The path of the cache copy is returned, not the original content URI.
                resultData.putExtra("uri", pdfTempFile.getAbsolutePath());
                resultData.putExtra("isDefaultPresent",(boolean)defaultTxnTypePresent);
                resultData.putExtra("selected_txn_type",getSelectedTxnTypeTag());
                setResult(RESULT_OK, resultData);
                finish();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume and passes the simple class name "ImageCropper2Activity" to
        // UiUtils.ignore.
        UiUtils.ignore(ImageCropper2Activity.class.getSimpleName());

    }

}
