// Kept out of the build (excluded-sources.txt): cases of TaskRunnable that nothing posts and whose
// targets or members exist nowhere in the tree (a list provider, a download record, a copyright
// checker and the documents screen's copyright caution, a pending long press, a thumbnail render
// task); TaskRunnable keeps the cases the app posts.
package app.dispatch

import android.graphics.Bitmap
import android.graphics.PointF
import android.view.MotionEvent
import android.widget.Toast
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.derivedproduct.education.ui.elveTia.EduElveTiaDownloadListLayout
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import copyright.CopyrightChecker
import app.drawing.model.DropAction
import elvetia.ElveTiaDownload
import app.documents.DocumentsFragment
import documents.DocumentsFragmentTask
import app.document.core.DocumentManager
import app.popup.listener.ThumbnailRenderer
import java.util.Collections

/** The unreached cases of [TaskRunnable], as they stood in it. */
class TaskRunnableOtherParts(
    @JvmField val target: Any?,
    @JvmField val caseId: Int,
    @JvmField val argument: Any?,
) : Runnable {

    constructor(fragment: DocumentsFragment, fileItemKey: String) : this(fragment, 4, fileItemKey)

    /**
     * Each branch casts target and argument to its own types, so a mismatched pair throws
     * ClassCastException. An id with no branch, such as 2 or 5, does nothing.
     */
    override fun run() {
        when (caseId) {
            0 -> {
                target as ListProvider
                Collections.emptyList<Any>()
                // This path always fails.
                throw NullPointerException()
            }
            1 -> {
                val mainActivity = target as MainActivity
                val set = argument as Set<*>?
                mainActivity.applySelection(set, null, null)
            }
            3 -> {
                val layout = target as EduElveTiaDownloadListLayout
                // Shows the download's message as a short toast on the layout's context.
                val download = argument as ElveTiaDownload
                Toast.makeText(layout.context, download.message, Toast.LENGTH_SHORT).show()
            }
            4 -> {
                val fileItemKey = argument as String
                val fragment = target as DocumentsFragment
                // If the item is not found, the branch skips every check and falls straight to
                // hiding the loading indicator below.
                val fileItem = DocumentManager.getFileItemByFileKey(fileItemKey, true)
                if (fileItem != null) {
                    val certificationDate = fileItem.getDocument()?.getCertificationDate()
                    // Only a non-empty certification date leads to the caution check; a null or
                    // empty date goes on to the location validation.
                    if (certificationDate != null && certificationDate.length > 0) {
                        // When no caution is needed, the branch hides the loading indicator and
                        // posts DocumentsFragmentTask case 1 if a content view exists. It then
                        // returns before the location validation.
                        if (!CopyrightChecker.needsCaution(certificationDate)) {
                            val activity = fragment.requireActivity() as? MainActivity
                            if (activity != null) {
                                MainActivity.hideLoading(activity)
                            }
                            fragment.contentView?.post(DocumentsFragmentTask(fragment, 1))
                            return
                        }
                        // With a caution, the duplicate action's message and a rename callback go
                        // to the fragment. The branch returns without hiding the loading indicator
                        // here.
                        val action = DropAction.DUPLICATE
                        fragment.handleCopyrightCaution(
                            CopyrightChecker.buildCautionMessage(certificationDate, action),
                            action,
                            DocumentsFragment.RenameFileCallback(fileItemKey, fileItem, fragment),
                        )
                        return
                    }
                    val parentKey = fileItem.getParentReference()?.get()?.getKey()
                    // The folder is reloaded only when validation returns true and a second lookup
                    // finds the item. The reload uses the parent key read after validation, which
                    // can differ from parentKey.
                    if (DocumentManager.validateItemLocation(fileItemKey, parentKey)) {
                        val updatedItem = DocumentManager.getFileItemByFileKey(fileItemKey, true)
                        if (updatedItem != null) {
                            fragment.reloadFolder(updatedItem.getParentReference()?.get()?.getKey(), false)
                        }
                    }
                }
                // This is reached after validation or when the item was missing. requireActivity
                // throws if the fragment is detached, and hideLoading runs only for a
                // MainActivity.
                val activity = fragment.requireActivity() as? MainActivity
                if (activity != null) {
                    MainActivity.hideLoading(activity)
                }
            }
            9 -> {
                val view = target as GestureConnectorView
                val event = argument as MotionEvent
                // The long press fires only while the view still marks it pending, at the event's
                // x and y. The !! throws if no gesture listener is set.
                if (view.isLongPressPending) {
                    view.gestureListener!!.onLongPress(PointF(event.x, event.y))
                }
            }
            14 -> {
                val task = target as ThumbnailRenderer.Task
                // The bitmap may be null and is passed on with the task key; with no callback set,
                // nothing happens.
                val bitmap = argument as Bitmap?
                task.callback?.onRendered(bitmap, task.key)
            }
        }
    }
}
