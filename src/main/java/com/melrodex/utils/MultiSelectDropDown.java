package com.melrodex.utils;

import com.melrodex.models.MultiSelectModel;

import java.util.ArrayList;

/**
 * The multi-select drop-down of a form field. Its listener hears which options of the field with
 * the given id are offered, each with its checked state.
 */
public class MultiSelectDropDown {

    public interface DropDownSelectionListener {
        void onItemsSelected(String id, ArrayList<MultiSelectModel> MultiModels);
    }
}
