/*
 * Loads a nested sub-form of child fields off the UI thread, then hands off to the UI thread. It
 * parses the model's nested configs, picks the entry at position, and parses that entry's own
 * configs into child fields. addConfigFields receives those fields, and then ChildFieldsUiRunnable
 * is posted, which parses the same list again to fill in values.
 */
package com.melrodex.android.v2.activity;

import android.widget.LinearLayout;

import com.melrodex.android.v2.R;
import com.melrodex.models.TRFConfigFieldModel;

import java.util.ArrayList;

class ChildFieldsLoaderThread extends Thread {
    final ViewTRActivity activity;
    final boolean editable;
    final LinearLayout fieldsLayout;
    final int position;
    final TRFConfigFieldModel trfConfigFieldModel;

    ChildFieldsLoaderThread(ViewTRActivity activity, TRFConfigFieldModel trfConfigFieldModel, int position, LinearLayout fieldsLayout, boolean editable) {
        super();
        this.activity = activity;
        this.trfConfigFieldModel = trfConfigFieldModel;
        this.position = position;
        this.fieldsLayout = fieldsLayout;
        this.editable = editable;
    }

    public void run() {
        // The outer parse picks the option at position, and an out-of-range position throws
        // IndexOutOfBoundsException. The inner parse yields that option's child fields.
        ArrayList<TRFConfigFieldModel> childFields = this.activity.parseConfigFields(this.activity.parseConfigFields(this.trfConfigFieldModel.getTrfConfigFieldModels()).get(this.position).getTrfConfigFieldModels());
        // Three getParent steps climb from the fields layout to the row that holds ll_childs, so
        // this depends on the current layout nesting.
        LinearLayout fieldRow = (LinearLayout) this.fieldsLayout.getParent().getParent().getParent();
        // The activity's editable flag is passed here; this thread's own editable field is read
        // only by ChildFieldsUiRunnable.
        this.activity.addConfigFields(childFields, fieldRow.findViewById(R.id.ll_childs), ((TRFConfigFieldModel) this.fieldsLayout.getTag()).getId(), this.activity.editable, this.activity.travelRequest);
        this.activity.runOnUiThread(new ChildFieldsUiRunnable(this));
    }
}
