/*
 * Adapts an ImageProviderListener to FileImportCallback by forwarding cancel, file selection and
 * name entry to it.
 */
package app.share

import android.os.Bundle
import app.fileimport.FileImportCallback
import app.belradex.ImageProviderListener
import java.io.File

class ExportListenerAdapter(
    val listener: ImageProviderListener
) : FileImportCallback {

    /**
     * The listener saves its own state, but no Bundle is handed back, so callers always receive
     * null.
     */
    override fun saveState(): Bundle? {
        listener.saveState()
        return null
    }

    override fun onCancel() {
        listener.onCancel()
    }

    /**
     * Completion is not forwarded to the listener.
     */
    override fun onDone() {
    }

    override fun onFilesSelected(files: List<File>) {
        listener.onFilesSelected(files)
    }

    /**
     * The entered name arrives as err and is forwarded to the listener.
     */
    override fun onNameEntered(err: String) {
        listener.onNameEntered(err)
    }
}
