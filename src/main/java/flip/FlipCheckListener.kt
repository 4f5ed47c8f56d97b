package flip

import android.widget.CompoundButton
import app.settings.ConfigManager
import com.belvirix.flexcilnote.ui.slideup.SettingViewerLayout

/**
 * [kind] is the caller's switch number. The one-page flip switch of the viewer settings page: the checked state turns one-page flipping
 * on or off, and the cover switches are redrawn since they depend on it.
 */
class FlipCheckListener(private val kind: Int, private val target: Any?) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        // Only the viewer settings page's switch is handled here.
        val layout = target as? SettingViewerLayout ?: return
        ConfigManager.viewerSettings.setUseOnePageFlipMode(isChecked)
        layout.updateCoverSwitchStates()
    }
}
