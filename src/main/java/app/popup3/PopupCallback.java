/*
 * Reports either a selection, passing a BallonCallback, or a dismissal of a popup.
 */
package app.popup3;

import app.document.popup.BallonCallback;

public interface PopupCallback {
    void onSelect(BallonCallback callback);

    void onDismiss();
}
