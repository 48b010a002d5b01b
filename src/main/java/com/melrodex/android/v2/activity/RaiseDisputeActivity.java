/*
 * Collects and checks a card transaction dispute form, then sends it to the server. onCreate reads
 * the dispute model and the optional transaction id and amount from the intent. initViews then
 * uses the dispute type to show or hide sections, and stores "1", "0" or null in view tags that
 * submitDispute later reads to decide which fields are required. Photos come back through
 * onActivityResult: request code 1 holds the single large bill in selectedBill, and request code 2
 * adds small attachments to bills. submitDispute runs every check before it decides, builds a JSON
 * details object and, if nothing failed, hands everything to a DisputeRequest. The reply to that
 * request arrives in onItemChanged.
 */
package com.melrodex.android.v2.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.DatePickerFragment;
import com.melrodex.models.BillModel;
import com.melrodex.models.CardTxnDisputeModel;
import com.melrodex.models.CurrencyModel;
import com.melrodex.utils.DecimalDigitsFilter;
import com.melrodex.utils.DocumentOpener;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.ImageUtils;
import com.melrodex.utils.NumberUtils;
import com.melrodex.utils.UiUtils;
import app.callbacks.ItemChangeListener;
import app.callbacks.PositionHolder;
import app.callbacks.TagListener;
import app.category.ApiResponse;
import app.request.DisputeRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All clicks arrive in onClick, onTagRemoved writes the text it receives into the refund date
 * field, the PositionHolder methods expose and shrink the small attachment list, and onItemChanged
 * receives the submission reply.
 */
public class RaiseDisputeActivity extends AppCompatActivity implements View.OnClickListener, TagListener, PositionHolder, ItemChangeListener {

    View addAttachmentLayout, attachmentLayout;
    Button uploadButton;
    ImageView bigAttachmentImage, removeBigAttachmentImage;

    /**
     * Single bill from request code 1. It is null when none was taken or after
     * removeBigAttachment, and its url is sent as the attachment argument of raiseDispute.
     */
    BillModel selectedBill;

    /**
     * Created on the first submit that passes the checks, then reused by later submits.
     */
    DisputeRequest submitter;

    CardTxnDisputeModel disputeModel;
    /**
     * Id of disputeModel. Each layout choice in initViews and each details key in submitDispute is
     * picked by comparing it with fixed type strings.
     */
    String disputeType;

    /**
     * Both stay null when the intent lacks "txn_id" or "txn_amount", and are passed to
     * raiseDispute as they are.
     */
    String txnId;
    String txnAmount;

    RadioGroup cashDispensedGroup;
    View amountLayout;
    TextInputLayout amountInputLayout;
    TextInputEditText amountEdit;

    TextInputLayout refundDateLayout;
    TextInputEditText refundDateEdit;

    public TextInputLayout currencyLayout;
    public TextInputEditText currencyEdit;

    TextInputEditText commentEdit;


    View attachmentSmallLayout; View addAttachmentView, attachmentAttachedView;
    ImageView attachmentImage, removeAttachmentButton;

    View chargebackFormLayout;
    TextView chargebackFormText;

    /**
     * Created only in initViews, when the small attachment section is shown; for the other four
     * dispute types it stays null.
     */
    ArrayList<BillModel> bills;
    /**
     * "1" means the amount is required. It is set by the radio group for ATM disputes or fixed for
     * CREDIT_NOT_PROCESSED, and submitDispute reads this field, not the amountLayout tag.
     */
    String amountRequiredTag = null;
    /**
     * Rises by one for each small attachment returned under request code 2, and falls in
     * setPosition. getAttachmentCount reports it.
     */
    public int attachmentCount = 0;


