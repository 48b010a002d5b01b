/*
 * Reports a new state string with its current and previous integer positions.
 */
package app.callbacks;

public interface StateListener {
    void onStateChanged(String state, int position, int previous);
}
