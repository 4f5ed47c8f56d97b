/*
 * Callback contract for a run over items: begin and end signals, a warning, and per-item errors
 * and successes that carry an index and a key string.
 */
package app.writing.listeners;

import org.jetbrains.annotations.NotNull;

public interface ErrorCallbacks {
    void onBegin();

    void onEnd();

    void onWarning(@NotNull String bookmarkKey);

    void onItemError(int index, @NotNull String bookmarkKey);

    void onItemSuccess(int index, @NotNull String bookmarkKey);
}
