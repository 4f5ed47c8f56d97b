/*
 * Handles a click on one of two viewer settings buttons, with the action code given at
 * construction choosing which. Each branch checks the stored value, then writes the new one, tells
 * the layout's listener and redraws the matching button group, in that order. Scroll direction
 * goes through ConfigManager.viewerSettings and the color filter through ConfigManager.instance.
 * The filter check compares stored integer values, not enum instances.
 */
package app.ui.callbacks

import android.view.View
import app.settings.ConfigManager
import app.viewmode.ColorFilterMode
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.WritingViewSettingsLayout

/**
 * Action 0 turns on horizontal scrolling; any other action selects the inverted grayscale filter.
 * Both do nothing when the option is already set.
 */
class WritingViewSettingsColorClickListener(
    val layout: WritingViewSettingsLayout,
    val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                if (!ConfigManager.viewerSettings.isHorzScroll()) {
                    ConfigManager.viewerSettings.setHorzScroll(true, true)
                    layout.listener?.onScrollDirectionChanged(layout.viewerOptions)
                    layout.updateScrollDirectionButtons()
                }
            }
            else -> {
                if (ConfigManager.instance.getColorFilterModeValue() != ColorFilterMode.INVERTGRAYSCALE.value) {
                    ConfigManager.instance.setColorFilterMode(ColorFilterMode.INVERTGRAYSCALE)
                    layout.listener?.onColorFilterChanged()
                    layout.updateColorFilterButtons()
                }
            }
        }
    }
}
