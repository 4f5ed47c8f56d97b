package app.ui.callbacks

import android.widget.CompoundButton
import app.settings.ConfigManager
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.WritingViewSettingsLayout
import preferences.GlobalSettings

/**
 * Option switch: 0 toolbar labels, 1 hyperlinks, any other value annotation visibility.
 */
class ViewSettingsOptionListener(private val layout: WritingViewSettingsLayout, private val mode: Int) :
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (mode) {
            0 -> {
                ConfigManager.viewerSettings.setToolbarLabelVisible(isChecked)
                layout.listener?.onToolbarLabelVisibilityChanged()
            }
            1 -> {
                // Hyperlink visibility is stored in GlobalSettings rather than the viewer
                // settings.
                GlobalSettings.instance.setHyperlinkVisible(isChecked)
                layout.listener?.onHyperlinkVisibilityChanged()
            }
            else -> {
                ConfigManager.viewerSettings.setAnnotationVisible(isChecked)
                layout.listener?.onAnnotationVisibilityChanged()
            }
        }
    }
}
