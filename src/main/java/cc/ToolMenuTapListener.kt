package cc

import android.view.View
import writing.pen.PenManager
import com.belvirix.flexcilnote.ui.ballonpopup.pentools.PenToolbarMoreLayout

/**
 * Rows and buttons of the more-toolbar not covered by [MoreToolbarClickListener]: actionId 0 is the
 * eraser's more button (always opens its options), 1 the sticker row, any other value the laser
 * row, which opens the laser options only when the laser is already the tool.
 */
class ToolMenuTapListener(val owner: PenToolbarMoreLayout, val actionId: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        this.owner.hideParentPopup()
        when (actionId) {
            0 -> this.owner.actionListener?.toggleEraser(this.owner.parentView, true)
            1 -> this.owner.actionListener?.onEnableStickerMode()
            else -> {
                if (PenManager.isLaserMode()) {
                    this.owner.actionListener?.onRefreshLaserToolRect(this.owner.parentView, true)
                } else {
                    this.owner.actionListener?.onRefreshLaserToolRect(null, false)
                }
            }
        }
    }
}
