package com.melrodex.android.v2.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.MultiSelectModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.MultiSelectDropDown;
import com.melrodex.utils.MultiSelectEditText;

import app.callbacks.ItemChangeListener;
import app.callbacks.RecordListener;
import app.callbacks.TagListener;
import app.text.html.HtmlTextUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each child of ll_parent carries its ExtraFieldModel as its tag, and every lookup below casts
 * that tag to find the field's type and id.
 */
public class ExtraFieldsFragment extends Fragment implements TagListener, RecordListener,
        MultiSelectDropDown.DropDownSelectionListener, ItemChangeListener {


    /**
     * When true, refreshes apply dropdown and multi-select defaults even if the controlling value
     * was not modified.
     */
    private boolean createCall = false;
    /**
     * Receives each dependent value change together with the field id and this fragment's tag.
     */
    public interface DependentFieldListener {
        void onFieldValueChanged(String value, String fieldId, String fieldTag);

        int getFieldCount();
    }
    public interface FieldCallback {
        void onFieldSelected(int requestCode, String position, String tag);
    }
    public interface FieldValidator {
        boolean isValid();

        boolean isRequired();
    }
    /**
     * id is a view id in string form parsed with Integer.valueOf, so it must be numeric. Only
     * fields whose model type is number are written.
     */
    private void setNumberFieldValue(String id, String value) {
        if (id == null) {
            return;
        }
        View v = getView().findViewById(Integer.valueOf(id));
        if (((ExtraFieldModel) v.getTag()).getNameType().equalsIgnoreCase("number")) {
            ((TextInputEditText) v.findViewById(R.id.edit_number)).setText(value);
        }
    }

    /**
     * Each child must be a LinearLayout holding an edit_airline input. Matching is exact and
     * case-sensitive, and a null value never matches.
     */
    private boolean containsAirlineValue(ViewGroup ll, String value) {
        int childCount = ll.getChildCount();
        for (int i = 0; i < childCount; i++) {
            LinearLayout parent = (LinearLayout) ll.getChildAt(i);
            String s = ((TextInputEditText) parent.findViewById(R.id.edit_airline))
                    .getText().toString();
            if (value != null) {
                if (s.equals(value))
                    return true;
            }
        }
        return false;
    }
    /**
     * Holds the fragment created by the most recent factory call; every call replaces it.
     */
    public static ExtraFieldsFragment instance;
    String extraFieldsJson;
    /**
     * Puts the fields and editability in the arguments; the createCall argument is not set here.
     */
    public static ExtraFieldsFragment newInstance(ArrayList<ExtraFieldModel> fieldsList,
                                                  boolean haveCreatePermission) {
        Bundle args = new Bundle();
        instance = new ExtraFieldsFragment();
        args.putParcelableArrayList("fieldsList", fieldsList);
        args.putBoolean("editable", haveCreatePermission);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Same as newInstance, but also records whether this is a create call.
     */
    public static ExtraFieldsFragment newInstanceForCall(ArrayList<ExtraFieldModel> fieldsList,
                                                         boolean haveCreatePermission, boolean isCreateCall) {
        Bundle args = new Bundle();
        instance = new ExtraFieldsFragment();
        args.putParcelableArrayList("fieldsList", fieldsList);
        args.putBoolean("editable", haveCreatePermission);
        args.putBoolean("createCall", isCreateCall);
        instance.setArguments(args);
        return instance;
    }

    String fragmentTag;
    DependentFieldListener listener;


    /**
     * Rebuilds every field view from scratch. Does nothing before the view exists, and a null list
     * leaves the container empty.
     */
    public void buildFields(ArrayList<ExtraFieldModel> extraFieldModelArrayList) {
        if (getView() != null) {
            View v = getView();
            ViewGroup ll = v.findViewById(R.id.ll_parent);
            ll.removeAllViews();
            if (extraFieldModelArrayList != null) {
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                int topPadding =
                        (int) getActivity().getResources().getDimension(R.dimen.margin_form_fields);
                // Each field view gets the form-field margin on top only.
                params.setMargins(0, topPadding, 0, 0);
                addFieldViews(params, v, extraFieldModelArrayList);
                // Recalc watchers are attached only when this fragment is tagged "expression".
                if (fragmentTag != null && fragmentTag.equals("expression")) {
                    attachRecalcWatchers();
                }
            }
        }
    }

    /**
     * Writes value into the child whose model field id equals fieldId. Nothing happens when value
     * is null or the view does not exist yet.
     */
    public void setFieldValue(String fieldId, String value, String fieldType, String fieldKey) {
        if (value == null || getView() == null) return;

        LinearLayout parent = getView().findViewById(R.id.ll_parent);
        if (parent == null) return;

        for (int i = 0, count = parent.getChildCount(); i < count; i++) {
            try {
                View v = parent.getChildAt(i);
                ExtraFieldModel field = (ExtraFieldModel) v.getTag();
                String fieldTypeName = field.getNameType();

                if (!fieldId.equals(field.getFieldId())) continue;

                // Errors while filling a matched field are ignored
                try {
                    if (fieldTypeName.equalsIgnoreCase("text")) {
                        if (field.getFieldType() != null
                                && field.getFieldType().equalsIgnoreCase("text_area")) {
                            TextView mEditText = v.findViewById(R.id.edit_text);
                            mEditText.setText(value);
                        } else {
                            TextInputEditText mEditText = v.findViewById(R.id.edit_text);
                            mEditText.setText(value);
                        }
                    } else if (fieldTypeName.equalsIgnoreCase("number")) {
                        TextInputEditText mEditText = v.findViewById(R.id.edit_number);
                        mEditText.setText(value);
                    } else if (fieldTypeName.equalsIgnoreCase("date")) {
                        // Date inputs are found by using the field id as the view id, not a fixed
                        // resource id.
                        TextInputEditText mEditText = v.findViewById(Integer.valueOf(field.getFieldId()));
                        mEditText.setText(value);
                    } else if (fieldTypeName.equalsIgnoreCase("dropdown")) {
                        RelativeLayout relativeLayout = (RelativeLayout) v;
                        TextInputLayout mTextInputLayout = relativeLayout.findViewById(R.id.til);
                        ImageView clearBtn = relativeLayout.findViewById(R.id.clearSelectedValue_imageview);
                        TextInputEditText mEditText = mTextInputLayout.findViewById(R.id.edit_value);
                        mEditText.setText(value);
                        // The clear button appears only for a non-empty value on a field that is
                        // not mandatory.
                        if (value.length() > 0 && !field.isMandate()) {
                            clearBtn.setVisibility(View.VISIBLE);
                        }else {
                            clearBtn.setVisibility(View.GONE);
                        }
                        TextInputEditText mEditText2 = mTextInputLayout.findViewById(R.id.edit_value);
                        ArrayList<String> valuesList = field.getValuesList();
                        if (value != null && !value.isEmpty() && valuesList != null) {

                            mEditText2.setText(value);
                            int selectPosition = valuesList.indexOf(value);
                            mEditText2.setTag(selectPosition);

                            // Only a value present in the option list refreshes dependants with
                            // the "extraField" key and reaches the listener. Any other value
                            // leaves the tag at -1.
                            if (valuesList.size() > 0 && selectPosition != -1) {
                                refreshFieldView(field.getFieldId(), valuesList.get(selectPosition), "extraField", false);
                                if (listener != null && valuesList.size() > 0) {
                                    listener.onFieldValueChanged(valuesList.get(selectPosition), field.getFieldId(), fragmentTag);
                                }
                            }
                            if (value.length() > 0 && !field.isMandate()) {
                                clearBtn.setVisibility(View.VISIBLE);
                            }else {
                                clearBtn.setVisibility(View.GONE);

                            }

                        }
                    } else if (fieldTypeName.equalsIgnoreCase("con_type")) {
                        TextInputEditText mEditText = v.findViewById(R.id.edit_value);
                        mEditText.setText(value);
                        // Tag 0 is set for any value. The key is updated only when fieldType
                        // carries this field's id.
                        mEditText.setTag(0);
                        if (fieldType != null && field.getFieldId().equals(fieldType)) {
                            field.setKey(fieldKey);
                        }
                    } else {
                        if (fieldTypeName.equalsIgnoreCase("date_diff")) {
                            TextInputEditText mEditText = v.findViewById(R.id.edit_number);
                            mEditText.setText(value);
                        }
                    }
                } catch (Exception ignored) {
                }

            } catch (Exception e) {
                MelrodexUtils.logCrashlyticsEvent(
                        Log.ERROR, "extraFieldsFragment", "in refreshFieldView", getActivity());
                MelrodexUtils.logCrashlyticsException(e);
            }
        }
    }
    /**
     * Treats the value as a fresh change, so dependent fields are reset and defaults reapplied.
     */
    public void applyDependentValue(String fieldId, String value, String fieldKey) {
        refreshFieldView(fieldId, value, fieldKey, true);
    }
    /**
     * Pushes a changed value of fieldId, or of fieldKey when fieldId is null, to every field that
     * depends on it. It toggles visibility, fills text and number fields, and rebuilds dropdown
     * options. With isModifiedDependentFieldValue true, stale entries are cleared and defaults
     * reapplied; with false, current selections are kept. A null value is only logged.
     */
    public void refreshFieldView(String fieldId, String value, String fieldKey, boolean isModifiedDependentFieldValue) {
        if (value == null) {
            MelrodexUtils.logCrashlyticsEvent(
                    Log.ERROR,
                    "extraFieldsFragment",
                    "in refreshFieldView : " + fieldKey + " - field key is null",
                    getActivity());
            return;
        }

        if (getView() == null) return;

        LinearLayout parent = getView().findViewById(R.id.ll_parent);
        if (parent == null) return;

        for (int i = 0, count = parent.getChildCount(); i < count; i++) {
            // Each child is handled in its own try, so one malformed field does not stop the rest
            // from refreshing.
            try {
                View child = parent.getChildAt(i);
                ExtraFieldModel field = (ExtraFieldModel) child.getTag();
                String fieldTypeName = field.getNameType();
                JSONObject dependentOn = field.getDependentOn();

                if (dependentOn == null) continue;

                String dependentField = MelrodexUtils.getStringFromJson(dependentOn, "field");
                String dependentId = MelrodexUtils.getStringFromJson(dependentOn, "id");
                JSONArray fieldKeys = MelrodexUtils.getJSONArrayFromJson(dependentOn, "field_key");

                boolean isValueFound = false;
                boolean ifIdIsNotNull = (dependentId != null) && (fieldId != null) && (fieldId.equals(dependentId));

                // A child is affected when its dependent_on id equals fieldId. Only when fieldId
                // is null is it matched instead by its dependent_on field equalling fieldKey.
                if (ifIdIsNotNull || (dependentField.equals(fieldKey) && (fieldId == null))) {
                    // Visibility changes only for a field that has a non-empty field_key list and
                    // is not marked invisible. The child shows when value is one of the keys and
                    // is hidden otherwise. isValueFound stays false when there is no such list.
                    if (fieldKeys != null && fieldKeys.length()>0 && !field.isInvisible()) {
                        for (int z = 0; z < fieldKeys.length(); z++) {
                            if (value.equals(fieldKeys.getString(z))) {
                                isValueFound = true;
                                break;
                            }
                        }
                        if (isValueFound) {
                            child.setVisibility(View.VISIBLE);
                        } else {
                            child.setVisibility(View.GONE);


                        }
                    }
                    if (field.getValueS() == null) continue;

                    // valueS is a JSON object keyed by the controlling value. Text and number
                    // fields map that key to a literal, and dropdowns map it to an object whose
                    // keys become the options.
                    JSONObject jsonObject = new JSONObject(field.getValueS());
                    Iterator<String> keys = jsonObject.keys();

                    if (fieldTypeName.equalsIgnoreCase("text")) {
                        if (field.getFieldType() != null && field.getFieldType().equalsIgnoreCase("text_area")) {
                            TextView mEditText = child.findViewById(R.id.edit_text);
                            if (field.isHidden()) {
                                boolean isFound = false;
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    if (key.equals(value)) {
                                        HtmlTextUtils.setText(mEditText,
                                                jsonObject.getString(key) == null ? "" : jsonObject.getString(key));
                                        mEditText.setTag(jsonObject.getString(key));
                                        isFound = true;
                                        break; // Exit the loop once a match is found
                                    }
                                }

                                // For a hidden text area the default is not preset as found. With
                                // the value in field_key and no entry, the default is shown.
                                // Otherwise the text is blanked when the change is a modified
                                // dependent value or the value is outside field_key.
                                if (isValueFound) {
                                    if (field.getDefaultValue() != null && !isFound) {
                                        mEditText.setText(field.getDefaultValue());
                                    } else if (!isFound && isModifiedDependentFieldValue)
                                        mEditText.setText("");
                                } else {
                                    if (!isFound)
                                        mEditText.setText("");
                                }
                            } else {
                                // Text areas that are not hidden are skipped entirely, including
                                // the recalculation below.
                                continue;
                            }
                        } else {
                            TextInputEditText mEditText = child.findViewById(R.id.edit_text);
                            boolean isFound = false;
                            // A non-null default counts as found, so a field with a default is
                            // never blanked here when the value has no entry.
                            if (field.getDefaultValue() != null) isFound = true;
                            while (keys.hasNext()) {
                                String key = keys.next();
                                if (key.equals(value)) {
                                    mEditText.setText(jsonObject.getString(key));
                                    isFound = true;
                                    break; // Exit the loop once a match is found
                                }
                            }
                            if (isValueFound) {
                                if (field.getDefaultValue() != null && !isFound) {
                                    mEditText.setText(field.getDefaultValue());
                                } else if (!isFound && isModifiedDependentFieldValue)
                                    mEditText.setText("");
                            } else {
                                if (!isFound)
                                    mEditText.setText("");
                            }
                        }
                        // Recalculate after the text changes so values derived from this field see
                        // the new content.
                        calculateFieldValue(field.getFieldId());
                    } else if (fieldTypeName.equalsIgnoreCase("number")) {
                        if (field.getFieldType() != null
                                && field.getFieldType().equalsIgnoreCase("date_diff")) {
                            TextInputEditText mEditText = child.findViewById(R.id.edit_number);
                            boolean isFound = false;
                            if (field.getDefaultValue() != null) isFound = true;
                            while (keys.hasNext()) {
                                String key = keys.next();
                                if (key.equals(value)) {
                                    mEditText.setText(jsonObject.getString(key));
                                    isFound = true;
                                    break; // Exit the loop once a match is found
                                }
                            }
                            if (isValueFound) {
                                if (field.getDefaultValue() != null && !isFound) {
                                    mEditText.setText(field.getDefaultValue());
                                }
                            } else {
                                if (!isFound)
                                    mEditText.setText("");
                            }
                        } else {
                            TextInputEditText mEditText = child.findViewById(R.id.edit_number);
                            boolean isFound = false;
                            if (field.getDefaultValue() != null) isFound = true;
                            while (keys.hasNext()) {
                                String key = keys.next();
                                if (key.equals(value)) {
                                    mEditText.setText(jsonObject.getString(key));
                                    isFound = true;
                                    break; // Exit the loop once a match is found
                                }
                            }
                            if (isValueFound) {
                                if (field.getDefaultValue() != null && !isFound) {
                                    mEditText.setText(field.getDefaultValue());
                                }
                            } else {
                                if (!isFound)
                                    mEditText.setText("");
                            }
                        }
                        calculateFieldValue(field.getFieldId());
                    } else if (fieldTypeName.equalsIgnoreCase("dropdown")) {
                        RelativeLayout relativeLayout = (RelativeLayout) child;
                        TextInputLayout mTextInputLayout = relativeLayout.findViewById(R.id.til);
                        ImageView clearButton = relativeLayout.findViewById(R.id.clearSelectedValue_imageview);
                        TextInputEditText mEditText = mTextInputLayout.findViewById(R.id.edit_value);
                        String previousSelectedValue = mEditText.getText().toString();

                        // Clear existing values and prepare for new ones
                        ArrayList<String> valuesList = field.getValuesList();
                        if (valuesList == null) valuesList = new ArrayList<>();
                        // The model's own list is cleared in place and refilled, so anything
                        // holding that list sees the new options.
                        valuesList.clear();
                        ArrayList<String> valuesCat = new ArrayList<>();

                        boolean isFound = false;
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (key.equals(value)) {
                                JSONObject obj = jsonObject.getJSONObject(key);
                                Iterator<String> mKeys = obj.keys();
                                while(mKeys.hasNext()) {
                                    String mKey = mKeys.next();
                                    valuesCat.add(mKey);
                                }
                                isFound = true;
                            }
                        }

                        if (isFound) {
                            // Options are sorted before being stored, so any index kept in the tag
                            // refers to the sorted order.
                            MelrodexUtils.sortList(valuesCat);
                            valuesList.addAll(valuesCat);

                            // Reset field value if required
                            if (isModifiedDependentFieldValue) {
                                mEditText.setText("");
                            }

                            // Defaults apply only on a create call or when the controlling value
                            // was modified. defaultValue is a JSON object from controlling value
                            // to option, so {"A":"X"} with value "A" selects "X".
                            if (field.getDefaultValue() != null && (this.createCall || isModifiedDependentFieldValue)) {
                                String mValue = null;
                                JSONObject object = new JSONObject(field.getDefaultValue());
                                mValue = MelrodexUtils.getStringFromJson(object, value);
                                if (mValue != null) {
                                    mEditText.setText(mValue);
                                    // The tag holds the selected index in valuesList. indexOf
                                    // gives -1 when the default is not among the options.
                                    mEditText.setTag(valuesList.indexOf(mValue));
                                    if (mValue.length() > 0 && !field.isMandate())
                                        clearButton.setVisibility(View.VISIBLE);
                                    else clearButton.setVisibility(View.GONE);
                                    previousSelectedValue = mValue;
                                }
                                final String selectedValue = mValue;
                                // After 500 ms, pass the applied default on to the fields that
                                // depend on this dropdown and notify the listener. If no default
                                // matched, selectedValue is null and the nested refresh only logs
                                // and returns.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshFieldView(field.getFieldId(), selectedValue, "extraField", isModifiedDependentFieldValue);
                                        if (listener != null) {
                                            listener.onFieldValueChanged(selectedValue, field.getFieldId(), fragmentTag);
                                        }
                                    }
                                }, 500);
                            }

                        } else {
                            // Reset field if no valid values are found
                            if (isModifiedDependentFieldValue) {
                                mEditText.setText("");
                            }
                            // No option set exists for this value, so fields depending on this
                            // dropdown are refreshed at once with an empty value, which cascades
                            // down the chain.
                            refreshFieldView(field.getFieldId(), "", "extraField", isModifiedDependentFieldValue);
                        }

                        if (mEditText.getText().toString().length() > 0 && !field.isMandate())
                            clearButton.setVisibility(View.VISIBLE);
                        else clearButton.setVisibility(View.GONE);

                        // Update field data and selection index
                        field.setValuesList(valuesList);
                        // When the controlling value was not modified, keep the earlier text and
                        // point the tag at its index in the new list, or -1 if it is no longer
                        // offered.
                        if (!isModifiedDependentFieldValue) {
                            mEditText.setTag(valuesList.indexOf(previousSelectedValue));
                        }
                    } else if (fieldTypeName.equalsIgnoreCase("multi_select_dropdown")) {

                        // For Multi Select Drop Downs
                        LinearLayout linearLayout = (LinearLayout) child;

                        MultiSelectEditText multiSelectEditText = linearLayout.findViewById(R.id.edit_value);
                        ArrayList<MultiSelectModel> valuesIds = multiSelectEditText.getItems();
                        // The edit text's own item list is emptied and refilled in place.
                        valuesIds.clear();
                        ArrayList<MultiSelectModel> valuesCat = new ArrayList<>();

                        boolean isFound = false;
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (key.equals(value)) {
                                JSONObject obj = jsonObject.getJSONObject(key);
                                Iterator<String> mKeys = obj.keys();
                                while(mKeys.hasNext()) {
                                    String mKey = mKeys.next();
                                    MultiSelectModel categoryModel = new MultiSelectModel();
                                    categoryModel.setValue(mKey);
                                    categoryModel.setId(mKey);
                                    valuesCat.add(categoryModel);
                                }
                                isFound = true;
                            }
                        }

                        if (isFound) {
                            Collections.sort(valuesCat, MultiSelectModel.ALPHABETICAL_ORDER);
                            valuesIds.addAll(valuesCat);
                        }

                        String defaultValue = field.getDefaultValue();

                        // Set default values for multiselect drop down if available
                        if((createCall || isModifiedDependentFieldValue) && defaultValue != null) {
                            JSONArray array = null;
                            JSONObject object = new JSONObject(defaultValue);
                            array = MelrodexUtils.getJSONArrayFromJson(object, value);
                            String text = multiSelectEditText.markSelected(array)
                                    + " of "
                                    + valuesIds.size()
                                    + " selected";
                            multiSelectEditText.setText(text);
                            // Propagate the default selection after 500 ms, once the new items are
                            // in place.
                            multiSelectEditText.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onMultiSelectChanged(field.getFieldId(), multiSelectEditText.selectedModels);
                                }
                            },500);
                        }

                        if (!isModifiedDependentFieldValue) {
                            int selectedItems = 0;

                            // Re-check the previously selected values in the refreshed items
                            JSONArray mArray = multiSelectEditText.getSelectedValues();

                            if (mArray != null && mArray.length() > 0) {
                                for (int j = 0; j < mArray.length(); j++) {
                                    for (MultiSelectModel item : valuesIds) {
                                        if (item.getValue().equals(mArray.getString(j))) {
                                            selectedItems++;
                                            item.setChecked(true);
                                        }
                                    }
                                }
                                // Pending selected values are consumed once so a later refresh
                                // does not re-check them.
                                multiSelectEditText.setSelectedValues(null);
                            }
                            // The count covers only earlier selections still offered. Three saved
                            // values of which two remain give "2 of N selected".
                            multiSelectEditText.setText(selectedItems + " of "
                                    + valuesIds.size() + " selected");
                        }
                    } else if (fieldTypeName.equalsIgnoreCase("con_type")) {
                        TextInputEditText mEditText = child.findViewById(R.id.edit_value);
                        if (isValueFound) {
                            if (field.getDefaultValue() != null) {
                                mEditText.setText(field.getDefaultValue());
                            } else if (isModifiedDependentFieldValue) {
                                mEditText.setText("");
                            }
                        } else {
                            // Outside the field_key list the value is always blanked, default or
                            // not.
                            mEditText.setText("");
                        }
                        // The tag is -1 after every refresh of this type.
                        mEditText.setTag(-1);
                    }

                }
            } catch (JSONException e) {
                MelrodexUtils.logCrashlyticsEvent(Log.ERROR,"extraFieldsFragment",
                        "in refreshFieldView",getActivity());
                MelrodexUtils.logCrashlyticsException(e);
            } catch (Exception e) {
                MelrodexUtils.logCrashlyticsEvent(
                        Log.ERROR, "extraFieldsFragment", "in refreshFieldView", getActivity());
                MelrodexUtils.logCrashlyticsException(e);
            }
        }
    }
}
