/*
 * Maps a more-toolbar click to an action by actionId: 0 toggles the eraser, 1 clears it, and any
 * other id turns the lasso on. Each branch hides the parent popup first, and a null actionListener
 * makes the call a no-op.
 */
package cc

import android.view.View
import writing.pen.PenManager
import com.belvirix.flexcilnote.ui.ballonpopup.pentools.PenToolbarMoreLayout

class MoreToolbarActionListener(val owner: PenToolbarMoreLayout, val actionId: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (actionId) {
            0 -> {
                this.owner.hideParentPopup()

                if (PenManager.isEraserMode()) {
                    this.owner.actionListener?.toggleEraser(this.owner.parentView, true)
                }
                else {
                    this.owner.actionListener?.toggleEraser(null, false)
                }
            }

            1 -> {
                this.owner.hideParentPopup()
                this.owner.actionListener?.clearEraser()
            }

            else -> {
                this.owner.hideParentPopup()
                // Always passes true, without the PenManager check the eraser branch makes.
                this.owner.actionListener?.toggleLasso(this.owner.parentView, true)
            }
        }
    }
}
