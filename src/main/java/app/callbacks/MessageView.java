/*
 * View contract for showing error and plain messages and exposing content types as strings.
 */
package app.callbacks;

public interface MessageView {
    void showError(String message);
    void showMessage(String message);
    String[] getContentType();
}
