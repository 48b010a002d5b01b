/*
 * Runs a filter panel for a host list. It fetches the filter field definitions for the host's
 * content type, then fetches dropdown choices for each field that has a URL, and lets the user set
 * a date range, dropdown values or a text search on each field. Each choice is stored in a JSON
 * object held in the local pagination query, keyed by field id, and most changes call reloadList.
 * reloadList sends a search whose response pushes the pagination and count back to the host and
 * updates the summary text. Network responses come back through onItemChanged, matched by integer
 * request code. The host is resolved in onCreateView and is used almost everywhere, so it must be
 * set before pagination is built or any fetch starts.
 */
package com.melrodex.android.v2.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.FilterChoiceAdapter;
import com.melrodex.android.v2.adapters.FilterListAdapter;
import com.melrodex.framework.ui.widget.TextBoxView;
import com.melrodex.models.FilterFieldModel;
import com.melrodex.models.Pagination;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.callbacks.PaginatedView;
import app.callbacks.ResultCallback;
import app.callbacks.SaveCallback;
import app.category.ApiResponse;
import app.request.FieldContentRequest;
import app.request.SearchFieldsCall;
import app.request.SearchRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network responses arrive through onItemChanged, button taps through onClick, and field taps and
 * choice changes through onDataReceived, onResult, onSaved and onError. All of these methods read
 * and write the same pagination query and field models.
 */
public class FilterFragment extends Fragment implements ItemChangeListener, View.OnClickListener, ResultCallback, SaveCallback {
    /**
     * When this equals "activity", ignoring case, the host activity becomes the callback; any
     * other value uses the parent fragment. onCreateView calls equalsIgnoreCase on it, so the
     * arguments must include it.
     */
    String filterParentType;
    /**
     * Assigned in onCreateView only when the chosen host implements PaginatedView. Pagination,
     * content type, refresh and paging all go through it afterwards.
     */
    public PaginatedView callback;
    /**
     * Set by both factory methods and cleared in onDestroy only while it still points to the
     * fragment being destroyed.
     */
    public static FilterFragment instance;
    /**
     * Null until the field-list response is parsed. Its order is the order FilterListAdapter
     * displays, and selectedFieldIndex and clearDropdownSelection index into it.
     */
    ArrayList<FilterFieldModel> filterFields;
    /**
     * Index into filterFields of the field shown in the entry panel. onDataReceived sets it with
     * indexOf, so it becomes -1 when the bundled model equals no entry. The field clear button
     * acts on this index.
     */
    public int selectedFieldIndex = 0;
    FilterListAdapter filterAdapter;
    RecyclerView fieldsRecycler;
    TextView fieldTitle;
    FrameLayout fieldEntryView;
    RelativeLayout dateRangeLayout;
    RecyclerView choicesRecycler;
    View textFieldView;
    ProgressBar loadingBar, fetchingBar;
    /**
     * Filled by loadFieldChoices. Every key of the pagination query is a field id that is looked
     * up here to reach the model behind it.
     */
    HashMap<String, FilterFieldModel> fieldsById;
    /**
     * Counts the choice requests sent and the responses received. The entry panel opens for the
     * first supported field only when the two counts match.
     */
    int pendingChoiceRequests, receivedChoiceCount;
    /**
     * Latest "count" from a search or reset response, shown by the result-count text.
     */
    int totalCount;
    TextView titleText, resultCountText, clearFilterText;
    TextView searchedMerchantText, merchantClearText;
    ImageView merchantSearchButton;
    EditText merchantEdit;
    /**
     * Local copy of the host's pagination. Its query is a JSON object keyed by field id, holding a
     * date object, a single selection string, an array of selections or a text search string. The
     * offline query holds the merchant text under "searchString".
     */
    Pagination pagination;
    TextView emptyText, emptyChoicesText;
    RelativeLayout searchBox;
    EditText contentEdit;
    ImageView rightDrawable;

    /**
     * Kept so that the watcher for the previously shown dropdown can be removed before a new one
     * is attached to the shared search box.
     */
    TextWatcher fieldSearchWatcher;
    /**
     * Kept so that the previous text field's watcher can be detached before the shared text box is
     * refilled for another field.
     */
    TextWatcher textSearchWatcher;
    TextView fieldClearButton;

    boolean isAdmin;
    View searchSeparator;

    /**
     * Set by the cancel button. The next successful search response clears it and calls onLoadMore
     * once, and a failed response clears it without calling.
     */
    boolean applyOnLoad;

    /**
     * Read from the arguments. It is false for fragments built with newInstance, because
     * getBoolean returns false for a missing key.
     */
    boolean hideOfflineFilter;

    /**
     * Stores the new fragment in the static instance field, so the most recently created one is
     * reachable there until it is destroyed. The callback argument is not kept; onCreateView
     * resolves the callback from the host instead.
     */
    public static FilterFragment newInstance(String filter, String filterParentType, boolean isAdmin, PaginatedView callback){
        instance =  new FilterFragment();
        Bundle bundle = new Bundle();
        bundle.putString("filter",filter);
        bundle.putBoolean("history",false);
        bundle.putBoolean("isAdmin",isAdmin);
        bundle.putSerializable("filterParentType",filterParentType);
        instance.setArguments(bundle);
        bundle.putInt("pos",-1);
        return instance;
    }

    /**
     * Builds the same arguments as newInstance and also stores hideOfflineFilter. As there, the
     * callback parameter is not kept and the static instance is replaced.
     */
    public static FilterFragment newInstanceHideOffline(String filter, String filterParentType, boolean isAdmin, PaginatedView callback, boolean hideOfflineFilter){
        instance =  new FilterFragment();
        Bundle bundle = new Bundle();
        bundle.putString("filter",filter);
        bundle.putBoolean("history",false);
        bundle.putBoolean("isAdmin",isAdmin);
        bundle.putSerializable("filterParentType",filterParentType);
        bundle.putBoolean("hideOfflineFilter",hideOfflineFilter);
        bundle.putInt("pos",-1);
        instance.setArguments(bundle);
        return instance;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies the factory arguments into fields. A missing boolean reads as false and a missing
        // filterParentType reads as null.
        if (getArguments() != null) {
            String filter = getArguments().getString("filter");
            filterParentType = getArguments().getString("filterParentType");
            isAdmin = getArguments().getBoolean("isAdmin");
            hideOfflineFilter = getArguments().getBoolean("hideOfflineFilter");
            int pos = getArguments().getInt("pos");
        }
    }


