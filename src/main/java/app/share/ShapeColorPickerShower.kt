/*
 * Shows the custom color picker as slide-up content instead of a popup, and passes the chosen
 * colors back to the requester. onPickColor finds the picker layout in the slide-up container and
 * sets the content background to black. It then sets the current color and a relaying listener
 * before showing the layout.
 */
package app.share

import android.graphics.Color
import android.graphics.Rect
import android.view.View
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorChangeLayout
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomShapeColorChangeLayout

class ShapeColorPickerShower(private val activity: WritingViewActivity) : CustomShapeColorChangeLayout.ColorPickerRequestListener {

    override fun onPickColor(view: View, color: Int?, listener: CustomShapeColorChangeLayout.ColorSelectionListener) {
        // The view's visible rect is computed into a throwaway Rect and is not used for placement.
        view.getGlobalVisibleRect(Rect())
        // Returns with nothing shown if the slide-up container is missing or the layout found is
        // not a CustomColorChangeLayout.
        val customColorChangeLayout = activity.slideUpContainer?.findViewGroup(R.layout.ballon_shape_custom_color_change_layout) as? CustomColorChangeLayout
            ?: return
        activity.slideUpContainer?.innerSlideupLayout?.setContentContainerBackgroundResource(R.color.black)
        customColorChangeLayout.setMode(true)
        // A null color falls back to black.
        customColorChangeLayout.setColor(color ?: Color.BLACK)
        customColorChangeLayout.setListener(ShapeColorListener(listener))
        activity.slideUpContainer?.showContent(customColorChangeLayout, true, false)
    }

    class ShapeColorListener(private val listener: CustomShapeColorChangeLayout.ColorSelectionListener) : CustomColorChangeLayout.ChangeListener {

        override fun onStrokeWidthChanged(width: Float) {
        }

        override fun onColorChanged(color: Int) {
            listener.onColorSelected(color)
        }

        override fun onChangeFinished(isFill: Boolean, color: Int, strokeWidth: Float?) {
        }
    }
}
