/*
 * Reports an updated object together with a selected flag.
 */
package app.callbacks;

public interface ItemUpdateListener {
    void onItemUpdated(Object object, boolean selected);
}
