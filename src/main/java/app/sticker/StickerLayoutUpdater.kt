/*
 * Runnable that refreshes the normal sticker layout. Mode 0 resets the result grid's span value,
 * and any other mode updates the recent-stickers section.
 */
package app.sticker

import android.view.View
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerNormalLayout
import app.control.ViewMetrics

class StickerLayoutUpdater(val layout: StickerNormalLayout, val mode: Int) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                layout.stickersResultRecycler?.let {
                    // Compact layouts pass half the layout width; others pass a fixed 288.
                    val spanCount = if (ViewMetrics.isCompactLayout()) layout.width / 2 else 288
                    it.updateSpanCount(spanCount, true)
                }
            }
            else -> {
                val recentEmptyText = layout.recentEmptyText
                val stickerAdapter = StickerProviderHolder().getStickerAdapter()
                // The empty-recent text shows only while the adapter reports stickers disabled.
                if (!stickerAdapter.isStickerEnabled()) {
                    recentEmptyText?.visibility = View.VISIBLE
                } else {
                    recentEmptyText?.visibility = View.GONE
                }
                layout.recentItemView?.isSelected = true
            }
        }
    }
}
