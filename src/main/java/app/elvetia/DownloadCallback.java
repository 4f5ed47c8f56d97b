/*
 * Receives a status code together with the category item it concerns.
 */
package app.elvetia;

import org.jetbrains.annotations.NotNull;

public interface DownloadCallback {
    void notifyDownloadStatus(int status, @NotNull CategoryItem item);
}
