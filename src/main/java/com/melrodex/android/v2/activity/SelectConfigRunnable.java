package com.melrodex.android.v2.activity;

class SelectConfigRunnable implements Runnable {
    final ConfigLoaderThread this$1;
    final int val$i;
    final String val$selectedValue;

    SelectConfigRunnable(ConfigLoaderThread ConfigLoaderThread, String str, int i) {
        this.this$1 = ConfigLoaderThread;
        this.val$selectedValue = str;
        this.val$i = i;
    }

    public void run() {
        this.this$1.this$0.applyDropdownSelection(Integer.parseInt(this.this$1.val$configModel.getId()), this.val$selectedValue, this.val$i, this.this$1.val$configValueList, true, this.this$1.val$view);
    }
}
