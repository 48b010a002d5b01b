/*
 * Turns a list of ExtraFieldModel definitions into a form inside R.id.ll_parent, with one child
 * for each field that gets a view; each child carries its model as its tag and usually the numeric
 * field id as its view id. Saved values come in through bindFieldValue and setFieldValue, called
 * by the bulk loaders, by picker results and by lookup replies. collectFieldValues validates every
 * child and returns the values as JSON strings. Dependent dropdowns, composite text, arithmetic
 * expressions and GSTIN clearing run through text watchers that scheduleRefresh attaches after a
 * delay, using dependency maps built once the views exist. Pickers and editors run as separate
 * activities whose results return through onActivityResult, keyed by request code and the field id
 * carried in the intent.
 */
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
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;
import com.melrodex.android.v2.activity.AASelectItemActivity;
import com.melrodex.android.v2.activity.MarkDownEditActivity;
import com.melrodex.android.v2.activity.MultiSelectItemActivity;
import com.melrodex.android.v2.activity.SelectContainerActivity;
import com.melrodex.utils.AmountTextWatcher;
import com.melrodex.utils.DecimalRoundingFilter;
import app.core.common.logging.AppLogger;
import app.request.GstinValuesFetcher;
import app.request.IfscLookup;
import ru.noties.markwon.Markwon;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import android.view.ViewGroup;
import app.text.html.HtmlTextUtils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.apache.commons.jexl2.MapContext;
import com.melrodex.android.v2.activity.SelectTravelAirlineActivity;
import com.melrodex.models.BillModel;
import com.melrodex.utils.NumberUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.app.Activity;
import androidx.annotation.Nullable;
import com.melrodex.models.AirLineModel;
import com.melrodex.models.ContainerItemModel;
import com.melrodex.models.ContainerItemsValuesModel;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.UiUtils;
import android.graphics.BitmapFactory;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import com.google.android.material.snackbar.Snackbar;
import com.melrodex.android.v2.activity.ImageActivity;
import com.melrodex.android.v2.activity.ImageCropperActivity;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.PdfOpener;
import app.category.ApiResponse;

/**
 * Builds one input view per ExtraFieldModel according to its name type; editors and pickers are
 * started with startActivityForResult and carry the field id so each result reaches the right
 * view.
 *
 * Each child of ll_parent carries its ExtraFieldModel as its tag, and every lookup below casts
 * that tag to find the field's type and id.
 *
 * Shows a form of extra fields as children of R.id.ll_parent. Each child carries its
 * ExtraFieldModel as its view tag, and several lookups use the field id, parsed as an int, as a
 * view id.
 *
 * Hosts dynamically built extra fields inside ll_parent. Every child view carries its
 * ExtraFieldModel as its tag, and this class relies on that tag to find a field's type, id and
 * expression.
 *
 * Each child of R.id.ll_parent must carry an ExtraFieldModel as its view tag, and the child's
 * layout class must match the cast used for its type.
 *
 * Field containers carry their ExtraFieldModel as the view tag and are found by numeric field id.
 *
 *         Adds extra fields to the page
 */
public class ExtraFieldsFragment extends Fragment implements TagListener, RecordListener, MultiSelectDropDown.DropDownSelectionListener, ItemChangeListener {
    /**
     * Holds the fragment created by the most recent factory call; every call replaces it, and it
     * is cleared when that fragment is destroyed.
     */
    public static ExtraFieldsFragment instance;

    /**
     * Points at the first field view that failed the most recent collectFieldValues pass, or null
     * when every field passed. getViewOffset adds its top edge to the form's position so a caller
     * can scroll to that field. It is reset to null at the start of each pass, so an old value
     * never survives a later validation.
     */
    public View rootView = null;
    /**
     * Holds the IFSC field view whose bank lookup was started last, because the lookup reply
     * arrives later in onItemChanged with action 94 and carries no view of its own. Starting a
     * second lookup before the first answers replaces it, so the bank and branch labels land in
     * the field that asked last.
     */
    View contentView = null;
    /* ---------- JEXL ---------- */
    JexlEngine jexlEngine;
    /**
     * Compiled by setExpression through jexlEngine, which onCreate creates only when the arguments
     * carry a "tag". evaluateExpression evaluates it against a context built from the fields that
     * the ExpressionCallback lists. Until setExpression succeeds it stays null, evaluation fails
     * inside its catch, and onResult is not called.
     */
    Expression expression;
    /**
     * Receives GSTIN lookup values for field ids that have no view in this fragment. onAttach sets
     * it only when the host activity implements FieldCallback; otherwise those values are dropped.
     */
    FieldCallback fieldValueSetter;
    /**
     * Told once, at the end of onCreateView, whether at least one field model is not hidden.
     */
    EditableListener editableListener;
    /**
     * Notified with a dropdown's new value, its field id and fragmentTag whenever a dropdown
     * selection changes here. It also supplies the container count sent to
     * SelectContainerActivity. Set only when the host implements DependentFieldListener.
     */
    DependentFieldListener listener;
    /**
     * Fills in expression and composite operands that this fragment cannot read itself, and is
     * handed the dependency maps once watchers are attached. It is null when the host does not
     * implement DependencyListener, and those steps are then skipped.
     */
    DependencyListener dependencyListener;
    /**
     * Supplies the map from field id to expression variable name and receives the evaluation
     * context and the result; every expression path checks it for null before use.
     */
    ExpressionCallback callback;
    /**
     * Field definitions from the "fieldsList" argument. onCreateView builds from a copy, so this
     * list keeps its entries after the build.
     */
    ArrayList<ExtraFieldModel> extraFields;
    /**
     * Values stored by setFieldValue(key, value) and read by calculateFieldValue for "native_key"
     * operands; a key that is not present evaluates as "0".
     */
    private HashMap<String,String> extraValues = new HashMap<>();

