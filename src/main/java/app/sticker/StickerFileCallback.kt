/*
 * Image-provider listener for the sticker container. Selected files go to innerSetImageToSticker,
 * and the string given to onNameEntered appears as a short toast. Done, cancel and saving state do
 * nothing, and no state bundle is kept.
 */
package app.sticker

import android.os.Bundle
import android.widget.Toast
import app.belradex.ImageProviderListener
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContainerLayout
import java.io.File

class StickerFileCallback(private val container: StickerContainerLayout) : ImageProviderListener {
    override fun onDone() {
    }

    override fun onCancel() {
    }

    override fun onNameEntered(err: String) {
        Toast.makeText(container.context, err, Toast.LENGTH_SHORT).show()
    }

    override fun onFilesSelected(files: List<File>) {
        container.innerSetImageToSticker(files)
    }

    override fun saveState(): Bundle? = null
}
