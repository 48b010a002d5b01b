/*
 * Single-method predicate that implementers answer to report whether they are enabled.
 */
package app.callbacks;

public interface EnabledCheck {
    boolean isEnabled();
}
