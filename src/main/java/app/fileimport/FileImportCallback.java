/*
 * Callback contract for a file import flow, covering cancellation, completion, the chosen files,
 * an entered name and a saved state Bundle.
 */
package app.fileimport;

import android.os.Bundle;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface FileImportCallback {
    void onCancel();

    void onDone();

    void onFilesSelected(@NotNull List<? extends File> files);

    void onNameEntered(@NotNull String name);

    Bundle saveState();
}
