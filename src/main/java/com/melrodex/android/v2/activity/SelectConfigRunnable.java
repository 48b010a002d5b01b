/*
 * Applies one dropdown selection on the UI thread for ConfigLoaderThread, passing
 * applyDropdownSelection the field's numeric id, the chosen name and index, the shared option list
 * and the field's view.
 */
package com.melrodex.android.v2.activity;

class SelectConfigRunnable implements Runnable {
    final ConfigLoaderThread loader;
    final int selectedIndex;
    final String selectedValue;

    SelectConfigRunnable(ConfigLoaderThread loader, String selectedValue, int selectedIndex) {
        this.loader = loader;
        this.selectedValue = selectedValue;
        this.selectedIndex = selectedIndex;
    }

    public void run() {
        // The config id must parse as an int, or this throws on the UI thread.
        this.loader.activity.applyDropdownSelection(Integer.parseInt(this.loader.configModel.getId()), this.selectedValue, this.selectedIndex, this.loader.configValueList, true, this.loader.view);
    }
}
