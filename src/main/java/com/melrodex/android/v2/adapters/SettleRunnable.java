package com.melrodex.android.v2.adapters;

/**
 * Marks the watcher settled once its delay has passed.
 */
class SettleRunnable implements Runnable {
    final DebouncedWatcher watcher;

    SettleRunnable(DebouncedWatcher w) {
        watcher = w;
    }

    @Override
    public void run() {
        watcher.settled = true;
    }
}
