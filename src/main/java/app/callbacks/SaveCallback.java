/*
 * Reports a save outcome by id, url and success flag, or an error message.
 */
package app.callbacks;

public interface SaveCallback {
    void onSaved(String id, String url, boolean success);
    void onError(String message);
}
