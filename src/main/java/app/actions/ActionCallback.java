package app.actions;

/**
 * Told when a requested action has run (or was dismissed without running).
 */
public interface ActionCallback {
    void onAction();
}
