/*
 * Receives an update status code for a given category item.
 */
package app.elvetia;

import org.jetbrains.annotations.NotNull;

public interface DownloadObserver {
    void notifyDownloadUpdate(int status, @NotNull CategoryItem item);
}
