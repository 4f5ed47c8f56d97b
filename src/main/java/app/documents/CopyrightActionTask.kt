package app.documents

import android.widget.Toast
import app.document.core.DocumentManager
import app.drawing.model.DocumentRegistry
import app.drawing.model.DropAction
import app.drawing.model.DropOutcome
import app.fileitem.FileItem
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R

class CopyrightActionTask(val fragment: DocumentsFragment,
                          val action: Int
) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                val items = fragment.adapter?.getSelectedItems()
                if (items != null) {
                    var allowed     = true
                    var outcome      = DropOutcome.NONE
                    val pending  = DropAction.DUPLICATE
                    for (item in items.reversed()) {
                        if (!item.isDocument()) continue
                        val doc = DocumentManager.findFileItem(item.key, true)?.document ?: continue
                        val copyright = doc.copyright ?: continue

                        if (!DocumentRegistry.allowsFeature(copyright)) allowed = false
                        outcome = DocumentRegistry.outcomeFor(copyright, pending)
                        if (outcome != DropOutcome.NONE) break
                    }
                    if (allowed) {
                        fragment.handleCopyrightCaution(
                            outcome,
                            pending,
                            DocumentsFragment.DuplicateSelectedCallback(items as ArrayList<FileItem>, fragment)
                        )
                    } else {
                        fragment.view?.post(androidx.activity.ScreenTaskRunnable(14, fragment))
                        val activity = fragment.requireActivity() as? MainActivity ?: return
                        MainActivity.showCopyrightDialog(activity)
                    }
                } else {
                    // With no selection list at all, the dialog is shown directly. An activity
                    // that is not MainActivity shows nothing.
                    val activity = fragment.requireActivity() as? MainActivity ?: return
                    MainActivity.showCopyrightDialog(activity)
                }
            }
            else -> {
                Toast.makeText(
                    fragment.context,
                    R.string.caustion_msg_copyright_cannot_feature_edit_action,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
