package app.listener

import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout

/**
 * Handed to the host when [NoteEditLayout] asks to slide down; the host answers once, with
 * [refreshSection] when the close goes ahead or [onSectionFailed] when it cannot.
 */
class NoteEditCloseCallback(private val layout: NoteEditLayout) {
    /** The close goes ahead: the cover and template lists are rebound to their current data. */
    fun refreshSection() {
        SectionRefreshListener(layout).onComplete()
    }

    /**
     * The close could not be carried out (for example the activity is finishing); a custom
     * template edit still open is left, so no half-finished drag state remains.
     */
    fun onSectionFailed(finishing: Boolean) {
        if (finishing) layout.exitCustomTemplateEditMode()
    }
}
