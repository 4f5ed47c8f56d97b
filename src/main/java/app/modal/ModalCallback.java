/*
 * Two callbacks: one when a modal opens, one carrying a non-null result string.
 */
package app.modal;

import org.jetbrains.annotations.NotNull;

public interface ModalCallback {
    void onOpen();

    void onResult(@NotNull String result);
}
