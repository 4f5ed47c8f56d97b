package app.callback;

/**
 * Start, stop and reset hooks for an owned component.
 */
public interface Lifecycle {
    void start();

    void stop();

    void reset();

    /** The selection was dropped (e.g. by a filter change); the owner starts over. */
    default void onSelectionCleared() {
        reset();
    }
}
