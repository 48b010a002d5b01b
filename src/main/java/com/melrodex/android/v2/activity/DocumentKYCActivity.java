/*
 * Shows the three KYC document blocks (photo, POI and POA) for either the signed-in user or, when
 * the isAdmin extra is true, a controlled employee passed in the intent. kycInfo and kycStatus are
 * the shared state: loadUserInfo fills them from preferences or the intent, showDocuments draws
 * them, and each row opens its document screen. A RESULT_OK from one of those screens calls
 * loadDocumentStatus and sets changed, so the back paths report RESULT_OK. The reply, under hint 9
 * or 10, refreshes the data and redraws.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.EmployeeModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.ImageUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.ControlledUserInfoRequest;
import app.request.UserInfoListener;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentKYCActivity extends EverythingDotMe implements ItemChangeListener {

    EmployeeModel employee;
    JSONObject kycInfo;
    boolean isAdmin, changed;
    String kycStatus;

    /**
     * Picks the request by role: hint 9 for the user's own info, or hint 10 for the controlled
     * employee, which needs employee to have been read by loadUserInfo first.
     */
    private void loadDocumentStatus() {
        // check if normal user or controlled user
        if (!isAdmin) // normal user
            new UserInfoListener(this, 9);
        else {
            new ControlledUserInfoRequest(this, employee.getEmployee_id(), 10);
        }
    }

    /**
     * Any exception, such as stored text that does not parse, leaves kycInfo and kycStatus at
     * their previous values.
     */
    private void loadUserInfo() {
        try {
            // check if normal user or controlled user
            if (!isAdmin)  // normal user
                kycInfo = new JSONObject(prefs.getString("user_info", ""));
            else {  // controlled user
                // employee is set only on this branch, so for a normal user it stays null and the
                // row intents send a null emp_id.
                kycInfo = new JSONObject(getIntent().getStringExtra("userInfo"));
                employee = getIntent().getParcelableExtra("emp");
            }
            kycStatus = MelrodexUtils.jsonStringOrEmpty(kycInfo, "kyc_status");
        } catch (Exception e) {

        }
    }

    /**
     * For a verified KYC (status "0") each attachment block is hidden when its URL is empty; else
     * it stays to be tapped for its upload. The POI and POA labels change only for non-empty names;
     * otherwise the layout text stays.
     */
    private void showDocuments() {
        View photoAtt = findViewById(R.id.layout_attachment_personal);
        View poiAtt   = findViewById(R.id.layout_attachment_poi);
        View poaAtt   = findViewById(R.id.layout_attachment_poa);
        ImageView ivP = findViewById(R.id.image_attachment_personal);
        ImageView ivI = findViewById(R.id.image_attachment_poi);
        ImageView ivA = findViewById(R.id.image_attachment_poa);
        // A missing key gives an empty string, so the hide rule treats absent and empty URLs
        // alike. For example, status "0" with no "poa_img" hides the POA row, while any other
        // status with no "poa_img" keeps the row and passes the empty URL to ImageUtils.
        String photoURL = MelrodexUtils.jsonStringOrEmpty(kycInfo, "photo_img");
        String poiURL = MelrodexUtils.jsonStringOrEmpty(kycInfo, "poi_img");
        String poaURL = MelrodexUtils.jsonStringOrEmpty(kycInfo, "poa_img");
        if (photoURL.isEmpty() && "0".equals(kycStatus)) {
            photoAtt.setVisibility(View.GONE);
        } else {
            ImageUtils.loadImage(this, photoURL, ivP);
        }
        if (poiURL.isEmpty() && "0".equals(kycStatus)) {
            poiAtt.setVisibility(View.GONE);
        } else {
            ImageUtils.loadImage(this, poiURL, ivI);
        }
        if (poaURL.isEmpty() && "0".equals(kycStatus)) {
            poaAtt.setVisibility(View.GONE);
        } else {
            ImageUtils.loadImage(this, poaURL, ivA);
        }
        JSONObject docType = MelrodexUtils.jsonObjectOrNull(kycInfo, "kyc_doc_type");
        if (docType != null) {
            TextView poiTV, poaTV;
            poiTV = (TextView) findViewById(R.id.text_doc_poi);
            poaTV = (TextView) findViewById(R.id.text_doc_poa);
            String poa = MelrodexUtils.jsonStringOrNull(docType, "POA");
            String poi = MelrodexUtils.jsonStringOrNull(docType, "POI");
            if (poi != null && !poi.isEmpty())
                poiTV.setText(poi);
            if (poa != null && !poa.isEmpty())
                poaTV.setText(poa);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests 1 to 3 are the document screens started in onCreate. Each counts only with
        // RESULT_OK, and any other request code is ignored.
        boolean process = false;
        if (requestCode == 1)
            process = resultCode == RESULT_OK;
        else if (requestCode == 2)
            process = resultCode == RESULT_OK;
        else if (requestCode == 3)
            process = resultCode == RESULT_OK;

        if (process) {
            // The reload is asynchronous, and changed is set at once, so a back press before the
            // reply still reports RESULT_OK.
            loadDocumentStatus();
            changed = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK when at least one document step succeeded. The toolbar back arrow
        // sets the same result before calling finish().
        setResult(changed ? RESULT_OK : RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_document_kyc);
        // The custom view replaces the default title area. getCustomView returns that inflated
        // layout, so its back icon and image are found inside it.
        getSupportActionBar().setCustomView(R.layout.layout_toolbar_doc_kyc);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(changed ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        });
        ImageView iv = (ImageView)getSupportActionBar().getCustomView().findViewById(R.id.iv_toolbar);
        // isAdmin must be read before loadUserInfo, which branches on it. loadUserInfo must run
        // before showDocuments, which reads kycInfo and kycStatus.
        isAdmin = getIntent().getBooleanExtra("isAdmin", false);
        loadUserInfo();
        showDocuments();
        // Each row opens its document's screen as request 1 to 3, whose RESULT_OK reloads the status.
        final Class<?>[] screens = {PersonalDetailsActivity.class, IdProofActivity.class, AddressProofActivity.class};
        final int[] rows = {R.id.layout_attachment_personal, R.id.layout_attachment_poi, R.id.layout_attachment_poa};
        for (int i = 0; i < rows.length; i++) {
            // requestCode is a per-iteration final, so each lambda keeps its own value; for
            // example, the POA row opens AddressProofActivity with code 3. The extras are built at
            // tap time, so a reloaded kycInfo is what gets sent, and both userInfo and doc_type
            // carry the whole kycInfo JSON.
            final int requestCode = i + 1;
            findViewById(rows[i]).setOnClickListener(v -> startActivityForResult(new Intent(this, screens[requestCode - 1])
                    .putExtra("isAdmin", isAdmin).putExtra("emp_id", employee == null ? null : employee.getEmployee_id())
                    .putExtra("userInfo", kycInfo.toString()).putExtra("doc_type", kycInfo.toString()), requestCode));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(DocumentKYCActivity.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object object, int hint) {
        ApiResponse response = (ApiResponse) object;
        String message;
        // The hint decides how the body is read; hints other than 4, 9 and 10 are ignored.
        switch (hint) {
            case 4: // Document Type
                // For hint 4, a non-200 status shows the server message as a long toast, and a
                // body that fails to parse shows the doc-type error as a short toast. Both then
                // call finishActivity(RESULT_CANCELED).
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject docTypesDoc = new JSONObject(response.getResponseBody());
                    } catch (JSONException e) {
                        message = getString(R.string.error_getting_doc_type);
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                        finishActivity(RESULT_CANCELED);
                    }
                } else {
                    message = response.getMessage();
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    finishActivity(RESULT_CANCELED);
                }
                break;

            case 9: // User Info Fetch API call
                // A non-200 reply changes nothing, so the documents already on screen stay.
                if (response.getStatusCode() != 200) {
                    break;
                }
                try {
                    JSONObject userInfo = new JSONObject(((ApiResponse) object).getResponseBody());
                    // The nested "user_info" string is stored with commit, which writes
                    // synchronously. loadUserInfo then parses the stored text again and refreshes
                    // kycStatus before the redraw.
                    prefs.edit().putString("user_info", MelrodexUtils.jsonStringOrNull(userInfo, "user_info")).commit();
                    kycInfo = new JSONObject(prefs.getString("user_info", ""));
                    loadUserInfo();
                    showDocuments();
                } catch (JSONException e) {
                }
                break;

            case 10: // Controlled User Info Fetch API call.
                if (response.getStatusCode() != 200)
                    break;
                try {
                    // For a controlled user the whole body becomes kycInfo, and kycStatus is
                    // refreshed here directly, because loadUserInfo would reread the intent's
                    // original userInfo instead.
                    kycInfo = new JSONObject(response.getResponseBody());
                    kycStatus = MelrodexUtils.jsonStringOrEmpty(kycInfo, "kyc_status");
                    showDocuments();
                } catch (JSONException e) {
                }
                break;
        }
    }
}
