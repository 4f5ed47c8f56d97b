/*
 * Reacts to a switch toggle by actionId, casting owner to a different layout for each id. Id 0
 * turns straight-line drawing on or off for the pen. Id 1 toggles the text box search option and
 * notifies the search filter listener. Any other id enables or disables the app settings and
 * refreshes the switches.
 */
package cc

import android.widget.CompoundButton
import android.widget.LinearLayout
import app.pdf.settings.AppSettings
import app.pdf.settings.SearchSettings
import com.belvirix.flexcilnote.ui.ballonpopup.pentools.PenEditingLayout
import com.belvirix.flexcilnote.ui.slideup.SearchOptionBallonLayout
import com.belvirix.flexcilnote.ui.slideup.SettingGeneralLayout

class PenSwitchListener(val owner: LinearLayout, val actionId: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        when (actionId) {
            0 -> {
                // Each cast throws ClassCastException if owner is not the layout that this id
                // expects.
                val layout = (this.owner as PenEditingLayout)

                PenEditingLayout.straightLineEnabled = isChecked
                PenEditingLayout.applyPenSettings()
                layout.updatePreviewBitmaps(lineStyleChanged = false)
            }

            1 -> {
                val layout = (this.owner as SearchOptionBallonLayout)
                SearchSettings.textboxOption.setEnabled(isChecked)

                layout.searchFilterListener?.onAction()
            }

            else -> {
                val layout = (this.owner as SettingGeneralLayout)
                val settings = AppSettings.instance
                settings.setEnabled(isChecked)
                layout.refreshSwitchStates()
            }
        }
    }
}
