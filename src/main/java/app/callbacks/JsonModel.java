package app.callbacks;

import org.json.JSONObject;

/**
 * The host of split rows: the total to split, whether a category and percentages are shown, its
 * JSON, and whether the rows as entered are valid.
 */
public interface JsonModel {
    String getTotalAmount();
    boolean isCategoryMandatory();
    boolean isPercentageShown();
    JSONObject toJson();
    void setValid(boolean enabled);
}
