/*
 * Maps a more-toolbar click to an action by actionId: 0 toggles shapes, 1 clears them, and any
 * other id toggles the lasso. Each branch hides the parent popup first, and a null actionListener
 * makes the call a no-op.
 */
package cc

import android.view.View
import writing.pen.PenManager
import com.belvirix.flexcilnote.ui.ballonpopup.pentools.PenToolbarMoreLayout

class MoreToolbarClickListener(val owner: PenToolbarMoreLayout, val actionId: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (actionId) {
            0 -> {
                this.owner.hideParentPopup()

                if (PenManager.isShapeMode()) {
                    // While the matching PenManager mode is on, the parent view and true are
                    // passed; otherwise null and false are passed.
                    this.owner.actionListener?.toggleShape(this.owner.parentView, true)
                }
                else {
                    this.owner.actionListener?.toggleShape(null, false)
                }
            }

            1 -> {
                this.owner.hideParentPopup()
                this.owner.actionListener?.clearShapes()
            }

            else -> {
                this.owner.hideParentPopup()

                if (PenManager.isLasoMode()) {
                    this.owner.actionListener?.toggleLasso(this.owner.parentView, true)
                }
                else {
                    this.owner.actionListener?.toggleLasso(null, false)
                }
            }
        }
    }
}
