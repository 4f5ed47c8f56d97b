/*
 * ActionCallback that passes onAction on to delegate and does nothing when delegate is null.
 */
package app.documents;

import app.actions.ActionCallback;

public final class NestedCallback implements ActionCallback {
    public final ActionCallback delegate = null;

    @Override
    public final void onAction() {
        ActionCallback actionCallback = this.delegate;
        if (actionCallback != null) {
            actionCallback.onAction();
        }
    }
}
