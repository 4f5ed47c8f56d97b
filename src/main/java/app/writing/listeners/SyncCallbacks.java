/*
 * Lifecycle callbacks for a sync run, with per-page success and failure reported by a page key
 * string.
 */
package app.writing.listeners;

import org.jetbrains.annotations.NotNull;

public interface SyncCallbacks {
    void onStart();

    void onSuccess(@NotNull String pageKey);

    void onFailure(@NotNull String pageKey);

    void onCancel();

    void onFinish();
}
