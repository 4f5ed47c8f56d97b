/*
 * Handles a tap on one sticker cell, bound to that cell's item and adapter position at creation. A
 * callback-only cell just reports the sticker when the adapter is outside edit mode. Otherwise,
 * edit mode toggles the item's checked state. Normal mode moves the single attachSticker mark to
 * the tapped item, refreshes the affected cells and reports the sticker to the adapter's listener.
 */
package app.sticker

import android.view.View
import androidx.activity.ActivityUtils
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerAdapter
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerProvider

class StickerItemClickListener(
    val callbackOnly: Boolean,
    val adapter: StickerAdapter,
    val item: StickerProvider.StickerLayoutData,
    val position: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        val stickerAdapter = adapter
        val stickerItem = item
        var isMove = true
        if (callbackOnly) {
            if (!stickerAdapter.isEditMode) {
                stickerAdapter.listener?.onStickerSelected(stickerItem)
            }
        } else {
            if (stickerAdapter.isEditMode) {
                stickerAdapter.setItemChecked(position, !stickerItem.isSelected, stickerItem.hasCopyright)
            } else {
                // Tapping the item that is already attached stops here: no refresh and no listener
                // call. getOrNull makes a stale position count as not attached.
                val oldIndex = stickerAdapter.items.getOrNull(position)
                if (oldIndex?.attachSticker == true) {
                    isMove = false
                } else {
                    // At most one item keeps attachSticker; each item that loses it is refreshed
                    // by its stickerIndex.
                    stickerAdapter.items.forEach {
                        if (it.attachSticker) {
                            it.attachSticker = false
                            stickerAdapter.notifyItemChanged(it.stickerIndex)
                        }
                    }
                    stickerAdapter.items.getOrNull(position)?.attachSticker = true
                    // The first attach refreshes every cell and sets isMoving; later attaches
                    // refresh only the tapped cell.
                    if (!stickerAdapter.isMoving) {
                        stickerAdapter.notifyItemRangeChanged(0, stickerAdapter.itemCount)
                        stickerAdapter.isMoving = true
                    } else {
                        stickerAdapter.notifyItemChanged(position)
                    }
                }

                if (!isMove) return

                stickerAdapter.listener?.onStickerSelected(stickerItem)

                if (!stickerAdapter.isPro) {
                    ActivityUtils.createStickerItem().onFolderChanged(stickerItem.stickerPackKey, stickerItem.sticker?.key)
                }
            }
        }
    }
}
