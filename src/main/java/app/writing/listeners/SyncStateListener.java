package app.writing.listeners;

import org.jetbrains.annotations.NotNull;

/**
 * Per-item sync notifications, including conflicts and skips.
 */
public interface SyncStateListener {
    void onSyncStart();

    void onSyncItem(@NotNull String str);

    void onSyncError(@NotNull String str);

    void onSyncDone();

    void onSyncConflict(@NotNull String str);

    void onSyncSkip(@NotNull String str);
}
