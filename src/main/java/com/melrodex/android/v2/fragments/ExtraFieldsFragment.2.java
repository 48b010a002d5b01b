package com.melrodex.android.v2.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AASelectItemActivity;
import com.melrodex.android.v2.activity.MarkDownEditActivity;
import com.melrodex.android.v2.activity.MultiSelectItemActivity;
import com.melrodex.android.v2.activity.SelectContainerActivity;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.MultiSelectModel;
import com.melrodex.utils.AmountTextWatcher;
import com.melrodex.utils.DecimalRoundingFilter;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.MultiSelectDropDown;
import com.melrodex.utils.MultiSelectEditText;

import app.callbacks.ItemChangeListener;
import app.callbacks.RecordListener;
import app.callbacks.TagListener;
import app.core.common.logging.AppLogger;
import app.request.GstinValuesFetcher;
import app.request.IfscLookup;
import markdown.core.text.MarkdownRenderer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one input view per ExtraFieldModel according to its name type; editors and pickers are
 * started with startActivityForResult and carry the field id so each result reaches the right
 * view.
 */
public class ExtraFieldsFragment extends Fragment implements TagListener, RecordListener, MultiSelectDropDown.DropDownSelectionListener, ItemChangeListener {
    View contentView = null;
    EditableListener editableListener;
    ContainerIdProvider listener;
    ArrayList<ExtraFieldModel> extraFields;

    HashMap<String, ArrayList<String>> concatDepMap, gstinDepMap;
    /**
     * Decides whether default values are written into new views; most types apply their defaults
     * only when this is true.
     */
    private boolean createCall = false;
    String fragmentTag;
    /**
     * When false every input is built disabled.
     */
    private boolean editable = true;

    JexlEngine jexlEngine;

