package app.ui.callbacks

import android.widget.CompoundButton
import app.settings.ConfigManager
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.WritingViewSettingsLayout

/**
 * Toggle handler picked by mode: 0 cover page, 1 page number, 2 scroll bar, any other value
 * toggles toolbar labels.
 */
class ViewSettingsToggleListener(private val layout: WritingViewSettingsLayout, private val mode: Int) :
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (mode) {
            0 -> {
                ConfigManager.viewerSettings.setCoverPageEnabled(isChecked)
                // Cover page changes the page layout, so options are refreshed before the new view
                // settings are sent out.
                layout.refreshLayoutOptions()
                layout.listener?.onViewSettingsChanged(layout.viewSettings)
            }
            1 -> {
                ConfigManager.viewerSettings.setPageNumberVisible(isChecked)
                layout.listener?.onPageNumberVisibilityChanged()
            }
            2 -> {
                ConfigManager.viewerSettings.setScrollBarVisible(isChecked)
                layout.listener?.onScrollBarVisibilityChanged()
                // Here display options are refreshed after the listener is notified, the reverse
                // of mode 0.
                layout.refreshDisplayOptions()
            }
            else -> {
                ConfigManager.viewerSettings.setToolbarLabelVisible(isChecked)
                layout.listener?.onToolbarLabelVisibilityChanged()
            }
        }
    }
}