    @SuppressLint("CutPasteId")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Binds the views first, then resolves the callback, then builds the pagination and starts
        // the field fetch. Both of those last steps read the callback, and the fetch also shows
        // loadingBar, so this order must be kept.
        View view = inflater.inflate(R.layout.layout_fragment_filter_new, container, false);
        RelativeLayout appbar = view.findViewById(R.id.appbar);
        titleText = view.findViewById(R.id.tv_filter_title);
        resultCountText = view.findViewById(R.id.tv_filter_result_count);
        clearFilterText = view.findViewById(R.id.tv_filter_clear);
        searchedMerchantText = view.findViewById(R.id.tv_searched_merchant);
        merchantEdit = view.findViewById(R.id.et_filter_merchant);
        merchantClearText = view.findViewById(R.id.tv_merchant_clear);
        fieldsRecycler = view.findViewById(R.id.recycler_filter_fields);
        fieldsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyText = view.findViewById(R.id.tv_empty);
        emptyChoicesText = view.findViewById(R.id.tv_empty_choices);
        dateRangeLayout =  view.findViewById(R.id.rl_date_range);
        choicesRecycler = view.findViewById(R.id.recycler_filter_dd_choices);
        choicesRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        textFieldView = view.findViewById(R.id.vg_filter_text);

        fieldTitle =  view.findViewById(R.id.tv_field_title);
        fieldEntryView =  view.findViewById(R.id.fl_field_entry_view);
        fieldClearButton =  view.findViewById(R.id.tv_field_clear);
        fieldClearButton.setOnClickListener(this);
        view.findViewById(R.id.btn_apply).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        searchBox = view.findViewById(R.id.rl_box);
        searchSeparator = view.findViewById(R.id.field_search_sep);
        contentEdit = searchBox.findViewById(R.id.et_content);
        rightDrawable = searchBox.findViewById(R.id.iv_right_drawable);
        loadingBar = view.findViewById(R.id.progress_bar_filter_loading);
        fetchingBar = view.findViewById(R.id.progress_bar_filter_fetching);
        merchantSearchButton = view.findViewById(R.id.iv_filter_merchant_search_enter);
        merchantSearchButton.setOnClickListener(this);
        clearFilterText.setOnClickListener(this);
        merchantClearText.setOnClickListener(this);
        view.findViewById(R.id.iv_cross).setOnClickListener(this);

        // The host's role comes from the arguments: the activity when the parent type is
        // "activity", otherwise the parent fragment. If the chosen host does not implement
        // PaginatedView, callback stays unset.
        if(filterParentType.equalsIgnoreCase("activity")) {
            if (getActivity() != null && (getActivity() instanceof PaginatedView)) {
                callback = (PaginatedView) getActivity();
            }
        }else {
            if (getParentFragment() != null && (getParentFragment() instanceof PaginatedView)) {
                callback = (PaginatedView) getParentFragment();
            }
        }

        // initPagination must come after the callback is set because it copies the host's
        // pagination. fetchFilterFields must come after initFieldState because the responses fill
        // fieldsById and the counters.
        initPagination();
        initFieldState();
        fetchFilterFields();


