/*
 * Builds filter input views from a JSON array of field descriptions and stacks them in a vertical
 * container inflated in onCreateView. A "date_range" entry becomes a pair of date text fields and
 * a "dropdown" entry becomes a spinner that starts with only the field name. Each built view
 * carries its FilterFieldModel as its tag, so updateFilterChoices can find a spinner by model id
 * and append choices, and onTagRemoved can find a date field by its shifted id. The layout must
 * exist before addFilters or updateFilterChoices is called, since both write into filterContainer.
 */
package com.melrodex.android.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.SpinnerStringAdapter;
import com.melrodex.models.FilterFieldModel;
import com.melrodex.utils.UiUtils;

import app.callbacks.TagListener;
import app.request.FieldContentRequest;
import app.request.SearchFieldsCall;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FiltersFragment extends Fragment implements TagListener {

    /**
     * Assigned only in onCreateView; before that it is null.
     */
    LinearLayout filterContainer;
    /**
     * Taken from the "type" argument or from setType, and passed to both the search-fields call
     * and each field-content request.
     */
    String type;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getString returns null when the key is absent, which leaves type null.
            type = getArguments().getString("type");

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.layout_filter,
                container, false);
        filterContainer = rootView.findViewById(R.id.ll);


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(FiltersFragment.class.getSimpleName());
    }

    /**
     * Returns null for any field type other than date_range or dropdown, and addFilters skips such
     * entries; offset is the entry's index in the filters array.
     */
    private View createFilterView(JSONObject json, int offset) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        FilterFieldModel model = FilterFieldModel.getModelFromJSON(json);
        View view;
        // The id passed here is the same model id that updateFilterChoices compares against its
        // key.
        if (model.getUrl() != null) {
            new FieldContentRequest(getActivity(),
                    model.getUrl(), model.getId(), type,
                    64);


        }
        // This local shadows the fragment's type field; the branch below uses the model's type and
        // needs it to be non-null.
        String type = model.getType();
        if (type.equalsIgnoreCase("date_range")) {
            view = inflater.inflate(
                    R.layout.layout_date_range, null);
            TextInputLayout fromDateLayout = view
                    .findViewById(R.id.til_date);
            TextInputEditText fromText = view.findViewById(R.id.edit_date);
            TextInputLayout toDateLayout = view
                    .findViewById(R.id.til_date1);
            TextInputEditText toText = view.findViewById(R.id.edit_date1);
            // Shift the ids so the date fields of each filter stay unique
            int id = fromText.getId();
            // With offset 3, the fields get ids edit_date + 3 and edit_date1 + 3, and onTagRemoved
            // later looks them up by those ids inside filterContainer.
            fromText.setId(id + offset);
            id = toText.getId();
            toText.setId(id + offset);

            // Both fields use the field name as their hint.
            fromDateLayout.setHint(model.getName());
            toDateLayout.setHint(model.getName());


            fromText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        } else if (type.equalsIgnoreCase("dropdown")) {

            view = inflater.inflate(R.layout.spinner,
                    null);
            Spinner s = view.findViewById(R.id.spinner);
            ArrayList<String> list = new ArrayList<>();
            // The field name is the spinner's first item; updateFilterChoices appends the real
            // choices after it.
            list.add(model.getName());
            SpinnerStringAdapter  adapter = new SpinnerStringAdapter(getActivity(), list);

            s.setAdapter(adapter);
        } else {
            view = null;
        }
        // The tag is what updateFilterChoices reads back to match views by model id.
        if (view != null)
            view.setTag(model);
        return view;
    }

    /**
     * When the type is non-null, it also builds a SearchFieldsCall for it.
     */
    public void setType(String type) {
        this.type = type;
        if (this.type != null) {
            new SearchFieldsCall(getActivity(), this.type,
                    63);

        }
    }

    /**
     * All entries share one LayoutParams with a top margin of activity_horizontal_margin. An entry
     * that is not a JSON object, or that has an unhandled type, is skipped and the loop goes on.
     */
    public void addFilters(JSONArray filters) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int l = (int) getActivity().getResources().getDimension(R.dimen.activity_horizontal_margin);
        params.setMargins(0, l, 0, 0);
        for (int i = 0; i < filters.length(); i++) {
            View view = null;
            try {
                view = createFilterView(filters.getJSONObject(i), i);
            } catch (JSONException e) {
                //Nothing to worry, just ignore it
            }
            if (view != null) {
                view.setLayoutParams(params);
                filterContainer.addView(view);
            }
        }
    }

    public void updateFilterChoices(JSONObject responseContent, String key) {
        try {
            for (int i = 0; i < filterContainer.getChildCount(); i++) {
                View view = filterContainer.getChildAt(i);
                // Every child needs a FilterFieldModel tag, as createFilterView sets.
                FilterFieldModel model = (FilterFieldModel) view.getTag();
                if (model.getId().equals(key)) {
                    JSONArray choices = responseContent.getJSONArray("choices");
                    model.setValues(choices);
                    // The matched child must be a dropdown, whose inflated root is the Spinner
                    // itself.
                    Spinner s = (Spinner) view;
                    SpinnerStringAdapter a = (SpinnerStringAdapter) s.getAdapter();
                    ArrayList<String> values = new ArrayList<>();
                    // Choices are appended to the existing items once all are read. A missing
                    // "choices" or "value" key ends the whole update through the catch below, and
                    // none of that field's choices are added.
                    for (int j = 0; j < choices.length(); j++) {
                        values.add(choices.getJSONObject(j).getString("value"));
                    }
                    // For example, choices [{"value":"A"},{"value":"B"}] turn the items [name]
                    // into [name, A, B].
                    a.getItems().addAll(values);
                    a.notifyDataSetChanged();
                }
            }
        } catch (JSONException e) {
            //Just ignore it
        }
    }

    @Override
    public void onTagAdded(String key, int fieldId) {

    }

    @Override
    public void onTagRemoved(String value, int fieldId) {

        // The value is parsed and re-formatted as dd/MM/yyyy; if it cannot be parsed, the field is
        // cleared to an empty string.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        String valueFormatted;
        try {
            Date d = format.parse(value);
            valueFormatted = format.format(d);
        } catch (ParseException e) {
            valueFormatted = "";
        }
        // fieldId has to be one of the offset ids that createFilterView assigned.
        TextInputEditText tv = filterContainer.findViewById(fieldId);
        tv.setText(valueFormatted);

    }

    /**
     * Tag updates, like tag additions, leave the filter views unchanged.
     */
    @Override
    public void onTagUpdated(String key, int fieldId, String value) {

    }
}
