/*
 * Receives notice that a connection was established or suspended, with an int cause.
 */
package api.internal;

public interface ConnectionCallbacks {

    void onConnected();

    void onConnectionSuspended(int i);
}
