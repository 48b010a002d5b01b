/*
 * Clears the owning activity's isBusy flag; BuildFieldViewRunnable posts it one second after
 * applying a matching config.
 */
package com.melrodex.android.v2.activity;

class ResetFlagRunnable implements Runnable {
    final BuildFieldViewRunnable fieldBuilder;

    ResetFlagRunnable(BuildFieldViewRunnable fieldBuilder) {
        this.fieldBuilder = fieldBuilder;
    }

    public void run() {
        this.fieldBuilder.activity.isBusy = false;
    }
}
