package com.melrodex.android.v2.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.ReportCyclesAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.ReportSummaryWorkFlowModel;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.UiUtils;

public class ReportSummaryActivity extends EverythingDotMe {
    public ReportSummaryWorkFlowModel summary;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    TextView totalText, cashTotalText, cardTotalText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_summary);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(CommonUtils.getFlexText("52", getString(R.string.action_summary_report)));


        // Without the "report_summary" extra the activity closes at once. The return keeps the
        // rest of onCreate from reading a null summary.
        if (getIntent().hasExtra("report_summary")) {
            summary = getIntent().getParcelableExtra("report_summary");
        } else {
            setSearchText("Something went wrong please try again");
            finish();
            return;
        }
        recyclerView = findViewById(R.id.recylcer_cycle);

        TextView totalLabel = findViewById(R.id.label_total);
        totalText = findViewById(R.id.text_total);
        cardTotalText = findViewById(R.id.text_total_card);
        cashTotalText = findViewById(R.id.text_total_cash);

        // The total, card and cash amounts are guarded one by one. An unparsable amount shows a
        // toast and leaves only its own text unset.
        try {
            totalLabel.setText(CommonUtils.getFlexText("32", getString(R.string.text_total_expense)));
            // Two decimals in the default locale, so "1234.5" becomes the default currency text
            // followed by " 1234.50".
            String totalString = CurrencyModel.getDefaultCurrencyText(ReportSummaryActivity.this) + " " + String.format("%.2f", Double.parseDouble(summary.getExpenseAmount()));
            totalText.setText(totalString);
        } catch (Exception e) {
            UiUtils.showToast(ReportSummaryActivity.this, "Something went wrong.");
        }

        try {
            String cardText = CurrencyModel.getDefaultCurrencyText(ReportSummaryActivity.this) + " " + String.format("%.2f", Double.parseDouble(summary.getCardAmount()));
            cardTotalText.setText(cardText);
        } catch (Exception e) {
            UiUtils.showToast(ReportSummaryActivity.this, "Something went wrong.");
        }
        try {
            String cashText = CurrencyModel.getDefaultCurrencyText(ReportSummaryActivity.this) + " " + String.format("%.2f", Double.parseDouble(summary.getCashAmount()));
            cashTotalText.setText(cashText);
        } catch (Exception e) {
            UiUtils.showToast(ReportSummaryActivity.this, "Something went wrong.");
        }
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ReportCyclesAdapter(ReportSummaryActivity.this, summary.getCycles());
        recyclerView.setAdapter(adapter);
    }


    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(ReportSummaryActivity.class.getSimpleName());
    }

}
