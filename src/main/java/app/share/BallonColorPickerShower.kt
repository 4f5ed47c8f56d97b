/*
 * Shows the custom color picker as a balloon popup next to the view that asked for a color, and
 * passes the chosen colors back to the requester. onPickColor finds the picker layout in the
 * activity's balloon container. It sets the layout up with the current color and a relaying
 * listener, then places it at the view's on-screen rect.
 */
package app.share

import android.graphics.Color
import android.graphics.Rect
import android.util.SizeF
import android.view.View
import app.control.DrawingResources
import app.control.ViewMetrics
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorChangeLayout
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomShapeColorChangeLayout

class BallonColorPickerShower(private val activity: WritingViewActivity) : CustomShapeColorChangeLayout.ColorPickerRequestListener {

    override fun onPickColor(view: View, color: Int?, listener: CustomShapeColorChangeLayout.ColorSelectionListener) {
        val rect = Rect()
        // The rect is in global screen coordinates, and it is shifted into the fragment's space
        // before the popup is placed.
        view.getGlobalVisibleRect(rect)
        // If the container is missing or the layout found is not a CustomColorChangeLayout,
        // nothing is shown.
        val customColorChangeLayout = activity.ballonPopupContainer?.findPopupLayout(DrawingResources.colorChangeLayoutRes) as? CustomColorChangeLayout
            ?: return
        customColorChangeLayout.setMode(true)
        // A null color falls back to black.
        customColorChangeLayout.setColor(color ?: Color.BLACK)
        customColorChangeLayout.setListener(BallonColorPickerListener(listener))
        val ballonPopupContainer = activity.ballonPopupContainer
        if (ballonPopupContainer != null) {
            activity.offsetRectForFragment(rect)
            ballonPopupContainer.showPopup(rect, customColorChangeLayout, SizeF(ViewMetrics.colorPickerWidth, ViewMetrics.colorPickerHeight))
        }
    }

    /**
     * Forwards only live color changes; stroke width and finish events are ignored.
     */
    class BallonColorPickerListener(private val listener: CustomShapeColorChangeLayout.ColorSelectionListener) : CustomColorChangeLayout.ChangeListener {

        override fun onStrokeWidthChanged(width: Float) {
        }

        override fun onColorChanged(color: Int) {
            listener.onColorSelected(color)
        }

        override fun onChangeFinished(isFill: Boolean, color: Int, strokeWidth: Float?) {
        }
    }
}
