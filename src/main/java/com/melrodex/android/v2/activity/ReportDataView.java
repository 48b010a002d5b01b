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

    void setSearchText(String referralIDs);

    JSONArray getSelectedItemsJson();

    void setSelectedIds(Set<String> set);

    void setItemsJson(JSONArray example);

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
