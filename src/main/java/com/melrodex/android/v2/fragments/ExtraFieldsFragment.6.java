package com.melrodex.android.v2.fragments;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.SelectTravelAirlineActivity;
import com.melrodex.models.BillModel;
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

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts dynamically built extra fields inside ll_parent. Every child view carries its
 * ExtraFieldModel as its tag, and this class relies on that tag to find a field's type, id and
 * expression.
 */
public class ExtraFieldsFragment extends Fragment implements TagListener,RecordListener, MultiSelectDropDown.DropDownSelectionListener, ItemChangeListener {
    String extraFieldsJson;
    String fragmentTag;
    ContainerIdProvider listener;
    DependencyListener dependencyListener;
    /**
     * Maps a field id to the view ids of fields whose expressions read it. While it is null,
     * recalculateDependents does nothing and attachChangeWatchers attaches no watchers.
     */
    HashMap<String, ArrayList<String>> expressionDepMap;
    private boolean editable=true;
    /**
     * Values looked up by native_key operands. A key that is absent here enters an expression as
     * "0".
     */
    private HashMap<String,String> extraValues = new HashMap<>();

    public interface DependencyListener {

        void onFieldChanged(String fieldId, String fieldValue);

        void onChoicesLoaded(HashMap<String, ArrayList<String>> choicesMap, String fragmentTag);

        /**
         * Resolves an expression variable whose field is not part of this fragment's layout.
         */
        void applyExpression(JexlContext jexlContext, String fieldId, String fieldType,String fragmentTag);

        void onConcatEvaluated(JexlContext jexlContext, String fieldId, String concat);
        void onChoicesUpdated(HashMap<String, ArrayList<String>> choicesMap, String fragmentTag);
    }

