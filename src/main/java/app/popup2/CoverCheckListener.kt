package app.popup2

import android.view.View
import android.widget.CompoundButton
import app.filemanager.option.ObjectType
import app.pdf.settings.AppConfig
import app.pdf.settings.AppSettings
import app.settings.ConfigManager
import com.belvirix.flexcilnote.ui.modalpopup.DDaySettingPopupContentsLayout
import com.belvirix.flexcilnote.ui.slideup.PDFExportOptionLayout
import com.belvirix.flexcilnote.ui.slideup.SearchOptionBallonLayout
import com.belvirix.flexcilnote.ui.slideup.SettingViewerLayout

/**
 * Shared checked-change listener. The action value picks the branch, target must match that
 * branch's cast, and any action above 3 expects a Chip.
 */
class CoverCheckListener(
    val action: Int,
    val target: View
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (action) {
            0 -> {
                val layout: DDaySettingPopupContentsLayout = target as DDaySettingPopupContentsLayout
                layout?.showEncouragement = isChecked
            }
            1 -> {
                (target as PDFExportOptionLayout).run {
                    AppSettings.extraSettings.setExportOptionEnabled(isChecked)
                    // The switch states are refreshed after the export option is written.
                    syncSwitches()
                }
            }
            2 -> {
                (target as SearchOptionBallonLayout).run {
                    // The option always targets the main text, so the text-search flag is updated
                    val type = ObjectType.MAINTEXT
                    if (type == ObjectType.TEXTBOX) {
                        AppConfig.settings.setSearchingAnno(isChecked)
                    } else {
                        AppConfig.settings.setSearchingText(isChecked)
                    }
                    // The listener is notified after the search flag is stored.
                    searchFilterListener?.onAction()
                }
            }
            3 -> {
                (target as SettingViewerLayout).run {
                    ConfigManager.viewerSettings.setShowCover(isChecked)
                    // The cover switch states are updated after the setting is written.
                    updateCoverSwitchStates()
                }
            }
            else -> {
                // A Chip's forwarding to its own listener: that field is private to the material
                // library, so this part stays out (no Chip here passes an action above 3).
            }
        }
    }
}
