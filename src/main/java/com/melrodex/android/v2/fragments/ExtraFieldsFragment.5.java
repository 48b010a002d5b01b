package com.melrodex.android.v2.fragments;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.MultiSelectDropDown;

import app.callbacks.ItemChangeListener;
import app.callbacks.RecordListener;
import app.callbacks.TagListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a form of extra fields as children of R.id.ll_parent. Each child carries its
 * ExtraFieldModel as its view tag, and several lookups use the field id, parsed as an int, as a
 * view id.
 */
public class ExtraFieldsFragment extends Fragment implements TagListener, RecordListener, MultiSelectDropDown.DropDownSelectionListener, ItemChangeListener {

    ContainerIdProvider listener;
    private boolean editable = true;
    ExpressionCallback callback;
    DependencyListener dependencyListener;


    /**
     * Maps a source field id to the ids of fields whose composite value reads it. Both sides are
     * field ids, which double as view ids.
     */
    HashMap<String, ArrayList<String>> concatDepMap;

    /**
     * Passed to the listeners so they can tell which fragment raised a change or needs an outside
     * value.
     */
    String fragmentTag;

    Expression expression;


    /**
     * Lets the host take part in expression evaluation. getFieldValues keys are field ids, and
     * only fields present in that map feed the JEXL context.
     */
    public interface ExpressionCallback {

        void applyContext(JexlContext jexlContext);

        Map<String, String> getFieldValues();

        void onResult(Object result);

        void onReset();

    }


