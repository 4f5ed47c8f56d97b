/*
 * Callbacks for a sync run: start and done signals, plus per-item progress, errors, conflicts and
 * skips, each identified by an outline key string.
 */
package app.writing.listeners;

import org.jetbrains.annotations.NotNull;

public interface SyncStateListener {
    void onSyncStart();

    void onSyncItem(@NotNull String outlineKey);

    void onSyncError(@NotNull String outlineKey);

    void onSyncDone();

    void onSyncConflict(@NotNull String outlineKey);

    void onSyncSkip(@NotNull String outlineKey);
}
