/*
 * Bridges the custom color picker to a shape color callback, passing every color change straight
 * through while leaving stroke-width and change-finished events as no-ops.
 */
package com.belvirix.flexcilnote.activities

import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorChangeLayout
import com.belvirix.flexcilnote.ui.ballonpopup.shape.ShapeEdtingLayout

class ShapeColorChangeListener(
    private val colorCallback: ShapeEdtingLayout.ColorSelectionCallback
) : CustomColorChangeLayout.ChangeListener {

    override fun onStrokeWidthChanged(width: Float) {}

    override fun onColorChanged(color: Int) {
        colorCallback.onColorSelected(color)
    }

    override fun onChangeFinished(changed: Boolean, color: Int, value: Float?) {}
}
