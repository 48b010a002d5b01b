/*
 * Delays handling of percentage edits. Each text change clears settled and schedules a
 * SettleRunnable and then a PercentageRunnable, both 1500 ms later on the current thread's looper.
 * The PercentageRunnable passes the text to onPercentageChanged only if settled has been set again
 * by then.
 */
package com.melrodex.android.v2.adapters;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

class DebouncedWatcher implements TextWatcher {
    boolean settled;
    final SplitExpenseAdapter.SplitItemViewHolder itemHolder;

    DebouncedWatcher(SplitExpenseAdapter.SplitItemViewHolder itemHolder, SplitExpenseAdapter adapter) {
        this.itemHolder = itemHolder;
        settled = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        settled = false;
        new Handler().postDelayed(new SettleRunnable(this), 1500);
    }

    @Override
    public void afterTextChanged(Editable s) {
        new Handler().postDelayed(new PercentageRunnable(this, s), 1500);
    }
}
