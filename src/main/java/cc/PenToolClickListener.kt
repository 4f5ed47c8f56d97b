/*
 * Handles clicks on pen-editing controls by actionId: 0 selects the ball pen, 1 deletes the pen, 2
 * selects the highlighter, and any other id sets the solid line style.
 */
package cc

import android.view.View
import app.drawing.model.LineStyle
import app.drawing.model.PenType
import com.belvirix.flexcilnote.ui.ballonpopup.pentools.PenEditingLayout

class PenToolClickListener(val owner: PenEditingLayout, val actionId: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (actionId) {
            0 -> {
                // drawingMode and lineStyle are read and written on PenEditingLayout itself, not
                // on owner, so they are not tied to this layout instance.
                PenEditingLayout.drawingMode = PenType.ballPen

                this.owner.updatePreviewBitmaps(lineStyleChanged = true)
                this.owner.refreshControls()
                PenEditingLayout.applyPenSettings()
            }

            1 -> {
                this.owner.deletePen()
            }

            2 -> {
                PenEditingLayout.drawingMode = PenType.highlighter

                this.owner.updatePreviewBitmaps(lineStyleChanged = true)
                this.owner.refreshControls()
                PenEditingLayout.applyPenSettings()
            }

            else -> {
                // Changing only the line style refreshes the buttons and previews, but not the
                // controls.
                PenEditingLayout.lineStyle = LineStyle.LINE.value

                this.owner.updateLineStyleButtons()
                this.owner.updatePreviewBitmaps(lineStyleChanged = false)
                PenEditingLayout.applyPenSettings()
            }
        }
    }
}
