/*
 * Edits a daily-allowance trip timeline held by TripTimelineViewModel and can add server-defined
 * custom fields below it. Toolbar setup fires an ExtraFieldLoader with request code 31. The answer
 * arrives in onItemChanged, which adds an ExtraFieldsFragment tagged "extra" and fills it from the
 * view model. On save, collectFragmentFields gathers the fragment's values, and the scrollPending
 * flag decides whether saveTimeline runs. The observed result then drives a progress dialog,
 * toasts, and finishing with RESULT_OK.
 */
package com.melrodex.android.v2.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.allowance.TripTimelineViewModel;
import com.melrodex.android.v2.allowance.TripTimelineViewModelFactory;
import com.melrodex.android.v2.databinding.TripTimelineBaseBinding;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.DATripTimeline;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.ExtraFieldLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class EditDATimelineActivity extends EverythingDotMe implements ItemChangeListener {

    private TripTimelineBaseBinding binding;
    private TripTimelineViewModel viewModel;
    private ExtraFieldsFragment extraFragment;
    private ProgressDialog timelineProgressDialog;
    /**
     * Save gate: set to true before each collection, and cleared when the custom fields come back
     * invalid.
     */
    private boolean scrollPending = true;
    /**
     * Starts empty and is replaced by the field list from the code-31 response.
     */
    private ArrayList<ExtraFieldModel> extraFields = new ArrayList<ExtraFieldModel>();


    /**
     * Adds a new ExtraFieldsFragment to ll_parent under the tag "extra", which is the tag
     * refreshExtraFragment and the save path look up. Any exception is dropped, which leaves the
     * screen without custom fields.
     */
    private void showExtraFragment() {

        try {

            FragmentManager fm = getSupportFragmentManager();

            extraFragment = ExtraFieldsFragment.newInstance(extraFields, true, false, "extra");
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.ll_parent, extraFragment, "extra");

            ft.commitAllowingStateLoss();
        }catch (Exception e){
        }
    }

    private void setupViewModel() {

        // The timeline, report ID (from "container"), resource ID and edit mode all come from the
        // intent; edit_mode defaults to false.
        final DATripTimeline timeline = (DATripTimeline) getIntent().getSerializableExtra("trip_timeline");
        final String reportId = getIntent().getStringExtra("container");
        final String resourceId = getIntent().getStringExtra("resource_id");
        final boolean editMode = getIntent().getBooleanExtra("edit_mode", false);

        TripTimelineViewModelFactory factory = new TripTimelineViewModelFactory(getApplication(), timeline, reportId, resourceId, editMode);

        // ViewModelProvider keeps the same instance across configuration changes, so the factory's
        // arguments only matter the first time it is created.
        viewModel = new ViewModelProvider(this, factory).get(TripTimelineViewModel.class);
    }

    /**
     * Does nothing when the fragment is not attached yet; it reads viewModel, so it depends on
     * setupViewModel having run.
     */
    private void refreshExtraFragment() {

        FragmentManager fm = getSupportFragmentManager();
        ExtraFieldsFragment ex = (ExtraFieldsFragment) fm.findFragmentByTag("extra");
        if (ex != null) {

            ex.populateFields(viewModel.getExtraFields());
            ex.setFieldsEnabled(true);
        }
    }

    private void showDailyBreakupDialog() {


        String screenName = "Daily Allowance Daily Breakup";
        new ExtraFieldLoader(this, screenName, 31);

    }

    /**
     * Returns the extra custom fields data in a json string array
     */
    private String[] collectFragmentFields(String tag, String[] result) {

        FragmentManager fm = getSupportFragmentManager();
        ExtraFieldsFragment ex = (ExtraFieldsFragment) fm.findFragmentByTag(tag);
        // With no fragment, or a fragment without fields, result comes back unchanged and
        // scrollPending stays true; on the save path, saveTimeline then receives null.
        if (ex != null) {

            // A null fields[0] marks invalid values; fields[1], when present, is parsed as a JSON
            // object string of the field values.
            final String[] fields = ex.collectFieldValues();
            if (ex.hasFields()) {

                // fields[0] null triggers a smooth scroll to the fragment and clears
                // scrollPending. With the flag cleared, the merge below is skipped.
                if (fields != null && fields[0] == null) {

                    if (scrollPending && ex.rootView != null) {

                        // Posted to the scroll view so the scroll runs after pending layout,
                        // moving to the fragment's offset; this happens only while scrollPending
                        // is still true.
                        binding.scrollView.post(() -> binding.scrollView.smoothScrollTo(0, ex.getViewOffset()));
                    }
                    // onOptionsItemSelected sets scrollPending back to true before each save.
                    // While it is false, this call returns result unchanged.
                    scrollPending = false;
                }

                if (scrollPending) {

                    // The save path passes null, so this merge branch is reached only by a caller
                    // that already holds a result.
                    if (result != null) {

                        try {

                            JSONObject response = null;
                            // A JSONException in either parse leaves result as it was passed,
                            // because result[1] is written only after the merge finishes.
                            if (result[1] != null) response = new JSONObject(result[1]);

                            if (fields != null) {

                                if (fields[1] != null) {

                                    JSONObject returnResponse = new JSONObject(fields[1]);
                                    if (response != null) {

                                        // Fragment keys overwrite keys of the same name: merging
                                        // result[1] {"a":1} with fields[1] {"a":2,"b":3} gives
                                        // {"a":2,"b":3}.
                                        final Iterator keys = returnResponse.keys();
                                        while (keys.hasNext()) {

                                            final String key = (String) keys.next();
                                            response.put(key, returnResponse.get(key));
                                        }
                                    } else {

                                        response = returnResponse;
                                    }

                                    result[1] = response.toString();
                                }
                            } else {

                                // A null fields array alongside an existing result also blocks the
                                // save.
                                scrollPending = false;
                            }
                        } catch (JSONException exception) {

                        }
                    } else {

                        if (fields != null && fields[0] != null) {

                            result = new String[]{
                                    fields[0],
                                    fields[1]
                            };
                        }
                    }
                }
            }
        }

        return result;
    }

    private void setupToolbar() {

        setSupportActionBar(binding.toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(getSupportActionBar()).setTitle(null);

        // Not cancelable, so the user cannot dismiss it while a save is LOADING.
        timelineProgressDialog = new ProgressDialog(this);
        timelineProgressDialog.setCancelable(false);
        showDailyBreakupDialog();
    }

    private void observeViewModel() {

        viewModel.getTimelineResult().observe(this, resource -> {

            // Any message is toasted first, whatever the state.
            if (resource.getMessage() != null) {

                Toast.makeText(this, resource.getMessage(), Toast.LENGTH_SHORT).show();
            }
            switch (resource.getState()) {

                case LOADING:

                    timelineProgressDialog.show();
                    break;

                case SUCCESS:

                    timelineProgressDialog.dismiss();

                    // SUCCESS returns RESULT_OK to the caller and closes the screen; ERROR only
                    // dismisses the dialog and keeps the edits on screen.
                    setResult(RESULT_OK);
                    finish();
                    break;

                case ERROR:

                    timelineProgressDialog.dismiss();
                    break;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_edit_da_timeline);

        setupToolbar();
        setupViewModel();

        binding.setViewModel(viewModel);
        binding.executePendingBindings();
        binding.setLifecycleOwner(this);

        observeViewModel();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The save menu is inflated only in edit mode.
        if (viewModel.isEditMode()) {

            getMenuInflater().inflate(R.menu.edit_da_timeline_menu, menu);
            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_save) {

            // Reset before collecting, so an earlier invalid attempt does not block this one.
            scrollPending = true;
            final String[] fields = collectFragmentFields("extra", null);

            // A cleared scrollPending means the custom fields are invalid; nothing is saved.
            if (scrollPending) viewModel.saveTimeline(fields);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(EditDATimelineActivity.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object item, int requestId) {

        switch (requestId) {

            case 31:

                ApiResponse response = (ApiResponse) item;
                // Only a 200 response is used; an empty field list adds no fragment.
                if (response.getStatusCode() == 200) {

                    try {

                        extraFields = response.getExtraFields();
                        Log.e("ScreenName", extraFields.size() + "");
                        if (extraFields.size() > 0) {

                            showExtraFragment();
                            // A committed fragment transaction runs asynchronously, so the 500 ms
                            // delay gives it time to attach before refreshExtraFragment looks it
                            // up by tag. If it is still missing, the refresh is skipped.
                            new Handler().postDelayed(() -> refreshExtraFragment(), 500);

                        }
                    } catch (Exception e) {

                    }
                }
                break;
        }
    }
}
