/*
 * Single-method callback that reports a clicked item by its integer index.
 */
package app.callbacks;

public interface ClickListener {
    void onItemClick(int index);
}
