/*
 * Handles a click on one of three view-setting buttons, with the constructor's mode picking the
 * button: 0 sets the PDF color filter to sepia, 1 sets the page layout to one page, and any other
 * value turns on presentation mode. Each branch writes to ConfigManager.viewerSettings, notifies
 * the layout's listener, then refreshes the matching buttons.
 */
package app.ui.callbacks

import android.view.View
import app.settings.ConfigManager
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.WritingViewSettingsLayout
import app.display.PresentationMode
import app.viewmode.ColorFilterMode
import app.viewmode.PageLayoutMode

class ViewSettingsClickListener(val layout: WritingViewSettingsLayout, val mode: Int) :
    View.OnClickListener {

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                // The stored raw value is compared first, so clicking an already active choice
                // skips the write, the notification and the refresh.
                if (ConfigManager.viewerSettings.getPdfColorFilterMode() != ColorFilterMode.SEPIA.value) {
                    ConfigManager.viewerSettings.setPdfColorFilterMode(ColorFilterMode.SEPIA)
                    layout.listener?.onColorFilterChanged()
                    layout.refreshColorFilterButtons()
                }
            }
            1 -> {
                val currentLayout = ConfigManager.viewerSettings.getPageViewMode()
                val one_page = PageLayoutMode.ONE_PAGE
                if (currentLayout != one_page) {
                    ConfigManager.viewerSettings.setPageViewMode(one_page)
                    layout.listener?.onViewSettingsChanged(layout.viewSettings)
                    layout.refreshPageLayoutButtons()
                }
            }
            else -> {
                if (ConfigManager.viewerSettings.getPresentationMode() != PresentationMode.PRESENTATION.value) {
                    ConfigManager.viewerSettings.setPresentationMode(PresentationMode.PRESENTATION.value)
                    layout.listener?.onPresentationModeChanged()
                    layout.refreshDisplayOptions()
                }
            }
        }
    }
}
