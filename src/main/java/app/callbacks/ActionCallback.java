/*
 * Callbacks for a tagged finish with a url and success flag, and for an id being received, added
 * or removed.
 */
package app.callbacks;

public interface ActionCallback {
    void onDone(String tag, String url, boolean success);
    void onTripleReceived(String id, String url, String status);
    void onPairAdded(String id, String url);
    void onRemoved(String id);
}
