/*
 * Reports a typed result with a url and success flag, tagged bundle data, or a tagged error.
 */
package app.callbacks;

import android.os.Bundle;

public interface ResultCallback {
    void onResult(String type, String url, boolean success);
    void onDataReceived(String tag, Bundle data);
    void onError(String tag);
}
