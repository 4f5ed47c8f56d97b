package app.restore2

import android.util.Log
import android.view.View
import androidx.activity.ActivityUtils
import app.callbacks2.ProcessingLayoutController
import java.io.File

class StickerFolderImportTask internal constructor(
    private val callback: PremiumFileImporter.ImportCallback?,
    private val dirPath: String,
    private val categoryName: String,
    private val premiumData: PremiumManager.PremiumExtractData,
    private val directory: File
) : ProcessingLayoutController {

    private val deleteOnError = true

    override fun setMessageText(msg: String) {
    }

    override fun setMessageRes(msgId: Int) {
    }

    override fun show() {
        val parentDir = File(dirPath)
        // When dirPath is missing or not a directory, show returns without reporting anything.
        if (parentDir.exists() && parentDir.isDirectory) {
            // listFiles returns null on an I/O error; the loop is then skipped but onSuccess is
            // still reported.
            val stickerDirs = parentDir.listFiles()
            val successCallback = callback

            if (stickerDirs != null) {
                val category = categoryName
                for (stickerDir in stickerDirs) {
                    if (stickerDir.exists() && stickerDir.isDirectory) {
                        val provider = ActivityUtils.createStickerItem()
                        val pwd = premiumData.premiumData.pw.orEmpty()
                        val copyright = premiumData.premiumData.copyright.orEmpty()

                        provider.exportStickerPack(
                            files = stickerDir,
                            contentCode = category,
                            pwCopyright = pwd,
                            displayCopyright = copyright,
                            onError = {
                                Log.d("StickerPack", "insertStoreStickerData error")
                                if (parentDir.exists()) {
                                    // The throw is not caught in this class, so it leaves show
                                    // before later folders and onSuccess; if parentDir is already
                                    // gone, the error is ignored and the loop continues.
                                    parentDir.deleteRecursively()
                                    successCallback?.onMessage("Error occurred while sticker importing.")
                                    throw IllegalStateException("error".toString())
                                }
                            }
                        )
                    }
                }
            }

            successCallback?.onSuccess()
        }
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
}
