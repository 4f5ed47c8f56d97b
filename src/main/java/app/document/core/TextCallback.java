/*
 * Callback with two methods, each receiving a non-null string id.
 */
package app.document.core;

import org.jetbrains.annotations.NotNull;

public interface TextCallback {
    void onFirst(@NotNull String id);

    void onSecond(@NotNull String id);
}
