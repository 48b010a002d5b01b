package com.melrodex.android.v2.activity;

import android.widget.LinearLayout;

import com.melrodex.android.v2.R;
import com.melrodex.models.TRFConfigFieldModel;

class ChildFieldsUiRunnable implements Runnable {
    final ChildFieldsLoaderThread this$1;

    ChildFieldsUiRunnable(ChildFieldsLoaderThread ChildFieldsLoaderThread) {
        this.this$1 = ChildFieldsLoaderThread;
    }

    public void run() {
        this.this$1.this$0.collectFieldValues((LinearLayout) ((LinearLayout) this.this$1.val$fieldsLayout.getParent().getParent().getParent()).findViewById(R.id.ll_childs), this.this$1.this$0.parseConfigFields(((TRFConfigFieldModel) this.this$1.this$0.parseConfigFields(this.this$1.val$trfConfigFieldModel.getTrfConfigFieldModels()).get(this.this$1.val$i)).getTrfConfigFieldModels()), Boolean.valueOf(false), this.this$1.val$editable, false);
    }
}
