/*
 * Two merge actions, each carrying the display label that getLabel returns.
 */
package app.network;

public enum MergeType {
    MERGE("Merge"),
    UNMERGE("Unmerge");

    private String label;

    MergeType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
