/*
 * Declares what a report screen exposes: item and selection data exchanged as JSON arrays,
 * editable state, progress, empty-state and toast display, refresh status, search text, and form
 * data and field errors returned as maps and lists.
 */
package com.melrodex.android.v2.activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;

public interface ReportDataView {
    void clearSelections();

    void setEditable(boolean editable);

    void reset();

    HashMap getFieldErrors();

    void setSearchText(String message);

    JSONArray getSelectedItemsJson();

    void setSelectedIds(Set<String> actions);

    void setItemsJson(JSONArray items);

    void notifyDataChanged();

    void showProgress();

    void hideProgress();

    void onRefresh();

    ArrayList<String> getErrorMessages();

    void showEmptyState();

    JSONArray getCachedItems();

    void hideEmptyState();

    void updateView();

    void showToast(String msg);

    boolean isRefreshing();

    HashMap getFormData();
}
