/*
 * Holds a settable integer position and reports an attachment count.
 */
package app.callbacks;

public interface PositionHolder {
    void setPosition(int position);
    int getPosition();
    int getAttachmentCount();
}
