/*
 * Receives a single non-null string result through onResult.
 */
package app.callbacks;

import org.jetbrains.annotations.NotNull;

public interface StringCallback {
    void onResult(@NotNull String value);
}
