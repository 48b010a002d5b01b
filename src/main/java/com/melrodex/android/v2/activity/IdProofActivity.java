/*
 * Shows, picks and submits a proof-of-identity document image together with its document type.
 * onCreate takes the user info either from the intent (admin mode) or from stored preferences. It
 * builds a key-to-label and a label-to-key map from the "poi_doc_type" object in the "doc_type"
 * extra, then calls setupViews, which is called again whenever the image or upload state changes.
 * A new image comes back from ImageCropperActivity under request code 4 and marks hasNewImage.
 * Submit passes the path to one of two uploaders with code 78, whose answer arrives in
 * onItemChanged and either finishes with RESULT_OK or clears the image.
 */
package com.melrodex.android.v2.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.KycStatusFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.PdfOpener;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.KycDocumentUploader;
import app.request.KycUploadRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IdProofActivity extends EverythingDotMe implements ItemChangeListener, View.OnClickListener {

    /**
     * poiImage holds the current image path or URL; kycStatus "1" shows an ongoing-verification
     * badge and "2" an upload-again badge.
     */
    String poiImage, kycStatus, empId;
    Button submitButton;
    ImageView picImageView;
    boolean isAdmin;
    JSONObject userInfo, docTypeJson;
    Spinner docTypeSpinner;
    /**
     * Backs the spinner adapter, so it must be filled in onCreate before setupViews builds the
     * adapter; its order follows the HashMap's values, not the JSON order.
     */
    ArrayList<String> docTypeLabelList = new ArrayList<>();
    /**
     * hasNewImage becomes true only when the cropper returns a file; isLocked is recomputed from
     * kycStatus on every setupViews call.
     */
    boolean hasNewImage, isLocked;
    /**
     * docTypeLabels maps key to label and docTypeKeys maps label to key; if two keys share a
     * label, the later key wins in docTypeKeys.
     */
    HashMap<String, String> docTypeLabels, docTypeKeys;
    String selectedDocType;
    RelativeLayout uploadPicLayout, aadhaarTncLayout;
    CheckBox consentCheckBox;

    private void showImage(String imagePath, ImageView targetView) {
        targetView.setVisibility(View.VISIBLE);
        loadImageNoCachePlaceholder(imagePath, targetView);
    }

    private void updateSubmitButton() {
        // All conditions must hold: a non-empty path, not locked, a new image in this session, and
        // consent checked when the type code contains "aadhaar" in any case. For example,
        // "Aadhaar_Card" with the box unchecked gives a disabled button, while "pan" needs no
        // consent.
        if (poiImage != null && !poiImage.isEmpty() && !isLocked && hasNewImage && (selectedDocType == null || !selectedDocType.toLowerCase().contains("aadhaar") || consentCheckBox.isChecked())) {
            submitButton.setEnabled(true);
            submitButton.setBackgroundColor(getResources().getColor(R.color.hep_accent));
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackgroundColor(getResources().getColor(R.color.hep_accent_disabled));
        }
    }

    private void setupViews() {
        // setupViews runs again after cropping and after a failed upload, so it rebuilds the
        // adapter and replaces listeners rather than adding new ones.
        isLocked = KycStatusFragment.isBooleanFlag(kycStatus);
        picImageView = findViewById(R.id.iv_pic);
        FrameLayout imageLayout = findViewById(R.id.fl_image);
        uploadPicLayout = findViewById(R.id.rl_upload_pic);
        uploadPicLayout.setOnClickListener(this);
        submitButton = findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
        docTypeSpinner = findViewById(R.id.spinner_doc_type);
        aadhaarTncLayout = findViewById(R.id.rl_aadhaar_tnc);
        consentCheckBox = findViewById(R.id.cb_consent);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, docTypeLabelList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        docTypeSpinner.setAdapter(spinnerAdapter);

        docTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                String content = adapterView.getItemAtPosition(position).toString();
                // Turns the shown label back into its key; every spinner label came from the same
                // JSON loop that filled docTypeKeys.
                selectedDocType = docTypeKeys.get(content);
                updateGuidelines(selectedDocType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Restores the stored type by going from key to label to list position.
        if (selectedDocType != null) {
            docTypeSpinner.setSelection(docTypeLabelList.indexOf(docTypeLabels.get(selectedDocType)));
        }
        docTypeSpinner.setVisibility(View.VISIBLE);
        // With an existing image, the preview and the status badge replace the upload
        // instructions; otherwise the instructions and document-type heading are shown instead.
        if (poiImage != null && !poiImage.isEmpty()) {
            imageLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.iv_edit).setOnClickListener(this);
            findViewById(R.id.rl_pic_inst).setVisibility(View.GONE);
            TextView statusTextView = findViewById(R.id.tv_status);
            showImage(poiImage, this.picImageView);
            if (kycStatus.equalsIgnoreCase("1")) {
                statusTextView.setText("Ongoing verification");
                statusTextView.setBackground(getResources().getDrawable(R.drawable.kyc_pending_bg));
                statusTextView
                        .setTextColor(getResources().getColor(R.color.hep_orange));
                statusTextView.setVisibility(View.VISIBLE);
            } else if (kycStatus.equalsIgnoreCase("2")) {
                statusTextView.setText("Upload again !");
                statusTextView.setBackground(getResources().getDrawable(R.drawable.kyc_failed_bg));
                statusTextView.setTextColor(getResources().getColor(R.color.hep_red));
                statusTextView.setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.tv_doc_type_head).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_pic_inst).setVisibility(View.VISIBLE);
            imageLayout.setVisibility(View.GONE);

        }
        consentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Ticking or clearing consent changes the aadhaar condition of the submit rule, so
                // the button state is recomputed.
                updateSubmitButton();
            }
        });

        // When locked, the edit icon is hidden and the type cannot change; tapping rl_upload_pic
        // can still open an existing image for viewing.
        if (isLocked) {
            findViewById(R.id.iv_edit).setVisibility(View.GONE);
            docTypeSpinner.setEnabled(false);
        }
        updateSubmitButton();
    }

    private void openImage(View imageView) {
        // The shared-element name "POI" ties the tapped view to the opened screen's transition,
        // and the "tittle" extra is the key ImageActivity reads for its title.
        ActivityOptionsCompat activityOptions = ActivityOptionsCompat
                .makeSceneTransitionAnimation(this, imageView, "POI");
        Intent intent = new Intent(IdProofActivity.this, ImageActivity.class);
        intent.putExtra("tittle", "POI");
        if (poiImage != null) {
            // Paths ending in "pdf" go to PdfOpener instead of the image viewer.
            if (!poiImage.endsWith("pdf")) {
                intent.putExtra("url", poiImage);
                ContextCompat
                        .startActivity(IdProofActivity.this, intent, activityOptions.toBundle());
            } else {
                PdfOpener.openPdf(this, poiImage);
            }
        }
    }

    private void launchCropper() {
        Intent intent = new Intent(this, ImageCropperActivity.class);
        intent.putExtra("type", "image_bill");
        // The current time in milliseconds makes the id differ on each launch; request code 4 is
        // the one onActivityResult checks.
        intent.putExtra("id", "request" + MelrodexUtils.nowMillis());

        startActivityForResult(intent, 4);
    }

    private void updateGuidelines(String docCode) {
        TextView tv = findViewById(R.id.tv_guideline);
        tv.setText(getString(R.string.head_guideline, docTypeLabels.get(docCode)));
        LinearLayout mainLayout = ((LinearLayout) findViewById(R.id.ll_guidelines));
        // Cleared first so that choosing another type replaces the rows instead of stacking them.
        mainLayout.removeAllViews();
        ArrayList<String> guidelines = new ArrayList<>();
        // The first matching substring, tested in the order aadhaar, voter, driving, passport,
        // pan, picks the guideline array. For example, "pan_card" gets poi_pan, and a code
        // matching none gets no rows.
        String lowerCaseDocCode = docCode.toLowerCase();
        List<String> guidelineArray;
        if (lowerCaseDocCode.contains("aadhaar")) {
            guidelineArray = Arrays.asList(getResources().getStringArray(R.array.poi_aadhar));
            guidelines.addAll(guidelineArray);
        } else if (lowerCaseDocCode.contains("voter")) {
            guidelineArray = Arrays.asList(getResources().getStringArray(R.array.poi_voter_id));
            guidelines.addAll(guidelineArray);
        } else if (lowerCaseDocCode.contains("driving")) {
            guidelineArray = Arrays.asList(getResources().getStringArray(R.array.poi_driving_license));
            guidelines.addAll(guidelineArray);
        } else if (lowerCaseDocCode.contains("passport")) {
            guidelineArray = Arrays.asList(getResources().getStringArray(R.array.poi_passport));
            guidelines.addAll(guidelineArray);
        } else if (lowerCaseDocCode.contains("pan")) {
            guidelineArray = Arrays.asList(getResources().getStringArray(R.array.poi_pan));
            guidelines.addAll(guidelineArray);
        }

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        for (String guideline : guidelines) {
            Log.e("update_guidelines", guideline + ",");
            LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.item_layout_guideline, null, false);
            TextView textView = linearLayout.findViewById(R.id.tv_inst);
            textView.setText(guideline);
            mainLayout.addView(linearLayout);
        }
        // The consent box shows only for aadhaar types that are not locked; when locked, submit is
        // disabled anyway.
        if (lowerCaseDocCode.contains("aadhaar") && !isLocked) {
            aadhaarTncLayout.setVisibility(View.VISIBLE);
        } else {
            aadhaarTncLayout.setVisibility(View.GONE);
        }
        updateSubmitButton();
    }

    public void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4) {
            // A result without a "file" extra, such as a cancelled crop, leaves the image and
            // state unchanged.
            if (data != null && data.hasExtra("file")) {
                this.poiImage = data.getStringExtra("file");
                hasNewImage = true;
                setupViews();
            }

        }
    }

    @Override
    public void onBackPressed() {
        // A confirmation is asked for only when a new image has not been submitted; leaving
        // returns RESULT_CANCELED either way.
        if(hasNewImage) {
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle("Are you sure?");
            builder.setMessage("Changes will be lost. Are you sure you want to go back?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishWithResult(RESULT_CANCELED);
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }else{
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit:

                // Both uploaders get 78 so that onItemChanged can recognise the reply; the admin
                // path also passes the employee id and "poi".
                if (poiImage != null && !poiImage.isEmpty()) {
                    //callAPi
                    if (!isAdmin) {
                        new KycUploadRequest(this, 78, poiImage, selectedDocType);
                    } else {
                        new KycDocumentUploader(this, 78, poiImage, "poi", empId, selectedDocType);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.fill_all_values), Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.rl_upload_pic:
                // With an image present the tap opens the viewer; without one, execution falls
                // through into the iv_edit case and starts the cropper.
                if (poiImage != null && !poiImage.isEmpty()) {
                    //view photo;
                    openImage(view);
                    break;
                }
            case R.id.iv_edit:
                //edit or upload photo
                launchCropper();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_id_proof);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        docTypeLabels = new HashMap<>();
        docTypeKeys = new HashMap<>();
        // Admin mode reads the employee id and user JSON from the intent; otherwise the stored
        // "user_info" string is parsed, defaulting to "{}".
        isAdmin = getIntent().getBooleanExtra("isAdmin", false);
        // A JSONException at any step ends this block, keeping whatever was filled so far;
        // setupViews still runs afterwards.
        try {
            if (isAdmin) {
                empId = getIntent().getStringExtra("emp_id");
                userInfo = new JSONObject(getIntent().getStringExtra("userInfo"));
            } else {
                userInfo = new JSONObject(prefs.getString("user_info", "{}"));
            }

            poiImage = MelrodexUtils.jsonStringOrEmpty(userInfo, "poi_img");
            kycStatus = MelrodexUtils.jsonStringOrEmpty(userInfo, "kyc_status");
            docTypeJson = new JSONObject(getIntent().getStringExtra("doc_type"));
            JSONObject jsonObject = docTypeJson.getJSONObject("poi_doc_type");
            Iterator<String> keyIterator = jsonObject.keys();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                docTypeLabels.put(key, jsonObject.getString(key));
                docTypeKeys.put(jsonObject.getString(key), key);
            }
            docTypeLabelList.addAll(docTypeLabels.values());

            // This local shadows the field; a missing "kyc_doc_type" or "POI" throws into the
            // catch.
            JSONObject docTypeJson = userInfo.getJSONObject("kyc_doc_type");
            if (docTypeJson != null) {
                selectedDocType = docTypeJson.getString("POI");
            }
            if (selectedDocType == null) {
                selectedDocType = "";
            }
        } catch (JSONException e) {
        }


        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        UiUtils.ignore(IdProofActivity.class.getSimpleName());

    }

    @Override
    public void onItemChanged(Object albumObject, int whichData) {
        // Code 78 matches the value given to both uploaders, so other callbacks are ignored here.
        if (whichData == 78) {
            ApiResponse apiResponse = (ApiResponse) albumObject;
            if (apiResponse.getStatusCode() == 200) {
                finishWithResult(RESULT_OK);
            } else {
                // After a failed upload the path is cleared and the views are rebuilt, so a new
                // image must be cropped before submitting again.
                this.poiImage = null;
                setupViews();
            }
            // The server message is passed to setSearchText on both success and failure.
            setSearchText(apiResponse.getMessage());
        }
    }
}
