package cc

import app.pdf.settings.AppSettings
import app.pdf.settings.ExportSettings

/** The import and export switches of the general settings page. */
val AppSettings.instance: ExportSettings get() = globalSettings

/** The PDF import switch, the one whose change the general page follows with refreshSwitchStates. */
fun ExportSettings.setEnabled(enabled: Boolean) {
    isEnabledPdf = enabled
}
