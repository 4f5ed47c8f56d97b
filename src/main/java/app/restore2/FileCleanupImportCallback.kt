/*
 * Deletes the given directory and reports to the ImportCallback, with no export step: show removes
 * it and reports success, while hideProgress removes it and reports an error message.
 */
package app.restore2

import android.view.View
import app.callbacks2.ProcessingLayoutController
import java.io.File

class FileCleanupImportCallback internal constructor(
    private val callback: PremiumFileImporter.ImportCallback?,
    private val directory: File
) : ProcessingLayoutController {

    /**
     * Always true, so both show and hideProgress delete the directory when it exists.
     */
    private val deleteOnError = true

    override fun setMessageText(msg: String) {
    }

    override fun setMessageRes(msgId: Int) {
    }

    override fun show() {
        if (deleteOnError && directory.exists() && directory.isDirectory) {
            directory.deleteRecursively()
        }
        callback?.onSuccess()
    }

    /**
     * The listener is ignored; setting one reports onError straight away.
     */
    override fun setCancelListener(listener: View.OnClickListener?) {
        callback?.onError()
    }

    override fun hideProgress() {
        if (deleteOnError && directory.exists() && directory.isDirectory) {
            directory.deleteRecursively()
        }
        callback?.onMessage("Error occurred while sticker importing.")
    }
}
