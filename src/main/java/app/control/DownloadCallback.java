/*
 * Callback pair reporting a finished or failed download by file name.
 */
package app.control;

import org.jetbrains.annotations.NotNull;

public interface DownloadCallback {
    void onSuccess(@NotNull String fileName);

    void onFailure(@NotNull String fileName);
}
