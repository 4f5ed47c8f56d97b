/*
 * Callback with one method, run to report a dismissal.
 */
package app.elvetia;

public interface DismissCallback {
    void onDismiss();
}
