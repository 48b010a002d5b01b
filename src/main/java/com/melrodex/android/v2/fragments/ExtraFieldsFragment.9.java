package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.models.AirLineModel;
import com.melrodex.models.BillModel;
import com.melrodex.models.ContainerItemModel;
import com.melrodex.models.ContainerItemsValuesModel;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.MultiSelectModel;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.MultiSelectDropDown;
import com.melrodex.utils.MultiSelectEditText;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.callbacks.RecordListener;
import app.callbacks.TagListener;

import app.common.base.logging.AppLogger;

import lib.text.html.HtmlTextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;

/**
 *         Adds extra fields to the page
 */
public class ExtraFieldsFragment extends Fragment implements TagListener,
        RecordListener, MultiSelectDropDown.DropDownSelectionListener, ItemChangeListener {
    String extraFieldsJson;
    DependentFieldListener listener;
    ArrayList<ExtraFieldModel> extraFields;
    private boolean editable = true, createCall = false;
    private HashMap<String, String> extraValues = new HashMap<>();
    String fragmentTag;
    JexlEngine jexlEngine;
    EditableListener editableListener;
    ExpressionCallback callback;
    DependencyListener dependencyListener;
    // Dependency maps keyed by field id
    HashMap<String, ArrayList<String>> gstinDepMap, concatDepMap;
    FieldCallback fieldValueSetter;

    @Override
    public void onTagUpdated(String s, int i, String tag) {

    }

    /**
     * Attaches a watcher to each text field listed in gstinDepMap so that deleting its value
     * clears the fields that depend on it. Each child's tag must be an ExtraFieldModel. Errors are
     * caught per child, so one bad row does not stop the loop over the remaining rows.
     */
    public void bindFieldWatchers() {
        if (getView() != null) {
            LinearLayout container = (LinearLayout) getView().findViewById(R.id.ll_parent);
            int childCount = container.getChildCount();
            int i = 0;
            // childCount is read once before the loop. Rows added while the loop runs are not
            // visited.
            while (i < childCount) {
                try {
                    View childView = container.getChildAt(i);
                    ExtraFieldModel model = (ExtraFieldModel) childView.getTag();

                    if (gstinDepMap.containsKey(model.getFieldId())) {
                        String type = model.getNameType();
                        final ArrayList<String> dependentFields = gstinDepMap.get(model.getFieldId());

                        // Only "text" fields get a watcher. Other types listed in gstinDepMap are
                        // skipped.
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
                                        // This fires only on a deletion (before > count) that
                                        // starts at index 14 or at index 0. Deleting the last
                                        // character of a 15-character value gives start=14,
                                        // before=1, count=0, so the dependents are cleared.
                                        // Selecting everything and deleting gives start=0,
                                        // before=15, count=0, which also clears. Deleting a
                                        // character at index 5 clears nothing.
                                        if ((before > count && start == 14) || (before > count && start == 0)) {
                                            try {
                                                gstFetchButton.q();
                                                // The clear is applied once per dependent field id.
                                                // A failure on one field is caught, so the other
                                                // dependents are still cleared.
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
     * This needs the view to exist. Calling it before onCreateView or after onDestroyView throws a
     * NullPointerException.
     */
    public boolean hasFields() {
        LinearLayout l = getView().findViewById(R.id.ll_parent);
        return l.getChildCount() > 0;
    }

    public void showDatePicker(int viewId, String d) {

        // Bounds stay 0 here. Unlike showDatePickerFor, no limit is taken from the field type.
        long min = 0;
        long max = 0;
        long initial = 0;
        // A null, empty or unparsable date, or one not in "yyyy-MM-dd", leaves initial at 0. The
        // parsed value is local midnight of that day.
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

    public void showDatePickerFor(ExtraFieldModel model, String d) {

        // The field id must be a numeric string. Anything else throws NumberFormatException out of
        // this method.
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
        // A "past_date" field caps the picker at the end of today. A "future_date" field starts it
        // at the start of today. Any other type leaves both bounds at 0.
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


    public void showFieldDatePicker(int modelId, int viewId, final int pos) {
        LinearLayout container = (LinearLayout) getView().findViewById(R.id.ll_parent);

        long minDate = 0;
        // For pos 1, the lower bound comes from the date already typed in the view with modelId.
        // That value is expected in "yyyy-MM-dd". Other positions leave minDate at 0.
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

        long initial = 0;
        if (timeStr != null && !timeStr.isEmpty()) {
            // "hh:mm a" is a 12-hour clock with an AM/PM marker. The parsed millis carry only the
            // time of day, placed on the epoch date in the local time zone.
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


    public void setFieldText(String result, TextInputEditText et, TextInputEditText etInput, ExtraFieldModel model) {
        // A result starting with "{" is not written to either edit text. It is still passed on to
        // the dependent fields below.
        if (!result.startsWith("{")) {
            et.setText(result);
            etInput.setText(result);
        }

        applyDependentValue(model.getFieldId(), result, "extraField");
    }

    public void cacheValue(String key, String value) {
        // A later value for the same key overwrites the earlier one.
        extraValues.put(key, value);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A refresh is scheduled only when the arguments set "createCall".
        if (createCall) {
            scheduleRefresh(300);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of an attachment upload. It carries the file URL in "file" and the target row id
        // in "field_id". The row's tag must be an ExtraFieldModel whose attachments back the row's
        // RecyclerView.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("file")) {
                    final String url = data.getStringExtra("file");
                    final int id = data.getIntExtra("field_id", 0);
                    try {
                        LinearLayout layout = (LinearLayout) ((LinearLayout) getView().findViewById(R.id.ll_parent)).findViewById(id);
                        if (layout != null) {
                            RecyclerView recyclerView = layout.findViewById(R.id.recycler_bills);
                            ExtraFieldModel.Attachments attachments = ((ExtraFieldModel) layout.getTag()).getAttachments();
                            BillModel billModel = new BillModel();
                            billModel.setUrl(url);
                            attachments.getmBills().add(billModel);
                            // The upload counter is incremented together with the list add, so it
                            // stays equal to the number of bills added through this path.
                            attachments.setUploadNumber(attachments.getUploadNumber() + 1);
                            recyclerView.getAdapter().notifyDataSetChanged();

                            TextView tvDelete = layout.findViewById(R.id.text);
                            tvDelete.setTextAppearance(getActivity(), R.style.MelrodexSmallText);
                        } else {

                            // If the row is not in the layout yet, one retry runs after 1500 ms. A
                            // second failure is silently ignored.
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
                            // On this path the id points to a RelativeLayout that holds the
                            // TextInputLayout R.id.til. The chosen position is kept as the edit
                            // text's tag.
                            RelativeLayout rlChild = (RelativeLayout) llParent.findViewById(id);
                            TextInputLayout textInputLayout = rlChild.findViewById(R.id.til);

                            ImageView imageView = rlChild.findViewById(R.id.clearSelectedValue_imageview);
                            if (textInputLayout != null) {
                                final ExtraFieldModel fieldModel = (ExtraFieldModel) rlChild.getTag();
                                TextInputEditText editText = textInputLayout.findViewById(R.id.edit_value);
                                editText.setText(item);
                                editText.setTag(position);

                                // The clear button is shown only for a non-empty choice on a field
                                // that is not mandatory.
                                if (item.length() > 0 && !ismandate) {
                                    //Show the clear button....
                                    imageView.setVisibility(View.VISIBLE);

                                } else {

                                    //Hide the clear button....
                                    imageView.setVisibility(View.GONE);
                                }

                                // Dependent fields are updated before the host listener is told of
                                // the change.
                                applyDependentValue(fieldModel.getFieldId(), item, "extraField");
                                listener.onFieldValueChanged(item, fieldModel.getFieldId(), fragmentTag);

                            } else {
                                new android.os.Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        LinearLayout llParent = (LinearLayout) getView().findViewById(R.id.ll_parent);
                                        if (id != 0) {
                                            try {
                                                // The delayed retry expects the id to point at the
                                                // TextInputLayout itself, not at a RelativeLayout
                                                // around it. It also does not touch the clear
                                                // button.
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
                    ArrayList<MultiSelectModel> aList = data.getParcelableArrayListExtra("list");
                    final LinearLayout llParent = (LinearLayout) getView().findViewById(R.id.ll_parent);
                    if (id != 0) {
                        try {
                            final View rlChild = llParent.findViewById(id);
                            if (rlChild != null) {
                                final ExtraFieldModel fieldModel = (ExtraFieldModel) rlChild.getTag();

                                MultiSelectEditText multiSelectEditText = rlChild.findViewById(R.id.edit_value);

                                // Counts the checked items for the summary text. For example, 2
                                // checked out of 5 shows "2 of 5 selected".
                                int count = 0;
                                for (int j = 0; j < aList.size(); j++) {
                                    MultiSelectModel multiSelectModel = (MultiSelectModel) aList.get(j);
                                    if (multiSelectModel.isChecked())
                                        count++;
                                }
                                multiSelectEditText.setItems(aList);
                                multiSelectEditText.setText(count + " of " + aList.size() + " selected");

                                updateMultiSelectValues(fieldModel.getFieldId(), aList);

                            } else {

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

                                        updateMultiSelectValues(fieldModel.getFieldId(), aList);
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
                    final String string = data.getStringExtra("value");

                    final LinearLayout llParent = (LinearLayout) getView().findViewById(R.id.ll_parent);
                    if (id != 0) {
                        try {
                            final LinearLayout rlChild = llParent.findViewById(id);

                            final ExtraFieldModel fieldModel = (ExtraFieldModel) rlChild.getTag();

                            TextView textView = rlChild.findViewById(R.id.edit_text);

                            // A null value leaves the displayed text unchanged, but the tag below
                            // is still overwritten with null.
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
            // Result of a container item pick. The "id" extra is a numeric string naming the
            // target TextInputLayout.
            ContainerItemModel containerItemModels = data.getParcelableExtra("data");
            String id = data.getStringExtra("id");
            LinearLayout llParent = (LinearLayout) getView().findViewById(R.id.ll_parent);
            final TextInputLayout textInputLayout = llParent.findViewById(Integer.parseInt(id));
            if (textInputLayout != null) {
                final ExtraFieldModel fieldModel = (ExtraFieldModel) textInputLayout.getTag();
                TextInputEditText editText = textInputLayout.findViewById(R.id.edit_value);
                editText.setTag(0);
                // The field's key is set to the container item id before any values are pushed, so
                // every setFieldValue call below runs with the new key already set.
                fieldModel.setKey(containerItemModels.getRctId());
                if (containerItemModels != null && containerItemModels.getValues() != null) {
                    for (ContainerItemsValuesModel itemsValuesModel : containerItemModels.getValues()) {
                        // An alias value is written into the picked field itself. A value with a
                        // destination id is written into that other field. One entry can do both.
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
                // If the layout is not found yet, this runs once more after 1500 ms, with the same
                // steps as above.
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

                    // An airline name already present in ll_freq_flyer is not written again. A
                    // toast is shown instead.
                    if(containsAirlineValue(fieldModelLinearLayout, airLineModel.getName())) {
                        UiUtils.showToast(getContext(), "Already added " + airLineModel.getName());
                    } else {
                        // The row is found by its tag. findViewWithTag compares tags with equals,
                        // so the row's tag must be an Integer equal to id.
                        LinearLayout airlineLayout = fieldModelLinearLayout.findViewWithTag(id);
                        TextInputEditText et_airline = airlineLayout.findViewById(R.id.edit_airline);
                        et_airline.setText(airLineModel.getName());
                    }
                }
            }
        }
    }

    /**
     * Each callback is set only if the host context implements its interface. Otherwise that field
     * stays null.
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

    public interface FieldValidator {
        boolean isRequired();

        boolean isValid();
    }


    /**
     * Reads the setup from the fragment arguments. A missing "editable" keeps the default of true,
     * and a missing "createCall" keeps false. Any exception here is swallowed, leaving the fields
     * read so far.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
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
                // jexlEngine is created only when a "tag" argument is present. Without it,
                // jexlEngine stays null.
                if (getArguments().containsKey("tag")) {
                    fragmentTag = getArguments().getString("tag");
                    jexlEngine = new JexlEngine();
                }
                getArguments().getInt("theme", 0);
            }
        } catch (Exception ex) {
        }
    }

    public interface EditableListener {
        void onEditableChanged(boolean gstRegistered);
    }

    public interface DependencyListener {

        void applyExpression(JexlContext context, String expression, String formulaKey, String dependentKey);

        void onConcatEvaluated(JexlContext BaseContext, String dependentKey, String value);

        void onChoicesUpdated(HashMap<String, ArrayList<String>> actionMap, String field);

        void onChoicesLoaded(HashMap<String, ArrayList<String>> dependentKeyValuesMap, String dependentKey);

        void onFieldChanged(String dependentKey, String value);
    }

    public interface ExpressionCallback {
        void onResult(Object result);

        void onReset();

        Map<String, String> getFieldValues();

        void applyContext(JexlContext context);
    }

    /**
     * The kind of change applied to a dependent field. Clearing a GSTIN uses CLEAR with an empty
     * value.
     */
    public enum FieldAction {
        ADD, REMOVE, CLEAR, FILL
    }

    public interface FieldCallback {
        /**
         * Passes the numeric field id together with the service and item ids chosen for it.
         */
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

        int getFieldCount();
    }
}
