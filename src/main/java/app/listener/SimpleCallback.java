/*
 * Declares a single action callback that takes no arguments and returns nothing.
 */
package app.listener;

public interface SimpleCallback {
    void onAction();
}
