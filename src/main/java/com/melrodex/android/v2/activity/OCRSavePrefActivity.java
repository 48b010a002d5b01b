/*
 * Lets the user pick one transaction type from the ocr_config JSON passed in the intent, and
 * returns that choice to the caller as an activity result. onCreate parses the config and calls
 * addTxnTypeButtons, which adds one radio button per txn_types entry and stores the buttons in
 * radioButtons. The save handler turns the checked button's id back into an index into txnTypes.
 * The result also carries the state of the save-default checkbox, and passes ocr_config and
 * crop_uri through unchanged.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OCRSavePrefActivity extends EverythingDotMe {

    JSONArray txnTypes;
    ArrayList<RadioButton> radioButtons;

    /**
     * Each button's view id is its index in the array, its tag is the entry's id and its text is
     * the entry's name. An entry without id or name throws before its button is added, so that
     * entry gets no button.
     */
    private void addTxnTypeButtons(JSONArray txntypes) {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.rl_expense_types);
        for (int i = 0; i < txntypes.length(); i++) {
            try {
                JSONObject txntype = txntypes.getJSONObject(i);
                RadioButton radioButton = new RadioButton(this);
                radioButton.setId(i);
                radioButton.setTag(txntype.getString("id"));
                radioButton.setText(txntype.getString("name"));
                radioButtons.add(radioButton);
                linearLayout.addView(radioButton);

                // Keeps only one transaction type checked at a time
                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Unchecking the other buttons calls this listener again with isChecked
                        // false, and returning early there stops the calls from cascading. The
                        // buttons sit in a plain LinearLayout, so nothing else keeps the choice to
                        // one.
                        if (!isChecked) return;
                        for (int ii = 0; ii < radioButtons.size(); ii++) {
                            if (compoundButton.getId() != radioButtons.get(ii).getId())
                                radioButtons.get(ii).setChecked(false);
                        }
                    }
                });

            } catch (JSONException e) {

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ocr_save_pref);
        radioButtons = new ArrayList<>();
        JSONObject config;
        // If the config is not valid JSON or has no txn_types, no buttons are made, and pressing
        // save can only show the prompt below.
        try {
            config = new JSONObject(getIntent().getStringExtra("ocr_config"));
            txnTypes = config.getJSONArray("txn_types");
            addTxnTypeButtons(txnTypes);
        } catch (JSONException e) {
        }
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // -1 means nothing is checked. Because the ids are array indexes, a checked id of
                // 2 selects entry 2 of txnTypes below.
                int selected = -1;
                for (int i = 0; i < radioButtons.size(); i++) {
                    if (radioButtons.get(i).isChecked()) selected = radioButtons.get(i).getId();
                }
                if(selected==-1){
                    Toast.makeText(OCRSavePrefActivity.this,"Please select a transaction type",Toast.LENGTH_LONG).show();
                    return;
                }
                Intent it = new Intent();
                try {
                    it.putExtra("selected_txn_type",
                            txnTypes.getJSONObject(selected).getString("id"));
                    it.putExtra("save_default",
                            ((CheckBox)findViewById(R.id.cb_default)).isChecked());
                    it.putExtra("ocr_config",
                            getIntent().getStringExtra("ocr_config"));
                    it.putExtra("crop_uri",
                            getIntent().getStringExtra("crop_uri"));
                    setResult(RESULT_OK,it);
                    finish();
                } catch (JSONException e) {
                    Toast.makeText(OCRSavePrefActivity.this,"OCR config parse error:"+e.getMessage(),Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(OCRSavePrefActivity.class.getSimpleName());
    }
}
