package com.melrodex.android.v2.fragments;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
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

import app.callbacks.ItemChangeListener;
import app.callbacks.RecordListener;
import app.callbacks.TagListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Attaches watchers to the dynamic extra-field views, fills and reads their
 * values, and drives the expression and dependency callbacks.
 */
public class ExtraFieldsFragment extends Fragment implements TagListener, RecordListener, MultiSelectDropDown.DropDownSelectionListener, ItemChangeListener {

    /**
     * Identifies this fragment in every DependencyListener callback, so a listener serving several
     * fragments can tell their events apart.
     */
    String fragmentTag;
    DependencyListener dependencyListener;
    /**
     * Keys are field ids. Only fields whose id is a key get watchers in attachFieldWatchers and
     * attachChangeWatchers. If this is null, every field is skipped and neither choices callback
     * fires.
     */
    HashMap<String, ArrayList<String>> concatDepMap;
    /* ---------- JEXL ---------- */
    JexlEngine jexlEngine;

    Expression expression;

    String extraFieldsJson;

    ExpressionCallback callback;

    /* ---------- Expression Callback ---------- */

    public interface ExpressionCallback {

        void applyContext(JexlContext context);

        void onResult(Object result);

        void onReset();

        /**
         * Keyed by field id. A field takes part in the callback and recalc watchers only if its id
         * is a key, and the mapped value is stored on the field with setKey.
         */
        Map<String, String> getFieldValues();
    }

    /* ---------- Dependency Listener ---------- */

    public interface DependencyListener {

        void onFieldChanged(String fieldId, String fragmentTag);

        void onChoicesLoaded(
                HashMap<String, ArrayList<String>> concatDepMap, String fragmentTag);

        void applyExpression(JexlContext context, String fragmentTag, String model, String inAmount);

        void onChoicesUpdated(
                HashMap<String, ArrayList<String>> concatDepMap, String fragmentTag);

        void onConcatEvaluated(JexlContext context, String fragmentTag, String expression);
    }


    /* ---------- Field Population ---------- */

