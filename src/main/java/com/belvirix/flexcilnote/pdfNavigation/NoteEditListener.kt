/*
 * Carries actions from the note editor back to the navigation container. Confirming a name shows a
 * progress message and posts a task carrying that name. Closing refreshes the navigation list and
 * then the editor's section, and template list and drag listeners are handed to the container's
 * navigation action listener. Cancel and dismiss do nothing, and the editor is reported as not
 * hideable.
 */
package com.belvirix.flexcilnote.pdfNavigation

import androidx.emoji2.text.NoteTaskRunnable
import app.listener.NoteEditCloseCallback
import app.listener.SectionRefreshListener
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import com.belvirix.flexcilnote.ui.template.TemplateCustomLayout

class NoteEditListener(
    private val main: PDFFilesNavigationContainerMain,
    private val layout: NoteEditLayout
) : NoteEditLayout.ActionListener {

    override fun onCancelled() = onDismiss()

    override fun onConfirmed(noteName: String) = onNoteRenamed(noteName)

    /** The premium section's store button: the registration prompt, which refreshes the sections after it. */
    override fun onSlideShown() = requestTemplateChange(SectionRefreshListener(layout))

    /**
     * The list refresh runs before the callback refreshes the section.
     */
    override fun onCloseRequested(callback: NoteEditCloseCallback) {
        onHide()
        callback.refreshSection()
    }

    override fun onDismiss() {}

    override fun onNoteRenamed(name: String) {
        // Progress appears first, and the task carrying the name is posted rather than run here.
        main.showProgress(R.string.progressing_msg_create_notedoc, false)
        main.post(NoteTaskRunnable(7, layout, main, name))
    }

    override fun onHide() {
        main.navigationActionListener?.refresh()
    }

    override fun addListListener(listener: TemplateCustomLayout.ListListener) {
        main.navigationActionListener?.applyTemplate(listener)
    }

    override fun addDragListener(listener: TemplateCustomLayout.DragListener) {
        main.navigationActionListener?.selectTemplateOption(listener)
    }

    override fun canHide(): Boolean = false

    override fun setListEnabled(enabled: Boolean) {
        main.slideUpController?.innerSlideupLayout?.setDoneBtnDisable(enabled)
    }

    override fun requestTemplateChange(resultListener: SectionRefreshListener) {
        main.requestRegistration(resultListener)
    }
}
