package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melrodex.models.StatusModel;
import com.melrodex.models.TRFConfigFieldModel;
import com.melrodex.models.TRFModel;
import com.melrodex.models.TravelRequestModel;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * One trip (travel request) of a submitted travel request form, shown read-only: the trip form of
 * CreateTRActivity opened as submitted. Extras as CreateTRActivity reads them ("travelRequest",
 * "travel_values", "TRF_ID"), plus "trf" (the form). The field rows built for it
 * (BuildFieldViewRunnable, ConfigLoaderThread, ChildFieldsLoaderThread and their callbacks) read
 * the members below.
 */
public class ViewTRActivity extends CreateTRActivity {
    /** Set while a picker opened from a field is open, cleared a second after values load. */
    public boolean isBusy;
    public ArrayList<StatusModel> statusList = new ArrayList<>();
    public Activity activity = this;
    public boolean editable;
    /** The form's id, handed to the booking screens. */
    public String trfId;
    public Button submitButton;
    public TRFModel trfModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("submitted", true);
        super.onCreate(savedInstanceState);
        trfId = getIntent().getStringExtra("TRF_ID");
        trfModel = getIntent().getParcelableExtra("trf");
    }

    public ArrayList<TRFConfigFieldModel> parseConfigFields(JSONArray array) {
        return parseFieldModels(array);
    }

    public void addConfigFields(ArrayList<TRFConfigFieldModel> fields, LinearLayout layout, String headerId, boolean editable, TravelRequestModel travelRequest) {
        populateFields(fields, layout, headerId);
    }

    public boolean collectFieldValues(LinearLayout layout, ArrayList<TRFConfigFieldModel> fields, Boolean set, boolean isHotelCheck, boolean isLegs) {
        return validateAndCollect(layout, fields, set, isHotelCheck, isLegs);
    }

    public boolean validateAndCollectFields(LinearLayout layout, ArrayList<TRFConfigFieldModel> fields, java.util.HashMap values) {
        return collectFieldValues(layout, fields, values);
    }

    public void applyDropdownSelection(int id, String item, int position, ArrayList<String> list, boolean setValue, View parentView) {
        setDropdownValue(id, item, position, list, setValue, parentView);
    }

    public void showTravelAppNotDownloadedDialog() {
        showAppNotDownloadedDialog();
    }
}
