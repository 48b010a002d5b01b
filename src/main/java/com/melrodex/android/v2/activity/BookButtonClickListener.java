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
    final BuildFieldViewRunnable this$1;
    final String val$id;
    final HashMap val$idMap;
    final Button val$preferenceButton;

    BookButtonClickListener(BuildFieldViewRunnable BuildFieldViewRunnable, String str, Button button, HashMap hashMap) {
        this.this$1 = BuildFieldViewRunnable;
        this.val$id = str;
        this.val$preferenceButton = button;
        this.val$idMap = hashMap;
    }

    public void onClick(View view) {
        if (this.val$id != null) {
            try {
                Intent intent = new Intent();
                intent.setClassName("com.melrodex.travelhappay", "com.melrodex.travelhappay.modules.loginNewModule.LoginActivity");
                intent.setFlags(0);
                intent.putExtra("bookigId", this.val$id);
                intent.putExtra("trfId", this.this$1.this$0.actionUrl);
                intent.putExtra("cid", this.this$1.this$0.prefs.getString("melrodex-cid", ""));
                this.this$1.this$0.startActivityForResult(intent, 334);
                return;
            } catch (ActivityNotFoundException e) {
                this.this$1.this$0.showTravelAppNotDownloadedDialog();
                return;
            }
        }
        JSONArray jSONArray;
        Iterator it;
        if (this.val$preferenceButton.getTag() != null) {
            if (this.this$1.this$0.validateAndCollectFields(this.this$1.val$fieldsLayout, this.this$1.val$fieldArray, this.val$idMap)) {
                jSONArray = new JSONArray();
                it = this.val$idMap.entrySet().iterator();
                while (it.hasNext()) {
                    jSONArray.put(((Map.Entry) it.next()).getValue());
                }
                this.this$1.this$0.submitButton = this.val$preferenceButton;
                Intent intent = new Intent(this.this$1.this$0, SavePreferenceActivity.class);
                intent.putExtra("pref", this.val$preferenceButton.getTag() + "");
                intent.putExtra("data", jSONArray.toString());
                intent.putExtra("trf_id", this.this$1.this$0.actionUrl);
                intent.putExtra("isView", true);
                this.this$1.this$0.startActivityForResult(intent, 212);
            }
        } else if (this.this$1.this$0.validateAndCollectFields(this.this$1.val$fieldsLayout, this.this$1.val$fieldArray, this.val$idMap)) {
            jSONArray = new JSONArray();
            it = this.val$idMap.entrySet().iterator();
            while (it.hasNext()) {
                jSONArray.put(((Map.Entry) it.next()).getValue());
            }
            this.this$1.this$0.submitButton = this.val$preferenceButton;
            try {
                Intent intent = new Intent();
                intent.setClassName("com.melrodex.travelhappay", "com.melrodex.travelhappay.modules.loginNewModule.LoginActivity");
                intent.setFlags(0);
                intent.putExtra("data", jSONArray.toString());
                intent.putExtra("trfId", this.this$1.this$0.actionUrl);
                intent.putExtra("cid", this.this$1.this$0.prefs.getString("melrodex-cid", ""));
                this.this$1.this$0.startActivityForResult(intent, 212);
            } catch (ActivityNotFoundException e2) {
                this.this$1.this$0.showTravelAppNotDownloadedDialog();
            }
        }
    }
}
