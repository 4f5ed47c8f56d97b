package app.callback;

/**
 * Start, stop and release hooks for an owned component.
 */
public interface Lifecycle {
    void start();

    void stop();

    void release();
}
