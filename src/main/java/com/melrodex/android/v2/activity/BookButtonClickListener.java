/*
 * Handles taps on a field card's button and picks one of three launches. With a booking id it
 * opens an external app's login screen by class name, carrying the booking id, request id and
 * stored customer id. Without a booking id, a tagged button validates the form, gathers the
 * collected values and opens SavePreferenceActivity. An untagged button validates the form and
 * sends the gathered values to the external login screen instead. All state it reads lives in the
 * shared field builder and its activity.
 */
package com.melrodex.android.v2.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

class BookButtonClickListener implements View.OnClickListener {
    final BuildFieldViewRunnable fieldBuilder;
    final String bookingId;
    /**
     * Keys are the context ids seeded by the field builder; the map is passed to
     * validateAndCollectFields before its values are read.
     */
    final HashMap idMap;
    final Button preferenceButton;

    BookButtonClickListener(BuildFieldViewRunnable fieldBuilder, String bookingId, Button preferenceButton, HashMap idMap) {
        this.fieldBuilder = fieldBuilder;
        this.bookingId = bookingId;
        this.preferenceButton = preferenceButton;
        this.idMap = idMap;
    }

    public void onClick(View view) {
        // A booking id exists only when the matching travel config held one, so this branch skips
        // form validation and returns before the form is read.
        if (this.bookingId != null) {
            try {
                Intent intent = new Intent();
                intent.setClassName("com.melrodex.travelhappay", "com.melrodex.travelhappay.modules.loginNewModule.LoginActivity");
                intent.setFlags(0);
                intent.putExtra("bookigId", this.bookingId);
                intent.putExtra("trfId", this.fieldBuilder.activity.trfId);
                intent.putExtra("cid", this.fieldBuilder.activity.prefs.getString("melrodex-cid", ""));
                this.fieldBuilder.activity.startActivityForResult(intent, 334);
                return;
            } catch (ActivityNotFoundException e) {
                this.fieldBuilder.activity.showTravelAppNotDownloadedDialog();
                return;
            }
        }
        JSONArray values;
        Iterator it;
        // The tag is the config's saved values string, set by the field builder only when a config
        // entry matched this field.
        if (this.preferenceButton.getTag() != null) {
            if (this.fieldBuilder.activity.validateAndCollectFields(this.fieldBuilder.fieldsLayout, this.fieldBuilder.fieldArray, this.idMap)) {
                values = new JSONArray();
                // Values are added in HashMap iteration order, which need not match the order in
                // which the ids were put.
                it = this.idMap.entrySet().iterator();
                while (it.hasNext()) {
                    values.put(((Map.Entry) it.next()).getValue());
                }
                // Stored before launching so the activity's result handling can reach the button
                // that started the request.
                this.fieldBuilder.activity.submitButton = this.preferenceButton;
                Intent intent = new Intent(this.fieldBuilder.activity, SavePreferenceActivity.class);
                // Concatenating with an empty string turns the Object tag into a String extra.
                intent.putExtra("pref", this.preferenceButton.getTag() + "");
                intent.putExtra("data", values.toString());
                intent.putExtra("trf_id", this.fieldBuilder.activity.trfId);
                intent.putExtra("isView", true);
                this.fieldBuilder.activity.startActivityForResult(intent, 212);
            }
        } else if (this.fieldBuilder.activity.validateAndCollectFields(this.fieldBuilder.fieldsLayout, this.fieldBuilder.fieldArray, this.idMap)) {
            values = new JSONArray();
            it = this.idMap.entrySet().iterator();
            while (it.hasNext()) {
                values.put(((Map.Entry) it.next()).getValue());
            }
            this.fieldBuilder.activity.submitButton = this.preferenceButton;
            try {
                Intent intent = new Intent();
                intent.setClassName("com.melrodex.travelhappay", "com.melrodex.travelhappay.modules.loginNewModule.LoginActivity");
                intent.setFlags(0);
                intent.putExtra("data", values.toString());
                intent.putExtra("trfId", this.fieldBuilder.activity.trfId);
                intent.putExtra("cid", this.fieldBuilder.activity.prefs.getString("melrodex-cid", ""));
                this.fieldBuilder.activity.startActivityForResult(intent, 212);
            } catch (ActivityNotFoundException e2) {
                this.fieldBuilder.activity.showTravelAppNotDownloadedDialog();
            }
        }
    }
}
