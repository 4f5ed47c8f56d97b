/*
 * Routes NoteEditLayout actions to the activity. Cancel and confirm both hide every slide-up panel
 * and call onDismiss; cancel also posts an activity task. Template actions open the store, the
 * add-image menu or a PDF file picker. canHide pushes the selected template's file name through
 * onNameChanged and still refuses to hide.
 */
package app.share

import app.pdfpicker.PdfFilePicker
import app.purchase.store.StoreLauncher
import app.listener.NoteEditCloseCallback
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import com.belvirix.flexcilnote.ui.template.TemplateCustomLayout

class NoteEditListener(val activity: WritingViewActivity, val onDismiss: () -> Unit, val onNameChanged: (String) -> Unit, val layout: NoteEditLayout) : NoteEditLayout.ActionListener {
    /**
     * Always true, so every canHide call reports the template name.
     */
    val autoApply: Boolean = true

    override fun onCancelled() {
        this.activity.getSlideUpContainer()?.hideAll()
        // Posting to the decor view runs ActivityRunnable code 10 on a later main-thread pass,
        // after the panels have been told to hide.
        this.activity.getWindow().getDecorView().post(ActivityRunnable(this.activity, 10))
        this.onDismiss.invoke()
    }

    /**
     * noteName is not used; confirming only closes the panels and notifies onDismiss.
     */
    override fun onConfirmed(noteName: String) {
        this.activity.getSlideUpContainer()?.hideAll()
        this.onDismiss.invoke()
    }

    override fun onSlideShown() {
        StoreLauncher.openStore(this.activity, "Template", true)
    }

    override fun addListListener(listener: TemplateCustomLayout.ListListener) {
        this.activity.showAddImageMenu(listener, false)
    }

    /**
     * One picker is kept on the activity: it is created once and later calls only swap its
     * listener before picking files again.
     */
    override fun addDragListener(listener: TemplateCustomLayout.DragListener) {
        if (this.activity.getActivityResultListener() == null) {
            this.activity.setActivityResultListener(PdfFilePicker(this.activity, listener))
        } else {
            this.activity.getActivityResultListener()?.listener = listener
        }
        this.activity.getActivityResultListener()?.pickFiles(true)
    }

    override fun canHide(): Boolean {
        if (this.autoApply) {
            // With no selected template, an empty name is passed.
            val title = this.layout.selectedTemplate?.fileName ?: ""
            this.onNameChanged.invoke(title)
        }
        // Always false, so the layout is never told it may hide from here.
        return false
    }

    override fun onCloseRequested(callback: NoteEditCloseCallback) {

    }

    override fun setListEnabled(enabled: Boolean) {

    }
}
