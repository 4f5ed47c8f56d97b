/*
 * Lifecycle contract for a task: start, pause, stop, progress reporting and a cancellation check.
 */
package app.compat;

public interface CancelableTask {
    boolean isCanceled();

    void pause();

    void setProgress(long progress);

    void start();

    void stop();
}
