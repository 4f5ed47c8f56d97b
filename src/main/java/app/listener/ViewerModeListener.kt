/*
 * Applies the viewer option that was tapped: kind 0 turns scroll mode on, kind 1 selects the sepia
 * colour filter, and any other kind selects presentation mode. Each branch writes to the shared
 * viewer settings in ConfigManager and then asks the layout to refresh the matching controls.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.SettingViewerLayout
import app.display.PresentationMode
import app.viewmode.ColorFilterMode
import app.settings.ConfigManager

class ViewerModeListener(val layout: SettingViewerLayout, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                // The setting is written only when it differs, and the layout refreshes after the
                // write, so tapping the option that is already active does nothing.
                if (!ConfigManager.viewerSettings.isScrollMode()) {
                    ConfigManager.viewerSettings.setScrollMode(true, true)

                    layout.updateScrollModeState()
                }
            }
            1 -> {
                // The colour filter is compared by its value but set with the enum constant, while
                // presentation mode uses the value for both.
                if (ConfigManager.viewerSettings.getColorFilterMode() != ColorFilterMode.SEPIA.value) {
                    ConfigManager.viewerSettings.setColorFilterMode(ColorFilterMode.SEPIA)

                    layout.updateColorFilterState()
                }
            }
            else -> {
                if (ConfigManager.viewerSettings.getPresentationMode() != PresentationMode.PRESENTATION.value) {
                    ConfigManager.viewerSettings.setPresentationMode(PresentationMode.PRESENTATION.value)

                    layout.updatePresentationModeState()
                }
            }
        }
    }
}
