/*
 * Finishes creating a note from a chosen cover and template. It makes the note under
 * DocumentsFragment.currentFileKey, hides the progress overlay, restarts sync, and refreshes the
 * documents list and toolbar.
 */
package app.mainui

import android.widget.Toast
import app.document.core.DocumentManager
import app.documents.DocumentsFragment
import app.filemanager.option.AnnotationScope
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.publicdata.CoverItem
import com.belvirix.flexcilnote.ui.publicdata.TemplateItem
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout

internal class DocumentOpenTask(
    private val coverItem: CoverItem?,
    private val templateItem: TemplateItem?,
    private val activity: MainActivity,
    private val name: String,
    private val noteEditLayout: NoteEditLayout,
) : Runnable {
    override fun run() {
        // Without both a cover and a template no note is made; the overlay still goes, sync
        // restarts and a cannot-find-document toast is shown.
        if (coverItem == null || templateItem == null) {
            activity.hideProcessingProgress()
            MainActivity.startSync(activity)
            Toast.makeText(noteEditLayout.getContext(), R.string.msg_cannot_find_document, Toast.LENGTH_SHORT).show()
            return
        }
        DocumentManager.createNoteFromTemplate(activity, DocumentsFragment.currentFileKey, name, coverItem, templateItem)
        // The "making the note" overlay shown before this task was posted goes once the note is made.
        activity.hideProcessingProgress()
        val currentFragment = activity.currentFragment
        val documentsFragment = currentFragment as? DocumentsFragment
        // Only when the documents screen is current is its item view refreshed and its filter
        // reset to AnnotationScope.ALL; sync and the toolbar update run regardless.
        if (documentsFragment != null) {
            documentsFragment.updateItemView(DocumentsFragment.currentFileKey, false)
        }
        MainActivity.startSync(activity)
        activity.updateToolbarForMode()
        if (documentsFragment != null) {
            documentsFragment.onFilterChanged(AnnotationScope.ALL)
        }
    }
}