    @Override
    public void onTagRemoved(String mobilePattern, int id) {

        // Converts a day/month/year string into year-month-day before writing it back into the
        // field with view id `id`. If parsing fails, output2 stays empty and the field is cleared.
        String reqPattern = "dd/MM/yyyy";
        SimpleDateFormat sdf1 = new SimpleDateFormat(reqPattern);
        String output2 = "";
        try {
            Date date = sdf1.parse(mobilePattern);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            output2 = sdf.format(date);
        } catch (ParseException ex) {
        }
        LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.ll_parent);
        TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(id);
        editText.setText(output2);
        // Runs after setText so that any recomputation reads the new value.
        recalculateDateDiffFields();
    }

    /**
     * Recomputes only the fields listed under fieldId. It is a no-op when the map is unset or the
     * view is detached.
     */
    public void recalculateDependents(String fieldId) {
        if (expressionDepMap == null || getView() == null) return;
        if (expressionDepMap.containsKey(fieldId)) {
            ArrayList<String> dependents = expressionDepMap.get(fieldId);
            for (String depId : dependents) {
                calculateFieldValue(depId);  // recompute only affected dependents
            }
        }
    }

    /**
     * json maps field ids to saved values. Each key is offered to every child view. A failure on
     * one key is swallowed and the loop moves on to the next key, and any other failure is
     * swallowed as a whole.
     */
    public void restoreFieldValues(String json) {
        try {
            JSONObject DepJson = new JSONObject(json);

            // apply saved values to the current field views
            if (getView() != null) {
                LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.ll_parent);
                if (linearLayout != null) {
                    String key1;
                    String value1;
                    for (Iterator<String> it1 = DepJson.keys(); it1.hasNext(); ) {
                        try {
                            key1 = it1.next();
                            value1 = DepJson.getString(key1);
                            for (int j = 0; j < linearLayout.getChildCount(); j++) {
                                View childLl = linearLayout.getChildAt(j);
                                ExtraFieldModel meta = (ExtraFieldModel) childLl.getTag();
                                // File fields are handled entirely here. The continue below keeps
                                // them away from bindFieldValue.
                                if (meta.getNameType().equalsIgnoreCase("file")) {
                                    if (meta.getFieldId().equals(key1)) {
                                        RecyclerView recyclerView = (RecyclerView) childLl.findViewById(R.id.recycler_bills);
                                        ArrayList<BillModel> newBills = new ArrayList<>();
                                        try {
                                            meta.setValueS(value1);
                                            // A file value is a JSON array of URLs. Each URL
                                            // becomes an unsynced BillModel whose id is its array
                                            // position: "0", "1", and so on.
                                            JSONArray jsonArray = new JSONArray(meta.getValueS());
                                            for (int j1 = 0; j1 < jsonArray.length(); j1++) {
                                                String thumbUrl = jsonArray.getString(j1);
                                                BillModel billModel = new BillModel();
                                                billModel.setId("" + j1);
                                                billModel.setUrl(thumbUrl);
                                                billModel.setSync(false);
                                                newBills.add(billModel);
                                            }
                                            ExtraFieldModel.Attachments attachments = meta.getAttachments();
                                            // Restored bills are appended to the ones already
                                            // present, while the upload number counts only the
                                            // bills from this call.
                                            attachments.getmBills().addAll(newBills);
                                            attachments.setUploadNumber(newBills.size());
                                            ((BillImageAdapter) recyclerView.getAdapter()).notifyDataSetChanged();
                                        } catch (JSONException ignored) {
                                        }
                                    }
                                    continue;
                                }
                                // all non-file fields
                                bindFieldValue(childLl, key1, value1);
                            }
                        } catch (JSONException | NullPointerException ignored) {
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * id is a view id in decimal form. The field's expression JSON holds an "expression" string of
     * comma-separated tokens plus one key per operand. Any failure before evaluation leaves the
     * target field unchanged.
     */
    public void calculateFieldValue(String id) {
        LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.ll_parent);
        JexlEngine jexlEngine = new JexlEngine();
        JexlContext jexlContext = new MapContext();
        String checkForRounding = "";
        ExtraFieldModel meta = null;
        Expression e = null;
        String decimalPlaces = "";
        View view = null;
        try {
            view = linearLayout.findViewById(Integer.valueOf(id));
            meta = (ExtraFieldModel) view.getTag();
            if (meta.getExpression() != null && meta.getExpression().keys().hasNext()) {
                JSONObject conExp = meta.getExpression();
                String orgExpression = conExp.getString("expression");
                // Tokens are joined into JEXL text in two steps. For example, "(,a,+,b,)" becomes
                // "a,+,b" here, then "a+b" once the remaining commas are removed below.
                orgExpression = orgExpression.replace("(,", "").replace(",)", "");

                // "round" is removed from the text and kept only as a flag. The last token then
                // gives the decimal places instead of an operand.
                if (orgExpression.contains("round")) {
                    orgExpression = orgExpression.replace("round", "");
                    checkForRounding = "" + true;
                } else checkForRounding = "" + false;
                String[] finalExpression = orgExpression.split(",");
                // Taken before the commas are removed, while the tokens are still separable.
                String dPlaces = finalExpression[finalExpression.length - 1];
                // Counts constant_ tokens so that, with rounding, constant_(count - 1) is
                // recognised as the decimal places. For example, constant_0 and constant_1 give a
                // count of 2, so constant_1 holds the places.
                int cCount = 0;
                for (String s : finalExpression) {
                    if (s.startsWith("constant_")) cCount++;
                }
                orgExpression = orgExpression.replaceAll(",", "");
                // with rounding, the last operand holds the decimal places
                if (checkForRounding.equals("" + true)) {
                    // Every occurrence of the decimal-places token text is removed, so the token
                    // is not evaluated as part of the formula.
                    orgExpression = orgExpression.replace(dPlaces, "");
                }
                e = jexlEngine.createExpression(orgExpression);
                // Operand keys are resolved by kind: constants go straight into the context;
                // numeric values are view ids of other fields; native_key values come from
                // extraValues; anything else is passed to onConcatEvaluated.
                for (Iterator<String> it = conExp.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (!key.equals("expression")) {
                        String val = conExp.getString(key);
                        if (key.startsWith("constant_")) {
                            if (!checkForRounding.equals("" + false) && key.equalsIgnoreCase("constant_" + (cCount - 1)))
                                decimalPlaces = val.replace(",", "");
                            else jexlContext.set(key, val);
                        } else if (MelrodexUtils.isNumeric(val)) {
                            // The numeric value is the source field's view id. If that view is not
                            // in this layout, the listener resolves the variable instead.
                            final View field = linearLayout.findViewById(Integer.valueOf(conExp.getString(key)));
                            String editTextValue;
                            if (field != null) {
                                ExtraFieldModel fieldMeta = (ExtraFieldModel) field.getTag();
                                String type = fieldMeta.getNameType();
                                if (type.equalsIgnoreCase("text")) {
                                    TextInputLayout textLatLayout = (TextInputLayout) field;
                                    TextInputEditText editText = (TextInputEditText) field.findViewById(R.id.edit_text);
                                    editTextValue = editText.getText().toString();
                                    // Empty sources are left unset in the context rather than set
                                    // to an empty string.
                                    if (editTextValue.isEmpty()) continue;
                                } else if (type.equalsIgnoreCase("number")) {
                                    TextInputLayout textLatLayout = (TextInputLayout) field;
                                    TextInputEditText editText = (TextInputEditText) field.findViewById(R.id.edit_number);
                                    editTextValue = editText.getText().toString();
                                    if (editTextValue.isEmpty()) continue;
                                } else if (type.equalsIgnoreCase("dropdown")) {
                                    RelativeLayout relativeLayout = (RelativeLayout) field;
                                    TextInputLayout til = relativeLayout.findViewById(R.id.til);
                                    TextInputEditText editText = til.findViewById(R.id.edit_value);
                                    editTextValue = editText.getText().toString();
                                    if (editTextValue.isEmpty()) continue;
                                } else continue;
                                jexlContext.set(key, editTextValue);
                            } else if (dependencyListener != null)
                                dependencyListener.applyExpression(jexlContext, key, val, fragmentTag);

                        } else if (key.startsWith("native_key")) {
                            boolean exists = extraValues.containsKey(val);
                            jexlContext.set(key, exists ? extraValues.get(val) : String.valueOf(0));
                        } else
                            dependencyListener.onConcatEvaluated(jexlContext, key, val);
                    }
                }
            } else return;
        } catch (Exception e1) {
            // Logs the failure and returns, so the target field keeps its current text.
            Log.e("calculateConcat", Log.getStackTraceString(e1));
            return;
        }
        try {
            String exResult = "";
            final Object result = e.evaluate(jexlContext);
            if (result != null) exResult = result.toString();
            // Rounding happens only when the flag is set and decimal places were found. A result
            // that is not numeric throws in Double.valueOf, and the catch below leaves the field
            // as it is.
            if (checkForRounding.equals("" + true) && decimalPlaces != null && !decimalPlaces.isEmpty())
                exResult = formatDouble(Double.valueOf(exResult), Integer.valueOf(decimalPlaces));
            String type = meta.getNameType();
            if (type.equalsIgnoreCase("text")) {
                TextInputEditText editText = (TextInputEditText) view.findViewById(R.id.edit_text);
                editText.setText(exResult);
                // After the result is written, a field tied to a dropdown through dependentOn is
                // cleared again unless that dropdown shows the first field_key entry.
                JSONObject mainJson = meta.getDependentOn();
                if (mainJson == null) return;
                String refId1 = MelrodexUtils.jsonStringOrNull(mainJson, "id");
                JSONArray dropArray1 = MelrodexUtils.jsonArrayOrNull(mainJson, "field_key");
                if (refId1 == null) return;

                TextInputLayout layout = (TextInputLayout) linearLayout.findViewById(Integer.parseInt(refId1));
                TextInputEditText editText2 = (TextInputEditText) layout.findViewById(R.id.edit_value);
                if (editText2 == null) return;
                String dText2 = editText2.getText().toString();
                if (dropArray1 == null || dropArray1.length() <= 0 || dText2.equals(dropArray1.opt(0)))
                    return;
                editText.setText("");

            } else if (type.equalsIgnoreCase("number")) {
                TextInputEditText editText = (TextInputEditText) view.findViewById(R.id.edit_number);
                editText.setText(exResult);
                JSONObject mainJson = meta.getDependentOn();
                if (mainJson == null) return;
                String refId2 = MelrodexUtils.jsonStringOrNull(mainJson, "id");
                JSONArray dropArray2 = MelrodexUtils.jsonArrayOrNull(mainJson, "field_key");
                if (refId2 == null) return;
                try {
                    TextInputLayout layout = (TextInputLayout) linearLayout.findViewById(Integer.valueOf(refId2));
                    TextInputEditText editText2 = (TextInputEditText) layout.findViewById(R.id.edit_value);
                    if (editText2 == null) return;
                    String dText2 = editText2.getText().toString();
                    // Number fields are less strict than text fields. Any field_key entry, or an
                    // empty dropdown, keeps the result.
                    int index = -1;
                    for (int i = 0; i < dropArray2.length(); i++)
                        if (dText2.isEmpty()) break;
                        else if (dText2.equals(dropArray2.opt(i))) {
                            index = i;
                            break;
                        }

                    if (dText2.isEmpty()) return;
                    if (dropArray2 == null || dropArray2.length() <= 0 || index != -1) return;
                    editText.setText("");
                } catch (ClassCastException ex) {
                    // Reached when the referenced field is a dropdown, whose root is a
                    // RelativeLayout rather than a TextInputLayout, so the lookup goes through its
                    // til child.
                    View rl = linearLayout.findViewById(Integer.valueOf(refId2));
                    TextInputLayout layout = (TextInputLayout) ((RelativeLayout) rl).findViewById(R.id.til);
                    TextInputEditText editText2 = (TextInputEditText) layout.findViewById(R.id.edit_value);
                    if (editText2 == null) return;
                    String dText2 = editText2.getText().toString();
                    int index = -1;
                    for (int i = 0; dropArray2 != null && i < dropArray2.length(); i++)
                        if (dText2.isEmpty()) break;
                        else if (dText2.equals(dropArray2.opt(i))) {
                            index = i;
                            break;
                        }

                    if (dText2.isEmpty() || dropArray2 == null || dropArray2.length() <= 0 || index != -1)
                        return;
                    editText.setText("");
                }
            } else if (type.equalsIgnoreCase("date_diff")) {
                TextInputEditText editText = (TextInputEditText) view.findViewById(R.id.edit_number);
                editText.setText(exResult);
                JSONObject mainJson = meta.getDependentOn();
                if (mainJson == null) return;
                String refId3 = MelrodexUtils.jsonStringOrNull(mainJson, "id");
                JSONArray dropArray3 = MelrodexUtils.jsonArrayOrNull(mainJson, "field_key");
                if (refId3 == null) return;
                TextInputLayout layout = (TextInputLayout) linearLayout.findViewById(Integer.valueOf(refId3));
                TextInputEditText editText2 = (TextInputEditText) layout.findViewById(R.id.edit_value);
                if (editText2 == null) return;
                String dText2 = editText2.getText().toString();
                if (dropArray3 == null || dropArray3.length() <= 0 || dText2.equals(dropArray3.opt(0)))
                    return;
                editText.setText("");
            } else if (type.equalsIgnoreCase("dropdown")) {
                RelativeLayout relativeLayout = (RelativeLayout) view;
                TextInputLayout til1 = (TextInputLayout) relativeLayout.findViewById(R.id.til);
                ImageView clearIcon = (ImageView) relativeLayout.findViewById(R.id.clearSelectedValue_imageview);
                TextInputEditText editText1 = (TextInputEditText) til1.findViewById(R.id.edit_value);
                editText1.setText(exResult);
                // The clear icon is shown only for optional fields that hold a value.
                if (exResult.length() > 0 && !meta.isMandate()) clearIcon.setVisibility(View.VISIBLE);
                else clearIcon.setVisibility(View.GONE);
                ArrayList<String> dropData = meta.getValuesList();
                if (exResult == null || exResult.isEmpty() || dropData == null) return;
                // The edit text's tag stores the result's position in the dropdown values, or -1
                // when the result is not among them. The listener is told only when the result was
                // found.
                int index = dropData.indexOf(exResult);
                editText1.setTag(index);
                refreshFieldView(meta.getFieldId(), exResult, "extraField", true);
                if (dropData.size() > 0 && index != -1 && listener != null && dropData.size() > 0)
                    listener.onDropdownValueSelected(dropData.get(index), meta.getFieldId(), fragmentTag);
            }
        } catch (Exception ex) {
            try {
                Log.e("extraFieldsFragment", Log.getStackTraceString(ex));
                return;
            } catch (Exception e1) {
                Log.e("calculateConcat", Log.getStackTraceString(e1));
                return;
            }
        }
    }

    /**
     * With a non-null id, values are read from extra_fields.<id>. Each entry carries field_id and
     * field_value either directly or nested under the child field's name. The refresh is scheduled
     * even when parsing fails.
     */
    public void loadExtraFields(String extraFields, String id) {
        try {
            if (getView() != null) {
                LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.ll_parent);
                if (linearLayout != null) {
                    JSONObject allData = new JSONObject(extraFields);
                    if(id != null)allData = allData.getJSONObject("extra_fields").getJSONObject(id);
                    for (Iterator<String> iter = allData.keys(); iter.hasNext(); ) {
                        try {
                            String key = iter.next();
                            JSONObject bookingObj = allData.getJSONObject(key);
                            for (int j = 0; j < linearLayout.getChildCount(); j++) {
                                View childLl = linearLayout.getChildAt(j);
                                String fieldId = MelrodexUtils.jsonStringOrNull(bookingObj, "field_id");
                                String fieldValue = MelrodexUtils.jsonStringOrNull(bookingObj, "field_value");
                                if (fieldId == null) {
                                    ExtraFieldModel meta = (ExtraFieldModel) childLl.getTag();
                                    JSONObject fObj = MelrodexUtils.jsonObjectOrNull(bookingObj, meta.getName());
                                    if (fObj != null) {
                                        fieldId = MelrodexUtils.jsonStringOrNull(fObj, "field_id");
                                        fieldValue = MelrodexUtils.jsonStringOrNull(fObj, "field_value");
                                    }
                                }
                                bindFieldValue(childLl, fieldId, fieldValue);
                            }
                        } catch (JSONException | NullPointerException ignored) {
                        }
                    }
                }
            }
        } catch (JSONException | NullPointerException ignored) {
        }
        scheduleRefresh(1000L);
    }

    /**
     * moreFieldsString is a flat map from field id to value. Every child is offered every key.
     */
    public void applyFieldValues(String moreFieldsString) {
        try {
            if (getView() != null) {
                LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.ll_parent);
                if (linearLayout != null) {
                    JSONObject allData = new JSONObject(moreFieldsString);
                    String key;
                    for (Iterator<String> it = allData.keys(); it.hasNext(); ) {
                        try {
                            key = it.next();
                            for (int j = 0; j < linearLayout.getChildCount(); j++) {
                                final View childLl = linearLayout.getChildAt(j);
                                String value = MelrodexUtils.jsonStringOrNull(allData, key);
                                bindFieldValue(childLl, key, value);
                            }
                        } catch (JSONException | NullPointerException ignored) {
                        }
                    }
                }
            }
        } catch (JSONException | NullPointerException ignored) {
        }
        scheduleRefresh(1000L);
    }

    /**
     * parentVG's tag counts the rows ever added, so the first row gets tag id 2. The count is
     * never lowered when a row is removed, so ids are not reused.
     */
    public View createFrequentFlyerView(ViewGroup parentVG, LayoutInflater inflater) {
        int position;
        View frequentFlyerV = inflater.inflate(com.melrodex.android.v2.R.layout.item_frequent_flyer, null);
        TextInputEditText air = (TextInputEditText) frequentFlyerV.findViewById(com.melrodex.android.v2.R.id.edit_airline);
        Object tag = parentVG.getTag();
        if (tag == null) {
            position = 1;
        } else {
            position = (int) tag + 1;
        }
        parentVG.setTag(position);
        int id = position + 1;
        frequentFlyerV.setTag(id);
        TextInputLayout textInputLayout = frequentFlyerV.findViewById(R.id.til_number);
        textInputLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row removal is blocked when the form is not editable. Opening the airline picker
                // is not blocked.
                if (!editable) return;
                parentVG.removeView(frequentFlyerV);
            }
        });
        ImageView imageView = frequentFlyerV.findViewById(R.id.image_remove);

        air.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SelectTravelAirlineActivity.class);
                // Passes the row's tag id along with request code 908.
                intent.putExtra("id", id);
                startActivityForResult(intent, 908);
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editable) return;
                parentVG.removeView(frequentFlyerV);
            }
        });
        parentVG.addView(frequentFlyerV);
        return frequentFlyerV;
    }

    /**
     * Adds a watcher to every text, number, dropdown or con_type field that appears as a key in
     * expressionDepMap, so that editing it recomputes its dependents. Each call adds another
     * watcher to the same fields.
     */
    public void attachChangeWatchers() {
        if (getView() != null) {
            LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.ll_parent);
            int childView = linearLayout.getChildCount();
            for (int i = 0; i < childView; i++) {
                try {
                    final View childLl = linearLayout.getChildAt(i);
                    final ExtraFieldModel fieldMeta = (ExtraFieldModel) childLl.getTag();
                    // A null map or a missing tag throws here, and the catch skips that child.
                    if (expressionDepMap.containsKey(fieldMeta.getFieldId())) {
                        String type = fieldMeta.getNameType();
                        TextWatcher watcher = null;
                        TextInputEditText editText1 = null;
                        if (type.equalsIgnoreCase("text")) {
                            editText1 = (TextInputEditText) childLl.findViewById(R.id.edit_text);
                            watcher = new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    recalculateDependents(fieldMeta.getFieldId());
                                }
                            };
                        } else if (type.equalsIgnoreCase("number")) {
                            editText1 = (TextInputEditText) childLl.findViewById(R.id.edit_number);
                            watcher = new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    recalculateDependents(fieldMeta.getFieldId());
                                }
                            };
                        } else if (type.equalsIgnoreCase("dropdown")) {
                            RelativeLayout relativeLayout = (RelativeLayout) childLl;
                            TextInputLayout til = relativeLayout.findViewById(R.id.til);
                            editText1 = til.findViewById(R.id.edit_value);
                            watcher = new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    recalculateDependents(fieldMeta.getFieldId());
                                }
                            };
                        } else if (type.equalsIgnoreCase("con_type")) {
                            editText1 = (TextInputEditText) childLl.findViewById(R.id.edit_value);
                            watcher = new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    recalculateDependents(fieldMeta.getFieldId());
                                }
                            };
                        } else continue;
                        editText1.addTextChangedListener(watcher);
                    }
                } catch (Exception e) {
                }
            }
            // onChoicesUpdated is always called before onChoicesLoaded, and both receive the same
            // map.
            if (dependencyListener != null && expressionDepMap!=null) {
                dependencyListener.onChoicesUpdated(expressionDepMap,fragmentTag);
                dependencyListener.onChoicesLoaded(expressionDepMap,fragmentTag );
            }
        }
    }
}
