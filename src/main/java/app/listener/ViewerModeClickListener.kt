/*
 * Applies one viewer setting per option. Option 0 sets the night colour filter, option 1 turns
 * popup scrolling on, option 2 sets one-page layout, and any other option sets mirroring
 * presentation. Each branch first compares the stored value in ConfigManager.viewerSettings, so it
 * writes and calls the matching layout refresh only when the value changes. A repeated click on
 * the current choice therefore does nothing. The other half of each choice is set by
 * ViewerSettingClickListener.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.SettingViewerLayout
import app.display.PresentationMode
import app.settings.ConfigManager
import app.viewmode.ColorFilterMode
import app.viewmode.PageLayoutMode

/**
 * SettingViewerLayout 리소스를 클릭했을 때,콜백받기 위한 클래스입니다.
 */
class ViewerModeClickListener(private val layout: SettingViewerLayout, private val option: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (option) {
            0 -> {
                // The stored filter mode is compared with NIGHT's value, while the setter receives
                // the enum itself.
                if (ConfigManager.viewerSettings.getColorFilterMode() != ColorFilterMode.NIGHT.value) {
                    ConfigManager.viewerSettings.setColorFilterMode(ColorFilterMode.NIGHT)
                    layout.updateColorFilterState()
                }
            }
            1 -> {
                if (ConfigManager.viewerSettings.isPopupScrollEnabled().not()) {
                    ConfigManager.viewerSettings.setPopupScrollEnabled(true)
                    layout.updatePopupScrollState()
                }
            }
            2 -> {
                if (ConfigManager.viewerSettings.getPageLayoutMode() != PageLayoutMode.ONE_PAGE) {
                    ConfigManager.viewerSettings.setPageLayoutMode(PageLayoutMode.ONE_PAGE)
                    layout.updatePageModeState()
                }
            }
            else -> {
                // Presentation mode is stored and compared by value on both the read and the
                // write.
                if (ConfigManager.viewerSettings.getPresentationMode() != PresentationMode.MIRRORING.value) {
                    ConfigManager.viewerSettings.setPresentationMode(PresentationMode.MIRRORING.value)
                    layout.updatePresentationModeState()
                }
            }
        }
    }
}