    /**
     * Packs the field list, edit permission, create flag and fragment tag into the arguments that
     * onCreate reads back, and makes the new fragment the static instance. Passing a tag is what
     * makes onCreate create the JEXL engine that setExpression needs.
     */
    public static ExtraFieldsFragment newInstance(ArrayList<ExtraFieldModel> fieldsList, boolean editable, boolean createCall, String tag) {

        Bundle bundle = new Bundle();
        instance = new ExtraFieldsFragment();
        // No "fields" key is written, so onCreate leaves extraFieldsJson null and onCreateView
        // builds from this list.
        bundle.putParcelableArrayList("fieldsList", fieldsList);
        bundle.putBoolean("editable", editable);
        bundle.putBoolean("createCall",createCall);
        bundle.putString("tag", tag);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Recomputes every date_diff field from the two date fields it names and writes the day count
     * into its number input. onTagRemoved calls it after a picked date is written, so each
     * difference follows its dates without a watcher of its own.
     */
    private void recalculateDateDiffFields() {
        List<ExtraFieldModel> allFields = new ArrayList<>();
        LinearLayout parentLayout = getView().findViewById(R.id.ll_parent);
        int count = parentLayout.getChildCount();

        // Collects the model of each child, walking from the last child to the first. The order
        // only decides which date_diff field is recalculated first, since each result is written
        // to its own field.
        while (count > 0) {
            allFields.add((ExtraFieldModel) parentLayout.getChildAt(--count).getTag());
        }

        HashMap<String, ExtraFieldModel> fieldMap = new HashMap<>();
        for (ExtraFieldModel fieldModel : allFields) {
            fieldMap.put(fieldModel.getFieldId(), fieldModel);
        }

        // setNumberFieldValue below writes only when the field's name type is "number", which is
        // the type under which createFieldView builds date_diff inputs.
        for (ExtraFieldModel current : allFields) {
            if (current.getFieldType() != null && current.getFieldType().equalsIgnoreCase("date_diff")) {
                String fromDateId = current.getFromDate();
                String diffValue = "";
                String toDateId, format, fromValue, toValue;

                // Calculate difference only if 'from' date is specified
                if (fromDateId == null || current.getFromDate().isEmpty()) {
                    // No 'from' date specified
                } else {
                    // The from and to ids are field ids of date fields. Those fields register
                    // their edit text, not their container, under the numeric id, which is why the
                    // lookups below cast straight to TextInputEditText.
                    fromDateId = current.getFromDate();
                    toDateId = current.getToDate();
                    format = current.getFormat();

                    // Integer.parseInt throws NumberFormatException for a non-numeric id, and
                    // nothing in this method catches it, so the exception reaches the caller. A
                    // null 'to' id also throws here, from parseInt(null).
                    TextInputEditText fromView = parentLayout.findViewById(Integer.parseInt(fromDateId));
                    TextInputEditText toView = parentLayout.findViewById(Integer.parseInt(toDateId));
                    fromValue = "";
                    toValue = "";

                    // A date field that is not in the layout leaves its side empty, and
                    // calculateDateDiff then returns "", which clears the count.
                    if (fromView != null) {
                        fromValue = fromValue + Objects.requireNonNull(fromView.getText());
                    }

                    if (toView != null) {
                        toValue = toValue + Objects.requireNonNull(toView.getText());
                    }

                    // With day 1 and day 31 of the same month in yyyy-MM-dd form,
                    // calculateDateDiff returns "30"; an empty side returns "".
                    diffValue = calculateDateDiff(fromValue, toValue, format);
                }

                // set the calculated difference value
                setNumberFieldValue(current.getFieldId(), diffValue);
                // applyFieldAction acts only on text-type fields, so for a number-typed date_diff
                // field it looks the view up and changes nothing. Any exception from it is
                // swallowed, so the loop goes on to the next field.
                try {
                    applyFieldAction(current.getFieldId(), diffValue, null);
                } catch (Exception e) {
                }
            }
        }
    }


    /**
     * Shows or hides the fields that depend on a multi-select field and rebuilds their choices
     * from the set of values now selected in it; onItemsSelected is its caller here. A dependent
     * field's valueS is a JSON object that maps each parent value to an object whose keys are the
     * child's choices, and the choices of every selected parent value are merged.
     */
    private void refreshFieldView(String fieldId, ArrayList<String> value) {

        // Does nothing before the view exists or after it is destroyed.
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
                            // A child is a dependent only when its dependent_on.id equals the
                            // changed field's id; unrelated children and children without
                            // dependent_on pass through untouched.
                            if (id != null && fieldId.equals(id)) {

                                // Visibility is managed only when field_key lists the parent
                                // values that reveal the field. An empty or absent list leaves
                                // visibility alone, but the choices below are still rebuilt.
                                if (field_key != null && field_key.length() > 0) {
                                    boolean show = false;

                                    // Shows the field when any selected value appears in
                                    // field_key. Example: selected ["A","C"] and field_key
                                    // ["C","D"] finds "C" on the second outer pass and makes the
                                    // view VISIBLE; selected [] leaves show false and hides it.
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

                                // valueS must parse as a JSON object. Anything else throws
                                // JSONException, which the catch below logs before moving on to
                                // the next child.
                                String valueS = extraField.getValueS();
                                JSONObject object = new JSONObject(valueS);

                                Iterator<String> keys = object.keys();
                                if (nameType.equalsIgnoreCase("dropdown")) {

                                    // A dropdown child is a RelativeLayout holding R.id.til, which
                                    // in turn holds the edit_value input.
                                    TextInputEditText editText = ((TextInputLayout) ((RelativeLayout) view).findViewById(R.id.til)).findViewById(R.id.edit_value);
                                    // The currently shown text is kept so that its position can be
                                    // found again in the rebuilt choice list.
                                    String selectedValue = editText.getText().toString();

                                    ArrayList<String> values = extraField.getValuesList();
                                    // The choice list is emptied before refilling, so a parent
                                    // value with no entry leaves the dropdown with no choices.
                                    values.clear();
                                    ArrayList<String> list = new ArrayList<>();
                                    boolean found = false;

                                    // Example: valueS {"P1":{"a":1,"b":1},"P2":{"c":1}} with
                                    // selected ["P2","P1"] collects a, b and c. The collected
                                    // order follows key iteration and is fixed by the sort below.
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
                                        // The sorted choices are added only when some selected
                                        // value had an entry; otherwise the list stays empty.
                                        values.addAll(list);
                                    }

                                    extraField.setValuesList(values);
                                    // The tag holds the index of the previous text in the new
                                    // list, or -1 when it is no longer offered. collectFieldValues
                                    // treats -1 as no selection.
                                    editText.setTag(values.indexOf(selectedValue));
                                }
                                else if (nameType.equalsIgnoreCase("multi_select_dropdown")) {
                                    // A multi-select child is a LinearLayout whose edit_value is a
                                    // MultiSelectEditText holding the item models.
                                    MultiSelectEditText editText = ((LinearLayout) view).findViewById(R.id.edit_value);
                                    ArrayList<MultiSelectModel> data = editText.getItems();

                                    // selected items
                                    ArrayList<MultiSelectModel> selectedItems = editText.getSelectedItems();

                                    // The items are cleared and refilled below with one
                                    // MultiSelectModel per child choice, using the choice string
                                    // as both id and value.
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

                                    // Sorted with MultiSelectModel.ALPHABETICAL_ORDER and added
                                    // only when a selected parent value had an entry.
                                    if (found) {
                                        Collections.sort(list, MultiSelectModel.ALPHABETICAL_ORDER);
                                        data.addAll(list);
                                    }

                                    // Re-checks items after the rebuild. Values parked by
                                    // bindFieldValue through setSelectedValues take priority,
                                    // since they can arrive before these choices exist, and they
                                    // are cleared after use so they apply only once. Otherwise the
                                    // items that were selected before the rebuild are matched by
                                    // value.
                                    int selectedCount = 0;
                                    JSONArray selectedValues = editText.getSelectedValues();

                                    if (selectedValues != null && selectedValues.length() > 0) {
                                        for (int j = 0; j < selectedValues.length(); j++) {
                                            for (MultiSelectModel multiSelectModel : data) {
                                                // Each match both counts and checks the item; a
                                                // saved value that is not among the new choices is
                                                // dropped without notice.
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

                                    // Example: 2 checked out of 5 items shows "2 of 5 selected";
                                    // with no choices at all it reads "0 of 0 selected".
                                    editText.setText(selectedCount + " of " + data.size() + " selected");

                                }
                                else if (nameType.equalsIgnoreCase("file")) {

                                }

                            }
                        }
                    } catch (JSONException e) {
                        // Logs the JSON failure for this child and continues with the next one.
                        MelrodexUtils.logCrashlyticsEvent(Log.ERROR, "extraFieldsFragment", "in refreshFieldView", getActivity());
                        MelrodexUtils.logCrashlyticsException(e);
                    }
                }
            }
        }
    }

    /**
     * Rounds half up to the given number of decimal places by scaling, rounding to a long and
     * scaling back. Example: roundTo(7.25, 1) scales to 72.5, Math.round gives 73, and the result
     * is 7.3. Negative decimals throw IllegalArgumentException. Beyond 18 places the cast of
     * 10^decimals saturates at Long.MAX_VALUE.
     */
    public static double roundTo(double data, int decimals) {
        if (decimals < 0) {
            throw new IllegalArgumentException();
        }
        // Math.pow returns a double; casting it to long gives an exact power of ten up to 10^18.
        long factor = (long) Math.pow(10, decimals);
        data *= factor;
        // Math.round rounds .5 upward, so 2.5 becomes 3 and -2.5 becomes -2.
        long roundValue = Math.round(data);
        return (double) roundValue / factor;
    }

    /**
     * String concatenation uses Double.toString, so trailing zeros are not padded: 1.5 rounded to
     * 2 places prints "1.5" and a whole 8 prints "8.0". A null data throws NullPointerException on
     * unboxing.
     */
    private String formatDouble(Double data, int decimals) {
        return "" + roundTo(data, decimals);
    }

    /**
     * Counts whole days from 'from' to 'to', both in yyyy-MM-dd form, and returns the count as
     * text; an empty side gives "". Text that does not split into three numeric parts throws
     * NumberFormatException or ArrayIndexOutOfBoundsException to the caller.
     */
    private String calculateDateDiff(String fromDateS, String toDateS, String format) {
        if (fromDateS.isEmpty() || toDateS.isEmpty()) {
            return "";
        }

        // Splitting on "-" yields [year, month, day] for yyyy-MM-dd text.
        String[] fromParts = fromDateS.split("-");
        String[] toParts = toDateS.split("-");

        int fy = Integer.parseInt(fromParts[0]),
                fm = Integer.parseInt(fromParts[1]),
                fd = Integer.parseInt(fromParts[2]),
                ty = Integer.parseInt(toParts[0]),
                tm = Integer.parseInt(toParts[1]),
                td = Integer.parseInt(toParts[2]);

        // GregorianCalendar months are zero-based, hence the minus one. Both calendars fall at
        // local midnight in the default time zone.
        GregorianCalendar fromGDate = new GregorianCalendar(fy, fm - 1, fd);
        GregorianCalendar toGDate = new GregorianCalendar(ty, tm - 1, td);
        long diff = toGDate.getTimeInMillis() - fromGDate.getTimeInMillis();

        // Rounding to the nearest whole day absorbs a daylight saving hour. A one-day gap is
        // 86,400,000 ms and yields 1; a 'to' date earlier than 'from' yields a negative count.
        int diffD = (int) Math.round(diff / (1000d * 60 * 60 * 24));

        // Concatenation with "" turns the int into its decimal text, such as "30" or "-2".
        return diffD + "";
    }

    /**
     * Re-wires all watchers after `delay` ms and evaluates the form's expression at a fixed 1000
     * ms. Both runnables go to a Handler on the calling thread's looper, so this must run on a
     * thread that has one, normally the main thread. The two delays are independent: with a delay
     * above 1000 the evaluation runs before the watchers are attached.
     */
    private void scheduleRefresh(long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Watchers are added and never removed, so each call gives every field one more
                // listener of each kind. The four passes read concatDepMap, expressionDepMap, the
                // ExpressionCallback map and gstinDepMap; when a map is still null, its pass fails
                // for each child inside its catch and attaches nothing.
                attachFieldWatchers();
                attachChangeWatchers();
                attachRecalcWatchers();
                bindFieldWatchers();
            }
        }, delay);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // When a callback exists but no expression is set, evaluate throws inside
                // evaluateExpression's catch and onResult is skipped; applyContext has still been
                // called by then.
                evaluateExpression();
            }
        }, 1000);
    }

    /**
     * Flattens a saved extra-field record into {field_id: field_value}. The input is an object of
     * entries that each carry field_id and field_value; with a txnId it first descends into
     * extra_fields.<txnId>. Example: {"x":{"field_id":"12","field_value":"abc"}} yields
     * {"12":"abc"}. A null input gives "{}".
     */
    public static String extraFieldsToJson(String extraFieldJson, String txnId) {
        JSONObject result = new JSONObject();
        if (extraFieldJson == null)
            return result.toString();
        try {
            JSONObject source = new JSONObject(extraFieldJson);
            // A missing extra_fields or txnId key throws JSONException, which the outer catch
            // turns into "{}".
            if (txnId != null)
                source = source.getJSONObject("extra_fields").getJSONObject(txnId);
            Iterator<String> iterator = source.keys();
            while (iterator.hasNext()) {
                String str = iterator.next();
                try {
                    // Entries that are not objects throw here and are skipped by the inner
                    // catches.
                    JSONObject entry = source.getJSONObject(str);
                    String fieldId = MelrodexUtils.jsonStringOrNull(entry, "field_id");
                    str = MelrodexUtils.jsonStringOrNull(entry, "field_value");
                    // JSONObject.put with a null value removes the key, so an entry without
                    // field_value is left out, and an entry without field_id is skipped as well.
                    result.put(fieldId, str);
                } catch (JSONException e) {

                } catch (NullPointerException e) {

                }
            }
        } catch (JSONException e) {

        }
        return result.toString();
    }

    /**
     * Builds a view for each model in `fields` or, when `fields` is null, for the list parsed from
     * extraFieldsJson, and adds each view to ll_parent with the shared layout params. It then
     * rebuilds the three dependency maps from `fields` and schedules the watcher and expression
     * refresh one second later, by which time the new children are in place.
     */
    private void addFieldViews(LinearLayout.LayoutParams params, View view, ArrayList<ExtraFieldModel> fields) {
        LinearLayout linearLayout = view.findViewById(R.id.ll_parent);
        if (fields != null) {
            Iterator<ExtraFieldModel> iterator = fields.iterator();
            while (iterator.hasNext()) {
                // The `view` parameter is needed only to find ll_parent, so it is reused to hold
                // each new field view. createFieldView returns null for fields that get no view,
                // and those are skipped.
                view = createFieldView(iterator.next());
                if (view != null) {
                    view.setLayoutParams(params);
                    linearLayout.addView(view);
                }
            }
        }
        else if (extraFieldsJson != null) {
            // The JSON path builds its own model list, but the dependency maps below are still
            // computed from `fields`.
            Iterator<ExtraFieldModel> iterator = ExtraFieldModel.getExtraFieldsList(extraFieldsJson).iterator();
            while (iterator.hasNext()) {
                view = createFieldView(iterator.next());
                if (view != null) {
                    view.setLayoutParams(params);
                    linearLayout.addView(view);
                }
            }
        }

        // set concat dependents
        concatDepMap = ExtraFieldModel.getConcatDepMap(fields);
        // set expression dependents
        expressionDepMap = ExtraFieldModel.getExpressionDepMap(fields);
        // set GSTIN dependents
        gstinDepMap = ExtraFieldModel.getGSTINDependentMap(fields);
        // evaluate expressions
        scheduleRefresh(1000);
    }

    /**
     * Implemented by the host activity to receive a value from a GSTIN lookup for a field id that
     * has no view here. onItemChanged calls it with the field id, the value as the second argument
     * and fragmentTag as the third.
     */
    public interface FieldCallback {
        void onFieldSelected(int fieldId, String validationServiceId, String itemId);
    }

    /**
     * Listens to changes of fields that other fields depend on.
     */
    public interface DependentFieldListener {

        /**
         * Called when dependency field has been changed
         *
         * @param value   value of the changed field
         * @param fieldId fieldId of the changed field
         * @param tag     tag of the fragment holding the field
         */
        void onFieldValueChanged(String value, String fieldId, String tag);

        /**
         * Its result is sent as the "cont_id" extra when a con_type field opens
         * SelectContainerActivity.
         */
        int getFieldCount();
    }

    /**
     * Implemented by the host activity to take part in dependencies across fragments. It is told
     * about changes, handed the dependency maps after watchers are attached, and asked to fill in
     * expression operands this fragment cannot read.
     */
    public interface DependencyListener {

        /**
         * attachChangeWatchers(HashMap, String) calls this with the changed field's id and, as the
         * second argument, the fragment tag rather than a field value.
         */
        void onFieldChanged(String fieldId, String fieldValue);

        /**
         * Receives concatDepMap from attachFieldWatchers and expressionDepMap from
         * attachChangeWatchers(), each time right after onChoicesUpdated with the same map and
         * tag.
         */
        void onChoicesLoaded(HashMap<String, ArrayList<String>> choicesMap, String fragmentTag);

        /**
         * Resolves an expression variable whose field is not part of this fragment's layout.
         */
        void applyExpression(JexlContext jexlContext, String fieldId, String fieldType,String fragmentTag);

        /**
         * Called by refreshDependents for an operand whose value is not a numeric field id, and by
         * calculateFieldValue for keys that are neither constants, numeric ids nor native keys. It
         * receives the context being built, the operand key and its raw value.
         */
        void onConcatEvaluated(JexlContext jexlContext, String fieldId, String concat);
        /**
         * Receives the same map and tag as onChoicesLoaded and is called just before it.
         */
        void onChoicesUpdated(HashMap<String, ArrayList<String>> choicesMap, String fragmentTag);
    }

    /**
     * Implemented by the host to learn, when the form is first built, whether any field is not
     * hidden.
     */
    public interface EditableListener {
        void onEditableChanged(boolean editable);
    }

    /* ---------- Expression Callback ---------- */

    public interface ExpressionCallback {

        /**
         * Receives the context just before evaluateExpression evaluates, so the host can add
         * variables; the watchers from attachCallbackWatchers call it with null.
         */
        void applyContext(JexlContext context);

        /**
         * Receives the non-null result of evaluating `expression`.
         */
        void onResult(Object result);

        /**
         * Called at the end of attachRecalcWatchers, after the recalculation watchers are in
         * place.
         */
        void onReset();

        /**
         * Keyed by field id. A field takes part in expression evaluation only when its id is a
         * key, and the mapped value becomes that field's variable name through setKey.
         */
        Map<String, String> getFieldValues();
    }
    /**
     * True for forms that create a new record. Most field types apply their defaults only in that
     * case, or when the field has a parent map id, and onActivityCreated schedules an early
     * refresh for it.
     */
    private boolean createCall = false;

    /**
     * Arrives as the "tag" argument and is passed back on listener calls so the host can tell
     * fragments apart. The value "expression" also makes buildFields attach recalculation watchers
     * at once.
     */
    String fragmentTag;
    /**
     * Whether the user may edit. Click handlers and the bill adapter read it at the time of each
     * click or bind, and setFieldsEnabled changes it. Hidden fields stay disabled whatever its
     * value.
     */
    private boolean editable = true;

    /**
     * Inflates and wires the view for one field model, choosing the layout by name type and,
     * within some types, by field type. It returns null for a null model, a "checkbox" field or an
     * unknown name type. Most types set the numeric field id on the container, but date,
     * last_working_day, time and date_range set it on the inner edit text. Every returned view
     * that gets this far carries the model as its tag; an exception, such as a non-numeric field
     * id, is logged and the view built so far is returned.
     */
    private View createFieldView(final ExtraFieldModel field) {
        String nameType;
        View view = null;
        if (field == null)
            return null;
        // Requires an attached activity; getActivity() is null before onAttach and after onDetach.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        try {
            nameType = field.getNameType();
            // Name types are compared without regard to case, so "Dropdown" and "dropdown" build
            // the same view.
            if (nameType.equalsIgnoreCase("text")) {
                if (field.getFieldType() != null &&
                        field.getFieldType().equalsIgnoreCase("text_area")) {
                    // A text area shows rendered markdown in a plain TextView. Its raw text lives
                    // in the view's tag, which the click handler hands to the editor and
                    // collectFieldValues submits.
                    view = inflater.inflate(R.layout.edittext_clickable, null);
                    TextView til = view.findViewById(R.id.til);
                    TextView textAreaView = view.findViewById(R.id.edit_text);
                    // The field id becomes the container id, which is how the editor result with
                    // request code 907 finds this view again.
                    int i = Integer.valueOf(field.getFieldId());
                    view.setId(i);
                    // Mandatory fields get an asterisk after the name; the same pattern is used
                    // for every type below.
                    til.setText(field.getName() + (!field.isMandate() ? "" : "*"));
                    String defaultValue = field.getDefaultValue();
                    if (defaultValue != null) {
                        // Defaults are shown on create, or on edit only when the field has a
                        // non-empty parent map id.
                        if (createCall) {
                            textAreaView.setText(defaultValue);
                            // Markwon renders the default as markdown, replacing the plain text
                            // set on the line before. The tag is not set here, so
                            // collectFieldValues does not submit this default unless the tag is
                            // filled later.
                            Markwon.setMarkdown(textAreaView, defaultValue);
                        } else {
                            if (field.getParentMapId() != null && !field.getParentMapId().isEmpty()) {
                                textAreaView.setText(defaultValue);
                                Markwon.setMarkdown(textAreaView, defaultValue);
                            }
                        }
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clicks do nothing when the form is read-only or the field is hidden.
                            // The check runs at click time, so setFieldsEnabled takes effect
                            // without a rebuild.
                            if (!editable || field.isHidden()) return;
                            // A text area whose tag was never set opens the editor with an empty
                            // string.
                            String text = textAreaView.getTag() == null ? "":textAreaView.getTag().toString();
                            Intent intent = new Intent(getActivity(), MarkDownEditActivity.class);
                            intent.putExtra("text", text);
                            intent.putExtra("id", i);
                            // Request code 907 routes the edited text back to onActivityResult,
                            // which finds this view by the "id" extra.
                            startActivityForResult(intent, 907);
                        }
                    });
                } else if (field.getFieldType() != null && field.getFieldType().equalsIgnoreCase("gstin")) {
                    // A GSTIN field pairs a text input with a fetch button; the container takes
                    // the numeric field id so that the lookup reply can find it again.
                    view = inflater.inflate(R.layout.layout_ef_gstin, null);
                    view.setId(Integer.valueOf(field.getFieldId()));
                    TextInputLayout til = view.findViewById(R.id.til);
                    TextInputEditText tiet = view.findViewById(R.id.edit_text);
                    til.setHint(field.getName() + (!field.isMandate() ? "" : "*"));
                    CircularProgressButton button = view.findViewById(R.id.button_fetch_gstin);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            til.setError(null);
                            // An empty input only shows the required error. Otherwise the input is
                            // locked and the button animates until onItemChanged handles action
                            // 501 for this field id.
                            if (!tiet.getText().toString().isEmpty()) {
                                tiet.setEnabled(false);
                                button.startAnimation();
                                // The constructor alone starts the lookup; the reply arrives
                                // through this fragment's onItemChanged with action 501 and the
                                // field id as its detail.
                                new GstinValuesFetcher(getActivity(),
                                        ExtraFieldsFragment.this,
                                        tiet.getText().toString(),
                                        field.getFieldId(),
                                        501
                                );
                            } else {
                                til.setError(getString(R.string.error_field_required));
                            }
                        }
                    });
                    // Hidden fields stay disabled even on an editable form.
                    tiet.setEnabled(editable && !field.isHidden());
                    button.setEnabled(editable && !field.isHidden());
                } else {
                    // The plain text input; its container is the TextInputLayout that the casts in
                    // collectFieldValues and the expression code expect.
                    view = inflater.inflate(R.layout.edittext, null);
                    TextInputLayout til = view.findViewById(R.id.til);
                    TextInputEditText tiet = view.findViewById(R.id.edit_text);
                    view.setId(Integer.valueOf(field.getFieldId()));
                    til.setHint(field.getName() + (!field.isMandate() ? "" : "*"));
                    tiet.setEnabled(editable && !field.isHidden());
                    String defaultValue = field.getDefaultValue();
                    if (defaultValue != null) {
                        if (createCall) {
                            tiet.setText(defaultValue);
                        } else {
                            if (field.getParentMapId() != null && !field.getParentMapId().isEmpty()) {
                                tiet.setText(defaultValue);
                            }
                        }
                    }
                    // On create, fields that are unique per user or org are forced to upper case:
                    // always when the field type is null, and for a "composite" field only when
                    // its expression sets case_sensitive to false, since the default read here is
                    // true.
                    if (createCall && (field.isUniqueUSer() || field.isUniqueOrg())) {
                        if (field.getFieldType() == null)
                            tiet.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                        else if (field.getFieldType().equals("composite")) {
                            if (!MelrodexUtils.jsonBooleanOrDefault(field.getExpression(), "case_sensitive", true))
                                tiet.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                        }
                    }
                    // Every input gets an AmountTextWatcher built from its layout and mandatory
                    // flag.
                    AmountTextWatcher tw = new AmountTextWatcher(getActivity(), til, field.isMandate());
                    tiet.addTextChangedListener(tw);
                }
            } else if (nameType.equalsIgnoreCase("number")) {

                // The date_diff number field is built the same way as a plain number field; its
                // value is filled by recalculateDateDiffFields instead of being typed.
                if (field.getFieldType() != null && (!field.getFieldType().isEmpty() && field.getFieldType().equalsIgnoreCase("date_diff"))) {

                    view = inflater.inflate(R.layout.edittext_number, null);
                    TextInputLayout til = view.findViewById(R.id.til);
                    TextInputEditText tiet = view.findViewById(R.id.edit_number);
                    til.setHint(field.getName() + (!field.isMandate() ? "" : "*"));
                    view.setId(Integer.valueOf(field.getFieldId()));
                    tiet.setEnabled(editable && !field.isHidden());
                    // Both number variants install the same DecimalRoundingFilter, replacing any
                    // filters the layout set.
                    tiet.setFilters(new InputFilter[]{new DecimalRoundingFilter(-1, 2)});

                    String defaultValue = field.getDefaultValue();
                    if (defaultValue != null) {
                        if (createCall) {
                            tiet.setText(defaultValue);
                        } else {
                            if (field.getParentMapId() != null && !field.getParentMapId().isEmpty()) {
                                tiet.setText(defaultValue);
                            }
                        }
                    }
                    AmountTextWatcher textWatcher = new AmountTextWatcher(getActivity(), til, field.isMandate());
                    tiet.addTextChangedListener(textWatcher);
                } else {
                    view = inflater.inflate(R.layout.edittext_number, null);
                    TextInputLayout til = view.findViewById(R.id.til);
                    TextInputEditText tiet = view.findViewById(R.id.edit_number);
                    til.setHint(field.getName() + (!field.isMandate() ? "" : "*"));
                    view.setId(Integer.valueOf(field.getFieldId()));
                    tiet.setEnabled(editable && !field.isHidden());
                    tiet.setFilters(new InputFilter[]{new DecimalRoundingFilter(-1, 2)});

                    String defaultValue = field.getDefaultValue();
                    if (defaultValue != null) {
                        if (createCall) {
                            tiet.setText(defaultValue);
                        } else {
                            if (field.getParentMapId() != null && !field.getParentMapId().isEmpty()) {
                                tiet.setText(defaultValue);
                            }
                        }
                    }
                    AmountTextWatcher textWatcher = new AmountTextWatcher(getActivity(), til, field.isMandate());
                    tiet.addTextChangedListener(textWatcher);
                }
            } else if (nameType.equalsIgnoreCase("date")) {
                // A date field keeps the numeric id on its edit text, not on its layout, so
                // lookups by field id return the input itself.
                view = inflater.inflate(R.layout.layout_date, null);
                TextInputLayout til = view.findViewById(R.id.til_date);
                TextInputEditText tiet = view.findViewById(R.id.edit_date);
                tiet.setId(Integer.valueOf(field.getFieldId()));
                til.setHint(field.getName() + (!field.isMandate() ? "" : "*"));

                tiet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // showDatePickerFor limits the range by field type (past_date,
                        // future_date) and starts from the current text when it parses as
                        // yyyy-MM-dd.
                        showDatePickerFor(field, tiet.getText().toString());
                    }
                });
                tiet.setEnabled(editable && !field.isHidden());

                AmountTextWatcher textWatcher = new AmountTextWatcher(getActivity(), til, field.isMandate());
                tiet.addTextChangedListener(textWatcher);
            } else if (nameType.equalsIgnoreCase("last_working_day")) {
                // last_working_day uses the date layout and id scheme, but its picker applies no
                // range limits.
                view = inflater.inflate(R.layout.layout_date, null);
                TextInputLayout til = view.findViewById(R.id.til_date);
                TextInputEditText tiet = view.findViewById(R.id.edit_date);
                final int intValue = Integer.valueOf(field.getFieldId());
                tiet.setId(intValue);
                til.setHint(field.getName() + (!field.isMandate() ? "" : "*"));

                tiet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDatePicker(intValue, tiet.getText().toString());
                    }
                });
                tiet.setEnabled(editable && !field.isHidden());

                AmountTextWatcher textWatcher = new AmountTextWatcher(getActivity(), til, field.isMandate());
                tiet.addTextChangedListener(textWatcher);
            } else if (nameType.equalsIgnoreCase("date_range")) {
                view = inflater.inflate(R.layout.layout_date_range, null);
                TextInputLayout til = view.findViewById(R.id.til_date);
                EditText tiet = view.findViewById(R.id.edit_date);
                TextInputLayout til1 = view.findViewById(R.id.til_date1);
                EditText tiet1 = view.findViewById(R.id.edit_date1);

                // The two inputs of a range use the field id and twice the field id. Example:
                // field 15 uses 15 for 'from' and 30 for 'to'. No other field may use the doubled
                // id, because findViewById returns the first match.
                final int intValue1 = Integer.valueOf(field.getFieldId());
                final int intValue2 = intValue1 * 2;

                tiet.setId(intValue1);
                tiet1.setId(intValue2);
                til.setHint("From " + field.getName() + (field.isMandate() ? "*" : ""));

                tiet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The last argument picks which end is being set, 0 for 'from' and 1 for
                        // 'to'; for 'to' the picker's minimum date is taken from the 'from' text.
                        showFieldDatePicker(intValue1, intValue2, 0);
                    }
                });

                til1.setHint("To " + field.getName() + (!field.isMandate() ? "" : "*"));
                tiet1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFieldDatePicker(intValue1, intValue2, 1);
                    }
                });

                tiet.setEnabled(editable && !field.isHidden());
                tiet1.setEnabled(editable && !field.isHidden());

                tiet.addTextChangedListener(new AmountTextWatcher(getActivity(), til, field.isMandate()));
                tiet1.addTextChangedListener(new AmountTextWatcher(getActivity(), til1, field.isMandate()));
            } else if (nameType.equalsIgnoreCase("multi_select_dropdown")) {
                // A multi-select takes its items from the keys of valueS unless it depends on
                // another field; a dependent one starts empty and refreshFieldView fills it when
                // the parent changes.
                view = inflater.inflate(R.layout.layout_search_multiselect_dd, null);
                TextInputLayout til = view.findViewById(R.id.til);
                MultiSelectEditText tiet = view.findViewById(R.id.edit_value);
                int fieldId = Integer.valueOf(field.getFieldId());
                view.setId(fieldId);
                til.setHint(field.getName() + (!field.isMandate() ? "" : "*"));
                // A tag of -1 marks the input as having no selection.
                tiet.setTag(-1);
                tiet.setEnabled(editable && !field.isHidden());
                ArrayList<MultiSelectModel> values = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(field.getValueS());
                    Iterator<String> keys = jsonObject.keys();
                    JSONObject dependentOn = field.getDependentOn();

                    if (dependentOn == null) {
                        while (keys.hasNext()) {
                            String key = keys.next();
                            MultiSelectModel m = new MultiSelectModel();
                            m.setValue(key);
                            m.setId(key);
                            values.add(m);
                        }
                    }
                    // Items are sorted alphabetically before they are handed to the input together
                    // with the field id.
                    Collections.sort(values, MultiSelectModel.ALPHABETICAL_ORDER);
                    tiet.setItems(field.getFieldId(), values);
                    tiet.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The picker receives the current items and returns the edited list
                            // with request code 905; the "id" extra lets onActivityResult find
                            // this view.
                            Intent intent = new Intent(getActivity(), MultiSelectItemActivity.class);
                            intent.putParcelableArrayListExtra("list", tiet.getItems());
                            intent.putExtra("id", fieldId);
                            startActivityForResult(intent, 905);
                        }
                    });


                    String defaultValue = field.getDefaultValue();
                    // On create, a default is a JSON array of values to check. For a dependent
                    // field it is applied only when the field has a parent map id.
                    if (defaultValue != null && createCall) {
                        if (dependentOn == null || !(field.getParentMapId() == null || field.getParentMapId().isEmpty())) {
                            JSONArray jsonArray = new JSONArray(defaultValue);
                            // selectValues returns how many items it checked, which is used for
                            // the "N of M selected" label.
                            int j = tiet.selectValues(jsonArray);


                            tiet.setText(j + " of " + values.size() + " selected");
                            // Posted so that this field's dependents are refreshed after
                            // onCreateView returns. refreshFieldView needs getView() and the other
                            // children, and neither is available while the form is still being
                            // built.
                            tiet.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onItemsSelected(field.getFieldId(), tiet.selectedItems);
                                }
                            }, 500);
                        }
                    }

                    AmountTextWatcher textWatcher = new AmountTextWatcher(getActivity(), til, field.isMandate());
                    tiet.addTextChangedListener(textWatcher);

                } catch (JSONException e) {
                    MelrodexUtils.logCrashlyticsEvent(Log.ERROR, "extraFieldsFragment", field.getValueS(), getActivity());
                    MelrodexUtils.logCrashlyticsException(e);
                }
            } else if (nameType.equalsIgnoreCase("dropdown")) {
                // A dropdown is a RelativeLayout holding the input layout and a clear icon; its
                // numeric field id is set on the container.
                view = inflater.inflate(R.layout.layout_search_dropdown, null);
                RelativeLayout rl = (RelativeLayout) view;


                TextInputLayout til = rl.findViewById(R.id.til);
                final TextInputEditText tiet = rl.findViewById(R.id.edit_value);
                final ImageView imageViewClear = rl.findViewById(R.id.clearSelectedValue_imageview);

                int i = Integer.valueOf(field.getFieldId());
                view.setId(i);
                rl.setId(i);

                til.setHint(field.getName() + (!field.isMandate() ? "" : "*"));
                // A tag of -1 marks no selection; collectFieldValues relies on it rather than on
                // the text.
                tiet.setTag(-1);

                // Mandatory dropdowns never show the clear icon, so a chosen value cannot be
                // removed.
                if (field.isMandate())
                    imageViewClear.setVisibility(View.GONE);

                tiet.setEnabled(editable && !field.isHidden());
                ArrayList<String> values = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(field.getValueS());
                    Iterator<String> keys = jsonObject.keys();
                    JSONObject dependentOn = field.getDependentOn();
                    // Only independent dropdowns get their choices from the valueS keys here;
                    // dependent ones start empty and are filled by refreshFieldView.
                    if (dependentOn == null) {
                        while (keys.hasNext()) {
                            values.add(keys.next());
                        }
                    }

                    // Sorting and storing the choices happen on a separate thread, so the model's
                    // list may still be unset when the view is returned.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MelrodexUtils.sortStrings(values);
                            field.setValuesList(values);

                        }
                    }).start();


                    String defaultValue = field.getDefaultValue();
                    if (defaultValue != null && createCall) {
                        // On create, a default applies to an independent dropdown, or to a
                        // dependent one that has a parent map id. It is applied half a second
                        // later, once the form is attached.
                        if (dependentOn == null || !(field.getParentMapId() == null || field.getParentMapId().isEmpty())) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // A default starting with "{" is a map keyed by parent value,
                                    // meant for a dependent field, so it is not shown as text. It
                                    // is still passed on to refresh this field's own dependents.
                                    if (!defaultValue.startsWith("{")) {
                                        tiet.setText(defaultValue);
                                        int k = values.indexOf(defaultValue);
                                        // The index is looked up in the list that the background
                                        // thread sorts, so it reflects whatever order that list
                                        // has by then.
                                        tiet.setTag(k);
                                        imageViewClear.setVisibility(defaultValue.length() > 0 && !field.isMandate() ? View.VISIBLE : View.GONE);
                                    }
                                    applyDependentValue(field.getFieldId(), defaultValue, "extraField");
                                }
                            }, 500);
                        }
                    }
                    if (!field.isMandate())
                        imageViewClear.setOnClickListener(view1 -> {
                            if (!field.isHidden()) {
                                tiet.setText("");
                                imageViewClear.setVisibility(View.GONE);
                            }
                        });


                    AmountTextWatcher textWatcher = new AmountTextWatcher(getActivity(), til, field.isMandate());
                    tiet.addTextChangedListener(textWatcher);


                    tiet.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), AASelectItemActivity.class);
                            // Large value lists are handed over through shared preferences instead of the intent
                            if (field.getValuesList() != null && field.getValuesList().size() > 500) {
                                JSONArray array = new JSONArray();
                                for (int j = 0; j < field.getValuesList().size(); j++) {
                                    array.put(field.getValuesList().get(j));
                                }
                                getActivity().getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE).edit().putString("dropdown_values", array.toString()).apply();
                                intent.putExtra("dropdown_values", true);
                            } else {
                                intent.putStringArrayListExtra("list", field.getValuesList());
                            }
                            // The tag must hold an Integer here; it stays -1 until a value is
                            // chosen.
                            intent.putExtra("position", (int) (tiet.getTag()));
                            intent.putExtra("value", tiet.getText().toString());
                            intent.putExtra("id", i);
                            intent.putExtra("is_mandate", field.isMandate());
                            // Request code 901 routes the picked item back to onActivityResult,
                            // which uses the "id" extra to find this dropdown.
                            startActivityForResult(intent, 901);
                        }
                    });
                } catch (JSONException e) {
                    MelrodexUtils.logCrashlyticsEvent(Log.ERROR, "extraFieldsFragment", field.getValueS(), getActivity());
                    MelrodexUtils.logCrashlyticsException(e);
                }
            } else if (nameType.equalsIgnoreCase("BACC")) {
                // A bank account field asks for the number twice; collectFieldValues rejects the
                // pair when the two texts differ.
                view = inflater.inflate(R.layout.layout_bacc, null);
                TextInputLayout til = view.findViewById(R.id.til);
                til.setHint(field.getName() + (field.isMandate() ? "*" : ""));
                TextInputEditText tiet = view.findViewById(R.id.edit_bacc);
                TextInputEditText tiet1 = view.findViewById(R.id.edit_bacc1);
                TextInputLayout til1 = view.findViewById(R.id.til1);
                til1.setHint("CONFIRM " + field.getName() + (!field.isMandate() ? "" : "*"));

                tiet.setEnabled(editable && !field.isHidden());
                tiet1.setEnabled(editable && !field.isHidden());

                String defaultValue = field.getDefaultValue();
                if (defaultValue != null) {
                    // The default is written to both inputs at once and again after 500 ms, when
                    // this field's dependents are also refreshed with it.
                    if (createCall) {
                        tiet.setText(defaultValue);
                        tiet1.setText(defaultValue);
                        if (field.getDependentOn() == null || !(field.getParentMapId() == null || field.getParentMapId().isEmpty()))
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!defaultValue.startsWith("{")) {
                                        tiet.setText(defaultValue);
                                        tiet1.setText(defaultValue);
                                    }
                                    applyDependentValue(field.getFieldId(), defaultValue, "extraField");
                                }
                            }, 500);
                    }
                }

                AmountTextWatcher textWatcher = new AmountTextWatcher(getActivity(), til, field.isMandate());
                tiet.addTextChangedListener(textWatcher);
                AmountTextWatcher textWatcher1 = new AmountTextWatcher(getActivity(), til1, field.isMandate());
                tiet1.addTextChangedListener(textWatcher1);
            } else if (nameType.equalsIgnoreCase("prefix")) {
                // A prefix field shows valueS as fixed text before the input; bindFieldValue
                // strips that many leading characters from saved values.
                view = inflater.inflate(R.layout.layout_prefix, null);
                TextInputLayout til = view.findViewById(R.id.til);
                til.setHint(field.getName() + (!field.isMandate() ? "" : "*"));
                TextInputEditText tiet = view.findViewById(R.id.edit_pre);
                TextView textPre = view.findViewById(R.id.text_pre);
                textPre.setText(field.getValueS());
                tiet.setEnabled(editable && !field.isHidden());

                String defaultValue = field.getDefaultValue();
                if (defaultValue != null) {
                    if (createCall) {
                        tiet.setText(defaultValue);
                        if (field.getDependentOn() == null || !(field.getParentMapId() == null || field.getParentMapId().isEmpty()))
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!defaultValue.startsWith("{")) {
                                        tiet.setText(defaultValue);
                                    }
                                    applyDependentValue(field.getFieldId(), defaultValue, "extraField");
                                }
                            }, 500);
                    }
                }

                AmountTextWatcher textWatcher = new AmountTextWatcher(getActivity(), til, field.isMandate());
                tiet.addTextChangedListener(textWatcher);
            } else if (nameType.equalsIgnoreCase("postfix")) {
                // A postfix field shows valueS as fixed text after the input; bindFieldValue
                // strips that many trailing characters from saved values.
                view = inflater.inflate(R.layout.layout_postfix, null);
                TextInputLayout til = view.findViewById(R.id.til);
                til.setHint(field.getName() + (!field.isMandate() ? "" : "*"));
                TextInputEditText tiet = view.findViewById(R.id.edit_post);
                tiet.setEnabled(editable && !field.isHidden());
                TextView textPost = view.findViewById(R.id.text_post);
                textPost.setText(field.getValueS());

                String defaultValue = field.getDefaultValue();
                if (defaultValue != null) {
                    if (createCall) {
                        tiet.setText(defaultValue);
                        if (field.getDependentOn() == null || !(field.getParentMapId() == null || field.getParentMapId().isEmpty()))
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!defaultValue.startsWith("{")) {
                                        tiet.setText(defaultValue);
                                    }
                                    applyDependentValue(field.getFieldId(), defaultValue, "extraField");
                                }
                            }, 500);
                    }
                }

                AmountTextWatcher textWatcher = new AmountTextWatcher(getActivity(), til, field.isMandate());
                tiet.addTextChangedListener(textWatcher);
            } else if (nameType.equalsIgnoreCase("IFSC")) {
                view = inflater.inflate(R.layout.edit_ifsc, null);
                LinearLayout ll = view.findViewById(R.id.ll_ifsc);
                TextInputLayout til = ll.findViewById(R.id.til_ifsc);
                TextInputEditText tiet = ll.findViewById(R.id.edit_ifsc);
                til.setHint(field.getName() + (!field.isMandate() ? "" : "*"));
                tiet.setEnabled(editable && !field.isHidden());

                String defaultValue = field.getDefaultValue();
                if (defaultValue != null) {
                    if (createCall) {
                        tiet.setText(defaultValue);
                        // A complete IFSC code has 11 characters
                        if (defaultValue.length() == 11) {
                            // The view is recorded before the lookup starts, because the reply,
                            // handled in onItemChanged with action 94, writes the bank and branch
                            // labels into contentView.
                            contentView = view;
                            new IfscLookup
                                    (getActivity(), this, defaultValue,
                                            94);
                        }
                        if (field.getDependentOn() == null || !(field.getParentMapId() == null || field.getParentMapId().isEmpty()))
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!defaultValue.startsWith("{")) {
                                        tiet.setText(defaultValue);
                                    }
                                    applyDependentValue(field.getFieldId(), defaultValue, "extraField");
                                }
                            }, 500);
                    }
                }

                final View ifscView = view;
                tiet.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit that leaves exactly 11 characters starts another lookup,
                        // including typing the same code again.
                        if (s.toString().length() == 11) {
                            contentView = ifscView;
                            new IfscLookup
                                    (getActivity(), ExtraFieldsFragment.this, s.toString(),
                                            94);
                        }
                    }
                });

                AmountTextWatcher textWatcher = new AmountTextWatcher(getActivity(), til, field.isMandate());
                tiet.addTextChangedListener(textWatcher);
            } else if (nameType.equalsIgnoreCase("file")) {
                // A file field lists its attachments in a horizontal RecyclerView driven by
                // BillImageAdapter.
                view = inflater.inflate(R.layout.layout_attachments, null);
                TextView textView = view.findViewById(R.id.text);
                RecyclerView recyclerView = view.findViewById(R.id.recycler_bills);
                view.setId(Integer.valueOf(field.getFieldId()));
                textView.setText(field.getName() + (!field.isMandate() ? "" : "*"));
                recyclerView.setHasFixedSize(true);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                recyclerView.setLayoutManager(layoutManager);
                // Runs before the adapter is created, since the adapter reads the model's
                // attachments in its constructor.
                field.getAttachments().getAttachmentsFromModel();
                BillImageAdapter adapter = new BillImageAdapter(this, field);
                recyclerView.setAdapter(adapter);
            } else if (nameType.equalsIgnoreCase("bar_code")) {
                view = inflater.inflate(R.layout.layout_barcode, null);
                // Barcode fields start hidden; bindFieldValue shows the view once it receives a
                // non-empty value.
                view.setVisibility(View.GONE);
            } else if (nameType.equalsIgnoreCase("time")) {
                // A time field keeps the numeric id on its edit text; a picked time is written
                // back through onTagAdded using that id.
                view = inflater.inflate(R.layout.layout_time_field, null);
                TextInputLayout til = view.findViewById(R.id.til_date);
                TextInputEditText tiet = view.findViewById(R.id.edit_date);
                final int intValue = Integer.valueOf(field.getFieldId());
                tiet.setId(intValue);
                til.setHint(field.getName() + (!field.isMandate() ? "" : "*"));

                tiet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTimePicker(intValue, tiet.getText().toString());
                    }
                });
                tiet.setEnabled(editable && !field.isHidden());

                AmountTextWatcher textWatcher = new AmountTextWatcher(getActivity(), til, field.isMandate());
                tiet.addTextChangedListener(textWatcher);
            } else if (nameType.equalsIgnoreCase("con_type")) {
                // A con_type field picks a container record in SelectContainerActivity. The chosen
                // record's key is stored on the model and submitted instead of the shown text.
                view = inflater.inflate(R.layout.layout_search_dd, null);

                TextInputLayout til = view.findViewById(R.id.til);
                final TextInputEditText tiet = view.findViewById(R.id.edit_value);
                int i = Integer.valueOf(field.getFieldId());
                view.setId(i);
                til.setHint(field.getName() + (!field.isMandate() ? "" : "*"));
                tiet.setTag(-1);
                tiet.setEnabled(editable && !field.isHidden());
                final ArrayList<String> values = new ArrayList<>();
                JSONObject dependentOn = field.getDependentOn();

                tiet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), SelectContainerActivity.class);
                        intent.putExtra("id", i);
                        // getFieldCount is read from the DependentFieldListener at click time.
                        intent.putExtra("cont_id", listener.getFieldCount());
                        intent.putExtra("which_type", field.getWhichType());
                        startActivityForResult(intent, 906);
                    }
                });

                String defaultValue = field.getDefaultValue();
                if (defaultValue != null) {
                    // The default applies on create when the field is independent, or whenever the
                    // field has a parent map id. It is shown at once and passed to dependents
                    // after 500 ms.
                    if ((createCall && dependentOn == null)
                            || (field.getParentMapId() != null && !field.getParentMapId().isEmpty())) {
                        tiet.setText(defaultValue);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                applyDependentValue(field.getFieldId(), defaultValue, "extraField");
                            }
                        }, 500);
                    }
                }

                AmountTextWatcher textWatcher = new AmountTextWatcher(getActivity(), til, field.isMandate());
                tiet.addTextChangedListener(textWatcher);
            } else if (nameType.equalsIgnoreCase("frequent_flyer_number")) {
                // Frequent flyer fields hold one row per airline in ll_freq_flyer; the button adds
                // empty rows through createFrequentFlyerView.
                view = inflater.inflate(R.layout.layout_frequent_flyer, null);
                view.setId(Integer.valueOf(field.getFieldId()));
                TextView textView = view.findViewById(R.id.text_name);
                Button button = view.findViewById(R.id.button_add_more_item);
                final LinearLayout ll = view.findViewById(R.id.ll_freq_flyer);

                textView.setHint(field.getName() + (!field.isMandate() ? "" : "*"));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The inflater captured from createFieldView is reused for rows added
                        // later.
                        createFrequentFlyerView(ll, inflater);
                    }
                });
                button.setEnabled(editable && !field.isHidden());
            } else if (nameType.equalsIgnoreCase("checkbox")) {
                // Checkbox fields get no view here
            } else if (nameType.equalsIgnoreCase("add_share_user")) {
                view = inflater.inflate(R.layout.button_add_, null);
                TextView addUserTextView = view.findViewById(R.id.addUserTextView);
                RelativeLayout rl = view.findViewById(R.id.addUserRL);
                rl.setOnClickListener(v -> {
                });
                addUserTextView.setOnClickListener(v -> {
                });
            }
            if (view == null)
                return view;

            // Every other method reads this tag to find the child's model, so each child must
            // carry it.
            view.setTag(field);
            JSONObject dependentOn = field.getDependentOn();
            // Fields that appear only for certain parent values start hidden; refreshFieldView
            // shows them when a listed value is chosen.
            if (dependentOn != null && MelrodexUtils.jsonArrayOrNull(dependentOn, "field_key") != null) {
                view.setVisibility(View.GONE);
            }
            // An invisible field is hidden from the start and is also exempt from the visibility
            // changes made by the single-value refreshFieldView.
            if (field.isInvisible())
                view.setVisibility(View.GONE);
            return view;
        } catch (Exception e) {
            AppLogger.getInstance(getActivity()).log(MelrodexUtils.getExceptionStackTrace(e), AppLogger.LogLevel.ERROR,
                    ExtraFieldsFragment.class.getName() + "-" + getActivity().getLocalClassName());
            MelrodexUtils.logCrashlyticsEvent(Log.ERROR, "extraFieldsFragment", field.getValueS(), getActivity());
            MelrodexUtils.logCrashlyticsException(e);
        }
        return view;
    }

    public interface FieldValidator {
        boolean isValid();

        boolean isRequired();
    }
    /**
     * Writes `value` into the number input of the field with this id and does nothing for other
     * name types; a null id returns at once.
     */
    private void setNumberFieldValue(String id, String value) {
        if (id == null) {
            return;
        }
        // The id is looked up across the whole fragment view. A number field keeps it on its
        // container, whose tag is the model.
        View v = getView().findViewById(Integer.valueOf(id));
        if (((ExtraFieldModel) v.getTag()).getNameType().equalsIgnoreCase("number")) {
            ((TextInputEditText) v.findViewById(R.id.edit_number)).setText(value);
        }
    }

    /**
     * Reports whether any row in the frequent flyer list already shows `value` as its airline; a
     * null value gives false. Every row must be a LinearLayout with an edit_airline input.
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
     * Raw field definitions read from the "fields" argument. onCreateView builds from them only
     * when no "fieldsList" was given, and then sets this to null.
     */
    String extraFieldsJson;
    /**
     * Factory without createCall or tag: defaults are not applied and, with no tag, onCreate
     * creates no JEXL engine.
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
     * Like the two-argument factory, but it also sets createCall so that defaults are applied; no
     * tag is stored.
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


    /**
     * Replaces every child of ll_parent with views for the given list, using the same margins as
     * onCreateView. It does nothing before the view exists, and a null list leaves the form empty.
     * addFieldViews schedules the watcher refresh; a fragment tagged "expression" also attaches
     * recalculation watchers at once, so those fields receive them a second time one second later.
     */
    public void buildFields(ArrayList<ExtraFieldModel> extraFieldModelArrayList) {
        if (getView() != null) {
            View v = getView();
            ViewGroup ll = v.findViewById(R.id.ll_parent);
            // Removing the old children drops their watchers with them; addFieldViews rebuilds the
            // dependency maps for the new ones.
            ll.removeAllViews();
            if (extraFieldModelArrayList != null) {
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                int topPadding =
                        (int) getActivity().getResources().getDimension(R.dimen.margin_form_fields);
                params.setMargins(0, topPadding, 0, 0);
                addFieldViews(params, v, extraFieldModelArrayList);
                if (fragmentTag != null && fragmentTag.equals("expression")) {
                    attachRecalcWatchers();
                }
            }
        }
    }

    /**
     * Writes `value` into the field whose id equals fieldId, choosing the input by name type.
     * Dropdowns also update the clear icon and their index tag and, when the value is a known
     * choice, their dependents and the DependentFieldListener. For con_type, `fieldType` names the
     * field whose key becomes `fieldKey`; the container picker result uses this to give its own
     * field the record key.
     */
    public void setFieldValue(String fieldId, String value, String fieldType, String fieldKey) {
        if (value == null || getView() == null) return;

        LinearLayout parent = getView().findViewById(R.id.ll_parent);
        if (parent == null) return;

        // All children are checked, so every child with a matching id is updated.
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
                        // Date fields register the edit text itself under the field id.
                        TextInputEditText mEditText = v.findViewById(Integer.valueOf(field.getFieldId()));
                        mEditText.setText(value);
                    } else if (fieldTypeName.equalsIgnoreCase("dropdown")) {
                        RelativeLayout relativeLayout = (RelativeLayout) v;
                        TextInputLayout mTextInputLayout = relativeLayout.findViewById(R.id.til);
                        ImageView clearBtn = relativeLayout.findViewById(R.id.clearSelectedValue_imageview);
                        TextInputEditText mEditText = mTextInputLayout.findViewById(R.id.edit_value);
                        mEditText.setText(value);
                        if (value.length() > 0 && !field.isMandate()) {
                            clearBtn.setVisibility(View.VISIBLE);
                        }else {
                            clearBtn.setVisibility(View.GONE);
                        }
                        TextInputEditText mEditText2 = mTextInputLayout.findViewById(R.id.edit_value);
                        ArrayList<String> valuesList = field.getValuesList();
                        if (value != null && !value.isEmpty() && valuesList != null) {

                            mEditText2.setText(value);
                            // indexOf gives -1 when the value is not among the choices, and
                            // collectFieldValues then treats the field as unselected.
                            int selectPosition = valuesList.indexOf(value);
                            mEditText2.setTag(selectPosition);

                            if (valuesList.size() > 0 && selectPosition != -1) {
                                // false keeps the dependents' current entries rather than clearing
                                // them, since this is a programmatic fill.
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
                        // Tag 0 marks a selection, which makes collectFieldValues submit the model
                        // key instead of reporting the field as empty.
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
     * Refreshes the dependents of fieldId for a new value, treating it as a real change, so
     * dependents reset their entries.
     */
    public void applyDependentValue(String fieldId, String value, String fieldKey) {
        refreshFieldView(fieldId, value, fieldKey, true);
    }
    /**
     * Updates every field that depends on a single-value parent. It shows or hides the child by
     * field_key and refills its value or choices from valueS, which maps each parent value to the
     * child's text or number, or to an object of choices for dropdown and multi-select. A child
     * matches when its dependent_on.id equals fieldId or, with fieldId null, when
     * dependent_on.field equals fieldKey. isModifiedDependentFieldValue is true for a real parent
     * change, which clears the child's current entry, and false for a restore, which keeps it.
     */
    public void refreshFieldView(String fieldId, String value, String fieldKey, boolean isModifiedDependentFieldValue) {
        // A null value is logged and ignored. Callers pass "" to mean no selection, which hides
        // children controlled by field_key, since "" is never listed.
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
            try {
                View child = parent.getChildAt(i);
                ExtraFieldModel field = (ExtraFieldModel) child.getTag();
                String fieldTypeName = field.getNameType();
                JSONObject dependentOn = field.getDependentOn();

                if (dependentOn == null) continue;

                // If "field" is absent and the id does not match, the equals call throws, and the
                // generic catch below logs it and moves on to the next child.
                String dependentField = MelrodexUtils.getStringFromJson(dependentOn, "field");
                String dependentId = MelrodexUtils.getStringFromJson(dependentOn, "id");
                JSONArray fieldKeys = MelrodexUtils.getJSONArrayFromJson(dependentOn, "field_key");

                boolean isValueFound = false;
                boolean ifIdIsNotNull = (dependentId != null) && (fieldId != null) && (fieldId.equals(dependentId));

                // Example: a child with dependent_on {"id":"12","field_key":["Yes"]} reacts to
                // refreshFieldView("12", "Yes", ...) and becomes visible; the same call with "No"
                // hides it.
                if (ifIdIsNotNull || (dependentField.equals(fieldKey) && (fieldId == null))) {
                    // isValueFound stays false when there is no field_key or the child is
                    // invisible, which sends the text and number branches below down their
                    // clearing path.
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
                    // Without valueS only the visibility changes.
                    if (field.getValueS() == null) continue;

                    JSONObject jsonObject = new JSONObject(field.getValueS());
                    Iterator<String> keys = jsonObject.keys();

                    if (fieldTypeName.equalsIgnoreCase("text")) {
                        if (field.getFieldType() != null && field.getFieldType().equalsIgnoreCase("text_area")) {
                            TextView mEditText = child.findViewById(R.id.edit_text);
                            // Only hidden text areas are filled from the map; a visible one keeps
                            // what the user wrote and also skips calculateFieldValue.
                            if (field.isHidden()) {
                                boolean isFound = false;
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    if (key.equals(value)) {
                                        HtmlTextUtils.setText(mEditText,
                                                jsonObject.getString(key) == null ? "" : jsonObject.getString(key));
                                        // The raw mapped text is also kept in the tag, which is
                                        // what collectFieldValues submits for a text area.
                                        mEditText.setTag(jsonObject.getString(key));
                                        isFound = true;
                                        break; // Exit the loop once a match is found
                                    }
                                }

                                // For a hidden text area with no matching entry, a default is
                                // shown when the parent value is listed. The text is cleared when
                                // the value is not listed (or there is no field_key), or on a real
                                // change with no default.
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
                                continue;
                            }
                        } else {
                            TextInputEditText mEditText = child.findViewById(R.id.edit_text);
                            boolean isFound = false;
                            // A default counts as found, so an unmatched parent value then leaves
                            // the text unchanged. Example: with default "none" and value "Z" but
                            // no "Z" key, nothing is written and neither clearing branch runs.
                            if (field.getDefaultValue() != null) isFound = true;
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // valueS maps a parent value straight to the child's text;
                                // {"A":"alpha"} writes "alpha" when the parent becomes "A".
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
                        // The field's own expression is recalculated afterwards and may overwrite
                        // the mapped text.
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
                            // Unlike plain text, number fields are never cleared on a real change
                            // when the parent value is listed but has no entry.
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
                        // Saved before the rebuild so that its index can be restored when the
                        // change is only a refresh.
                        String previousSelectedValue = mEditText.getText().toString();

                        // Clear existing values and prepare for new ones
                        ArrayList<String> valuesList = field.getValuesList();
                        // A model without a list gets a new one, which is stored back on the model
                        // further down.
                        if (valuesList == null) valuesList = new ArrayList<>();
                        valuesList.clear();
                        ArrayList<String> valuesCat = new ArrayList<>();

                        boolean isFound = false;
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (key.equals(value)) {
                                // Here the entry is itself an object whose keys are the choices.
                                // Example: {"P1":{"c2":1,"c1":1}} with value "P1" gives the
                                // choices [c1, c2] after sorting.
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
                            MelrodexUtils.sortList(valuesCat);
                            valuesList.addAll(valuesCat);

                            // Reset field value if required
                            if (isModifiedDependentFieldValue) {
                                // A real change empties the dropdown, even when its old value is
                                // still among the new choices.
                                mEditText.setText("");
                            }

                            // A dependent dropdown's default is an object from parent value to
                            // chosen child, such as {"P1":"c2"}; with value "P1" it shows "c2" and
                            // sets the tag to c2's index. It applies on create or on a real
                            // change.
                            if (field.getDefaultValue() != null && (this.createCall || isModifiedDependentFieldValue)) {
                                String mValue = null;
                                JSONObject object = new JSONObject(field.getDefaultValue());
                                mValue = MelrodexUtils.getStringFromJson(object, value);
                                if (mValue != null) {
                                    mEditText.setText(mValue);
                                    mEditText.setTag(valuesList.indexOf(mValue));
                                    if (mValue.length() > 0 && !field.isMandate())
                                        clearButton.setVisibility(View.VISIBLE);
                                    else clearButton.setVisibility(View.GONE);
                                    previousSelectedValue = mValue;
                                }
                                final String selectedValue = mValue;
                                // After 500 ms the chosen default is pushed down to this
                                // dropdown's own dependents and reported to the listener, so a
                                // chain of dropdowns settles one level at a time. If the default
                                // map has no entry for the value, null is passed, which
                                // refreshFieldView logs and ignores.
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
                            // With no matching entry, the dropdown's own dependents are refreshed
                            // with "", which hides and clears them in turn.
                            refreshFieldView(field.getFieldId(), "", "extraField", isModifiedDependentFieldValue);
                        }

                        if (mEditText.getText().toString().length() > 0 && !field.isMandate())
                            clearButton.setVisibility(View.VISIBLE);
                        else clearButton.setVisibility(View.GONE);

                        // Update field data and selection index
                        field.setValuesList(valuesList);
                        // On a refresh the tag is recomputed for the previous text, giving -1 when
                        // that text is gone; on a real change the tag set above, or the old tag,
                        // stays.
                        if (!isModifiedDependentFieldValue) {
                            mEditText.setTag(valuesList.indexOf(previousSelectedValue));
                        }
                    } else if (fieldTypeName.equalsIgnoreCase("multi_select_dropdown")) {

                        // For Multi Select Drop Downs
                        LinearLayout linearLayout = (LinearLayout) child;

                        // A multi-select child is a LinearLayout whose edit_value holds the item
                        // models.
                        MultiSelectEditText multiSelectEditText = linearLayout.findViewById(R.id.edit_value);
                        ArrayList<MultiSelectModel> valuesIds = multiSelectEditText.getItems();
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
                            // The default is an object from parent value to an array of values to
                            // check, such as {"P1":["c1"]}; markSelected returns how many items it
                            // checked.
                            JSONArray array = null;
                            JSONObject object = new JSONObject(defaultValue);
                            array = MelrodexUtils.getJSONArrayFromJson(object, value);
                            String text = multiSelectEditText.markSelected(array)
                                    + " of "
                                    + valuesIds.size()
                                    + " selected";
                            multiSelectEditText.setText(text);
                            // Posted so that onItemsSelected refreshes this field's own dependents
                            // after the selection settles.
                            multiSelectEditText.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onItemsSelected(field.getFieldId(), multiSelectEditText.selectedModels);
                                }
                            },500);
                        }

                        // On a refresh, values parked by bindFieldValue are checked now that the
                        // choices exist, then cleared so they apply only once; the label is
                        // rewritten either way.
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
                                multiSelectEditText.setSelectedValues(null);
                            }
                            multiSelectEditText.setText(selectedItems + " of "
                                    + valuesIds.size() + " selected");
                        }
                    } else if (fieldTypeName.equalsIgnoreCase("con_type")) {
                        // A con_type dependent shows its default only when the parent value is
                        // listed in field_key. A real change without a default, or a value that is
                        // not listed, empties it. Tag -1 means a container must be chosen again
                        // before submission.
                        TextInputEditText mEditText = child.findViewById(R.id.edit_value);
                        if (isValueFound) {
                            if (field.getDefaultValue() != null) {
                                mEditText.setText(field.getDefaultValue());
                            } else if (isModifiedDependentFieldValue) {
                                mEditText.setText("");
                            }
                        } else {
                            mEditText.setText("");
                        }
                        mEditText.setTag(-1);
                    }

                }
            } catch (JSONException e) {
                // JSON errors and other failures are logged for each child, so one bad definition
                // does not stop the rest.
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
    /**
     * Maps a field id to the ids of fields whose composite value is built from it.
     * attachFieldWatchers watches the keys and refreshDependents rebuilds the listed fields. It is
     * built alongside expressionDepMap and gstinDepMap once the views exist.
     */
    HashMap<String, ArrayList<String>> concatDepMap;


    /* ---------- Field Population ---------- */

    public void populateFromJson(String json, String expenseType) {

        // Fills the form from a saved record: an object of entries that each hold field_id and
        // field_value, or, with expenseType, the object at extra_fields.<expenseType>. Each entry
        // is offered to every child, and bindFieldValue ignores children whose id differs. Entries
        // without field_id hold file values nested under the file field's name. Parse failures end
        // the fill without notice.
        try {

            if (getView() == null)
                return;

            LinearLayout parent = getView().findViewById(R.id.ll_parent);

            if (parent == null)
                return;

            JSONObject jo = new JSONObject(json);

            if (expenseType != null)
                jo = jo.getJSONObject("extra_fields").getJSONObject(expenseType);

            // --- For each record (header)
            Iterator<String> recordKeys = jo.keys();
            while (recordKeys.hasNext()) {

                try {

                    // An exception while binding an entry stops the remaining children for that
                    // entry only; the next entry still runs.
                    String recordKey = recordKeys.next();
                    JSONObject recordData = jo.getJSONObject(recordKey);


                    // --- Loop Field data inside a record group

                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View v = parent.getChildAt(i);

                        String fieldId = MelrodexUtils.jsonStringOrNull(recordData, "field_id");
                        String fieldValue = MelrodexUtils.jsonStringOrNull(recordData, "field_value");

                        // For EF type File
                        if (fieldId == null) {

                            // Only file fields look for their value under their own name inside
                            // the entry; other children skip an entry without field_id.
                            ExtraFieldModel field = (ExtraFieldModel) v.getTag();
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

    /**
     * Sets the text of the first child with this field id, for text and number fields only; any
     * other type, or a null value, changes nothing.
     */
    public void setFieldText(String fieldId, String value) {

        if (value == null || getView() == null)
            return;

        LinearLayout parent = getView().findViewById(R.id.ll_parent);

        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);

            ExtraFieldModel field = (ExtraFieldModel) v.getTag();

            if (!field.getFieldId().equals(fieldId))
                continue;

            String type = field.getNameType();

            int editId;
            if (type.equalsIgnoreCase("text")) {
                editId = R.id.edit_text;
            } else if (type.equalsIgnoreCase("number")) {
                editId = R.id.edit_number;
            } else {
                return;
            }

            TextInputEditText et = v.findViewById(editId);
            et.setText(value);

            return;
        }
    }

    /* ---------- Watchers ---------- */

    public void attachFieldWatchers() {

        // Adds a watcher to each field listed as a concat source, so every edit rebuilds its
        // dependents through refreshDependents, and then hands concatDepMap to the
        // DependencyListener. Dropdowns get a DropdownWatcher instead of the plain watcher.
        // Children that are not in the map, are of other types, or fail inside the try are
        // skipped.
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

                    TextInputLayout til = ((RelativeLayout) v).findViewById(R.id.til);
                    et = (TextInputEditText) til.findViewById(R.id.edit_value);
                    // DropdownWatcher is given this fragment and the model rather than calling
                    // refreshDependents directly here.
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

                et.addTextChangedListener(watcher);


            } catch (Exception ignored) {
            }
        }

        // The map is reported even when no child was watched, as long as both the listener and the
        // map exist.
        if (dependencyListener != null && concatDepMap != null) {

            dependencyListener.onChoicesUpdated(concatDepMap, fragmentTag);
            dependencyListener.onChoicesLoaded(concatDepMap, fragmentTag);
        }
    }

    /**
     * Copies the text of the field registered under the numeric id `tag` into the JEXL context as
     * `variable`. Only text, number and dropdown fields are read; an empty text, a missing view or
     * another type leaves the variable unset.
     */
    public void copyFieldToContext(
            JexlContext context, String variable, String tag) {

        if (getView() == null)
            return;

        LinearLayout parent =
                getView().findViewById(R.id.ll_parent);

        View v = parent.findViewById(Integer.valueOf(tag));
        if (v == null)
            return;

        ExtraFieldModel field = (ExtraFieldModel) v.getTag();
        String type = field.getNameType();

        String value;

        if (type.equalsIgnoreCase("text")) {

            // The text and number branches require the child to be a TextInputLayout, which is how
            // those layouts are built.
            TextInputLayout til = (TextInputLayout) v;
            value = ((TextInputEditText)
                    v.findViewById(R.id.edit_text))
                    .getText().toString();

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

        context.set(variable, value);
    }

    /**
     * Adds a watcher to each field listed in the given map, so every edit tells the
     * DependencyListener which field changed and in which fragment. The parameters shadow the
     * fields of the same names, so the caller's map and tag are used, not concatDepMap or
     * this.fragmentTag.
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

    /**
     * Attaches only the concat watchers after the delay, on a Handler bound to the calling
     * thread's looper; each call adds another set.
     */
    public void refreshAfterDelay(long delayMillis) {

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                attachFieldWatchers();
            }

        }, delayMillis);
    }


    /**
     * Called when a multi-select's items change. It collects the values of the checked items and
     * refreshes the fields that depend on field `id` with that set. With nothing checked,
     * dependents controlled by field_key are hidden and their choices emptied.
     */
    @Override
    public void onItemsSelected(String id, ArrayList<MultiSelectModel> MultiModels) {

        ArrayList<String> selectedValues = new ArrayList<>();
        for (MultiSelectModel model : MultiModels) {
            if (model.isChecked())
                selectedValues.add(model.getValue());
        }

        refreshFieldView(id, selectedValues);
    }

    /**
     * Like attachRecalcWatchers, but each watched edit calls ExpressionCallback.applyContext(null)
     * instead of evaluating here.
     */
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

                if (callback == null || !callback.getFieldValues().containsKey(field.getFieldId()))
                    continue;

                // The key becomes the variable name under which evaluateExpression and
                // collectValues store this field's text.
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


    /**
     * Compiles expr with jexlEngine and attaches recalculation watchers. With no engine (no "tag"
     * argument) or a parse error, the exception is swallowed and the previous expression and
     * watchers stay.
     */
    public void setExpression(String expr) {

        try {
            expression = jexlEngine.createExpression(expr);
            attachRecalcWatchers();
        } catch (Exception ignored) {
        }
    }

    /**
     * For each field whose id is in the ExpressionCallback map, stores the mapped variable name on
     * the model and adds a watcher that runs evaluateExpression again on every edit. Only text,
     * number and dropdown fields are watched. It ends by calling onReset on the callback.
     */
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

        if (callback != null)
            callback.onReset();
    }


    // Rebuilds the composite values of all fields that depend on the given field.
    public void refreshDependents(String fieldId) {
        // Nothing happens until onCreateView or addFieldViews has built concatDepMap and the view
        // exists.
        if (concatDepMap != null && getView() != null) {
            if (concatDepMap.containsKey(fieldId)) {
                ArrayList<String> dependents = concatDepMap.get(fieldId);
                JexlEngine jexlEngine = new JexlEngine();
                for (String dependentId : dependents) {
                    LinearLayout ll_parent = getView().findViewById(R.id.ll_parent);
                    // Each dependent gets a new context, so one composite's variables never reach
                    // another.
                    JexlContext group_context = new MapContext();
                    try {
                        View viewN = ll_parent.findViewById(Integer.valueOf(dependentId));
                        ExtraFieldModel extraFieldModelNInLoop = (ExtraFieldModel) viewN.getTag();
                        if (extraFieldModelNInLoop.getExpression() != null) {
                            JSONObject expression = extraFieldModelNInLoop.getExpression();
                            Iterator<String> iter = expression.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                // The "composite" key holds the concatenation order; every other
                                // key is an operand.
                                if (key.equals("composite"))
                                    continue;
                                String expKey = expression.getString(key);
                                // constant_ keys keep their raw value. Other operands hold a field
                                // id when numeric; a non-numeric value goes to onConcatEvaluated,
                                // and an id with no view here goes to applyExpression, and both
                                // receive this context.
                                if (!key.startsWith("constant_")) {
                                    if (!MelrodexUtils.isNumeric(expKey)) {
                                        if (dependencyListener != null) {
                                            dependencyListener.onConcatEvaluated(group_context, key, expKey);
                                        }
                                        continue;
                                    }
                                    View viewMain = ll_parent.findViewById(Integer.valueOf(expression.getString(key)));
                                    if (viewMain == null) {
                                        if (dependencyListener != null) {
                                            dependencyListener.applyExpression(group_context, key, expKey, fragmentTag);
                                        }
                                        continue;
                                    } else {
                                        ExtraFieldModel extraFieldModelMain = (ExtraFieldModel) viewMain.getTag();
                                        String nameTypeMain = extraFieldModelMain.getNameType();
                                        if (nameTypeMain.equalsIgnoreCase("text")) {
                                            TextInputEditText textInput = ((TextInputLayout) viewMain).findViewById(R.id.edit_text);
                                            expKey = textInput.getText().toString();
                                            // An empty source field leaves its variable unset, so
                                            // it adds nothing to the composite.
                                            if (expKey.isEmpty())
                                                continue;
                                        } else if (nameTypeMain.equalsIgnoreCase("number")) {
                                            TextInputEditText numberInput = ((TextInputLayout) viewMain).findViewById(R.id.edit_number);
                                            expKey = numberInput.getText().toString();
                                            if (expKey.isEmpty())
                                                continue;
                                        } else if (nameTypeMain.equalsIgnoreCase("dropdown")) {
                                            TextInputEditText dropdownInput = ((TextInputLayout) (((RelativeLayout) viewMain).findViewById(R.id.til))).findViewById(R.id.edit_value);
                                            expKey = dropdownInput.getText().toString();
                                            if (expKey.isEmpty())
                                                continue;
                                        } else {
                                            continue;
                                        }
                                    }
                                }
                                // Reached for constants and for filled source fields.
                                group_context.set(key, expKey);

                            }
                            String compositeLabel = "";
                            String composite = MelrodexUtils.jsonStringOrNull(expression, "composite");
                            if (composite != null) {
                                // The composite lists variable names separated by commas;
                                // parenthesis items are skipped and unset names add nothing.
                                // Example: composite "(,k1,constant_0,k2,)" with k1 "AB",
                                // constant_0 "-" and k2 empty gives "AB-".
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
                                // The clear icon follows the same rule as elsewhere: it is shown
                                // only for a non-empty value on a dropdown that is not mandatory.
                                if (compositeLabel.length() <= 0 || extraFieldModelNInLoop.isMandate())
                                    iv.setVisibility(View.GONE);
                                else
                                    iv.setVisibility(View.VISIBLE);


                                ArrayList<String> arrayList = extraFieldModelNInLoop.getValuesList();
                                // A composite that is empty, or a dropdown without choices, stops
                                // here without touching the index tag or the dependents.
                                if (compositeLabel == null || compositeLabel.isEmpty() || arrayList == null)
                                    continue;
                                int index = arrayList.indexOf(compositeLabel);
                                textInputEditText.setTag(index);
                                // As a real change, the composite value resets this dropdown's
                                // dependents before the listener hears of it.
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
     * Offers each model's field value to every child and lets bindFieldValue apply it to the
     * matching one, then schedules the watcher and expression refresh. An exception stops the
     * remaining values, but the refresh is still scheduled.
     */
    public void populateFields(List<ExtraFieldModel> extraFieldList) {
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
        scheduleRefresh(1000);
    }

    /**
     * Adds the value of each field listed in the ExpressionCallback map to the given context under
     * the field's key. Empty fields are left out. A dropdown must hold numeric text; otherwise its
     * layout shows the invalid-number error and it is left out. A failure skips only that child.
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

        }
    }


    /**
     * Receives a picked time as "HH:mm:ss" and writes it as "hh:mm a" into the input registered
     * under elementId, which for time fields is the field id. For example, "14:05:00" becomes
     * "02:05 PM" in an English locale. Unparsable text clears the input.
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
        LinearLayout ll_parent = getView().findViewById(R.id.ll_parent);
        TextInputEditText textInputEditText = ll_parent.findViewById(elementId);
        textInputEditText.setText(time);
    }


    /**
     * Records the new editable state and enables or disables each field's inputs by type; a hidden
     * field stays disabled regardless. Text areas change only their container, since their click
     * handler checks `editable` itself. File fields re-bind their adapter so that the delete icons
     * follow the new state.
     */
    public void setFieldsEnabled(boolean enabled) {
        editable = enabled;
        View view = getView();
        if (view != null) {
            LinearLayout ll_parent = view.findViewById(R.id.ll_parent);
            if (ll_parent != null) {
                int childCount = ll_parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = ll_parent.getChildAt(i);
                    ExtraFieldModel extraField = (ExtraFieldModel) child.getTag();
                    String nameType = extraField.getNameType();
                    if (nameType.equalsIgnoreCase("text")) {
                        // The container is toggled for every text variant, in addition to the
                        // input below for each variant.
                        child.setEnabled(enabled && !extraField.isHidden());
                        if (extraField.getFieldType() != null && extraField.getFieldType().equalsIgnoreCase("text_area")) {
                            continue;
                        } else if (extraField.getFieldType() != null && extraField.getFieldType().equalsIgnoreCase("gstin")) {
                            TextInputEditText textInputEditText = child.findViewById(R.id.edit_text);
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
                        TextInputEditText textInputEditText = child.findViewById(Integer.valueOf(extraField.getFieldId()));
                        textInputEditText.setEnabled(enabled && !extraField.isHidden());
                    } else if (nameType.equalsIgnoreCase("last_working_day")) {
                        TextInputEditText textInputEditText = child.findViewById(Integer.valueOf(extraField.getFieldId()));
                        textInputEditText.setEnabled(enabled && !extraField.isHidden());
                    } else if (nameType.equalsIgnoreCase("date_range")) {
                        int fieldId = Integer.valueOf(extraField.getFieldId());
                        TextInputEditText textInputEditTextLo = child.findViewById(fieldId);
                        // The 'to' input of a range sits under twice the field id, matching
                        // createFieldView.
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
                        // When the form is disabled the add button disappears as well, and each
                        // row loses its end icon, since a resource id of 0 clears it.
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
                            int endIconResourceId = enabled && !extraField.isHidden() ? R.drawable.cross_fill_2 : 0;
                            til_number.setEndIconDrawable(endIconResourceId);
                        }
                    }
                }
            }
        }
    }



    /**
     * Builds a new context from the fields listed in the ExpressionCallback map, each under its
     * model key, lets the callback add to it, then evaluates `expression` and hands the result to
     * onResult. Empty fields are left out, and a dropdown must hold numeric text or it gets an
     * error and is left out. A null result fails at the log line and is swallowed, so onResult is
     * not called with it.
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
                // applyContext runs before evaluation so that the host can supply variables from
                // outside this fragment.
                callback.applyContext(jexlContext);
                try {
                    Object result = expression.evaluate(jexlContext);
                    Log.e("eval expression", "value --> " + result.toString());
                    callback.onResult(result);
                } catch (Exception ex) {
                }
            }
        }
    }
    /**
     * Maps a field id to the ids of fields whose expression reads it. attachChangeWatchers()
     * watches the keys and recalculateDependents recomputes the listed fields.
     */
    HashMap<String, ArrayList<String>> expressionDepMap;

    /**
     * Receives a picked date as dd/MM/yyyy, writes it as yyyy-MM-dd into the input registered
     * under `id`, then recalculates every date_diff field so that differences follow at once.
     * Unparsable text writes an empty string.
     */
    @Override
    public void onTagRemoved(String mobilePattern, int id) {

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
        recalculateDateDiffFields();
    }

    /**
     * Recomputes only the fields listed for fieldId in expressionDepMap, each through
     * calculateFieldValue; unknown ids, a missing map or a missing view do nothing.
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
     * Applies a flat {field_id: value} object to the form. File fields take a JSON array of URLs
     * and append each as a bill with its array position as id; ["u1","u2"] adds bills "0" and "1"
     * and sets the upload count to 2. Every other field goes through bindFieldValue. Failures skip
     * the entry, or the whole restore, without notice.
     */
    public void restoreFieldValues(String json) {
        try {
            JSONObject savedValues = new JSONObject(json);

            // apply saved values to the current field views
            if (getView() != null) {
                LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.ll_parent);
                if (linearLayout != null) {
                    String key1;
                    String value1;
                    for (Iterator<String> it1 = savedValues.keys(); it1.hasNext(); ) {
                        try {
                            key1 = it1.next();
                            value1 = savedValues.getString(key1);
                            for (int j = 0; j < linearLayout.getChildCount(); j++) {
                                View childLl = linearLayout.getChildAt(j);
                                ExtraFieldModel meta = (ExtraFieldModel) childLl.getTag();
                                if (meta.getNameType().equalsIgnoreCase("file")) {
                                    if (meta.getFieldId().equals(key1)) {
                                        RecyclerView recyclerView = (RecyclerView) childLl.findViewById(R.id.recycler_bills);
                                        ArrayList<BillModel> newBills = new ArrayList<>();
                                        try {
                                            // The raw value is stored on the model before being
                                            // parsed back, so valueS afterwards holds the URL
                                            // array.
                                            meta.setValueS(value1);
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
     * Recomputes one field's value from its expression JSON and writes it into the field. The
     * "expression" key holds a comma-separated token list, and every other key names an operand:
     * constant_ keys are literals, numeric values are ids of fields here, native_key values look
     * up extraValues, and anything else goes to onConcatEvaluated. The result is optionally
     * rounded, written according to the name type, and cleared again when the field depends on a
     * parent whose current value is not listed. Missing views, empty expressions and errors end
     * the method without a change.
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
            // An id with no view makes getTag throw; the catch below logs it and returns.
            view = linearLayout.findViewById(Integer.valueOf(id));
            meta = (ExtraFieldModel) view.getTag();
            if (meta.getExpression() != null && meta.getExpression().keys().hasNext()) {
                JSONObject conExp = meta.getExpression();
                String orgExpression = conExp.getString("expression");
                // Strips the opening and closing parenthesis tokens together with their commas
                // before the rest of the list is read.
                orgExpression = orgExpression.replace("(,", "").replace(",)", "");

                // The word "round" marks rounding. It is removed, and the last token is taken as
                // the constant that holds the number of decimal places.
                if (orgExpression.contains("round")) {
                    orgExpression = orgExpression.replace("round", "");
                    checkForRounding = "" + true;
                } else checkForRounding = "" + false;
                String[] finalExpression = orgExpression.split(",");
                // Example: "(,k1,*,constant_0,),round,constant_1" becomes
                // "k1,*,constant_0,,constant_1" after the replaces; dPlaces is "constant_1" and
                // cCount is 2.
                String dPlaces = finalExpression[finalExpression.length - 1];
                int cCount = 0;
                for (String s : finalExpression) {
                    if (s.startsWith("constant_")) cCount++;
                }
                // Joining the tokens gives "k1*constant_0constant_1" for the example; removing
                // dPlaces leaves "k1*constant_0", which JEXL compiles.
                orgExpression = orgExpression.replaceAll(",", "");
                // with rounding, the last operand holds the decimal places
                if (checkForRounding.equals("" + true)) {
                    orgExpression = orgExpression.replace(dPlaces, "");
                }
                e = jexlEngine.createExpression(orgExpression);
                for (Iterator<String> it = conExp.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (!key.equals("expression")) {
                        String val = conExp.getString(key);
                        if (key.startsWith("constant_")) {
                            // With rounding, the constant numbered cCount-1 supplies the decimal
                            // places instead of a variable; in the example that is constant_1.
                            if (!checkForRounding.equals("" + false) && key.equalsIgnoreCase("constant_" + (cCount - 1)))
                                decimalPlaces = val.replace(",", "");
                            else jexlContext.set(key, val);
                        } else if (MelrodexUtils.isNumeric(val)) {
                            // A numeric operand is the id of a field here whose non-empty text
                            // becomes the variable; when no such view exists, the
                            // DependencyListener is asked to fill it.
                            final View field = linearLayout.findViewById(Integer.valueOf(conExp.getString(key)));
                            String editTextValue;
                            if (field != null) {
                                ExtraFieldModel fieldMeta = (ExtraFieldModel) field.getTag();
                                String type = fieldMeta.getNameType();
                                if (type.equalsIgnoreCase("text")) {
                                    TextInputLayout textLatLayout = (TextInputLayout) field;
                                    TextInputEditText editText = (TextInputEditText) field.findViewById(R.id.edit_text);
                                    editTextValue = editText.getText().toString();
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
                            // An unknown native key evaluates as "0", so the expression still has
                            // a value for it.
                            jexlContext.set(key, exists ? extraValues.get(val) : String.valueOf(0));
                        } else
                            dependencyListener.onConcatEvaluated(jexlContext, key, val);
                    }
                }
            } else return;
        } catch (Exception e1) {
            Log.e("calculateConcat", Log.getStackTraceString(e1));
            return;
        }
        try {
            String exResult = "";
            final Object result = e.evaluate(jexlContext);
            if (result != null) exResult = result.toString();
            // Example: with decimal places "1", a result of 7.25 becomes "7.3" through roundTo and
            // formatDouble.
            if (checkForRounding.equals("" + true) && decimalPlaces != null && !decimalPlaces.isEmpty())
                exResult = formatDouble(Double.valueOf(exResult), Integer.valueOf(decimalPlaces));
            String type = meta.getNameType();
            if (type.equalsIgnoreCase("text")) {
                TextInputEditText editText = (TextInputEditText) view.findViewById(R.id.edit_text);
                editText.setText(exResult);
                // After writing, a field that depends on a parent is cleared again unless the
                // parent's text matches: a text field requires the first field_key entry, while a
                // number field accepts any listed entry.
                JSONObject mainJson = meta.getDependentOn();
                if (mainJson == null) return;
                String refId1 = MelrodexUtils.jsonStringOrNull(mainJson, "id");
                JSONArray dropArray1 = MelrodexUtils.jsonArrayOrNull(mainJson, "field_key");
                if (refId1 == null) return;

                View layout = linearLayout.findViewById(Integer.parseInt(refId1));
                TextInputEditText editText2 = (TextInputEditText) layout.findViewById(R.id.edit_value);
                if (editText2 == null) return;
                String dText2 = editText2.getText().toString();
                // A missing or empty field_key, or a parent that shows its first listed value,
                // keeps the computed text.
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
                    // The parent is first tried as a TextInputLayout. A dropdown parent is a
                    // RelativeLayout, which throws ClassCastException and is then read through its
                    // til below.
                    TextInputLayout layout = (TextInputLayout) linearLayout.findViewById(Integer.valueOf(refId2));
                    TextInputEditText editText2 = (TextInputEditText) layout.findViewById(R.id.edit_value);
                    if (editText2 == null) return;
                    String dText2 = editText2.getText().toString();
                    int index = -1;
                    for (int i = 0; i < dropArray2.length(); i++)
                        if (dText2.isEmpty()) break;
                        else if (dText2.equals(dropArray2.opt(i))) {
                            index = i;
                            break;
                        }

                    // An empty parent keeps the computed number.
                    if (dText2.isEmpty()) return;
                    if (dropArray2 == null || dropArray2.length() <= 0 || index != -1) return;
                    editText.setText("");
                } catch (ClassCastException ex) {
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
                View layout = linearLayout.findViewById(Integer.valueOf(refId3));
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
                // For a dropdown the result becomes the selection: the clear icon, index tag,
                // dependents and listener are updated as for a user choice.
                editText1.setText(exResult);
                if (exResult.length() > 0 && !meta.isMandate()) clearIcon.setVisibility(View.VISIBLE);
                else clearIcon.setVisibility(View.GONE);
                ArrayList<String> dropData = meta.getValuesList();
                if (exResult == null || exResult.isEmpty() || dropData == null) return;
                int index = dropData.indexOf(exResult);
                editText1.setTag(index);
                // As a real change, the computed value resets this dropdown's dependents.
                refreshFieldView(meta.getFieldId(), exResult, "extraField", true);
                if (dropData.size() > 0 && index != -1 && listener != null && dropData.size() > 0)
                    listener.onFieldValueChanged(dropData.get(index), meta.getFieldId(), fragmentTag);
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
     * Takes the same input shape as populateFromJson: entries with field_id and field_value,
     * optionally under extra_fields.<id>, with file values nested under the field name; each entry
     * is offered to every child. It schedules the watcher and expression refresh after binding.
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
                                    // Unlike populateFromJson, any child may find a value nested
                                    // under its own name here, not only file fields.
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
     * Applies a flat {field_id: value} object through bindFieldValue, offering each value to every
     * child, then schedules the refresh.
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
     * Adds one airline and number row to a frequent flyer list and returns it. The list's tag
     * counts the rows ever added, and each row's tag is that count plus one, so the first row gets
     * 2 and the second 3. Removed rows do not lower the count, so tags stay unique. The airline
     * picker returns with request code 908 and the row tag as "id", and onActivityResult finds the
     * row with findViewWithTag.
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
                // Removing a row is refused on a read-only form, checked at click time.
                if (!editable) return;
                parentVG.removeView(frequentFlyerV);
            }
        });
        ImageView imageView = frequentFlyerV.findViewById(R.id.image_remove);

        air.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SelectTravelAirlineActivity.class);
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
     * Adds a watcher to each field listed as an expression source, so every edit recomputes its
     * dependents through recalculateDependents, then hands expressionDepMap to the
     * DependencyListener. A null map makes every child fail inside its catch and skips the report.
     */
    public void attachChangeWatchers() {
        if (getView() != null) {
            LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.ll_parent);
            int childView = linearLayout.getChildCount();
            for (int i = 0; i < childView; i++) {
                try {
                    final View childLl = linearLayout.getChildAt(i);
                    final ExtraFieldModel fieldMeta = (ExtraFieldModel) childLl.getTag();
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
            if (dependencyListener != null && expressionDepMap!=null) {
                dependencyListener.onChoicesUpdated(expressionDepMap,fragmentTag);
                dependencyListener.onChoicesLoaded(expressionDepMap,fragmentTag );
            }
        }
    }

    /**
     * Validates every extra field view and collects its value.
     * [0] content type of the last field when all fields are valid, [1] values keyed by field id,
     * [2] ids of file fields, [3] ids of deleted bills keyed by field id.
     */
    public String[] collectFieldValues() {
        // Slots [2] and [3] stay null when there is nothing to report, and [0] stays null after
        // any failure, so callers must handle nulls.
        String[] fields = new String[4];
        JSONObject jsonObject = new JSONObject();
        JSONArray modifiedArray = new JSONArray();
        JSONObject extraImages = new JSONObject();
        LinearLayout layoutParent = (LinearLayout) getView().findViewById(R.id.ll_parent);
        int childViewCount  = layoutParent.getChildCount();

        // rootView is cleared and myTag starts true. The first failing field sets rootView and
        // flips myTag, so rootView points at the topmost failure for getViewOffset.
        rootView = null;
        boolean myTag = true;

        for(int index=0; index<childViewCount; index++){
            View view = layoutParent.getChildAt(index);

            // The cast assumes every child carries its model. Checkbox fields never produce a
            // child, so they are neither validated nor submitted.
            ExtraFieldModel tag = (ExtraFieldModel)view.getTag();
            String type = tag.getNameType();
            boolean mandate;
            String hashTag;

            try {
                mandate = tag.isMandate();
                hashTag = tag.getName()+" ";

                if (type.equalsIgnoreCase("text")) {
                    if (tag.getFieldType() != null && tag.getFieldType().equalsIgnoreCase("text_area")) {
                        LinearLayout linearLayout = (LinearLayout) view;
                        TextView textView = (TextView) linearLayout.findViewById(R.id.edit_text);
                        String val;
                        // The submitted value of a text area is its tag, the raw text, not the
                        // rendered markdown shown in the view.
                        if (textView.getTag() == null) {
                            val = "";
                        } else {
                            val = textView.getTag().toString();
                        }
                        TextView textError = (TextView) linearLayout.findViewById(R.id.error);

                        // Rule shared by the types below: a mandatory field left empty fails only
                        // when it is shown and not invisible, and for most types also not hidden;
                        // otherwise it is submitted as "". A failure sets an error on the field
                        // instead of adding it to the result.
                        if (mandate && (val.isEmpty())) {
                            if (tag.isInvisible() || view.getVisibility() == View.GONE) {
                                jsonObject.put(tag.getFieldId(), "");

                            } else if (tag.isHidden()) {
                                jsonObject.put(tag.getFieldId(), "");
                            } else {
                                if (myTag) {
                                    rootView = view;
                                }
                                textError.setVisibility(View.VISIBLE);
                                myTag = false;
                            }
                        } else if (!mandate && val.isEmpty()) {

                            jsonObject.put(tag.getFieldId(), "");

                        } else {
                            textError.setVisibility(View.GONE);
                            jsonObject.put(tag.getFieldId(), val);
                        }
                    } else if (tag.getFieldType() != null && tag.getFieldType().equalsIgnoreCase("gstin")) {
                        LinearLayout linearLayout = (LinearLayout) view;
                        TextInputLayout textInputLayout = (TextInputLayout) linearLayout.findViewById(R.id.til);
                        TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(R.id.edit_text);
                        String text = editText.getText().toString();
                        if (mandate && text.isEmpty()) {
                            if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
                                if (!tag.isHidden()) {
                                    if (myTag) {
                                        rootView = view;
                                    }
                                    textInputLayout.setError(getResources().getString(R.string.error_field_required));
                                    myTag = false;
                                }else
                                    jsonObject.put(tag.getFieldId(), "");

                            }else
                                jsonObject.put(tag.getFieldId(), "");
                        } else if (!mandate && text.isEmpty()) {
                            jsonObject.put(tag.getFieldId(), "");
                        } else {
                            textInputLayout.setError("");
                            // A custom_regex in the field's regex JSON must match non-empty text;
                            // otherwise the field fails with the regex error.
                            String regex = MelrodexUtils.jsonStringOrNull(
                                    tag.getRegexJSON(), "custom_regex");

                            if (regex == null) {
                                jsonObject.put(tag.getFieldId(), text);
                            } else {
                                if (MelrodexUtils.matchesRegex(text, regex)) {
                                    jsonObject.put(tag.getFieldId(), text);
                                } else {
                                    if (myTag) {
                                        rootView = view;
                                    }
                                    textInputLayout.setError(getResources().getString(R.string.error_field_regex));
                                    myTag = false;
                                }
                            }
                        }
                    } else {
                        TextInputLayout linearLayout = (TextInputLayout) view;
                        TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(R.id.edit_text);
                        String text = editText.getText().toString();
                        if (mandate && text.isEmpty()) {
                            if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
                                if (!tag.isHidden()) {
                                    if (myTag) {
                                        rootView = view;
                                    }
                                    linearLayout.setError(getResources().getString(R.string.error_field_required));
                                    myTag = false;
                                }else
                                    jsonObject.put(tag.getFieldId(), "");

                            }else
                                jsonObject.put(tag.getFieldId(), "");
                        } else if (!mandate && text.isEmpty()) {
                            jsonObject.put(tag.getFieldId(), "");
                        } else {
                            linearLayout.setError("");
                            String regex = MelrodexUtils.jsonStringOrNull(
                                    tag.getRegexJSON(), "custom_regex");

                            if (regex == null) {
                                jsonObject.put(tag.getFieldId(), text);
                            } else {
                                if (MelrodexUtils.matchesRegex(text, regex)) {
                                    jsonObject.put(tag.getFieldId(), text);
                                } else {
                                    if (myTag) {
                                        rootView = view;
                                    }
                                    linearLayout.setError(getResources().getString(R.string.error_field_regex));
                                    myTag = false;
                                }
                            }
                        }
                    }
                } else if (type.equalsIgnoreCase("number")) {
                    TextInputLayout linearLayout = (TextInputLayout) view;
                    TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(R.id.edit_number);
                    String text = editText.getText().toString();
                    // An empty number follows the empty rules. Non-empty text must pass
                    // NumberUtils.isDouble; otherwise the invalid-number error is set.
                    if (text.isEmpty()) {
                        if (mandate && text.isEmpty()) {
                            if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
                                if (!tag.isHidden()) {
                                    if (myTag) {
                                        rootView = view;
                                    }
                                    linearLayout.setError(getResources().getString(R.string.error_field_required));
                                    myTag = false;
                                }else{
                                    jsonObject.put(tag.getFieldId(), "");
                                }
                            }else{
                                jsonObject.put(tag.getFieldId(), "");

                            }
                        } else if (!mandate && text.isEmpty()) {

                            jsonObject.put(tag.getFieldId(), "");

                        } else {
                            linearLayout.setError("");
                            jsonObject.put(tag.getFieldId(), text);
                        }
                    } else {
                        linearLayout.setError("");
                        boolean valid = NumberUtils.isDouble(text);
                        if (valid) {
                            jsonObject.put(tag.getFieldId(), text);

                        } else {
                            if (myTag) {
                                rootView = view;
                            }
                            linearLayout.setError(getResources().getString(R.string.invalid_number));
                            myTag = false;
                        }
                    }
                } else if (type.equalsIgnoreCase("date")) {
                    TextInputLayout linearLayout = (TextInputLayout) view;
                    TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(Integer.valueOf(tag.getFieldId()));

                    String text = editText.getText().toString();//normalised to yyyy-MM-dd below

                    if(mandate && text.isEmpty()){
                        if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
                            if (!tag.isHidden()) {
                                if (myTag) {
                                    rootView = view;
                                }
                                linearLayout.setError(getResources().getString(R.string.error_field_required));
                                myTag = false;
                            }else
                                jsonObject.put(tag.getFieldId(), "");
                        }else
                            jsonObject.put(tag.getFieldId(), "");

                    }else if(!mandate && text.isEmpty()){

                        jsonObject.put(tag.getFieldId(), "");

                    }else{
                        linearLayout.setError("");
                        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            // Reformatting normalises the text to yyyy-MM-dd. SimpleDateFormat is
                            // lenient by default, so an out-of-range day rolls over instead of
                            // failing, and text that cannot be parsed is submitted unchanged.
                            text = displayFormat.format(displayFormat.parse(text));
                        } catch (ParseException e) {
                        }
                        jsonObject.put(tag.getFieldId(), text);
                    }
                } else if (type.equalsIgnoreCase("date_range")) {
                    // A range's container is a LinearLayout holding two input layouts, one for
                    // each end.
                    LinearLayout linearLayout = (LinearLayout) view;
                    TextInputLayout linearLayout1 = (TextInputLayout) linearLayout.findViewById(R.id.til_date);
                    TextInputLayout linearLayout2 = (TextInputLayout) linearLayout.findViewById(R.id.til_date1);
                    int fieldViewId = Integer.valueOf(tag.getFieldId());
                    TextInputEditText editText1 = (TextInputEditText) linearLayout1.findViewById(fieldViewId);
                    TextInputEditText editText2 = (TextInputEditText) linearLayout2.findViewById(fieldViewId * 2);
                    String fromDate = editText1.getText().toString();
                    String toDate = editText2.getText().toString();

                    // A mandatory range needs both ends. When only one end is filled, the missing
                    // end fails even for an optional field. With both ends filled, the value is
                    // {"from":...,"to":...} as a string.
                    if(mandate && (fromDate.isEmpty() || toDate.isEmpty())){
                        if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
                            if (myTag) {
                                rootView = view;
                            }
                            if (fromDate.isEmpty())
                                linearLayout1.setError(getResources().getString(R.string.error_field_required));

                            if (toDate.isEmpty())
                                linearLayout2.setError(getResources().getString(R.string.error_field_required));

                            myTag = false;
                        } else
                            jsonObject.put(tag.getFieldId(), "");
                    } else if (!fromDate.isEmpty() && toDate.isEmpty()) {
                        if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
                            if (myTag) {
                                rootView = view;
                            }
                            linearLayout2.setError(getResources().getString(R.string.error_field_required));
                            myTag = false;
                        } else
                            jsonObject.put(tag.getFieldId(), "");
                    } else if (fromDate.isEmpty() && !toDate.isEmpty()) {
                        if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
                            if (myTag) {
                                rootView = view;
                            }
                            linearLayout1.setError(getResources().getString(R.string.error_field_required));
                            myTag = false;
                        } else
                            jsonObject.put(tag.getFieldId(), "");
                    } else if (!mandate && fromDate.isEmpty()) {
                        jsonObject.put(tag.getFieldId(), "");
                    } else {
                        linearLayout1.setError("");
                        linearLayout2.setError("");
                        JSONObject object = new JSONObject();
                        try {
                            object.put("from", fromDate);
                            object.put("to", toDate);
                            jsonObject.put(tag.getFieldId(), object.toString());
                        } catch (JSONException e) {
                        }
                    }
                } else if (type.equalsIgnoreCase("last_working_day")) {
                    TextInputLayout linearLayout = (TextInputLayout) view;
                    TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(Integer.valueOf(tag.getFieldId()));

                    String text = editText.getText().toString();//normalised to yyyy-MM-dd below
                    if (mandate && text.isEmpty()) {
                        if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
                            if (!tag.isHidden()) {
                                if (myTag) {
                                    rootView = view;
                                }
                                linearLayout.setError(getResources().getString(R.string.error_field_required));
                                myTag = false;
                            } else
                                jsonObject.put(tag.getFieldId(), "");
                        } else
                            jsonObject.put(tag.getFieldId(), "");

                    } else if (!mandate && text.isEmpty()) {

                        jsonObject.put(tag.getFieldId(), "");

                    } else {
                        linearLayout.setError("");
                        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            text = displayFormat.format(displayFormat.parse(text));
                        } catch (ParseException e) {
                        }
                        jsonObject.put(tag.getFieldId(), text);
                    }
                } else if (type.equalsIgnoreCase("time")) {
                    TextInputLayout linearLayout = (TextInputLayout) view;
                    TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(Integer.valueOf(tag.getFieldId()));

                    String timeString = editText.getText().toString();
                    // Time fields fail when mandatory and empty even if hidden, since no hidden
                    // check is made here; the IFSC, prefix, postfix and BACC branches behave the
                    // same way.
                    if (mandate && timeString.isEmpty()) {
                        if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
                            if (myTag) {
                                rootView = view;
                            }
                            linearLayout.setError(getResources().getString(R.string.error_field_required));
                            myTag = false;
                        } else
                            jsonObject.put(tag.getFieldId(), "");


                    } else if (!mandate && timeString.isEmpty()) {

                        jsonObject.put(tag.getFieldId(), "");


                    } else {
                        linearLayout.setError("");
                        SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a");

                        // The shown "hh:mm a" text is converted to 24-hour "HH:mm", so "02:05 PM"
                        // becomes "14:05"; unparsable text is submitted as shown.
                        try {
                            Date dateFromString = displayFormat.parse(timeString);
                            SimpleDateFormat format = new SimpleDateFormat("HH:mm");

                            timeString = format.format(dateFromString);
                        } catch (ParseException e) {
                        }
                        jsonObject.put(tag.getFieldId(), timeString);
                    }
                } else if (type.equalsIgnoreCase("dropdown")) {
                    RelativeLayout relativeLayout = (RelativeLayout) view;
                    TextInputLayout linearLayout = (TextInputLayout) relativeLayout.findViewById(R.id.til);
                    TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(R.id.edit_value);
                    // A dropdown's selection is judged by its index tag, where -1 means none,
                    // while the submitted value is the shown text.
                    if (mandate && ((Integer) editText.getTag()) == -1) {
                        if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
                            if (!tag.isHidden()) {
                                if (myTag) {
                                    rootView = view;
                                }
                                linearLayout.setError(getResources().getString(R.string.error_field_required));
                                myTag = false;
                            } else {
                                jsonObject.put(tag.getFieldId(), "");
                            }
                        } else {
                            jsonObject.put(tag.getFieldId(), "");
                        }
                    } else if (!mandate && ((Integer) editText.getTag()) == -1) {
                        jsonObject.put(tag.getFieldId(), "");
                    } else if (((Integer) editText.getTag()) != -1) {
                        linearLayout.setError("");
                        jsonObject.put(tag.getFieldId(), editText.getText().toString());
                    }
                } else if (type.equalsIgnoreCase("multi_select_dropdown")) {
                    TextInputLayout linearLayout = (TextInputLayout) view;
                    MultiSelectEditText editText = (MultiSelectEditText) view.findViewById(R.id.edit_value);

                    JSONArray selectedArray;
                    selectedArray = editText.getSelectedArray();
                    // The selected values are submitted as a JSON array string; an empty selection
                    // is "" for optional fields.
                    if (mandate && selectedArray.length() == 0) {
                        if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
                            if (!tag.isHidden()) {
                                if (myTag) {
                                    rootView = view;
                                }
                                linearLayout.setError(getResources().getString(R.string.error_field_required));
                                myTag = false;
                            } else {
                                jsonObject.put(tag.getFieldId(), "");
                            }
                        } else {
                            jsonObject.put(tag.getFieldId(), "");
                        }
                    } else if (selectedArray.length() > 0) {
                        linearLayout.setError("");
                        jsonObject.put(tag.getFieldId(), selectedArray.toString());
                    } else if (!mandate && selectedArray.length() == 0) {
                        jsonObject.put(tag.getFieldId(), "");
                    }
                } else if (type.equalsIgnoreCase("IFSC")) {
                    LinearLayout linearLayout = (LinearLayout) view;
                    LinearLayout linearLayoutIFSC = (LinearLayout) linearLayout.findViewById(R.id.ll_ifsc);
                    TextInputLayout textInputLayout = (TextInputLayout) linearLayoutIFSC.findViewById(R.id.til_ifsc);
                    TextInputEditText editText = (TextInputEditText) textInputLayout.findViewById(R.id.edit_ifsc);
                    String text = editText.getText().toString();
                    if (mandate && text.isEmpty()) {
                        if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
                            if (myTag) {
                                rootView = view;
                            }
                            textInputLayout.setError(getResources().getString(R.string.error_field_required));
                            myTag = false;
                        } else
                            jsonObject.put(tag.getFieldId(), "");

                    } else
                    if (!mandate && text.isEmpty()) {
                        textInputLayout.setError("");
                        jsonObject.put(tag.getFieldId(), "");
                    } else {
                        // An IFSC shorter than 11 characters fails with "Invalid IFSC" but does
                        // not set rootView.
                        if (text.length() < 11) {
                            textInputLayout.setError("Invalid IFSC");
                            myTag = false;
                        } else {
                            textInputLayout.setError("");
                            jsonObject.put(tag.getFieldId(), text);
                        }
                    }
                } else if (type.equalsIgnoreCase("postfix")) {
                    TextInputLayout linearLayout = (TextInputLayout) view.findViewById(R.id.til);
                    TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(R.id.edit_post);
                    String text = editText.getText().toString();
                    if (mandate && text.isEmpty()) {
                        if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
                            if (myTag) {
                                rootView = view;
                            }
                            linearLayout.setError(getResources().getString(R.string.error_field_required));
                            myTag = false;
                        } else
                            jsonObject.put(tag.getFieldId(), "");


                    } else
                    if (!mandate && text.isEmpty()) {

                        jsonObject.put(tag.getFieldId(), "");

                    } else {
                        linearLayout.setError("");
                        jsonObject.put(tag.getFieldId(), text);
                    }
                } else if (type.equalsIgnoreCase("prefix")) {
                    TextInputLayout linearLayout = (TextInputLayout) view.findViewById(R.id.til);
                    TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(R.id.edit_pre);
                    String text = editText.getText().toString();
                    if (mandate && text.isEmpty()) {
                        if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
                            if (myTag) {
                                rootView = view;
                            }
                            linearLayout.setError(getResources().getString(R.string.error_field_required));
                            myTag = false;
                        } else
                            jsonObject.put(tag.getFieldId(), "");


                    } else
                    if (!mandate && text.isEmpty()) {
                        jsonObject.put(tag.getFieldId(), "");
                    } else {
                        linearLayout.setError("");
                        jsonObject.put(tag.getFieldId(), text);
                    }
                } else if (type.equalsIgnoreCase("BACC")) {
                    LinearLayout linearLayout = (LinearLayout) view;
                    TextInputLayout linearLayoutBACC = (TextInputLayout) linearLayout.findViewById(R.id.til);
                    TextInputLayout linearLayoutBACC1 = (TextInputLayout) linearLayout.findViewById(R.id.til1);
                    TextInputEditText editText = (TextInputEditText) linearLayoutBACC.findViewById(R.id.edit_bacc);
                    String bacCode = editText.getText().toString();
                    TextInputEditText editText1 = (TextInputEditText) linearLayoutBACC1.findViewById(R.id.edit_bacc1);
                    String bacCode1 = editText1.getText().toString();
                    // Both errors are cleared first, so a corrected pair shows no old message.
                    linearLayoutBACC.setError("");
                    linearLayoutBACC1.setError("");
                    if (mandate && bacCode.isEmpty()) {
                        if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
                            if (myTag) {
                                rootView = view;
                            }
                            linearLayoutBACC.setError(getResources().getString(R.string.error_field_required));
                            myTag = false;
                        } else
                            jsonObject.put(tag.getFieldId(), "");
                    } else
                    if (!bacCode.equals(bacCode1)) {
                        if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
                            if (myTag) {
                                rootView = view;
                            }
                            linearLayoutBACC1.setError(hashTag + getResources().getString(R.string.error_does_not_match));
                            myTag = false;
                        } else
                            jsonObject.put(tag.getFieldId(), "");
                    } else {
                        if (bacCode.isEmpty()) {

                            jsonObject.put(tag.getFieldId(), "");

                        } else {
                            linearLayoutBACC.setError("");
                            // The confirmation text is stored; at this point it equals the first
                            // text.
                            jsonObject.put(tag.getFieldId(), bacCode1);
                        }
                    }
                } else if (type.equalsIgnoreCase("con_type")) {
                    TextInputLayout linearLayout = (TextInputLayout) view;
                    TextInputEditText editText = (TextInputEditText) view.findViewById(R.id.edit_value);
                    if (mandate && ((Integer) editText.getTag()) == -1) {
                        if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
                            if (!tag.isHidden()) {
                                if (myTag) {
                                    rootView = view;
                                }
                                linearLayout.setError(getResources().getString(R.string.error_field_required));
                                myTag = false;
                            }else
                                jsonObject.put(tag.getFieldId(), "");
                        }else
                            jsonObject.put(tag.getFieldId(), "");

                    } else
                    if (!mandate && ((Integer) editText.getTag()) == -1) {

                        jsonObject.put(tag.getFieldId(), "");

                    } else if (((Integer) editText.getTag()) != -1) {
                        linearLayout.setError("");
                        // A con_type field submits the selected record key, not the shown text.
                        jsonObject.put(tag.getFieldId(), tag.getKey());
                    }
                } else if (type.equalsIgnoreCase("frequent_flyer_number")) {
                    LinearLayout linearLayout = (LinearLayout) view;
                    LinearLayout linearLayoutFlyer = (LinearLayout) linearLayout.findViewById(R.id.ll_freq_flyer);
                    int childCount = linearLayoutFlyer.getChildCount();
                    JSONObject jsonFflyer = new JSONObject();
                    for (int i = 0; i < childCount; i++) {
                        View freqFlyer = linearLayoutFlyer.getChildAt(i);
                        TextInputLayout linearLayoutAirline = (TextInputLayout) freqFlyer.findViewById(R.id.til_airline);
                        TextInputLayout linearLayoutNumber = (TextInputLayout) freqFlyer.findViewById(R.id.til_number);
                        TextInputEditText editText = (TextInputEditText) freqFlyer.findViewById(R.id.edit_airline);
                        TextInputEditText editText1 = (TextInputEditText) freqFlyer.findViewById(R.id.edit_number);
                        String airline_Code = editText.getText().toString();
                        String frequent_flyer_no = editText1.getText().toString();
                        // Rows with both parts empty are ignored. A row with only one part fails
                        // on the missing part unless the field is invisible, gone or hidden.
                        if (!(airline_Code.isEmpty() && frequent_flyer_no.isEmpty())) {
                            if (airline_Code.isEmpty()) {
                                if (!tag.isInvisible() && (view.getVisibility() != View.GONE && !tag.isHidden())) {
                                    if (myTag) {
                                        rootView = view;
                                    }
                                    linearLayoutAirline.setError(getResources().getString(R.string.error_field_required));
                                    myTag = false;
                                }
                            } else if (!frequent_flyer_no.isEmpty()) {
                                linearLayoutAirline.setError("");
                                linearLayoutNumber.setError("");
                                jsonFflyer.put(airline_Code, frequent_flyer_no);
                            } else {
                                if (!tag.isInvisible() && (view.getVisibility() != View.GONE && !tag.isHidden())) {
                                    if (myTag) {
                                        rootView = view;
                                    }
                                    linearLayoutNumber.setError(getResources().getString(R.string.error_field_required));
                                    myTag = false;
                                }
                            }
                        }
                    }
                    // The collected rows are always submitted, as {airline: number}, even when
                    // some rows failed.
                    jsonObject.put(tag.getFieldId(), jsonFflyer.toString());
                } else if (type.equalsIgnoreCase("file")) {
                    ExtraFieldModel.Attachments attachments = tag.getAttachments();
                    // The bill list's first entry is the add tile, so a size of 1 means no
                    // attachments; a mandatory field then gets the warning style on its label.
                    if (mandate && attachments.getmBills().size() == 1) {
                        if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
                            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_bills);
                            TextView textError = (TextView) view.findViewById(R.id.text);
                            textError.setTextAppearance(getActivity(), R.style.MelrodexSmallWarningText);
                            if (myTag) {
                                rootView = view;
                            }
                            myTag = false;
                        } else
                            jsonObject.put(tag.getFieldId(), "");

                    } else if (!mandate && attachments.getmBills().size() == 1) {

                        // An optional field without attachments submits "" but still reports the
                        // ids of synced bills marked deleted, keyed by field id in the fourth
                        // slot.
                        jsonObject.put(tag.getFieldId(), "");
                        JSONArray arr = new JSONArray();
                        if (attachments.getmDeleteBills() != null && attachments.getmDeleteBills().size() > 0) {
                            for (int inew = 0; inew < attachments.getmDeleteBills().size(); inew++) {
                                BillModel model = attachments.getmDeleteBills().get(inew);
                                if (model.isDelete())
                                    arr.put(model.getId());
                            }
                        }
                        if (arr.length() > 0)
                            extraImages.put(tag.getFieldId(), arr);
                    } else {
                        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_bills);
                        TextView textError = (TextView) view.findViewById(R.id.text);
                        // With attachments present, the label goes back to the normal style.
                        textError.setTextAppearance(getActivity(), R.style.MelrodexSmallText);
                        JSONArray jsonArray = new JSONArray();
                        JSONArray deleteArray = new JSONArray();

                        // the first entry of the bill list is skipped
                        if (attachments.getmBills() != null && attachments.getmBills().size() > 0) {
                            for (int inew = 1; inew < attachments.getmBills().size(); inew++) {
                                BillModel model = attachments.getmBills().get(inew);
                                if (!model.isSync())
                                    jsonArray.put(model.getUrl());
                            }
                        }
                        if (attachments.getmDeleteBills() != null && attachments.getmDeleteBills().size() > 0) {
                            for (int inew = 0; inew < attachments.getmDeleteBills().size(); inew++) {
                                BillModel model = attachments.getmDeleteBills().get(inew);
                                if (model.isDelete())
                                    deleteArray.put(model.getId());
                            }
                        }
                        jsonObject.put(tag.getFieldId(), jsonArray);
                        // The field id is listed in the third slot whenever this branch runs.
                        modifiedArray.put(tag.getFieldId());
                        if (deleteArray.length() > 0)
                            extraImages.put(tag.getFieldId(), deleteArray);
                    }
                } else if (type.equalsIgnoreCase("date_diff")) {
                    TextInputLayout linearLayout = (TextInputLayout) view;
                    TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(R.id.edit_number);
                    String text = editText.getText().toString();
                    String fieldKey = "";
                    if (text.isEmpty()) {
                        if (mandate && text.isEmpty()) {
                            if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
                                if (!tag.isHidden()) {
                                    if (myTag) {
                                        rootView = view;
                                    }
                                    linearLayout.setError(getResources().getString(R.string.error_field_required));
                                    myTag = false;
                                } else {
                                    fieldKey = tag.getFieldId();
                                    jsonObject.put(fieldKey, "");
                                }
                            }else {
                                fieldKey = tag.getFieldId();
                                jsonObject.put(fieldKey, "");
                            }
                        } else if (!mandate && text.isEmpty()) {
                            fieldKey = tag.getFieldId();
                            jsonObject.put(fieldKey, "");
                        } else {
                            linearLayout.setError("");
                            jsonObject.put(tag.getFieldId(), text);
                        }
                    } else {
                        linearLayout.setError("");
                        boolean valid = NumberUtils.isDouble(text);
                        if (valid) {
                            jsonObject.put(tag.getFieldId(), text);
                        } else {
                            if (myTag) {
                                rootView = view;
                            }
                            linearLayout.setError(getResources().getString(R.string.invalid_number));
                            myTag = false;
                        }
                    }
                } else if (type.equalsIgnoreCase("bar_code")) {
                    // A barcode field submits the value stored on its model by bindFieldValue, and
                    // nothing when none was stored.
                    String barcodeval = tag.getValueS();
                    if (barcodeval != null)
                        jsonObject.put(tag.getFieldId(), barcodeval);

                }

            }catch (JSONException e){

            }if((index == (childViewCount-1)) && myTag){
                // `tag` here is the model of the last child, so the last child's content type is
                // used.
                fields[0] = tag.getContentType();
            }
        }

        fields[1] = jsonObject.toString();
        if(modifiedArray.length() > 0){
            fields[2] = modifiedArray.toString();
        }
        if(extraImages.length() > 0){
            fields[3] = extraImages.toString();
        }
        return fields;
    }

    /**
     * Only FILL and CLEAR change anything in applyFieldAction; ADD, REMOVE and null leave the text
     * as it is.
     */
    public enum FieldAction {
        ADD, REMOVE, CLEAR, FILL
    }

    /**
     * Fills or clears a text-type field found by its numeric id and applies the upper-case filter
     * again for unique fields; other name types are untouched. A text area renders any non-null
     * value as markdown; FILL also stores it as the tag that is submitted, and CLEAR removes the
     * tag. A null field name returns, and an id with no view throws to the caller.
     */
    public void applyFieldAction(String fieldName, String value, FieldAction type) {
        if (fieldName == null) {
            return;
        }
        View parentLayout = getView().findViewById(Integer.valueOf(fieldName));
        ExtraFieldModel m = (ExtraFieldModel) parentLayout.getTag();
        if (m.getNameType().equalsIgnoreCase("text")) {
            if (m.getFieldType() != null && m.getFieldType().equalsIgnoreCase("text_area")) {
                TextView mEditText = (TextView) parentLayout.findViewById(R.id.edit_text);
                try {
                    if (value != null) {
                        // The markdown is rendered for every action when value is non-null,
                        // including CLEAR with "".
                        Markwon.setMarkdown(mEditText, value);
                    }
                    if (type == FieldAction.FILL) {
                        mEditText.setTag(value);
                    } else if (type == FieldAction.CLEAR) {
                        mEditText.setTag(null);
                    }
                } catch (Exception ex) {

                }
            } else if (m.getFieldType() != null && m.getFieldType().equalsIgnoreCase("gstin")) {
                TextInputEditText mEditText = (TextInputEditText) parentLayout.findViewById(R.id.edit_text);
                if (type == FieldAction.FILL) {
                    if (value != null && !value.isEmpty()) {
                        mEditText.setText(value);
                    }
                } else if (type == FieldAction.CLEAR) {
                    mEditText.setText("");
                }
                // The upper-case rule matches createFieldView: always for a null field type, and
                // for a "composite" field only when case_sensitive is false.
                if (m.isUniqueUSer() || m.isUniqueOrg()) {
                    if (m.getFieldType() == null) {
                        mEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                    } else {
                        if (m.getFieldType().equals("composite")) {
                            if (!MelrodexUtils.getBooleanValue(m.getExpression(), "case_sensitive", true)) {
                                mEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                            }
                        }
                    }
                }
            } else {
                TextInputEditText mEditText = (TextInputEditText) parentLayout.findViewById(R.id.edit_text);
                if (type == FieldAction.FILL) {
                    if (value != null && !value.isEmpty()) {
                        mEditText.setText(value);
                    }
                } else if (type == FieldAction.CLEAR) {
                    mEditText.setText("");
                }
                if (m.isUniqueUSer() || m.isUniqueOrg()) {
                    if (m.getFieldType() == null) {
                        mEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                    } else {
                        if (m.getFieldType().equals("composite")) {
                            if (!MelrodexUtils.getBooleanValue(m.getExpression(), "case_sensitive", true)) {
                                mEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands `value` to bindFieldValue for the child registered under fieldId; any exception,
     * including one from a missing view, is swallowed.
     */
    public void setFieldValueById(int fieldId, String value) {
        if (getView() == null) {
            return;
        }
        View mLayout = getView().findViewById(R.id.ll_parent);
        View view = mLayout.findViewById(fieldId);
        try {
            bindFieldValue(view, String.valueOf(fieldId), value);
        } catch (Exception ex) {

        }
    }

    /**
     * Returns the vertical position of the first failed field by adding the top of the fragment
     * view's grandparent to rootView's top. Call it only after collectFieldValues has set
     * rootView.
     */
    public int getViewOffset() {
        int offset = 0;
        try {
            View mView = getView();
            ViewGroup grandparent = (ViewGroup) mView.getParent().getParent();
            offset = grandparent.getTop() + rootView.getTop();
        } catch (Exception ex) {
            offset = rootView.getTop();
        }
        return offset;
    }

    /**
     * Writes a saved value into a field of any type, dispatching on name type. It returns at once
     * when the child belongs to another field, which is what lets the bulk loaders offer each
     * value to every child. A null or empty value mostly leaves the field untouched. JSON-shaped
     * values (date_range, multi_select_dropdown, con_type, frequent_flyer_number) throw
     * JSONException when malformed.
     */
    public void bindFieldValue(View parentLayout, String fieldName, String value) throws
            JSONException {
        ExtraFieldModel m = (ExtraFieldModel) parentLayout.getTag();
        if (!m.getFieldId().equals(fieldName)) {
            return;
        }
        if (m.getNameType().equalsIgnoreCase("text")) {
            if (m.getFieldType() != null && m.getFieldType().equalsIgnoreCase("text_area")) {
                TextView mEditText = (TextView) parentLayout.findViewById(R.id.edit_text);
                try {
                    if (value != null) {
                        Markwon.setMarkdown(mEditText, value);
                    }
                    // The tag receives the value even when it is null, and collectFieldValues
                    // submits the tag, so a null value empties the text area's submission.
                    mEditText.setTag(value);
                } catch (Exception ex) {

                }
            } else if (m.getFieldType() != null && m.getFieldType().equalsIgnoreCase("gstin")) {
                TextInputEditText mEditText = (TextInputEditText) parentLayout.findViewById(R.id.edit_text);
                if (value != null && !value.isEmpty()) {
                    mEditText.setText(value);
                }
                if (m.isUniqueUSer() || m.isUniqueOrg()) {
                    if (m.getFieldType() == null) {
                        mEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                    } else {
                        if (m.getFieldType().equals("composite")) {
                            if (!MelrodexUtils.getBooleanValue(m.getExpression(), "case_sensitive", true)) {
                                mEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                            }
                        }
                    }
                }
            } else {
                TextInputEditText mEditText = (TextInputEditText) parentLayout.findViewById(R.id.edit_text);
                if (value != null && !value.isEmpty()) {
                    mEditText.setText(value);
                }
                if (m.isUniqueUSer() || m.isUniqueOrg()) {
                    if (m.getFieldType() == null) {
                        mEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                    } else {
                        if (m.getFieldType().equals("composite")) {
                            if (!MelrodexUtils.getBooleanValue(m.getExpression(), "case_sensitive", true)) {
                                mEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                            }
                        }
                    }
                }
            }
        } else if (m.getNameType().equalsIgnoreCase("number")) {
            boolean condition = m.getNameType().equalsIgnoreCase("date_diff");

            TextInputEditText mEditText = (TextInputEditText) parentLayout.findViewById(R.id.edit_number);
            // An empty or null value keeps the current number.
            if ((condition ? value == null || value.isEmpty() : value == null || value.isEmpty())) {
                return;
            }
            mEditText.setText(value);
        } else if (m.getNameType().equalsIgnoreCase("date")) {
            TextInputEditText mEditText = (TextInputEditText) parentLayout.findViewById(Integer.valueOf(m.getFieldId()));
            if (value == null || value.isEmpty()) {
                return;
            }
            mEditText.setText(value);
        } else if (m.getNameType().equalsIgnoreCase("last_working_day")) {
            TextInputEditText mEditText = (TextInputEditText) parentLayout.findViewById(Integer.valueOf(m.getFieldId()));
            if (value == null || value.isEmpty()) {
                return;
            }
            mEditText.setText(value);
        } else if (m.getNameType().equalsIgnoreCase("date_range")) {
            // A range value is {"from":...,"to":...}; each end is written only when present.
            int pos = Integer.valueOf(m.getFieldId());

            int fromPos = Integer
                    .valueOf(pos);

            // the "to" field is registered under twice the field id
            EditText mFrom = (TextInputEditText) parentLayout
                    .findViewById(fromPos);
            EditText mTo = (TextInputEditText) parentLayout
                    .findViewById(pos + pos);

            if (value != null && !value.isEmpty()) {
                JSONObject object = new JSONObject(value);
                String from = MelrodexUtils.getJsonString(object, "from");
                String to = MelrodexUtils.getJsonString(object, "to");
                if (from != null) {
                    mFrom.setText(from);
                }
                if (to != null) {
                    mTo.setText(to);
                }
            }
        } else if (m.getNameType().equalsIgnoreCase("BACC")) {
            LinearLayout mAccContainer = (LinearLayout) parentLayout;
            final TextInputLayout til1 = (TextInputLayout) mAccContainer.findViewById(R.id.til);
            final TextInputLayout til2 = (TextInputLayout) mAccContainer.findViewById(R.id.til1);

            final TextInputEditText ed1 = til1.findViewById(R.id.edit_bacc);
            final TextInputEditText ed2 = til2.findViewById(R.id.edit_bacc1);

            // BACC values are written after 500 ms, to both the account input and its
            // confirmation, so that the two match.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (value != null && !value.isEmpty()) {
                        ed1.setText(value);
                        ed2.setText(value);
                    }

                }
            }, 500);
        } else if (m.getNameType().equalsIgnoreCase("dropdown")) {
            RelativeLayout mLayoutContainer = (RelativeLayout) parentLayout;
            final TextInputLayout tilValue = (TextInputLayout) mLayoutContainer.findViewById(R.id.til);

            EditText mEditText = (TextInputEditText) tilValue.findViewById(
                    R.id.edit_value);
            ImageView mCancelimg = (ImageView) mLayoutContainer.findViewById(R.id.clearSelectedValue_imageview);

            ArrayList<String> valuesList = m.getValuesList();

            // A dropdown with a parent map id and choices takes its first choice whatever value
            // was passed, and tells its dependents and the listener.
            if (m.getParentMapId() != null && !m.getParentMapId().isEmpty() && valuesList != null && valuesList.size() > 0) {
                // a dependent dropdown takes its first available value
                String selectedValue = valuesList.get(0);
                mEditText.setText(valuesList.get(0));
                mEditText.setTag(0);
                if (selectedValue.length() > 0 && !m.isMandate()) {
                    mCancelimg.setVisibility(View.VISIBLE);
                } else {
                    mCancelimg.setVisibility(View.GONE);
                }
                refreshFieldView(m.getFieldId(), selectedValue, "extraField", false);
                if (listener == null) {
                    return;
                }
                listener.onFieldValueChanged(selectedValue, m.getFieldId(), fragmentTag);
            } else if (value != null && !value.isEmpty()) {
                mEditText.setText(value);
                int pos = 0;
                if (valuesList != null) {
                    pos = valuesList.indexOf(value);
                }
                // A value that is not among the choices still gets tag 0, so it counts as selected
                // and is submitted as shown.
                mEditText.setTag((pos == -1 ? 0 : pos));
                if (value.length() > 0 && !m.isMandate()) {
                    mCancelimg.setVisibility(View.VISIBLE);
                } else {
                    mCancelimg.setVisibility(View.GONE);
                }
                // false keeps the dependents' entries, since this is a restore rather than a user
                // change.
                refreshFieldView(m.getFieldId(), value, "extraField", false);
                if (listener == null) {
                    return;
                }
                listener.onFieldValueChanged(value, m.getFieldId(), fragmentTag);
            }
        } else if (m.getNameType().equalsIgnoreCase("multi_select_dropdown")) {
            MultiSelectEditText mEditText = (MultiSelectEditText) parentLayout
                    .findViewById(R.id.edit_value);
            ArrayList<MultiSelectModel> dropdownItem = mEditText.getItems();
            ArrayList<String> defaultValue = m.getValuesList();

            // The value must be JSON array text; anything else throws to the caller. The array is
            // also parked on the input with setSelectedValues so that refreshFieldView can check
            // the values once a parent change supplies the choices; here only values already among
            // the items are checked.
            JSONArray mSelectedValues = new JSONArray(value);
            mEditText.setSelectedValues(mSelectedValues);
            int count = 0;
            if (mSelectedValues.length() > 0) {
                for (int i = 0; i < mSelectedValues.length(); i++) {
                    for (MultiSelectModel item : dropdownItem) {
                        if (item.getValue().equals(mSelectedValues.getString(i))) {
                            count++;
                            item.setChecked(true);
                        }
                    }
                }
            }
            mEditText.setText(count + " of " + dropdownItem.size() + " selected");

            // Hands all items, checked or not, to onItemsSelected, which refreshes this field's
            // dependents with the checked values.
            onItemsSelected(m.getFieldId(), dropdownItem);
        } else if (m.getNameType().equalsIgnoreCase("file")) {
            RecyclerView billsRecycler = (RecyclerView) parentLayout.findViewById(R.id.recycler_bills);
            ArrayList<BillModel> attachmentList = new ArrayList<>();
            try {
                m.setValueS(value);
                // The value is an object of attachment id to URL; each entry becomes a synced
                // bill, so collectFieldValues does not submit it again.
                JSONObject attachments = new JSONObject(m.getValueS());
                Iterator<String> names = attachments.keys();
                while (names.hasNext()) {
                    String key = names.next();
                    String url = attachments.getString("" + key);

                    BillModel photo = new BillModel();
                    photo.setId("" + key);
                    photo.setUrl(url);
                    photo.setSync(true);
                    attachmentList.add(photo);
                }
                ExtraFieldModel.Attachments fieldAttachments = m.getAttachments();
                ArrayList<BillModel> bills = fieldAttachments.getmBills();
                // When the list holds more than one entry, it is reset to a single header entry
                // before the saved bills are appended; otherwise they follow the existing entry.
                if (bills.size() > 1) {
                    bills.clear();
                    BillModel headerBill = new BillModel();
                    headerBill.setType(1);
                    headerBill.setName(m.getName() + (m.isMandate() == true ? "*" : ""));
                    bills.add(headerBill);
                }
                bills.addAll(attachmentList);
                fieldAttachments.setUploadNumber(attachmentList.size());
                ((BillImageAdapter) billsRecycler.getAdapter()).notifyDataSetChanged();
            } catch (JSONException ex) {

            }
        } else if (m.getNameType().equalsIgnoreCase("prefix")) {
            TextInputLayout mInputLayout = (TextInputLayout) parentLayout.findViewById(R.id.til);
            TextView mTextView = (TextView) parentLayout.findViewById(R.id.text_pre);
            String postfixValue = mTextView.getText().toString();

            TextInputEditText mEditText = (TextInputEditText) mInputLayout.findViewById(R.id.edit_pre);

            // Example: prefix "INV-" with value "INV-42" writes "42". A value shorter than the
            // prefix makes substring throw to the caller.
            String fieldValue = value.substring(postfixValue.length(), value.length());
            if (fieldValue == null || fieldValue.isEmpty()) {
                return;
            }
            mEditText.setText(fieldValue);
        } else if (m.getNameType().equalsIgnoreCase("postfix")) {
            TextInputLayout mInputLayout = (TextInputLayout) parentLayout.findViewById(R.id.til);
            TextView mTextView = (TextView) parentLayout.findViewById(R.id.text_post);
            String postfixValue = mTextView.getText().toString();

            TextInputEditText mEditText = (TextInputEditText) mInputLayout.findViewById(R.id.edit_post);

            int start = 0;
            int end = postfixValue.length();
            // Example: postfix "kg" with value "42kg" writes "42"; a value shorter than the
            // postfix throws.
            String fieldValue = value.substring(start, value.length() - end);
            if (fieldValue == null || fieldValue.isEmpty()) {
                return;
            }
            mEditText.setText(fieldValue);
        } else if (m.getNameType().equalsIgnoreCase("IFSC")) {
            LinearLayout mIfscLayout = (LinearLayout) parentLayout.findViewById(R.id.ll_ifsc);
            TextInputLayout mTextInput = (TextInputLayout) mIfscLayout.findViewById(R.id.til_ifsc);
            TextInputEditText mEditText = (TextInputEditText) mIfscLayout.findViewById(R.id.edit_ifsc);

            if (value != null && !value.isEmpty()) {
                mEditText.setText(value);
            }
            // Each bind adds another watcher that starts a lookup at 11 characters, on top of the
            // one createFieldView attached.
            mEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // an IFSC code is complete at 11 characters
                    if (s.toString().length() == 11) {
                        contentView = parentLayout;
                        new IfscLookup(getActivity(), ExtraFieldsFragment.this, s.toString(), 94);
                    }

                }
            });
        } else if (m.getNameType().equalsIgnoreCase("bar_code")) {

            TextView mTitle = (TextView) parentLayout
                    .findViewById(R.id.text_name);
            final ImageView mImageBar = (ImageView) parentLayout
                    .findViewById(R.id.image_barcode);

            // The title shows the name, the separator and the value, and is written even when the
            // value is empty.
            mTitle.setText(m.getName()
                    + (m.isMandate() == true ? "*" : "") + MelrodexUtils.getNameValueSeparator()
                    + (value != null ? value : ""));

            if (value == null || value.isEmpty()) {
                return;
            } else {
                parentLayout.setVisibility(View.VISIBLE);
            }
            m.setValueS(value);

            final MultiFormatWriter c = new MultiFormatWriter();
            // The value is URI-encoded before barcode encoding. Content that the EAN-13 writer
            // rejects throws, and the catch leaves the image empty.
            String textToEncode = Uri.encode(value, "utf-8");

            // The bitmap is as wide as the screen and 200 pixels high.
            final int requestedHeight = 200;

            try {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay()
                        .getMetrics(displaymetrics);
                final int width = displaymetrics.widthPixels;
                final BitMatrix bm = c.encode(textToEncode,
                        BarcodeFormat.EAN_13, width, requestedHeight);

                final Bitmap ImageBitmap = Bitmap.createBitmap(width,
                        requestedHeight, Bitmap.Config.ARGB_8888);

                // BarcodeRenderer runs on a new thread with the bitmap, the bit matrix and the
                // target image view.
                Thread t = new Thread(new BarcodeRenderer(this, width, ImageBitmap, bm, mImageBar));
                t.start();

            } catch (Exception ex) {

            }
        } else if (m.getNameType().equalsIgnoreCase("time")) {
            TextInputEditText mEditText = (TextInputEditText) parentLayout.findViewById(Integer.valueOf(m.getFieldId()));
            if (value == null || value.isEmpty()) {
                return;
            }
            // Saved times are 24-hour "HH:mm" and shown as "hh:mm a", the reverse of
            // collectFieldValues; unparsable text leaves the input unchanged.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            try {
                Date date = format.parse(value);
                mEditText.setText(new SimpleDateFormat("hh:mm a").format(date));
            } catch (ParseException e) {

            }
        } else if (m.getNameType().equalsIgnoreCase("con_type")) {
            TextInputEditText mEditText = (TextInputEditText) parentLayout.findViewById(R.id.edit_value);
            if (value != null && !value.isEmpty()) {
                // The value is {"value": shown text, "rct_id": record key}. rct_id is required;
                // without it JSONException is thrown to the caller.
                JSONObject object = new JSONObject(value);

                String key = MelrodexUtils.getJsonString(object, "value");
                String rctId = object.getString("rct_id");

                if (key != null) {
                    mEditText.setText(key);
                }
                // Tag 0 marks the field as selected for collectFieldValues, which then submits the
                // key set here.
                mEditText.setTag(0);
                m.setKey(rctId);
            }
        } else if (m.getNameType().equalsIgnoreCase("frequent_flyer_number")) {
            LinearLayout layout = (LinearLayout) parentLayout;
            LinearLayout mFrequentLayout = (LinearLayout) parentLayout.findViewById(R.id.ll_freq_flyer);
            LayoutInflater inflater = getActivity()
                    .getLayoutInflater();

            // The value is {airline: number}; one row is added per entry, after any rows already
            // present.
            if (value != null && !value.isEmpty()) {
                JSONObject jsonObject = new JSONObject(value);
                Iterator<String> mKeys = jsonObject.keys();
                while (mKeys.hasNext()) {
                    View mRowView = createFrequentFlyerView(mFrequentLayout,
                            inflater);
                    String key = mKeys.next();
                    String mValue = jsonObject.getString(key);
                    TextInputEditText mAirline = (TextInputEditText) mRowView
                            .findViewById(R.id.edit_airline);
                    TextInputEditText mNumber = (TextInputEditText) mRowView
                            .findViewById(R.id.edit_number);

                    mAirline.setText(key);
                    mNumber.setText(mValue);

                }
            }
            // A list with no rows gets one empty row so the user has somewhere to type.
            if (mFrequentLayout.getChildCount() == 0) {
                createFrequentFlyerView(mFrequentLayout, inflater);
            }
        }
    }

    @Override
    public void onTagUpdated(String s, int i, String tag) {

    }

    /**
     * Clears a GSTIN field's dependents when its text is deleted. For each field in gstinDepMap, a
     * watcher checks every change: when the text shrinks starting at index 0 or at index 14, the
     * fetch button is reset and each listed dependent is cleared with FieldAction.CLEAR. Only
     * text-type sources with a fetch button are watched.
     */
    public void bindFieldWatchers() {
        if (getView() != null) {
            LinearLayout container = (LinearLayout) getView().findViewById(R.id.ll_parent);
            int childCount = container.getChildCount();
            int i = 0;
            while (i < childCount) {
                try {
                    View childView = container.getChildAt(i);
                    ExtraFieldModel model = (ExtraFieldModel) childView.getTag();

                    if (gstinDepMap.containsKey(model.getFieldId())) {
                        String type = model.getNameType();
                        final ArrayList<String> dependentFields = gstinDepMap.get(model.getFieldId());

                        if (type.equalsIgnoreCase("text")) {
                            TextInputEditText editText = (TextInputEditText) childView.findViewById(R.id.edit_text);
                            final CircularProgressButton gstFetchButton = (CircularProgressButton) childView.findViewById(R.id.button_fetch_gstin);

                            editText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    Log.e("type", "start : " + start + " before : " + before + " count : " + count);

                                    // Clear the dependent fields when the GSTIN is being erased
                                    for (String dep : dependentFields) {
                                        // before > count means characters were removed. Example:
                                        // deleting the last character of 15-character text starts
                                        // at 14, and selecting everything and deleting it starts
                                        // at 0.
                                        if ((before > count && start == 14) || (before > count && start == 0)) {
                                            try {
                                                gstFetchButton.revertAnimation();
                                                applyFieldAction(dep, "", FieldAction.CLEAR);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                }
                i++;
            }
        }
    }

    /**
     * True when the form has at least one child; call only after the view exists.
     */
    public boolean hasFields() {
        LinearLayout l = getView().findViewById(R.id.ll_parent);
        return l.getChildCount() > 0;
    }

    /**
     * Opens a date picker for the input with viewId, starting at the current yyyy-MM-dd text when
     * it parses and with no range limits (0 for min and max).
     */
    public void showDatePicker(int viewId, String d) {

        long min = 0;
        long max = 0;
        long initial = 0;
        if (d != null && !d.isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                initial = sdf.parse(d).getTime();
            } catch (ParseException e) {
                initial = 0;
            }
        }
        DatePickerFragment datePicker = DatePickerFragment.newInstance(viewId, min, max, initial);
        datePicker.attachFragment(this);
        datePicker.show(getActivity().getFragmentManager(), "datePicker");
    }

    /**
     * Opens a date picker for a date field, limited by its field type: past_date caps the range at
     * the end of today, future_date starts it at the start of today, and other types are
     * unlimited.
     */
    public void showDatePickerFor(ExtraFieldModel model, String d) {

        int viewId = Integer.valueOf(model.getFieldId());
        long min = 0;
        long max = 0;
        long initial = 0;
        if (d != null && !d.isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                initial = sdf.parse(d).getTime();
            } catch (ParseException e) {
                initial = 0;
            }
        }
        String fieldType = model.getFieldType();
        if (fieldType != null && !fieldType.isEmpty()) {
            if (fieldType.equals("past_date")) {
                max = CommonUtils.endOfTodayMillis();
            } else if (fieldType.equals("future_date")) {
                min = CommonUtils.startOfTodayMillis();
            }
        }
        DatePickerFragment datePicker = DatePickerFragment.newInstance(viewId, min, max, initial);
        datePicker.attachFragment(this);
        datePicker.show(getActivity().getFragmentManager(), "datePicker");
    }


    /**
     * Opens the range picker for one end of a date_range, pos 0 for 'from' and 1 for 'to'. For
     * 'to', the 'from' text parsed as yyyy-MM-dd is passed as the picker's minimum.
     */
    public void showFieldDatePicker(int modelId, int viewId, final int pos) {
        LinearLayout container = (LinearLayout) getView().findViewById(R.id.ll_parent);

        long minDate = 0;
        if (pos == 1) {
            TextInputEditText editText = (TextInputEditText) container.findViewById(modelId);
            String date = editText.getText().toString();
            minDate = CommonUtils.parseDateToMillisSafe(date, "yyyy-MM-dd");
        }
        RangeDatePickerFragment datePicker = RangeDatePickerFragment.newInstance(modelId, viewId, pos, minDate, 0);
        datePicker.attachFragment(this);
        datePicker.show(getActivity().getFragmentManager(), "datePicker");
    }

    /**
     * Shows a time picker and sets the chosen time in the corresponding edit text.
     *
     * @param viewId  id of the target view
     * @param timeStr initial time in "hh:mm a" format
     */
    public void showTimePicker(int viewId, String timeStr) {

        // The start time is parsed as "hh:mm a" into milliseconds on the first day of the epoch in
        // the default time zone; empty or unparsable text starts at 0.
        long initial = 0;
        if (timeStr != null && !timeStr.isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            try {
                initial = sdf.parse(timeStr).getTime();
            } catch (ParseException e) {
                initial = 0;
            }
        }
        TimePickerFragment timePickerFragment = new TimePickerFragment(viewId, initial);
        timePickerFragment.setListener(this);
        timePickerFragment.show(getActivity().getFragmentManager(), "timePicker");
    }


    /**
     * Writes a lookup result into a field's two inputs unless it starts with "{", then refreshes
     * the field's dependents with it as a real change.
     */
    public void setFieldText(String result, TextInputEditText et, TextInputEditText etInput, ExtraFieldModel model) {
        if (!result.startsWith("{")) {
            et.setText(result);
            etInput.setText(result);
        }

        applyDependentValue(model.getFieldId(), result, "extraField");
    }

    /**
     * Stores a value for native_key operands in calculateFieldValue; unlike the four-argument
     * overload it touches no view.
     */
    public void setFieldValue(String key, String value) {
        extraValues.put(key, value);
    }

    /**
     * On create forms the watchers are attached and the expression evaluated early, 300 ms after
     * the activity is ready.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (createCall) {
            scheduleRefresh(300);
        }
    }


    /**
     * Routes results by request code: 2 adds an attachment, 901 sets a dropdown, 905 sets
     * multi-select items, 907 sets a text area, 906 applies a container record and 908 sets a
     * frequent flyer airline. Each finds its target through the id carried in the result. When the
     * target is not in the layout yet, the 2, 901, 905 and 906 paths try once more after 1500 ms.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("file")) {
                    final String url = data.getStringExtra("file");
                    // field_id comes back from the cropper as the adapter's add tile sent it; 0
                    // means it was absent.
                    final int id = data.getIntExtra("field_id", 0);
                    try {
                        LinearLayout layout = (LinearLayout) ((LinearLayout) getView().findViewById(R.id.ll_parent)).findViewById(id);
                        if (layout != null) {
                            RecyclerView recyclerView = layout.findViewById(R.id.recycler_bills);
                            ExtraFieldModel.Attachments attachments = ((ExtraFieldModel) layout.getTag()).getAttachments();
                            BillModel billModel = new BillModel();
                            billModel.setUrl(url);
                            attachments.getmBills().add(billModel);
                            // The upload count rises by one, so the add tile's limit check counts
                            // the new bill.
                            attachments.setUploadNumber(attachments.getUploadNumber() + 1);
                            recyclerView.getAdapter().notifyDataSetChanged();

                            TextView tvDelete = layout.findViewById(R.id.text);
                            // The label goes back to the normal style in case a missing-attachment
                            // warning was showing.
                            tvDelete.setTextAppearance(getActivity(), R.style.MelrodexSmallText);
                        } else {

                            new android.os.Handler().postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        LinearLayout layout = (LinearLayout) ((LinearLayout) getView().findViewById(R.id.ll_parent)).findViewById(id);
                                        RecyclerView recyclerView = layout.findViewById(R.id.recycler_bills);
                                        ExtraFieldModel.Attachments attachments = ((ExtraFieldModel) layout.getTag()).getAttachments();
                                        BillModel billModel = new BillModel();
                                        billModel.setUrl(url);
                                        attachments.getmBills().add(billModel);
                                        attachments.setUploadNumber(attachments.getUploadNumber() + 1);
                                        recyclerView.getAdapter().notifyDataSetChanged();

                                        TextView tvDelete = layout.findViewById(R.id.text);
                                        tvDelete.setTextAppearance(getActivity(), R.style.MelrodexSmallText);
                                    } catch (Exception e) {
                                    }
                                }
                            }, 1500);
                        }

                    } catch (Exception e) {
                        AppLogger.getInstance(getActivity()).logMessage(CommonUtils.getExceptionStackTrace(e), AppLogger.LogLevel.ERROR, ExtraFieldsFragment.class.getName() + "-" + getActivity().getLocalClassName());
                        CommonUtils.logCrashlyticsException(e);
                    }
                }
            }
        } else if (requestCode == 901) {
            AppLogger.getInstance(getContext()).logWithContext("called: efm -->\nreqCode=" + requestCode + ",res_code=" + resultCode, AppLogger.LogLevel.INFO, getContext());
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The picker returns the chosen item, the dropdown's id and the item's
                    // position.
                    final String item = data.getStringExtra("item");
                    final int id = data.getIntExtra("id", 0);
                    final int position = data.getIntExtra("position", 0);
                    boolean ismandate = data.getBooleanExtra("ismandate", false);
                    if (getView() == null) {
                        return;
                    }
                    LinearLayout llParent = (LinearLayout) getView().findViewById(R.id.ll_parent);
                    if (id != 0) {
                        try {
                            RelativeLayout rlChild = (RelativeLayout) llParent.findViewById(id);
                            TextInputLayout textInputLayout = rlChild.findViewById(R.id.til);

                            ImageView imageView = rlChild.findViewById(R.id.clearSelectedValue_imageview);
                            if (textInputLayout != null) {
                                final ExtraFieldModel fieldModel = (ExtraFieldModel) rlChild.getTag();
                                TextInputEditText editText = textInputLayout.findViewById(R.id.edit_value);
                                editText.setText(item);
                                editText.setTag(position);

                                // The clear icon follows the mandatory flag that the picker
                                // returns.
                                if (item.length() > 0 && !ismandate) {
                                    //Show the clear button....
                                    imageView.setVisibility(View.VISIBLE);

                                } else {

                                    //Hide the clear button....
                                    imageView.setVisibility(View.GONE);
                                }

                                // The choice is a real change: dependents reset, and the listener
                                // hears of it.
                                applyDependentValue(fieldModel.getFieldId(), item, "extraField");
                                listener.onFieldValueChanged(item, fieldModel.getFieldId(), fragmentTag);

                            } else {
                                // The delayed attempt looks the view up as a TextInputLayout and
                                // leaves the clear icon as it is.
                                new android.os.Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        LinearLayout llParent = (LinearLayout) getView().findViewById(R.id.ll_parent);
                                        if (id != 0) {
                                            try {
                                                TextInputLayout textInputLayout = llParent.findViewById(id);
                                                final ExtraFieldModel fieldModel = (ExtraFieldModel) textInputLayout.getTag();
                                                TextInputEditText editText = textInputLayout.findViewById(R.id.edit_value);
                                                editText.setText(item);
                                                editText.setTag(position);

                                                applyDependentValue(fieldModel.getFieldId(), item, "extraField");
                                                listener.onFieldValueChanged(item, fieldModel.getFieldId(), fragmentTag);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }, 1500);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } else if (requestCode == 905) {
            //MultiSelectDropDown...
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    final int id = data.getIntExtra("id", 0);
                    // The returned list replaces the input's items, so its checked flags become
                    // the selection.
                    ArrayList<MultiSelectModel> aList = data.getParcelableArrayListExtra("list");
                    final LinearLayout llParent = (LinearLayout) getView().findViewById(R.id.ll_parent);
                    if (id != 0) {
                        try {
                            final View rlChild = llParent.findViewById(id);
                            if (rlChild != null) {
                                final ExtraFieldModel fieldModel = (ExtraFieldModel) rlChild.getTag();

                                MultiSelectEditText multiSelectEditText = rlChild.findViewById(R.id.edit_value);

                                int count = 0;
                                for (int j = 0; j < aList.size(); j++) {
                                    MultiSelectModel multiSelectModel = (MultiSelectModel) aList.get(j);
                                    if (multiSelectModel.isChecked())
                                        count++;
                                }
                                multiSelectEditText.setItems(aList);
                                multiSelectEditText.setText(count + " of " + aList.size() + " selected");

                                onItemsSelected(fieldModel.getFieldId(), aList);

                            } else {

                                // The delayed attempt repeats the same steps once the view may
                                // exist.
                                new android.os.Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        View rlChild = llParent.findViewById(id);
                                        final ExtraFieldModel fieldModel = (ExtraFieldModel) rlChild.getTag();
                                        MultiSelectEditText multiSelectEditText = rlChild.findViewById(R.id.edit_value);

                                        int count = 0;
                                        for (int j = 0; j < aList.size(); j++) {
                                            MultiSelectModel multiSelectModel = (MultiSelectModel) aList.get(j);
                                            if (multiSelectModel.isChecked())
                                                count++;
                                        }
                                        multiSelectEditText.setItems(aList);
                                        multiSelectEditText.setText(count + " of " + aList.size() + " selected");

                                        onItemsSelected(fieldModel.getFieldId(), aList);
                                    }
                                }, 1500);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } else if (requestCode == 907) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {

                    final int id = data.getIntExtra("id", 0);
                    // The edited text arrives as "value"; it is rendered as HTML and its raw form
                    // is kept in the tag for submission.
                    final String string = data.getStringExtra("value");

                    final LinearLayout llParent = (LinearLayout) getView().findViewById(R.id.ll_parent);
                    if (id != 0) {
                        try {
                            final LinearLayout rlChild = llParent.findViewById(id);

                            final ExtraFieldModel fieldModel = (ExtraFieldModel) rlChild.getTag();

                            TextView textView = rlChild.findViewById(R.id.edit_text);

                            if (string != null) {
                                HtmlTextUtils.setHtmlText(textView, string);
                            }

                            textView.setTag(string);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } else if (requestCode == 906) {
            if (data == null || resultCode != Activity.RESULT_OK) {
                return;
            }
            // The picked container record supplies the key and the values. The field is marked
            // selected (tag 0) and keyed by the record; alias values fill the field itself, and
            // values with a destination id fill those fields through setFieldValue.
            ContainerItemModel containerItemModels = data.getParcelableExtra("data");
            String id = data.getStringExtra("id");
            LinearLayout llParent = (LinearLayout) getView().findViewById(R.id.ll_parent);
            final TextInputLayout textInputLayout = llParent.findViewById(Integer.parseInt(id));
            if (textInputLayout != null) {
                final ExtraFieldModel fieldModel = (ExtraFieldModel) textInputLayout.getTag();
                TextInputEditText editText = textInputLayout.findViewById(R.id.edit_value);
                editText.setTag(0);
                fieldModel.setKey(containerItemModels.getRctId());
                if (containerItemModels != null && containerItemModels.getValues() != null) {
                    for (ContainerItemsValuesModel itemsValuesModel : containerItemModels.getValues()) {
                        if (itemsValuesModel.isAlias()) {
                            setFieldValue(id, itemsValuesModel.getValue(), id, containerItemModels.getRctId());
                        }

                        if (itemsValuesModel.getDestId() != null) {
                            setFieldValue(itemsValuesModel.getDestId(), itemsValuesModel.getValue(), null, containerItemModels.getRctId());
                        }
                    }
                }
            } else {
                final LinearLayout llfinalParent = llParent;
                new android.os.Handler().postDelayed(new Runnable() {
                    public void run() {
                        TextInputLayout textInputLayout = llfinalParent.findViewById(Integer.parseInt(id));
                        final ExtraFieldModel fieldModel = (ExtraFieldModel) textInputLayout.getTag();
                        TextInputEditText editText = textInputLayout.findViewById(R.id.edit_value);
                        editText.setTag(0);
                        fieldModel.setKey(containerItemModels.getRctId());
                        if (containerItemModels != null && containerItemModels.getValues() != null) {
                            for (ContainerItemsValuesModel itemsValuesModel : containerItemModels.getValues()) {
                                if (itemsValuesModel.isAlias()) {
                                    setFieldValue(id, itemsValuesModel.getValue(), id, containerItemModels.getRctId());
                                }

                                if (itemsValuesModel.getDestId() != null) {
                                    setFieldValue(itemsValuesModel.getDestId(), itemsValuesModel.getValue(), null, containerItemModels.getRctId());
                                }
                            }
                        }
                    }
                }, 1500);
            }
        } else if (requestCode == 908) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    final int id = data.getIntExtra("id", 0);
                    AirLineModel airLineModel = data.getParcelableExtra("airline");

                    final LinearLayout fieldModelLinearLayout = getView().findViewById(R.id.ll_freq_flyer);

                    // An airline already in the list is refused with a toast; otherwise the row
                    // whose tag equals the returned id gets the name.
                    if(containsAirlineValue(fieldModelLinearLayout, airLineModel.getName())) {
                        UiUtils.showToast(getContext(), "Already added " + airLineModel.getName());
                    } else {
                        LinearLayout airlineLayout = fieldModelLinearLayout.findViewWithTag(id);
                        TextInputEditText et_airline = airlineLayout.findViewById(R.id.edit_airline);
                        et_airline.setText(airLineModel.getName());
                    }
                }
            }
        }
    }

    /**
     * Picks up each callback interface the host activity implements; the ones it does not
     * implement stay null and are skipped where checked.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DependentFieldListener) {
            listener = (DependentFieldListener) context;
        }
        if (context instanceof EditableListener) {
            editableListener = (EditableListener) context;
        }
        if (context instanceof ExpressionCallback) {
            callback = (ExpressionCallback) context;
        }
        if (context instanceof DependencyListener) {
            dependencyListener = (DependencyListener) context;
        }
        if (context instanceof FieldCallback) {
            fieldValueSetter = (FieldCallback) context;
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Reads the arguments written by the factories; absent keys leave the defaults in
            // place.
            if (getArguments() != null) {
                extraFieldsJson = getArguments().getString("fields");
                if (getArguments().containsKey("editable")) {
                    editable = getArguments().getBoolean("editable");
                }
                if (getArguments().containsKey("fieldsList")) {
                    extraFields = getArguments().getParcelableArrayList("fieldsList");
                }
                if (getArguments().containsKey("createCall")) {
                    createCall = getArguments().getBoolean("createCall");
                }
                if (getArguments().containsKey("tag")) {
                    fragmentTag = getArguments().getString("tag");
                    // The JEXL engine exists only when a tag was passed, and only the
                    // four-argument factory passes one.
                    jexlEngine = new JexlEngine();
                }
                getArguments().getInt("theme", 0);
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Maps a GSTIN field id to the ids of the fields that bindFieldWatchers clears when the GSTIN
     * text is deleted.
     */
    HashMap<String, ArrayList<String>> gstinDepMap;

    /**
     * Inflates the form and adds a view for each field from the "fieldsList" models, or else from
     * the raw "fields" definitions. It then builds the three dependency maps and tells the
     * EditableListener whether any field is visible. Watchers are not attached here;
     * scheduleRefresh, run later by the loaders or by onActivityCreated, attaches them once the
     * children are in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_extra_fields, container, false);

        LinearLayout parentLayout = (LinearLayout) view.findViewById(R.id.ll_parent);
        // FILL_PARENT has the same value as MATCH_PARENT; each field spans the full width with the
        // form-field top margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, (int) getActivity().getResources().getDimension(R.dimen.margin_form_fields), 0, 0);
        boolean flag = false;

        try {
            if (null != extraFields) {
                // The local is a copy of the field's list, so clearing it below leaves
                // this.extraFields intact.
                final ArrayList<ExtraFieldModel> extraFields = new ArrayList<>(this.extraFields);
                for (ExtraFieldModel model : extraFields) {
                    View extraView = createFieldView(model);
                    if (null != extraView) {
                        extraView.setLayoutParams(params);
                        parentLayout.addView(extraView);
                    }

                    if (null != model) {
                        // The flag turns true as soon as any model is not hidden.
                        if (!model.isHidden())
                            flag = true;
                    }
                }

                concatDepMap = ExtraFieldModel.getConcatDepMap(extraFields);
                expressionDepMap = ExtraFieldModel.getExpressionDepMap(extraFields);
                gstinDepMap = ExtraFieldModel.getGSTINDependentMap(extraFields);
                // Clears the local copy only.
                extraFields.clear();
            } else {
                try {
                    if (null != extraFieldsJson) {
                        final ArrayList<ExtraFieldModel> extraFields = ExtraFieldModel.getExtraFieldsList(this.extraFieldsJson);
                        for (ExtraFieldModel model : extraFields) {
                            View extraView = createFieldView(model);
                            if (null != extraView) {
                                extraView.setLayoutParams(params);
                                parentLayout.addView(extraView);
                            }

                            if (!model.isHidden())
                                flag = true;
                        }

                            concatDepMap = ExtraFieldModel.getConcatDepMap(extraFields);
                            expressionDepMap = ExtraFieldModel.getExpressionDepMap(extraFields);
                            gstinDepMap = ExtraFieldModel.getGSTINDependentMap(extraFields);
                            extraFields.clear();
                        this.extraFieldsJson = null;
                    }

                    extraFieldsJson = null;
                } catch (Exception e) {

                }
            }

            if (editableListener != null) {
                editableListener.onEditableChanged(flag);
            }

        } catch (Exception e) {
            AppLogger.getInstance(getActivity()).log(CommonUtils.getExceptionStackTrace(e), AppLogger.LogLevel.ERROR, ExtraFieldsFragment.class.getName() + "-" + getActivity().getLocalClassName());
            CommonUtils.logCrashlyticsException(e);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(ExtraFieldsFragment.class.getSimpleName());
    }

    /**
     * Clears the static instance only if it still points at this fragment, so a newer instance
     * made by a factory is kept.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onRecordSelected(String date, int fromId, int toId, int id) {
        // The picked date arrives as dd/MM/yyyy and is written back as yyyy-MM-dd. The existing
        // text in `toId` is parsed in that same output format.
        SimpleDateFormat inFormat = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = "";

        Date selectedDate = null;

        LinearLayout parentLayout = (LinearLayout) getView().findViewById(R.id.ll_parent);
        TextInputEditText fromField = (TextInputEditText) parentLayout.findViewById(fromId);
        TextInputEditText toField = (TextInputEditText) parentLayout.findViewById(toId);

        Date tripDate = null;
        Date date1 = null;
        String tripDateValue = null;

        if (id == 0) {
            tripDateValue = toField.getText().toString();
        }

        // If `date` fails to parse, formattedDate stays empty and the target field is blanked. tripDate is
        // then also null, so date1.after is never reached with a null date1.
        try {
            date1 = inFormat.parse(date);
            formattedDate = outFormat.format(date1);
            if (null != tripDateValue && !tripDateValue.isEmpty()) {
                tripDate = outFormat.parse(tripDateValue);
            }
        } catch (ParseException e) {

        }

        // When id is 0, the picked date fills `fromId`. `toId` is overwritten only when it already
        // holds an earlier date, which keeps it from falling before `fromId`. Any other id fills
        // only `toId`.
        if (id == 0) {
            fromField.setText(formattedDate);
            if (null != tripDate && date1.after(tripDate)) {
                toField.setText(formattedDate);
            }

        } else {
            toField.setText(formattedDate);
        }
    }

    /**
     * Handles replies from the IFSC lookup (action 94) and the GSTIN fetch (action 501). For 94, a
     * success writes the bank and branch names into the labels of contentView, and a failure shows
     * the message in a snackbar there. For 501 the detail carries the GSTIN field id; the input is
     * re-enabled, and on success each key of the response is a field id whose value is bound here,
     * or passed to FieldCallback when no such view exists.
     */
    @Override
    public void onItemChanged(Object record, int action) {
        ApiResponse result = (ApiResponse) record;
        if (action == 94) {
            if (result.getStatusCode() == 200) {
                try {
                    String bankString = "";
                    String branchString = "";
                    TextView bankName = contentView.findViewById(R.id.text_bank);
                    TextView branchName = contentView.findViewById(R.id.text_branch);

                    // The reply body has a "bank" object whose bank_name and branch_name are shown
                    // after their labels.
                    JSONObject object = (new JSONObject(result.getResponseBody())).getJSONObject("bank");
                    bankString = bankString.concat(getString(R.string.label_bank_name) + " : " + object.getString("bank_name"));
                    branchString = branchString.concat(getString(R.string.label_branch_name) + " : " + object.getString("branch_name"));

                    bankName.setText(bankString);
                    branchName.setText(branchString);
                } catch (JSONException e) {

                }
            } else {
                if (getActivity() != null) {
                    ((EverythingDotMe) getActivity()).showSnackbar(contentView, result.getMessage(), Snackbar.LENGTH_LONG);
                }
            }
        } else if (action == 501) {

            String extraFieldId = result.getDetail();
            LinearLayout p = (LinearLayout) getView().findViewById(R.id.ll_parent);

            // The GSTIN field container is a LinearLayout registered under its field id.
            LinearLayout fieldLayout = (LinearLayout) p.findViewById(Integer.valueOf(extraFieldId));
            CircularProgressButton fetchButton = (CircularProgressButton) fieldLayout.findViewById(R.id.button_fetch_gstin);
            TextInputEditText gstinInput = (TextInputEditText) fieldLayout.findViewById(R.id.edit_text);

            gstinInput.setEnabled(true);
            if (result.getStatusCode() == 200) {
                try {
                    fetchButton.doneLoadingAnimation(getResources().getColor(R.color.approve_green), BitmapFactory.decodeResource(getResources(), R.drawable.ic_done_white_24dp));
                    JSONObject jsonResult = new JSONObject(result.getResponseBody());
                    Iterator<String> keys = jsonResult.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = jsonResult.getString(key);
                        // Response keys must be numeric field ids; a non-numeric key throws, and
                        // the catch below ends the loop.
                        int field_id = Integer.valueOf(key);
                        View extraView = p.findViewById(field_id);
                        if (extraView != null) {
                            bindFieldValue(extraView, key, value);
                        } else if (fieldValueSetter != null) {
                            fieldValueSetter.onFieldSelected(field_id, value, fragmentTag);
                        }
                    }
                } catch (Exception e) {
                    AppLogger.getInstance(getActivity()).log(CommonUtils.getExceptionStackTrace(e), AppLogger.LogLevel.ERROR, ExtraFieldsFragment.class.getName() + "-" + getActivity().getLocalClassName());
                    CommonUtils.logCrashlyticsException(e);
                }
            } else {
                fetchButton.revertAnimation();
                UiUtils.showToast(getContext(), result.getMessage());
            }
        }
    }

    public interface FieldChangeListener {
        void applyExpression(JexlContext jexlContext, String fieldId, String fieldKey, String valueToEvaluate);

        void onFieldChanged(String key, String value);

        void onChoicesLoaded(final HashMap<String, ArrayList<String>> depKeyMap, String fragmentTag);

        void onChoicesUpdated(final HashMap<String, ArrayList<String>> depKeyMap, final String actionKey);

        void evaluateExpression(JexlContext jexlContext, String fieldId, String fieldKey);
    }

    /**
     * Shows a file field's attachments, with the add tile at position 0 and an image at every
     * later position. It holds the list returned by getmBills and writes it back with setmBills
     * after a deletion, and collectFieldValues reads that list.
     */
    public class BillImageAdapter extends RecyclerView.Adapter<BillImageAdapter.BaseViewHolder> {
        ArrayList<BillModel> bills;
        ExtraFieldModel extraField;
        ExtraFieldModel.Attachments attachments;
        private Fragment fragment;

        public BillImageAdapter(Fragment fragment, ExtraFieldModel extraField) {
            this.fragment = fragment;
            this.extraField = extraField;
            this.attachments = this.extraField.getAttachments();
            this.bills = attachments.getmBills();
        }

        private EverythingDotMe getEverythingActivity() {
            return (EverythingDotMe) fragment.getActivity();
        }

        @Override
        public int getItemCount() {
            return bills.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            if (holder instanceof ImageViewHolder) {
                ImageViewHolder pendingHolder = (ImageViewHolder) holder;
                String url = bills.get(position).getUrl();
                // The delete icon follows `editable` at bind time, which is why setFieldsEnabled
                // re-binds.
                pendingHolder.deleteImage.setVisibility(editable ? View.VISIBLE : View.GONE);
                getEverythingActivity().loadImageWithOptions(url, pendingHolder.galleryImage, 80, 80,
                        R.drawable.ic_add_a_photo_white_24dp);
            } else if (holder instanceof AddImageViewHolder) {
                AddImageViewHolder imageHolder = (AddImageViewHolder) holder;
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder;
            if (viewType == 1) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_image, parent, false);
                holder = new ImageViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_add_image, parent, false);
                holder = new AddImageViewHolder(v);
            }
            return holder;
        }

        public class BaseViewHolder extends RecyclerView.ViewHolder {

            public BaseViewHolder(View itemView) {
                super(itemView);
            }
        }

        public class ImageViewHolder extends BaseViewHolder implements View.OnClickListener {
            ImageView galleryImage;
            ImageView deleteImage;

            public ImageViewHolder(View itemView) {
                super(itemView);
                galleryImage = (ImageView) itemView.findViewById(R.id.gallery_image);
                deleteImage = (ImageView) itemView.findViewById(R.id.image_delete);
                galleryImage.setOnClickListener(this);
                deleteImage.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                if (viewId == R.id.gallery_image) {
                    String url = bills.get(getLayoutPosition()).getUrl();
                    if (url != null && !url.isEmpty()) {
                        // URLs ending in "pdf" open in a PDF viewer; anything else opens
                        // ImageActivity with a shared-element transition.
                        if (url.endsWith("pdf")) {
                            PdfOpener.openPdf(getEverythingActivity(), url);
                        } else {
                            String transitionName = getEverythingActivity().getString(R.string.transition_expense_bill);
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getEverythingActivity(), v, transitionName);
                            Intent intent = new Intent(getEverythingActivity(), ImageActivity.class);
                            intent.putExtra("url", url);
                            ContextCompat.startActivity(getEverythingActivity(), intent, options.toBundle());
                        }
                    }
                } else if (viewId == R.id.image_delete) {
                    // Deleting removes the bill, lowers the upload count and records the bill in
                    // the delete list. Only bills already synced are marked deleted, so
                    // collectFieldValues reports their ids and leaves out bills that were not
                    // synced.
                    BillModel model = bills.get(getLayoutPosition());
                    bills.remove(getLayoutPosition());
                    attachments.setmBills(bills);
                    attachments.setUploadNumber(attachments.getUploadNumber() - 1);
                    notifyDataSetChanged();
                    if (model.isSync())
                        model.setDelete(true);
                    ArrayList<BillModel> deleteBills = attachments.getmDeleteBills() != null ? attachments.getmDeleteBills() : new ArrayList<BillModel>();
                    deleteBills.add(model);
                    attachments.setmDeleteBills(deleteBills);
                }
            }
        }

        public class AddImageViewHolder extends BaseViewHolder implements View.OnClickListener {
            ImageView galleryImage;

            public AddImageViewHolder(View itemView) {
                super(itemView);
                galleryImage = (ImageView) itemView.findViewById(R.id.gallery_image);
                galleryImage.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Adding needs an editable field that is not hidden and fewer uploads than the
                // limit. The cropper result comes back to the fragment's onActivityResult with
                // request code 2 and the field id.
                if (editable && !extraField.isHidden()) {
                    if (attachments.getUploadNumber() < attachments.getUPLOAD_LIMIT()) {
                        Intent imageCropperIntent = new Intent(getEverythingActivity(), ImageCropperActivity.class);
                        imageCropperIntent.putExtra("type", "image_bill");
                        // The "id" extra is made unique by the current time.
                        imageCropperIntent.putExtra("id", "request" + CommonUtils.nowMillis());
                        imageCropperIntent.putExtra("field_id", Integer.valueOf(extraField.getFieldId()));
                        fragment.startActivityForResult(imageCropperIntent, 2);
                    } else {
                        getEverythingActivity()
                                .setSearchText("only " + attachments.getUPLOAD_LIMIT() + " bills are allowed to upload.");
                    }
                } else {
                    getEverythingActivity()
                            .setSearchText("you're not allowed to edit.");
                }
            }
        }
    }}
