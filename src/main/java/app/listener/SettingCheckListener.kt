/*
 * Handles three settings switches, each bound to a different layout type passed in as a plain
 * ViewGroup. Index 0 stores the PDF background option, and index 1 stores the general option; both
 * then refresh their layout. Other indexes forward to the lab layout's handwriting toggle.
 */
package app.listener

import android.view.ViewGroup
import android.widget.CompoundButton
import app.pdf.settings.AppSettings
import com.belvirix.flexcilnote.ui.slideup.PDFExportOptionLayout
import com.belvirix.flexcilnote.ui.slideup.SettingGeneralLayout
import com.belvirix.flexcilnote.ui.slideup.SettingLabLayout

class SettingCheckListener(
    private val group: ViewGroup,
    private val index: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        when (index) {
            0 -> {
                // The cast is unchecked, so a group of the wrong type for its index throws
                // ClassCastException on the first toggle.
                val layout = group as PDFExportOptionLayout
                AppSettings.options.pdfExportIncludeBackground = isChecked
                layout.updateLayout()
            }
            1 -> {
                val layout = group as SettingGeneralLayout
                AppSettings.options.generalOptionEnabled = isChecked
                layout.updateLayout()
            }
            else -> {
                SettingLabLayout.onImproveHandwritingToggled(group as SettingLabLayout, isChecked)
            }
        }
    }
}
