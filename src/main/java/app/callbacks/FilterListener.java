/*
 * Reports a filter string change with two integer values and whether it was added.
 */
package app.callbacks;

public interface FilterListener {
    void onFilterChanged(String filter, int primary, int secondary, boolean added);
}
