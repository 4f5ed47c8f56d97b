package app.colorpicker

import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.ColorCustomItemLayout

/**
 * Runnable for resetting UI states or anchors within the custom color picker.
 */
class ColorCustomItemRunnable(
    private val owner: ColorCustomItemLayout,
    private val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                // Reset source state
                owner.inputSource = ColorFormat.NONE
            }
            else -> {
                // Clear the input source
                owner.inputSource = ColorFormat.NONE
            }
        }
    }
}