    public void populateFromJson(String json, String expenseType) {

        try {

            if (getView() == null)
                return;

            LinearLayout parent = getView().findViewById(R.id.ll_parent);

            if (parent == null)
                return;

            JSONObject jo = new JSONObject(json);

            // With an expense type the record groups sit under extra_fields, then under that type.
            // Without one, the top-level object is itself the map of records.
            if (expenseType != null)
                jo = jo.getJSONObject("extra_fields").getJSONObject(expenseType);

            // --- For each record (header)
            Iterator<String> recordKeys = jo.keys();
            while (recordKeys.hasNext()) {

                // A failure inside one record only skips that record. A failure before the loop,
                // such as malformed JSON or a missing expense type, ends the whole population
                // silently.
                try {

                    String recordKey = recordKeys.next();
                    JSONObject recordData = jo.getJSONObject(recordKey);


                    // --- Loop Field data inside a record group

                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View v = parent.getChildAt(i);

                        // These lookups depend only on the record, not on the child, so every
                        // child row is offered the same id and value.
                        String fieldId = MelrodexUtils.jsonStringOrNull(recordData, "field_id");
                        String fieldValue = MelrodexUtils.jsonStringOrNull(recordData, "field_value");

                        // For EF type File
                        if (fieldId == null) {

                            ExtraFieldModel field = (ExtraFieldModel) v.getTag();
                            // Every child of ll_parent must carry an ExtraFieldModel tag.
                            // Otherwise the cast or the call throws, and the record is dropped by
                            // the catch below.
                            if (!field.getNameType().equalsIgnoreCase("file"))
                                continue;

                            JSONObject fileObject = MelrodexUtils.jsonObjectOrNull(recordData, field.getName());
                            if (fileObject != null) {

                                fieldId = MelrodexUtils.jsonStringOrNull(fileObject, "field_id");
                                fieldValue = MelrodexUtils.jsonStringOrNull(fileObject, "field_value");

                            }

                        }


                        bindFieldValue(v, fieldId, fieldValue);

                    }

                } catch (JSONException | NullPointerException e) {
                }
            }

        } catch (JSONException | NullPointerException e) {
        }
    }

    public void setFieldText(String fieldId, String value) {

        // A null value never clears a field; it is ignored.
        if (value == null || getView() == null)
            return;

        LinearLayout parent = getView().findViewById(R.id.ll_parent);

        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);

            // There is no catch in this method, so a child without an ExtraFieldModel tag throws
            // out of it.
            ExtraFieldModel field = (ExtraFieldModel) v.getTag();

            if (!field.getFieldId().equals(fieldId))
                continue;

            String type = field.getNameType();

            int editId;
            // Only text and number fields can be set. A match of any other type ends the search
            // without writing anything.
            if (type.equalsIgnoreCase("text")) {
                editId = R.id.edit_text;
            } else if (type.equalsIgnoreCase("number")) {
                editId = R.id.edit_number;
            } else {
                return;
            }

            TextInputEditText et = v.findViewById(editId);
            et.setText(value);

            // Stops at the first child with this id, so later rows with the same id are never
            // updated.
            return;
        }
    }

    /* ---------- Watchers ---------- */

    public void attachFieldWatchers() {

        if (getView() == null)
            return;

        LinearLayout parent = getView().findViewById(R.id.ll_parent);
        int count = parent.getChildCount();

        for (int i = 0; i < count; i++) {

            try {

                View v = parent.getChildAt(i);
                ExtraFieldModel field = (ExtraFieldModel) v.getTag();

                // This lookup runs inside the per-child try. If concatDepMap is null, each child
                // is skipped here rather than failing the whole method.
                if (!concatDepMap.containsKey(field.getFieldId()))
                    continue;

                String type = field.getNameType();
                EditText et;
                TextWatcher watcher;

                if (type.equalsIgnoreCase("text")) {

                    et = (TextInputEditText) v.findViewById(R.id.edit_text);
                    watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            refreshDependents(field.getFieldId());

                        }
                    };

                } else if (type.equalsIgnoreCase("number")) {

                    et = (TextInputEditText) v.findViewById(R.id.edit_number);
                    watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            refreshDependents(field.getFieldId());
                        }
                    };

                } else if (type.equalsIgnoreCase("dropdown")) {

                    // Dropdown rows are RelativeLayouts whose editable text sits inside the til
                    // layout, not directly in the row.
                    TextInputLayout til = ((RelativeLayout) v).findViewById(R.id.til);
                    et = (TextInputEditText) til.findViewById(R.id.edit_value);
                    watcher = new DropdownWatcher(this, field);

                } else if (type.equalsIgnoreCase("con_type")) {

                    et = (TextInputEditText) v.findViewById(R.id.edit_value);
                    watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            refreshDependents(field.getFieldId());
                        }
                    };

                } else {
                    continue;
                }

                // Watchers are added, never replaced. Each call, including the delayed one from
                // refreshAfterDelay, stacks another watcher, so one edit then triggers
                // refreshDependents once per call.
                et.addTextChangedListener(watcher);


            } catch (Exception ignored) {
            }
        }

        if (dependencyListener != null && concatDepMap != null) {

            // Updated is reported before loaded, and both are reported only after every watcher is
            // attached.
            dependencyListener.onChoicesUpdated(concatDepMap, fragmentTag);
            dependencyListener.onChoicesLoaded(concatDepMap, fragmentTag);
        }
    }

    public void copyFieldToContext(
            JexlContext context, String variable, String tag) {

        if (getView() == null)
            return;

        LinearLayout parent =
                getView().findViewById(R.id.ll_parent);

        // The tag must be a numeric view id. A non-numeric tag throws NumberFormatException, which
        // is not caught here.
        View v = parent.findViewById(Integer.valueOf(tag));
        if (v == null)
            return;

        ExtraFieldModel field = (ExtraFieldModel) v.getTag();
        String type = field.getNameType();

        String value;

        if (type.equalsIgnoreCase("text")) {

            // Text and number rows must themselves be TextInputLayouts, or this cast throws even
            // though til is never used afterwards.
            TextInputLayout til = (TextInputLayout) v;
            value = ((TextInputEditText)
                    v.findViewById(R.id.edit_text))
                    .getText().toString();

            // Empty input leaves the variable unset in the context rather than setting it to an
            // empty string.
            if (value.isEmpty()) return;

        } else if (type.equalsIgnoreCase(
                "number")) {

            TextInputLayout til = (TextInputLayout) v;
            value = ((TextInputEditText)
                    v.findViewById(R.id.edit_number))
                    .getText().toString();

            if (value.isEmpty()) return;

        } else if (type.equalsIgnoreCase(
                "dropdown")) {

            RelativeLayout rl = (RelativeLayout) v;
            TextInputLayout til =
                    rl.findViewById(R.id.til);

            value = ((TextInputEditText)
                    til.findViewById(R.id.edit_value))
                    .getText().toString();

            if (value.isEmpty()) return;

        } else {
            return;
        }

        // The value is always set as the raw String, even for number fields, so expressions
        // compare or convert text.
        context.set(variable, value);
    }

    /**
     * The parameters shadow the fields of the same name. The watchers report the fragmentTag
     * passed here, not this.fragmentTag.
     */
    public void attachChangeWatchers(
            HashMap<String, ArrayList<String>>
                    concatDepMap,
            String fragmentTag) {

        if (getView() == null)
            return;

        LinearLayout parent = getView().findViewById(R.id.ll_parent);
        int count = parent.getChildCount();

        for (int i = 0; i < count; i++) {
            try {
                View v = parent.getChildAt(i);
                ExtraFieldModel field = (ExtraFieldModel) v.getTag();

                if (!concatDepMap.containsKey(field.getFieldId()))
                    continue;

                String type = field.getNameType();
                EditText et;
                TextWatcher watcher;

                if (type.equalsIgnoreCase("text")) {

                    et = (TextInputEditText) v.findViewById(R.id.edit_text);
                    watcher = new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        public void afterTextChanged(Editable s) {
                            // dependencyListener is read when the text changes, not when the
                            // watcher is attached, so a listener set later still receives events.
                            if (dependencyListener != null) {
                                dependencyListener.onFieldChanged(field.getFieldId(), fragmentTag);
                            }
                        }
                    };

                } else if (type.equalsIgnoreCase("number")) {

                    et = (TextInputEditText) v.findViewById(R.id.edit_number);
                    watcher = new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        public void afterTextChanged(Editable s) {
                            if (dependencyListener != null) {
                                dependencyListener.onFieldChanged(field.getFieldId(), fragmentTag);
                            }
                        }
                    };

                } else if (type.equalsIgnoreCase("dropdown")) {

                    TextInputLayout til = ((RelativeLayout) v).findViewById(R.id.til);
                    et = (TextInputEditText) til.findViewById(R.id.edit_value);
                    watcher = new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        public void afterTextChanged(Editable s) {
                            if (dependencyListener != null) {
                                dependencyListener.onFieldChanged(field.getFieldId(), fragmentTag);
                            }
                        }
                    };

                } else if (type.equalsIgnoreCase("con_type")) {

                    et = (TextInputEditText) v.findViewById(R.id.edit_value);
                    watcher = new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        public void afterTextChanged(Editable s) {
                            if (dependencyListener != null) {
                                dependencyListener.onFieldChanged(field.getFieldId(), fragmentTag);
                            }
                        }
                    };

                } else {
                    continue;
                }

                et.addTextChangedListener(watcher);

            } catch (Exception ignored) {}
        }
    }

    public void refreshAfterDelay(long delayMillis) {

        // A Handler built without a Looper binds to the calling thread's Looper, so this must be
        // called from a thread that has one, normally the main thread.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // If the view is gone by the time this runs, attachFieldWatchers returns without
                // doing anything.
                attachFieldWatchers();
            }

        }, delayMillis);
    }


    @Override
    public void onItemsSelected(String id, ArrayList<MultiSelectModel> MultiModels) {

        ArrayList<String> selectedValues = new ArrayList<>();
        // Only checked items are kept. If none are checked, the field is refreshed with an empty
        // list.
        for (MultiSelectModel model : MultiModels) {
            if (model.isChecked())
                selectedValues.add(model.getValue());
        }

        refreshFieldView(id, selectedValues);
    }

    public void attachCallbackWatchers() {


        if (getView() == null)
            return;

        LinearLayout parent = getView().findViewById(R.id.ll_parent);
        int count = parent.getChildCount();

        for (int i = 0; i < count; i++) {

            try {

                View v = parent.getChildAt(i);
                ExtraFieldModel field = (ExtraFieldModel) v.getTag();

                String type = field.getNameType();
                EditText et;
                TextWatcher watcher;

                // With no callback, nothing is attached. Unlike the dependency watchers, con_type
                // fields never get a callback watcher.
                if (callback == null || !callback.getFieldValues().containsKey(field.getFieldId()))
                    continue;

                // The key is written even for types that are skipped below, since setKey runs
                // before the type check.
                field.setKey(callback.getFieldValues().get(field.getFieldId()));

                if (type.equalsIgnoreCase("text")) {

                    et = (TextInputEditText) v.findViewById(R.id.edit_text);
                    watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // The context argument is always null here. Whoever implements
                            // applyContext has to build or fetch its own context.
                            if (callback != null) callback.applyContext(null);
                        }
                    };

                } else if (type.equalsIgnoreCase("number")) {

                    et = (TextInputEditText) v.findViewById(R.id.edit_number);
                    watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (callback != null) callback.applyContext(null);
                        }
                    };

                } else if (type.equalsIgnoreCase("dropdown")) {

                    TextInputLayout til = ((RelativeLayout) v).findViewById(R.id.til);
                    et = (TextInputEditText) til.findViewById(R.id.edit_value);
                    watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (callback != null) callback.applyContext(null);
                        }
                    };

                } else {
                    continue;
                }

                et.addTextChangedListener(watcher);


            } catch (Exception ignored) {
            }
        }

    }


    public void setExpression(String expr) {

        try {
            // If compilation fails, the previous expression stays in place and no recalc watchers
            // are attached.
            expression = jexlEngine.createExpression(expr);
            attachRecalcWatchers();
        } catch (Exception ignored) {
        }
    }

    public void attachRecalcWatchers() {

        if (getView() == null)
            return;

        LinearLayout parent = getView().findViewById(R.id.ll_parent);
        int count = parent.getChildCount();

        for (int i = 0; i < count; i++) {

            try {

                View v = parent.getChildAt(i);
                ExtraFieldModel field = (ExtraFieldModel) v.getTag();

                String type = field.getNameType();
                EditText et;
                TextWatcher watcher;

                if (callback == null || !callback.getFieldValues().containsKey(field.getFieldId()))
                    continue;

                // Same key assignment as attachCallbackWatchers. Calling both methods attaches two
                // watchers to each matching field.
                field.setKey(callback.getFieldValues().get(field.getFieldId()));

                if (type.equalsIgnoreCase("text")) {

                    et = (TextInputEditText) v.findViewById(R.id.edit_text);
                    watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            evaluateExpression();
                        }
                    };

                } else if (type.equalsIgnoreCase("number")) {

                    et = (TextInputEditText) v.findViewById(R.id.edit_number);
                    watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            evaluateExpression();
                        }
                    };

                } else if (type.equalsIgnoreCase("dropdown")) {

                    TextInputLayout til = ((RelativeLayout) v).findViewById(R.id.til);
                    et = (TextInputEditText) til.findViewById(R.id.edit_value);
                    watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            evaluateExpression();
                        }
                    };

                } else {
                    continue;
                }

                et.addTextChangedListener(watcher);


            } catch (Exception ignored) {
            }
        }

        // onReset runs once after all watchers are attached, even if no field matched.
        if (callback != null)
            callback.onReset();
    }

}