    /**
     * Returns null for a null field, a checkbox or an unknown name type; a returned view is tagged
     * with its model and may already be hidden.
     */
    private View createFieldView(final ExtraFieldModel field) {
        String nameType;
        View view = null;
        if (field == null)
            return null;
        // Needs an attached fragment, since getActivity() is used without a null check.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        try {
            nameType = field.getNameType();
            if (nameType.equalsIgnoreCase("text")) {
                if (field.getFieldType() != null &&
                        field.getFieldType().equalsIgnoreCase("text_area")) {
                    view = inflater.inflate(R.layout.edittext_clickable, null);
                    TextView til = view.findViewById(R.id.til);
                    TextView textAreaView = view.findViewById(R.id.edit_text);
                    // A non-numeric field id throws here and is caught by the outer handler.
                    int i = Integer.valueOf(field.getFieldId());
                    view.setId(i);
                    // A trailing asterisk marks a mandatory field in every label.
                    til.setText(field.getName() + (!field.isMandate() ? "" : "*"));
                    String defaultValue = field.getDefaultValue();
                    if (defaultValue != null) {
                        if (createCall) {
                            textAreaView.setText(defaultValue);
                            MarkdownRenderer.setMarkdown(textAreaView, defaultValue);
                        } else {
                            // Outside a create call a default is shown only when the field carries
                            // a non-empty parent map id.
                            if (field.getParentMapId() != null && !field.getParentMapId().isEmpty()) {
                                textAreaView.setText(defaultValue);
                                MarkdownRenderer.setMarkdown(textAreaView, defaultValue);
                            }
                        }
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Taps do nothing while the form is read-only or the field is hidden.
                            if (!editable || field.isHidden()) return;
                            // The editor is seeded from the view's tag, not its displayed text;
                            // with no tag it opens empty.
                            String text = textAreaView.getTag() == null ? "":textAreaView.getTag().toString();
                            Intent intent = new Intent(getActivity(), MarkDownEditActivity.class);
                            intent.putExtra("text", text);
                            // The view id travels with the request so the result for 907 can be
                            // matched back to this field; the other pickers pass "id" the same way
                            // with their own request codes.
                            intent.putExtra("id", i);
                            startActivityForResult(intent, 907);
                        }
                    });
                } else if (field.getFieldType() != null && field.getFieldType().equalsIgnoreCase("gstin")) {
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
                            // An empty GSTIN is not fetched; the required error is shown instead.
                            if (!tiet.getText().toString().isEmpty()) {
                                // Input is disabled before the fetch with request code 501 starts.
                                tiet.setEnabled(false);
                                button.s();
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
                    tiet.setEnabled(editable && !field.isHidden());
                    button.setEnabled(editable && !field.isHidden());
                } else {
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
                    // Upper-case input is forced only when creating a field that must be unique
                    // per user or org: whenever the field type is null, and for "composite" only
                    // when its expression sets case_sensitive to false, a missing key counting as
                    // true.
                    if (createCall && (field.isUniqueUSer() || field.isUniqueOrg())) {
                        if (field.getFieldType() == null)
                            tiet.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                        else if (field.getFieldType().equals("composite")) {
                            if (!MelrodexUtils.jsonBooleanOrDefault(field.getExpression(), "case_sensitive", true))
                                tiet.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                        }
                    }
                    AmountTextWatcher tw = new AmountTextWatcher(getActivity(), til, field.isMandate());
                    tiet.addTextChangedListener(tw);
                }
            } else if (nameType.equalsIgnoreCase("number")) {

                if (field.getFieldType() != null && (!field.getFieldType().isEmpty() && field.getFieldType().equalsIgnoreCase("date_diff"))) {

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
                view = inflater.inflate(R.layout.layout_date, null);
                TextInputLayout til = view.findViewById(R.id.til_date);
                TextInputEditText tiet = view.findViewById(R.id.edit_date);
                // Date-like fields put the field id on the edit text itself, not on the inflated
                // root as the text, number and dropdown fields do, so a lookup by id reaches a
                // different kind of view depending on the type.
                tiet.setId(Integer.valueOf(field.getFieldId()));
                til.setHint(field.getName() + (!field.isMandate() ? "" : "*"));

                tiet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDatePickerFor(field, tiet.getText().toString());
                    }
                });
                tiet.setEnabled(editable && !field.isHidden());

                AmountTextWatcher textWatcher = new AmountTextWatcher(getActivity(), til, field.isMandate());
                tiet.addTextChangedListener(textWatcher);
            } else if (nameType.equalsIgnoreCase("last_working_day")) {
                view = inflater.inflate(R.layout.layout_date, null);
                TextInputLayout til = view.findViewById(R.id.til_date);
                TextInputEditText tiet = view.findViewById(R.id.edit_date);
                // Unlike "date", this type opens the picker by view id, not by field.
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

                final int intValue1 = Integer.valueOf(field.getFieldId());
                // The "To" box gets twice the field id, so a field with id 15 uses 15 for "From"
                // and 30 for "To"; the picker call finds both boxes by these two numbers.
                final int intValue2 = intValue1 * 2;

                tiet.setId(intValue1);
                tiet1.setId(intValue2);
                til.setHint("From " + field.getName() + (field.isMandate() ? "*" : ""));

                tiet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The last argument picks which end of the range is being set: 0 for
                        // "From", 1 for "To".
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
                view = inflater.inflate(R.layout.layout_search_multiselect_dd, null);
                TextInputLayout til = view.findViewById(R.id.til);
                MultiSelectEditText tiet = view.findViewById(R.id.edit_value);
                int fieldId = Integer.valueOf(field.getFieldId());
                view.setId(fieldId);
                til.setHint(field.getName() + (!field.isMandate() ? "" : "*"));
                // -1 marks that no option is selected yet.
                tiet.setTag(-1);
                tiet.setEnabled(editable && !field.isHidden());
                ArrayList<MultiSelectModel> values = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(field.getValueS());
                    Iterator<String> keys = jsonObject.keys();
                    JSONObject dependentOn = field.getDependentOn();

                    // A field with a dependency starts with no options; its list stays empty here.
                    if (dependentOn == null) {
                        while (keys.hasNext()) {
                            String key = keys.next();
                            MultiSelectModel m = new MultiSelectModel();
                            m.setValue(key);
                            m.setId(key);
                            values.add(m);
                        }
                    }
                    Collections.sort(values, MultiSelectModel.ALPHABETICAL_ORDER);
                    tiet.setItems(field.getFieldId(), values);
                    tiet.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), MultiSelectItemActivity.class);
                            intent.putParcelableArrayListExtra("list", tiet.getItems());
                            intent.putExtra("id", fieldId);
                            startActivityForResult(intent, 905);
                        }
                    });


                    String defaultValue = field.getDefaultValue();
                    if (defaultValue != null && createCall) {
                        // The default is applied only to fields without a dependency, or to
                        // dependent fields that already carry a parent map id.
                        if (dependentOn == null || !(field.getParentMapId() == null || field.getParentMapId().isEmpty())) {
                            // A multi-select default is parsed as a JSON array; a malformed one
                            // lands in the JSONException handler below after the click listener is
                            // already set.
                            JSONArray jsonArray = new JSONArray(defaultValue);
                            int j = tiet.selectValues(jsonArray);


                            // The label counts the default values that matched against all
                            // options, e.g. 2 matches out of 5 options reads "2 of 5 selected".
                            tiet.setText(j + " of " + values.size() + " selected");
                            // Runs no sooner than 500 ms later and only after this method has
                            // returned, so dependents are updated once the view has been handed to
                            // the caller.
                            tiet.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateMultiSelectDependents(field.getFieldId(), tiet.selectedItems);
                                }
                            }, 500);
                        }
                    }

                    AmountTextWatcher textWatcher = new AmountTextWatcher(getActivity(), til, field.isMandate());
                    tiet.addTextChangedListener(textWatcher);

                } catch (JSONException e) {
                    // On malformed values JSON the view is still returned, but without the text
                    // watcher and possibly without the click handler.
                    MelrodexUtils.logCrashlyticsEvent(Log.ERROR, "extraFieldsFragment", field.getValueS(), getActivity());
                    MelrodexUtils.logCrashlyticsException(e);
                }
            } else if (nameType.equalsIgnoreCase("dropdown")) {
                view = inflater.inflate(R.layout.layout_search_dropdown, null);
                RelativeLayout rl = (RelativeLayout) view;


                TextInputLayout til = rl.findViewById(R.id.til);
                final TextInputEditText tiet = rl.findViewById(R.id.edit_value);
                final ImageView imageViewClear = rl.findViewById(R.id.clearSelectedValue_imageview);

                int i = Integer.valueOf(field.getFieldId());
                view.setId(i);
                rl.setId(i);

                til.setHint(field.getName() + (!field.isMandate() ? "" : "*"));
                tiet.setTag(-1);

                if (field.isMandate())
                    imageViewClear.setVisibility(View.GONE);

                tiet.setEnabled(editable && !field.isHidden());
                ArrayList<String> values = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(field.getValueS());
                    Iterator<String> keys = jsonObject.keys();
                    JSONObject dependentOn = field.getDependentOn();
                    if (dependentOn == null) {
                        while (keys.hasNext()) {
                            values.add(keys.next());
                        }
                    }

                    // The values are sorted and stored on the model off the main thread; the click
                    // handler reads the list from the model, which only receives it once this
                    // thread has run.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MelrodexUtils.sortStrings(values);
                            field.setValuesList(values);

                        }
                    }).start();


                    String defaultValue = field.getDefaultValue();
                    if (defaultValue != null && createCall) {
                        if (dependentOn == null || !(field.getParentMapId() == null || field.getParentMapId().isEmpty())) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // A default that starts with "{" is never written into the
                                    // box; it is only handed on to applyDependentValue.
                                    if (!defaultValue.startsWith("{")) {
                                        tiet.setText(defaultValue);
                                        // The tag holds the default's index in the values list, or
                                        // -1 when the default is not among them, the same -1 that
                                        // marks "nothing chosen".
                                        int k = values.indexOf(defaultValue);
                                        tiet.setTag(k);
                                        // The clear icon appears only for a non-empty default on
                                        // an optional field.
                                        imageViewClear.setVisibility(defaultValue.length() > 0 && !field.isMandate() ? View.VISIBLE : View.GONE);
                                    }
                                    applyDependentValue(field.getFieldId(), defaultValue, "extraField");
                                }
                            }, 500);
                        }
                    }
                    // Mandatory fields get no clear handler and their clear icon was hidden above,
                    // so a chosen value can be replaced but not emptied from here.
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
                                // The list is written as one JSON array string under
                                // "dropdown_values", and the intent carries only a true flag under
                                // the same key.
                                getActivity().getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE).edit().putString("dropdown_values", array.toString()).apply();
                                intent.putExtra("dropdown_values", true);
                            } else {
                                intent.putStringArrayListExtra("list", field.getValuesList());
                            }
                            // The tag holds an Integer here, either the -1 set at build time or an
                            // index, so the cast unboxes it.
                            intent.putExtra("position", (int) (tiet.getTag()));
                            intent.putExtra("value", tiet.getText().toString());
                            intent.putExtra("id", i);
                            intent.putExtra("is_mandate", field.isMandate());
                            startActivityForResult(intent, 901);
                        }
                    });
                } catch (JSONException e) {
                    MelrodexUtils.logCrashlyticsEvent(Log.ERROR, "extraFieldsFragment", field.getValueS(), getActivity());
                    MelrodexUtils.logCrashlyticsException(e);
                }
            } else if (nameType.equalsIgnoreCase("BACC")) {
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
                    if (createCall) {
                        tiet.setText(defaultValue);
                        tiet1.setText(defaultValue);
                        // Both boxes get the same value so the confirmation entry matches from the
                        // start; the delayed write repeats this unless the default starts with
                        // "{".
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
                            // contentView records which IFSC view the lookup result belongs to;
                            // with several IFSC fields only the view of the latest lookup is
                            // remembered.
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
                // Added after the immediate setText above, so that first write does not start a
                // second lookup from here.
                tiet.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // A lookup fires each time the text reaches exactly 11 characters,
                        // including text set by code after this watcher is attached.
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
                view = inflater.inflate(R.layout.layout_attachments, null);
                TextView textView = view.findViewById(R.id.text);
                RecyclerView recyclerView = view.findViewById(R.id.recycler_bills);
                view.setId(Integer.valueOf(field.getFieldId()));
                textView.setText(field.getName() + (!field.isMandate() ? "" : "*"));
                recyclerView.setHasFixedSize(true);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                recyclerView.setLayoutManager(layoutManager);
                // Attachments are loaded from the model before the adapter is built over the same
                // field.
                field.getAttachments().getAttachmentsFromModel();
                BillImageAdapter adapter = new BillImageAdapter(field);
                recyclerView.setAdapter(adapter);
            } else if (nameType.equalsIgnoreCase("bar_code")) {
                view = inflater.inflate(R.layout.layout_barcode, null);
                // Barcode fields are inflated but always hidden.
                view.setVisibility(View.GONE);
            } else if (nameType.equalsIgnoreCase("time")) {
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
                        // listener must be set by the time the user taps, since the container id
                        // comes from it.
                        intent.putExtra("cont_id", listener.getContainerId());
                        intent.putExtra("which_type", field.getWhichType());
                        startActivityForResult(intent, 906);
                    }
                });

                String defaultValue = field.getDefaultValue();
                if (defaultValue != null) {
                    // Unlike the other types, a con_type default with a non-empty parent map id is
                    // applied even outside a create call.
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
                view = inflater.inflate(R.layout.layout_frequent_flyer, null);
                view.setId(Integer.valueOf(field.getFieldId()));
                TextView textView = view.findViewById(R.id.text_name);
                Button button = view.findViewById(R.id.button_add_more_item);
                final LinearLayout ll = view.findViewById(R.id.ll_freq_flyer);

                textView.setHint(field.getName() + (!field.isMandate() ? "" : "*"));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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
            // Checkbox fields and any unrecognised name type end here with null, so callers must
            // skip null views.
            if (view == null)
                return view;

            // The model is kept as the root view's tag so code holding only the view can reach its
            // field.
            view.setTag(field);
            JSONObject dependentOn = field.getDependentOn();
            // Fields whose dependency lists "field_key" start hidden, as do invisible fields; both
            // checks only hide, never show.
            if (dependentOn != null && MelrodexUtils.jsonArrayOrNull(dependentOn, "field_key") != null) {
                view.setVisibility(View.GONE);
            }
            if (field.isInvisible())
                view.setVisibility(View.GONE);
            return view;
        } catch (Exception e) {
            // Any failure, such as a non-numeric field id in Integer.valueOf, is logged and the
            // method returns whatever view was built before it, possibly null or only partly
            // wired.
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

    public interface ExpressionCallback {
        void onResult(Object object);

        Map<String, String> getFieldValues();

        void applyContext(JexlContext context);


        void onReset();
    }

}
