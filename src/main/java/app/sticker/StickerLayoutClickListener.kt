/*
 * Handles the buttons of the normal sticker layout. Mode 0 switches to the grid view. Any other
 * mode registers a done listener on the sticker adapter and asks editLayoutListener for one of
 * three delete operations.
 */
package app.sticker

import android.view.View
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContainerLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerNormalLayout

class StickerLayoutClickListener(val layout: StickerNormalLayout, val mode: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                layout.switchToGridView()
            }
            else -> {
                StickerProviderHolder().getStickerAdapter().setOnCompleteListener(StickerNormalLayout.DoneClickListener(layout))
                // A missing recent adapter counts as position 0, not -1, so it leads to the
                // sticker delete branch.
                val position = layout.recentItemAdapter?.selectedPosition ?: 0
                if (position == -1) {
                    // -1 from the recent adapter selects the recent-delete operation.
                    layout.editLayoutListener?.onContainerChanged(StickerContainerLayout.StickerOperation.STICKE_RECENT_DELETE)
                } else {
                    val removeAllTextView = layout.stickersSettingText
                    // Whole-set deletion is chosen only while the settings text shows the
                    // unselect-all label.
                    val isRemoveAll = removeAllTextView?.text == layout.context.resources.getString(R.string.nav_page_unselectall)
                    layout.editLayoutListener?.onContainerChanged(if (isRemoveAll) StickerContainerLayout.StickerOperation.ALL_STICKER_DELETE else StickerContainerLayout.StickerOperation.STICKER_DELETE)
                }
            }
        }
    }
}
