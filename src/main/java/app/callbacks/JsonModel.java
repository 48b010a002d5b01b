package app.callbacks;

import org.json.JSONObject;

/**
 * Models expose a title, validity and checked state, and serialize themselves through toJson.
 */
public interface JsonModel {
    String getTitle();
    boolean isValid();
    boolean isChecked();
    JSONObject toJson();
    void setEnabled(boolean enabled);
}
