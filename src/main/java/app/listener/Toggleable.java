package app.listener;

/**
 * Single read of the enabled state.
 */
public interface Toggleable {
    boolean isEnabled();
}
