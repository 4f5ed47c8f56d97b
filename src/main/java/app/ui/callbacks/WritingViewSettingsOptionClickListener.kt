/*
 * Handles clicks on viewer settings buttons, with the action code given at construction choosing
 * the option: code 0 selects vertical scrolling, code 1 the normal color filter, code 2 turns
 * popup horizontal scroll off, and codes 3 and above select the four-page layout. Each branch acts
 * only when the stored value differs, then writes it, notifies the layout's listener with the
 * matching options where the callback takes them, and redraws that button group. Here scroll
 * direction is read and written through ConfigManager.instance.
 */
package app.ui.callbacks

import android.view.View
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.WritingViewSettingsLayout
import app.settings.ConfigManager
import app.viewmode.ColorFilterMode
import app.viewmode.PageLayoutMode

class WritingViewSettingsOptionClickListener(
    val layout: WritingViewSettingsLayout,
    val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                // Switches to vertical scrolling.
                if (ConfigManager.instance.isHorzScroll()) {
                    // The second argument is passed as true.
                    ConfigManager.instance.setHorzScroll(false, true)
                    layout.listener?.onScrollDirectionChanged(layout.viewerOptions)
                    layout.updateScrollDirectionButtons()
                }
            }
            1 -> {
                if (ConfigManager.instance.getColorFilterModeValue() != ColorFilterMode.NORMAL.value) {
                    ConfigManager.instance.setColorFilterMode(ColorFilterMode.NORMAL)
                    layout.listener?.onColorFilterChanged()
                    layout.updateColorFilterButtons()
                }
            }
            2 -> {
                if (ConfigManager.instance.isPopupHorzScroll()) {
                    ConfigManager.instance.setPopupHorzScroll(false)
                    layout.listener?.onPageGapChanged(layout.pageGapOptions)
                    layout.updatePageGapButtons()
                }
            }
            else -> {
                if (ConfigManager.instance.getPageLayoutMode() != PageLayoutMode.FOUR_PAGE) {
                    ConfigManager.instance.setPageLayoutMode(PageLayoutMode.FOUR_PAGE)
                    layout.listener?.onPageLayoutChanged(layout.viewerOptions)
                    layout.updatePageLayoutButtons()
                }
            }
        }
    }
}
