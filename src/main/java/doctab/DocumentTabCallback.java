package doctab;

import org.jetbrains.annotations.NotNull;

/**
 * A row of the recent-documents list was picked or closed; the string is the document key.
 */
public interface DocumentTabCallback {
    void onSelectDocument(@NotNull String str);

    void onCloseDocument(@NotNull String str);

    /** The adapter's spelling of the two events. */
    default void onDocumentSelected(@NotNull String docKey) {
        onSelectDocument(docKey);
    }

    default void onDocumentClosed(@NotNull String docKey) {
        onCloseDocument(docKey);
    }
}
