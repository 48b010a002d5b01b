package com.melrodex.android.v2.activity;

import android.widget.LinearLayout;

import com.melrodex.android.v2.R;
import com.melrodex.models.TRFConfigFieldModel;

import java.util.ArrayList;

class ChildFieldsLoaderThread extends Thread {
    final ViewTRActivity this$0;
    final boolean val$editable;
    final LinearLayout val$fieldsLayout;
    final int val$i;
    final TRFConfigFieldModel val$trfConfigFieldModel;

    ChildFieldsLoaderThread(ViewTRActivity ViewTRActivity, TRFConfigFieldModel tRFConfigFieldModel, int i, LinearLayout linearLayout, boolean z) {
        super();
        this.this$0 = ViewTRActivity;
        this.val$trfConfigFieldModel = tRFConfigFieldModel;
        this.val$i = i;
        this.val$fieldsLayout = linearLayout;
        this.val$editable = z;
    }

    public void run() {
        ArrayList parseConfigFields = this.this$0.parseConfigFields(((TRFConfigFieldModel) this.this$0.parseConfigFields(this.val$trfConfigFieldModel.getTrfConfigFieldModels()).get(this.val$i)).getTrfConfigFieldModels());
        LinearLayout linearLayout = (LinearLayout) this.val$fieldsLayout.getParent().getParent().getParent();
        this.this$0.addConfigFields(parseConfigFields, (LinearLayout) linearLayout.findViewById(R.id.ll_childs), ((TRFConfigFieldModel) this.val$fieldsLayout.getTag()).getId(), this.this$0.editable, this.this$0.travelRequest);
        this.this$0.runOnUiThread(new ChildFieldsUiRunnable(this));
    }
}
