package com.melrodex.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;
import com.melrodex.models.MultiSelectModel;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The text box of a multi-select field. It holds the field's options, each with its checked
 * state, and shows what the form writes into it ("2 of 5 selected"). selectedValues holds values
 * still to be checked once the options arrive (a dependent field's options come later).
 */
public class MultiSelectEditText extends TextInputEditText {

    private String fieldId;
    private ArrayList<MultiSelectModel> items = new ArrayList<>();
    private JSONArray selectedValues;

    /**
     * The checked options, as last set by setItems, selectValues or markSelected. Both names are
     * the same list.
     */
    public ArrayList<MultiSelectModel> selectedItems = new ArrayList<>();
    public ArrayList<MultiSelectModel> selectedModels = selectedItems;

    public MultiSelectEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(String fieldId, ArrayList<MultiSelectModel> items) {
        this.fieldId = fieldId;
        setItems(items);
    }

    public void setItems(ArrayList<MultiSelectModel> items) {
        this.items = items;
        updateSelected();
    }

    /**
     * The options list itself, so callers may refill it in place.
     */
    public ArrayList<MultiSelectModel> getItems() {
        return items;
    }

    /**
     * A new list of the options checked now.
     */
    public ArrayList<MultiSelectModel> getSelectedItems() {
        ArrayList<MultiSelectModel> checked = new ArrayList<>();
        for (MultiSelectModel item : items) {
            if (item.isChecked())
                checked.add(item);
        }
        return checked;
    }

    /**
     * The values of the checked options, as the form submits them.
     */
    public JSONArray getSelectedArray() {
        JSONArray array = new JSONArray();
        for (MultiSelectModel item : getSelectedItems()) {
            array.put(item.getValue());
        }
        return array;
    }

    /**
     * Checks each option whose value is in values and returns how many values matched an option.
     * Other options keep their state. A null array matches nothing.
     */
    public int selectValues(JSONArray values) {
        int count = 0;
        if (values != null) {
            for (int i = 0; i < values.length(); i++) {
                String value = values.optString(i);
                for (MultiSelectModel item : items) {
                    if (item.getValue().equals(value)) {
                        item.setChecked(true);
                        count++;
                    }
                }
            }
        }
        updateSelected();
        return count;
    }

    public int markSelected(JSONArray values) {
        return selectValues(values);
    }

    public JSONArray getSelectedValues() {
        return selectedValues;
    }

    public void setSelectedValues(JSONArray selectedValues) {
        this.selectedValues = selectedValues;
    }

    private void updateSelected() {
        selectedItems.clear();
        selectedItems.addAll(getSelectedItems());
    }
}
