/*
 * Shows only the history list, with rows always clickable (hasRole true). The one fragment is
 * added on first creation only.
 */
package com.melrodex.android.v2.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.MoneyRequestFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.UiUtils;

/**
 * History of the card load requests acted on, opened from the privileged home card.
 */
public class CardLoadsHistoryActivity extends EverythingDotMe {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_loads_history);
        Toolbar toolbar = findViewById(R.id.toolbar_melrodex);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.findViewById(R.id.tv_title)).setText(getString(R.string.title_load_req_grid));
        toolbar.findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, MoneyRequestFragment.newInstance("card_load_history", true, true))
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(CardLoadsHistoryActivity.class.getSimpleName());
    }
}
