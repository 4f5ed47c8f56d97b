/*
 * Handles clicks on pen-editing controls by actionId: 0 narrows the stroke, 1 saves the pen and
 * closes, 2 selects the masking pen, and any other id sets the dotted line style.
 */
package cc

import android.view.View
import androidx.appcompat.app.u_2
import app.drawing.model.LineStyle
import app.drawing.model.PenType
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.ui.ballonpopup.pentools.PenEditingLayout
import com.belvirix.flexcilnote.ui.ballonpopup.pentools.UnlockRefreshListener

class PenOptionClickListener(val owner: PenEditingLayout, val actionId: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (actionId) {
            0 -> {
                PenEditingLayout.decreaseStrokeWidth(this.owner)
                return
            }

            1 -> {
                this.owner.savePenAndClose()
                return
            }

            2 -> {
                // When u_2.g is set, an unlock popup is shown instead, and only if the context is
                // a WritingViewActivity.
                if (u_2.g) {
                    val ctx = this.owner.context as? WritingViewActivity
                    ctx?.showUnlockPopup(UnlockRefreshListener(this.owner))
                } else {
                    PenEditingLayout.drawingMode = PenType.masking

                    this.owner.updatePreviewBitmaps(lineStyleChanged = true)
                    this.owner.refreshControls()
                    PenEditingLayout.applyPenSettings()
                }
                return
            }

            else -> {
                // Only the line style changes here, so lineStyleChanged is false and
                // refreshControls is not called; the line style buttons are updated instead.
                PenEditingLayout.lineStyle = LineStyle.DOT.value

                this.owner.updateLineStyleButtons()
                this.owner.updatePreviewBitmaps(lineStyleChanged = false)
                PenEditingLayout.applyPenSettings()
                return
            }
        }
    }
}
