/*
 * Builds a travel request form whose fields come from a server configuration, then checks it and
 * sends it as a new or updated request. onCreate reads the launch extras and starts the
 * configuration load (code 13) and the settings load (code 184). onItemChanged parses the
 * configuration into header groups, and addFieldViews inflates one block per group through
 * populateFields, which picks a layout for each value type and fills in saved values. Most values
 * live as JSON objects in the input views' tags; pickers write them through onActivityResult and
 * the picker callbacks. On save, validateAndCollect walks each group and appends one
 * config_id/values entry per field to travelConfig, and the shared flags decide whether request 14
 * or request 16 is sent.
 */
package com.melrodex.android.v2.activity;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.DatePickerFragment;
import com.melrodex.android.v2.fragments.TimePickerFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CityModel;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.EmployeeModel;
import com.melrodex.models.TRFConfigFieldModel;
import com.melrodex.models.TRFConfigModel;
import com.melrodex.models.TravelRequestModel;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.DecimalDigitsFilter;
import com.melrodex.utils.UiUtils;

import app.callbacks.FilterListener;
import app.callbacks.ItemChangeListener;
import app.callbacks.TagListener;
import app.category.ApiResponse;
import app.request.CurrencyCallback;
import app.request.SetTravelRequest;
import app.request.TravelConfigLoader;
import app.request.TripDeltaLoader;
import app.request.WalletActionSettingTask;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The interfaces are the entry points from outside the activity. ItemChangeListener receives
 * loader responses by request code. TagListener receives time and single-date picks, and
 * FilterListener receives date-range picks. DialogShowCallback hands over a custom dialog once it
 * is showing, so its buttons and content can be wired here. View.OnClickListener serves only the
 * save button.
 */
public class CreateTRActivity extends EverythingDotMe implements ItemChangeListener, TagListener, FilterListener, View.OnClickListener, CustomDialogBuilder.DialogShowCallback {

    /**
     * Stays null for a new request until saveTravelRequest builds one, and populateFields treats
     * null as "nothing to prefill". When the intent carries "travelRequest", onCreate replaces its
     * travel_config with the "travel_values" extra. Prefill and the dropdown threads read that
     * array as the saved trip.
     */
    TravelRequestModel travelRequest;
    /**
     * Taken from the TRF_ID extra and passed to every SetTravelRequest; onCreate finishes the
     * activity when the extra is absent.
     */
    String trfId;
    Button saveButton;
    /**
     * Only the flight-preference result (request 212) touches this button here. It stores the
     * chosen context id in the button's tag, and validateAndCollect reads that tag for FLIGHTBOOK
     * fields.
     */
    Button bookFlightButton;
    /**
     * Points at the ll_field container of the group addFieldViews is building. After the loop it
     * still refers to the last group.
     */
    LinearLayout currentFieldLayout;
    /**
     * The passenger counts default to one adult and no children or infants. They are overwritten
     * only when the intent has an "adult" extra, in which case "child" and "infants" are read too.
     */
    int adultCount = 1;
    int infantCount = 0;
    int childCount = 0;
    /**
     * One flag shared by every validateAndCollect call, including the recursive calls for dropdown
     * children. saveTravelRequest sets it to true before a pass, and any failing field sets it to
     * false. Nothing else sets it back to true, so it reports the whole pass.
     */
    boolean isValid = true;
    /**
     * True when the activity was opened with an existing travel request. It selects request 16
     * (update) over request 14 (create) in saveTravelRequest.
     */
    private boolean updateMode;
    /**
     * Read from the "submitted" extra. When true, every input is built disabled and the save
     * button is hidden.
     */
    boolean isSubmitted = false;
    /**
     * Remembers which city or country input opened the picker, because the 903 result carries no
     * reference to the view. Its view id, which is the field's config id, becomes the config_id of
     * the stored tag.
     */
    EditText selectedCityField;
    EditText destinationCityField;
    EditText employeeField;
    /**
     * Holds one entry per configModels entry, in the same order, so index i in saveTravelRequest
     * pairs a group's views with its field models. Groups that are not shown get an empty
     * placeholder layout to keep that pairing.
     */
    public ArrayList<LinearLayout> fieldLayouts;
    private ArrayList<TRFConfigModel> configModels;
    /**
     * Rebuilt from nothing on every save. Each entry is a JSON object with config_id and values.
     * The same array is later sent, stored on travelRequest and returned to the caller.
     */
    private JSONArray travelConfig;
    RelativeLayout progressLayout;
    LinearLayout customFieldsLayout;
    /**
     * Text watchers, dropdown clicks and the flight result set this to true. Prefill clears it
     * through a handler one second after setText, since setText itself fires the watchers. The end
     * of addFieldViews clears it too. In modify mode, save goes ahead only when it is true.
     */
    public boolean valueChanged = false;
    boolean isModify = false;
    /**
     * Holds the policy_json string of the last tapped policy icon. showPolicyDialog parses it for
     * the title, and onDialogShow (code 131) parses it again to list the messages.
     */
    public String policyJson;
    /**
     * Set by parseFieldModels from the context_map of each FLIGHTBOOK field it parses, so the last
     * one parsed wins. It stays null until then, and matchesTecId then reports no match.
     */
    private JSONArray contextMap = null;
    /**
     * The text "0" means no lower bound for date pickers. Any other non-null value is parsed as
     * yyyy-MM-dd and used as the earliest pickable date. Response 184 replaces it with
     * back_date_conf, which may be null.
     */
    String backDateConfig = "0";

