/*
 * Applies the viewer option that was tapped: kind 0 turns scroll mode off, and any other kind
 * selects the inverted grayscale colour filter. Each change is written to ConfigManager only when
 * the value differs, and then the layout refreshes its controls.
 */
package app.listener

import android.view.View
import app.viewmode.ColorFilterMode
import com.belvirix.flexcilnote.ui.slideup.SettingViewerLayout
import app.settings.ConfigManager

class ViewerThemeListener(val layout: SettingViewerLayout, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                if (ConfigManager.viewerSettings.isScrollMode()) {
                    // This branch leaves scroll mode, which ViewerModeListener kind 0 turns on,
                    // and it does so only when scroll mode is on.
                    ConfigManager.viewerSettings.setScrollMode(false, true)

                    layout.updateScrollModeState()
                }
            }
            else -> {
                if (ConfigManager.viewerSettings.getColorFilterMode() != ColorFilterMode.INVERTGRAYSCALE.value) {
                    ConfigManager.viewerSettings.setColorFilterMode(ColorFilterMode.INVERTGRAYSCALE)

                    layout.updateColorFilterState()
                }
            }
        }
    }
}
