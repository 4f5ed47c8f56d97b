/*
 * Handles a click in one of three ways chosen by kind, casting holder, owner and payload to the
 * types that branch expects, so the arguments must match kind or the casts throw
 * ClassCastException. Kind 0 expands or collapses a file tree row and moves the selection
 * highlight to it. Kind 1 builds and starts an email send intent. Any other kind opens an
 * annotation's destination and then passes the click to the annotation adapter.
 */
package app.listener

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.view.View
import reference.DestinationReference
import com.belvirix.flexcilnote.ui.slideup.FileTreeAdapter
import com.belvirix.flexcilnote.ui.slideup.SettingFeedbackLayout
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationAdapter
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

class ActionClickListener(val kind: Int, val holder: Any?, val owner: Any?, val payload: Any?) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                val viewHolder = holder as FileTreeAdapter.FileItemViewHolder
                val adapter = owner as FileTreeAdapter
                val filePath = payload as String?

                val adapterPosition = viewHolder.absoluteAdapterPosition
                val fileNode = adapter.treeNodes.nodeAt(adapterPosition)
                // The notify calls below use nodeIndex, the node's index in treeNodes, as the
                // adapter position of the clicked row.
                val nodeIndex = adapter.treeNodes.indexOfNode(fileNode)

                if (fileNode.expanded) {
                    // The returned count sizes the removed range, which starts just below the row:
                    // a node at index 4 with a count of 3 removes positions 5 to 7.
                    val numInsertedNodes = adapter.treeNodes.collapseAt(nodeIndex)
                    adapter.notifyItemChanged(nodeIndex)
                    adapter.notifyItemRangeRemoved(nodeIndex + 1, numInsertedNodes)
                } else {
                    val numInsertedNodes = adapter.treeNodes.expandAt(nodeIndex)
                    adapter.notifyItemChanged(nodeIndex)
                    adapter.notifyItemRangeInserted(nodeIndex + 1, numInsertedNodes)
                }

                // The previous highlight is held through a WeakReference and may already be gone,
                // so it is checked for null and cleared before the new row is marked.
                val oldView = adapter.selectedView?.get()
                if (oldView != null) {
                    oldView.isSelected = false
                    oldView.invalidate()
                }

                // The path and position are stored as selection state, so the selection is kept
                // even when no view for the row exists.
                adapter.selectedState = FileTreeAdapter.SelectionState(filePath, adapterPosition)

                val layoutManager = adapter.layoutManager
                // findViewByPosition returns null for a row that is off screen; then only the
                // state changes and selectedView keeps its old reference.
                var view = layoutManager?.findViewByPosition(adapterPosition)
                if (view != null) {
                    view = layoutManager?.findContainingItemView(view)
                    view?.isSelected = true
                    view?.invalidate()
                    adapter.selectedView = WeakReference(view)
                }

                // The listener is called only after both the state and the highlight are updated.
                adapter.selectionListener?.onSelectionChanged()
            }
            1 -> {
                val settingFeedbackLayout = holder as com.belvirix.flexcilnote.ui.slideup.SettingFeedbackLayout
                val toUsername = owner as Ref.ObjectRef<String>
                val subject = payload as Ref.ObjectRef<String>

                val emailIntent = Intent(Intent.ACTION_SEND)

                val address = arrayOf(toUsername.element)
                emailIntent.putExtra(Intent.EXTRA_EMAIL, address)
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject.element)

                val systemInfo = StringBuilder()
                // The body is ten empty lines followed by the subject.
                systemInfo.append("\n\n\n\n\n\n\n\n\n\n")
                systemInfo.append(subject.element)

                emailIntent.putExtra(Intent.EXTRA_TEXT, systemInfo.toString())
                // The message/rfc822 type limits the matching apps to ones that handle email.
                emailIntent.type = "message/rfc822"

                val context: Context = settingFeedbackLayout.context
                // Without a mail app startActivity throws ActivityNotFoundException.
                try {
                    context.startActivity(emailIntent)
                } catch (e: ActivityNotFoundException) {
                }
            }
            else -> {
                val adapter = holder as AnnotationAdapter
                val ref = owner as DestinationReference
                val itemHolder = payload as AnnotationAdapter.AnnotationViewHolder

                // The destination page is opened first, and only then does the adapter handle the
                // click on the item.
                adapter.listener?.openDocumentPage(ref, true)
                adapter.handleItemClick(itemHolder)
            }
        }
    }
}
