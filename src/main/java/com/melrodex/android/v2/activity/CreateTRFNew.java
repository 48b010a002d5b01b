/*
 * Drives a screen that creates, edits or displays a travel request, with a name, a description,
 * server-defined extra fields and, when the server config turns it on, passenger counts and a
 * policy holder. onCreate reads the launch extras into isEdit, isEditable and editExtra, then
 * starts the extra-field load. Each server reply returns through onItemChanged, told apart by
 * request code: 31 (extra fields) leads to 20 (fetch the request, only when launched with just an
 * id) and then to 1001 (traveller config), which builds the traveller section. Next submits
 * everything with code 12, or, in view mode with editExtra, saves only the extra fields with code
 * 163. The fragment is shared by the tag "extra" between the methods that add it, read it and fill
 * it.
 */
package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.TRFModel;
import com.melrodex.models.TravellerModel;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.ExtraFieldLoader;
import app.request.GetTrfRequest;
import app.request.ExtraFieldsSaver;
import app.request.TransferSubmit;
import app.request.TravellerConfigRequest;
import api.parser.TrfParser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateTRFNew extends EverythingDotMe implements ItemChangeListener, ExtraFieldsFragment.DependentFieldListener, View.OnClickListener, ExtraFieldsFragment.EditableListener, CustomDialogBuilder.DialogShowCallback {

    TextInputEditText nameField, descriptionField;
    TextInputLayout nameLayout, descriptionLayout;
    Button nextButton;
    ScrollView scrollView;
    /**
     * Set from the "requestor_id" extra; when present it is passed to ExtraFieldLoader in both
     * editable and view modes.
     */
    String requestorId;
    private String roleName;
    /**
     * Both come from the code-1001 reply: isTravelerConfig decides whether traveller details go
     * into the submit, and onBehalf decides whether a policy holder must be picked before
     * submitting.
     */
    private boolean isTravelerConfig, onBehalf;
    /**
     * Sent in the submit as booker type "1" when true and "0" otherwise; it also picks which radio
     * button starts checked and whether the policy holder field is enabled.
     */
    private boolean policyHolderSelected;
    /**
     * Starts at one adult because the dialog never lets adults fall below one, while children and
     * infants may be zero.
     */
    private int adultCount = 1, childCount, infantCount;
    /**
     * True when launched with "trf_id" or "trf"; it makes the submit pass the existing id and
     * labels Next as update.
     */
    private boolean isEdit = false;
    private int maxTotalPax;

    /**
     * Limits read from "travellers_config"; each becomes 0 when its key is absent, which makes the
     * matching add button in the dialog refuse every tap.
     */
    private int maxAdults;
    private int maxChildren;
    private int maxInfants;
    private TextInputLayout policyHolderLayout;
    private TextInputEditText policyHolderField;
    JSONObject userInfo;

    /**
     * Policy holder whose user id is submitted. It starts as the signed-in user from userInfo and
     * is replaced by server data, by the self radio choice, or by AddPassengerActivity's result.
     */
    TravellerModel traveller;

    /**
     * isEditable is cleared by the "View" extra; editExtra, set by "EditExtra", keeps only the
     * extra fields editable and savable in that view mode.
     */
    boolean isEditable = true, editExtra = false;
    private TRFModel trf;

    ArrayList<ExtraFieldModel> extraFields = new ArrayList<>();
    ExtraFieldsFragment extraFieldsFragment;
    LinearLayout parentLayout;

    /**
     * Adds the fragment under the tag "extra", the tag that onClick and validateExtraFields use to
     * find it again. commitAllowingStateLoss lets the add go ahead even if the activity state was
     * already saved when the code-31 reply arrives.
     */
    private void showExtraFieldsFragment() {
        FragmentManager manager = getSupportFragmentManager();
        extraFieldsFragment = ExtraFieldsFragment.newInstanceForCall(extraFields, true, true);
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.ll_parent, extraFieldsFragment, "extra");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Used in view mode with editExtra. It saves only the extra-field values against the existing
     * trf id, and the reply comes back on request code 163. If no fragment is found, values stays
     * null and is passed on as is.
     */
    private void validateExtraFields() {
        ExtraFieldsFragment fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
        String[] values = null;
        if (fragment != null) {
            values = fragment.collectFieldValues();
            // A null first value is treated as an incomplete field: the scroll view moves to the
            // fragment's offset and nothing is saved.
            if (extraFields != null && extraFields.size() > 0 && values != null && values[0] == null) {
                if (fragment.rootView != null)
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, fragment.getViewOffset());
                        }
                    });
                return;
            }
        }
        new ExtraFieldsSaver(this, trf.getTrfId(), true, "trf", values, 163);
    }

    /**
     * Fills the counts, booker type and policy holder from the JSON string carried in a model
     * passed in with the "trf" extra, so no fetch is needed. Each count is updated only when its
     * key is present, so missing counts keep the defaults 1, 0 and 0.
     */
    private void parseTrfObjectData() {
        try {
            JSONObject trfObject = new JSONObject(trf.getObjectData());
            trf.setExtraField(MelrodexUtils.jsonStringOrNull(trfObject, "extra_field"));
            JSONObject trvDetails = MelrodexUtils.jsonObjectOrNull(trfObject, "travellers_details");
            String bookerType = MelrodexUtils.jsonStringOrNull(trfObject, "booker_type");
            JSONObject policyHolder = MelrodexUtils.jsonObjectOrNull(trfObject, "policy_holder");
            String adultTravellerCount = MelrodexUtils.jsonStringOrNull(trvDetails, "adult");
            if (adultTravellerCount != null) {
                adultCount = Integer.parseInt(adultTravellerCount);
            }
            String childTravellerCount = MelrodexUtils.jsonStringOrNull(trvDetails, "child");
            if (childTravellerCount != null) {
                childCount = Integer.parseInt(childTravellerCount);
            }
            String infantTravellerCount = MelrodexUtils.jsonStringOrNull(trvDetails, "infant");
            if (infantTravellerCount != null) {
                infantCount = Integer.parseInt(infantTravellerCount);
            }
            // The policy holder from the request replaces the traveller that onCreate built from
            // userInfo.
            setTravellerDetails(policyHolder);
            // Any value other than "0" or "1", including null, leaves policyHolderSelected as it
            // was.
            if ("0".equalsIgnoreCase(bookerType)) {
                policyHolderSelected = false;
            } else if ("1".equalsIgnoreCase(bookerType)) {
                policyHolderSelected = true;
            }

        } catch (JSONException e) {

        }
    }


    /**
     * Copies name and description into the form and, when both the fragment and the model's
     * extra-field data exist, schedules the fragment to load that data. It also sets Next's
     * visibility and label by mode. It is called after the code-31 reply, after the code-20 fetch,
     * and again each time the fragment reports an editable change.
     */
    private void populateFields() {
        nameField.setText(trf.getTrfName());
        descriptionField.setText(trf.getDescription());
        if (!isEditable) {
            nameField.setEnabled(false);
            descriptionField.setEnabled(false);
        }
        if (extraFieldsFragment != null && trf.getExtraField() != null) {
            // The one-second delay gives the asynchronously committed fragment transaction time to
            // run before loadExtraFields is called on the fragment.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    extraFieldsFragment.loadExtraFields(trf.getExtraField(), trf.getTrfId());
                }
            }, 1000);

            if (!isEditable) {
                nameField.setEnabled(false);
                descriptionField.setEnabled(false);
                if (!editExtra) {
                    extraFieldsFragment.setFieldsEnabled(false);
                }
            }
        }
        // Same rule as in onCreate: view mode hides Next unless editExtra is set, in which case it
        // reads update; edit mode also reads update.
        if (!isEditable) {
            if (!editExtra) {
                nextButton.setVisibility(View.GONE);
            } else
                nextButton.setText(getString(R.string.action_update));
        } else {
            if (isEdit)
                nextButton.setText(getString(R.string.action_update));
        }

    }

    @Override
    public int getFieldCount() {
        return 2;
    }


    /**
     * Wires the passenger dialog (tag 908) opened from the passenger field. Counts are copied into
     * one-element arrays so the listeners can change them, and they reach the fields only on OK,
     * so Cancel discards any edits. Each add checks both its own limit and the total before
     * incrementing. For example, with maxTotalPax 3 and counts 2, 1, 0, every add is refused and
     * the error text is shown.
     */
    @Override
    public void onDialogShow(final AlertDialog dialog, View view, int tag) {
        final int[] adults = {adultCount};
        final int[] children = {childCount};
        final int[] infants = {infantCount};

        final ImageView minusAdult = (ImageView) view.findViewById(R.id.image_minus_adult);
        ImageView addAdult = (ImageView) view.findViewById(R.id.image_add_adult);
        final TextView adultText = (TextView) view.findViewById(R.id.text_adult_count);

        final ImageView minusChildren = (ImageView) view.findViewById(R.id.image_minus_children);
        ImageView addChildren = (ImageView) view.findViewById(R.id.image_add_children);
        final TextView childrenText = (TextView) view.findViewById(R.id.text_children_count);


        final ImageView minusInfants = (ImageView) view.findViewById(R.id.image_minus_infants);
        ImageView addInfants = (ImageView) view.findViewById(R.id.image_add_infants);
        final TextView infantsText = (TextView) view.findViewById(R.id.text_infant_count);

        adultText.setText("" + adults[0]);
        childrenText.setText("" + children[0]);
        infantsText.setText("" + infants[0]);

        final TextView errorText = (TextView) view.findViewById(R.id.text_error);

        // Setting listeners on the dialog's own buttons replaces their default handling, which is
        // why each of these listeners dismisses the dialog itself.
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        addAdult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorText.setText("");
                if (!(adults[0] >= maxAdults) && !(adults[0] + children[0] + infants[0] >= maxTotalPax)) {
                    adults[0]++;
                } else {
                    errorText.setText("Max Passenger/Adult Count Reached.");
                }
                adultText.setText("" + adults[0]);
            }
        });
        minusAdult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adults stop at one, while children and infants below stop at zero; decrements
                // leave any error text in place.
                if (adults[0] != 1)
                    adults[0]--;
                adultText.setText("" + adults[0]);
            }
        });
        addChildren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorText.setText("");
                if (!(children[0] >= maxChildren) && !(adults[0] + children[0] + infants[0] >= maxTotalPax)) {
                    children[0]++;
                } else {
                    errorText.setText("Max Passenger/Child Count Reached.");
                }
                childrenText.setText("" + children[0]);
            }
        });
        minusChildren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (children[0] != 0)
                    children[0]--;
                childrenText.setText("" + children[0]);
            }
        });

        addInfants.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorText.setText("");
                if (!(infants[0] >= maxInfants) && !(adults[0] + children[0] + infants[0] >= maxTotalPax)) {
                    infants[0]++;
                } else {
                    errorText.setText("Max Passenger/Infant Count Reached.");
                }
                infantsText.setText("" + infants[0]);
            }
        });
        minusInfants.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infants[0] != 0)
                    infants[0]--;
                infantsText.setText("" + infants[0]);
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adultCount = adults[0];
                childCount = children[0];
                infantCount = infants[0];
                // The label shows only the total: for example, 2 adults and 1 child give "3
                // Traveller(s)".
                passengerField.setText(adultCount + childCount + infantCount + " Traveller(s)");
                dialog.dismiss();
            }
        });
    }

    /**
     * Assigned only when the code-1001 reply builds the traveller section; the passenger dialog
     * that writes to it can only be opened from this field.
     */
    private TextInputEditText passengerField;

    /**
     * Always replaces traveller with a new model. Any exception while reading leaves that model
     * empty. "melrodex_id" is used only when "policy_holder_id" is absent.
     */
    void setTravellerDetails(JSONObject trvDetails) {
        traveller = new TravellerModel();
        try {
            if (!trvDetails.toString().equals("")) {
                traveller.setFirstName(MelrodexUtils.jsonStringOrNull(trvDetails, "first_name"));
                traveller.setMiddleName(MelrodexUtils.jsonStringOrNull(trvDetails, "middle_name"));
                traveller.setLastName(MelrodexUtils.jsonStringOrNull(trvDetails, "last_name"));
                traveller.setPhoneNumber(MelrodexUtils.jsonStringOrNull(trvDetails, "mobile_number"));
                traveller.setEmailId(MelrodexUtils.jsonStringOrNull(trvDetails, "email_id"));
                traveller.setDOB(MelrodexUtils.jsonStringOrNull(trvDetails, "dob"));
                traveller.setTitle(MelrodexUtils.jsonStringOrNull(trvDetails, "title"));
                if (trvDetails.has("policy_holder_id"))
                    traveller.setUserId(MelrodexUtils.jsonStringOrNull(trvDetails, "policy_holder_id"));
                else
                    traveller.setUserId(MelrodexUtils.jsonStringOrNull(trvDetails, "melrodex_id"));
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onFieldValueChanged(String childTag, String parentValue, String parentTag) {
    }


    /**
     * Code 0 comes back from TravelRequestsActivity, which is started after a new request is
     * created, and it closes this screen whatever the result. Code 1 is the policy-holder picker;
     * only an OK result with data replaces traveller and the name shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            finish();
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    policyHolderField.setError(null);
                    traveller = data.getParcelableExtra("traveller");
                    policyHolderField.setText(traveller.getFirstName() + " " + traveller.getLastName());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Handles Next. In editable mode it checks name and description, then (when online) the extra
     * fields, then the policy holder when booking on behalf, and submits with request code 12,
     * whose reply returns to onItemChanged. In view mode, only editExtra triggers the extra-field
     * save.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.button_next) {
            if (isEditable) {
                boolean cancel = false;
                nameLayout.setError("");
                descriptionLayout.setError("");
                if (nameField.getText().toString().equals("")) {
                    cancel = true;
                    nameLayout.setError(getString(R.string.error_field_required));
                }

                if (descriptionField.getText().toString().equals("")) {
                    cancel = true;
                    descriptionLayout.setError(getString(R.string.error_field_required));
                }

                // An empty name or description scrolls to the top but does not return yet; the
                // return comes only after the extra fields are checked too, so their problem is
                // marked in the same tap.
                if (cancel) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_UP);
                        }
                    });
                }

                // When offline, only the snackbar is shown, whether or not the fields passed.
                if (MelrodexUtils.isNetworkConnected(this)) {
                    ExtraFieldsFragment fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                    String[] values = null;
                    if (fragment != null) {
                        values = fragment.collectFieldValues();
                        if (extraFields != null && extraFields.size() > 0 && values != null && values[0] == null) {
                            // scroll to the extra fields only when name and description are filled in
                            if (!cancel && fragment.rootView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.smoothScrollTo(0, fragment.getViewOffset());
                                    }
                                });
                            cancel = true;
                        }
                    }

                    if (cancel) return;

                    // With traveller config on, the submit carries the counts as JSON, the policy
                    // holder's user id and the booker type; without it, only name, description and
                    // extra values are sent.
                    if (isTravelerConfig) {
                        if (onBehalf) {
                            policyHolderLayout.setError("");
                            if (policyHolderField.getText() == null || policyHolderField.getText().toString().isEmpty()) {
                                policyHolderLayout.setError("Please select policy holder.");
                                return;
                            }
                        }
                        try {
                            JSONObject travellerDetails = new JSONObject();
                            travellerDetails.put("adult", adultCount);
                            travellerDetails.put("child", childCount);
                            travellerDetails.put("infant", infantCount);
                            // total_pax is the sum of the three counts: for example, 2 adults, 1
                            // child and 0 infants give 3.
                            travellerDetails.put("total_pax", adultCount + childCount + infantCount);
                            if (isEdit) {
                                // Editing passes the existing trf id, while creating passes null
                                // in that place.
                                new TransferSubmit(this, 12, prefs.getString("melrodex_id", ""), trf.getTrfId(), nameField.getText().toString(),
                                        descriptionField.getText().toString(), values, travellerDetails.toString(), traveller.getUserId(), policyHolderSelected ? "1" : "0");
                            } else {
                                new TransferSubmit(this, 12, prefs.getString("melrodex_id", ""), null, nameField.getText().toString(),
                                        descriptionField.getText().toString(), values, travellerDetails.toString(), traveller.getUserId(), policyHolderSelected ? "1" : "0");
                            }
                        } catch (Exception e) {

                        }
                    } else {
                        if (isEdit) {
                            new TransferSubmit(this, 12, prefs.getString("melrodex_id", ""), trf.getTrfId(), nameField.getText().toString(),
                                    descriptionField.getText().toString(), values);
                        } else {
                            new TransferSubmit(this, 12, prefs.getString("melrodex_id", ""), null, nameField.getText().toString(),
                                    descriptionField.getText().toString(), values);
                        }
                    }
                } else {
                    showSnackbar(nameField, getString(R.string.con_unavailable), Snackbar.LENGTH_SHORT);
                }
            } else {
                if (editExtra) {
                    validateExtraFields();
                }
            }
        }
    }

    /**
     * Sets up the form and decides the mode from launch extras. "trf_id" means edit with a later
     * fetch, "trf" means edit with the data at hand, "View" makes the screen read-only, and
     * "EditExtra" keeps the extra fields editable. It then starts the extra-field load, whose
     * code-31 reply drives the steps that follow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_trfnew);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(MelrodexUtils.getFlexText("63", "Travel"));

        try {
            // If "user_info" is missing or malformed, userInfo stays null; setTravellerDetails
            // below then throws inside its try and leaves traveller empty.
            userInfo = new JSONObject(prefs.getString("user_info", ""));
        } catch (Exception e) {

        }
        parentLayout = findViewById(R.id.ll_parent_config);

        setTravellerDetails(userInfo);

        // A fresh model is kept even when only the id is known; the "trf" extra replaces it whole.
        trf = new TRFModel();
        if (getIntent().hasExtra("trf_id")) {
            trf.setTrfId(getIntent().getStringExtra("trf_id"));
            isEdit = true;
        } else if (getIntent().hasExtra("trf")) {
            trf = getIntent().getParcelableExtra("trf");
            isEdit = true;
            parseTrfObjectData();
        }

        if (getIntent().hasExtra("View")) {
            isEditable = false;
        }

        if (getIntent().hasExtra("EditExtra")) {
            editExtra = true;
        }

        if (getIntent().hasExtra("requestor_id")) {
            requestorId = getIntent().getStringExtra("requestor_id");
        }

        // The loader is chosen by mode and by whether a requestor id was given; its results come
        // back on request code 31.
        if (!isEditable) {
            if (requestorId != null) {
                new ExtraFieldLoader(this, "trf", 31, requestorId);
            } else {
                new ExtraFieldLoader(this, "trf", 31);
            }
        } else {
            if (requestorId != null) {
                new ExtraFieldLoader(this, "trf", 31, requestorId);
            } else {
                new ExtraFieldLoader(this, "trf", 31, true, false);
            }
        }


        nameLayout = (TextInputLayout) findViewById(R.id.til_trf_name);
        descriptionLayout = (TextInputLayout) findViewById(R.id.til_trf_desc);
        nameField = (TextInputEditText) findViewById(R.id.edit_name);
        descriptionField = (TextInputEditText) findViewById(R.id.edit_desc);

        nameLayout.setHint(MelrodexUtils.getFlexText("111", getString(R.string.hint_mand_name)));
        descriptionLayout.setHint(MelrodexUtils.getFlexText("112", getString(R.string.hint_mand_desc)));

        scrollView = (ScrollView) findViewById(R.id.scroll);
        nextButton = (Button) findViewById(R.id.button_next);
        if (!isEditable) {
            if (!editExtra) {
                nextButton.setVisibility(View.GONE);
            } else
                nextButton.setText(getString(R.string.action_update));

        } else {
            if (isEdit)
                nextButton.setText(getString(R.string.action_update));

        }


        nextButton.setOnClickListener(this);

    }


    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(CreateTRFNew.class.getSimpleName());
    }

    /**
     * Can only turn editExtra off: it stays true only if it was already true and the fragment
     * reports editable. populateFields then reapplies field states and button text and posts the
     * extra-field load again.
     */
    @Override
    public void onEditableChanged(boolean isEditable) {
        editExtra = editExtra && isEditable;
        populateFields();
    }

    /**
     * Callback for each request this screen starts, told apart by request code: 31 extra fields,
     * 20 fetched request, 1001 traveller config, 12 submit, 163 extra-field save. Replies with a
     * status other than 200 do nothing, except for code 20, which closes the screen.
     */
    @Override
    public void onItemChanged(Object item, int requestCode) {
        ApiResponse res;
        if (requestCode == 31) {
            res = (ApiResponse) item;
            if (res.getStatusCode() == 200) {
                nextButton.setEnabled(true);
                try {
                    // The fragment is added only when there is at least one extra field, so later
                    // lookups by tag may find nothing.
                    extraFields = res.getExtraFields();
                    if (extraFields != null && extraFields.size() > 0)
                        showExtraFieldsFragment();
                    // Next step: a full "trf" is already parsed, so the form is filled and
                    // traveller config loaded; an id alone needs the code-20 fetch first; a new
                    // request goes straight to config with no id.
                    if (isEdit) {
                        if (getIntent().hasExtra("trf")) {
                            populateFields();
                            new TravellerConfigRequest(this, 1001, trf.getTrfId());
                        } else
                            new GetTrfRequest(this, 20, trf.getTrfId(), true);
                    } else
                        new TravellerConfigRequest(this, 1001, null);
                } catch (Exception e) {

                }
            }
        } else if (requestCode == 12) {
            res = (ApiResponse) item;
            setSearchText(res.getMessage());
            if (res.getStatusCode() == 200) {
                MelrodexUtils.sendTrackingEvent(customerId, this, "CreateTRFSuccess", new JSONObject(), ((MelrodexApplication) getApplication()).appServices);
                Intent intent;
                // A new request opens TravelRequestsActivity with code 0, whose return finishes
                // this screen; an edit returns the updated model to the caller instead.
                if (!isEdit)
                    intent = new Intent(this, TravelRequestsActivity.class);
                else
                    intent = new Intent();

                try {
                    JSONObject obj = new JSONObject(((ApiResponse) item).getResponseBody());
                    // Without "trf_id" in the reply, nothing further happens and the screen stays
                    // open.
                    if (obj.has("trf_id")) {
                        trf.setTrfId(MelrodexUtils.jsonStringOrNull(obj, "trf_id"));
                        trf.setTrfName(nameField.getText().toString());
                        trf.setDescription(descriptionField.getText().toString());
                        intent.putExtra("update", isEdit);
                        intent.putExtra("TRF", trf);
                        if (!isEdit)
                            startActivityForResult(intent, 0);
                        else {
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                } catch (JSONException e) {

                }

            }
        } else if (requestCode == 20) {
            res = (ApiResponse) item;
            if (res.getStatusCode() == 200) {
                try {
                    JSONObject obj = new JSONObject(((ApiResponse) item).getResponseBody());
                    // The parsed model replaces trf. Integer.parseInt throws on a missing count,
                    // which skips the remaining fields, but populateFields and the config request
                    // still run after the catch.
                    trf = TrfParser.parseTrf(obj);
                    JSONObject trvDetails = MelrodexUtils.jsonObjectOrNull(obj, "travellers_details");
                    String bookerType = MelrodexUtils.jsonStringOrNull(obj, "booker_type");
                    JSONObject policyHolder = MelrodexUtils.jsonObjectOrNull(obj, "policy_holder");
                    adultCount = Integer.parseInt(MelrodexUtils.jsonStringOrNull(trvDetails, "adult"));
                    childCount = Integer.parseInt(MelrodexUtils.jsonStringOrNull(trvDetails, "child"));
                    infantCount = Integer.parseInt(MelrodexUtils.jsonStringOrNull(trvDetails, "infant"));
                    setTravellerDetails(policyHolder);
                    if (bookerType.equalsIgnoreCase("0")) {
                        policyHolderSelected = false;
                    } else if (bookerType.equalsIgnoreCase("1")) {
                        policyHolderSelected = true;
                    }
                } catch (Exception e) {

                }
                populateFields();
                new TravellerConfigRequest(this, 1001, trf.getTrfId());
            } else {
                // the request could not be loaded, so the screen is closed
                finish();
            }
        } else if (requestCode == 1001) {
            res = (ApiResponse) item;
            if (res.getStatusCode() == 200) {
                try {
                    JSONObject obj = new JSONObject(res.getResponseBody());
                    onBehalf = MelrodexUtils.jsonBooleanOrTrue(obj, "on_behalf");
                    isTravelerConfig = MelrodexUtils.jsonBooleanOrTrue(obj, "is_traveler_config");
                    roleName = MelrodexUtils.jsonStringOrNull(obj, "role_name");
                    // Cleared first so that a repeated config reply replaces the traveller section
                    // instead of adding a second one.
                    parentLayout.removeAllViews();
                    if (isTravelerConfig) {
                        JSONObject trvConfig = MelrodexUtils.jsonObjectOrNull(obj, "travellers_config");
                        String total_pax = MelrodexUtils.jsonStringOrNull(trvConfig, "total_pax");
                        maxTotalPax = Integer.parseInt(total_pax == null ? "0" : MelrodexUtils.jsonStringOrNull(trvConfig, "total_pax"));
                        maxAdults = Integer.parseInt(MelrodexUtils.jsonStringOrNull(trvConfig, "adult") == null ? "0" : MelrodexUtils.jsonStringOrNull(trvConfig, "adult"));
                        maxChildren = Integer.parseInt(MelrodexUtils.jsonStringOrNull(trvConfig, "child") == null ? "0" : MelrodexUtils.jsonStringOrNull(trvConfig, "child"));
                        maxInfants = Integer.parseInt(MelrodexUtils.jsonStringOrNull(trvConfig, "infant") == null ? "0" : MelrodexUtils.jsonStringOrNull(trvConfig, "infant"));
                        LayoutInflater layoutInflater = LayoutInflater.from(this);
                        View itemLayout;
                        if (!onBehalf) {
                            // self booking: only the passenger count is shown
                            itemLayout = layoutInflater.inflate(R.layout.item_sbt, null, false);
                            TextInputLayout passengerLayout = (TextInputLayout) itemLayout.findViewById(R.id.til_passenger);
                            passengerField = (TextInputEditText) itemLayout.findViewById(R.id.et_passenger);
                            passengerField.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    new CustomDialogBuilder(CreateTRFNew.this, 908, "Passenger", null, R.layout.dialog_passengers);
                                }
                            });
                            if (!isEditable)
                                passengerField.setEnabled(false);
                            passengerField.setText(adultCount + childCount + infantCount + " Traveller(s)");
                        } else {
                            // booking on behalf: policy holder can be chosen as well
                            itemLayout = layoutInflater.inflate(R.layout.item_ta, null, false);
                            RadioGroup radioGroup = (RadioGroup) itemLayout.findViewById(R.id.rg_ta);
                            RadioButton buttonOnBehalf = (RadioButton) itemLayout.findViewById(R.id.rb_behalf);
                            RadioButton buttonSelf = (RadioButton) itemLayout.findViewById(R.id.rb_self);
                            // The initial radio state follows policyHolderSelected, and the policy
                            // holder field is enabled only for on-behalf, since self booking uses
                            // the signed-in user.
                            buttonOnBehalf.setChecked(policyHolderSelected);
                            buttonSelf.setChecked(!policyHolderSelected);

                            buttonOnBehalf.setText("On Behalf(" + roleName + ")");
                            policyHolderLayout = (TextInputLayout) itemLayout.findViewById(R.id.til_policy_holder);
                            policyHolderField = (TextInputEditText) itemLayout.findViewById(R.id.et_policy_holder);
                            policyHolderField.setText(traveller.getFirstName() + " " + traveller.getLastName());

                            TextInputLayout passengerLayout = (TextInputLayout) itemLayout.findViewById(R.id.til_passenger);
                            passengerField = (TextInputEditText) itemLayout.findViewById(R.id.et_passenger);
                            passengerField.setText(adultCount + childCount + infantCount + " Traveller(s)");
                            if (policyHolderSelected) {
                                policyHolderField.setEnabled(true);
                            } else {
                                policyHolderField.setEnabled(false);
                            }
                            // Switching to on-behalf clears the field so a holder must be picked,
                            // since onClick refuses an empty one; switching to self rebuilds
                            // traveller from userInfo and shows that name.
                            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int i) {
                                    if (group.getCheckedRadioButtonId() == R.id.rb_behalf) {
                                        policyHolderField.setText("");
                                        policyHolderField.setEnabled(true);
                                        policyHolderSelected = true;
                                    } else {
                                        policyHolderField.setError(null);
                                        setTravellerDetails(userInfo);
                                        policyHolderField.setText(traveller.getFirstName() + " " + traveller.getLastName());
                                        policyHolderField.setEnabled(false);
                                        policyHolderSelected = false;
                                    }
                                }
                            });

                            passengerField.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    new CustomDialogBuilder(CreateTRFNew.this, 908, "Passenger", null, R.layout.dialog_passengers);
                                }
                            });
                            // Picking a holder opens AddPassengerActivity with request code 1, and
                            // onActivityResult takes the chosen traveller.
                            policyHolderField.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(CreateTRFNew.this, AddPassengerActivity.class);
                                    intent.putExtra("controlled", true);
                                    startActivityForResult(intent, 1);
                                }
                            });
                            // In view mode every control is disabled and the radio listener
                            // removed, so nothing can change the booker type or the policy holder.
                            if (!isEditable) {
                                radioGroup.setEnabled(false);
                                buttonOnBehalf.setEnabled(false);
                                buttonSelf.setEnabled(false);
                                passengerField.setEnabled(false);
                                policyHolderField.setEnabled(false);
                                radioGroup.setOnCheckedChangeListener(null);

                            }
                        }

                        parentLayout.addView(itemLayout);

                    }
                } catch (JSONException e) {

                }
            }
        } else if (requestCode == 163) {
            // Reply to the extra-field save started by validateExtraFields; success returns
            // RESULT_OK to the caller and closes the screen.
            res = (ApiResponse) item;
            setSearchText(res.getMessage());
            if (res.getStatusCode() == 200) {
                setResult(RESULT_OK);
                finish();
            }
        }

    }


}
