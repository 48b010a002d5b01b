/*
 * Runs on the UI thread after ChildFieldsLoaderThread and fills values into the child-field layout
 * that thread built. It climbs the same three parents to ll_childs, reparses the same child list
 * by position, and passes the loader's editable flag.
 */
package com.melrodex.android.v2.activity;

import android.widget.LinearLayout;

import com.melrodex.android.v2.R;

class ChildFieldsUiRunnable implements Runnable {
    final ChildFieldsLoaderThread loader;

    ChildFieldsUiRunnable(ChildFieldsLoaderThread loader) {
        this.loader = loader;
    }

    public void run() {
        this.loader.activity.collectFieldValues(((LinearLayout) this.loader.fieldsLayout.getParent().getParent().getParent()).findViewById(R.id.ll_childs), this.loader.activity.parseConfigFields(this.loader.activity.parseConfigFields(this.loader.trfConfigFieldModel.getTrfConfigFieldModels()).get(this.loader.position).getTrfConfigFieldModels()), false, this.loader.editable, false);
    }
}
