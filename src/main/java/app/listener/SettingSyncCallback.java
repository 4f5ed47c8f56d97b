/*
 * Declares settings sync operations: saving a named value, resetting, queueing a processing
 * action, checking a set of keys for changes and unlinking references for keys.
 */
package app.listener;

import java.util.Set;

import app.callbacks2.ProcessingResultListener;

import org.jetbrains.annotations.NotNull;

public interface SettingSyncCallback {
    void onValueSaved(@NotNull String keyName, String value);
    void reset();
    void addAction(@NotNull ProcessingResultListener action);
    boolean hasChanges(Set<String> keys);
    void unlinkReferences(@NotNull Set<String> keys);
}
