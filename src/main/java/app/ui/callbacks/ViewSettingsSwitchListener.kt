package app.ui.callbacks

import android.widget.CompoundButton
import app.settings.ConfigManager
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.WritingViewSettingsLayout

/**
 * Switch handler whose behaviour is picked by mode: 0 single cover view, 1 show all annotations,
 * any other value navigation bar.
 */
class ViewSettingsSwitchListener(private val layout: WritingViewSettingsLayout, private val mode: Int) :
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (mode) {
            0 -> {
                ConfigManager.viewerSettings.setUseSingleCoverView(isChecked)
                // Layout options are refreshed before listeners are told, so they read the updated
                // view settings.
                layout.refreshLayoutOptions()
                layout.listener?.onViewSettingsChanged(layout.viewSettings)
            }
            1 -> {
                // The setting is stored inverted relative to the switch state
                ConfigManager.viewerSettings.setHideAllAnnotations(!isChecked)
                layout.listener?.onStatusBarVisibilityChanged()
            }
            else -> {
                // Any mode other than 0 or 1 lands here, so an unexpected value toggles
                // the navigation bar.
                ConfigManager.viewerSettings.setShowNavigationBar(isChecked, true)
                layout.listener?.onKeepScreenOnChanged()
            }
        }
    }
}
