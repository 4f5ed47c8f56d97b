/*
 * Runs a sticker pack export of one directory when show is called and turns its outcome into
 * ImportCallback events. ErrorThrower converts the exporter's error report into an
 * IllegalStateException, which show catches to clean up and report failure.
 */
package app.restore2

import android.view.View
import app.callbacks2.ProcessingLayoutController
import androidx.activity.ActivityUtils
import java.io.File

class DirectoryImportCallback internal constructor(
    private val callback: PremiumFileImporter.ImportCallback?,
    private val directory: File
) : ProcessingLayoutController {

    /**
     * Always true, so hideProgress deletes the directory whenever it exists.
     */
    private val deleteOnError = true

    override fun setMessageText(msg: String) {
    }

    override fun setMessageRes(msgId: Int) {
    }

    override fun show() {
        try {
            ActivityUtils.createStickerItem().exportStickerPack(
                files = directory,
                contentCode = "",
                pwCopyright = "",
                displayCopyright = "",
                onError = ErrorThrower
            )
        } catch (e: IllegalStateException) {
            // hideProgress deletes the directory and sends onMessage before onError, so the
            // callback gets both events on failure.
            hideProgress()
            callback?.onError()
            return
        }
        callback?.onSuccess()
    }

    override fun setCancelListener(listener: View.OnClickListener?) {
        callback?.onError()
    }

    override fun hideProgress() {
        if (deleteOnError && directory.exists() && directory.isDirectory) {
            directory.deleteRecursively()
        }
        callback?.onMessage("Error occurred while sticker importing.")
    }

    private object ErrorThrower : (String) -> Unit {
        override fun invoke(p1: String) {
            throw IllegalStateException("error".toString())
        }
    }
}
