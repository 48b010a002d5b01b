/*
 * Single-method callback that reports the position after a page change.
 */
package app.callbacks;

public interface PageListener {
    void onPageChanged(int position);
}