    /**
     * Needs disputeType to be non-null, which onCreate ensures, and must run after setContentView
     * so that findViewById finds the views.
     */
    private void initViews() {
        cashDispensedGroup = (RadioGroup) findViewById(R.id.rg_cash_not_dispense);
        amountLayout = findViewById(R.id.view_amount);
        refundDateLayout = (TextInputLayout) findViewById(R.id.til_refund_date);
        refundDateEdit = (TextInputEditText) findViewById(R.id.edit_refund_date);
        amountInputLayout = (TextInputLayout) findViewById(R.id.til_amount);
        amountEdit = (TextInputEditText) findViewById(R.id.edit_amount);
        currencyLayout = (TextInputLayout) findViewById(R.id.til_currency);
        currencyEdit = (TextInputEditText) findViewById(R.id.edit_currency);

        attachmentSmallLayout = findViewById(R.id.layout_attachment_small);
        TextView destAttachmentText = (TextView) findViewById(R.id.label_attachment);
        addAttachmentView = findViewById(R.id.view_add_attachment);
        attachmentAttachedView = findViewById(R.id.view_attachment_attached);
        attachmentImage = (ImageView) findViewById(R.id.image_attachment);
        removeAttachmentButton = (ImageView) findViewById(R.id.image_remove_attachment);

        chargebackFormLayout = findViewById(R.id.layout_chargeback_form);
        chargebackFormText = (TextView) findViewById(R.id.text_chargeback_form);

        addAttachmentLayout = findViewById(R.id.layout_add_attachment);
        attachmentLayout = findViewById(R.id.layout_attachment);
        uploadButton = (Button) findViewById(R.id.button_upload);
        bigAttachmentImage = (ImageView) findViewById(R.id.image_big_attachment);
        removeBigAttachmentImage = (ImageView) findViewById(R.id.image_remove_big_attachment);

        TextView mandatoryTxt = (TextView) findViewById(R.id.tv_mandatory_mark);

        commentEdit = (TextInputEditText) findViewById(R.id.edit_comment);
        CheckBox agreementCheckBox = (CheckBox) findViewById(R.id.checkbox_agreement);
        final Button doneButton = (Button) findViewById(R.id.button_done);

        String tag;

        //setting up attachment layout
        if (disputeType.equals("ATM_CASH_NOT_DISPENSED") || disputeType.equals("DUPLICATE_PROCESSING") ||
                disputeType.equals("INCORRECT_TXN_CURRENCY") || disputeType.equals("CREDIT_NOT_PROCESSED")) {
            // These four types have no small attachment section; every other type shows it with
            // tag "1", which makes at least one attachment required in submitDispute.
            tag = null;
        }
        else {
            tag = "1";
        }
        attachmentSmallLayout.setTag(tag);
        if (tag == null) {
            attachmentSmallLayout.setVisibility(View.GONE);
        }
        else {
            // The only place bills is created, so it exists only when the small attachment section
            // is used.
            bills = new ArrayList<BillModel>();
            attachmentSmallLayout.setVisibility(View.VISIBLE);
        }

        //setting up chargeback form
        if (disputeType.equals("FRAUDULENT_TXN") || disputeType.equals("SERVICE_NOT_RENDERED") ||
                disputeType.equals("NOT_DESCRIBED")) {
            // For these three types the large bill is required: submitDispute treats tag "1" as
            // required and "0" as optional.
            tag = "1";
            String htmlText = "*Mandatory";
            SpannableString text = new SpannableString(htmlText);
            // The span covers index 0 to 1, so only the leading asterisk turns red.
            text.setSpan(new ForegroundColorSpan(Color.RED), 0, 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mandatoryTxt.setText(text);

            mandatoryTxt.setVisibility(View.VISIBLE);
        } else {
            tag = "0";
        }
        chargebackFormLayout.setTag(tag);
        // The chargeback form link is clickable for every dispute type, whether or not the bill is
        // required.
        chargebackFormText.setOnClickListener(this);


        //setting up radio buttons
        if (disputeType.equals("ATM_CASH_NOT_DISPENSED")) {
            // Only ATM disputes show the radio group; the amount field starts hidden because
            // amountRequiredTag is still null until rb_2 is picked.
            tag = "1";
            amountInputLayout.setHint(getString(R.string.label_dispensed_amount));
        } else {
            tag = null;
        }
        cashDispensedGroup.setTag(tag);
        if (tag == null) {
            cashDispensedGroup.setVisibility(View.GONE);
        } else {
            cashDispensedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.rb_1) {
                        amountRequiredTag = null;
                        amountLayout.setVisibility(View.GONE);
                        // Clearing the text matters because submitDispute puts the amount into
                        // details whenever the field is non-empty, even when it is no longer
                        // required.
                        amountEdit.setText("");
                    } else if (checkedId == R.id.rb_2) {
                        amountRequiredTag = "1";
                        amountLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }


        //setting up refund date and refund amount if necessary
        if (disputeType.equals("CREDIT_NOT_PROCESSED")) {
            // Only CREDIT_NOT_PROCESSED requires a refund date; the other types hide the field,
            // and their null tag skips the date check.
            tag = "1";
        } else {
            tag = null;
        }
        refundDateLayout.setTag(tag);
        if (tag == null) {
            refundDateLayout.setVisibility(View.GONE);
        }

        if (disputeType.equals("CREDIT_NOT_PROCESSED")) {
            // CREDIT_NOT_PROCESSED always requires the amount, so the field is shown from the
            // start and no radio choice is needed.
            amountRequiredTag = "1";
        }
        // For ATM disputes the value here is still null, so the amount is hidden until the radio
        // listener shows it.
        amountLayout.setTag(amountRequiredTag);
        if (amountRequiredTag == null) {
            amountLayout.setVisibility(View.GONE);
        }


        //setting up currency edit text
        MelrodexApplication application = (MelrodexApplication) getApplication();
        ArrayList<CurrencyModel> currencyList = application.getAllCurrencies();
        CurrencyModel model = CurrencyModel.getDefaultCurrency(currencyList);
        // When a default currency exists it is shown read-only; without one the currency row is
        // hidden.
        if (model != null) {
            currencyEdit.setEnabled(false);
            currencyEdit.setText(model.getCurrencyText());
            amountInputLayout.setHint(getString(R.string.label_refund_amount));
        }
        else {
            currencyLayout.setVisibility(View.GONE);
        }


        //setting for rest of the elements
        refundDateEdit.setOnClickListener(this);
        amountEdit.setFilters(new InputFilter[]{ new DecimalDigitsFilter(8,3)});
        doneButton.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
        removeBigAttachmentImage.setOnClickListener(this);
        addAttachmentView.setOnClickListener(this);
        removeAttachmentButton.setOnClickListener(this);
        agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Done is usable only while the agreement box is ticked; unticking it disables
                // submission again.
                doneButton.setEnabled(isChecked);
            }
        });
    }

    @Override
    public int getAttachmentCount() {
        return attachmentCount;
    }

    @Override
    public void setPosition(int position) {
        // Removes the bill at this index and lowers the count with it, so position must be a valid
        // index into bills.
        bills.remove(position);
        attachmentCount--;
    }

    @Override
    public int getPosition() {
        // Always returns 5, whatever the state.
        return 5;
    }

    @Override
    public void onTagAdded(String tag, int position) {

    }

    @Override
    public void onTagRemoved(String tag, int position) {
        // Clears any earlier required-date error as soon as a value arrives.
        refundDateEdit.setText(tag);
        refundDateLayout.setError(null);
    }

    @Override
    public void onTagUpdated(String tag, int position, String updatedTag) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes 1 and 2 match openBillCamera and openAttachmentCamera. A result is ignored unless
        // it is RESULT_OK and carries a "file" extra.
        if (requestCode == 1) {
            // Result from uploading the bill
            if (resultCode == RESULT_OK && data != null && data.hasExtra("file")) {
                String fileName = data.getStringExtra("file");

                // A new bill replaces any earlier selectedBill, so only the latest large bill is
                // kept.
                selectedBill = new BillModel();
                selectedBill.setUrl(fileName);

                showBigAttachment();
            }
        }
        else if (requestCode == 2) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra("file")) {
                String fileName = data.getStringExtra("file");

                BillModel model = new BillModel();
                model.setUrl(fileName);
                bills.add(model);

                // The thumbnail always shows bills.get(0), so the first attachment stays on screen
                // when more are added.
                showAttachmentThumbnail();
                attachmentCount++;
            }
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // Ids that no case names are ignored.
        switch (id) {
            case R.id.edit_refund_date:
                showDatePicker(id);
                break;
            case R.id.text_chargeback_form:
                // Opens the chargeback form document, passing ".docx" to DocumentOpener as the
                // file extension.
                DocumentOpener.openFileWithFallback(this, "https://downloads.example/dispute/cbform", ".docx");

                break;
            case R.id.view_add_attachment:
                openAttachmentCamera();
                break;
            case R.id.image_remove_attachment:
                removeAttachments();
                break;
            case R.id.button_upload:
                openBillCamera();
                break;
            case R.id.image_remove_big_attachment:
                removeBigAttachment();
                break;
            case R.id.button_done:
                submitDispute();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raise_dispute);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The caller must pass a CardTxnDisputeModel under "item"; its id becomes disputeType.
        disputeModel = getIntent().getParcelableExtra("item");
        String disputeName = disputeModel.getName();
        disputeType = disputeModel.getId();

        if (getIntent().hasExtra("txn_id")) {
            txnId = getIntent().getStringExtra("txn_id");
        }
        if (getIntent().hasExtra("txn_amount")) {
            txnAmount = getIntent().getStringExtra("txn_amount");
        }

        // With no type the screen closes before initViews, which calls equals on disputeType.
        if (disputeType == null) {
            UiUtils.showToast(this, "No dispute selected");
            finish();
        } else {
            initViews();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(RaiseDisputeActivity.class.getSimpleName());
    }


    /*---------------------------------------------------------------------------------------- BILL HANDLING -------------------------------------------------------------------------------*/

    public void openBillCamera() {
        // Request code 1 sends the cropped image to the large bill slot. The "request" prefix plus
        // the current time in milliseconds gives each launch a fresh id.
        Intent intent = new Intent(this, ImageCropperActivity.class);
        intent.putExtra("type", "image_bill");
        intent.putExtra("id", "request" + MelrodexUtils.nowMillis());
        startActivityForResult(intent, 1);

    }

    public void openAttachmentCamera() {
        // Same cropper launch as openBillCamera, but request code 2 sends the result into the
        // bills list.
        Intent intent = new Intent(this, ImageCropperActivity.class);
        intent.putExtra("type", "image_bill");
        intent.putExtra("id", "request" + MelrodexUtils.nowMillis());
        startActivityForResult(intent, 2);
    }

    public void showBigAttachment() {
        addAttachmentLayout.setVisibility(View.GONE);
        attachmentLayout.setVisibility(View.VISIBLE);
        removeBigAttachmentImage.setVisibility(View.VISIBLE);

        // Replaces any required-attachment background that submitDispute set on this layout when
        // the bill was missing.
        addAttachmentLayout.setBackgroundResource(R.drawable.aa_shape_rectangle_rc_dotted_accent_border_filled_light_accent);

        ImageUtils.loadImage(this, selectedBill.getUrl(), bigAttachmentImage);
    }

    /**
     * Called only after a bill has been added, so bills.get(0) exists.
     */
    public void showAttachmentThumbnail() {
        addAttachmentView.setVisibility(View.GONE);
        attachmentAttachedView.setVisibility(View.VISIBLE);
        removeAttachmentButton.setVisibility(View.VISIBLE);

        ImageUtils.loadImage(this, bills.get(0).getUrl(), attachmentImage);
    }

    public void removeBigAttachment() {
        addAttachmentLayout.setVisibility(View.VISIBLE);
        attachmentLayout.setVisibility(View.GONE);
        removeBigAttachmentImage.setVisibility(View.GONE);
        // With selectedBill null, the next submit sends no attachment and, for required types,
        // flags it again.
        selectedBill = null;
    }


    /*------------------------------------------------------------------------------------- ATTACHMENT HANDLING ----------------------------------------------------------------------------*/

    public void removeAttachments() {
        // Removes all small attachments at once and sets attachmentCount back to zero, keeping the
        // count in step with the list.
        addAttachmentView.setVisibility(View.VISIBLE);
        attachmentAttachedView.setVisibility(View.GONE);
        removeAttachmentButton.setVisibility(View.GONE);
        bills.clear();
        attachmentCount = 0;
    }




    /*--------------------------------------------------------------------------------------- REFUND DATE HANDLING ---------------------------------------------------------------------------*/

    public void showDatePicker(int id) {
        // Hides the keyboard before the dialog opens over the form.
        MelrodexUtils.hideKeyboard(this, refundDateLayout);

        // The picker gets the clicked view id and the display pattern "d MMM yyyy".
        DatePickerFragment dateFrag = DatePickerFragment.newInstance(id, 0L, 0L, "d MMM yyyy");

        FragmentManager fm = getFragmentManager();
        dateFrag.show(fm, "datePicker");
    }


    /*----------------------------------------------------------------------------------- DISPUTE SUBMISSION HANDLING --------------------------------------------------------------------------*/

    public void submitDispute() {

        // The date is taken untrimmed, while the amount and comment are trimmed, so a blank-only
        // amount counts as empty.
        String refundDate = refundDateEdit.getText().toString();
        String refundAmount = amountEdit.getText().toString().trim();
        String comment = commentEdit.getText().toString().trim();

        // Holds only the optional answers the user entered, keyed by question text.
        JSONObject details = new JSONObject();

        boolean forwardRequest = false;


        // checking if attachment is required, and its availability
        String attachmentTag = (String) chargebackFormLayout.getTag();
        String attachment = null;
        if (selectedBill != null) {
            attachment = selectedBill.getUrl();
        }

        if ((attachmentTag != null && attachmentTag.equals("1"))) {
            if (attachment == null) {
                forwardRequest = false;
                // A red background marks the missing bill; showBigAttachment restores the normal
                // one.
                addAttachmentLayout.setBackgroundResource(R.drawable.aa_shape_attachment_required_background);
            } else {
                forwardRequest = true;
            }
        } else {
            forwardRequest = true;
        }

        // Where the small attachment section is shown (tag "1"), at least one attachment is
        // required.
        String attachmentSmallTag = (String) attachmentSmallLayout.getTag();
        if (attachmentSmallTag != null && attachmentSmallTag.equals("1") && bills.isEmpty()) {
            forwardRequest = false;
            addAttachmentView.setBackgroundResource(R.drawable.aa_shape_attachment_required_background);
        }


        //if refundDate is required
        String refundDateTag = (String) refundDateLayout.getTag();
        // Errors are cleared on each submit so that messages from an earlier attempt don't remain.
        refundDateLayout.setError(null);
        if (refundDateTag != null && refundDateTag.equals("1")) {
            if (refundDate.isEmpty()) {
                forwardRequest = false;
                refundDateLayout.setError(getString(R.string.error_field_required));
            }
        }

        //if refund amount is required
        amountInputLayout.setError(null);
        // For ATM disputes this follows the current radio choice: with rb_1 the amount is neither
        // required nor checked.
        if (amountRequiredTag != null && amountRequiredTag.equals("1")) {
            if (refundAmount.isEmpty()) {
                forwardRequest = false;
                amountInputLayout.setError(getString(R.string.error_field_required));
            } else if (!NumberUtils.isPositive(refundAmount)) {
                forwardRequest = false;
                amountInputLayout.setError(getString(R.string.invalid_amount));
            }
        }


        // details is filled even when a check failed, but it is only sent if forwardRequest is
        // true.
        try {
            if (!refundDate.isEmpty()) {
                details.put("Reversal done on?", refundDate);
            }

            if (!refundAmount.isEmpty()) {
                // For an ATM dispute with rb_2 and "150.5" typed, details becomes {"Partial amount
                // dispensed":"150.5"}. For other types except CREDIT_NOT_PROCESSED, the amount is
                // left out.
                if (disputeType.equals("ATM_CASH_NOT_DISPENSED")) {
                    details.put("Partial amount dispensed", refundAmount);
                } else if (disputeType.equals("CREDIT_NOT_PROCESSED")) {
                    details.put("Enter the correct transaction amount (Rs.)?", refundAmount);
                }
            }
        } catch (JSONException e) {

        }


        if (forwardRequest) {
            if (submitter == null) {
                // Request type 1 is the value that onItemChanged checks for the reply.
                submitter = new DisputeRequest(this, this, 1);
            }
            submitter.raiseDispute(disputeModel.getId(), txnId, txnAmount, comment,
                    details.toString(), bills, attachment);
        }

    }

    @Override
    public void onItemChanged(Object object, int requestType) {
        // Every type-1 reply shows its message. Only status 200 returns RESULT_OK and closes the
        // screen; on any other status the form stays open for another try.
        if (requestType == 1) {
            ApiResponse response = (ApiResponse) object;
            UiUtils.showToast(this, response.getMessage());

            if (response.getStatusCode() == 200) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
