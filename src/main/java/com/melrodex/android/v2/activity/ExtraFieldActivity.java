package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the extra fields of one row of a split expense: the fields that the transaction's extra
 * field configuration ("extra_fields_pk_list") names, filled with the row's current "values". Done
 * hands back the fragment's collected values ("val") for the row ("itemPos").
 */
public class ExtraFieldActivity extends EverythingDotMe {

    ExtraFieldsFragment fieldsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra_field);
        ArrayList<ExtraFieldModel> fields = new ArrayList<>();
        try {
            JSONObject config = new JSONObject(getIntent().getStringExtra("extra_field_config"));
            fields = ExtraFieldModel.getEFSubList(((MelrodexApplication) getApplication()).getExtraFields(),
                    MelrodexUtils.jsonArrayOrNull(config, "extra_fields_pk_list"));
        } catch (JSONException e) {
        }
        fieldsFragment = ExtraFieldsFragment.newInstanceForCall(fields == null ? new ArrayList<>() : fields, true, false);
        getSupportFragmentManager().beginTransaction().add(R.id.fl_fields, fieldsFragment, "extra").commitNow();
        if (getIntent().hasExtra("values"))
            fieldsFragment.populateFromJson(getIntent().getStringExtra("values"), getIntent().getStringExtra("expenseTypeId"));
        findViewById(R.id.btn_done).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("val", fieldsFragment.collectFieldValues())
                    .putExtra("itemPos", getIntent().getIntExtra("itemPos", 0)));
            finish();
        });
    }
}
