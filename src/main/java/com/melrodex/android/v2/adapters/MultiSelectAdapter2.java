package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.melrodex.models.MultiSelectModel;

public class MultiSelectAdapter2 extends ArrayAdapter<MultiSelectModel> {

    /**
     * Only subclasses can construct it, with their context. ArrayAdapter receives resource 0.
     */
    protected MultiSelectAdapter2(Context context) {
        super(context, 0);
    }

}
