/*
 * Lets a modal's content receive the non-null ModalController it works with.
 */
package app.modal;

import app.popup2.ModalController;

import org.jetbrains.annotations.NotNull;

public interface ModalContent {
    void setModalController(@NotNull ModalController controller);
}
