/*
 * Loads the currencies allowed for one travel-request form field and wires up that field's
 * currency picker, amount box, policy icon and visibility. The constructor queues a GET with the
 * organization id and the field id. onResponse appends the sorted currencies to lists the caller
 * owns, picks a default, and sets a click handler that opens a picker. When a travel request is
 * given, the travel-config entry whose config_id equals the field id supplies the saved amount,
 * currency and policy, and decides whether the field stays visible. Volley errors and a missing
 * currency_list are shown through the activity's setSearchText.
 */
package app.request;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AASelectParcelableItemActivity;
import com.melrodex.android.v2.activity.CreateTRActivity;
import com.melrodex.android.v2.activity.ViewTRActivity;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.TRFConfigFieldModel;
import com.melrodex.models.TravelRequestModel;
import com.melrodex.utils.AppUtils;

import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyCallback implements Response.Listener, Response.ErrorListener {

    private EditText amountField;
    TravelRequestModel travelRequest;
    /**
     * Id of the field's config, sent as tec_id.
     */
    String techId;
    TRFConfigFieldModel fieldConfig;
    View fieldView;
    private TextInputEditText currencyInput;
    private ImageView policyIcon;
    /**
     * Owned by the caller. onResponse appends to it without clearing it, sorts it, and uses its
     * indexes for tags and for the picker.
     */
    ArrayList<CurrencyModel> currencyModels;
    /**
     * Receives one toString entry per model in the same sorted order, so an index means the same
     * currency in both lists.
     */
    ArrayList<String> currencyTexts;
    private Activity activity;
    private ApiResponse response;

    /**
     * fieldConfig must be non-null, since its id is read at once for the query. The activity must
     * extend the app's base activity class, whose prefs supply org_id.
     */
    public CurrencyCallback(Activity activity, int position, ArrayList currencyModels, ArrayList currencyTexts, TravelRequestModel travelRequest, ImageView policyIcon, EditText amountField, TextInputEditText currencyInput, TRFConfigFieldModel fieldConfig, View fieldView) {
        this.activity = activity;
        // Set before the request is built, because buildParams reads techId.
        techId = fieldConfig.getId();
        this.currencyModels = currencyModels;
        this.currencyTexts = currencyTexts;
        this.fieldConfig = fieldConfig;
        this.travelRequest = travelRequest;
        this.policyIcon = policyIcon;
        this.currencyInput = currencyInput;
        this.amountField = amountField;
        this.fieldView = fieldView;
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "trf/v1/allowedmoneytypecurrency/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        // Falls back to an empty org id when the preference is missing.
        params.put("orgId", ((EverythingDotMe) activity).prefs.getString("org_id", ""));
        params.put("tec_id", techId);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Errors are mapped to status 400 with a message taken, in order of preference, from the
        // server's res_str, the raw body, or a string resource. Timeouts and lost connections get
        // a fixed English message. The message is then shown through the activity's setSearchText,
        // and nothing else on screen changes.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {

                try {

                    JSONObject resStr = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(resStr.getString("res_str"));
                } catch (JSONException e) {
                    response.setStatusCode(400);

                    try {

                        String responsebody = new String(error.networkResponse.data, "UTF-8");
                        response.setMessage(responsebody);
                    } catch (UnsupportedEncodingException e2) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                } catch (UnsupportedEncodingException e) {
                }

            } else {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {

            try {

                JSONObject resStr = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(resStr.getString("res_str"));
            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));

            } catch (UnsupportedEncodingException e) {

            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        ((EverythingDotMe) activity).setSearchText(response.getMessage());
    }

    @Override
    public void onResponse(Object response) {
        try {
            ResponseParser parser = new ResponseParser();
            // The response body set here must be a JSON object holding currency_list, as read
            // below.
            this.response = parser.parseResponseWithData(((String) response));
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            this.response.setResponseBody(e.getMessage());
        }

        if (this.response.getStatusCode() == 200) {
            try {
                // A missing or non-array currency_list throws here and lands in the outer catch,
                // which shows the no-currency message.
                JSONObject object = new JSONObject(this.response.getResponseBody());

                currencyModels.addAll(CurrencyModel.getCurrencyList(object.getJSONArray("currency_list"), object));

                // Sorting before the loop makes each index below match the order of currencyTexts
                // and of the picker list. Entries already in the list are sorted in too, and all
                // of them are appended to currencyTexts.
                Collections.sort(currencyModels, CurrencyModel.ALPHABETICAL_ORDER);

                String temp = "";
                for (int i = 0; i < currencyModels.size(); i++) {

                    // The default is matched against each code case-insensitively, and the input's
                    // tag stores the index; if several codes match, the last one wins. Example:
                    // sorted EUR, INR, USD with default "usd" gives USD's text and tag 2.
                    if (fieldConfig.getDefault_cur_id() != null && !fieldConfig.getDefault_cur_id().isEmpty() && fieldConfig.getDefault_cur_id().equalsIgnoreCase(currencyModels.get(i).getCode())) {
                        temp = currencyModels.get(i).getCurrencyText();
                        currencyInput.setText(temp);
                        currencyInput.setTag(i);
                    }
                    currencyTexts.add(currencyModels.get(i).toString());

                }

                // When no default matched, the first sorted currency is shown with tag 0. An empty
                // list leaves the input's text and tag unchanged.
                if (temp.isEmpty() && currencyModels.size() > 0) {

                    String currencyMdl = currencyModels.get(0).getCurrencyText();
                    currencyInput.setText(currencyMdl);
                    currencyInput.setTag(0);

                }
                ((View) currencyInput.getParent().getParent()).setTag(currencyModels);

                // The container two levels above the input has just been tagged with the model
                // list. The click handler reads the input's tag as the selected index, so with no
                // tag set the picker never opens.
                currencyInput.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (currencyInput.getTag() == null) {
                            return;
                        }
                        int position = (int) currencyInput.getTag();

                        // The picker receives the list, the current index and its text, and the
                        // field id parsed as an integer. It answers to request code 902.
                        Intent intent = new Intent(activity, AASelectParcelableItemActivity.class);
                        intent.putParcelableArrayListExtra("list", currencyModels);
                        intent.putExtra("position", position);
                        intent.putExtra("value", currencyModels.get(position).toString());
                        intent.putExtra("id", Integer.parseInt(fieldConfig.getId()));

                        // Sets the activity's isBusy flag on the view screen or its valueChanged
                        // flag on the create screen when the picker is launched.
                        activity.startActivityForResult(intent, 902);
                        if(activity instanceof ViewTRActivity){
                            ((ViewTRActivity)activity).isBusy = true;
                        }else if (activity instanceof CreateTRActivity){
                            ((CreateTRActivity)activity).valueChanged = true;
                        }

                    }
                });

                // With no travel request there is nothing to restore. The field is hidden unless
                // its status is "0", and processing stops.
                if (travelRequest == null) {
                    if (!fieldConfig.getStatus().equalsIgnoreCase("0")) {
                        fieldView.setVisibility(View.GONE);
                    }
                    return;
                }


                    try{
                        // Holds the last entry read; after a match it is the matching entry, used
                        // below for sendValues and for visibility.
                        JSONObject jsonObject = null;
                        // stays true unless a travel config entry matches this field
                        boolean shootError = true;

                        if (travelRequest.getTravel_config() != null) {
                            // Each non-matching entry sets shootError and hides the field unless
                            // its status is "0"; final visibility is decided only after a match.
                            // An empty config array skips the loop and returns with visibility
                            // unchanged.
                            for (int i = 0; i < travelRequest.getTravel_config().length(); i++) {
                                jsonObject = travelRequest.getTravel_config().getJSONObject(i);
                                if (fieldConfig.getId().equals(jsonObject.getString("config_id"))) {
                                    if (jsonObject.has("policy_json")) {
                                        // The policy icon passes the matching entry's policy_json
                                        // to the activity and opens its policy dialog. Without
                                        // policy_json the icon is made INVISIBLE, which keeps its
                                        // space in the layout.
                                        policyIcon.setVisibility(View.VISIBLE);
                                        final JSONObject finalJsonObject = jsonObject;
                                        policyIcon.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                try {

                                                    if (activity instanceof ViewTRActivity) {
                                                        ((ViewTRActivity) activity).policyJson = finalJsonObject.getString("policy_json");
                                                        ((ViewTRActivity) activity).showPolicyDialog();

                                                    } else if (activity instanceof CreateTRActivity) {
                                                        ((CreateTRActivity) activity).policyJson = finalJsonObject.getString("policy_json");
                                                        ((CreateTRActivity) activity).showPolicyDialog();

                                                    }
                                                } catch (JSONException e) {

                                                }
                                            }
                                        });
                                    } else {
                                        policyIcon.setVisibility(View.INVISIBLE);
                                    }
                                    //get values node which contains amount and currency Id
                                    try {
                                    // values is a JSON string inside the entry holding
                                    // requested_amount and currency_id. The currency is matched
                                    // case-insensitively, and its index is passed to the
                                    // activity's dropdown setter with the shared text list and the
                                    // container view.
                                    JSONObject obj = new JSONObject(jsonObject.getString("values"));
                                    amountField.setText(obj.getString("requested_amount"));
                                    for (int j = 0; j < currencyModels.size(); j++) {
                                        if (currencyModels.get(j).getCode().equalsIgnoreCase(obj.getString("currency_id"))) {
                                            if (activity instanceof ViewTRActivity) {
                                                ((ViewTRActivity) activity).applyDropdownSelection(Integer.parseInt(fieldConfig.getId()), currencyModels.get(j).getCurrencyText(), j, currencyTexts, true, (View) currencyInput.getParent().getParent());
                                            } else if (activity instanceof CreateTRActivity) {
                                                ((CreateTRActivity) activity).setDropdownValue(Integer.parseInt(fieldConfig.getId()), currencyModels.get(j).getCurrencyText(), j, currencyTexts, true, (View) currencyInput.getParent().getParent());
                                            }
                                        }
                                    }
                                    } catch (JSONException e) {
                                        // values missing or empty: nothing to restore
                                    }

                                    // One second later the busy or changed flag is cleared, after
                                    // the restoring calls above have run. Handler() posts to the
                                    // looper of the calling thread.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(activity instanceof ViewTRActivity){
                                                ((ViewTRActivity)activity).isBusy = false;
                                            }else if (activity instanceof CreateTRActivity){
                                                ((CreateTRActivity)activity).valueChanged = false;
                                            }
                                        }
                                    }, 1000);
                                    shootError = false;
                                    break;
                                } else {
                                    shootError = true;
                                    if (!fieldConfig.getStatus().equalsIgnoreCase("0")) {
                                        fieldView.setVisibility(View.GONE);
                                    }
                                }
                            }

                            // No entry matched this field, so nothing is restored and visibility
                            // stays as the loop left it.
                            if (shootError) {

                                return;
                            }
                        } else {

                            // There is no travel config at all, so the field keeps its current
                            // visibility.
                            return;
                        }

                        try {
                            // The amount field's tag carries config_id together with the raw
                            // values string. If values is missing, the exception is swallowed and
                            // the tag is left as it was.
                            JSONObject sendValues = new JSONObject();
                            sendValues.put("config_id", fieldConfig.getId());
                            sendValues.put("values", jsonObject.getString("values"));
                            amountField.setTag(sendValues);
                        } catch (Exception e) {
                        }

                        // A status of "0" always shows the field. Any other status shows it only
                        // when values is present and is neither empty nor "{}". Example: status
                        // "1" with values "{}" hides the field; values holding an amount shows it.
                        boolean mustHide = true;
                        if (!fieldConfig.getStatus().equalsIgnoreCase("0")) {
                            String config = AppUtils.jsonStringOrNull(jsonObject, "values");
                            if (config != null) {
                                if (!(config.equalsIgnoreCase("") || config.equalsIgnoreCase("{}"))) {
                                    mustHide = false;
                                }
                            }
                        } else {
                            mustHide = false;
                        }

                        if (mustHide) {
                            fieldView.setVisibility(View.GONE);
                        } else {
                            fieldView.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException ex){

                    }


            } catch (JSONException e) {
                //No currency assigned for this organization/ user
                ((EverythingDotMe) activity).setSearchText("No Currency set for " + fieldConfig.getName() + " Field");
            }

        }
    }
}
