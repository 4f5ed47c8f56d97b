/*
 * Handles clicks on pen-editing controls by actionId: 0 deletes the pen, 1 selects the square
 * highlighter, and any other id sets the dashed line style.
 */
package cc

import android.view.View
import app.drawing.model.LineStyle
import app.drawing.model.PenType
import com.belvirix.flexcilnote.ui.ballonpopup.pentools.PenEditingLayout

class PenStyleClickListener(val owner: PenEditingLayout, val actionId: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (actionId) {
            0 -> {
                this.owner.deletePen()
            }

            1 -> {
                // A pen-type change redraws the previews with lineStyleChanged = true and
                // refreshes the controls. The line-style branch below passes false and updates the
                // line style buttons instead.
                PenEditingLayout.drawingMode = PenType.highlighter_squre

                this.owner.updatePreviewBitmaps(lineStyleChanged = true)
                this.owner.refreshControls()
                PenEditingLayout.applyPenSettings()
            }

            else -> {
                PenEditingLayout.lineStyle = LineStyle.DASH.value

                this.owner.updateLineStyleButtons()
                this.owner.updatePreviewBitmaps(lineStyleChanged = false)
                PenEditingLayout.applyPenSettings()
            }
        }
    }

}
