package com.melrodex.android.v2.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraFieldsFragment extends Fragment implements TagListener, RecordListener, MultiSelectDropDown.DropDownSelectionListener, ItemChangeListener {

    public static ExtraFieldsFragment instance;
    public View rootView = null;
    View contentView = null;
    String extraFieldsJson, fragmentTag;
    JexlEngine jexlEngine;
    Expression expression;
    FieldCallback fieldValueSetter;
    EditableListener editableListener;
    DependentFieldListener listener;
    DependencyListener dependencyListener;
    ExpressionCallback callback;
    private boolean editable = true, createCall = false;
    HashMap<String, ArrayList<String>> expressionDepMap, concatDepMap, gstinDepMap;
    ArrayList<ExtraFieldModel> extraFields;
    private HashMap<String, String> extraValues = new HashMap<>();

    /**
     * Also stores the new fragment in the static instance, replacing the one created before. The
     * arguments go under the keys fieldsList, editable, createCall and tag.
     */
    public static ExtraFieldsFragment newInstance(ArrayList<ExtraFieldModel> paramArrayList, boolean editable, boolean editabled, String params) {

        Bundle bundle = new Bundle();
        instance = new ExtraFieldsFragment();
        bundle.putParcelableArrayList("fieldsList", paramArrayList);
        bundle.putBoolean("editable", editable);
        bundle.putBoolean("createCall",editabled);
        bundle.putString("tag", params);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Every child of ll_parent must carry its ExtraFieldModel as its tag. Children are read last
     * to first, so date_diff fields are recomputed in reverse display order.
     */
    private void recalculateDateDiffFields() {
        List<ExtraFieldModel> allFields = new ArrayList<>();
        LinearLayout parentLayout = getView().findViewById(R.id.ll_parent);
        int count = parentLayout.getChildCount();

        while (count > 0) {
            allFields.add((ExtraFieldModel) parentLayout.getChildAt(--count).getTag());
        }

        HashMap<String, ExtraFieldModel> fieldMap = new HashMap<>();
        for (ExtraFieldModel fieldModel : allFields) {
            fieldMap.put(fieldModel.getFieldId(), fieldModel);
        }

        for (ExtraFieldModel current : allFields) {
            if (current.getFieldType() != null && current.getFieldType().equalsIgnoreCase("date_diff")) {
                String fromDateId = current.getFromDate();
                String diffValue = "";
                String toDateId, format, fromValue, toValue;

                // Calculate difference only if 'from' date is specified
                if (fromDateId == null || current.getFromDate().isEmpty()) {
                    // No 'from' date specified
                } else {
                    fromDateId = current.getFromDate();
                    toDateId = current.getToDate();
                    format = current.getFormat();

                    // The from and to field ids are parsed as ints and used as view ids, so a
                    // non-numeric id throws NumberFormatException.
                    TextInputEditText fromView = parentLayout.findViewById(Integer.parseInt(fromDateId));
                    TextInputEditText toView = parentLayout.findViewById(Integer.parseInt(toDateId));
                    fromValue = "";
                    toValue = "";

                    if (fromView != null) {
                        // Concatenating with "" turns the Editable into a String; an empty box
                        // leaves the value empty.
                        fromValue = fromValue + Objects.requireNonNull(fromView.getText());
                    }

                    if (toView != null) {
                        toValue = toValue + Objects.requireNonNull(toView.getText());
                    }

                    diffValue = calculateDateDiff(fromValue, toValue, format);
                }

                // set the calculated difference value
                setNumberFieldValue(current.getFieldId(), diffValue);
                try {
                    applyFieldAction(current.getFieldId(), diffValue, null);
                } catch (JSONException e) {
                }
            }
        }
    }


    /**
     * Re-filters every child whose dependent_on id matches fieldId, using the parent's current
     * values. A JSONException on one child is logged and the loop moves on to the next child.
     */
    private void refreshFieldView(String fieldId, ArrayList<String> value) {

        if (getView() != null) {

            LinearLayout parentLayout = getView().findViewById(R.id.ll_parent);

            if (parentLayout != null) {
                int count = parentLayout.getChildCount();

                for (int i = 0; i < count; ++i) {
                    try {
                        View view = parentLayout.getChildAt(i);
                        ExtraFieldModel extraField = (ExtraFieldModel) view.getTag();
                        String nameType = extraField.getNameType();
                        JSONObject dependentOn = extraField.getDependentOn();
                        if (dependentOn != null) {
                            String id = MelrodexUtils.jsonStringOrNull(dependentOn, "id");
                            JSONArray field_key = MelrodexUtils.jsonArrayOrNull(dependentOn, "field_key");
                            if (id != null && fieldId.equals(id)) {

                                // With a non-empty field_key, the child is visible only if at
                                // least one parent value appears in field_key. An empty or absent
                                // field_key leaves visibility untouched.
                                if (field_key != null && field_key.length() > 0) {
                                    boolean show = false;

                                    for (int j = 0; j < value.size(); j++) {
                                        for (int k = 0; k < field_key.length(); k++) {
                                            if (value.get(j).equals(field_key.getString(k))) {
                                                show = true;
                                                break;
                                            }
                                        }
                                        if (show)
                                            break;
                                    }

                                    if (show) {
                                        view.setVisibility(View.VISIBLE);

                                    } else {
                                        view.setVisibility(View.GONE);
                                    }
                                }

                                // valueS maps each parent value to an object whose keys are this
                                // child's choices; the choices of all matching parent values are
                                // merged.
                                String valueS = extraField.getValueS();
                                JSONObject object = new JSONObject(valueS);

                                Iterator<String> keys = object.keys();
                                if (nameType.equalsIgnoreCase("dropdown")) {

                                    TextInputEditText editText = ((TextInputLayout) ((RelativeLayout) view).findViewById(R.id.til)).findViewById(R.id.edit_value);
                                    String selectedValue = editText.getText().toString();

                                    ArrayList<String> values = extraField.getValuesList();
                                    // The model's own list is cleared in place, so when no parent
                                    // value matches, the dropdown is left with no choices.
                                    values.clear();
                                    ArrayList<String> list = new ArrayList<>();
                                    boolean found = false;

                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        for (String f : value) {
                                            if (key.equals(f)) {
                                                found = true;
                                                JSONObject object2 = object.getJSONObject(key);
                                                Iterator<String> keyIterator = object2.keys();
                                                while (keyIterator.hasNext()) {
                                                    list.add(keyIterator.next());
                                                }
                                            }
                                        }
                                    }

                                    if (found) {
                                        // sort
                                        MelrodexUtils.sortStrings(list);
                                        values.addAll(list);
                                    }

                                    extraField.setValuesList(values);
                                    // Keeps the index of the previous selection within the rebuilt
                                    // list, or -1 once that choice is gone.
                                    editText.setTag(values.indexOf(selectedValue));
                                }
                                else if (nameType.equalsIgnoreCase("multi_select_dropdown")) {
                                    MultiSelectEditText editText = ((LinearLayout) view).findViewById(R.id.edit_value);
                                    ArrayList<MultiSelectModel> data = editText.getItems();

                                    // selected items
                                    ArrayList<MultiSelectModel> selectedItems = editText.getSelectedItems();

                                    // Clears the editor's item list in place; the rebuilt choices
                                    // are added back into the same list.
                                    data.clear();

                                    ArrayList<MultiSelectModel> list = new ArrayList<>();
                                    boolean found = false;

                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        for (String f : value) {
                                            if (key.equals(f)) {
                                                found = true;
                                                JSONObject object2 = object.getJSONObject(key);
                                                Iterator<String> keyIterator = object2.keys();
                                                while (keyIterator.hasNext()) {
                                                    String s = keyIterator.next();
                                                    MultiSelectModel multiSelectModel = new MultiSelectModel();
                                                    multiSelectModel.setValue(s);
                                                    multiSelectModel.setId(s);
                                                    list.add(multiSelectModel);
                                                }
                                            }
                                        }
                                    }

                                    if (found) {
                                        Collections.sort(list, MultiSelectModel.ALPHABETICAL_ORDER);
                                        data.addAll(list);
                                    }

                                    int selectedCount = 0;
                                    JSONArray selectedValues = editText.getSelectedValues();

                                    // Pending selected values take priority and are consumed once
                                    // by resetting them to null. Otherwise, earlier selections
                                    // that still exist stay checked.
                                    if (selectedValues != null && selectedValues.length() > 0) {
                                        for (int j = 0; j < selectedValues.length(); j++) {
                                            for (MultiSelectModel multiSelectModel : data) {
                                                if (multiSelectModel.getValue().equals(selectedValues.getString(j))) {
                                                    ++selectedCount;
                                                    multiSelectModel.setChecked(true);
                                                }
                                            }
                                        }
                                        // resetting selected values
                                        editText.setSelectedValues(null);
                                    }
                                    else if (selectedItems != null && selectedItems.size() > 0) {
                                        for (MultiSelectModel item : selectedItems) {
                                            for (MultiSelectModel multiSelectModel : data) {
                                                if (multiSelectModel.getValue().equals(item.getValue())) {
                                                    ++selectedCount;
                                                    multiSelectModel.setChecked(true);
                                                }
                                            }
                                        }
                                    }

                                    // Shows the count as "n of m selected", where m is the number
                                    // of rebuilt choices.
                                    editText.setText(selectedCount + " of " + data.size() + " selected");

                                }
                                else if (nameType.equalsIgnoreCase("file")) {

                                }

                            }
                        }
                    } catch (JSONException e) {
                        MelrodexUtils.logCrashlyticsEvent(Log.ERROR, "extraFieldsFragment", "in refreshFieldView", getActivity());
                        MelrodexUtils.logCrashlyticsException(e);
                    }
                }
            }
        }
    }

    /**
     * Scales by 10^decimals, rounds half up, then scales back. For example roundTo(2.345, 2) gives
     * 234.5, which rounds to 235 and returns 2.35. Negative decimals throw.
     */
    public static double roundTo(double data, int decimals) {
        if (decimals < 0) {
            throw new IllegalArgumentException();
        }
        long factor = (long) Math.pow(10, decimals);
        data *= factor;
        long roundValue = Math.round(data);
        return (double) roundValue / factor;
    }

    /**
     * The string comes from Double's own formatting, so whole results keep a trailing ".0", e.g.
     * roundTo(2.5, 0) becomes "3.0".
     */
    private String formatDouble(Double data, int decimals) {
        return "" + roundTo(data, decimals);
    }

    /**
     * Expects dates as year-month-day split on '-', year first. Either side empty gives an empty
     * result, so a half-filled pair clears the difference instead of failing.
     */
    private String calculateDateDiff(String fromDateS, String toDateS, String format) {
        if (fromDateS.isEmpty() || toDateS.isEmpty()) {
            return "";
        }

        String[] fromParts = fromDateS.split("-");
        String[] toParts = toDateS.split("-");

        int fy = Integer.parseInt(fromParts[0]),
                fm = Integer.parseInt(fromParts[1]),
                fd = Integer.parseInt(fromParts[2]),
                ty = Integer.parseInt(toParts[0]),
                tm = Integer.parseInt(toParts[1]),
                td = Integer.parseInt(toParts[2]);

        // GregorianCalendar months are zero-based, hence the minus one; both dates are midnight in
        // the default time zone.
        GregorianCalendar fromGDate = new GregorianCalendar(fy, fm - 1, fd);
        GregorianCalendar toGDate = new GregorianCalendar(ty, tm - 1, td);
        long diff = toGDate.getTimeInMillis() - fromGDate.getTimeInMillis();

        // The cast truncates toward zero. A one-day gap is 86,400,000 ms and yields 1; a 'to' date
        // earlier than 'from' yields a negative count.
        int diffD = (int) (diff / (1000f * 60 * 60 * 24));

        return diffD + "";
    }

    /**
     * The watchers are attached after the given delay, but expression evaluation always runs after
     * a fixed 1000 ms. Both run on the looper of the calling thread.
     */
    private void scheduleRefresh(long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                attachFieldWatchers();
                attachChangeWatchers();
                attachRecalcWatchers();
                bindFieldWatchers();
            }
        }, delay);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                evaluateExpression();
            }
        }, 1000);
    }

    /**
     * Flattens {key: {field_id, field_value}} into {field_id: field_value}. With a second argument
     * it reads extra_fields.<that argument> instead. A null input, or input that cannot be parsed,
     * returns "{}".
     */
    public static String extraFieldsToJson(String paramString1, String paramString2) {
        JSONObject localJSONObject = new JSONObject();
        if (paramString1 == null)
            return localJSONObject.toString();
        try {
            JSONObject source = new JSONObject(paramString1);
            if (paramString2 != null)
                source = source.getJSONObject("extra_fields").getJSONObject(paramString2);
            Iterator<String> iterator = source.keys();
            while (iterator.hasNext()) {
                String str = iterator.next();
                // A malformed entry is skipped on its own, so the other entries still get copied.
                try {
                    JSONObject jSONObject1 = source.getJSONObject(str);
                    String str2 = MelrodexUtils.jsonStringOrNull(jSONObject1, "field_id");
                    str = MelrodexUtils.jsonStringOrNull(jSONObject1, "field_value");
                    // With org.json, putting a null value removes the key, so an entry with no
                    // field_value is left out.
                    localJSONObject.put(str2, str);
                } catch (JSONException jSONException) {

                } catch (NullPointerException nullPointerException) {

                }
            }
        } catch (JSONException jSONException) {

        }
        return localJSONObject.toString();
    }

    /**
     * An explicit list takes precedence over extraFieldsJson. Field views that createFieldView
     * returns as null are skipped.
     */
    private void addFieldViews(LinearLayout.LayoutParams params, View paramView, ArrayList<ExtraFieldModel> paramArrayList) {
        LinearLayout linearLayout = paramView.findViewById(R.id.ll_parent);
        if (paramArrayList != null) {
            Iterator<ExtraFieldModel> iterator = paramArrayList.iterator();
            while (iterator.hasNext()) {
                paramView = createFieldView(iterator.next());
                if (paramView != null) {
                    paramView.setLayoutParams(params);
                    linearLayout.addView(paramView);
                }
            }
        }
        else if (extraFieldsJson != null) {
            Iterator<ExtraFieldModel> iterator = ExtraFieldModel.getExtraFieldsList(extraFieldsJson).iterator();
            while (iterator.hasNext()) {
                paramView = createFieldView(iterator.next());
                if (paramView != null) {
                    paramView.setLayoutParams(params);
                    linearLayout.addView(paramView);
                }
            }
        }

        // set concat dependents
        concatDepMap = ExtraFieldModel.getConcatDepMap(paramArrayList);
        // set expression dependents
        expressionDepMap = ExtraFieldModel.getExpressionDepMap(paramArrayList);
        // set GSTIN dependents
        gstinDepMap = ExtraFieldModel.getGSTINDependentMap(paramArrayList);
        // evaluate expressions
        scheduleRefresh(1000);
    }

    public interface FieldCallback {
        void onFieldSelected(int paramInt, String text, String extra);
    }

    public interface DependentFieldListener {
        void onFieldValueChanged(String val, String paramString2, String paramString3);

        int getFieldCount();
    }

    public interface DependencyListener {
        void onChoicesUpdated(HashMap<String, ArrayList<String>> paramHashMap, String paramString);

        void onChoicesLoaded(HashMap<String, ArrayList<String>> data, String paramString);

        void onFieldChanged(String paramString1, String paramString2);

        void applyExpression(JexlContext paramJexlContext, String s, String context, String valueS);

        void onConcatEvaluated(JexlContext paramJexlContext, String paramString1, String paramString2);
    }

    public interface EditableListener {
        void onEditableChanged(boolean paramBoolean);
    }

    public interface ExpressionCallback {

        void onResult(Object paramObject);

        void applyContext(JexlContext paramJexlContext);

        Map<String, String> getFieldValues();

        void onReset();

    }

}
