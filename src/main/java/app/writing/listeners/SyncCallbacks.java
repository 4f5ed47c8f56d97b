package app.writing.listeners;

import org.jetbrains.annotations.NotNull;

/**
 * Lifecycle callbacks around a sync operation.
 */
public interface SyncCallbacks {
    void onStart();

    void onSuccess(@NotNull String str);

    void onFailure(@NotNull String str);

    void onCancel();

    void onFinish();
}
