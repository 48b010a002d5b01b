package com.melrodex.android.v2.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.models.TRFConfigFieldModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the to-date row of a date pair (value types FROMDATE and TODATE) in CreateTRActivity's
 * form and adds it to its parent. A tap opens the range picker with the FROMDATE field of the same
 * parent as the other end; a saved trip fills the date in.
 */
class ToDateFieldRunnable implements Runnable {
    private final CreateTRActivity activity;
    private final View view;
    private final TRFConfigFieldModel field;
    private final LinearLayout parent;

    ToDateFieldRunnable(CreateTRActivity activity, View view, TRFConfigFieldModel field, LinearLayout parent) {
        this.activity = activity;
        this.view = view;
        this.field = field;
        this.parent = parent;
    }

    @Override
    public void run() {
        TextInputLayout dateLayout = view.findViewById(R.id.til_date);
        final TextInputEditText dateEdit = view.findViewById(R.id.edit_date);
        ImageView policy = view.findViewById(R.id.policy);
        policy.setVisibility(View.INVISIBLE);
        final int id = Integer.parseInt(field.getId());
        dateEdit.setId(id);
        view.setTag(field);
        dateLayout.setHint(field.getName() + (field.isMandate() ? "*" : ""));
        if (activity.travelRequest != null && activity.travelRequest.getTravel_config() != null) {
            try {
                for (int i = 0; i < activity.travelRequest.getTravel_config().length(); i++) {
                    JSONObject config = activity.travelRequest.getTravel_config().getJSONObject(i);
                    if (field.getId().equals(config.getString("config_id"))) {
                        dateEdit.setText(config.getString("values"));
                        dateEdit.setTag(new JSONObject().put("config_id", field.getId()).put("values", config.getString("values")));
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showDateRangePicker(id, otherEnd(), false);
            }
        });
        dateEdit.setEnabled(!activity.isSubmitted);
        parent.addView(view);
    }

    /**
     * The id of the FROMDATE field among the parent's rows, or this field's own id without one.
     */
    private int otherEnd() {
        for (int i = 0; i < parent.getChildCount(); i++) {
            Object tag = parent.getChildAt(i).getTag();
            if (tag instanceof TRFConfigFieldModel && "FROMDATE".equalsIgnoreCase(((TRFConfigFieldModel) tag).getValueType())) {
                return Integer.parseInt(((TRFConfigFieldModel) tag).getId());
            }
        }
        return Integer.parseInt(field.getId());
    }
}
