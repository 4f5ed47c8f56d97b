/*
 * One checked-change listener shared by several switches: actionType picks the setting, and target
 * is cast to the object that setting needs, throwing if they don't match. 0 sets the laser line
 * pointer flag on a DocumentConfig and calls onRedo on each pen view listener whose key reference
 * still resolves; 1 stores the export option and resyncs the PDF export layout's switches; any
 * other value stores the viewer option and updates the setting layout's cover switches.
 */
package ui.toggle

import android.widget.CompoundButton
import app.pdf.settings.AppSettings
import app.settings.ConfigManager
import app.settings.DocumentConfig
import com.belvirix.flexcilnote.ui.slideup.PDFExportOptionLayout
import com.belvirix.flexcilnote.ui.slideup.SettingViewerLayout
import writing.pen.PenManager

class FlipCheckListener(
    val actionType: Int,
    val target: Any
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (actionType) {
            0 -> {
                val configManager = target as DocumentConfig
                configManager.setSelectingLaserLinePointer(isChecked)

                for ((key, value2) in PenManager.viewListeners) {
                    if (key?.get() != null) {
                        value2?.onRedo()
                    }
                }
            }

            1 -> {
                val slideUpLayout = target as PDFExportOptionLayout
                AppSettings.extraSettings.setExportOptionEnabled(isChecked)
                slideUpLayout.syncSwitches()
            }

            else -> {
                val settingLayout = target as SettingViewerLayout
                ConfigManager.viewerSettings.setViewerOptionEnabled(isChecked)
                settingLayout.updateCoverSwitchStates()
            }
        }
    }
}
