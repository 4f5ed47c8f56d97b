/*
 * Receives processing state: an active flag, a text message, and requests to show progress.
 */
package app.callbacks2;

import org.jetbrains.annotations.NotNull;

public interface ProcessingStateListener {

    void setProcessingActive(boolean active);

    void setProcessingMessage(@NotNull String message);

    void showProgress(Integer messageId, boolean animated);

}
