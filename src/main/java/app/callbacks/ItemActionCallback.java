package app.callbacks;

import android.view.View;

/**
 * Mixes event hooks with state queries, so one implementer both receives taps and answers per-item
 * state.
 */
public interface ItemActionCallback {

    void onItemLongClick(int position, View v);
    void onItemMenuClick(int position, View v, String m);
    boolean isEditMode();
    boolean isItemSelected(int position);
    void onItemTap(int position, View v);
    boolean isRefreshing();
    boolean isAllSelected();

    boolean isItemExpanded(int cur);
    void onItemSwipe(int cur, View v);
    boolean hasMoreItems();
    /** A trip row's remove button (TransactionAdapter2 shows it only in a report's list); hosts without trips ignore it. */
    default void onDeleteTrip(int position, View deleteButton) {
    }
}