    //add fields
    private void addFieldViews(TravelRequestModel travelRequestModel) {
        // Each group is inflated from item_cutom_field and named after its header, and
        // populateFields fills its ll_field with the sorted field models. A group is attached when
        // its status is "0" or when at least one field row in it is visible. For example, a status
        // "1" group whose rows were all hidden for lack of saved values is left out.
        if (configModels.size() > 0) {
            for (int i = 0; i < configModels.size(); i++) {
                TRFConfigModel trfConfigModel = configModels.get(i);
                final LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.item_cutom_field, null);
                TextView configName = view.findViewById(R.id.text_field_name);
                configName.setText(configModels.get(i).getConfigName());
                currentFieldLayout = (LinearLayout) view.findViewById(R.id.ll_field);
                populateFields(configModels.get(i).getConfigs(), currentFieldLayout, "-1");
                if (configModels.get(i).getStatus().equalsIgnoreCase("0") || countVisibleChildren(currentFieldLayout) > 0) {
                    customFieldsLayout.addView(view);
                    fieldLayouts.add(currentFieldLayout);

                } else {
                    // The placeholder has no children. validateAndCollect therefore meets null
                    // child views for this group and collects nothing from it, while the indexes
                    // of the later groups still match configModels.
                    fieldLayouts.add(new LinearLayout(this));
                }
            }
        }
        // clear field errors and reset the change flag
        for (int i = 0; i < fieldLayouts.size(); i++) {
            // With set false, no branch appends to travelConfig. Only the dropdown, DATERANGE and
            // money branches clear their errors, because they do it before testing set. The isLegs
            // flag true makes the call end by setting valueChanged to false, which drops changes
            // counted while the views were built.
            validateAndCollect(fieldLayouts.get(i), configModels.get(i).getConfigs(), Boolean.FALSE, false, true);
        }
    }

    private void saveTravelRequest() {
        // The steps run in a fixed order: a new empty travelConfig, isValid back to true, then
        // every group validated and collected. Only a fully valid pass goes on to a network
        // request.
        try {
            travelConfig = new JSONArray();
            isValid = true;
            for (int i = 0; i < fieldLayouts.size(); i++) {
                validateAndCollect(fieldLayouts.get(i), configModels.get(i).getConfigs(), Boolean.TRUE, false, false);
            }
            // An invalid pass returns with a half-filled travelConfig. That is harmless, because
            // the next save starts a new array.
            if (!isValid) return;

            if (!updateMode) {
                travelRequest = new TravelRequestModel();
                travelRequest.setTravel_config(travelConfig);
                // A new request has no tr_id, so null is sent with flag "0". The response arrives
                // in onItemChanged under code 14, which stores the returned id on this model.
                new SetTravelRequest(this, 14, trfId, null, travelRequest.getTravel_config(), "0");
            } else {
                if (isModify) {
                    if (valueChanged) {
                        // Modify mode sends nothing from here. The builder is created with request
                        // code 16 and the reason layout, and the request goes out only from
                        // onDialogShow's positive button, which adds flag "1" and the typed
                        // reason.
                        CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(this, 16, "Reason for modify", null, R.layout.layout_reason);
                    } else {
                        // A modify with valueChanged still false only shows a message, so an
                        // unchanged trip is never re-sent.
                        showSnackbar(customFieldsLayout, "No value changed", Snackbar.LENGTH_SHORT);
                    }
                } else {
                    travelRequest.setTravel_config(travelConfig);
                    // An ordinary update reuses the loaded tr_id and sends flag "0" with no
                    // reason.
                    new SetTravelRequest(this, 16, trfId, travelRequest.getTr_id(), travelRequest.getTravel_config(), "0");
                }
            }

        } catch (Exception e) {
            // Any unexpected exception while saving is logged and the save quietly stops, with no
            // request sent.
            Log.e("createTRActivity", Log.getStackTraceString(e));
        }
    }


    private int countVisibleChildren(ViewGroup viewGroup) {
        // Only direct children count, and only those that are VISIBLE; INVISIBLE and GONE rows are
        // skipped. For example, three rows with one set to GONE give 2. A null group gives 0.
        if (viewGroup == null) return 0;
        int count = 0;

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i).getVisibility() == View.VISIBLE) {
                count++;
            }
        }
        return count;
    }

    boolean validateAndCollect(LinearLayout ll_add_type, ArrayList<TRFConfigFieldModel> trfConfigFieldModels, Boolean set, boolean isHotelCheck, boolean isLegs) {
        // Field model i is paired with child view i of ll_add_type, so children must be in the
        // same order as the models. With set false it only clears errors. With set true it also
        // marks missing or invalid input and appends entries to travelConfig. It returns the
        // shared isValid, false after an exception, or true at once for an empty model list.
        try {

            // An empty list returns before the isLegs step, so valueChanged is left unchanged in
            // that case.
            if (trfConfigFieldModels.size() == 0) {
                return true;
            }

            for (int i = 0; i < trfConfigFieldModels.size(); i++) {
                try {
                    // The child may be null when the layout has fewer children than there are
                    // models, as with a placeholder group. The casts below then pass null through,
                    // and the first method call on it throws.
                    View view = ll_add_type.getChildAt(i);
                    View edtCnf;
                    View edtCtime;
                    // For NUMBER and STRING fields, the EditText's view id was set to the config
                    // id by populateFields, so the id string becomes config_id. Empty text fails
                    // only when the field is mandatory and its row is visible, so hidden mandatory
                    // rows pass. Empty optional text adds no entry at all.
                    if (trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("NUMBER") || trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("STRING")) {
                        try {
                            edtCnf = (RelativeLayout) view;
                            if (set) {
                                TextInputLayout textInputLayout = (TextInputLayout) edtCnf.findViewById(R.id.til);
                                textInputLayout.setError("");
                                if (textInputLayout.getEditText().getText().toString().equals("")) {
                                    if (trfConfigFieldModels.get(i).isMandate() && edtCnf.getVisibility() == View.VISIBLE) {
                                        textInputLayout.setError(getResources().getString(R.string.error_field_required));
                                        isValid = false;
                                    }
                                } else {
                                    try {
                                        JSONObject jsnonObject = new JSONObject();
                                        // For example, field id "42" gives an EditText with id 42.
                                        // Text "abc" then becomes the entry
                                        // {"config_id":"42","values":"abc"}.
                                        jsnonObject.put("config_id", String.valueOf(textInputLayout.getEditText().getId()));
                                        jsnonObject.put("values", textInputLayout.getEditText().getText().toString());

                                        travelConfig.put(jsnonObject);
                                    } catch (JSONException e) {

                                    }
                                }

                            }
                        } catch (Exception e) {
                            Log.e("createTRActivity", Log.getStackTraceString(e));
                        }
                    } else if (trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("dropdown")) {
                        // A dropdown row's spinner tag holds the chosen option position, and -1
                        // means nothing is chosen. The row's TextInputLayout carries the field id
                        // as its view id, and the entry's values is the visible option text, not
                        // its position.
                        try {
                            LinearLayout linearLayout = (LinearLayout) view;
                            TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(R.id.spinner);
                            TextInputLayout textInputLayout = (TextInputLayout) linearLayout.findViewById(Integer.parseInt(trfConfigFieldModels.get(i).getId()));
                            textInputLayout.setError("");
                            if (set) {
                                // The tag is cast straight to int. populateFields sets -1 and
                                // setDropdownValue sets the position, so both writers keep the tag
                                // an Integer.
                                if (((int) editText.getTag()) != -1) {

                                    try {
                                        JSONObject jsnonObject = new JSONObject();
                                        jsnonObject.put("config_id", trfConfigFieldModels.get(i).getId());
                                        ArrayList<String> list = (ArrayList<String>) textInputLayout.getTag();
                                        jsnonObject.put("values", editText.getText().toString());
                                        travelConfig.put(jsnonObject);
                                    } catch (JSONException e) {

                                    }

                                    // parsedOption parses the chosen option on its own. If that
                                    // option has child configs, they are validated and collected
                                    // from the row's ll_childs container with set true. Because
                                    // the recursion shares isValid and travelConfig, the child
                                    // entries land right after the parent's entry.
                                    if (parsedOption(trfConfigFieldModels.get(i), ((int) editText.getTag())).getTrfConfigFieldModels() != null) {
                                        validateAndCollect((LinearLayout) linearLayout.findViewById(R.id.ll_childs), parseFieldModels(parsedOption(trfConfigFieldModels.get(i), ((int) editText.getTag())).getTrfConfigFieldModels()), Boolean.TRUE, false, false);
                                    }
                                } else if (trfConfigFieldModels.get(i).isMandate() && linearLayout.getVisibility() == View.VISIBLE) {
                                    // The error is raised only when no option is chosen, the field
                                    // is mandatory and the row is visible. An optional dropdown
                                    // with no choice adds no entry.
                                    textInputLayout.setError(getResources().getString(R.string.error_field_required));
                                    isValid = false;
                                }
                            }
                        } catch (Exception e) {
                            Log.e("createTRActivity", Log.getStackTraceString(e));
                        }
                    } else if (trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("TIME") || trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("date") || trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("FROMDATE") || trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("TODATE")) {

                        try {
                            // TIME, date, FROMDATE and TODATE share the til_date layout. Their
                            // value is the JSON object the picker callbacks or prefill stored in
                            // the EditText's tag, and that object is appended as it stands.
                            edtCtime = (RelativeLayout) view;
                            if (set) {
                                TextInputLayout textInputLayout = (TextInputLayout) edtCtime.findViewById(R.id.til_date);
                                textInputLayout.setError("");
                                if (((TextInputLayout) edtCtime.findViewById(R.id.til_date)).getEditText().getText().toString().equals("")) {
                                    if (trfConfigFieldModels.get(i).isMandate() && edtCtime.getVisibility() == View.VISIBLE) {
                                        ((TextInputLayout) edtCtime.findViewById(R.id.til_date)).setError(getResources().getString(R.string.error_field_required));
                                        isValid = false;
                                    }
                                } else {
                                    // Text with no tag adds no entry. That happens, for example,
                                    // when the text was set but no picker tag was stored.
                                    if (((TextInputLayout) edtCtime.findViewById(R.id.til_date)).getEditText().getTag() != null) {

                                        travelConfig.put(((TextInputLayout) edtCtime.findViewById(R.id.til_date)).getEditText().getTag());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e("createTRActivity", Log.getStackTraceString(e));
                        }

                    } else if (trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("city") || trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("country")||trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("tocity")||trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("fromcity")) {

                        try {
                            // For city, country, tocity and fromcity, a value counts only when a
                            // picker result has put a JSON tag on the EditText. The text watchers
                            // drop that tag when the text is cleared, and for city types also when
                            // the text no longer equals the tag's "values" entry.
                            boolean isVal = true;
                            edtCnf = (RelativeLayout) view;
                            if (set) {
                                TextInputLayout textInputLayout = (TextInputLayout) edtCnf.findViewById(R.id.til_city);
                                textInputLayout.setError("");
                                // A mandatory visible field needs the tag, and the tag is appended
                                // unchanged. Typed text without a picked entry therefore fails as
                                // a required field.
                                if (trfConfigFieldModels.get(i).isMandate() && edtCnf.getVisibility() == View.VISIBLE) {
                                    if (((TextInputLayout) edtCnf.findViewById(R.id.til_city)).getEditText().getTag() != null) {

                                        travelConfig.put(((TextInputLayout) edtCnf.findViewById(R.id.til_city)).getEditText().getTag());
                                    } else {

                                        ((TextInputLayout) edtCnf.findViewById(R.id.til_city)).setError(getResources().getString(R.string.error_field_required));
                                        isValid = false;
                                    }
                                } else {
                                    // For an optional or hidden field, text that was never backed
                                    // by a pick is flagged "Invalid entry". Empty text passes and
                                    // adds no entry.
                                    if (!((TextInputLayout) edtCnf.findViewById(R.id.til_city)).getEditText().getText().toString().equals("")) {
                                        if (((TextInputLayout) edtCnf.findViewById(R.id.til_city)).getEditText().getTag() != null) {


                                        } else {


                                            ((TextInputLayout) edtCnf.findViewById(R.id.til_city)).setError("Invalid entry for this field");
                                            isVal = false;
                                            isValid = false;
                                        }
                                    }
                                    if (isVal && ((TextInputLayout) edtCnf.findViewById(R.id.til_city)).getEditText().getTag() != null) {

                                        Object object = ((TextInputLayout) edtCnf.findViewById(R.id.til_city)).getEditText().getTag();

                                        // The tag is turned into a string and parsed again, so
                                        // that only a tag with a non-empty config_id is appended.
                                        // A tag without config_id, such as one from the 10000
                                        // result, is skipped here.
                                        JSONObject jsonObject = new JSONObject(object.toString());
                                        if (jsonObject.has("config_id")) {
                                            String codeId = "";

                                            codeId = jsonObject.getString("config_id");
                                            if (codeId != null && codeId.length() > 0) {

                                                travelConfig.put(((TextInputLayout) edtCnf.findViewById(R.id.til_city)).getEditText().getTag());
                                            }
                                        }
                                    }

                                }
                            }
                        } catch (Exception e) {
                            Log.e("createTRActivity", Log.getStackTraceString(e));
                        }
                    } else if (trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("EMPLOYEE")) {

                        try {
                            boolean isVal = true;
                            // EMPLOYEE fields use the same checks as city fields. The difference
                            // is that an optional employee tag is appended without the config_id
                            // check.
                            edtCnf = (RelativeLayout) view;
                            if (set) {
                                TextInputLayout textInputLayout = (TextInputLayout) edtCnf.findViewById(R.id.til_city);
                                textInputLayout.setError("");
                                if (trfConfigFieldModels.get(i).isMandate() && edtCnf.getVisibility() == View.VISIBLE) {
                                    if (((TextInputLayout) edtCnf.findViewById(R.id.til_city)).getEditText().getTag() != null) {

                                        travelConfig.put(((TextInputLayout) edtCnf.findViewById(R.id.til_city)).getEditText().getTag());
                                    } else {

                                        ((TextInputLayout) edtCnf.findViewById(R.id.til_city)).setError(getResources().getString(R.string.error_field_required));
                                        isValid = false;
                                    }
                                } else {
                                    if (!((TextInputLayout) edtCnf.findViewById(R.id.til_city)).getEditText().getText().toString().equals("")) {
                                        if (((TextInputLayout) edtCnf.findViewById(R.id.til_city)).getEditText().getTag() != null) {


                                        } else {


                                            ((TextInputLayout) edtCnf.findViewById(R.id.til_city)).setError("Invalid entry for this field");
                                            isVal = false;
                                            isValid = false;
                                        }
                                    }
                                    if (isVal && ((TextInputLayout) edtCnf.findViewById(R.id.til_city)).getEditText().getTag() != null) {

                                        travelConfig.put(((TextInputLayout) edtCnf.findViewById(R.id.til_city)).getEditText().getTag());

                                    }

                                }
                            }
                        } catch (Exception e) {

                            Log.e("createTRActivity", Log.getStackTraceString(e));
                        }
                    } else if (trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("FLIGHTBOOK")) {
                        // This branch has no inner try, so an exception here reaches the per-field
                        // catch and ends the whole walk with false. The button's tag holds the
                        // flight-preference context id that the 212 result stored.
                        RelativeLayout parent = (RelativeLayout) view;
                        Button buttonBook = (Button) parent.findViewById(R.id.button_book_flight);
                        if (set) {
                            if (trfConfigFieldModels.get(i).isMandate() && parent.getVisibility() == View.VISIBLE) {
                                if (buttonBook.getTag() == null) {
                                    setSearchText("Please select preference.");
                                    isValid = false;
                                }
                            }
                            // The entry is added only while the shared isValid is still true. Any
                            // earlier failure in the same pass therefore also keeps the flight
                            // choice out. The row's own view id becomes config_id, and the tag is
                            // sent as a string.
                            if (isValid && buttonBook.getTag() != null) {
                                JSONObject object = new JSONObject();
                                object.put("config_id", String.valueOf(parent.getId()));
                                object.put("values", buttonBook.getTag() + "");
                                travelConfig.put(object);
                            }
                        }
                    } else if (trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("DATERANGE")) {
                        try {
                            // The errors on both dates are cleared before set is tested, so the
                            // reset pass in addFieldViews clears them as well.
                            RelativeLayout relativeParent = (RelativeLayout) view;
                            TextInputLayout layoutFrom = (TextInputLayout) relativeParent.findViewById(R.id.til_from);
                            TextInputLayout layoutTo = (TextInputLayout) relativeParent.findViewById(R.id.til_to);
                            layoutFrom.setError("");
                            layoutTo.setError("");
                            if (set) {

                                // A mandatory visible range needs both texts, and each empty one
                                // gets its own error plus a snackbar. The stored value is the tag
                                // on the From EditText. That EditText has the field id as its view
                                // id, and onFilterChanged keeps {config_id, values:{from,to}} on
                                // it.
                                if (trfConfigFieldModels.get(i).isMandate() && relativeParent.getVisibility() == View.VISIBLE) {
                                    boolean isFine = true;
                                    if (layoutFrom.getEditText().getText().toString().equals("")) {
                                        layoutFrom.setError(getResources().getString(R.string.error_field_required));
                                        isFine = false;
                                    }
                                    if (layoutTo.getEditText().getText().toString().equals("")) {
                                        layoutTo.setError(getResources().getString(R.string.error_field_required));
                                        isFine = false;
                                    }
                                    if (isFine) {
                                        if (((TextInputEditText) customFieldsLayout.findViewById(Integer.valueOf(trfConfigFieldModels.get(i).getId()))).getTag() != null) {
                                            travelConfig.put(((TextInputEditText) customFieldsLayout.findViewById(Integer.valueOf(trfConfigFieldModels.get(i).getId()))).getTag());
                                        }
                                    } else {
                                        showSnackbar(customFieldsLayout, "Please fill all the mandatory field", Snackbar.LENGTH_LONG);
                                        isValid = false;
                                    }
                                } else {
                                    // An optional range is sent whenever the From EditText has a
                                    // tag, even if only one end was picked.
                                    if (((TextInputEditText) customFieldsLayout.findViewById(Integer.valueOf(trfConfigFieldModels.get(i).getId()))).getTag() != null) {
                                        travelConfig.put(((TextInputEditText) customFieldsLayout.findViewById(Integer.valueOf(trfConfigFieldModels.get(i).getId()))).getTag());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e("createTRActivity", Log.getStackTraceString(e));
                        }
                    } else if (trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("money")) {

                        try {
                            // A money row pairs an amount input (til_amount) with a currency
                            // picker (edit_currency) whose layout carries the field id as its view
                            // id. The picker's tag is an index into the currency list held on the
                            // tag of the view two levels up, and -1 means no currency is chosen.
                            RelativeLayout relativeLayout = (RelativeLayout) view;
                            EditText editText = (TextInputEditText) relativeLayout.findViewById(R.id.edit_currency);
                            TextInputLayout layoutAmount = (TextInputLayout) relativeLayout.findViewById(R.id.til_amount);
                            TextInputLayout layoutCurr = (TextInputLayout) relativeLayout.findViewById(Integer.parseInt(trfConfigFieldModels.get(i).getId()));
                            layoutAmount.setError("");
                            layoutCurr.setError("");
                            if (set) {
                                boolean isVal = true;
                                if (trfConfigFieldModels.get(i).isMandate() && relativeLayout.getVisibility() == View.VISIBLE) {
                                    // A mandatory visible field needs both a currency and an
                                    // amount. For example, amount "0" with a currency chosen
                                    // passes the emptiness checks but fails the rounded value <= 0
                                    // test with amount_cant_be_zero. Text that Float cannot parse
                                    // gives invalid_amount.
                                    if (((int) editText.getTag()) == -1) {
                                        isVal = false;
                                        isValid = false;
                                        layoutCurr.setError(getResources().getString(R.string.error_field_required));
                                    } else {
                                        layoutCurr.setError("");
                                    }
                                    if (layoutAmount.getEditText().getText().toString() == null) {
                                        layoutAmount.setError(getResources().getString(R.string.error_field_required));
                                        isVal = false;
                                        isValid = false;
                                    } else if (layoutAmount.getEditText().getText().toString() == null || layoutAmount.getEditText().getText().toString().equals("")) {
                                        layoutAmount.setError(getResources().getString(R.string.error_field_required));
                                        isVal = false;
                                        isValid = false;
                                    }
                                    if (isVal) {
                                        try {
                                            // The amount is read as a Float, widened to double,
                                            // and then rounded by CommonUtils.roundTwoDecimals
                                            // before it is compared with zero.
                                            if (CommonUtils.roundTwoDecimals(1.0 * Float.valueOf(layoutAmount.getEditText().getText().toString())) <= 0) {

                                                layoutAmount.setError(getResources().getString(R.string.amount_cant_be_zero));
                                                isVal = false;
                                                isValid = false;
                                            }
                                        } catch (NumberFormatException ex) {
                                            layoutAmount.setError(getResources().getString(R.string.invalid_amount));
                                            isVal = false;
                                            isValid = false;
                                        }
                                    }


                                } else {
                                    // an optional amount is sent once either the amount or the currency is filled in
                                    isVal = false;
                                    // Only a visible optional row is looked at. A hidden optional
                                    // row keeps isVal false and adds no entry.
                                    if (relativeLayout.getVisibility() == View.VISIBLE) {
                                        boolean isAmountEmpty = false;
                                        boolean isCurrEmpty = false;

                                        if (layoutAmount.getEditText().getText().toString() == null) {
                                            isAmountEmpty = true;
                                        } else if (layoutAmount.getEditText().getText().toString() != null && layoutAmount.getEditText().getText().toString().equals("")) {
                                            isAmountEmpty = true;
                                        }
                                        if (((int) editText.getTag()) == -1) {
                                            isCurrEmpty = true;
                                        }
                                        // Once either half is filled, both halves become required.
                                        // For example, amount "250" with no currency sets an error
                                        // on the currency, and a currency with an empty amount
                                        // sets an error on the amount. The entry below is still
                                        // built whenever isVal is true.
                                        if (!isAmountEmpty || !isCurrEmpty) {
                                            isVal = true;
                                            layoutAmount.setError("");
                                            layoutCurr.setError("");
                                            if (isAmountEmpty) {
                                                layoutAmount.setError(getResources().getString(R.string.error_field_required));
                                                isValid = false;
                                            } else {
                                                try {
                                                    if (CommonUtils.roundTwoDecimals(1.0 * Float.valueOf(layoutAmount.getEditText().getText().toString())) <= 0) {
                                                        layoutAmount.setError(getResources().getString(R.string.amount_cant_be_zero));
                                                        isValid = false;
                                                    }
                                                } catch (NumberFormatException ex) {
                                                    layoutAmount.setError(getResources().getString(R.string.invalid_amount));
                                                    isValid = false;
                                                }
                                            }
                                            if (((int) editText.getTag()) == -1) {
                                                layoutCurr.setError(getResources().getString(R.string.error_field_required));
                                                isValid = false;
                                            }
                                        }


                                    }
                                }
                                // The entry is {config_id, values:{currency_id,
                                // requested_amount}}. currency_id is the code of the CurrencyModel
                                // at the picker's position, and the amount is sent as the raw
                                // text. With a -1 position, get throws, the silent catch absorbs
                                // it, and no entry is added.
                                if (isVal) {
                                    try {

                                        JSONObject jsnonObject = new JSONObject();
                                        jsnonObject.put("config_id", trfConfigFieldModels.get(i).getId());

                                        JSONObject cJsonObject = new JSONObject();
                                        cJsonObject.put("currency_id", ((ArrayList<CurrencyModel>) ((View) editText.getParent().getParent()).getTag()).get(((int) editText.getTag())).getCode());
                                        cJsonObject.put("requested_amount", layoutAmount.getEditText().getText().toString());
                                        jsnonObject.put("values", cJsonObject);

                                        travelConfig.put(jsnonObject);

                                    } catch (Exception e) {

                                    }
                                }

                            }
                        } catch (Exception e) {
                            Log.e("createTRActivity", Log.getStackTraceString(e));
                        }
                    } else if (trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("MULTICITY")) {
                        try {
                            // A MULTICITY field is made of up to six row views found by computed
                            // ids anywhere in the activity, not by the child index used for the
                            // other types. The legs are gathered into one array and sent as a
                            // single entry.
                            RelativeLayout relativeLayout = (RelativeLayout) view;

                            if (set) {
                                JSONArray valuesObject = new JSONArray();
                                for (int j = 0; j < 6; j++) {

                                    // each multicity row has the field id plus 1000000 times its row number as view id
                                    View viewCity = activity.findViewById(Integer.valueOf(trfConfigFieldModels.get(i).getId()) + (1000000 * (j + 1)));

                                    // For each row the departure, destination and date tags are
                                    // read first. The stale errors on the row are cleared before
                                    // the checks below may set new ones.
                                    Object from = ((TextInputLayout) viewCity.findViewById(R.id.til_city_Departure)).getEditText().getTag();
                                    ((TextInputLayout) viewCity.findViewById(R.id.til_city_Departure)).setError("");
                                    Object destination = ((TextInputLayout) viewCity.findViewById(R.id.til_city_Destination)).getEditText().getTag();
                                    ((TextInputLayout) viewCity.findViewById(R.id.til_city_Destination)).setError("");
                                    Object dateField = ((TextInputLayout) viewCity.findViewById(R.id.til_departureDate)).getEditText().getTag();
                                    ((TextInputLayout) viewCity.findViewById(R.id.til_departureDate)).setError("");

                                    // Only a visible row with all three parts becomes a leg. A leg
                                    // holds the row index, the two city tag objects, and the
                                    // "values" string taken out of the date tag.
                                    if (viewCity.getVisibility() == View.VISIBLE) {

                                        if (from != null && destination != null && dateField != null) {
                                            String date = "";
                                            JSONObject object = new JSONObject(dateField.toString());
                                            date = object.getString("values");

                                            JSONObject cityJson = new JSONObject();
                                            cityJson.put("index", j);
                                            cityJson.put("from", from);
                                            cityJson.put("to", destination);
                                            cityJson.put("date", date);


                                            valuesObject.put(cityJson);

                                        }
                                    }
                                    // The mandatory check covers every row walked, visible or not.
                                    // It sets errors on each missing part and marks the pass
                                    // invalid.
                                    if (trfConfigFieldModels.get(i).isMandate()) {
                                        if (from == null || destination == null || dateField == null) {
                                            if (from == null) {
                                                ((TextInputLayout) viewCity.findViewById(R.id.til_city_Departure)).setError(getResources().getString(R.string.error_field_required));
                                            }
                                            if (destination == null) {
                                                ((TextInputLayout) viewCity.findViewById(R.id.til_city_Destination)).setError(getResources().getString(R.string.error_field_required));
                                            }
                                            if (dateField == null) {
                                                ((TextInputLayout) viewCity.findViewById(R.id.til_departureDate)).setError(getResources().getString(R.string.error_field_required));
                                            }
                                            isValid = false;
                                        }
                                    }
                                    LinearLayout linearLayoutActions = (LinearLayout) viewCity.findViewById(R.id.ll_actions);
                                    // The row whose action bar is visible is the last row walked.
                                    // For example, with the actions on the third row, rows 0 to 2
                                    // are checked and rows 3 to 5 are skipped. The sixth row has
                                    // no such test because the loop ends there.
                                    if (j < 5) {
                                        if (linearLayoutActions.getVisibility() == View.VISIBLE) {
                                            break;
                                        }
                                    }
                                }

                                // The legs array is stored as its JSON string, so an empty list is
                                // still sent as the string "[]".
                                JSONObject jSleg = new JSONObject();
                                jSleg.put("config_id", trfConfigFieldModels.get(i).getId());
                                jSleg.put("values", valuesObject.toString());
                                travelConfig.put(jSleg);


                            }

                        } catch (Exception e) {
                            Log.e("createTRActivity", Log.getStackTraceString(e));
                        }
                    }

                } catch (Exception e) {
                    Log.e("createTRActivity", Log.getStackTraceString(e));
                    // An exception in one field ends the walk and returns false. Entries already
                    // appended stay in travelConfig, and isValid is left unchanged.
                    return false;
                }
            }
            // Only the reset pass from addFieldViews passes isLegs as true, so only that pass
            // clears valueChanged.
            if (isLegs) {
                valueChanged = false;
            }
            return isValid;
        } catch (Exception e) {
            Log.e("createTRActivity", Log.getStackTraceString(e));
            return false;
        }


    }

    final boolean collectFieldValues(LinearLayout ll_add_type, ArrayList<TRFConfigFieldModel> trfConfigFieldModels, HashMap<String, JSONObject> values) {

        try {
            boolean isValid = true;

            for (int i = 0; i < ll_add_type.getChildCount(); i++) {
                try {
                    View view = ll_add_type.getChildAt(i);
                    View edtCnf;
                    View edtCtime;
                    // The key is the EditText's id string, which populateFields set to the config
                    // id. For example, a STRING field "42" with text "abc" becomes values["42"] =
                    // {"STRING":"abc"}.
                    if (trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("NUMBER") || trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("STRING")) {
                        try {
                            edtCnf = (RelativeLayout) view;
                            TextInputLayout textInputLayout = (TextInputLayout) edtCnf.findViewById(R.id.til);
                            textInputLayout.setError("");
                            String id = String.valueOf(textInputLayout.getEditText().getId());
                            if (values.containsKey(id)) {
                                if (((TextInputLayout) edtCnf.findViewById(R.id.til)).getEditText().getText().toString().equals("")) {
                                    ((TextInputLayout) edtCnf.findViewById(R.id.til)).setError(getResources().getString(R.string.error_field_required));
                                    isValid = false;
                                } else {
                                    try {
                                        JSONObject object = new JSONObject();
                                        object.put(trfConfigFieldModels.get(i).getValueType(), textInputLayout.getEditText().getText().toString());
                                        values.put(id, object);
                                    } catch (JSONException e) {

                                    }
                                }
                            }
                        } catch (Exception e) {

                        }
                    } else if (trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("dropdown")) {

                        // The dropdown's text is stored under the fixed key "Triptype" whatever
                        // the field's name. A missing choice (tag -1) marks the field required.
                        try {

                            LinearLayout linearLayout = (LinearLayout) view;
                            TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(R.id.spinner);
                            TextInputLayout textInputLayout = (TextInputLayout) linearLayout.findViewById(Integer.parseInt(trfConfigFieldModels.get(i).getId()));
                            textInputLayout.setError("");
                            String id = String.valueOf(trfConfigFieldModels.get(i).getId());
                            if (values.containsKey(id)) {

                                if (((int) editText.getTag()) != -1) {
                                    try {
                                        JSONObject object = new JSONObject();
                                        object.put("Triptype", editText.getText().toString());
                                        values.put(id, object);
                                    } catch (JSONException e) {

                                    }

                                } else {
                                    textInputLayout.setError(getResources().getString(R.string.error_field_required));
                                    isValid = false;
                                }
                            }
                        } catch (Exception e) {

                        }
                    } else if (trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("TIME") || trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("date") || trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("FROMDATE") || trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("TODATE")) {
                        // Date-like fields store the "values" string from their tag under the
                        // value-type key. Text with no tag leaves the existing map entry as it
                        // was.
                        try {

                            edtCtime = (RelativeLayout) view;
                            TextInputLayout textInputLayout = (TextInputLayout) edtCtime.findViewById(R.id.til_date);
                            String id = String.valueOf(trfConfigFieldModels.get(i).getId());
                            if (values.containsKey(id)) {
                                textInputLayout.setError("");


                                if (textInputLayout.getEditText().getText().toString().equals("")) {
                                    textInputLayout.setError(getResources().getString(R.string.error_field_required));
                                    isValid = false;
                                } else {
                                    try {
                                        if (((TextInputLayout) edtCtime.findViewById(R.id.til_date)).getEditText().getTag() != null) {
                                            JSONObject object1 = new JSONObject(String.valueOf(textInputLayout.getEditText().getTag()));
                                            JSONObject object = new JSONObject();
                                            object.put(trfConfigFieldModels.get(i).getValueType(), CommonUtils.jsonStringOrNull(object1, "values"));
                                            values.put(id, object);
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            }
                        } catch (Exception e) {

                        }
                    } else if (trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("city") || trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("country") || trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("tocity") || trfConfigFieldModels.get(i).getValueType().equalsIgnoreCase("fromcity")) {
                        // City-like fields store the inner "values" object of their tag, which
                        // holds id, name, iata_code and optionally country. A missing tag is a
                        // required-field error.
                        try {
                            edtCnf = (RelativeLayout) view;
                            String id = String.valueOf(trfConfigFieldModels.get(i).getId());
                            TextInputLayout textInputLayout = (TextInputLayout) edtCnf.findViewById(R.id.til_city);
                            textInputLayout.setError("");
                            if (values.containsKey(id)) {
                                if (((TextInputLayout) edtCnf.findViewById(R.id.til_city)).getEditText().getTag() != null) {

                                    JSONObject object1 = new JSONObject(String.valueOf(textInputLayout.getEditText().getTag()));

                                    JSONObject object = new JSONObject();
                                    JSONObject values1 = CommonUtils.jsonObjectOrNull(object1, "values");

                                    object.put(trfConfigFieldModels.get(i).getValueType(), values1);
                                    values.put(id, object);

                                } else {

                                    ((TextInputLayout) edtCnf.findViewById(R.id.til_city)).setError(getResources().getString(R.string.error_field_required));
                                    isValid = false;
                                }
                            }
                        } catch (Exception e) {

                        }
                    }

                } catch (Exception e) {
                    // Any failure outside the per-type catches returns false at once for the whole
                    // walk.
                    return false;
                }
            }
            return isValid;
        } catch (Exception e) {
            return false;
        }
    }

    private void showContent() {
        // These two methods swap the save button and the progress panel. onCreate shows progress
        // before the configuration loads, and the code 13 response shows content again whatever
        // its status.
        saveButton.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
    }

    private void showProgress() {
        saveButton.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }


    final void showAppNotDownloadedDialog() {
        // The dialog cannot be dismissed by back or an outside tap, only by its buttons. OK opens
        // the store listing for the travel app through ACTION_VIEW, and both buttons then cancel
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_travel_app_not_downloaded));
        builder.setMessage(getString(R.string.message_travel_app_not_downloaded));
        builder.setCancelable(false);

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.melrodex.travelhappay")));
                        dialog.cancel();

                    }
                });
        try {
            // Any exception thrown by show is swallowed, so no dialog appears in that case.
            builder.show();
        } catch (Exception e) {

        }
    }

    @Override
    public void onDialogShow(AlertDialog dialog, View contentView, int requestCode) {
        // Code 16 is the modify-reason dialog. Replacing the positive button's click listener
        // stops AlertDialog from closing on its own, so an empty reason keeps the dialog open with
        // an error. A non-empty reason closes it and sends the update with flag "1", using the
        // travelConfig collected by the save that opened it.
        if (requestCode == 16) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextInputLayout textInputLayout = (TextInputLayout) contentView.findViewById(R.id.til);
                    TextInputEditText editText = (TextInputEditText) contentView.findViewById(R.id.edit_text);
                    if (editText.getText().toString().isEmpty()) {
                        textInputLayout.setError(getString(R.string.error_field_required));
                    } else {
                        dialog.dismiss();
                        travelRequest.setTravel_config(travelConfig);
                        new SetTravelRequest(CreateTRActivity.this, 16, trfId, travelRequest.getTr_id(), travelRequest.getTravel_config(), "1", false, editText.getText().toString());
                    }

                }
            });
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else if (requestCode == 131) {
            // Code 131 lists policy messages. policyJson is an array of objects, and only the
            // first key of each is read. Its value maps policy types to objects that hold msg and
            // notification. Each type adds one row, and notification "B" adds the block icon.
            // Parse errors leave the list partly filled.
            LinearLayout viewPolicyLayout = (LinearLayout) contentView.findViewById(R.id.view_policy_layout);
            viewPolicyLayout.removeAllViews();
            try {
                JSONArray policyJsonArray = new JSONArray(policyJson);
                for (int i = 0; i < policyJsonArray.length(); i++) {
                    JSONObject policyObject = policyJsonArray.getJSONObject(i);
                    JSONObject objectObject = policyObject.getJSONObject(policyObject.keys().next());
                    Iterator<String> iter = objectObject.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        JSONObject policyTypeMessageObject = objectObject.getJSONObject(key);
                        String message = policyTypeMessageObject.getString("msg");
                        String notification = policyTypeMessageObject.getString("notification");
                        View view = getLayoutInflater().inflate(R.layout.aa_item_policy_message, null);
                        TextView txtMessage = view.findViewById(R.id.text);
                        txtMessage.setText(message);
                        if (notification.equals("B")) {
                            txtMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aa_icon_policy_hard_block_16, 0, 0, 0);
                        }
                        viewPolicyLayout.addView(view);
                    }
                }
            } catch (Exception e) {

            }
            // The policy dialog can also be closed by tapping outside it.
            dialog.setCanceledOnTouchOutside(true);
        }
    }


    @Override
    public void onFilterChanged(String date, int id, int idToTag, boolean isFrom) {

        SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yyyy");
        String dateToTag = "";
        String value = "";
        Date tagDate = null;
        Date date1 = null;
        if (isFrom) {
            // Only a From pick reads the current To text, which is already in yyyy-MM-dd form.
            value = ((TextInputEditText) customFieldsLayout.findViewById(idToTag)).getText().toString();
        }
        try {
            date1 = dt.parse(date);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            if (value != null && !value.isEmpty()) {
                tagDate = sdf.parse(value);
            }
            // If parsing fails, dateToTag stays "" and the edited box is cleared.
            dateToTag = sdf.format(date1);
        } catch (Exception e) {

        }
        ((TextInputEditText) customFieldsLayout.findViewById(id)).setText(dateToTag);

        try {
            JSONObject jSDrg = new JSONObject();
            if (isFrom) {
                if (tagDate != null) {
                    if (date1.after(tagDate)) {
                        ((TextInputEditText) customFieldsLayout.findViewById(idToTag)).setText(dateToTag);
                    }
                }
                jSDrg.put("config_id", String.valueOf(id));

            } else {
                jSDrg.put("config_id", String.valueOf(idToTag));
            }
            boolean isFound = false;
            JSONObject tagInnerValues = new JSONObject();
            JSONObject jsonDrg = null;
            TextInputEditText currentEditText = null;
            if (isFrom) {
                currentEditText = customFieldsLayout.findViewById(id);
            } else {
                currentEditText = customFieldsLayout.findViewById(idToTag);
            }
            // An existing tag is updated in place only when its config_id matches. Otherwise a new
            // {config_id, values} object replaces it.
            if (currentEditText.getTag() != null) {
                jsonDrg = (JSONObject) currentEditText.getTag();
                if (jsonDrg.getString("config_id").equals(jSDrg.getString("config_id"))) {
                    isFound = true;
                    if (jsonDrg.has("values")) {
                        try {
                            tagInnerValues = jsonDrg.getJSONObject("values");

                        } catch (Exception e) {
                            // A prefilled tag may hold "values" as a JSON string instead of an
                            // object. The fallback parses that string so from and to can be merged
                            // into it.
                            tagInnerValues = new JSONObject(jsonDrg.getString("values"));
                        }
                    } else {
                        tagInnerValues = new JSONObject();
                    }
                    if (isFrom) {
                        if (tagDate != null) {
                            if (date1.after(tagDate)) {
                                tagInnerValues.put("to", dateToTag);
                            }
                        }
                        tagInnerValues.put("from", dateToTag);
                    } else {
                        tagInnerValues.put("to", dateToTag);
                    }

                }
            }


            // With no matching tag, a new values object holds only the ends set by this pick. A To
            // pick on a fresh range therefore stores just "to".
            if (!isFound) {
                tagInnerValues = new JSONObject();
                if (isFrom) {
                    if (tagDate != null) {
                        if (date1.after(tagDate)) {
                            tagInnerValues.put("to", dateToTag);
                        }
                    }
                    tagInnerValues.put("from", dateToTag);
                } else {
                    tagInnerValues.put("to", dateToTag);
                }
                jSDrg.put("values", tagInnerValues);
                currentEditText.setTag(jSDrg);
            } else {
                jsonDrg.put("values", tagInnerValues);
                currentEditText.setTag(jsonDrg);
            }


        } catch (JSONException e) {

        }


    }

    @Override
    public void onTagAdded(String date, int id) {
        SimpleDateFormat dt = new SimpleDateFormat("HH:mm");
        SimpleDateFormat sdf = null;
        String dateToTag = null;
        try {
            Date date1 = dt.parse(date);
            sdf = new SimpleDateFormat("HH:mm:ss");
            dateToTag = sdf.format(date1);
        } catch (ParseException e) {

        }
        ((TextInputEditText) customFieldsLayout.findViewById(id)).setText(dateToTag);
        try {
            JSONObject jSTime = new JSONObject();
            jSTime.put("config_id", String.valueOf(id));
            jSTime.put("values", dateToTag);
            customFieldsLayout.findViewById(id).setTag(jSTime);
        } catch (JSONException e) {

        }
    }

    @Override
    public void onTagRemoved(String date, int id) {
        SimpleDateFormat dt1 = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sb = new SimpleDateFormat("yyyy-MM-dd");
        String dateToTag1 = "";
        try {
            Date date11 = dt1.parse(date);
            dateToTag1 = sb.format(date11);
        } catch (ParseException e) {

        }
        ((TextInputEditText) customFieldsLayout.findViewById(id)).setText(dateToTag1);
        try {
            JSONObject jSDate = new JSONObject();
            jSDate.put("config_id", String.valueOf(id));
            jSDate.put("values", dateToTag1);
            customFieldsLayout.findViewById(id).setTag(jSDate);
        } catch (JSONException e) {

        }
    }

    @Override
    public void onTagUpdated(String date, int id, String val) {
        SimpleDateFormat dt1 = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sb = new SimpleDateFormat("yyyy-MM-dd");
        String dateToTag1 = "";
        try {
            Date date11 = dt1.parse(date);
            dateToTag1 = sb.format(date11);
        } catch (ParseException e) {

        }
        ((TextInputEditText) customFieldsLayout.findViewById(id)).setText(dateToTag1);
        try {
            JSONObject jSDate = new JSONObject();
            jSDate.put("config_id", String.valueOf(id));
            jSDate.put("values", dateToTag1);
            customFieldsLayout.findViewById(id).setTag(jSDate);
        } catch (JSONException e) {

        }
    }

    public void populateFields(ArrayList<TRFConfigFieldModel> trfConfigFieldModels, LinearLayout ll_add, String headerId) {
        // Clears ll_add and adds one row per field model, with the layout chosen by value type.
        // Each input takes the config id as its view id, so later lookups by id work. Rows whose
        // status is not "0" stay hidden unless the saved trip has a non-empty value for them.
        // Saved values are filled in when travelRequest is set.
        ll_add.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (final TRFConfigFieldModel trfConfigFieldModel : trfConfigFieldModels) {
            if (trfConfigFieldModel.getValueType().toLowerCase().equals("string")) {
                final View view = inflater.inflate(R.layout.edittext_tr, null);
                // Most rows are set up and attached inside runOnUiThread. That runs at once on the
                // UI thread and is posted from any other thread, so the row reaches ll_add only
                // from that runnable.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        EditText editText = (EditText) view.findViewById(R.id.edit_text);
                        // The view id becomes the config id. validateAndCollect and
                        // collectFieldValues read it back as config_id, so two fields with the
                        // same id would clash.
                        editText.setId(Integer.valueOf(trfConfigFieldModel.getId()));
                        TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.til);
                        ImageView image = (ImageView) view.findViewById(R.id.policy);
                        image.setVisibility(View.INVISIBLE);
                        // A trailing "*" marks a mandatory field; for example, name "Purpose"
                        // shows as "Purpose*".
                        textInputLayout.setHint(trfConfigFieldModel.getName() + (trfConfigFieldModel.isMandate() ? "*" : ""));
                        if (travelRequest != null) {
                            // In modify mode, a field whose id appears as a tec_id in contextMap
                            // is not prefilled. It is only hidden when its status is not "0".
                            if (isModify && matchesTecId(trfConfigFieldModel.getId())) {
                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                    view.setVisibility(View.GONE);
                                }
                            } else {
                                try {
                                    if (travelRequest.getTravel_config() != null) {
                                        // The saved entries are scanned in order. Each entry
                                        // before the match hides a non-"0" status row, and the
                                        // match itself fills the text and decides visibility
                                        // before the loop breaks.
                                        for (int i = 0; i < travelRequest.getTravel_config().length(); i++) {
                                            JSONObject object = travelRequest.getTravel_config().getJSONObject(i);
                                            if (trfConfigFieldModel.getId().equals(object.getString("config_id"))) {
                                                boolean skip = false;
                                                editText.setText(object.getString("values"));
                                                // setText has just fired the watcher and set
                                                // valueChanged. The delayed reset clears it one
                                                // second later, so a prefilled value does not count
                                                // as an edit.
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        valueChanged = false;
                                                    }
                                                }, 1000);
                                                if (object.has("policy_json")) {
                                                    image.setVisibility(View.VISIBLE);
                                                    image.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            try {
                                                                policyJson = object.getString("policy_json");
                                                                showPolicyDialog();
                                                            } catch (JSONException e) {

                                                            }
                                                        }
                                                    });

                                                } else {
                                                    image.setVisibility(View.INVISIBLE);
                                                }
                                                // A non-"0" status field is kept only when its saved
                                                // value is present and non-empty. Otherwise it stays
                                                // hidden.
                                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                                    String text = CommonUtils.jsonStringOrNull(object, "values");
                                                    if (text == null) {
                                                        view.setVisibility(View.GONE);
                                                        skip = true;
                                                    } else if (text.equalsIgnoreCase("")) {
                                                        view.setVisibility(View.GONE);
                                                        skip = true;
                                                    }
                                                }
                                                if (!skip) {
                                                    view.setVisibility(View.VISIBLE);
                                                }
                                                break;
                                            } else {
                                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                                    view.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {

                                }
                            }
                        } else {
                            // A new request has nothing to prefill, so any non-"0" status field
                            // starts hidden.
                            if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                view.setVisibility(View.GONE);
                            }
                        }


                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                valueChanged = true;
                            }
                        });

                        // Editing is disabled for submitted requests, so the text watcher can no
                        // longer set valueChanged from input.
                        editText.setEnabled(!isSubmitted);
                        ll_add.addView(view);
                    }
                });
            } else if (trfConfigFieldModel.getValueType().equalsIgnoreCase("country")) {
                // A country row shares the city layout. Its saved "values" may be an object or a
                // JSON string, so name and tag are read either way. Tapping it opens the picker
                // with type 2, and the result returns as request 903.
                final View view = inflater.inflate(R.layout.autocomplete_edit_text_tr_new, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EditText editText = (EditText) view.findViewById(R.id.edit_city);
                        editText.setId(Integer.valueOf(trfConfigFieldModel.getId()));
                        TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.til_city);
                        ImageView image = (ImageView) view.findViewById(R.id.policy);
                        image.setVisibility(View.INVISIBLE);

                        textInputLayout.setHint(trfConfigFieldModel.getName() + (trfConfigFieldModel.isMandate() ? "*" : ""));
                        if (travelRequest != null) {
                            if (isModify && matchesTecId(trfConfigFieldModel.getId())) {
                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                    view.setVisibility(View.GONE);
                                }
                            } else {
                                try {
                                    if (travelRequest.getTravel_config() != null) {
                                        for (int i = 0; i < travelRequest.getTravel_config().length(); i++) {
                                            JSONObject object = travelRequest.getTravel_config().getJSONObject(i);
                                            if (trfConfigFieldModel.getId().equals(object.getString("config_id"))) {
                                                boolean skip = false;
                                                if (object.has("policy_json")) {
                                                    image.setVisibility(View.VISIBLE);
                                                    image.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            try {
                                                                policyJson = object.getString("policy_json");
                                                                showPolicyDialog();
                                                            } catch (JSONException e) {

                                                            }
                                                        }
                                                    });
                                                } else {
                                                    image.setVisibility(View.INVISIBLE);
                                                }
                                                try {
                                                    editText.setText(object.getJSONObject("values").getString("name"));
                                                } catch (JSONException e) {
                                                    editText.setText(new JSONObject(object.getString("values")).getString("name"));
                                                }
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        valueChanged = false;
                                                    }
                                                }, 1000);
                                                // The tag mirrors the picker result shape
                                                // {config_id, values:{...}}. That lets
                                                // validateAndCollect send an unchanged prefilled
                                                // country without a new pick.
                                                try {
                                                    JSONObject vObject = new JSONObject();
                                                    vObject.put("config_id", trfConfigFieldModel.getId());
                                                    try {
                                                        vObject.put("values", object.getJSONObject("values"));
                                                    } catch (JSONException e) {
                                                        vObject.put("values", new JSONObject(object.getString("values")));
                                                    }
                                                    editText.setTag(vObject);
                                                } catch (Exception e) {

                                                }
                                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                                    String text = CommonUtils.jsonStringOrNull(object, "values");
                                                    if (text == null) {
                                                        view.setVisibility(View.GONE);
                                                        skip = true;
                                                    } else if (text.equalsIgnoreCase("") || text.equalsIgnoreCase("{}")) {
                                                        view.setVisibility(View.GONE);
                                                        skip = true;
                                                    }
                                                }
                                                if (!skip) {
                                                    view.setVisibility(View.VISIBLE);
                                                }
                                                break;
                                            } else {
                                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                                    view.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {

                                }
                            }
                        } else {
                            if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        // selectedCityField is set before the picker starts, so the 903 result is
                        // written into this input. Hiding the keyboard first keeps it from staying
                        // over the picker.
                        editText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectedCityField = editText;
                                CommonUtils.hideKeyboard(CreateTRActivity.this, saveButton);
                                Intent intent = new Intent(CreateTRActivity.this, SelectCityCountryTrActivity.class);
                                intent.putExtra("id", Integer.valueOf(trfConfigFieldModel.getId()));
                                intent.putExtra("type", 2);
                                startActivityForResult(intent, 903);
                            }
                        });
                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Clearing the text drops the tag. Afterwards the field counts as
                                // empty, or as typed-but-not-picked until a new pick arrives.
                                if (s.toString().isEmpty()) {
                                    editText.setTag(null);
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                valueChanged = true;
                            }
                        });
                        editText.setEnabled(!isSubmitted);
                        ll_add.addView(view);
                    }
                });
            } else if (trfConfigFieldModel.getValueType().equalsIgnoreCase("city") || trfConfigFieldModel.getValueType().equalsIgnoreCase("tocity") || trfConfigFieldModel.getValueType().equalsIgnoreCase("fromcity")) {
                // City, tocity and fromcity rows work like the country row. They differ in the
                // picker type and direction they pass, and in the watcher that also drops the tag
                // when the text no longer equals the tag's "values".
                final View view = inflater.inflate(R.layout.autocomplete_edit_text_tr_new, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EditText editText = (EditText) view.findViewById(R.id.edit_city);
                        editText.setId(Integer.valueOf(trfConfigFieldModel.getId()));
                        TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.til_city);
                        ImageView image = (ImageView) view.findViewById(R.id.policy);
                        image.setVisibility(View.INVISIBLE);
                        textInputLayout.setHint(trfConfigFieldModel.getName() + (trfConfigFieldModel.isMandate() ? "*" : ""));
                        if (travelRequest != null) {
                            if (isModify && matchesTecId(trfConfigFieldModel.getId())) {
                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                    view.setVisibility(View.GONE);
                                }
                            } else {
                                try {
                                    if (travelRequest.getTravel_config() != null) {
                                        for (int i = 0; i < travelRequest.getTravel_config().length(); i++) {
                                            JSONObject object = travelRequest.getTravel_config().getJSONObject(i);
                                            if (trfConfigFieldModel.getId().equals(object.getString("config_id"))) {
                                                boolean skip = false;
                                                if (object.has("policy_json")) {
                                                    image.setVisibility(View.VISIBLE);
                                                    image.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            try {
                                                                policyJson = object.getString("policy_json");
                                                                showPolicyDialog();
                                                            } catch (JSONException e) {

                                                            }
                                                        }
                                                    });
                                                } else {
                                                    image.setVisibility(View.INVISIBLE);
                                                }
                                                try {
                                                    editText.setText(object.getJSONObject("values").getString("name"));
                                                } catch (JSONException e) {
                                                    editText.setText(new JSONObject(object.getString("values")).getString("name"));
                                                }
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        valueChanged = false;
                                                    }
                                                }, 1000);
                                                // The fallback branch puts only "values", so a tag
                                                // built after a failed object read carries no
                                                // config_id. Such a tag is then skipped for optional
                                                // fields in validateAndCollect.
                                                JSONObject vObject = new JSONObject();
                                                try {
                                                    vObject.put("config_id", trfConfigFieldModel.getId());
                                                    vObject.put("values", object.getJSONObject("values"));
                                                } catch (Exception e) {
                                                    vObject.put("values", new JSONObject(object.getString("values")));
                                                }
                                                editText.setTag(vObject);
                                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                                    String text = CommonUtils.jsonStringOrNull(object, "values");
                                                    if (text == null) {
                                                        view.setVisibility(View.GONE);
                                                        skip = true;
                                                    } else if (text.equalsIgnoreCase("") || text.equalsIgnoreCase("{}")) {
                                                        view.setVisibility(View.GONE);
                                                        skip = true;
                                                    }
                                                }
                                                if (!skip) {
                                                    view.setVisibility(View.VISIBLE);
                                                }
                                                break;
                                            } else {
                                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                                    view.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {

                                }
                            }
                        } else {
                            if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        editText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectedCityField = editText;
                                CommonUtils.hideKeyboard(CreateTRActivity.this, saveButton);
                                Intent intent = new Intent(CreateTRActivity.this, SelectCityCountryTrActivity.class);
                                intent.putExtra("id", Integer.valueOf(trfConfigFieldModel.getId()));
                                // Type 1 is sent for "city" and 0 for tocity and fromcity, and the
                                // raw value type goes along as "direction".
                                intent.putExtra("type", trfConfigFieldModel.getValueType().equalsIgnoreCase("city")?1:0);
                                intent.putExtra("direction", trfConfigFieldModel.getValueType());
                                startActivityForResult(intent, 903);
                            }
                        });
                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                if (s.toString().isEmpty()) {
                                    editText.setTag(null);

                                } else {
                                   // A tag whose "values" string differs from the current text is
                                   // dropped. For a picked city, "values" is an object, so the
                                   // comparison uses its string form.
                                   try
                                   {
                                       if(editText.getTag()!=null)
                                       {
                                           JSONObject object=(JSONObject)editText.getTag();
                                           if(!s.toString().equals(object.getString("values")))
                                           {
                                               editText.setTag(null);
                                           }
                                       }
                                   }catch (Exception e){

                                   }
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                valueChanged = true;
                            }
                        });
                        editText.setEnabled(!isSubmitted);
                        ll_add.addView(view);
                    }
                });
            } else if (trfConfigFieldModel.getValueType().toLowerCase().equals("number")) {
                // A number field uses the plain text layout with numeric input, and is prefilled
                // and checked just like a string field.
                final View view = inflater.inflate(R.layout.edittext_tr, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EditText editText = (EditText) view.findViewById(R.id.edit_text);
                        editText.setId(Integer.valueOf(trfConfigFieldModel.getId()));
                        TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.til);
                        ImageView image = (ImageView) view.findViewById(R.id.policy);
                        image.setVisibility(View.INVISIBLE);
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        textInputLayout.setHint(trfConfigFieldModel.getName() + (trfConfigFieldModel.isMandate() ? "*" : ""));
                        if (travelRequest != null) {
                            if (isModify && matchesTecId(trfConfigFieldModel.getId())) {
                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                    view.setVisibility(View.GONE);
                                }
                            } else {
                                try {
                                    if (travelRequest.getTravel_config() != null) {
                                        for (int i = 0; i < travelRequest.getTravel_config().length(); i++) {
                                            JSONObject object = travelRequest.getTravel_config().getJSONObject(i);
                                            if (trfConfigFieldModel.getId().equals(object.getString("config_id"))) {
                                                boolean skip = false;
                                                if (object.has("policy_json")) {
                                                    image.setVisibility(View.VISIBLE);
                                                    image.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            try {
                                                                policyJson = object.getString("policy_json");
                                                                showPolicyDialog();
                                                            } catch (JSONException e) {

                                                            }
                                                        }
                                                    });
                                                } else {
                                                    image.setVisibility(View.INVISIBLE);
                                                }
                                                editText.setText(object.getString("values"));
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        valueChanged = false;
                                                    }
                                                }, 1000);
                                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                                    String text = CommonUtils.jsonStringOrNull(object, "values");
                                                    if (text == null) {
                                                        view.setVisibility(View.GONE);
                                                        skip = true;
                                                    } else if (text.equalsIgnoreCase("")) {
                                                        view.setVisibility(View.GONE);
                                                        skip = true;
                                                    }
                                                }
                                                if (!skip) {
                                                    view.setVisibility(View.VISIBLE);
                                                }
                                                break;
                                            } else {
                                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                                    view.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {

                                }
                            }
                        } else {
                            if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        editText.setEnabled(!isSubmitted);
                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                valueChanged = true;
                            }
                        });

                        ll_add.addView(view);
                    }
                });

            } else if (trfConfigFieldModel.getValueType().toLowerCase().equals("money")) {
                // A money row is set up mostly by CurrencyCallback, which receives the currency
                // lists, the amount and picker views, the trip and the row. Here only the hints,
                // the enabled state and the change watcher on the amount are set.
                final View view = inflater.inflate(R.layout.layout_money, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ArrayList<CurrencyModel> currencyModels = new ArrayList<>();
                        ArrayList<String> list = new ArrayList<>();
                        ImageView image = (ImageView) view.findViewById(R.id.policy);
                        image.setVisibility(View.INVISIBLE);
                        TextInputEditText editText = (TextInputEditText) view.findViewById(R.id.edit_amount);
                        // DecimalDigitsFilter is given the arguments 8 and 2, which limit how the
                        // amount may be typed.
                        editText.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 2)});

                        TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.til_amount);
                        TextInputEditText spinner = (TextInputEditText) view.findViewById(R.id.edit_currency);
                        TextInputLayout til_tax1 = (TextInputLayout) view.findViewById(R.id.til_currency);
                        textInputLayout.setHint(getResources().getString(R.string.hint_enter_amount) + (trfConfigFieldModel.isMandate() ? "*" : ""));
                        til_tax1.setHint(trfConfigFieldModel.getName() + (!trfConfigFieldModel.isMandate() ? "" : "*"));
                        editText.setEnabled(!isSubmitted);
                        // -1 marks "no currency chosen" for validateAndCollect and
                        // setDropdownValue. The til_currency layout takes the field id, so
                        // setDropdownValue can find this row by id.
                        spinner.setTag(-1);
                        til_tax1.setId(Integer.parseInt(trfConfigFieldModel.getId()));
                        CurrencyCallback currencyCallback = new CurrencyCallback(CreateTRActivity.this, 138, currencyModels, list, travelRequest, image, editText, spinner, trfConfigFieldModel, view);
                        spinner.setEnabled(!isSubmitted);
                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                valueChanged = true;
                            }
                        });
                        ll_add.addView(view);
                    }
                });
            } else if (trfConfigFieldModel.getValueType().toLowerCase().equals("dropdown")) {
                // Unlike the other types, the dropdown row is built on the calling thread; only
                // the valueChanged timer and the final addView go through runOnUiThread. The
                // option names are filled in later by DropdownOptionsThread.
                final View view = inflater.inflate(R.layout.layout_trf_configs, null);
                ArrayList<String> inflatedItems = new ArrayList<>();

                TextInputLayout til_spinner = (TextInputLayout) view.findViewById(R.id.til_spinner);
                ImageView image = (ImageView) view.findViewById(R.id.policy);
                image.setVisibility(View.INVISIBLE);
                til_spinner.setHint(trfConfigFieldModel.getName() + (trfConfigFieldModel.isMandate() ? "*" : ""));
                final TextInputEditText text = (TextInputEditText) view.findViewById(R.id.spinner);
                // -1 means no option chosen. The layout takes the field id as its view id, and the
                // row LinearLayout keeps the field model as its tag, which setDropdownValue reads
                // back.
                text.setTag(-1);
                til_spinner.setId(Integer.parseInt(trfConfigFieldModel.getId()));
                ((LinearLayout) til_spinner.getParent()).setTag(trfConfigFieldModel);
                // The picker gets the option names, the current position (-1 when none), the
                // current text and the field id, and returns as request 901. Opening the picker
                // already sets valueChanged, even if the choice is cancelled.
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CreateTRActivity.this, AASelectItemActivity.class);
                        intent.putStringArrayListExtra("list", inflatedItems);
                        intent.putExtra("position", (int) text.getTag());
                        intent.putExtra("value", text.getText().toString());
                        intent.putExtra("id", Integer.parseInt(trfConfigFieldModel.getId()));
                        startActivityForResult(intent, 901);
                        valueChanged = true;
                    }
                });
                // This scan has no break. Every saved entry decides visibility in turn: a match
                // shows the row unless its value is null, "" or "{}", and a non-match hides a row
                // whose status is not "0".
                if (travelRequest != null && (!isModify || !matchesTecId(trfConfigFieldModel.getId()))) {
                    try {
                        for (int i = 0; i < travelRequest.getTravel_config().length(); i++) {
                            JSONObject object = travelRequest.getTravel_config().getJSONObject(i);
                            if (trfConfigFieldModel.getId().equals(object.getString("config_id"))) {
                                boolean skip = false;
                                if (object.has("policy_json")) {
                                    image.setVisibility(View.VISIBLE);
                                    image.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                policyJson = object.getString("policy_json");
                                                showPolicyDialog();
                                            } catch (JSONException e) {

                                            }
                                        }
                                    });
                                } else {
                                    image.setVisibility(View.INVISIBLE);
                                }
                                final String values = CommonUtils.jsonStringOrNull(object, "values");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                valueChanged = false;
                                            }
                                        }, 1000);
                                    }
                                });

                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                    if (values == null) {
                                        view.setVisibility(View.GONE);
                                        skip = true;
                                    } else if (values.equalsIgnoreCase("")) {
                                        view.setVisibility(View.GONE);
                                        skip = true;
                                    } else if (values.equalsIgnoreCase("{}")) {
                                        view.setVisibility(View.GONE);
                                        skip = true;
                                    }
                                }
                                if (!skip) {
                                    view.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                    view.setVisibility(View.GONE);
                                }
                            }

                        }
                    } catch (Exception e) {

                    }

                } else {
                    if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                        view.setVisibility(View.GONE);
                    }
                }
                // One thread per dropdown resolves the option names and the preselected option off
                // the UI thread. It then calls setDropdownValue back on the UI thread.
                Thread thread = new CreateTRActivity.DropdownOptionsThread(this, trfConfigFieldModel, inflatedItems, text, til_spinner, view);
                thread.start();
                text.setEnabled(!isSubmitted);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ll_add.addView(view);
                    }
                });
            } else if (trfConfigFieldModel.getValueType().equalsIgnoreCase("TIME")) {
                // TIME rows show a prefilled "values" string as text and keep {config_id, values}
                // as the tag. Tapping opens TimePickerFragment, whose pick arrives in onTagAdded
                // with this id.
                final View view = inflater.inflate(R.layout.layout_time_tr, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextInputLayout til_date = (TextInputLayout) view.findViewById(R.id.til_date);
                        TextInputEditText editText = (TextInputEditText) view.findViewById(R.id.edit_date);
                        ImageView image = (ImageView) view.findViewById(R.id.policy);
                        image.setVisibility(View.INVISIBLE);
                        final int id = Integer.valueOf(trfConfigFieldModel.getId());
                        editText.setId(id);

                        if (travelRequest != null) {
                            if (isModify && matchesTecId(trfConfigFieldModel.getId())) {
                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                    view.setVisibility(View.GONE);
                                }
                            } else {
                                try {
                                    if (travelRequest.getTravel_config() != null) {
                                        for (int i = 0; i < travelRequest.getTravel_config().length(); i++) {
                                            JSONObject object = travelRequest.getTravel_config().getJSONObject(i);
                                            if (trfConfigFieldModel.getId().equals(object.getString("config_id"))) {
                                                boolean skip = false;
                                                if (object.has("policy_json")) {
                                                    image.setVisibility(View.VISIBLE);
                                                    image.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            try {
                                                                policyJson = object.getString("policy_json");
                                                                showPolicyDialog();
                                                            } catch (JSONException e) {

                                                            }
                                                        }
                                                    });
                                                } else {
                                                    image.setVisibility(View.INVISIBLE);
                                                }
                                                editText.setText(object.getString("values"));
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        valueChanged = false;
                                                    }
                                                }, 1000);
                                                // The prefill tag mirrors what the time picker
                                                // stores, so an unchanged saved time is sent again
                                                // as it was.
                                                try {
                                                    JSONObject vObject = new JSONObject();
                                                    vObject.put("config_id", trfConfigFieldModel.getId());
                                                    vObject.put("values", object.getString("values"));
                                                    editText.setTag(vObject);
                                                } catch (Exception e) {

                                                }
                                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                                    String text = CommonUtils.jsonStringOrNull(object, "values");
                                                    if (text == null) {
                                                        view.setVisibility(View.GONE);
                                                        skip = true;
                                                    } else if (text.equalsIgnoreCase("")) {
                                                        view.setVisibility(View.GONE);
                                                        skip = true;
                                                    }
                                                }
                                                if (!skip) {
                                                    view.setVisibility(View.VISIBLE);
                                                }
                                                break;
                                            } else {
                                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                                    view.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {

                                }
                            }
                        } else {
                            if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        til_date.setHint(trfConfigFieldModel.getName() + (trfConfigFieldModel.isMandate() ? "*" : ""));
                        editText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showTimePickerFragment(id);

                            }
                        });

                        editText.setEnabled(!isSubmitted);
                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                valueChanged = true;
                            }
                        });


                        ll_add.addView(view);
                    }
                });

            } else if (trfConfigFieldModel.getValueType().equalsIgnoreCase("date")) {
                // Date rows follow the same pattern as TIME rows. The picker honours
                // backDateConfig, and onTagRemoved or onTagUpdated stores the pick.
                final View view = inflater.inflate(R.layout.layout_date_tr, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextInputLayout til_date = (TextInputLayout) view.findViewById(R.id.til_date);
                        TextInputEditText editText = (TextInputEditText) view.findViewById(R.id.edit_date);
                        ImageView image = (ImageView) view.findViewById(R.id.policy);
                        image.setVisibility(View.INVISIBLE);
                        final int id = Integer.valueOf(trfConfigFieldModel.getId());
                        editText.setId(id);

                        if (travelRequest != null) {
                            if (isModify && matchesTecId(trfConfigFieldModel.getId())) {
                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                    view.setVisibility(View.GONE);
                                }
                            } else {
                                try {
                                    if (travelRequest.getTravel_config() != null) {
                                        for (int i = 0; i < travelRequest.getTravel_config().length(); i++) {
                                            JSONObject object = travelRequest.getTravel_config().getJSONObject(i);
                                            if (trfConfigFieldModel.getId().equals(object.getString("config_id"))) {
                                                boolean skip = false;
                                                if (object.has("policy_json")) {
                                                    image.setVisibility(View.VISIBLE);
                                                    image.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            try {
                                                                policyJson = object.getString("policy_json");
                                                                showPolicyDialog();
                                                            } catch (JSONException e) {

                                                            }
                                                        }
                                                    });
                                                } else {
                                                    image.setVisibility(View.INVISIBLE);
                                                }
                                                editText.setText(object.getString("values"));
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        valueChanged = false;
                                                    }
                                                }, 1000);
                                                try {
                                                    JSONObject vObject = new JSONObject();
                                                    vObject.put("config_id", trfConfigFieldModel.getId());
                                                    vObject.put("values", object.getString("values"));
                                                    editText.setTag(vObject);
                                                } catch (Exception e) {

                                                }
                                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                                    String text = CommonUtils.jsonStringOrNull(object, "values");
                                                    if (text == null) {
                                                        view.setVisibility(View.GONE);
                                                        skip = true;
                                                    } else if (text.equalsIgnoreCase("")) {
                                                        view.setVisibility(View.GONE);
                                                        skip = true;
                                                    }
                                                }
                                                if (!skip) {
                                                    view.setVisibility(View.VISIBLE);
                                                }
                                                break;
                                            } else {
                                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                                    view.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {

                                }
                            }
                        } else {
                            if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        til_date.setHint(trfConfigFieldModel.getName() + (trfConfigFieldModel.isMandate() ? "*" : ""));
                        editText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDatePicker(id);

                            }
                        });

                        editText.setEnabled(!isSubmitted);
                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                valueChanged = true;
                            }
                        });


                        ll_add.addView(view);
                    }
                });

            } else if (trfConfigFieldModel.getValueType().equalsIgnoreCase("FROMDATE")) {
                // FROMDATE and TODATE rows are set up by their own runnables, which receive the
                // row, the model and the container to attach to.
                final View view = inflater.inflate(R.layout.layout_date_tr, null);
                Runnable runnable = new FromDateFieldRunnable(this, view, trfConfigFieldModel, ll_add);
                runOnUiThread(runnable);

            } else if (trfConfigFieldModel.getValueType().equalsIgnoreCase("TODATE")) {
                final View view = inflater.inflate(R.layout.layout_date_tr, null);
                Runnable runnable = new ToDateFieldRunnable(this, view, trfConfigFieldModel, ll_add);
                runOnUiThread(runnable);

            } else if (trfConfigFieldModel.getValueType().equalsIgnoreCase("DATERANGE")) {
                // A DATERANGE row has two inputs. The From box takes the field id, and the To box
                // takes its layout id plus the field id. For example, with field id 50, From is 50
                // and To is the edit_to id + 50.
                final View view = inflater.inflate(R.layout.date_range, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        TextInputLayout textInputLayoutFromDate = (TextInputLayout) view.findViewById(R.id.til_from);
                        TextInputEditText editTextFromDate = (TextInputEditText) view.findViewById(R.id.edit_from);
                        ImageView image = (ImageView) view.findViewById(R.id.policy);
                        image.setVisibility(View.INVISIBLE);
                        TextInputLayout textInputLayoutToDate = (TextInputLayout) view.findViewById(R.id.til_to);
                        TextInputEditText editTextToDate = (TextInputEditText) view.findViewById(R.id.edit_to);
                        final int fromId = Integer.valueOf(trfConfigFieldModel.getId());
                        editTextFromDate.setId(fromId);
                        editTextToDate.setId(editTextToDate.getId() + fromId);
                        if (travelRequest != null) {
                            if (isModify && matchesTecId(trfConfigFieldModel.getId())) {
                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                    view.setVisibility(View.GONE);
                                }
                            } else {
                                try {
                                    if (travelRequest.getTravel_config() != null) {
                                        for (int i = 0; i < travelRequest.getTravel_config().length(); i++) {
                                            JSONObject object = travelRequest.getTravel_config().getJSONObject(i);
                                            if (trfConfigFieldModel.getId().equals(object.getString("config_id"))) {
                                                boolean skip = false;
                                                if (object.has("policy_json")) {
                                                    image.setVisibility(View.VISIBLE);
                                                    image.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            try {
                                                                policyJson = object.getString("policy_json");
                                                                showPolicyDialog();
                                                            } catch (JSONException e) {

                                                            }
                                                        }
                                                    });
                                                } else {
                                                    image.setVisibility(View.INVISIBLE);
                                                }
                                                // The saved "values" is parsed as a JSON string
                                                // holding optional "from" and "to" dates that fill
                                                // the two boxes.
                                                JSONObject body = new JSONObject(object.getString("values"));
                                                if (body.has("from")) {
                                                    editTextFromDate.setText(body.getString("from"));
                                                }
                                                if (body.has("to")) {
                                                    editTextToDate.setText(body.getString("to"));
                                                }
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        valueChanged = false;
                                                    }
                                                }, 1000);
                                                // The range tag sits on the From box, matching where
                                                // onFilterChanged and validateAndCollect look for
                                                // it. When "values" is a string, it is stored as
                                                // that string.
                                                JSONObject vObject = new JSONObject();
                                                try {
                                                    vObject.put("config_id", trfConfigFieldModel.getId());
                                                    vObject.put("values", object.getJSONObject("values"));
                                                    editTextFromDate.setTag(vObject);
                                                } catch (Exception e) {
                                                    vObject.put("values", object.getString("values"));
                                                    editTextFromDate.setTag(vObject);
                                                }
                                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                                    String text = CommonUtils.jsonStringOrNull(object, "values");
                                                    if (text == null) {
                                                        view.setVisibility(View.GONE);
                                                        skip = true;
                                                    } else if (text.equalsIgnoreCase("") || text.equalsIgnoreCase("{}")) {
                                                        view.setVisibility(View.GONE);
                                                        skip = true;
                                                    }
                                                }
                                                if (!skip) {
                                                    view.setVisibility(View.VISIBLE);
                                                }
                                                break;
                                            } else {
                                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                                    view.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {

                                }
                            }
                        } else {
                            if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        textInputLayoutFromDate.setHint("From " + trfConfigFieldModel.getName() + (trfConfigFieldModel.isMandate() ? "*" : ""));
                        editTextFromDate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each box passes its own id, the partner's id and whether it is
                                // the From end. onFilterChanged then gets back the edited box as
                                // id and the partner as idToTag.
                                showDateRangePicker(fromId, editTextToDate.getId(), true);

                            }
                        });

                        textInputLayoutToDate.setHint("To " + trfConfigFieldModel.getName() + (trfConfigFieldModel.isMandate() ? "*" : ""));
                        editTextToDate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDateRangePicker(editTextToDate.getId(), fromId, false);

                            }
                        });
                        editTextFromDate.setEnabled(!isSubmitted);
                        editTextToDate.setEnabled(!isSubmitted);
                        editTextFromDate.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                valueChanged = true;
                            }
                        });
                        editTextToDate.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                valueChanged = true;
                            }
                        });

                        ll_add.addView(view);
                    }
                });

            } else if (trfConfigFieldModel.getValueType().equalsIgnoreCase("FLIGHTBOOK")) {
                // FlightBookFieldRunnable sets up the flight button row. validateAndCollect later
                // reads the row's own view id as the config_id and the button's tag as the chosen
                // preference.
                final View view = inflater.inflate(R.layout.layout_flight_book_button, null);
                runOnUiThread(new FlightBookFieldRunnable(this, view, trfConfigFieldModel, ll_add, trfConfigFieldModels, ll_add));
            } else if (trfConfigFieldModel.getValueType().equalsIgnoreCase("MULTICITY")) {
                // In modify mode no saved legs are loaded. Otherwise the saved "values" string is
                // parsed as the legs array.
                JSONArray array = new JSONArray();
                if (travelRequest != null && travelRequest.getTravel_config() != null && !isModify) {
                    try {
                        for (int i = 0; i < travelRequest.getTravel_config().length(); i++) {
                            JSONObject object = travelRequest.getTravel_config().getJSONObject(i);
                            if (trfConfigFieldModel.getId().equals(object.getString("config_id"))) {
                                String txt = object.getString("values");
                                array = new JSONArray(txt);
                                break;
                            }
                        }
                    } catch (JSONException e) {

                    }
                }
                // Six row views are always added, and visibility decides how many show. With three
                // saved legs, rows 0 to 2 show, row 2 gets the action bar and delete button, and
                // rows 3 to 5 are hidden. With one saved leg, row 0 gets actions but no delete.
                for (int k = 0; k < 6; k++) {
                    final View view = inflater.inflate(R.layout.multicity_trf, null);
                    LinearLayout linearLayoutActions = (LinearLayout) view.findViewById(R.id.ll_actions);
                    linearLayoutActions.setVisibility(View.GONE);
                    Button buttonDelete = (Button) view.findViewById(R.id.deleteCity);
                    buttonDelete.setVisibility(View.GONE);
                    if (array.length() > 0) {
                        if (k == array.length() - 1) {
                            if (k > 1)
                                buttonDelete.setVisibility(View.VISIBLE);
                            linearLayoutActions.setVisibility(View.VISIBLE);
                        }
                        view.setVisibility(View.VISIBLE);
                        if (k > array.length() - 1) {
                            view.setVisibility(View.GONE);
                        }
                    } else {
                        // Without saved legs, two rows show, with actions on the second and no
                        // delete button.
                        if (k == 1) {
                            linearLayoutActions.setVisibility(View.VISIBLE);
                        }
                        view.setVisibility(View.VISIBLE);
                        if (k > 1) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    // For example, field id 7 gives row ids 1000007, 2000007 and so on up to
                    // 6000007. validateAndCollect rebuilds the same ids to find the rows.
                    int id = Integer.valueOf(trfConfigFieldModel.getId()) + (1000000 * (k + 1));
                    view.setId(id);
                    ((TextView) view.findViewById(R.id.header_title)).setText("Multicity- " + (k + 1));
                    TextView headerMulticity = (TextView) view.findViewById(R.id.header_txt_title);
                    headerMulticity.setText(trfConfigFieldModel.getName());
                    headerMulticity.setTextColor(Color.GRAY);
                    headerMulticity.setVisibility(View.VISIBLE);
                    // Only the first row shows the field name as a header; every row shows its own
                    // "Multicity- n" title.
                    if (k > 0) {
                        headerMulticity.setVisibility(View.GONE);
                    }
                    runOnUiThread(new MulticityRowRunnable(this, view, id, trfConfigFieldModel, buttonDelete, k, array, k, ll_add));
                }
            } else if (trfConfigFieldModel.getValueType().equalsIgnoreCase("EMPLOYEE")) {
                // Employee rows reuse the city layout. They prefill the name and tag from the
                // saved values and open SelectEmployeeActivity with request 10, and employeeField
                // marks where the result goes.
                final View view = inflater.inflate(R.layout.autocomplete_edit_text_tr_new, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        EditText editText = (EditText) view.findViewById(R.id.edit_city);
                        editText.setId(Integer.valueOf(trfConfigFieldModel.getId()));
                        TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.til_city);
                        ImageView image = (ImageView) view.findViewById(R.id.policy);
                        image.setVisibility(View.INVISIBLE);
                        textInputLayout.setHint(trfConfigFieldModel.getName() + (trfConfigFieldModel.isMandate() ? "*" : ""));
                        if (travelRequest != null) {
                            if (isModify && matchesTecId(trfConfigFieldModel.getId())) {
                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                    view.setVisibility(View.GONE);
                                }
                            } else {
                                try {
                                    if (travelRequest.getTravel_config() != null) {
                                        for (int i = 0; i < travelRequest.getTravel_config().length(); i++) {
                                            JSONObject object = travelRequest.getTravel_config().getJSONObject(i);
                                            if (trfConfigFieldModel.getId().equals(object.getString("config_id"))) {
                                                boolean skip = false;
                                                if (object.has("policy_json")) {
                                                    image.setVisibility(View.VISIBLE);
                                                    image.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            try {
                                                                policyJson = object.getString("policy_json");
                                                                showPolicyDialog();
                                                            } catch (JSONException e) {

                                                            }
                                                        }
                                                    });
                                                } else {
                                                    image.setVisibility(View.INVISIBLE);
                                                }
                                                try {
                                                    editText.setText(object.getJSONObject("values").getString("name"));
                                                } catch (JSONException e) {
                                                    editText.setText(new JSONObject(object.getString("values")).getString("name"));
                                                }
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        valueChanged = false;
                                                    }
                                                }, 1000);
                                                JSONObject vObject = new JSONObject();
                                                try {
                                                    vObject.put("config_id", trfConfigFieldModel.getId());
                                                    vObject.put("values", object.getJSONObject("values"));
                                                } catch (Exception e) {
                                                    vObject.put("values", new JSONObject(object.getString("values")));
                                                }
                                                editText.setTag(vObject);
                                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                                    String text = CommonUtils.jsonStringOrNull(object, "values");
                                                    if (text == null) {
                                                        view.setVisibility(View.GONE);
                                                        skip = true;
                                                    } else if (text.equalsIgnoreCase("") || text.equalsIgnoreCase("{}")) {
                                                        view.setVisibility(View.GONE);
                                                        skip = true;
                                                    }
                                                }
                                                if (!skip) {
                                                    view.setVisibility(View.VISIBLE);
                                                }
                                                break;
                                            } else {
                                                if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                                    view.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {

                                }
                            }
                        } else {
                            if (!trfConfigFieldModel.getStatus().equalsIgnoreCase("0")) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        // Remembering the input before the picker starts lets the request 10
                        // result write its id-based config_id and tag into this field.
                        editText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                employeeField = editText;
                                CommonUtils.hideKeyboard(CreateTRActivity.this, saveButton);
                                Intent intent = new Intent(CreateTRActivity.this, SelectEmployeeActivity.class);
                                intent.putExtra("id", Integer.valueOf(trfConfigFieldModel.getId()));
                                startActivityForResult(intent, 10);
                            }
                        });
                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                if (s.toString().isEmpty()) {
                                    editText.setTag(null);
                                } else {
                                    try
                                    {
                                        if(editText.getTag()!=null)
                                        {
                                            JSONObject object=(JSONObject)editText.getTag();
                                            if(!s.toString().equals(object.getString("values")))
                                            {
                                                editText.setTag(null);
                                            }
                                        }
                                    }catch (Exception e){

                                    }
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                valueChanged = true;
                            }
                        });
                        editText.setEnabled(!isSubmitted);
                        ll_add.addView(view);
                    }
                });
            }


        }

    }

    boolean matchesTecId(String id) {

        boolean result = false;
        try {
            for (int i = 0; i < contextMap.length(); i++) {
                try {
                    if (id.equalsIgnoreCase(CommonUtils.jsonStringOrNull(contextMap.getJSONObject(i), "tec_id"))) {
                        result = true;
                    }

                } catch (Exception e) {

                }
            }
        } catch (Exception e) {

        }
        return result;
    }

    public ArrayList<TRFConfigFieldModel> parseFieldModels(JSONArray array) {
        // Turns a JSON field list into models sorted by ordering_value. Only status "0" fields
        // that are not HOTELBOOK are kept, and child "config" entries are kept raw as a JSONArray
        // of status "0" items. An exception stops parsing, so the models made so far are still
        // sorted and returned.
        ArrayList<TRFConfigFieldModel> trfConfigFieldModels = new ArrayList<>();
        if (array != null) {
            try {
                if (array.length() > 0) {
                    JSONArray stringJsonArray = new JSONArray();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        TRFConfigFieldModel model = new TRFConfigFieldModel();
                        model.setValueType(object.getString("value_type"));
                        model.setName(object.getString("name"));
                        model.setMandate(object.getBoolean("is_mandatory"));
                        model.setStatus(object.getString("status"));
                        stringJsonArray.put(object.getString("name"));
                        model.setId(object.getString("id"));
                        if (model.getValueType().equalsIgnoreCase("FLIGHTBOOK")) {
                            // Each FLIGHTBOOK field overwrites the shared contextMap, so
                            // matchesTecId uses the context map of the last one parsed.
                            contextMap = CommonUtils.jsonArrayOrNull(object, "context_map");
                            model.setContextMap(contextMap);
                        }
                        if (object.has("config")) {
                            JSONArray trfConfigFieldModels1 = new JSONArray();
                            JSONArray configArray = object.getJSONArray("config");
                            for (int j = 0; j < configArray.length(); j++) {
                                JSONObject configObject = configArray.getJSONObject(j);
                                if (configObject.getString("status").equalsIgnoreCase("0")) {
                                    trfConfigFieldModels1.put(configObject);
                                }

                            }
                            model.setTrfConfigFieldModels(trfConfigFieldModels1);
                        }
                        // An empty "values" string means the field has no preset values. Anything
                        // else must parse as a JSON array, or parsing stops here.
                        if (!object.getString("values").equals("")) {
                            model.setValues(object.getJSONArray("values"));
                        }
                        if (object.has("ordering_value")) {
                            model.setOrderingPos(object.getInt("ordering_value"));
                        }

                        if (object.has("default_config")) {
                            model.setDefault_value_id(object.getString("default_config"));
                        }

                        if (object.has("default_curr_allowed")) {
                            model.setDefault_cur_id(object.getString("default_curr_allowed"));
                        }

                        if (object.getString("status").equalsIgnoreCase("0") && !model.getValueType().equalsIgnoreCase("HOTELBOOK")) {
                            trfConfigFieldModels.add(model);
                        }

                    }
                }
            } catch (Exception e) {

            }
        }

        Collections.sort(trfConfigFieldModels, new Comparator<TRFConfigFieldModel>() {
            @Override
            public int compare(TRFConfigFieldModel t1, TRFConfigFieldModel t2) {
                // The ascending order comes from subtraction; for example, positions 3 and 10 give
                // -7, so 3 sorts first. Models without ordering_value use the model's default
                // position.
                return t1.getOrderingPos() - t2.getOrderingPos();
            }
        });
        return trfConfigFieldModels;
    }


    public void showDatePicker(int id) {
        // The earliest date allowed is 0 when backDateConfig is null or "0". Otherwise it is that
        // config parsed as yyyy-MM-dd into millis.
        long minDate = 0;
        if (backDateConfig != null && !backDateConfig.equalsIgnoreCase("0")) {
            minDate = CommonUtils.parseDateToMillisSafe(backDateConfig, "yyyy-MM-dd");
        }
        DialogFragment newFragment = DatePickerFragment.newInstance(id, minDate, 0L);
        newFragment.show(getFragmentManager(), "datePicker");
    }

    public void showDateRangePicker(int id, int tagId, boolean isFrom) {
        DialogFragment newFragment = null;
        // The From end uses the back-date bound. The To end uses the current From text as its
        // minimum, so To cannot be picked before From.
        if (isFrom) {
            long minDate = 0;
            if (backDateConfig != null && !backDateConfig.equalsIgnoreCase("0")) {
                minDate = CommonUtils.parseDateToMillisSafe(backDateConfig, "yyyy-MM-dd");
            }
            newFragment = DatePickerFragment.newInstance(id, minDate, 0L, tagId, isFrom);
        } else {
            String text = ((TextInputEditText) customFieldsLayout.findViewById(tagId)).getText().toString();
            long minDate = CommonUtils.parseDateToMillisSafe(text, "yyyy-MM-dd");
            newFragment = DatePickerFragment.newInstance(id, minDate, 0L, tagId, isFrom);
        }

        newFragment.show(getFragmentManager(), "datePicker");
    }

    public void showDatePickerWithText(int id, String text) {
        // Same bound as showDatePicker, but the picker is also given the field's current text and
        // true.
        long minDate = 0;
        if (backDateConfig != null && !backDateConfig.equalsIgnoreCase("0")) {
            minDate = CommonUtils.parseDateToMillisSafe(backDateConfig, "yyyy-MM-dd");
        }
        DialogFragment newFragment = DatePickerFragment.newInstance(id, minDate, 0L, text, true);
        newFragment.show(getFragmentManager(), "datePicker");
    }

    public void showDatePickerDefaultToday(int id) {
        // The minimum is the current moment, so no date before today can be chosen.
        Date date = new Date();
        Timestamp timestamp = new Timestamp(date.getTime());
        DialogFragment newFragment = DatePickerFragment.newInstance(id, timestamp.getTime(), 0L);
        newFragment.show(getFragmentManager(), "datePicker");
    }

    public void showPolicyDialog() {
        // The title is plural or singular by the number of policy entries and always names "this
        // item". The dialog content is filled in onDialogShow under code 131. If policyJson does
        // not parse, no dialog is built.
        try {
            JSONArray policyJsonArray = new JSONArray(policyJson);
            String departureTime = "this item";
            String title = policyJsonArray.length() > 1 ? getString(R.string.text_policy_title_plural, policyJsonArray.length(), departureTime) : getString(R.string.text_policy_title_singular, policyJsonArray.length(), departureTime);
            CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(this, this, 131, title, null, R.layout.layout_policy, getString(R.string.action_dismiss));
        } catch (JSONException e) {

        } catch (NullPointerException e) {

        }
    }

    public void showTimePickerFragment(int id) {
        DialogFragment newFragment = new TimePickerFragment(this, id);
        newFragment.show(getFragmentManager(), "timePicker");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 901) {
            if (resultCode != RESULT_OK) {
                return;
            }
            String item = data.getStringExtra("item");
            int id = data.getIntExtra("id", 0);
            int position = data.getIntExtra("position", 0);
            ArrayList<String> list = data.getStringArrayListExtra("list");
            // An id of 0 means the result carried no field id, so nothing can be updated.
            if (id == 0) {
                return;
            }
            try {
                setDropdownValue(id, item, position, list, true, null);
            } catch (Exception e) {

            }
        } else if (requestCode == 902) {
            // The currency list comes back as parcelables, and their toString forms become the
            // list stored on the layout. The shown text is getCurrencyText of the picked entry.
            if (resultCode == RESULT_OK && data != null) {
                String item = data.getStringExtra("item");
                int id = data.getIntExtra("id", 0);
                int position = data.getIntExtra("position", 0);
                ArrayList<Parcelable> parcelables = data.getParcelableArrayListExtra("list");
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < parcelables.size(); i++) {
                    list.add(parcelables.get(i).toString());
                }

                String text = ((CurrencyModel) parcelables.get(position)).getCurrencyText();
                if (id == 0) {
                    return;
                }
                try {
                    setDropdownValue(id, text, position, list, true, null);
                } catch (Exception e) {

                }
            }
        } else if (requestCode == 903) {
            if (resultCode != RESULT_OK) {
                return;
            }
            CityModel cityModel = data.getParcelableExtra("city");
            int id = data.getIntExtra("id", 0);


            // setText runs before setTag on purpose. setText fires the watcher, which may drop the
            // old tag, and the new tag set afterwards survives. The stored tag is {config_id:
            // field id, values:{id, name, iata_code, country when present}}.
            try {
                JSONObject jSLoc = new JSONObject();
                jSLoc.put("config_id", String.valueOf(selectedCityField.getId()));
                JSONObject innerJson = new JSONObject();
                innerJson.put("id", cityModel.getCityId());
                innerJson.put("name", cityModel.getCityName());
                innerJson.put("iata_code", cityModel.getIata());
                if (cityModel.getCountry()!=null)
                {
                    innerJson.put("country", cityModel.getCountry());
                }
                jSLoc.put("values", innerJson);
                selectedCityField.setText(cityModel.getCityName());
                selectedCityField.setTag(jSLoc);
            } catch (Exception e) {

            }
        } else if (requestCode == 10) {
            if (resultCode != RESULT_OK) {
                return;
            }
            EmployeeModel employeeModel = data.getParcelableExtra("employee");
            int id = data.getIntExtra("id", 0);
            try {
                // Same order as for cities: the text is set before the tag so the watcher cannot
                // drop the new tag. The employee's field text is shown, while values also carries
                // the id and the plain name.
                JSONObject jSEmp = new JSONObject();
                jSEmp.put("config_id", String.valueOf(employeeField.getId()));
                JSONObject innerJson = new JSONObject();
                innerJson.put("id", employeeModel.getEmployee_id());
                innerJson.put("name", employeeModel.getEmployeeTRFFieldText());
                innerJson.put("value", employeeModel.getEmployee_name());
                jSEmp.put("values", innerJson);
                employeeField.setText(employeeModel.getEmployeeTRFFieldText());
                employeeField.setTag(jSEmp);
            } catch (Exception e) {

            }
        } else if (requestCode == 10000) {
            if (resultCode != RESULT_OK) {
                return;
            }
            CityModel selfCityModel = data.getParcelableExtra("city");
            int id = data.getIntExtra("id", 0);


            // This tag is the bare city object with no config_id wrapper. The field also takes the
            // id returned by the picker as its view id.
            try {
                JSONObject tagObject = new JSONObject();
                tagObject.put("id", selfCityModel.getCityId());
                tagObject.put("name", selfCityModel.getCityName());
                tagObject.put("iata_code", selfCityModel.getIata());
                destinationCityField.setId(id);
                destinationCityField.setText(selfCityModel.getCityName());
                destinationCityField.setTag(tagObject);

            } catch (Exception e) {

            }
        } else if (requestCode == 212) {
            // A returned context id is stored on the button and counts as a change. Cancelling
            // clears the choice, so a mandatory FLIGHTBOOK field fails again.
            if (resultCode == RESULT_OK) {
                String contextId = data.getStringExtra("id");
                bookFlightButton.setTag(contextId);
                bookFlightButton.setText("VIEW FLIGHT PREFERENCES");
                valueChanged = true;
            } else if (resultCode == RESULT_CANCELED) {
                bookFlightButton.setTag(null);
                bookFlightButton.setText("Book Flight");

            }
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_save) {
            saveTravelRequest();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_tr);
        configModels = new ArrayList<>();
        fieldLayouts = new ArrayList<>();
        travelConfig = new JSONArray();
        saveButton = (Button) findViewById(R.id.button_save);
        progressLayout = (RelativeLayout) findViewById(R.id.rl_progress);
        new WalletActionSettingTask(this, 184);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(CommonUtils.getFlexText("73", getString(R.string.title_activity_Create_tr)));
        saveButton.setText(CommonUtils.getFlexText("74", getResources().getString(R.string.action_add)));
        saveButton.setOnClickListener(this);

        if (getIntent().hasExtra("travelRequest")) {
            travelRequest = getIntent().getParcelableExtra("travelRequest");
            getSupportActionBar().setTitle(CommonUtils.getFlexText("113", "Trip") + "(" + travelRequest.getTr_id() + ")");
            try {
                // The saved values come as a JSON string in "travel_values". If it fails to parse,
                // the model keeps whatever travel_config it arrived with.
                JSONArray configArray = new JSONArray(getIntent().getStringExtra("travel_values"));
                travelRequest.setTravel_config(configArray);
            } catch (JSONException e) {

            }
            updateMode = true;
            saveButton.setText(getResources().getString(R.string.action_update));
            if (getIntent().hasExtra("modify")) {
                isModify = true;
                saveButton.setText(getResources().getString(R.string.action_modify));
            }
            new TripDeltaLoader(this, 1021, travelRequest.getTr_id());

        } else {
            updateMode = false;
        }

        if (getIntent().hasExtra("TRF_ID")) {
            trfId = getIntent().getStringExtra("TRF_ID");
        } else {
            finish();
        }

        if (getIntent().hasExtra("submitted")) {
            isSubmitted = getIntent().getBooleanExtra("submitted", false);
            if (isSubmitted) {
                saveButton.setVisibility(View.GONE);
            }
        }

        if (getIntent().hasExtra("adult")) {
            adultCount = getIntent().getIntExtra("adult", 1);
            childCount = getIntent().getIntExtra("child", 0);
            infantCount = getIntent().getIntExtra("infants", 0);
        }

        // The progress panel stays up until the configuration response (code 13) calls
        // showContent.
        showProgress();
        new TravelConfigLoader(this, 13, "");
        customFieldsLayout = (LinearLayout) findViewById(R.id.ll_custom_field);
        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
        // FOCUS_BEFORE_DESCENDANTS together with a focusable scroll view lets the scroll view take
        // focus ahead of its input fields.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(CreateTRActivity.class.getSimpleName());
    }

    /**
     * Parses the option at position in the parent's option array, in array order.
     */
    private TRFConfigFieldModel parsedOption(TRFConfigFieldModel parentTrf, int position) throws JSONException {
        // The option is wrapped in a one-element array so parseFieldModels can parse it. If the
        // option is filtered out (status not "0", or HOTELBOOK), the list is empty and get(0)
        // throws IndexOutOfBoundsException.
        JSONArray single = new JSONArray();
        single.put(parentTrf.getTrfConfigFieldModels().getJSONObject(position));
        return parseFieldModels(single).get(0);
    }

    public void setDropdownValue(int id, String item, int position, ArrayList<String> list, boolean setValue, View parentView) {
        // Finds the layout carrying the field id, inside parentView when one is given, so a row
        // not yet attached can be reached. It then sets the option text and position, stores the
        // option list, and rebuilds the option's child fields in ll_childs. A money row has no
        // spinner, so the catch writes the currency text and position instead.
        LinearLayout view = null;
        if (parentView != null) {
            view = (TextInputLayout) parentView.findViewById(id);
        } else {
            view = (TextInputLayout) findViewById(id);
        }

        try {
            TextInputEditText text = (TextInputEditText) view.findViewById(R.id.spinner);
            LinearLayout tilCat = (LinearLayout) view.getParent();
            text.setText(item);
            text.setTag(position);
            TRFConfigFieldModel parentTrf = (TRFConfigFieldModel) tilCat.getTag();
            view.setTag(list);
            // ll_childs is found three ancestor levels above the row, which ties this call to the
            // layout_trf_configs nesting. populateFields replaces any children built for an
            // earlier choice, and the next line clears their errors with set false.
            populateFields(parseFieldModels(parsedOption(parentTrf, position).getTrfConfigFieldModels()), ((LinearLayout) tilCat.getParent().getParent().getParent()).findViewById(R.id.ll_childs), parentTrf.getId());
            validateAndCollect(((LinearLayout) tilCat.getParent().getParent().getParent()).findViewById(R.id.ll_childs), parseFieldModels(parsedOption(parentTrf, position).getTrfConfigFieldModels()), Boolean.FALSE, setValue, false);
        } catch (Exception e) {
            try {
                EditText currency = (TextInputEditText) view.findViewById(R.id.edit_currency);
                currency.setText(item);
                currency.setTag(position);
            } catch (Exception ex) {
            }

        }

    }

    @Override
    public void onItemChanged(Object object, int requestCode) {
        if (requestCode == 13) {
            if (((ApiResponse) object).getStatusCode() == 200) {
                try {
                    // Each array entry is one header group with its name, a numeric id, a status
                    // and its parsed field list. configModels is cleared first, so a second
                    // response replaces the groups.
                    JSONArray configArray = new JSONArray(((ApiResponse) object).getResponseBody());
                    configModels.clear();
                    for (int i = 0; i < configArray.length(); i++) {
                        TRFConfigModel model = new TRFConfigModel();
                        JSONObject configObject = configArray.getJSONObject(i);
                        model.setConfigName(configObject.getString("header_config_name"));
                        model.setId(Double.valueOf(configObject.getString("id")));
                        ArrayList<TRFConfigFieldModel> trfConfigFieldModels = new ArrayList<>();
                        model.setConfigs(parseFieldModels(configObject.getJSONArray("config")));
                        model.setStatus(CommonUtils.jsonStringOrNull(configObject, "status"));
                        configModels.add(model);
                    }
                    // Groups are ordered by their numeric id; for example ids "2" and "10" give 2
                    // then 10, where string order would put "10" first.
                    Collections.sort(configModels, new Comparator<TRFConfigModel>() {
                        @Override
                        public int compare(TRFConfigModel lhs, TRFConfigModel rhs) {
                            return Double.compare(lhs.getId(), rhs.getId());
                        }
                    });
                    addFieldViews(travelRequest);
                } catch (JSONException e) {

                }
            }
            showContent();
        } else if (requestCode == 14) {
            // On success the returned travel_request id and the sent values are put on the model
            // and handed back as TRAVEL_REQUEST, and the activity finishes. On failure the model
            // is dropped, so the next save builds a new one. The message is shown in either case.
            if (((ApiResponse) object).getStatusCode() == 200) {
                CommonUtils.sendTrackingEvent(customerId, this, "CreateTRSuccess", new JSONObject(), ((MelrodexApplication) getApplication()).appServices);
                try {
                    JSONObject jsonObject = new JSONObject(((ApiResponse) object).getResponseBody());
                    travelRequest.setTr_id(jsonObject.getString("travel_request"));
                    travelRequest.setTravel_config(travelConfig);
                    Intent intent = new Intent();
                    intent.putExtra("TRAVEL_REQUEST", travelRequest);
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (JSONException e) {

                }
            } else {
                travelRequest = null;
            }
            setSearchText(((ApiResponse) object).getMessage());
        } else if (requestCode == 16) {
            // A non-empty booking_exist_msg takes the place of the plain response message. The
            // result carries the model and the sent values as a "travel_values" string, the same
            // extra onCreate reads when editing.
            if (((ApiResponse) object).getStatusCode() == 200) {
                CommonUtils.sendTrackingEvent(customerId, this, "UpdateTRSuccess", new JSONObject(), ((MelrodexApplication) getApplication()).appServices);
                try {
                    JSONObject jsonObject = new JSONObject(((ApiResponse) object).getResponseBody());
                    setSearchText(jsonObject.has("booking_exist_msg") && CommonUtils.jsonStringOrNull(jsonObject, "booking_exist_msg") != null && !CommonUtils.jsonStringOrNull(jsonObject, "booking_exist_msg").isEmpty() ? CommonUtils.jsonStringOrNull(jsonObject, "booking_exist_msg") : ((ApiResponse) object).getMessage());
                    travelRequest.setTravel_config(travelConfig);
                    Intent intent = new Intent();
                    intent.putExtra("TRAVEL_REQUEST", travelRequest);
                    intent.putExtra("travel_values", travelConfig.toString());
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (JSONException e) {

                }
            } else {

                setSearchText(((ApiResponse) object).getMessage());
            }
        } else if (requestCode == 184) {
            // The back-date setting is read only from a 200 response. jsonStringOrNull may leave
            // backDateConfig null, which the date pickers treat like "0".
            if (((ApiResponse) object).getStatusCode() == 200) {
                try {
                    JSONObject object1 = new JSONObject(((ApiResponse) object).getResponseBody());
                    backDateConfig = CommonUtils.jsonStringOrNull(object1, "back_date_conf");
                } catch (JSONException e) {

                }
            }
        } else if (requestCode == 1021) {
            ((ApiResponse) object).getStatusCode();
        }
    }

    /**
     * Fills a dropdown row's options from its field's child configs, off the UI thread. The
     * option a saved trip holds is picked; without a saved trip the field's default option is.
     * The pick goes through setDropdownValue on the UI thread, which also builds the option's
     * child fields.
     */
    static class DropdownOptionsThread extends Thread {
        private final CreateTRActivity activity;
        private final TRFConfigFieldModel field;
        private final ArrayList<String> options;
        private final TextInputLayout layout;
        private final View view;

        DropdownOptionsThread(CreateTRActivity activity, TRFConfigFieldModel field, ArrayList<String> options,
                              TextInputEditText label, TextInputLayout layout, View view) {
            this.activity = activity;
            this.field = field;
            this.options = options;
            this.layout = layout;
            this.view = view;
        }

        @Override
        public void run() {
            // The last saved entry whose config_id matches wins, since the scan has no break. With
            // a saved value, the option whose name equals it ignoring case is picked. Without one,
            // the option whose id equals the field's default_value_id is picked. For example, a
            // saved "B" among options "A" and "B" picks index 1.
            String saved = null;
            int picked = -1;
            final ArrayList<String> names = new ArrayList<>();
            try {
                if (activity.travelRequest != null && activity.travelRequest.getTravel_config() != null) {
                    for (int i = 0; i < activity.travelRequest.getTravel_config().length(); i++) {
                        JSONObject config = activity.travelRequest.getTravel_config().getJSONObject(i);
                        if (field.getId().equals(config.getString("config_id"))) {
                            saved = config.getString("values");
                        }
                    }
                }
                for (int i = 0; i < field.getTrfConfigFieldModels().length(); i++) {
                    JSONObject option = field.getTrfConfigFieldModels().getJSONObject(i);
                    String name = CommonUtils.jsonStringOrNull(option, "name");
                    names.add(name);
                    if (saved != null ? saved.equalsIgnoreCase(name)
                            : String.valueOf(CommonUtils.jsonStringOrNull(option, "id")).equalsIgnoreCase(field.getDefault_value_id())) {
                        picked = i;
                    }
                }
            } catch (Exception e) {
                Log.e("createTRActivity", Log.getStackTraceString(e));
            }
            final int index = picked;
            // The names are added on the UI thread to the same list the row's click handler sends
            // to the picker, so the picker sees them once this runs. Passing the row as parentView
            // lets setDropdownValue find the layout even before the row is attached.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    options.addAll(names);
                    layout.setTag(options);
                    if (index != -1) {
                        activity.setDropdownValue(Integer.parseInt(field.getId()), options.get(index), index, options, true, view);
                    }
                }
            });
        }
    }
}

