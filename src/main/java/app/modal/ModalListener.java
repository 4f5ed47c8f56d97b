/*
 * Handles named actions, returning a boolean, and is told when the modal closes.
 */
package app.modal;

import org.jetbrains.annotations.NotNull;

public interface ModalListener {
    boolean handleAction(@NotNull String action);

    void onClose();
}
