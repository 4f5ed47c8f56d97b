/*
 * Receives a progress value for a given category item.
 */
package app.elvetia;

import org.jetbrains.annotations.NotNull;

public interface DownloadListener {
    void notifyDownloadProgress(int progress, @NotNull CategoryItem item);
}
