/*
 * Receives either a dismissal or the chosen audio key string.
 */
package app.listeners;

import org.jetbrains.annotations.NotNull;

public interface StatusCallback {
    void onDismiss();

    void onSelected(@NotNull String audioKey);
}
