/*
 * Reports a selected record by category string, position and two integer values.
 */
package app.callbacks;

public interface RecordListener {
    void onRecordSelected(String cat, int position, int primary, int secondary);
}
