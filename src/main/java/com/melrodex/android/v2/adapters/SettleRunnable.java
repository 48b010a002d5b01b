/*
 * Delayed task that marks its DebouncedWatcher settled, so pending PercentageRunnable tasks can
 * pass their text on.
 */
package com.melrodex.android.v2.adapters;

class SettleRunnable implements Runnable {
    final DebouncedWatcher watcher;

    SettleRunnable(DebouncedWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void run() {
        watcher.settled = true;
    }
}
