package app.sticker

import android.view.View
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerAdapter
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerProvider

class StickerItemLongClickListener(
    val adapter: StickerAdapter,
    val item: StickerProvider.StickerLayoutData,
    val position: Int
) : View.OnLongClickListener {

    override fun onLongClick(v: View?): Boolean {
        val stickerAdapter = adapter
        val stickerItem = item
        val decodedImage = stickerItem.image
        val hasCopyright = stickerItem.hasCopyright

        if (decodedImage != null) {
            if (!hasCopyright || stickerAdapter.isSelectable) {
                if (!stickerAdapter.isEditMode) {
                    stickerAdapter.listener?.onDragFinished()
                } else {
                    if (v != null && !stickerAdapter.isSelectable) {
                        stickerAdapter.listener?.onDragStarted(v, decodedImage)
                    }
                }
                stickerAdapter.setItemChecked(position, true, hasCopyright)
            }
        }
        // Returning false leaves the long press unconsumed, so lifting the finger can still
        // deliver the cell's click.
        return false
    }
}
