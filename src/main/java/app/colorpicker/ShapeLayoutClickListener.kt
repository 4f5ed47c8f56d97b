/*
 * Handles a click on one control of a CustomShapeColorChangeLayout, chosen by index.
 */
package app.colorpicker

import android.view.View
import app.drawing.model.LineStyle
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomShapeColorChangeLayout

class ShapeLayoutClickListener(
    private val layout: CustomShapeColorChangeLayout,
    private val index: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when(index) {
            // Index 0 sets the plain line dash style, marks the colours as changed and reports the
            // current state to the layout's listener, if one is set.
            0 -> {
                val style = LineStyle.LINE.value
                layout.updateDashSelection(style)
                layout.setColorChanged(true)
                val changeListener = layout.getChangeListener()
                if(changeListener != null)
                    // Only colours flagged as changed are sent; unchanged ones arrive as null,
                    // next to the stroke alpha and dash type.
                    changeListener.onColorsChanged(
                        layout.getStrokeAlpha(),
                        if(layout.isStrokeColorChanged()) layout.getStrokeColor() else null,
                        if(layout.isFillColorChanged()) layout.getFillColor() else null,
                        layout.getDashType()
                    )
            }
            else -> {
                // Every index other than 0 widens the stroke.
                layout.increaseStrokeWidth()
            }
        }
    }
}
