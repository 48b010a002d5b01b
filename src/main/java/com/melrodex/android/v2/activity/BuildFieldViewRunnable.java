package com.melrodex.android.v2.activity;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
    final ViewTRActivity this$0;
    final ArrayList val$fieldArray;
    final LinearLayout val$fieldsLayout;
    final View val$preferenceView;
    final LinearLayout val$subFieldsLayout;
    final TRFConfigFieldModel val$trfConfigFieldModel;

    BuildFieldViewRunnable(ViewTRActivity ViewTRActivity, View view, TRFConfigFieldModel tRFConfigFieldModel, LinearLayout linearLayout, ArrayList arrayList, LinearLayout linearLayout2) {
        this.this$0 = ViewTRActivity;
        this.val$preferenceView = view;
        this.val$trfConfigFieldModel = tRFConfigFieldModel;
        this.val$fieldsLayout = linearLayout;
        this.val$fieldArray = arrayList;
        this.val$subFieldsLayout = linearLayout2;
    }

    public void run() {
        String str = null;
        final Button button = this.val$preferenceView.findViewById(R.id.button_book_flight);
        ((ImageView) this.val$preferenceView.findViewById(R.id.policy)).setVisibility(View.INVISIBLE);
        this.val$preferenceView.setId(Integer.valueOf(this.val$trfConfigFieldModel.getId()).intValue());
        if (this.this$0.travelRequest != null) {
            try {
                if (this.this$0.travelRequest.getTravel_config() != null) {
                    for (int i = 0; i < this.this$0.travelRequest.getTravel_config().length(); i++) {
                        JSONObject jSONObject = this.this$0.travelRequest.getTravel_config().getJSONObject(i);
                        if (this.val$trfConfigFieldModel.getId().equals(jSONObject.getString("config_id"))) {
                            RelativeLayout statusLayout = (RelativeLayout) this.val$preferenceView.findViewById(R.id.rl_status);
                            TextView textView = this.val$preferenceView.findViewById(R.id.text_status);
                            TextView textView2 = (TextView) this.val$preferenceView.findViewById(R.id.text_attachment);
                            if (jSONObject.has("travelExpense") && jSONObject.getInt("travelExpense") != 0) {
                                textView2.setVisibility(View.VISIBLE);
                                textView2.setText(jSONObject.get("travelExpense") + " Expense(S)");
                                textView2.setOnClickListener(new ExpensesClickListener(this));
                            }
                            if (jSONObject.has("status") && this.this$0.statusList != null) {
                                for (int i2 = 0; i2 < this.this$0.statusList.size(); i2++) {
                                    if (this.this$0.statusList.get(i2).getId().equals(jSONObject.getString("status"))) {
                                        textView.setVisibility(View.VISIBLE);
                                        UiUtils.applyTagStyle(this.this$0.activity, textView, this.this$0.statusList.get(i2).getValue(), this.this$0.statusList.get(i2).getColor());
                                        break;
                                    }
                                }
                            }
                            button.setTag(jSONObject.getString("values"));
                            if (jSONObject.has("bookingId")) {
                                String string = jSONObject.getString("bookingId");
                                button.setText("Manage Booking");
                                str = string;
                            } else {
                                button.setText("VIEW FLIGHT PREFERENCES");
                            }
                            if (jSONObject.getString("values") == null || jSONObject.getString("values").isEmpty()) {
                                button.setVisibility(View.GONE);
                            } else {
                                button.setVisibility(View.VISIBLE);
                            }
                            new Handler().postDelayed(new ResetFlagRunnable(this), 1000);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("ViewTRActivity", Log.getStackTraceString(e));
            }
        }
        final HashMap hashMap = new HashMap();
        JSONArray contextMap = this.val$trfConfigFieldModel.getContextMap();
        for (int i3 = 0; i3 < contextMap.length(); i3++) {
            try {
                hashMap.put(MelrodexUtils.jsonStringOrNull(contextMap.getJSONObject(i3), "tec_id"), null);
            } catch (Exception e2) {
                Log.e("ViewTRActivity", Log.getStackTraceString(e2));
            }
        }
        final String str2 = str;
        button.setOnClickListener(new BookButtonClickListener(this, str2, button, hashMap));
        this.val$subFieldsLayout.addView(this.val$preferenceView);
    }
}
