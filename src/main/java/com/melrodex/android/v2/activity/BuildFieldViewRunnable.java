/*
 * Builds one field card and adds it to the sub-field layout. It looks up the travel request's
 * config entry whose config_id equals this field's id, and uses that entry to set up an expense
 * link, a status tag, and the button's label, tag and visibility. It then seeds an id map from the
 * field's context map and attaches a BookButtonClickListener. That listener, ExpensesClickListener
 * and ResetFlagRunnable all reach the activity through this object.
 */
package com.melrodex.android.v2.activity;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrodex.android.v2.R;
import com.melrodex.models.TRFConfigFieldModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class BuildFieldViewRunnable implements Runnable {
    final ViewTRActivity activity;
    final ArrayList fieldArray;
    final LinearLayout fieldsLayout;
    final View preferenceView;
    final LinearLayout subFieldsLayout;
    final TRFConfigFieldModel trfConfigFieldModel;

    BuildFieldViewRunnable(ViewTRActivity activity, View preferenceView, TRFConfigFieldModel trfConfigFieldModel, LinearLayout fieldsLayout, ArrayList fieldArray, LinearLayout subFieldsLayout) {
        this.activity = activity;
        this.preferenceView = preferenceView;
        this.trfConfigFieldModel = trfConfigFieldModel;
        this.fieldsLayout = fieldsLayout;
        this.fieldArray = fieldArray;
        this.subFieldsLayout = subFieldsLayout;
    }

    public void run() {
        String bookingId = null;
        final Button button = this.preferenceView.findViewById(R.id.button_book_flight);
        this.preferenceView.findViewById(R.id.policy).setVisibility(View.INVISIBLE);
        // Field ids are numeric strings. A non-numeric id throws NumberFormatException here,
        // outside any try, so run ends before the card is added.
        this.preferenceView.setId(Integer.parseInt(this.trfConfigFieldModel.getId()));
        if (this.activity.travelRequest != null) {
            try {
                if (this.activity.travelRequest.getTravel_config() != null) {
                    // Entries are scanned with no break, so if several share this field's id, the
                    // last one decides the button's text, tag and visibility.
                    for (int i = 0; i < this.activity.travelRequest.getTravel_config().length(); i++) {
                        JSONObject config = this.activity.travelRequest.getTravel_config().getJSONObject(i);
                        if (this.trfConfigFieldModel.getId().equals(config.getString("config_id"))) {
                            RelativeLayout statusLayout = (RelativeLayout) this.preferenceView.findViewById(R.id.rl_status);
                            TextView statusText = this.preferenceView.findViewById(R.id.text_status);
                            TextView expensesText = this.preferenceView.findViewById(R.id.text_attachment);
                            // travelExpense must be present and nonzero; for example, a value of 3
                            // shows "3 Expense(S)".
                            if (config.has("travelExpense") && config.getInt("travelExpense") != 0) {
                                expensesText.setVisibility(View.VISIBLE);
                                expensesText.setText(config.get("travelExpense") + " Expense(S)");
                                expensesText.setOnClickListener(new ExpensesClickListener(this));
                            }
                            if (config.has("status") && this.activity.statusList != null) {
                                // Statuses are matched by id; the first match styles the tag and
                                // ends the search.
                                for (int i2 = 0; i2 < this.activity.statusList.size(); i2++) {
                                    if (this.activity.statusList.get(i2).getId().equals(config.getString("status"))) {
                                        statusText.setVisibility(View.VISIBLE);
                                        UiUtils.applyTagStyle(this.activity.activity, statusText, this.activity.statusList.get(i2).getValue(), this.activity.statusList.get(i2).getColor());
                                        break;
                                    }
                                }
                            }
                            // getString throws when "values" is missing. The outer catch then logs
                            // it, and the rest of the scan is skipped, including the delayed flag
                            // reset.
                            button.setTag(config.getString("values"));
                            // bookingId decides which branch BookButtonClickListener takes when
                            // the button is tapped.
                            if (config.has("bookingId")) {
                                bookingId = config.getString("bookingId");
                                button.setText("Manage Booking");
                            } else {
                                button.setText("VIEW FLIGHT PREFERENCES");
                            }
                            if (config.getString("values") == null || config.getString("values").isEmpty()) {
                                button.setVisibility(View.GONE);
                            } else {
                                button.setVisibility(View.VISIBLE);
                            }
                            // isBusy is cleared one second later. new Handler() with no argument
                            // binds to the calling thread's Looper, so that thread must have one.
                            new Handler().postDelayed(new ResetFlagRunnable(this), 1000);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("ViewTRActivity", Log.getStackTraceString(e));
            }
        }
        // Keys are each context entry's tec_id, with null values; duplicate ids collapse into one
        // key.
        final HashMap idMap = new HashMap();
        JSONArray contextMap = this.trfConfigFieldModel.getContextMap();
        for (int i3 = 0; i3 < contextMap.length(); i3++) {
            try {
                idMap.put(MelrodexUtils.jsonStringOrNull(contextMap.getJSONObject(i3), "tec_id"), null);
            } catch (Exception e2) {
                Log.e("ViewTRActivity", Log.getStackTraceString(e2));
            }
        }
        // bookingId is still null here unless a matching config held one.
        button.setOnClickListener(new BookButtonClickListener(this, bookingId, button, idMap));
        this.subFieldsLayout.addView(this.preferenceView);
    }
}
