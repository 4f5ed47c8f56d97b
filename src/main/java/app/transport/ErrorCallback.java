/*
 * Is called with an exception when an error is reported.
 */
package app.transport;

public interface ErrorCallback {

    void onError(Exception exception);
}
