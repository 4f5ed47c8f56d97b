/*
 * Passes image-picker results to the side container's sticker panel: chosen files go to it, error
 * text shows as a short toast, and cancel, done and saveState do nothing.
 */
package app.belradex

import android.os.Bundle
import android.widget.Toast
import com.belvirix.flexcilnote.writingView.belradex.SideContainerLayout
import java.io.File

internal class StickerImportCallback(val layout: SideContainerLayout) : ImageProviderListener {

    override fun onFilesSelected(files: List<File>) {
        layout.stickerContainer?.innerSetImageToSticker(files)
    }

    override fun onNameEntered(err: String) {
        Toast.makeText(layout.context, err, Toast.LENGTH_SHORT).show()
    }

    override fun onCancel() {}

    override fun onDone() {}

    override fun saveState(): Bundle? = null
}
