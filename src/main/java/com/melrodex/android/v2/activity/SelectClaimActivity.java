package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.PerDiemAdapter;
import com.melrodex.android.v2.adapters.PerDiemAdapter2;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CurrencyAmount;
import com.melrodex.models.CurrencyModel;
import com.melrodex.utils.UiUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Claims a daily allowance (per diem) of a trip in a report: the allowance's amounts, one a
 * currency, are listed ("CURRENCY", named "NAME"); the one picked opens AddExpenseActivity preset
 * with that amount and currency, the allowed expense types ("EXPENSE_TYPE"), report "reportId" and
 * category "category_id", where the allowance expense is saved into the report. Amounts already
 * claimed are greyed out.
 */
public class SelectClaimActivity extends EverythingDotMe implements PerDiemAdapter.PerDiemListener {

    private List<CurrencyAmount> amounts = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_claim);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_select_claim);

        ((TextView) findViewById(R.id.text_name)).setText(getIntent().getStringExtra("NAME"));
        if (getIntent().getSerializableExtra("CURRENCY") != null)
            amounts = (List<CurrencyAmount>) getIntent().getSerializableExtra("CURRENCY");

        ArrayList<CurrencyModel> currencies = ((MelrodexApplication) getApplication()).getOrgCurrencies();
        RecyclerView recyclerView = findViewById(R.id.recycler_claims);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PerDiemAdapter2(this, amounts,
                currencies == null ? new ArrayList<CurrencyModel>() : currencies));
    }

    @Override
    public void onDiemClicked(int adapterPosition) {
        if (adapterPosition < 0 || adapterPosition >= amounts.size() || amounts.get(adapterPosition).isCreated()) return;
        CurrencyAmount amount = amounts.get(adapterPosition);
        startActivity(new Intent(this, AddExpenseActivity.class)
                .putExtra("AMOUNT", amount.getCurrency_amount())
                .putExtra("CURRENCY", amount.getCurrency_type())
                .putExtra("EXPENSE_TYPE", (Serializable) getIntent().getSerializableExtra("EXPENSE_TYPE"))
                .putExtra("reportId", getIntent().getStringExtra("reportId"))
                .putExtra("category_id", getIntent().getStringExtra("category_id")));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SelectClaimActivity.class.getSimpleName());
    }
}
