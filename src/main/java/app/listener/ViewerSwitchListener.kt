/*
 * Persists a viewer switch's new checked state, chosen by kind: kind 0 sets one-page flip mode,
 * kind 1 sets keep-screen-on, and any other kind sets presentation with popup notes. The first and
 * last kinds then refresh the related switches on the layout.
 */
package app.listener

import android.widget.CompoundButton
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.ui.slideup.SettingViewerLayout
import app.pdf.settings.AppSettings
import app.settings.ConfigManager

class ViewerSwitchListener(val layout: SettingViewerLayout, val kind: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        when (kind) {
            0 -> {
                ConfigManager.viewerSettings.setUseOnePageFlipMode(isChecked)

                layout.updateCoverSwitchStates()
            }
            1 -> {
                // This value goes to the sync settings in AppSettings rather than ConfigManager.
                // The activity reapplies it only when the layout's context is a MainActivity;
                // otherwise the value is only stored.
                AppSettings.syncSettings.setKeepScreenOn(isChecked)
                (layout.context as? MainActivity)?.updateKeepScreenOnStatus()
            }
            else -> {
                ConfigManager.viewerSettings.setUsePresentationWithPopupNote(isChecked)

                layout.updatePresentationModeState()
            }
        }
    }
}
