/*
 * Lets a user, or an admin acting for an employee, choose a proof-of-address document type,
 * capture an image through ImageCropperActivity and submit it. onCreate reads the user JSON and
 * the "doc_type" extra, builds two maps between type keys and display labels, then calls
 * setupViews to bind the spinner, preview, status label and listeners. A crop result sets imageUrl
 * and hasNewImage and rebuilds the views, and updateSubmitState decides whether submit is enabled.
 * Submit creates KycUploadTask or KycDocumentUploader with code 79, and onItemChanged handles that
 * code by finishing on 200 or clearing the image otherwise.
 */
package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import app.request.KycUploadTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressProofActivity extends EverythingDotMe implements ItemChangeListener,
        View.OnClickListener {
    CheckBox consentCheckBox;
    RelativeLayout uploadLayout, aadhaarTncLayout;
    ImageView imagePreview;
    Button submitButton;
    /**
     * userInfo is the profile JSON that supplies the image, status and saved type; docTypeJson is
     * the whole "doc_type" extra.
     */
    JSONObject userInfo, docTypeJson;
    /**
     * imageUrl starts as the stored "poa_img" value and becomes the cropped file path after
     * capture; poaType holds a document-type key, not its label; "1" and "2" are the kycStatus
     * values that pick a status label.
     */
    String imageUrl, kycStatus, poaType, empId = "";
    Spinner docTypeSpinner;
    /**
     * Inverse maps: docTypeNames goes from key to label and docTypeIds from label to key; if two
     * keys share a label, docTypeIds keeps only the last key read.
     */
    HashMap<String, String> docTypeNames, docTypeIds;
    /**
     * Spinner labels, filled from docTypeNames values in the map's iteration order.
     */
    ArrayList<String> docTypeLabels = new ArrayList<>();
    /**
     * hasNewImage is set only by a crop result and gates both submit and the back-press
     * confirmation.
     */
    boolean hasNewImage, isVerified, isAdmin;

    /**
     * Runs from onCreate and again after every crop result and failed upload, so each call
     * re-binds the listeners and creates a new adapter over docTypeLabels.
     */
    private void setupViews() {
        // isVerified is derived from kycStatus through KycStatusFragment.isBooleanFlag; when true,
        // the edit icon is hidden, the spinner is disabled and submit stays off.
        isVerified = KycStatusFragment.isBooleanFlag(kycStatus);

        imagePreview = (ImageView) findViewById(R.id.iv_pic);
        FrameLayout imageLayout = (FrameLayout) findViewById(R.id.fl_image);

        uploadLayout = (RelativeLayout) findViewById(R.id.rl_upload_pic);
        uploadLayout.setOnClickListener(this);

        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);

        docTypeSpinner = (Spinner) findViewById(R.id.spinner_doc_type);
        docTypeSpinner.setVisibility(View.VISIBLE);

        aadhaarTncLayout = (RelativeLayout) findViewById(R.id.rl_aadhaar_tnc);
        consentCheckBox = (CheckBox) findViewById(R.id.cb_consent);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, docTypeLabels);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        docTypeSpinner.setAdapter(spinnerArrayAdapter);
        docTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long arg3) {
                // The chosen label is turned back into its key through docTypeIds, so the
                // guidelines and the Aadhaar check work on keys.
                String item = adapterView.getItemAtPosition(position).toString();
                poaType = docTypeIds.get(item);
                showGuidelines(poaType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Restores the saved type by going from key to label to its position in docTypeLabels.
        if (poaType != null) {
            int selectedDocTypeIndex = docTypeLabels.indexOf(docTypeNames.get(poaType));
            docTypeSpinner.setSelection(selectedDocTypeIndex);
        }
        // With an image, the preview is shown and the instructions and type heading are hidden;
        // without one, the reverse.
        if (imageUrl != null && !imageUrl.isEmpty()) {

            imageLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.iv_edit).setOnClickListener(this);
            findViewById(R.id.rl_pic_inst).setVisibility(View.GONE);

            TextView statusTextView = (TextView) findViewById(R.id.tv_status);

            showImage(imageUrl, imagePreview);
            findViewById(R.id.tv_doc_type_head).setVisibility(View.GONE);

            // "1" marks verification in progress and "2" asks for a re-upload; any other status
            // leaves the label untouched.
            if (kycStatus.equalsIgnoreCase("1")) {
                statusTextView.setText("Ongoing verification");
                statusTextView.setBackground(getResources().getDrawable(R.drawable.kyc_pending_bg));
                statusTextView.setTextColor(getResources().getColor(R.color.hep_orange));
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
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                updateSubmitState();
            }
        });

        if (isVerified) {
            findViewById(R.id.iv_edit).setVisibility(View.GONE);
            docTypeSpinner.setEnabled(false);
        }

        // Re-evaluated after each rebuild because imageUrl, isVerified or poaType may have
        // changed.
        updateSubmitState();
    }

    private void showImage (String imageUrl, ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);
        loadImageNoCachePlaceholder(imageUrl, imageView);

    }

    private void updateSubmitState() {
        // Off when there is no image, the record is verified, or no new image was captured;
        // reopening with a stored poa_img but no crop therefore keeps submit disabled.
        if (imageUrl == null || imageUrl.isEmpty() || isVerified || !hasNewImage) {
            submitButton.setEnabled(false);
            submitButton.setBackgroundColor(getResources().getColor(R.color.hep_accent_disabled));
            return;
        }

        // A key containing "aadhaar" in any case also needs the consent box checked; the box's
        // listener re-runs this check on each toggle.
        if (poaType != null && poaType.toLowerCase().contains("aadhaar") && !consentCheckBox.isChecked()) {
            submitButton.setEnabled(false);
            submitButton.setBackgroundColor(getResources().getColor(R.color.hep_accent_disabled));
            return;
        }
        submitButton.setEnabled(true);
        submitButton.setBackgroundColor(getResources().getColor(R.color.hep_accent));
    }

    private void openImageViewer(View imagePreview1) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                imagePreview1, "POA");
        Intent intent = new Intent(this, ImageActivity.class);
        intent.putExtra("tittle", "POA");
        // A null imageUrl does nothing; a URL ending in "pdf" opens through PdfOpener, and
        // anything else opens ImageActivity with a shared-element transition named "POA".
        if (imageUrl != null) {
            if (!imageUrl.endsWith("pdf")) {
                intent.putExtra("url", imageUrl);
                ContextCompat.startActivity(this, intent, options.toBundle());
            } else {
                PdfOpener.openPdf(this, imageUrl);
            }
        }

    }

    private void startImageCrop() {
        Intent intent = new Intent(this, ImageCropperActivity.class);
        intent.putExtra("type", "image_bill");
        // The id is made distinct with the current time in milliseconds, and request code 3 is the
        // one onActivityResult accepts.
        intent.putExtra("id", "request" + MelrodexUtils.nowMillis());
        startActivityForResult(intent, 3);
    }

    /**
     * Sets the heading from the key's label, then picks one instruction array by substring of the
     * lowercased key, checked in the order aadhaar, voter, driving, passport; a key matching none
     * shows only the heading.
     */
    private void showGuidelines(String inputType) {
        ((TextView) findViewById(R.id.tv_guideline)).setText(getString(R.string.head_guideline, docTypeNames.get(inputType)));
        LinearLayout insLayout = (LinearLayout) findViewById(R.id.ll_guidelines);
        // Existing rows are removed first so switching types does not stack one guideline list on
        // another.
        insLayout.removeAllViews();
        ArrayList<String> instructions = new ArrayList<>();
        inputType = inputType.toLowerCase();
        if (inputType.contains("aadhaar")) {
            List<String> list = Arrays.asList(getResources().getStringArray(R.array.poa_aadhar));
            instructions.addAll(list);
        } else if (inputType.contains("voter")) {
            List<String> list = Arrays.asList(getResources().getStringArray(R.array.poa_voter_id));
            instructions.addAll(list);
        } else if (inputType.contains("driving")) {

            List<String> list = Arrays.asList(getResources().getStringArray(R.array.poa_driving_license));
            instructions.addAll(list);
        } else if (inputType.contains("passport")) {

            List<String> list = Arrays.asList(getResources().getStringArray(R.array.poa_passport));
            instructions.addAll(list);
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for (String instruction : instructions) {
            LinearLayout layInst = (LinearLayout) inflater.inflate(R.layout.item_layout_guideline,
                    null, false);
            TextView tvInst = (TextView) layInst.findViewById(R.id.tv_inst);
            tvInst.setText(instruction);
            insLayout.addView(layInst);
        }

        // The consent layout appears only for Aadhaar keys on unverified records.
        if (inputType.contains("aadhaar") && !isVerified) {
            aadhaarTncLayout.setVisibility(View.VISIBLE);
        } else {
            aadhaarTncLayout.setVisibility(View.GONE);
        }

        updateSubmitState();
    }

    public void finishWithResult(int result) {
        setResult(result);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only crop results carrying a "file" extra are used; a crop returning no data leaves the
        // current image and flags unchanged.
        if (requestCode == 3 && data != null && data.hasExtra("file")) {
            imageUrl = data.getStringExtra("file");
            hasNewImage = true;
            setupViews();
        }
    }

    @Override
    public void onBackPressed() {
        // An unsent capture asks for confirmation: Yes finishes with RESULT_CANCELED, No only
        // closes the dialog.
        if (hasNewImage) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Are you sure?");
            builder.setMessage("Changes will be lost. Are you sure you want to go back?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finishWithResult(Activity.RESULT_CANCELED);
                }
            });

            builder.setNegativeButton("No", new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();

        } else {
            setResult(Activity.RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // With an image, tapping the upload area opens the viewer; without one, control falls
            // through to the edit case and starts a crop.
            case R.id.rl_upload_pic:
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    openImageViewer(v);
                    break;
                }
            //$FALL-THROUGH$
            case R.id.iv_edit:
                startImageCrop();
                break;
            case R.id.btn_submit:
                if (imageUrl != null && !imageUrl.isEmpty()) {

                    // Non-admins upload for their own record; admins also pass "poa" and the
                    // employee id from the Intent.
                    if (!isAdmin) {
                        new KycUploadTask(this, 79, imageUrl, poaType);
                    } else {
                        new KycDocumentUploader(this, 79, imageUrl, "poa", empId, poaType);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.fill_all_values), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_address_proof);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        docTypeNames = new HashMap<>();
        docTypeIds = new HashMap<>();

        isAdmin = getIntent().getBooleanExtra("isAdmin", false);
        try {

            // Admin mode reads the employee id and user JSON from the Intent; otherwise the JSON
            // cached in prefs under "user_info" is used, "{}" when absent.
            if (isAdmin) {
                empId = getIntent().getStringExtra("emp_id");
                userInfo = new JSONObject(getIntent().getStringExtra("userInfo"));
            } else {
                userInfo = new JSONObject(prefs.getString("user_info", "{}"));
            }

            imageUrl = MelrodexUtils.jsonStringOrEmpty(userInfo, "poa_img");
            kycStatus = MelrodexUtils.jsonStringOrEmpty(userInfo, "kyc_status");
            docTypeJson = new JSONObject(getIntent().getStringExtra("doc_type"));
            JSONObject docTypeJsonObj = docTypeJson.getJSONObject("poa_doc_type");
            // Each key and label is entered in both maps, so either can be looked up from the
            // other.
            Iterator iterator = docTypeJsonObj.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                docTypeNames.put(key, docTypeJsonObj.getString(key));
                docTypeIds.put(docTypeJsonObj.getString(key), key);
            }
            docTypeLabels.addAll(docTypeNames.values());
            // getJSONObject and getString throw when their key is missing, which jumps to the
            // catch and leaves poaType as it was.
            JSONObject kycDocType = userInfo.getJSONObject("kyc_doc_type");
            if (kycDocType != null) {
                poaType = kycDocType.getString("POA");
            }
            if (poaType == null) {
                poaType = "";
            }

        } catch (JSONException e) {

        }
        // Runs whether or not parsing succeeded, so a JSONException earlier leaves the maps and
        // labels only partly filled.
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(AddressProofActivity.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object result, int ResponseCode) {
        switch (ResponseCode) {
            case 79:
                ApiResponse response = (ApiResponse) result;
                // A 200 finishes with RESULT_OK; otherwise imageUrl is cleared and the views are
                // rebuilt, which keeps submit disabled until a new crop. The server message is
                // shown in both cases.
                if (response.getStatusCode() == 200) {
                    finishWithResult(Activity.RESULT_OK);
                } else {
                    imageUrl = null;
                    setupViews();
                }
                setSearchText(response.getMessage());
                break;

            default:
                break;
        }
    }

}
