/*
 * Reports a changed object together with its selected index.
 */
package app.callbacks;

public interface ItemChangeListener {
    void onItemChanged(Object object, int selectedIndex);
}
