/*
 * Opens TravelExpensesActivity when a card's expense link is tapped, passing the request model and
 * its expense list, with request code 112 so the owning activity receives the result.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.view.View;

class ExpensesClickListener implements View.OnClickListener {
    final BuildFieldViewRunnable fieldBuilder;

    ExpensesClickListener(BuildFieldViewRunnable fieldBuilder) {
        this.fieldBuilder = fieldBuilder;
    }

    public void onClick(View view) {
        Intent intent = new Intent(this.fieldBuilder.activity, TravelExpensesActivity.class);
        intent.putExtra("trf", this.fieldBuilder.activity.trfModel);
        intent.putExtra("expenses", this.fieldBuilder.activity.travelRequest.getExpenses());
        this.fieldBuilder.activity.startActivityForResult(intent, 112);
    }
}
