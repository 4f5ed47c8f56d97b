/*
 * Declares callbacks for an import flow: selected files as a list, a picked URI, an error message
 * and cancellation.
 */
package app.pdfpicker;

import android.net.Uri;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public interface FileImportListener {

    void onFilesSelected(@NotNull ArrayList files);

    void onUriPicked(@NotNull Uri uri);

    void onImportError(@NotNull String message);

    void onImportCancelled();
}
