/*
 * Steps colour components of the custom colour layout on click: mode 0 lowers G by one, and any
 * other mode raises B by one. Both pass false as the second argument.
 */
package app.colorpicker

import android.view.View
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.ColorCustomItemLayout

/**
 * Secondary incremental/decremental listener for G and B component adjustments.
 */
class ColorCustomItemAltStepListener(
    private val owner: ColorCustomItemLayout,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                owner.onChangeColorGDelta(-1, false)
            }
            else -> {
                owner.onChangeColorBDelta(1, false)
            }
        }
    }
}
