/*
 * Starts on the pick panel. A camera shot or gallery pick comes back in onActivityResult, is
 * decoded to a bitmap and replaces the pick panel with the crop panel. Crop writes the cropped
 * bitmap to a file named from the "id" extra and returns its path together with every extra the
 * caller sent; cancel returns RESULT_CANCELED. cameraFile is kept in the saved instance state so a
 * recreated activity still knows where the camera wrote.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.melrodex.android.v2.R;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.MelrodexUtils;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a picture with the camera or picks one from the gallery, lets the user crop it and saves
 * the crop in the images folder. Callers send "type" (image_bill, image_personal) and "id", a
 * request id that names the saved file; they read the saved path from the "file" extra of the
 * result. The caller's other extras (such as "field_id" or "ocr") come back with the result.
 */
public class ImageCropperActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes that tell the two picker results apart in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;

    private CropImageView cropView;
    private View pickLayout;
    private View cropLayout;
    /**
     * Where the camera writes the shot. It is set on the camera tap and read when the camera
     * result arrives.
     */
    private File cameraFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cropper);
        cropView = findViewById(R.id.crop_image_view);
        pickLayout = findViewById(R.id.ll_pick);
        cropLayout = findViewById(R.id.ll_crop);
        findViewById(R.id.btn_camera).setOnClickListener(this);
        findViewById(R.id.btn_gallery).setOnClickListener(this);
        findViewById(R.id.btn_crop).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        // Restores the camera target after recreation, so a result arriving in the new instance
        // can still be decoded.
        if (savedInstanceState != null && savedInstanceState.containsKey("camera_file")) {
            cameraFile = new File(savedInstanceState.getString("camera_file"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) outState.putString("camera_file", cameraFile.getAbsolutePath());
    }

    /**
     * For prefix "cropped_" and id "42" this gives "cropped_42.jpg" in the images folder. A
     * missing id extra concatenates as "null".
     */
    private File outputFile(String prefix) {
        return new File(CommonUtils.getImagesFolder(this), prefix + getIntent().getStringExtra("id") + ".jpg");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_camera) {
            cameraFile = outputFile("camera_");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The authority must match a FileProvider declared as package name plus ".provider",
            // or getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", cameraFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The write grant lets the camera app store the shot in this app's file.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAMERA);
        } else if (id == R.id.btn_gallery) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_GALLERY);
        } else if (id == R.id.btn_crop) {
            Bitmap cropped = cropView.getCroppedImage();
            File file = outputFile("cropped_");
            // A null crop or a failed save keeps the activity open so the user can retry.
            if (cropped == null || !MelrodexUtils.saveBitmapToFile(file, cropped, this)) {
                Toast.makeText(this, "couldn't save cropped image. Please check available storage.", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent result = new Intent();
            // The caller's extras are copied first so values such as field_id return unchanged.
            // "file" is put after them, so it replaces any caller "file".
            if (getIntent().getExtras() != null) result.putExtras(getIntent().getExtras());
            result.putExtra("file", file.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();
        } else if (id == R.id.btn_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the current panel as it is.
        if (resultCode != RESULT_OK) return;
        Bitmap bitmap = null;
        // cameraFile is null if the camera was never started from this instance and nothing was
        // restored.
        if (requestCode == REQUEST_CAMERA && cameraFile != null) {
            bitmap = BitmapFactory.decodeFile(cameraFile.getAbsolutePath());
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            // The stream is closed by try-with-resources. An unreadable URI leaves bitmap null,
            // which leads to the toast below.
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }
        // Covers a missing file, an undecodable image, and a request code that matched neither
        // branch.
        if (bitmap == null) {
            Toast.makeText(this, "File not found", Toast.LENGTH_SHORT).show();
            return;
        }
        cropView.setImageBitmap(bitmap);
        pickLayout.setVisibility(View.GONE);
        cropLayout.setVisibility(View.VISIBLE);
    }
}
