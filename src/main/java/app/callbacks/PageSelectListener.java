/*
 * Reports a selected page position and changes to a start-to-end range.
 */
package app.callbacks;

public interface PageSelectListener {
    void onPageSelected(int position);
    void onRangeChanged(int start, int end);
}
