package app.ui.callbacks

import android.widget.CompoundButton
import app.settings.ConfigManager
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.WritingViewSettingsLayout

/**
 * Toggle handler picked by mode: 0 one-page flip, 1 status bar, 2 presentation with popup note,
 * any other value reference links.
 */
class ViewSettingsToggleListener(private val layout: WritingViewSettingsLayout, private val mode: Int) :
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (mode) {
            0 -> {
                ConfigManager.viewerSettings.setUseOnePageFlipMode(isChecked)
                // Page flipping changes the page layout, so options are refreshed before the new view
                // settings are sent out.
                layout.refreshLayoutOptions()
                layout.listener?.onViewSettingsChanged(layout.viewSettings)
            }
            1 -> {
                ConfigManager.viewerSettings.setShowStatusBar(isChecked)
                layout.listener?.onPageNumberVisibilityChanged()
            }
            2 -> {
                ConfigManager.viewerSettings.setUsePresentationWithPopupNote(isChecked)
                layout.listener?.onScrollBarVisibilityChanged()
                // Here display options are refreshed after the listener is notified, the reverse
                // of mode 0.
                layout.refreshDisplayOptions()
            }
            else -> {
                ConfigManager.viewerSettings.setShowReferenceLink(isChecked)
                layout.listener?.onToolbarLabelVisibilityChanged()
            }
        }
    }
}
