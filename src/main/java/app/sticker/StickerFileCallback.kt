package app.sticker

import android.widget.Toast
import app.belradex.ImageProviderListener
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContainerLayout
import java.io.File

/**
 * Forwards picked images to the sticker container and shows errors as a short toast; completion
 * and cancellation do nothing.
 */
class StickerFileCallback(private val container: StickerContainerLayout) : ImageProviderListener {
    override fun onComplete() {
    }

    override fun onCancel() {
    }

    override fun onError(err: String) {
        Toast.makeText(container.context, err, Toast.LENGTH_SHORT).show()
    }

    override fun onImagesSelected(files: List<File>) {
        container.importImagesToSticker(files)
    }
}
