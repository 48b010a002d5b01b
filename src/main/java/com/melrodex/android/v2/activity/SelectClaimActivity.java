package com.melrodex.android.v2.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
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
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.callbacks.ItemChangeListener;
import app.category.TransactionHolder;
import app.request.TransactionSubmitter;

/**
 * Claims a daily allowance (per diem) of a trip in a report: the allowance's amounts, one a
 * currency, are listed ("CURRENCY", named "NAME"); the one picked is added to report "reportId"
 * as an allowance expense of the chosen expense type ("EXPENSE_TYPE") and category
 * ("category_id"). Amounts already claimed are greyed out. Closes with RESULT_OK once claimed.
 */
public class SelectClaimActivity extends EverythingDotMe implements PerDiemAdapter.PerDiemListener, ItemChangeListener {

    static final int REQUEST_CLAIM = 111;

    private List<CurrencyAmount> amounts = new ArrayList<>();
    private Spinner typeSpinner;
    private int claimed = -1;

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
        List<String> types = (List<String>) getIntent().getSerializableExtra("EXPENSE_TYPE");
        typeSpinner = findViewById(R.id.spinner_expense_type);
        typeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                types == null ? new ArrayList<String>() : types));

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
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        TransactionModelNew transaction = new TransactionModelNew();
        transaction.setPayee_merchant(getIntent().getStringExtra("NAME"));
        transaction.setDescription(getIntent().getStringExtra("NAME"));
        transaction.setAmount(amount.getCurrency_amount());
        transaction.setCurrency_amount(amount.getCurrency_amount());
        transaction.setCurrency(amount.getCurrency_type());
        transaction.setCategory(getIntent().getStringExtra("category_id"));
        transaction.setTxn_date(utc.format(new Date()));
        if (typeSpinner.getSelectedItem() != null) transaction.setTxn_type((String) typeSpinner.getSelectedItem());
        claimed = adapterPosition;
        new TransactionSubmitter(this, transaction, new ArrayList<String>(), null, getIntent().getStringExtra("reportId"),
                REQUEST_CLAIM, getIntent().getStringExtra("category_id"), true);
    }

    @Override
    public void onItemChanged(Object object, int requestCode) {
        if (requestCode != REQUEST_CLAIM || !(object instanceof TransactionHolder)) return;
        TransactionHolder holder = (TransactionHolder) object;
        if (holder.getResult() == null) return;
        setSearchText(holder.getResult().getMessage());
        if (holder.getResult().getStatusCode() == 200) {
            amounts.get(claimed).setCreated(true);
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SelectClaimActivity.class.getSimpleName());
    }
}
