package app.document.popup;

import org.jetbrains.annotations.NotNull;

/**
 * Actions on a file item popup, each keyed by the file key.
 */
public interface PopupActionListener {
    void onRename(@NotNull String fileKey);
    void onDelete(@NotNull String fileKey);
    void onShare(@NotNull String fileKey);
    void onFavoriteChanged(@NotNull String fileKey, boolean isFavorite);
    void onOpenInNewTab(@NotNull String fileKey);
}
