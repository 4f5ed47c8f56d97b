/*
 * Routes clicks from two different lists through one View.OnClickListener, choosing the branch by
 * kind and casting target, payload and extra to that branch's types. Callers must pass arguments
 * that match the kind. Kind 0 expects a TrashAdapter, its ItemHolder and a FileItem. Every other
 * kind expects an AnnotationAdapter, a DestinationReference and an AnnotationViewHolder.
 */
package app.trash

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import reference.DestinationReference
import app.fileitem.FileItem
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationAdapter

// kind 0: trash item menu button, any other kind: annotation item click
class DispatchingClickListener(
    val target: RecyclerView.Adapter<*>,
    val payload: Any?,
    val extra: Any?,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                val adapter = target as TrashAdapter
                val holder = payload as TrashAdapter.ItemHolder
                val item = extra as FileItem
                val listener = adapter.listener
                // The menu is anchored on the holder's more button and names the item by its key.
                // Nothing happens when the adapter has no listener.
                listener?.showItemMenu(holder.moreButton, item.key)
            }
            else -> {
                val adapter = target as AnnotationAdapter
                val ref = payload as DestinationReference
                val holder = extra as AnnotationAdapter.AnnotationViewHolder
                adapter.listener?.openDocumentPage(ref, true)
                // The row position is read at click time, so the rebind hits the row's current
                // place even if it moved after binding.
                adapter.notifyItemChanged(holder.bindingAdapterPosition)
            }
        }
    }
}
