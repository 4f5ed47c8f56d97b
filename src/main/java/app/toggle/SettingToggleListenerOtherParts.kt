// Kept out of the build (excluded-sources.txt): switch ids of SettingToggleListener that no switch
// is bound with, and whose settings (an eraser option, a new-document UI flag) exist nowhere in the
// tree; SettingToggleListener keeps the ids the settings screens use.
package app.toggle

import android.widget.CompoundButton
import app.pdf.settings.AppSettings
import app.settings.ConfigManager

/** The unreached switch ids of [SettingToggleListener], as they stood in it. */
class SettingToggleListenerOtherParts(val switchId: Int): CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when(switchId) {
            0 -> {
                var configManager = ConfigManager
                configManager.coverSettings.setEraserOptionEnabled(isChecked)
            }
            7 -> {
                var st = AppSettings
                st.extraSettings.setNewDocumentUiEnabled(isChecked)
            }
        }
    }
}
