package app.ui.callbacks

import android.widget.CompoundButton
import app.settings.ConfigManager
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.WritingViewSettingsLayout
import app.pdf.settings.AppSettings

/**
 * Option switch: 0 reference links, 1 keep screen on, any other value annotation markers.
 */
class ViewSettingsOptionListener(private val layout: WritingViewSettingsLayout, private val mode: Int) :
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (mode) {
            0 -> {
                ConfigManager.viewerSettings.setShowReferenceLink(isChecked)
                layout.listener?.onToolbarLabelVisibilityChanged()
            }
            1 -> {
                // Keep-screen-on is stored in the app settings rather than the viewer settings.
                AppSettings.syncSettings.setKeepScreenOn(isChecked)
                layout.listener?.onHyperlinkVisibilityChanged()
            }
            else -> {
                ConfigManager.viewerSettings.setShowAnnotationMarker(isChecked)
                layout.listener?.onAnnotationVisibilityChanged()
            }
        }
    }
}
