package com.melrodex.android.v2.activity;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * The screen that TrfWorkflowControllerImpl drives: it shows what the controller parsed and hands
 * back the actions and amounts the user picked per item.
 */
public interface TrfWorkflowCallbacks {

    /** Item id to the action picked for it. */
    HashMap<String, String> getFormData();

    /** Item id to the approved amount entered for it, as text or as a JSON object with "money". */
    HashMap<String, Object> getApprovedAmounts();

    /** Actions offered on the whole container. */
    ArrayList<String> getContainerActions();

    JSONArray getSelectedItemsJson();

    JSONArray getCachedItems();

    void setItemsJson(JSONArray items);

    void setSelectedIds(Set<String> actions);

    void setApprovedAmount(String amount);

    void setEditable(boolean editable);

    void setSearchText(String message);

    boolean isRefreshing();

    void updateView();

    void notifyDataChanged();

    void onConfigsLoaded();

    void showProgress();

    void hideProgress();

    void showEmptyState();

    void hideEmptyState();

    void showNoData();

    void reset();
}
