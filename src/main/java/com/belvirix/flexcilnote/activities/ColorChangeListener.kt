/*
 * Adapts color-picker events to a shape color-selection callback: color changes are forwarded,
 * while stroke-width and change-finished events are ignored.
 */
package com.belvirix.flexcilnote.activities

import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorChangeLayout
import com.belvirix.flexcilnote.ui.ballonpopup.shape.ShapeEdtingLayout

class ColorChangeListener(
    private val colorCallback: ShapeEdtingLayout.ColorSelectionCallback
) : CustomColorChangeLayout.ChangeListener {

    override fun onStrokeWidthChanged(width: Float) {

    }

    /**
     * Each change is forwarded as it happens, not only when the user finishes picking.
     */
    override fun onColorChanged(color: Int) {
        colorCallback.onColorSelected(color)
    }

    override fun onChangeFinished(changed: Boolean, color: Int, value: Float?) {

    }
}
