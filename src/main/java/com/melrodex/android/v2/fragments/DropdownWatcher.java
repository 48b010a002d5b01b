package com.melrodex.android.v2.fragments;

import android.text.Editable;
import android.text.TextWatcher;

import com.melrodex.models.ExtraFieldModel;

/**
 * Watches a dropdown field of ExtraFieldsFragment: when its chosen value changes, the fields that
 * depend on it are refreshed, as the text, number and container watchers beside it do.
 */
class DropdownWatcher implements TextWatcher {

    private final ExtraFieldsFragment fragment;
    private final ExtraFieldModel field;

    DropdownWatcher(ExtraFieldsFragment fragment, ExtraFieldModel field) {
        this.fragment = fragment;
        this.field = field;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        fragment.refreshDependents(field.getFieldId());
    }
}
