package app.callback;

/**
 * Start, stop and reset hooks for an owned component.
 */
public interface Lifecycle {
    void start();

    void stop();

    void reset();
}
