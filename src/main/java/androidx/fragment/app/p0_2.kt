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
class p0_2(val a: Any?, val kind: Int, val b: Any?) : Runnable {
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
        }
    }
}