        // Every keystroke re-runs the merchant search branch of onClick, so the host's search query
        // always mirrors the text box, including an empty string.
        merchantEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                merchantSearchButton.performClick();
            }
            @Override public void afterTextChanged(Editable editable) {}
        });

        //hide the merchant search

        view.findViewById(R.id.rl_search_merchant).setVisibility(View.GONE);

        return view;
    }

    /**
     * Builds a new Pagination and copies in only the host's query, offline query, total and start
     * index. Changes made here reach the host only when setPagination is called. Null strings from
     * the host are skipped, so Pagination's own defaults remain.
     */
    private void initPagination() {
        pagination = new Pagination();
        if (callback.getPagination() != null) {
            if (callback.getPagination().getQuery() != null) pagination.setQuery(callback.getPagination().getQuery());
            if (callback.getPagination().getOfflineQuery() != null) pagination.setOfflineQuery(callback.getPagination().getOfflineQuery());
            pagination.setTotal(callback.getPagination().getTotal());
            pagination.setStartIndex(callback.getPagination().getStartIndex());
        }
    }

    /**
     * Resets the id map and both choice counters before a new field fetch, so leftover counts
     * cannot match too early.
     */
    private void initFieldState() {
        fieldsById = new HashMap<>();
        pendingChoiceRequests = 0;
        receivedChoiceCount = 0;
    }

    /**
     * Prefers the host's filter content type and falls back to its plain content type. The result
     * is sent with the field-list request, and onItemChanged uses it to pick the label for a
     * "search" field.
     */
    public String resolveContentType() {
        String contentType = callback.getFilterContentType();
        if (contentType == null) contentType = callback.getContentType();
        return contentType;
    }

    /**
     * Fetches only when the device is connected and the host's plain content type is non-empty.
     * Even so, the request carries resolveContentType's value. The request code 63 routes the
     * answer to the first branch of onItemChanged.
     */
    private void fetchFilterFields() {
        if(NetworkUtil.isConnected(getActivity())) {
            if(callback.getContentType() != null && !callback.getContentType().isEmpty()){
                loadingBar.setVisibility(View.VISIBLE);
                String search = resolveContentType();
                new SearchFieldsCall(this, search, 63);
            }
        } else {
            Toast.makeText(getActivity(), "No internet connection. Couldn't fetch filter parameters.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the first field whose type is daterange, dropdown or text, ignoring case. If there
     * is none it falls back to the first field, so the list must not be empty. Example: types
     * label, dropdown, text give the dropdown field.
     */
    private FilterFieldModel firstSupportedField(ArrayList<FilterFieldModel> modelArrayList) {
        for (FilterFieldModel model : modelArrayList) {
            if (model.getType().equalsIgnoreCase("daterange") || model.getType().equalsIgnoreCase("dropdown") || model.getType().equalsIgnoreCase("text")) {
                return model;
            }
        }
        return modelArrayList.get(0);
    }
    /**
     * Counts the fields of the three types the entry panel can show. A result of zero makes
     * onItemChanged show the empty message.
     */
    private int countSupportedFields(ArrayList<FilterFieldModel> modelArrayList) {
        int count = 0;
        for (FilterFieldModel model : modelArrayList) {
            if (model.getType().equalsIgnoreCase("daterange") || model.getType().equalsIgnoreCase("dropdown") || model.getType().equalsIgnoreCase("text")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Indexes every field by id; a later field with the same id replaces the earlier one. For each
     * field with a URL it increments pendingChoiceRequests before sending request 64 with the
     * field id. The response returns that id as its detail, which is how onItemChanged finds the
     * field.
     */
    private void loadFieldChoices() {
        for (int i = 0; i < filterFields.size(); i++) {
            fieldsById.put(filterFields.get(i).getId(), filterFields.get(i));
            if (filterFields.get(i).getUrl() != null) {
                pendingChoiceRequests++;
                new FieldContentRequest(getActivity(), this, filterFields.get(i).getUrl(), filterFields.get(i).getId(), callback.getContentType(), 64);
            }
        }
    }

    /**
     * Switches the entry panel to the two date boxes. Typing is turned off in the boxes, and a tap
     * opens a date picker. Each tap reads both boxes' current text, so each picker's limits follow
     * the other end's latest value.
     */
    private void showDateRangeField(final Bundle bundle) {
        choicesRecycler.setVisibility(View.GONE);
        dateRangeLayout.setVisibility(View.VISIBLE);
        emptyChoicesText.setVisibility(View.GONE);
        textFieldView.setVisibility(View.GONE);

        final FilterFieldModel model = bundle.getParcelable("field");
        fieldTitle.setText(model.getName());
        final TextBoxView fromView = fieldEntryView.findViewById(R.id.tbv_date_from);
        final TextBoxView toView = fieldEntryView.findViewById(R.id.tbv_date_to);
        fromView.setEditable(false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(fromView, model, "from", fromView.getText(), toView.getText());
            }
        });
        toView.setEditable(false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(toView, model, "to", fromView.getText(), toView.getText());
            }
        });

        hideSearchBox();

        if(model.getDates().keys().hasNext()) {
            fieldClearButton.setVisibility(View.VISIBLE);
        } else {
            fieldClearButton.setVisibility(View.GONE);
        }

        // restoreDateValues sets the clear button again with a null guard and refills or empties
        // both boxes from the model.
        restoreDateValues(model, fromView, toView);
    }

    /**
     * Stored bounds have the form "yyyy-MM-dd HH:mm:ss", as setDateRange writes them, and split("
     * ")[0] keeps only the date part. Both boxes are emptied first, so a range that has only "to"
     * leaves "from" blank.
     */
    private void restoreDateValues(FilterFieldModel model, TextBoxView fromView, TextBoxView toView) {
        if(model.getDates() != null && model.getDates().keys().hasNext()) {
            fieldClearButton.setVisibility(View.VISIBLE);
            JSONObject dateJsonData = model.getDates();
            fromView.setText("");
            toView.setText("");
            if(dateJsonData.has("from")){
                fromView.setText(MelrodexUtils.jsonStringOrNull(dateJsonData,"from").split(" ")[0]);
            }

            if(dateJsonData.has("to")){
                toView.setText(MelrodexUtils.jsonStringOrNull(dateJsonData,"to").split(" ")[0]);
            }
        }
        else{
            fieldClearButton.setVisibility(View.GONE);
            fromView.setText("");
            toView.setText("");
        }
    }

    /**
     * Shows the choice list for a dropdown field. setupSearchBox may replace this adapter with one
     * that it filters. The clear button appears when there is a single selection or the
     * multi-select array is non-empty. The empty note appears when the field has no values, for
     * example when its choice request failed.
     */
    private void showDropdownField(Bundle bundle) {
        dateRangeLayout.setVisibility(View.GONE);
        choicesRecycler.setVisibility(View.VISIBLE);
        textFieldView.setVisibility(View.GONE);

        final FilterFieldModel field = bundle.getParcelable("field");
        fieldTitle.setText(field.getName());

        FilterChoiceAdapter adapter = new FilterChoiceAdapter(this, field);
        choicesRecycler.setAdapter(adapter);

        setupSearchBox(field);


        if(field.getSelection().isEmpty() && field.getSelections().length()<=0) {
            fieldClearButton.setVisibility(View.GONE);
        }else {
            fieldClearButton.setVisibility(View.VISIBLE);
        }


        if(field.getValues().length()==0){
            emptyChoicesText.setVisibility(View.VISIBLE);
        }
        else{
            emptyChoicesText.setVisibility(View.GONE);
        }
    }

    /**
     * Only fields named category, status or transaction type, ignoring case, get the search box;
     * all others hide it. The watcher rebuilds the list from getFieldsList out of the items in
     * getFieldsListCopy whose names contain the typed text, ignoring case. Example: typing "pen"
     * keeps "Pending" and "Open". Empty text restores every item and the plain search icon.
     */
    private void setupSearchBox(final FilterFieldModel field) {
        if(field.getName().equalsIgnoreCase("category") || field.getName().equalsIgnoreCase("status") || field.getName().equalsIgnoreCase("transaction type")) {

            searchBox.setVisibility(View.VISIBLE);
            searchSeparator.setVisibility(View.VISIBLE);

            final ArrayList<FilterFieldModel.Fields> syncedArrayList = field.getFieldsList();
            final ArrayList<FilterFieldModel.Fields> copyArrayList = field.getFieldsListCopy();
            FilterChoiceAdapter adapter = new FilterChoiceAdapter(FilterFragment.this,field);
            choicesRecycler.setAdapter(adapter);
            // The search box is shared between fields. The old watcher must go before a new one is
            // added, or typing would also rewrite the list of the field shown earlier.
            contentEdit.removeTextChangedListener(fieldSearchWatcher);
            fieldSearchWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    try {
                        // The text is saved on the model, so when the same field is opened again
                        // the setText below restores both the text and the filtered list.
                        field.setChoiceSearchText(s.toString());
                        if(!TextUtils.isEmpty(s.toString())) {
                            syncedArrayList.clear();
                            setIconResource(rightDrawable, R.drawable.ic_cross_fill);
                            for(FilterFieldModel.Fields itemField : copyArrayList) {
                                if(itemField.getName().toLowerCase().contains(s.toString().toLowerCase())){
                                    syncedArrayList.add(itemField);
                                }
                            }
                            choicesRecycler.getAdapter().notifyDataSetChanged();
                            choicesRecycler.removeAllViews();
                        }else {
                            syncedArrayList.clear();
                            syncedArrayList.addAll(copyArrayList);
                            choicesRecycler.getAdapter().notifyDataSetChanged();
                            choicesRecycler.removeAllViews();
                            setIconResource(rightDrawable, R.drawable.grey_search);
                        }
                    }catch (Exception e) {
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            contentEdit.addTextChangedListener(fieldSearchWatcher);
            // The right icon only empties the box. Emptying it fires the watcher's empty branch,
            // which restores the full list and the search icon.
            rightDrawable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(contentEdit.getText().toString().length()>0) {
                        contentEdit.setText("");
                    }
                }
            });
            // Runs after the new watcher is attached, so the saved search text is applied to the
            // list at once; empty saved text shows every choice.
            contentEdit.setText(field.getChoiceSearchText());
        }
        else{
            hideSearchBox();
        }

    }

    private void setIconResource(ImageView searchIcon, int resourceId) {
        searchIcon.setImageResource(resourceId);
    }

    private void setFetchingVisible(boolean visible) {
        fetchingBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the free-text box for a text field. The views are found through getView, so this must
     * run only while the fragment's view exists.
     */
    private void showTextSearchField(Bundle bundle) {
        choicesRecycler.setVisibility(View.GONE);
        dateRangeLayout.setVisibility(View.GONE);
        emptyChoicesText.setVisibility(View.GONE);
        textFieldView.setVisibility(View.VISIBLE);

        hideSearchBox();

        final FilterFieldModel field = bundle.getParcelable("field");
        fieldTitle.setText(field.getName());

        final TextInputLayout searchTextEdit = getView().findViewById(R.id.til_text_search);
        final TextInputEditText searchTextContent = getView().findViewById(R.id.tie_text_search);
        final TextView searchMessageText = getView().findViewById(R.id.text_search_message);

        String searchMessage = getString(R.string.text_search_message);
        SpannableString spannableString = new SpannableString(searchMessage);
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.grey_search);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Draws the search icon over the character at index 31 of the message string resource, so
        // the message must be at least 32 characters long and have the placeholder at that index.
        spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), 31, 32, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        searchMessageText.setText(spannableString);


        // The end icon applies the text kept on the model, which textSearchWatcher updates on each
        // keystroke. Null or empty text sends nothing.
        searchTextEdit.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String queryText = field.getChoiceSearchText();
                if(queryText == null || queryText.isEmpty()) return;
                applyTextSearch(field.getId(), queryText);
            }
        });

        String queryText = field.getChoiceSearchText();

        // The old watcher still holds the previous field's model. Removing it before setText keeps
        // the restored text from being written into that other field.
        if (textSearchWatcher != null) {
            searchTextContent.removeTextChangedListener(textSearchWatcher);
        }
        // Fills the box before the new watcher is added, so restoring the text does not fire the
        // new watcher.
        searchTextContent.setText(queryText == null || queryText.isEmpty() ? "" : queryText);
        textSearchWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                field.setChoiceSearchText(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        };
        searchTextContent.addTextChangedListener(textSearchWatcher);
    }

    /**
     * Clears everything. It replaces the pagination, asks for the unfiltered count with request 76
     * (admins use the variant that takes isAdmin), and clears each field's dates, selections,
     * search text and dropdown item flags. Then it clears the merchant text, rebuilds the field
     * list and reloads with the empty query. If no fields have loaded, only the count request and
     * the new pagination take effect.
     */
    private void resetFilters() {
        pagination = new Pagination();
        if(!isAdmin) {
            new SearchRequest(this, callback.getContentType(), new Pagination(), 76);
        }
        else{
            new SearchRequest(this, callback.getContentType(), new Pagination(), 76, isAdmin);
        }
        if (filterFields != null) {
            for (int i = 0; i < filterFields.size(); i++) {

                FilterFieldModel fieldModel = filterFields.get(i);


                fieldModel.setDates(new JSONObject());
                fieldModel.setSelections(new JSONArray());
                //Clear single select filter
                fieldModel.setSelection("");

                fieldModel.setChoiceSearchText("");
                if(filterFields.get(i).getType().equalsIgnoreCase("dropdown")){
                    for(int j =0; j<filterFields.get(i).getFieldsList().size(); j++){
                        //Clear multiple select filter
                        filterFields.get(i).getFieldsList().get(j).setSelected(false);
                    }
                }
            }
            // Runs onClick's merchant-clear branch. Its setText("") also fires merchantEdit's
            // watcher, which sends an empty search query to the host through the merchant search
            // branch.
            merchantClearText.performClick();
            int selectedIndex = filterAdapter.selectedIndex;
            // Builds a new adapter so every row redraws from the cleared models, carrying over the
            // highlighted row index.
            filterAdapter = new FilterListAdapter(getActivity(), filterFields, this);
            filterAdapter.setSelectedIndex(selectedIndex);
            fieldsRecycler.setAdapter(filterAdapter);

            resetFieldInputs();

            reloadList();
        }
    }

    /**
     * Refreshes the choice list and empties both date boxes and the text box, so no input still
     * shows a value after the models are cleared. It needs the fragment's view to exist.
     */
    private void resetFieldInputs() {
        if(choicesRecycler.getAdapter()!=null)
            choicesRecycler.getAdapter().notifyDataSetChanged();
        TextBoxView fromView = fieldEntryView.findViewById(R.id.tbv_date_from);
        TextBoxView toView = fieldEntryView.findViewById(R.id.tbv_date_to);
        fromView.setText("");
        toView.setText("");
        fieldClearButton.setVisibility(View.GONE);
        TextInputEditText content = getView().findViewById(R.id.tie_text_search);
        content.setText("");
    }

    /**
     * Hides the shared search box and detaches the current dropdown's watcher, so later text
     * changes cannot filter a field that is no longer shown.
     */
    private void hideSearchBox(){
        searchBox.setVisibility(View.GONE);
        searchSeparator.setVisibility(View.GONE);
        contentEdit.removeTextChangedListener(fieldSearchWatcher);

    }

    /**
     * Opens a picker that starts on today's date and does nothing once the fragment is detached.
     * The month is offset by one because the picker's months start at zero, and month and day are
     * zero-padded. Example: y, 0, 5 gives "y-01-05".
     */
    private void showDatePicker(final TextBoxView view, final FilterFieldModel model, final String type, String fromDate, String toDate) {
        if (getContext() == null) return;
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),  new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                String date = y + "-" + String.format("%02d", (m + 1)) + "-" + String.format("%02d", d);
                view.setText(date);
                setDateRange(model.getId(), view.getText(), type);
            }
        }, year, month, day);
        // For the "to" picker the earliest date is the chosen "from" date, or the epoch when none
        // is set, and the latest is the end of today. For the "from" picker the latest is the
        // chosen "to" date, or the end of today. This keeps the range in order and out of the
        // future.
        if(type.equalsIgnoreCase("to")){
            long max = MelrodexUtils.endOfTodayMillis();
            long min = 0L;
            if (!fromDate.isEmpty()) {
                min = MelrodexUtils.parseDateToMillisSafe(fromDate, "yyyy-MM-dd");
            }
            // end date cannot be before the start date
            datePickerDialog.getDatePicker().setMinDate(min);
            datePickerDialog.getDatePicker().setMaxDate(max);
        }
        else {
            final Calendar maxCal = Calendar.getInstance();

            long max = MelrodexUtils.endOfTodayMillis();
            long min = 0L;

            if (!toDate.isEmpty()) {
                max = MelrodexUtils.parseDateToMillisSafe(toDate, "yyyy-MM-dd");
            }

            maxCal.setTimeInMillis(max);

            datePickerDialog.getDatePicker().setMinDate(min);
            datePickerDialog.getDatePicker().setMaxDate(max);
        }
        datePickerDialog.show();

    }

    //Actions
    public void setDateRange(String fieldId, String date, String type) {
        // An empty query string is treated as "{}". A "from" date is stored with " 00:00:00" and a
        // "to" date with " 23:59:59", so a one-day range covers the whole day. An empty date
        // leaves that bound as it was. The field's whole date object then replaces its entry in
        // the query. On a JSON error the change is dropped.
        try {
            String query = pagination.getQuery();
            if(query == null || query.isEmpty()) {
                query = "{}";
            }

            JSONObject fieldQuery = new JSONObject(query);

            FilterFieldModel model = fieldsById.get(fieldId);
            if(type.equalsIgnoreCase("from")){
                if(!date.equals("")){
                    if(model.getDates() == null){
                        model.setDates(new JSONObject());
                    }
                    model.getDates().put("from",date+" 00:00:00");
                }
            }
            else{
                if(!date.equals("")){
                    if(model.getDates() == null){
                        model.setDates(new JSONObject());
                    }
                    model.getDates().put("to",date+" 23:59:59");
                }
            }

            // Writing the full date object means a range with both bounds appears in the query as
            // {"from": ..., "to": ...} under the field id.
            fieldQuery.put(fieldId, model.getDates());

            pagination.setQuery(fieldQuery.toString());
            filterAdapter.notifyDataSetChanged();
            fieldClearButton.setVisibility(View.VISIBLE);
            reloadList();
        } catch (JSONException e) {
        }
    }

    /**
     * Removes the field's key from the query, empties its dates, reloads the list and blanks both
     * date boxes. Unlike setDateRange there is no "{}" fallback, so if the query does not parse,
     * the catch skips every later step, including blanking the boxes.
     */
    public void clearDateRange(String fieldId) {
        try {
            JSONObject query = new JSONObject(pagination.getQuery());
            query.remove(fieldId);
            pagination.setQuery(query.toString());

            FilterFieldModel fieldModel = fieldsById.get(fieldId);
            fieldModel.setDates(new JSONObject());
            filterAdapter.notifyDataSetChanged();
            reloadList();
            ((TextBoxView) dateRangeLayout.findViewById(R.id.tbv_date_from)).setText("");
            ((TextBoxView) dateRangeLayout.findViewById(R.id.tbv_date_to)).setText("");
            fieldClearButton.setVisibility(View.GONE);
        } catch (JSONException e) {
        }
    }

    /**
     * Stores the raw search string under the field id, replacing any earlier text for that field,
     * and then reloads. An empty query string is first treated as "{}".
     */
    public void applyTextSearch(String fieldId, String searchString) {
        try {
            String query = pagination.getQuery();
            if(query == null || query.isEmpty()) {
                query = "{}";
            }
            JSONObject fieldQuery = new JSONObject(query);

            FilterFieldModel model = fieldsById.get(fieldId);
            fieldQuery.put(fieldId, searchString);

            pagination.setQuery(fieldQuery.toString());
            fieldClearButton.setVisibility(View.VISIBLE);
            filterAdapter.notifyDataSetChanged();
            reloadList();
        } catch (JSONException e) {
        }
    }

    /**
     * Removes the field's key, empties the text stored on the model, reloads and blanks the shared
     * text box. It needs the fragment's view and a query that parses.
     */
    public void clearTextSearch(String fieldId) {
        try {
            JSONObject query = new JSONObject(pagination.getQuery());
            query.remove(fieldId);
            pagination.setQuery(query.toString());

            FilterFieldModel fieldModel = fieldsById.get(fieldId);
            fieldModel.setChoiceSearchText("");
            filterAdapter.notifyDataSetChanged();
            reloadList();
            ((TextInputEditText) getView().findViewById(R.id.tie_text_search)).setText("");
            fieldClearButton.setVisibility(View.GONE);
        } catch (JSONException e) {
        }
    }


    /**
     * For a single-select field, each selected item is unselected and reported through onSaved
     * with false; onResult then empties the selection and drops the key. For a multi-select field,
     * all items are unselected and onError drops the key and array in one step instead of removing
     * them value by value. The choice list must already have an adapter.
     */
    public void clearDropdownSelection(int position){

        FilterFieldModel filterField = filterFields.get(position);
        if(!filterField.getBehaviour().equalsIgnoreCase("multiselect")){
            //single select
            for(int i=0; i<filterField.getFieldsList().size();i++){

                if(filterField.getFieldsList().get(i).isSelected()){
                    filterField.getFieldsList().get(i).setSelected(false);
                    onSaved(filterField.getId(), filterField.getFieldsList().get(i).getId(), false);
                }

            }
        }
        else{
            //multi select
            for(int i=0; i<filterField.getFieldsList().size();i++){

                    filterField.getFieldsList().get(i).setSelected(false);

            }
            onError(filterField.getId());

        }
        choicesRecycler.getAdapter().notifyDataSetChanged();

    }

    /**
     * Passes straight to onResult, so a save from the choice adapter updates the query the same
     * way as a result.
     */
    @Override
    public void onSaved(String fieldId, String value, boolean status) {
        onResult(fieldId, value, status);
    }

    /**
     * Removes the field's key, empties its selection array and reloads. clearDropdownSelection
     * uses this to clear a multi-select field in one step.
     */
    @Override
    public void onError(String fieldId) {
        try {
            JSONObject query = new JSONObject(pagination.getQuery());
            query.remove(fieldId);
            pagination.setQuery(query.toString());

            FilterFieldModel fieldModel = fieldsById.get(fieldId);
            fieldModel.setSelections(new JSONArray());
            filterAdapter.notifyDataSetChanged();
            reloadList();
        } catch (JSONException e) {

        }
    }



    @Override
    public void onResult(String fieldId, String value, boolean selected) {
        //Adds or removes the value from the single or multi select query

        FilterFieldModel fieldModel = fieldsById.get(fieldId);
        // A single-select field keeps one value: selecting replaces it and unselecting drops the
        // key. A multi-select field starts from the array already in the query and appends on
        // select, with no check for duplicates. On unselect it removes only the last index that
        // matches, ignoring case. Example: ["a","b"] with "b" unselected gives removeIndex 1 and
        // the result ["a"]. An array that becomes empty removes the key.
        try {
            String query = pagination.getQuery();
            if(query == null || query.isEmpty()) {
                query = "{}";
            }
            JSONObject fieldQuery = new JSONObject(query);

            //single select
            if (!fieldModel.getBehaviour().equalsIgnoreCase("multiselect")) {
                if (selected) {
                    fieldModel.setSelection(value);
                    fieldQuery.put(fieldId, fieldModel.getSelection());
                } else {
                    fieldModel.setSelection("");
                    fieldQuery.remove(fieldId);
                }
            }

            //multi select
            else {
                JSONArray selections;
                if (fieldQuery.has(fieldId)) {
                    selections = fieldQuery.getJSONArray(fieldId);
                } else {
                    selections = new JSONArray();
                }
                int removeIndex = -1;
                //If user has selected value, add in the array
                if (selected) {
                    selections.put(value);
                } else {

                    for (int i = 0; i < selections.length(); i++) {
                        if (selections.get(i).toString().equalsIgnoreCase(value)) {
                            removeIndex = i;
                        }
                    }

                    JSONArray temporarySelections = new JSONArray();
                    for (int i = 0; i < selections.length(); i++)
                        if (i != removeIndex)
                            try {
                                temporarySelections.put(selections.get(i));
                            } catch (JSONException e) {
                            }
                    selections = temporarySelections;
                }
                fieldModel.setSelections(selections);

                if (selections.length() != 0)
                    fieldQuery.put(fieldId, selections);
                else
                    fieldQuery.remove(fieldId);
            }
            pagination.setQuery(fieldQuery.toString());

            // The field list is refreshed only while FilterChoiceAdapter's static selectionEnabled
            // flag is false. The reload runs either way.
            if(!FilterChoiceAdapter.selectionEnabled) filterAdapter.notifyDataSetChanged();
            reloadList();

            // Shows the clear button while the field still holds a single selection or a non-empty
            // selection array.
            if(fieldModel.getSelection().isEmpty() && fieldModel.getSelections().length()<=0) {
                fieldClearButton.setVisibility(View.GONE);
            }else {
                fieldClearButton.setVisibility(View.VISIBLE);
            }


        } catch (JSONException e) {
        }
    }

    /**
     * Shows the fetching bar, resets the start index to 0 so results start from the first item,
     * and calls the host's onRefresh. It then sends search request 21 with the current pagination,
     * using the admin variant when isAdmin is true. No request is sent while the host's content
     * type is null or empty.
     */
    private void reloadList() {
        setFetchingVisible(true);
        pagination.setStartIndex(0);
        callback.onRefresh();

        if(!isAdmin) {
            if(callback.getContentType()!=null && !callback.getContentType().isEmpty()) {
                new SearchRequest(this, callback.getContentType(), pagination, 21);
            }
        }
        else{
            if(callback.getContentType()!=null && !callback.getContentType().isEmpty()) {
                new SearchRequest(this, callback.getContentType(), pagination, 21, isAdmin);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_filter_merchant_search_enter:
                // The merchant text goes to the host as its search query and into the offline query under
                // "searchString", which restoreSearchText reads back. If the offline query does
                // not parse, it is left as it was.
                callback.setSearchQuery(merchantEdit.getText().toString());
                searchedMerchantText.setText(merchantEdit.getText().toString());
                merchantClearText.setVisibility(View.VISIBLE);

                try{
                    JSONObject offlineQuery = new JSONObject(pagination.getOfflineQuery());
                    offlineQuery.put("searchString",merchantEdit.getText().toString());
                    pagination.setOfflineQuery(offlineQuery.toString());
                }
                catch (JSONException ignored){

                }
                callback.setPagination(pagination);
                updateFilterSummary();
                break;
            // Empties the merchant label and text and updates the summary. Emptying merchantEdit
            // fires its watcher, which also runs the search branch above with empty text.
            case R.id.tv_merchant_clear:
                searchedMerchantText.setText("");
                merchantClearText.setVisibility(View.INVISIBLE);
                merchantEdit.setText("");
                callback.hideLoading();
                refreshResultSummary(false);
                break;
            case R.id.tv_filter_clear:
                resetFilters();
                break;
            // Clears only the field now open in the entry panel, chosen by selectedFieldIndex.
            case R.id.tv_field_clear:
                clearFieldSelection(selectedFieldIndex);
                break;
            // The close icon and the apply button both hand control to the host's onLoadMore; the
            // filters are already applied through reloadList.
            case R.id.iv_cross:
                callback.onLoadMore();
                break;
            // Setting applyOnLoad before the reset makes the reset's search response call
            // onLoadMore once, so the host loads the unfiltered list.
            case R.id.btn_cancel:
                applyOnLoad = true;
                resetFilters();
                break;
            case R.id.btn_apply:
                callback.onLoadMore();
                break;
        }
    }

    /**
     * Chooses how to clear from the field type. Fields of other types only have the clear button
     * hidden.
     */
    private void clearFieldSelection(int position) {
        if(filterFields.get(position).getType().equalsIgnoreCase("daterange")){
            clearDateRange(filterFields.get(position).getId());
        }
        else if(filterFields.get(position).getType().equalsIgnoreCase("dropdown")){
            clearDropdownSelection(position);
        }
        else if(filterFields.get(position).getType().equalsIgnoreCase("text")){
            clearTextSearch(filterFields.get(position).getId());
        }
        fieldClearButton.setVisibility(View.GONE);
    }

    @Override public void onDetach() {super.onDetach();}

    @Override public void onStop() {super.onStop();}

    /**
     * Clears the static reference only if it still points here, so a newer fragment created before
     * this one is destroyed stays reachable.
     */
    @Override public void onDestroy() {super.onDestroy(); if (instance == this) instance = null;}

    @Override public void onDestroyView() { super.onDestroyView(); }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(FilterFragment.class.getSimpleName());
    }

    /**
     * indexOf relies on FilterFieldModel.equals, so the bundled model must equal an entry of
     * filterFields or the index becomes -1. Highlighting is set before the panel is built. A type
     * other than the three shown here changes only the highlight.
     */
    @Override
    public void onDataReceived(String type, Bundle bundle) {
        FilterFieldModel field = bundle.getParcelable("field");
        selectedFieldIndex = filterFields.indexOf(field);
        filterAdapter.setSelectedIndex(selectedFieldIndex);
        if(type.equalsIgnoreCase("daterange")){
            showDateRangeField(bundle);
        }
        else if(type.equalsIgnoreCase("dropdown")){
            showDropdownField(bundle);
        }
        else if(type.equalsIgnoreCase("text")){
            showTextSearchField(bundle);
        }

        filterAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemChanged(Object object, int request) {
        // Field list response. A non-200 response or malformed JSON only hides the loading bar.
        if (request == 63) {
            ApiResponse response = (ApiResponse) object;
            if (response.getStatusCode() != 200) {
                loadingBar.setVisibility(View.GONE);
                return;
            }
            try {
                JSONObject responseJSON = new JSONObject(response.getResponseBody());
                JSONArray fieldsJSON = responseJSON.getJSONArray("fields");
                filterFields = FilterFieldModel.getFieldArrayListFromJSONArray(fieldsJSON);


                // If the first field is named "search", it is relabelled for the resolved content
                // type: the merchant label for "transaction", the module label for
                // "report_employee". Any other type keeps the name "search".
                if(filterFields.size() > 0){
                    String type = resolveContentType();
                    FilterFieldModel filterFieldModel =  filterFields.get(0);

                    if(filterFieldModel.getName().equalsIgnoreCase("search")){
                        String fieldName = filterFieldModel.getName(); //Default Name
                        if(type.equalsIgnoreCase("transaction")) fieldName = getString(R.string.label_merchant_name);
                        else if(type.equalsIgnoreCase("report_employee")) {
                            fieldName = getString(R.string.label_module_name, MelrodexUtils.getFlexText("1",getString(R.string.title_module_report)));
                        }
                        filterFieldModel.setName(fieldName);
                    }
                }
                filterAdapter = new FilterListAdapter(getActivity(), filterFields, this);
                fieldsRecycler.setAdapter(filterAdapter);

                // Must run before the pending check below, because it sets pendingChoiceRequests
                // and fills fieldsById.
                loadFieldChoices();

                // Show/hide empty message based on supported field count
                if (countSupportedFields(filterFields) == 0) {
                    loadingBar.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
                // While choice requests are still out, the rest of the work waits for the last 64
                // response, which runs the same restore and panel steps. When there are none, they
                // run here.
                if(pendingChoiceRequests != 0 ) return;
                loadingBar.setVisibility(View.GONE);
                if (filterFields.size() <= 0) return;
                // Restores the saved state only when the query or the offline query is longer than
                // two characters, so an empty "{}" skips it.
                if(this.pagination!=null && this.pagination.getQuery().length()>2 || this.pagination.getOfflineQuery().length()>2){
                    restoreQueryState();
                }
                // Opens the entry panel on the first supported field, as if the user had tapped
                // it.
                Bundle bundle = new Bundle();
                FilterFieldModel field = firstSupportedField(filterFields);
                bundle.putParcelable("field", field);
                onDataReceived(field.getType(), bundle);


            } catch (JSONException e) {
                loadingBar.setVisibility(View.GONE);
            }
        }

        else if (request == 64) {
            // The response is counted even when it failed, so one bad choice request cannot hold
            // the panel back. Choices go to the field whose id came back as the response detail.
            ApiResponse response = (ApiResponse) object;
            receivedChoiceCount++;
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject responseJSON = new JSONObject(response.getResponseBody());
                    String fieldId = response.getDetail();

                    fieldsById.get(fieldId).setValues(responseJSON.getJSONArray("choices"));
                } catch (JSONException e) {
                }
            }
            // Only the response that brings receivedChoiceCount up to pendingChoiceRequests goes
            // on. Example: with three URLs, the first two responses return here and the third
            // restores state and opens the panel.
            if(receivedChoiceCount != pendingChoiceRequests) return;
            loadingBar.setVisibility(View.GONE);
            if(this.pagination!=null && this.pagination.getQuery().length()>2 || this.pagination.getOfflineQuery().length()>2){
                restoreQueryState();
            }
            if (filterFields.size() <= 0) return;
            Bundle bundle = new Bundle();
            FilterFieldModel field = firstSupportedField(filterFields);
            bundle.putParcelable("field", field);
            onDataReceived(field.getType(), bundle);
        }

        else if (request == 76) {
            ApiResponse response = (ApiResponse) object;
            if (response.getStatusCode() != 200) return;
            try {
                JSONObject result = new JSONObject(response.getResponseBody());
                int count = result.getInt("count");
                totalCount = count;
                pagination.setFilterTotal(count);
                refreshResultSummary(false);
            } catch (JSONException e) {
            }
        }

        else if (request == 21) {
            ApiResponse response = (ApiResponse) object;
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject content = new JSONObject(response.getResponseBody());
                    int count = content.getInt("count");
                    String result = content.getString("result");
                    if(result!=null){
                        try{
                            JSONArray jsonArray = new JSONArray(result);
                            int len = jsonArray.length();
                            pagination.setStartIndex(len);
                        }
                        catch (JSONException ignored){
                        }
                    }
                    totalCount = count;
                    pagination.setTotal(count);
                    callback.setPagination(pagination);
                    callback.showMessage(result);

                    // Repeats the merchant search so the host's search query and the offline query
                    // carry the merchant text into the new pagination.
                    if(merchantEdit.getText().toString().length()>0) merchantSearchButton.performClick();

                    refreshResultSummary(false);
                    setFetchingVisible(false);

                    if(applyOnLoad){
                        applyOnLoad = false;
                        callback.onLoadMore();
                    }
                } catch (JSONException e) {
                }
            } else {
                // A failed search hides the fetching bar and cancels any pending apply, so a later
                // success cannot trigger onLoadMore.
                setFetchingVisible(false);
                applyOnLoad = false;
            }
        }
    }

    /**
     * Uses totalCount only when it is positive and pagination exists, otherwise 0. If the merchant
     * label has text, the count is rewritten with totalCount unchanged.
     */
    private void updateResultCount(boolean disableClearIcon) {
        int itemCount = totalCount > 0 && pagination != null ? totalCount : 0;

        resultCountText.setText(getString(R.string.text_pagination_count, itemCount));
        if (searchedMerchantText.getText().toString().length() > 0) {
            resultCountText.setText(getString(R.string.text_pagination_count, totalCount));
        }

    }

    /**
     * Redraws the count and filter title, then passes the text before the first "/" to the host's
     * showError, adding " Items" when a slash was present. Example: "3/40" gives "3 Items".
     * Refreshing is enabled whenever the query holds anything other than "{}".
     */
    private void refreshResultSummary(boolean isDisableClear) {
        updateResultCount(isDisableClear);
        updateFilterCount();
        Log.e("tvresultCount",resultCountText.getText().toString());
        String[] parts = resultCountText.getText().toString().split("/");

        String resultCount = parts[0];
        if (parts.length > 1){
            resultCount +=" Items";
        }

        String query = pagination.getQuery();
        boolean enable = query != null && !query.isEmpty() && !query.equals("{}");
        callback.setRefreshing(enable);
        callback.showError(resultCount);

    }

    /**
     * Counts the query keys as active filters. A merchant search adds one more and replaces the
     * count text with the host's page over totalCount. Example: two field keys plus merchant text
     * give "Filter (3)", and "2/40 Items" is passed on as "2 Items". The filter count is also
     * handed to the host's setPage.
     */
    private void updateFilterSummary() {
        int fieldCount = 0;
        try {
            JSONObject query = new JSONObject(pagination.getQuery());
            fieldCount = query.names() != null ? query.names().length() : 0;
        } catch (JSONException e) {
        }
        if (searchedMerchantText.getText().toString().length() > 0) {
            fieldCount++;
            resultCountText.setText(callback.getPage() + "/" + totalCount + " Items");

        } else {
            updateResultCount(false);
            merchantClearText.setVisibility(View.INVISIBLE);
        }
        titleText.setText("Filter (" + fieldCount + ")");
        if (fieldCount > 0) clearFilterText.setVisibility(View.VISIBLE);
        else clearFilterText.setVisibility(View.GONE);
        callback.setPage(fieldCount);

        String[] parts = resultCountText.getText().toString().split("/");

        String resultCount = parts[0];
        if (parts.length > 1){
            resultCount +=" Items";
        }

        String query = pagination.getQuery();
        boolean enable = query != null && !query.isEmpty() && !query.equals("{}");
        callback.setRefreshing(enable);
        callback.showError(resultCount);
    }

    /**
     * Counts the query keys without the merchant search. A null or malformed query counts as zero,
     * because both exceptions are caught.
     */
    private void updateFilterCount() {
        int fieldCount = 0;
        try {
            JSONObject query = new JSONObject(pagination.getQuery());
            fieldCount = query.names() != null ? query.names().length() : 0;
        } catch (JSONException | NullPointerException e) {
        }
        titleText.setText("Filter (" + fieldCount + ")");
        if (fieldCount > 0) clearFilterText.setVisibility(View.VISIBLE);
        else clearFilterText.setVisibility(View.GONE);
        callback.setPage(fieldCount);
    }

    /**
     * Runs only after all choices have arrived, so the dropdown items exist to be marked as
     * selected.
     */
    private void restoreQueryState() {
        restoreSearchText();
        restoreSelections();
    }
    /**
     * Setting merchantEdit fires its watcher, so the restored text is also sent to the host
     * through the merchant search branch.
     */
    private void restoreSearchText() {
        try {
            JSONObject offlineQuery = new JSONObject(pagination.getOfflineQuery());
            if (offlineQuery.has("searchString")) {
                String search = offlineQuery.getString("searchString");
                merchantEdit.setText(search);
            }
        } catch (JSONException ignored) {
        }
    }
    /**
     * Copies each query entry back onto its field model by id. Dates become the model's date
     * object, a single value marks the items whose id matches it (ignoring case), and an array
     * marks every listed item. Text fields have no branch here. Any key with no matching field
     * ends the method through the broad catch and skips the adapter refresh.
     */
    private void restoreSelections() {
        try {
            JSONObject query = new JSONObject(pagination.getQuery());
            JSONArray arrayQuery = query.names();
            if (arrayQuery != null) {
                for (int i = 0; i < arrayQuery.length(); i++) {

                    FilterFieldModel model = fieldsById.get(arrayQuery.getString(i));
                    if(model.getType().equalsIgnoreCase("daterange")){
                        model.setDates(query.getJSONObject(arrayQuery.getString(i)));
                    }
                    else if(model.getType().equalsIgnoreCase("dropdown")){
                        if (!model.getBehaviour().equalsIgnoreCase("multiselect")) {
                            //single select
                            model.setSelection(query.getString(arrayQuery.getString(i)));
                            for(int j =0; j<model.getFieldsList().size(); j++){
                                if(model.getFieldsList().get(j).getId().equalsIgnoreCase(query.getString(arrayQuery.getString(i)))){
                                    model.getFieldsList().get(j).setSelected(true);
                                }
                            }
                        }
                        else{
                            //multi select
                            JSONArray jsonArray = query.getJSONArray(arrayQuery.getString(i));
                            model.setSelections(jsonArray);

                            // Turns the array into ids by stripping brackets and quotes and
                            // splitting on commas. Example: ["1","2"] becomes "1,2" and then 1 and
                            // 2. An id that contains a comma or a quote will not match.
                            List<String> values = Arrays.asList(jsonArray.toString().replace("[", "").replace("]", "").replace("\"", "").split(","));
                            for(int j =0; j<model.getFieldsList().size(); j++){
                                if(values.contains(model.getFieldsList().get(j).getId())) {
                                    model.getFieldsList().get(j).setSelected(true);
                                }
                            }

                        }
                    }
                }
            }
            filterAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }


}
