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

    /** The popup's first button (rename). */
    default void onPrimaryItemAction(@NotNull String fileKey) {
        onRename(fileKey);
    }

    /** The popup's move button; the library handles a move under onDelete. */
    default void onSecondaryItemAction(@NotNull String fileKey) {
        onDelete(fileKey);
    }
}
