/*
 * Sets the counterpart viewer options: option 0 sets the normal colour filter, option 1 turns
 * popup scrolling off, option 2 sets two-page layout, and any other option sets four-page layout.
 * As in ViewerModeClickListener, each branch saves and refreshes the layout only when the stored
 * value differs, so clicking the current choice again does nothing.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.SettingViewerLayout
import app.settings.ConfigManager
import app.viewmode.ColorFilterMode
import app.viewmode.PageLayoutMode

/**
 * SettingViewerLayout 리소스를 클릭했을 때 콜백받기 위한 클래스입니다.
 */
class ViewerSettingClickListener(private val layout: SettingViewerLayout, private val option: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (option) {
            0 -> {
                if (ConfigManager.viewerSettings.getColorFilterMode() != ColorFilterMode.NORMAL.value) {
                    ConfigManager.viewerSettings.setColorFilterMode(ColorFilterMode.NORMAL)
                    layout.updateColorFilterState()
                }
            }
            1 -> {
                // Only a currently enabled popup scroll is turned off; otherwise the layout is
                // left untouched.
                if (ConfigManager.viewerSettings.isPopupScrollEnabled()) {
                    ConfigManager.viewerSettings.setPopupScrollEnabled(false)
                    layout.updatePopupScrollState()
                }
            }
            2 -> {
                if (ConfigManager.viewerSettings.getPageLayoutMode() != PageLayoutMode.TWO_PAGE) {
                    ConfigManager.viewerSettings.setPageLayoutMode(PageLayoutMode.TWO_PAGE)
                    layout.updatePageModeState()
                }
            }
            else -> {
                // Shares updatePageModeState with option 2, so the page mode display is refreshed
                // from the stored mode, whether two-page or four-page.
                if (ConfigManager.viewerSettings.getPageLayoutMode() != PageLayoutMode.FOUR_PAGE) {
                    ConfigManager.viewerSettings.setPageLayoutMode(PageLayoutMode.FOUR_PAGE)
                    layout.updatePageModeState()
                }
            }
        }
    }
}
