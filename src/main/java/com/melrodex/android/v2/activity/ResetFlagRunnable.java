package com.melrodex.android.v2.activity;

class ResetFlagRunnable implements Runnable {
    final BuildFieldViewRunnable this$1;

    ResetFlagRunnable(BuildFieldViewRunnable BuildFieldViewRunnable) {
        this.this$1 = BuildFieldViewRunnable;
    }

    public void run() {
        this.this$1.this$0.isBusy = false;
    }
}
