/*
 * Callbacks for the start, completion and dismissal of a processing run.
 */
package app.callbacks2;

public interface ProcessingResultListener {

    void onStart();

    void onComplete();

    void onDismiss();
}
