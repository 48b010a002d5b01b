package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.view.View;

class ExpensesClickListener implements View.OnClickListener {
    final BuildFieldViewRunnable this$1;

    ExpensesClickListener(BuildFieldViewRunnable BuildFieldViewRunnable) {
        this.this$1 = BuildFieldViewRunnable;
    }

    public void onClick(View view) {
        Intent intent = new Intent(this.this$1.this$0, TravelExpensesActivity.class);
        intent.putExtra("trf", this.this$1.this$0.trfModel);
        intent.putExtra("expenses", this.this$1.this$0.travelRequest.getExpenses());
        this.this$1.this$0.startActivityForResult(intent, 112);
    }
}
