/*
 * Shows the details of one card transaction dispute and lets the user withdraw it. The dispute
 * JSON comes from the "dispute_data" intent extra; if that extra is absent, the transaction is
 * fetched by id and its dispute is extracted from the response. Rendering the dispute stores the
 * dispute id, the reason code and the reason view, which later callbacks depend on. After
 * rendering, the list of dispute reasons is loaded so the raw reason code can be replaced by its
 * display name. Every async result arrives in onItemChanged and is routed by request code, while
 * the withdraw confirmation dialog reports back through onPositiveClick.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melrodex.android.v2.R;
import com.melrodex.models.CardTxnDisputeModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.PdfOpener;
import com.melrodex.utils.JsonUtils;
import com.melrodex.utils.CurrencyFormatter;
import com.melrodex.utils.PrefsUtils;
import com.melrodex.utils.UiUtils;

import app.category.ApiResponse;
import app.callbacks.ItemChangeListener;
import app.request.TransactionByIdRequest;
import app.request.DisputeWithdrawTask;
import app.request.DisputeReasonsRequest;
import api.parser.TransactionParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionDisputeActivity extends AppCompatActivity implements ItemChangeListener, ActionDialog.DialogActivityListener {

    /**
     * Request codes that tell the dialog and network callbacks apart. The dispute reasons request
     * uses the literal 202 rather than a field.
     */
    protected int withdrawConfirmCode = 201;
    protected int withdrawRequestCode = 203;
    protected int transactionRequestCode = 204;

    /**
     * The dispute JSON is either passed in as an extra or filled from the fetched transaction.
     */
    String txnId, disputeData;
    ArrayList<CardTxnDisputeModel> disputes;
    /**
     * Set by showDisputeDetails and read later by the withdraw confirmation and by
     * showDisputeReason.
     */
    String disputeId, disputeReason;
    TextView disputeReasonView;

    DisputeWithdrawTask withdrawRequester;
    DisputeReasonsRequest disputeLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_dispute);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txnId = getIntent().getStringExtra("txn_id");
        disputeData = getIntent().getStringExtra("dispute_data");

        // Both paths render the details before loading the reasons. The reason lookup writes into
        // disputeReasonView, and that view is only assigned while the details are rendered.
        if (disputeData != null) {
            showDisputeDetails();
            loadDisputes();
        } else {
            fetchTransaction(txnId, transactionRequestCode);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up navigation behaves like Back, and the item is still passed to the superclass.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(TransactionDisputeActivity.class.getSimpleName());
    }

    @Override
    public void onPositiveClickAt(int requestCode, int position) {
        //ignore
    }

    @Override
    public void onNegativeClick(int requestCode) {
        //ignore
    }

    @Override
    public void onPositiveClick(int requestCode) {
        if(requestCode == withdrawConfirmCode){
            // withdrawRequester is only created when the withdraw button is made visible, so this
            // confirmation can only come from that button.
            withdrawRequester.withdrawDispute(disputeId);
        }
    }

    public void fetchTransaction(String txnId, int requestCode){
        // With a null id no request is sent, and the screen stays without dispute details.
        if (txnId != null)
            new TransactionByIdRequest(this, requestCode, txnId);
    }

    protected void showDisputeDetails(){
        View disputeLayout = findViewById(R.id.layout_dispute);

        // An empty JSON object counts as "no dispute". The layout is only made visible after the
        // JSON parses, so returning here leaves it as the XML defines it.
        if (disputeData == null || disputeData.equals("{}"))
            return;

        Button withdraw = (Button) findViewById(R.id.button_withdraw_dispute);
        TextView disputeStatus = (TextView) findViewById(R.id.text_dispute_status);
        disputeReasonView = (TextView) findViewById(R.id.text_dispute_reason);
        TextView disputeComment = (TextView) findViewById(R.id.text_dispute_comment);

        View chargeBackLayout = findViewById(R.id.layout_chargeback_form);
        TextView chargeBackForm = (TextView) findViewById(R.id.text_chargeback_form);

        final View attachmentLayout = findViewById(R.id.layout_dispute_attachments);
        TextView attachment = (TextView) findViewById(R.id.text_receipt);
        TextView disputeDate = (TextView) findViewById(R.id.text_dispute_date);
        TextView disputeAmount = (TextView) findViewById(R.id.text_dispute_amount);
        TextView opsCommentView = (TextView) findViewById(R.id.text_melrodex_comment);

        // If parsing fails partway, the catch swallows the error, and the views not yet filled
        // keep their XML state.
        try {
            JSONObject disputeJSON = new JSONObject(disputeData);
            disputeLayout.setVisibility(View.VISIBLE);
            disputeId = JsonUtils.jsonStringOrNull(disputeJSON, "id");
            String kpStatus = JsonUtils.jsonStringOrNull(disputeJSON, "display_status");
            String status = JsonUtils.jsonStringOrNull(disputeJSON, "status");
            disputeReason = JsonUtils.jsonStringOrNull(disputeJSON, "reason");
            String comment = JsonUtils.jsonStringOrNull(disputeJSON, "user_comment");
            JSONArray attachmentArray = JsonUtils.jsonArrayOrNull(disputeJSON, "attachments");
            String chargeback = JsonUtils.jsonStringOrNull(disputeJSON, "chargeback_attachment");
            final JSONObject disputeParams = JsonUtils.jsonObjectOrNull(disputeJSON, "extra_parameters");
            String opsComment = JsonUtils.jsonStringOrNull(disputeJSON, "ops_comment");
            String raisedBy = JsonUtils.jsonStringOrNull(disputeJSON, "raised_by");


            SharedPreferences prefs = PrefsUtils.getPrefs(this);
            // A missing admin flag defaults to false, so withdrawal is allowed unless the user is
            // marked as an admin.
            Boolean isAdmin = prefs.getBoolean("admin", false);
            String userCid = prefs.getString("melrodex-cid", null);
            boolean isAssistedDispute = true;

            // an admin may only withdraw disputes they raised themselves
            if (isAdmin && !userCid.equals(raisedBy)) {
                isAssistedDispute = false;
            }

            // A status of "1" hides the withdraw button even when the other checks would allow it.
            if(status.equals("1") || !isAssistedDispute){
                withdraw.setVisibility(View.GONE);
            } else {
                withdraw.setVisibility(View.VISIBLE);
                // The task reports its result through onItemChanged with withdrawRequestCode.
                withdrawRequester = new DisputeWithdrawTask(this, this, withdrawRequestCode);

                withdraw.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog calls back onPositiveClick with withdrawConfirmCode when the
                        // user picks yes.
                        new ActionDialog(TransactionDisputeActivity.this, withdrawConfirmCode, getString(R.string.action_yes),
                                getString(R.string.action_no), getString(R.string.text_confirm_withdraw), true);
                    }
                });
            }

            if (kpStatus != null)
                disputeStatus.setText(kpStatus);

            if (disputeReason != null)
                disputeReasonView.setText(getString(R.string.text_dispute_reason, disputeReason));

            if (comment != null && !comment.isEmpty()) {
                disputeComment.setVisibility(View.VISIBLE);
                disputeComment.setText(getString(R.string.text_dispute_comment, comment));
            }

            if (opsComment != null && !opsComment.isEmpty()) {
                opsCommentView.setVisibility(View.VISIBLE);
                opsCommentView.setText(getString(R.string.text_melrodex_comment, opsComment));
            }

            if (attachmentArray != null && attachmentArray.length() > 0) {
                // Only the first attachment is offered, and an empty URL hides the attachment row.
                final String attachmentUrl = attachmentArray.getString(0);
                if (!attachmentUrl.isEmpty()) {
                    attachmentLayout.setVisibility(View.VISIBLE);
                    attachment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The choice rests only on the URL suffix, and the check is
                            // case-sensitive. For example, ".../receipt.pdf" goes to the PDF
                            // opener, while ".../receipt.PDF" or ".../receipt.jpg" goes to
                            // ImageActivity.
                            if (attachmentUrl.endsWith("pdf")) {
                                PdfOpener.openPdf(TransactionDisputeActivity.this, attachmentUrl);
                            } else {
                                Intent intent = new Intent(TransactionDisputeActivity.this, ImageActivity.class);
                                intent.putExtra("url", attachmentUrl);
                                startActivity(intent);
                            }

                        }
                    });
                }
            }

            if (chargeback != null && !chargeback.isEmpty()) {
                final String chargeBackUrl = chargeback;

                chargeBackLayout.setVisibility(View.VISIBLE);
                chargeBackForm.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The chargeback form uses the same suffix rule as the attachment.
                        if (chargeBackUrl.endsWith("pdf")) {
                            PdfOpener.openPdf(TransactionDisputeActivity.this, chargeBackUrl);

                        } else {
                            Intent intent = new Intent(TransactionDisputeActivity.this, ImageActivity.class);
                            intent.putExtra("url", chargeBackUrl);
                            startActivity(intent);
                        }
                    }
                });
            }

            if (disputeParams != null) {
                // The extra parameters are keyed by the literal question texts, so these keys have
                // to match the stored text exactly.
                String refundDate = JsonUtils.jsonStringOrNull(disputeParams, "Reversal done on?");
                String refundAmount = JsonUtils.jsonStringOrNull(disputeParams, "Partial amount dispensed");
                // When the partial amount is missing, the corrected transaction amount is used
                // instead.
                if (refundAmount == null)
                    refundAmount = JsonUtils.jsonStringOrNull(disputeParams, "Enter the correct transaction amount (Rs.)?");

                if (refundDate != null) {
                    disputeDate.setVisibility(View.VISIBLE);
                    disputeDate.setText(getString(R.string.text_refund_date, refundDate));
                }

                if (refundAmount != null) {
                    disputeAmount.setVisibility(View.VISIBLE);
                    // The currency symbol is concatenated with the amount string without
                    // reformatting. For example, "250" is shown as the default symbol followed
                    // directly by "250".
                    disputeAmount.setText(getString(R.string.text_refund_amount,
                            CurrencyFormatter.getDefaultCurrencySymbol(this) + refundAmount));
                }

            }
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onItemChanged(Object itemIndex, int requestCode) {
        // A failed withdrawal shows the message and keeps the screen open. A successful one shows
        // the message, sets RESULT_OK and falls through to finish() at the end.
        if (requestCode == withdrawRequestCode) {
            ApiResponse response = (ApiResponse) itemIndex;
            String message = response.getMessage();
            UiUtils.showToast(this, message);
            if (response.getStatusCode() != 200) {
                return;
            }

            setResult(RESULT_OK);

        } else if (requestCode == 202) {
            // This branch always returns, so the reason list never closes the screen. A non-200
            // response leaves the raw reason code displayed.
            ApiResponse response = (ApiResponse) itemIndex;
            if (response.getStatusCode() == 200) {
                disputes = CardTxnDisputeModel.getListOfDisputes(response.getResponseBody());
                showDisputeReason();
            }
            return;
        } else if (requestCode == transactionRequestCode) {
            ApiResponse response = (ApiResponse) itemIndex;
            // A successful transaction fetch returns and keeps the screen open. A failed one shows
            // a toast and then falls through to finish().
            if(response.getStatusCode() == 200){
                try {
                    JSONObject responseJSON;
                    // When the intent carries "txn_json", that JSON is parsed instead of the
                    // response body, but only after the fetch itself has returned 200.
                    if(!getIntent().hasExtra("txn_json"))
                        responseJSON = new JSONObject(response.getResponseBody());
                    else
                        responseJSON = new JSONObject(getIntent().getStringExtra("txn_json"));

                    // The transaction is read as a string and handed to the parser. If it is
                    // absent, nothing is rendered and the screen stays open.
                    String txnJSON = JsonUtils.jsonStringOrNull(responseJSON, "transaction");
                    if(txnJSON != null){
                        disputeData = TransactionParser.parseTransactionString(txnJSON).getDispute();
                        showDisputeDetails();
                        loadDisputes();
                    }
                } catch (JSONException ignored){}
                return;
            } else {
                UiUtils.showToast(this, response.getMessage());
            }
        } else {
            // Unknown request codes are ignored without closing the screen.
            return;
        }

        finish();
    }

    private void loadDisputes(){
        // The request is created once and reused on later loads.
        if(disputeLoader == null)
            disputeLoader = new DisputeReasonsRequest(this, this, 202);

        disputeLoader.fetchDisputeReasons();
    }

    private void showDisputeReason(){
        // Without a loaded list the raw reason code stays on screen.
        if(disputes == null) return;

        for (CardTxnDisputeModel dispute : disputes) {

            // The first reason whose id equals the stored code supplies the display name. If
            // nothing matches, the view keeps the raw code.
            if (dispute.getId().equals(disputeReason)) {
                disputeReasonView.setText(getString(R.string.text_dispute_reason, dispute.getName()));
                return;
            }
        }
    }

}
