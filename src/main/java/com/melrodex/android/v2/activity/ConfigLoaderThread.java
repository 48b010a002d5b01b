/*
 * Fills a dropdown field's option list off the UI thread and picks its initial selection. Option
 * names from the model's nested configs go into configValueList, which then becomes the layout's
 * tag. When a travel request exists, the option whose name matches the request's saved value is
 * selected. Without a request, the option whose id equals the model's default value id is
 * selected. Each selection is applied on the UI thread through SelectConfigRunnable.
 */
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
    final ViewTRActivity activity;
    final TRFConfigFieldModel configModel;
    final ArrayList configValueList;
    final TextInputEditText label;
    final TextInputLayout layout;
    final View view;

    ConfigLoaderThread(ViewTRActivity activity, TRFConfigFieldModel configModel, ArrayList configValueList, TextInputEditText label, TextInputLayout layout, View view) {
        super();
        this.activity = activity;
        this.configModel = configModel;
        this.configValueList = configValueList;
        this.label = label;
        this.layout = layout;
        this.view = view;
    }

    public void run() {
        int i;
        // -1 means no saved value matched any option.
        int selectedIndex = -1;
        String selectedValue = "";
        try {
            if (!(this.activity.travelRequest == null || this.activity.travelRequest.getTravel_config() == null)) {
                for (int j = 0; j < this.activity.travelRequest.getTravel_config().length(); j++) {
                    JSONObject config = this.activity.travelRequest.getTravel_config().getJSONObject(j);
                    // There is no break, so the last config entry with this id supplies the saved
                    // value.
                    if (this.configModel.getId().equals(config.getString("config_id"))) {
                        selectedValue = config.getString("values");
                    }
                }
            }
            for (i = 0; i < this.configModel.getTrfConfigFieldModels().length(); i++) {
                try {
                    String name = MelrodexUtils.jsonStringOrNull(this.configModel.getTrfConfigFieldModels().getJSONObject(i), "name");
                    // Names are appended in option order, so list index i matches option i only
                    // while no earlier option failed and was skipped.
                    this.configValueList.add(name);
                    // The match ignores case; for example, a saved "window" selects the option
                    // "Window". The label's text is set on the UI thread, but its tag is set from
                    // this background thread.
                    if (!(this.activity.travelRequest == null || name == null || !name.equalsIgnoreCase(selectedValue))) {
                        this.activity.runOnUiThread(() -> this.label.setText(name));
                        selectedIndex = i;
                        this.label.setTag(i);
                    }
                } catch (Exception e) {
                    Log.e("ViewTRActivity", Log.getStackTraceString(e));
                }
            }
            this.layout.setTag(this.configValueList);
        } catch (Exception e2) {
            Log.e("ViewTRActivity", Log.getStackTraceString(e2));
        }
        // Only the last matching option is applied, because selectedIndex is overwritten on each
        // match.
        if (selectedIndex != -1) {
            this.activity.runOnUiThread(new SelectConfigRunnable(this, selectedValue, selectedIndex));
        }
        // Defaults apply only when there is no travel request. For example, if option 2's id
        // equals default_value_id, configValueList.get(2) and index 2 are applied.
        if (this.activity.travelRequest == null) {
            i = 0;
            while (i < this.configModel.getTrfConfigFieldModels().length()) {
                try {
                    if (MelrodexUtils.jsonStringOrNull(this.configModel.getTrfConfigFieldModels().getJSONObject(i), "id").equalsIgnoreCase(this.configModel.getDefault_value_id())) {
                        this.activity.runOnUiThread(new SelectConfigRunnable(this, (String) this.configValueList.get(i), i));
                    }
                } catch (Exception e) {
                    Log.e("ViewTRActivity", Log.getStackTraceString(e));
                }
                i++;
            }
        }
    }
}
