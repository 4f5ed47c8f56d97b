/*
 * Callback with a single method, refreshFabState, taking no arguments.
 */
package app.elvetia;

public interface RefreshCallback {
    void refreshFabState();
}
