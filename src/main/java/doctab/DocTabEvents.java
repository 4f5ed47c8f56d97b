package doctab;

import org.jetbrains.annotations.NotNull;

/**
 * Tab lifecycle and navigation callbacks; title and url are never null.
 */
public interface DocTabEvents {
    void onTitleChanged(@NotNull String title);

    void onStart();

    void onStop();

    void onUrlChanged(@NotNull String url);

    void onClose();

    /** The recent-documents menu picked this document. */
    void selectDocument(@NotNull String docKey);

    /** The recent-documents menu closed this document. */
    void closeDocument(@NotNull String docKey);

    /** The menu's "close others": every tab but the shown document's. */
    void closeOtherDocuments();
}
