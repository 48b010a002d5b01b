/*
 * Delayed task from DebouncedWatcher that hands the edited text to the row holder's
 * onPercentageChanged, but only once the watcher's settled flag is true.
 */
package com.melrodex.android.v2.adapters;

import android.text.Editable;

class PercentageRunnable implements Runnable {
    final Editable text;
    final DebouncedWatcher watcher;

    PercentageRunnable(DebouncedWatcher watcher, Editable text) {
        this.watcher = watcher;
        this.text = text;
    }

    @Override
    public void run() {
        if (watcher.settled) {
            watcher.itemHolder.onPercentageChanged(text.toString());
        }
    }
}
