/*
 * Single-method callback reporting an update outcome by id, url and success flag.
 */
package app.callbacks;

public interface UpdateCallback {
    void onUpdated(String id, String url, boolean success);
}
