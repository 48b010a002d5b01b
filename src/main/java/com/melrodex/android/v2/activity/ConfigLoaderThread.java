package com.melrodex.android.v2.activity;

import android.util.Log;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.models.TRFConfigFieldModel;
import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;

import org.json.JSONObject;

class ConfigLoaderThread extends Thread {
    final ViewTRActivity this$0;
    final TRFConfigFieldModel val$configModel;
    final ArrayList val$configValueList;
    final TextInputEditText val$label;
    final TextInputLayout val$layout;
    final View val$view;

    ConfigLoaderThread(ViewTRActivity ViewTRActivity, TRFConfigFieldModel tRFConfigFieldModel, ArrayList arrayList, TextInputEditText textInputEditText, TextInputLayout textInputLayout, View view) {
        super();
        this.this$0 = ViewTRActivity;
        this.val$configModel = tRFConfigFieldModel;
        this.val$configValueList = arrayList;
        this.val$label = textInputEditText;
        this.val$layout = textInputLayout;
        this.val$view = view;
    }

    public void run() {
        int i;
        int selectedIndex = -1;
        String selectedValue = "";
        try {
            if (!(this.this$0.travelRequest == null || this.this$0.travelRequest.getTravel_config() == null)) {
                for (int i3 = 0; i3 < this.this$0.travelRequest.getTravel_config().length(); i3++) {
                    JSONObject jSONObject = this.this$0.travelRequest.getTravel_config().getJSONObject(i3);
                    if (this.val$configModel.getId().equals(jSONObject.getString("config_id"))) {
                        selectedValue = jSONObject.getString("values");
                    }
                }
            }
            for (i = 0; i < this.val$configModel.getTrfConfigFieldModels().length(); i++) {
                try {
                    String jsonStringOrNull = MelrodexUtils.jsonStringOrNull(this.val$configModel.getTrfConfigFieldModels().getJSONObject(i), "name");
                    this.val$configValueList.add(jsonStringOrNull);
                    if (!(this.this$0.travelRequest == null || jsonStringOrNull == null || !jsonStringOrNull.equalsIgnoreCase(selectedValue))) {
                        this.val$label.setText(selectedValue);
                        selectedIndex = i;
                        this.val$label.setTag(i);
                    }
                } catch (Exception e) {
                    Log.e("ViewTRActivity", Log.getStackTraceString(e));
                }
            }
            this.val$layout.setTag(this.val$configValueList);
        } catch (Exception e2) {
            Log.e("ViewTRActivity", Log.getStackTraceString(e2));
        }
        if (selectedIndex != -1) {
            this.this$0.runOnUiThread(new SelectConfigRunnable(this, selectedValue, selectedIndex));
        }
        if (this.this$0.travelRequest == null) {
            i = 0;
            while (i < this.val$configModel.getTrfConfigFieldModels().length()) {
                try {
                    if (MelrodexUtils.jsonStringOrNull(this.val$configModel.getTrfConfigFieldModels().getJSONObject(i), "id").equalsIgnoreCase(this.val$configModel.getDefault_value_id())) {
                        this.this$0.applyDropdownSelection(Integer.parseInt(this.val$configModel.getId()), (String) this.val$configValueList.get(i), i, this.val$configValueList, true, this.val$view);
                    }
                } catch (Exception e22) {
                    Log.e("ViewTRActivity", Log.getStackTraceString(e22));
                }
                i++;
            }
        }
    }
}
