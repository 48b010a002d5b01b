/*
 * Reports a tag added or removed at a position, or replaced by a new tag.
 */
package app.callbacks;

public interface TagListener {
    void onTagAdded(String tag, int position);
    void onTagRemoved(String tag, int position);
    void onTagUpdated(String tag, int position, String newTag);
}
