package cc

import android.view.View
import com.belvirix.flexcilnote.ui.ballonpopup.pentools.PenToolbarMoreLayout

/**
 * The more-toolbar's option buttons and the sticky-note row: actionId 0 opens the shape options, 1
 * picks the sticky note, any other value opens the laser options.
 */
class ToolMenuLongTapListener(val owner: PenToolbarMoreLayout, val actionId: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        this.owner.hideParentPopup()
        when (actionId) {
            0 -> this.owner.actionListener?.toggleShape(this.owner.parentView, true)
            1 -> this.owner.actionListener?.onBackAction()
            else -> this.owner.actionListener?.onRefreshLaserToolRect(this.owner.parentView, true)
        }
    }
}
