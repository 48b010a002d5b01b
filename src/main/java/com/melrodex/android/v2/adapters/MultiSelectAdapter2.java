package com.melrodex.android.v2.adapters;

import android.widget.ArrayAdapter;

import com.melrodex.models.MultiSelectModel;

public class MultiSelectAdapter2 extends ArrayAdapter<MultiSelectModel> {

    /**
     * Only subclasses can construct it. ArrayAdapter receives a null context and resource 0.
     */
    protected MultiSelectAdapter2() {
        super(null, 0);
    }

}
