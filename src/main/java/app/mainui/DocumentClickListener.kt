package app.mainui

import android.util.SizeF
import android.view.View
import app.control.DrawingResources
import app.documents.DocsGridListItemAdapter
import app.documents.DocumentsFragment
import app.documents.TaskCallbackImpl
import app.drawing.model.DocumentRegistry
import app.drawing.model.DropAction
import app.drawing.model.DropOutcome
import app.document.core.DocumentManager
import app.fileitem.FileItem
import app.trash.DeleteAllConfirmListener
import app.trash.RestoreConfirmListener
import app.trash.TrashFragment
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.NoOpProgressCallback
import com.belvirix.flexcilnote.edu.R
import kotlin.jvm.internal.Ref

internal class DocumentClickListener(
    val activity: MainActivity,
    val action: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        val activity = this.activity
        val i = this.action
        when (i) {
            // When u_2.g is set, the activity's requestMerge takes over with a
            // NoOpProgressCallback; otherwise the merge is prepared here.
            0 -> if (androidx.appcompat.app.u_2.g) {
                activity.requestMerge(NoOpProgressCallback())
            } else {
                // The merge runs only from the documents screen and only when its selection passes
                // areSelectedItemsValid; otherwise the click does nothing and no progress appears.
                val fragment = activity.currentFragment as? DocumentsFragment ?: return
                if (!fragment.areSelectedItemsValid()) return
                val adapter: DocsGridListItemAdapter? = fragment.adapter
                val selectedFlags: List<FileItem>? = adapter?.getSelectedItems()
                if (selectedFlags != null) {
                    (fragment.requireActivity() as? MainActivity)?.let {
                        MainActivity.showProgressMessage(it, R.string.progressing_msg_merge, R.string.progressing_title_merge)
                    }

                    val action = DropAction.MERGE
                    var dropOutcome = DropOutcome.NONE


                    var secondYn = true
                    // toList copies the selection, so the loop walks a snapshot.
                    val iterator = selectedFlags.toList().iterator()
                    val copyrightRef = Ref.ObjectRef<String>()
                    while (iterator.hasNext()) {
                        val element: FileItem = iterator.next()
                        if (!element.isDocument()) continue
                        val doc = DocumentManager.findDocument(element.getKey())
                        val documentsDocument = doc?.getDocument() ?: continue
                        val copyright = documentsDocument.copyright ?: continue
                        // Any disallowed tag blocks the whole merge, but only tags met before the
                        // break below are checked.
                        if (!DocumentRegistry.isAllowed(copyright)) secondYn = false
                        if (DocumentRegistry.checkAction(copyright, action).also { dropOutcome = it } != DropOutcome.NONE) {
                            copyrightRef.element = copyright.toCharArray().concatToString()
                            break
                        }
                    }

                    // A disallowed tag posts task 12 to the fragment's view and hides the progress
                    // shown above, so the caution handler is never reached.
                    if (!secondYn) {
                        fragment.view?.post(androidx.activity.LayoutTaskRunnable(12, fragment))
                        (fragment.requireActivity() as? MainActivity)?.let { it.hideProgress() }
                    } else {
                        // The outcome is passed even when it is NONE.
                        fragment.handleCopyrightCaution(dropOutcome, action, TaskCallbackImpl(fragment, copyrightRef))
                    }
                }
            }
            1 -> {
                val fragment = activity.currentFragment as? TrashFragment
                if (fragment != null) {
                    // The popup size comes from the recent-clear confirm dimensions, shared with
                    // the delete-all branch.
                    val rectf =
                        SizeF(
                            fragment.resources.getDimension(R.dimen.navigation_recentclear_confirm_popup_width),
                            fragment.resources.getDimension(R.dimen.navigation_recentclear_confirm_popup_height)
                        )
                    val context = fragment.requireActivity()
                    val mainActivity = if (context as? MainActivity != null) context as? MainActivity else null
                    mainActivity?.showConfirmPopupWithResId(R.string.trash_restore_title, R.string.trash_restore_msg,
                        null, R.string.trash_restore, DrawingResources.selectedColorArgb,
                        rectf, RestoreConfirmListener(fragment))
                }
            }
            else -> {
                val fragment = activity.currentFragment as? TrashFragment
                if (fragment != null) {
                    val rectf =
                        SizeF(
                            fragment.resources.getDimension(R.dimen.navigation_recentclear_confirm_popup_width),
                            fragment.resources.getDimension(R.dimen.navigation_recentclear_confirm_popup_height)
                        )
                    val context = fragment.requireActivity()
                    val mainActivity = if (context as? MainActivity != null) context as? MainActivity else null
                    mainActivity?.showConfirmPopupWithResId(R.string.trash_deleteall_title, R.string.trash_deleteall_msg,
                        null, R.string.nav_files_remove, DrawingResources.selectedColorArgb,
                        rectf, DeleteAllConfirmListener(fragment))
                }
            }

        }
    }

}
