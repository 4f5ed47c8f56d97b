/*
 * Steps colour components of the custom colour layout on click: mode 0 lowers R by one, and any
 * other mode raises G by one. Both pass false as the second argument.
 */
package app.colorpicker

import android.view.View
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.ColorCustomItemLayout

/**
 * Listener for R and G component incremental/decremental clicks.
 */
class ColorCustomItemStepListener(
    private val owner: ColorCustomItemLayout,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                owner.onChangeColorRDelta(-1, false)
            }
            else -> {
                owner.onChangeColorGDelta(1, false)
            }
        }
    }
}
