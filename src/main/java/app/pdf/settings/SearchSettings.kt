package app.pdf.settings

/** The search options under the names the option switches use. */
object SearchSettings {
    /** Whether the search also looks into text boxes and other annotations. */
    object textboxOption {
        fun isEnabled(): Boolean = AppConfig.settingsSnapshot.searchingAnno

        fun setEnabled(enabled: Boolean) = AppConfig.setSearchingAnno(enabled)
    }
}
