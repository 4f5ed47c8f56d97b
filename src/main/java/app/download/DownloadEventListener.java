/*
 * Callback contract for Fetch2 download events, mostly keyed by a group id string: additions,
 * actions, cancellation, completion, progress with a speed value, removal and request updates.
 */
package app.download;

import com.tonyodev.fetch2.Download;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface DownloadEventListener {
    void onDownloadAdded(@NotNull String groupId, @NotNull Download download);

    /**
     * updateCallback is a raw Kotlin one-argument function, so this signature fixes neither its
     * argument nor its result type.
     */
    void onDownloadAction(@NotNull String groupId, @NotNull String action, @NotNull Download download, @NotNull Function1 updateCallback);

    void onDownloadCancelled(@NotNull String groupId);

    void onDownloadCompleted(@NotNull Download download);

    void onDownloadProgress(@NotNull String groupId, @NotNull Download download, float speed);

    void onDownloadRemoved(@NotNull String groupId, @NotNull Download download);

    void onRequestUpdated(@NotNull DownloadWithTokenCallback downloadWithTokenCallback, @NotNull LogStatusCallback callback);
}
