package androidx.fragment.app

import android.view.View
import android.widget.Toast
import app.education.EduWizardStep
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailLoginRegisterLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.activities.BelvirixEduWizardActivity
import com.belvirix.flexcilnote.edu.R

/**
 * Runnable posted to a view or window; [kind] selects the action and fixes the types that [a] and
 * [b] must have.
 */
class ViewPostRunnable(val a: Any?, val kind: Int, val b: Any?) : Runnable {
    override fun run() {
        when (kind) {
            9 -> {
                // Clear all annotations of the open document (ClearAnnotationsCallback): the pages
                // are cleared one by one in the background, then the document is reopened.
                val session = a as app.pdf.session.PdfDocumentSession
                val activity = b as com.belvirix.flexcilnote.activities.WritingViewActivity
                val pages = session.pages ?: return
                app.share.AnnotationRefreshTask(session, activity, pages, kotlin.jvm.internal.Ref.IntRef(), session.docKey, pages.size).run()
            }
            6 -> {
                // A PDF picked or handed over from another app is copied into the library.
                val activity = a as com.belvirix.flexcilnote.MainActivity
                activity.addPdfFile(b as android.net.Uri, com.belvirix.flexcilnote.AddDocumentListener(activity))
            }
            7 -> {
                // Several documents exported as PDFs (PdfExportCallback): each is written into the
                // emptied export folder in turn, then ZipExportCallback packs the folder and shares it.
                val activity = a as com.belvirix.flexcilnote.MainActivity
                geometry.FileStorage.BitmapDecoder.createDocumentsDir()
                activity.exportSelectedDocument(0, app.mainui.ZipExportCallback(activity), b as List<*>)
            }
            10 -> {
                // The session fetch failed: tell the user and leave the busy state.
                val message = a as String
                val layout = b as BelvirixEduEmailLoginRegisterLayout
                val text = message.ifEmpty { layout.context.getString(R.string.err_failed_sconn_login) }
                Toast.makeText(layout.context, text, Toast.LENGTH_SHORT).show()
                layout.dismissProgress()
            }
            22 -> {
                // An outline was added from the outline dialog: the side list scrolls to it.
                val outline = a as? bookmark.Outline ?: return
                val fragment = b as com.belvirix.flexcilnote.writingView.WritingFragment
                fragment.getActivityDataHolder()?.outlineListener?.selectOutline(outline.key())
            }
            23 -> {
                // An outline was renamed (its page may have changed): the side list scrolls to it.
                val fragment = a as com.belvirix.flexcilnote.writingView.WritingFragment
                fragment.getActivityDataHolder()?.outlineListener?.selectOutline(b as String)
            }
            11 -> {
                // Shows the wizard's first step; the activity keeps it hidden until no stored
                // token sent the user on to the main screen.
                val step = a as EduWizardStep
                val activity = b as BelvirixEduWizardActivity
                if (step == EduWizardStep.WELCOME) {
                    activity.findViewById<View>(R.id.id_wizard_step1)?.visibility = View.VISIBLE
                }
            }
            13 -> {
                // Pages were rotated (PagesRefreshAction): the selected thumbnails are rebound,
                // keeping their selection.
                val layout = b as com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout
                (a as List<*>).forEach { layout.pageAdapter?.setItemSelected(it as Int, true) }
            }
            14 -> {
                // Playback ended and the playlist has a next item: it is loaded and played.
                val controller = a as com.belvirix.flexcilnote.recording.ui.audioplayer.AudioPlayController
                controller.loadTrack(b as String)
                controller.updateButtonStates()
            }
            15 -> {
                // A document is being created: the bar shows with its file name.
                val bar = a as com.belvirix.flexcilnote.ui.CreateDocumentNotificationBar
                val event = b as app.control.TaskEvent.OnStart
                bar.findViewById<android.widget.TextView>(R.id.create_document_notibar_title_text)?.text = event.fileName
                bar.visibility = View.VISIBLE
            }
            16, 17 -> {
                // The balloon popup has faded out: it is hidden and the callback hears it ended.
                (a as View).visibility = View.GONE
                (b as app.document.popup.BallonCallback?)?.onComplete()
            }
            20 -> {
                // The template of the open note: the template list scrolls to its section.
                val layout = a as com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
                val item = b as com.belvirix.flexcilnote.ui.publicdata.TemplateItem
                val sectionIdx = com.belvirix.flexcilnote.ui.publicdata.TemplateDataController.getIndexInCategory(item.fileName)
                // A custom template (-1) sits in no section of the list: there is nothing to scroll to.
                if (sectionIdx >= 0) layout.templateListView?.smoothScrollToPosition(sectionIdx)
                layout.templateSectionAdapter.notifyDataSetChanged()
            }
            24 -> {
                // A page's annotations were synced: the side list is reloaded.
                val fragment = a as com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationSidemenuFragment
                fragment.adapter?.notifyDataSetChanged()
                fragment.updateVisibility()
            }
            25 -> {
                // An outline row was tapped: after the old highlight is cleared, its row is marked.
                val adapter = a as com.belvirix.flexcilnote.writingView.belradex.outline.OutlineAdapter
                val holder = b as androidx.recyclerview.widget.RecyclerView.ViewHolder
                holder.itemView.setBackgroundResource(R.color.color_sidemenu_item_select_bg)
                adapter.selectedPair = Pair(holder.itemView, holder.absoluteAdapterPosition)
            }
        }
    }
}
