package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.UserProfileFragment;
import com.melrodex.framework.ui.EverythingDotMe;

import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick a gender from the list that the profile screens use; the label goes back as
 * the "result" extra with RESULT_OK.
 */
public class GenderSelectionDialogActivity extends EverythingDotMe {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gender);
        final List<String> genders = Arrays.asList("Male", "Female", "Other", UserProfileFragment.preferNotToSay);
        ListView list = findViewById(R.id.list_gender);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, genders));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("result", genders.get(position)));
            finish();
        });
    }
}
