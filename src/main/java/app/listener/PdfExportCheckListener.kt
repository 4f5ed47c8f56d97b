/*
 * Writes a PDF export checkbox state into the global app options and then refreshes the export
 * layout. Index 0 controls whether annotations are included, and any other index controls whether
 * links are included.
 */
package app.listener

import android.widget.CompoundButton
import app.pdf.settings.AppSettings
import com.belvirix.flexcilnote.ui.slideup.PDFExportOptionLayout

class PdfExportCheckListener(
    private val exportLayout: PDFExportOptionLayout,
    private val index: Int
) : CompoundButton.OnCheckedChangeListener {
    /**
     * The button argument may be null; only isChecked is used.
     */
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        when (index) {
            0 -> {
                AppSettings.options.pdfExportIncludeAnnotations = isChecked
                exportLayout.updateLayout()
            }
            else -> {
                AppSettings.options.pdfExportIncludeLinks = isChecked
                exportLayout.updateLayout()
            }
        }
    }
}
