/*
 * Is called with a non-null list of link strings.
 */
package app.webview;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface LinkListCallback {
    void onLinks(@NotNull List<String> links);
}