    // Rebuilds the composite values of all fields that depend on the given field.
    public void refreshDependents(String fieldId) {
        // Does nothing before the view exists or when no dependency map has been set.
        if (concatDepMap != null && getView() != null) {
            if (concatDepMap.containsKey(fieldId)) {
                ArrayList<String> dependents = concatDepMap.get(fieldId);
                JexlEngine jexlEngine = new JexlEngine();
                for (String dependentId : dependents) {
                    LinearLayout ll_parent = getView().findViewById(R.id.ll_parent);
                    JexlContext group_context = new MapContext();
                    // The try sits inside the loop, so a failure on one dependent skips only that
                    // dependent.
                    try {
                        View viewN = ll_parent.findViewById(Integer.valueOf(dependentId));
                        ExtraFieldModel extraFieldModelNInLoop = (ExtraFieldModel) viewN.getTag();
                        if (extraFieldModelNInLoop.getExpression() != null) {
                            JSONObject expression = extraFieldModelNInLoop.getExpression();
                            Iterator<String> iter = expression.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                // "composite" holds the output layout, not a variable, so it is
                                // read after this loop.
                                if (key.equals("composite"))
                                    continue;
                                String expKey = expression.getString(key);
                                // Keys prefixed "constant_" go into the context with their literal
                                // value.
                                if (!key.startsWith("constant_")) {
                                    // A non-numeric value cannot be a view id. It is handed to the
                                    // listener and is never set here.
                                    if (!MelrodexUtils.isNumeric(expKey)) {
                                        if (dependencyListener != null) {
                                            dependencyListener.onConcatEvaluated(group_context, key, expKey);
                                        }
                                        continue;
                                    }
                                    // A numeric value is the field id of the source field, which
                                    // is also its view id.
                                    View viewMain = ll_parent.findViewById(Integer.valueOf(expression.getString(key)));
                                    // A source outside this fragment is resolved by the listener,
                                    // identified by fragmentTag.
                                    if (viewMain == null) {
                                        if (dependencyListener != null) {
                                            dependencyListener.applyExpression(group_context, key, expKey, fragmentTag);
                                        }
                                        continue;
                                    } else {
                                        ExtraFieldModel extraFieldModelMain = (ExtraFieldModel) viewMain.getTag();
                                        String nameTypeMain = extraFieldModelMain.getNameType();
                                        if (nameTypeMain.equalsIgnoreCase("text")) {
                                            TextInputEditText till = ((TextInputLayout) viewMain).findViewById(R.id.edit_text);
                                            expKey = till.getText().toString();
                                            // Empty sources stay out of the context, so they add
                                            // nothing to the composite.
                                            if (expKey.isEmpty())
                                                continue;
                                        } else if (nameTypeMain.equalsIgnoreCase("number")) {
                                            TextInputEditText till = ((TextInputLayout) viewMain).findViewById(R.id.edit_number);
                                            expKey = till.getText().toString();
                                            if (expKey.isEmpty())
                                                continue;
                                        } else if (nameTypeMain.equalsIgnoreCase("dropdown")) {
                                            TextInputEditText value00 = ((TextInputLayout) (((RelativeLayout) viewMain).findViewById(R.id.til))).findViewById(R.id.edit_value);
                                            expKey = value00.getText().toString();
                                            if (expKey.isEmpty())
                                                continue;
                                        } else {
                                            // Source types other than text, number and dropdown
                                            // contribute nothing.
                                            continue;
                                        }
                                    }
                                }
                                group_context.set(key, expKey);

                            }
                            String compositeLabel = "";
                            String composite = MelrodexUtils.jsonStringOrNull(expression, "composite");
                            if (composite != null) {
                                // The composite is a comma-separated list of context keys. For
                                // example, "(,a,b,)" with a="X" and b="12" gives "X12".
                                // Parentheses are skipped, and keys missing from the context add
                                // nothing.
                                String[] compositeList = composite.split(",");
                                for (int i = 0; i < compositeList.length; i++) {
                                    String compEle = compositeList[i];
                                    if (compEle.equals("(") || compEle.equals(")"))
                                        continue;
                                    String result = (String) group_context.get(compEle);
                                    if (result != null)
                                        compositeLabel += result;
                                }
                            }
                            String fieldTypeAb = extraFieldModelNInLoop.getNameType();
                            if (fieldTypeAb.equalsIgnoreCase("text")) {
                                TextInputEditText textInputEditText = viewN.findViewById(R.id.edit_text);
                                textInputEditText.setText(compositeLabel);
                            } else if (fieldTypeAb.equalsIgnoreCase("number")) {
                                TextInputEditText textInputEditText = viewN.findViewById(R.id.edit_number);
                                textInputEditText.setText(compositeLabel);
                            } else if (fieldTypeAb.equalsIgnoreCase("dropdown")) {
                                RelativeLayout relativeLayout = (RelativeLayout) viewN;
                                TextInputLayout textInputLayout = relativeLayout.findViewById(R.id.til);
                                ImageView iv = relativeLayout.findViewById(R.id.clearSelectedValue_imageview);
                                TextInputEditText textInputEditText = textInputLayout.findViewById(R.id.edit_value);
                                textInputEditText.setText(compositeLabel);
                                // The clear icon shows only for a non-empty value on a field that
                                // is not mandatory.
                                if (compositeLabel.length() <= 0 || extraFieldModelNInLoop.isMandate())
                                    iv.setVisibility(View.GONE);
                                else
                                    iv.setVisibility(View.VISIBLE);


                                ArrayList<String> arrayList = extraFieldModelNInLoop.getValuesList();
                                // This continue moves to the next dependent. An empty label or a
                                // missing values list sets the text but skips index tagging and
                                // notification.
                                if (compositeLabel == null || compositeLabel.isEmpty() || arrayList == null)
                                    continue;
                                // The index is -1 when the label matches no entry. It is still
                                // stored as the tag, and refreshFieldView still runs, but the
                                // listener is told only about a real match.
                                int index = arrayList.indexOf(compositeLabel);
                                textInputEditText.setTag(index);
                                refreshFieldView(extraFieldModelNInLoop.getFieldId(), compositeLabel, "extraField", true);
                                if (arrayList.size() > 0 && index != -1) {
                                    if (listener != null && arrayList.size() > 0) {
                                        listener.onFieldValueChanged(arrayList.get(index), extraFieldModelNInLoop.getFieldId(), fragmentTag);
                                    }
                                }

                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Each model's id/value pair is offered to every child, so the work grows as fields times
     * children.
     */
    public void populateFields(List<ExtraFieldModel> extraFieldList) {
        // A JSONException or NullPointerException stops all remaining bindings, not just the
        // current one.
        try {
            View view = getView();
            if (view != null) {
                LinearLayout ll_parent = view.findViewById(R.id.ll_parent);
                if (ll_parent != null) {
                    for (ExtraFieldModel extraField : extraFieldList) {
                        String fieldId = extraField.getFieldId();
                        String fieldValue = extraField.getFieldValue();
                        for (int i = 0; i < ll_parent.getChildCount(); i++) {
                            View child = ll_parent.getChildAt(i);
                            bindFieldValue(child, fieldId, fieldValue);
                        }
                    }
                }
            }
        } catch (JSONException | NullPointerException ex) {

        }
        // Scheduled on every call, even when there is no view or binding stopped early.
        scheduleRefresh(1000);
    }

    /**
     * Fills the context with the current values, keyed by each model's key. Without a callback
     * nothing is added.
     */
    public void collectValues(JexlContext jexlContext) {
        View view = getView();
        if (view != null) {
            LinearLayout ll_parent = view.findViewById(R.id.ll_parent);
            int childCount = ll_parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                try {
                    View child = ll_parent.getChildAt(i);
                    ExtraFieldModel extraField = (ExtraFieldModel) child.getTag();
                    String nameType = extraField.getNameType();
                    String key = extraField.getKey();
                    if (callback != null) {
                        Map<String, String> map = callback.getFieldValues();
                        if (map.containsKey(extraField.getFieldId())) {
                            String value;
                            if (nameType.equalsIgnoreCase("text")) {
                                TextInputLayout textInputLayout = (TextInputLayout) child;
                                TextInputEditText textInputEditText = child.findViewById(R.id.edit_text);
                                value = textInputEditText.getText().toString();
                                // Empty inputs are left unset so the variable stays undefined in
                                // the context.
                                if (!value.isEmpty())
                                    jexlContext.set(key, value);
                            } else if (nameType.equalsIgnoreCase("number")) {
                                TextInputLayout textInputLayout = (TextInputLayout) child;
                                TextInputEditText textInputEditText = child.findViewById(R.id.edit_number);
                                value = textInputEditText.getText().toString();
                                if (!value.isEmpty())
                                    jexlContext.set(key, value);
                            } else if (nameType.equalsIgnoreCase("dropdown")) {
                                RelativeLayout relativeLayout = (RelativeLayout) child;
                                TextInputLayout textInputLayout = relativeLayout.findViewById(R.id.til);
                                TextInputEditText textInputEditText = textInputLayout.findViewById(R.id.edit_value);
                                value = textInputEditText.getText().toString();
                                if (!value.isEmpty()) {
                                    // A dropdown value counts only if it is numeric. Otherwise the
                                    // field shows an error and the variable stays unset.
                                    if (MelrodexUtils.isNumeric(value))
                                        jexlContext.set(key, value);
                                    else
                                        textInputLayout.setError(getResources().getString(R.string.invalid_number));
                                }
                            }
                        }
                    }

                } catch (Exception ex) {

                }
            }

        }
    }


    /**
     * Turns a 24-hour "HH:mm:ss" tag into "hh:mm a". For example, "14:05:00" gives "02:05 PM",
     * with the AM/PM marker following the default locale.
     */
    @Override
    public void onTagAdded(String tag, int elementId) {
        String time = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        try {
            Date date = simpleDateFormat.parse(tag);
            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("hh:mm a");
            time = simpleDateFormat1.format(date);
        } catch (ParseException e) {
        }
        // Requires the view to exist. elementId must be the id of an edit text inside ll_parent.
        LinearLayout ll_parent = getView().findViewById(R.id.ll_parent);
        TextInputEditText textInputEditText = ll_parent.findViewById(elementId);
        textInputEditText.setText(time);
    }


    /**
     * Every input ends up enabled only when enabled is true and the field is not hidden.
     */
    public void setFieldsEnabled(boolean enabled) {
        // Stored before the view check so the state is kept even when no view exists yet.
        editable = enabled;
        View view = getView();
        if (view != null) {
            LinearLayout ll_parent = view.findViewById(R.id.ll_parent);
            if (ll_parent != null) {
                int childCount = ll_parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = ll_parent.getChildAt(i);
                    // There is no try here: every child must carry an ExtraFieldModel tag, or this
                    // throws.
                    ExtraFieldModel extraField = (ExtraFieldModel) child.getTag();
                    String nameType = extraField.getNameType();
                    if (nameType.equalsIgnoreCase("text")) {
                        child.setEnabled(enabled && !extraField.isHidden());
                        if (extraField.getFieldType() != null && extraField.getFieldType().equalsIgnoreCase("text_area")) {
                            // A text area only toggles its container.
                            continue;
                        } else if (extraField.getFieldType() != null && extraField.getFieldType().equalsIgnoreCase("gstin")) {
                            TextInputEditText textInputEditText = child.findViewById(R.id.edit_text);
                            // For GSTIN fields the fetch button follows the input, so a disabled
                            // field cannot fetch.
                            CircularProgressButton fetchButton = child.findViewById(R.id.button_fetch_gstin);
                            textInputEditText.setEnabled(enabled && !extraField.isHidden());
                            fetchButton.setEnabled(enabled && !extraField.isHidden());
                        } else {
                            TextInputEditText textInputEditText = child.findViewById(R.id.edit_text);
                            textInputEditText.setEnabled(enabled && !extraField.isHidden());
                        }
                    } else if (nameType.equalsIgnoreCase("number")) {
                        if (nameType.equalsIgnoreCase("date_diff")) {
                            TextInputEditText textInputEditText = child.findViewById(R.id.edit_number);
                            child.setEnabled(enabled && !extraField.isHidden());
                            textInputEditText.setEnabled(enabled && !extraField.isHidden());
                        } else {
                            TextInputEditText textInputEditText = child.findViewById(R.id.edit_number);
                            child.setEnabled(enabled && !extraField.isHidden());
                            textInputEditText.setEnabled(enabled && !extraField.isHidden());
                        }
                    } else if (nameType.equalsIgnoreCase("date")) {
                        // Date-like and time inputs use the field id as their view id.
                        TextInputEditText textInputEditText = child.findViewById(Integer.valueOf(extraField.getFieldId()));
                        textInputEditText.setEnabled(enabled && !extraField.isHidden());
                    } else if (nameType.equalsIgnoreCase("last_working_day")) {
                        TextInputEditText textInputEditText = child.findViewById(Integer.valueOf(extraField.getFieldId()));
                        textInputEditText.setEnabled(enabled && !extraField.isHidden());
                    } else if (nameType.equalsIgnoreCase("date_range")) {
                        // The two ends of a range use the field id and twice the field id as view
                        // ids. For example, 15 gives 15 and 30.
                        int fieldId = Integer.valueOf(extraField.getFieldId());
                        TextInputEditText textInputEditTextLo = child.findViewById(fieldId);
                        TextInputEditText textInputEditTextHi = child.findViewById(fieldId * 2);
                        textInputEditTextLo.setEnabled(enabled && !extraField.isHidden());
                        textInputEditTextHi.setEnabled(enabled && !extraField.isHidden());
                    } else if (nameType.equalsIgnoreCase("BACC")) {
                        LinearLayout ll_bacc = (LinearLayout) child;
                        TextInputLayout til = ll_bacc.findViewById(R.id.til);
                        TextInputLayout til1 = ll_bacc.findViewById(R.id.til1);
                        TextInputEditText edit_bacc = til.findViewById(R.id.edit_bacc);
                        TextInputEditText edit_bacc1 = til1.findViewById(R.id.edit_bacc1);
                        til.setEnabled(enabled && !extraField.isHidden());
                        til1.setEnabled(enabled && !extraField.isHidden());
                        edit_bacc.setEnabled(enabled && !extraField.isHidden());
                        edit_bacc1.setEnabled(enabled && !extraField.isHidden());
                    } else if (nameType.equalsIgnoreCase("dropdown")) {
                        RelativeLayout relativeLayout = (RelativeLayout) child;
                        TextInputLayout textInputLayout = relativeLayout.findViewById(R.id.til);
                        TextInputEditText textInputEditText = textInputLayout.findViewById(R.id.edit_value);
                        child.setEnabled(enabled && !extraField.isHidden());
                        textInputEditText.setEnabled(enabled && !extraField.isHidden());
                    } else if (nameType.equalsIgnoreCase("file")) {
                        RecyclerView recyclerView = child.findViewById(R.id.recycler_bills);
                        // File fields get no enabled flag here; the bills list is only redrawn.
                        recyclerView.getAdapter().notifyDataSetChanged();
                    } else if (nameType.equalsIgnoreCase("prefix")) {
                        TextInputLayout textInputLayout = child.findViewById(R.id.til);
                        TextInputEditText textInputEditText = textInputLayout.findViewById(R.id.edit_pre);
                        textInputEditText.setEnabled(enabled && !extraField.isHidden());
                    } else if (nameType.equalsIgnoreCase("postfix")) {
                        TextInputLayout textInputLayout = child.findViewById(R.id.til);
                        TextInputEditText textInputEditText = textInputLayout.findViewById(R.id.edit_post);
                        textInputEditText.setEnabled(enabled && !extraField.isHidden());
                    } else if (nameType.equalsIgnoreCase("multi_select_dropdown")) {
                        TextInputEditText textInputEditText = child.findViewById(R.id.edit_value);
                        textInputEditText.setEnabled(enabled && !extraField.isHidden());
                    } else if (nameType.equalsIgnoreCase("IFSC")) {
                        LinearLayout ll_ifsc = child.findViewById(R.id.ll_ifsc);
                        TextInputLayout til = ll_ifsc.findViewById(R.id.til_ifsc);
                        TextInputEditText edit_ifsc = ll_ifsc.findViewById(R.id.edit_ifsc);
                        til.setEnabled(enabled && !extraField.isHidden());
                        edit_ifsc.setEnabled(enabled && !extraField.isHidden());
                    } else if (nameType.equalsIgnoreCase("time")) {
                        TextInputEditText textInputEditText = child.findViewById(Integer.valueOf(extraField.getFieldId()));
                        textInputEditText.setEnabled(enabled && !extraField.isHidden());
                    } else if (nameType.equalsIgnoreCase("con_type")) {
                        TextInputEditText textInputEditText = child.findViewById(R.id.edit_value);
                        textInputEditText.setEnabled(enabled && !extraField.isHidden());
                    } else if (nameType.equalsIgnoreCase("frequent_flyer_number")) {
                        LinearLayout linearLayout = child.findViewById(R.id.ll_freq_flyer);
                        Button add_more = child.findViewById(R.id.button_add_more_item);
                        add_more.setEnabled(enabled && !extraField.isHidden());
                        // The add button is hidden, not just disabled, when the field cannot be
                        // edited.
                        add_more.setVisibility(enabled && !extraField.isHidden() ? View.VISIBLE : View.GONE);
                        int addedChildCount = linearLayout.getChildCount();
                        for (int j = 0; j < addedChildCount; j++) {
                            View subChild = linearLayout.getChildAt(j);
                            TextInputEditText edit_airline = subChild.findViewById(R.id.edit_airline);
                            TextInputEditText edit_number = subChild.findViewById(R.id.edit_number);
                            TextInputLayout til_airline = subChild.findViewById(R.id.til_airline);
                            TextInputLayout til_number = subChild.findViewById(R.id.til_number);
                            ImageView imageRemove = subChild.findViewById(R.id.image_remove);
                            til_airline.setEnabled(enabled && !extraField.isHidden());
                            til_number.setEnabled(enabled && !extraField.isHidden());
                            edit_airline.setEnabled(enabled && !extraField.isHidden());
                            edit_number.setEnabled(enabled && !extraField.isHidden());
                            // A resource id of 0 clears the end icon, so rows cannot be removed
                            // while disabled.
                            int endIconResourceId = enabled && !extraField.isHidden() ? R.drawable.cross_fill_2 : 0;
                            til_number.setEndIconDrawable(endIconResourceId);
                        }
                    }
                }
            }
        }
    }



    /**
     * Builds the context the same way as collectValues, then lets the callback adjust it before
     * evaluating. Without a callback nothing is evaluated.
     */
    public void evaluateExpression() {
        View view = getView();
        if (view != null) {
            LinearLayout ll_parent = view.findViewById(R.id.ll_parent);
            int childCount = ll_parent.getChildCount();
            JexlContext jexlContext = new MapContext();
            for (int i = 0; i < childCount; i++) {
                try {
                    View child = ll_parent.getChildAt(i);
                    ExtraFieldModel extraField = (ExtraFieldModel) child.getTag();
                    String nameType = extraField.getNameType();
                    String key = extraField.getKey();
                    if (callback != null) {
                        Map<String, String> map = callback.getFieldValues();
                        if (map.containsKey(extraField.getFieldId())) {
                            String value;
                            if (nameType.equalsIgnoreCase("text")) {
                                TextInputLayout textInputLayout = (TextInputLayout) child;
                                TextInputEditText textInputEditText = child.findViewById(R.id.edit_text);
                                value = textInputEditText.getText().toString();
                                if (!value.isEmpty())
                                    jexlContext.set(key, value);
                            } else if (nameType.equalsIgnoreCase("number")) {
                                TextInputLayout textInputLayout = (TextInputLayout) child;
                                TextInputEditText textInputEditText = child.findViewById(R.id.edit_number);
                                value = textInputEditText.getText().toString();
                                if (!value.isEmpty())
                                    jexlContext.set(key, value);
                            } else if (nameType.equalsIgnoreCase("dropdown")) {
                                RelativeLayout relativeLayout = (RelativeLayout) child;
                                TextInputLayout textInputLayout = relativeLayout.findViewById(R.id.til);
                                TextInputEditText textInputEditText = textInputLayout.findViewById(R.id.edit_value);
                                value = textInputEditText.getText().toString();
                                if (!value.isEmpty()) {
                                    if (MelrodexUtils.isNumeric(value))
                                        jexlContext.set(key, value);
                                    else
                                        textInputLayout.setError(getResources().getString(R.string.invalid_number));
                                }
                            }
                        }
                    }

                } catch (Exception ex) {

                }
            }
            if (callback != null) {
                // Runs after the field values are set, so the callback can add or override
                // variables.
                callback.applyContext(jexlContext);
                try {
                    // Needs expression to be set. A null expression, an evaluation error, or a
                    // null result (through toString) is swallowed, and onResult is not called.
                    Object result = expression.evaluate(jexlContext);
                    Log.e("eval expression", "value --> " + result.toString());
                    callback.onResult(result);
                } catch (Exception ex) {
                }
            }
        }
    }

}
