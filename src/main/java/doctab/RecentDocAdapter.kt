/*
 * Shows the recent documents as a grid of tiles, one per entry in RecentDocuments, each with a
 * thumbnail, a title and a close button. Binding reads the key at the tile's position, asks
 * DocumentManager for the thumbnail and title, and sends taps to the listener as a select or a
 * close. The tile whose key matches the document id of the hosting WritingViewActivity is drawn
 * bold in the selected color.
 */
package doctab

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.document.core.DocumentManager
import app.document.core.RecentDocuments
import com.bumptech.glide.Glide
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.bumptech.glide.load.engine.DiskCacheStrategy

class RecentDocAdapter (
    val context: Context,
    layoutManager: GridLayoutManager
): RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    /**
     * Each view is looked up once per inflated item, and is null if the layout lacks that id or
     * holds a view of another type.
     */
    class DocViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon = itemView.findViewById<View>(R.id.id_dociconview) as? ImageView
        val title = itemView.findViewById<View>(R.id.id_doctitle_view) as? TextView
        val closeButton = itemView.findViewById<View>(R.id.id_doc_close_btn) as? ImageButton
    }


    /**
     * Receives the select and close taps; while it is null, taps do nothing.
     */
    public var listener: DocumentTabCallback? = null

    /** The menu's name for [listener]. */
    var callback: DocumentTabCallback?
        get() = listener
        set(value) {
            listener = value
        }

    /**
     * The count comes straight from RecentDocuments, so the adapter must be notified whenever that
     * store changes.
     */
    override fun getItemCount(): Int {
        return RecentDocuments.getCount()
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is DocViewHolder) {
            // With no key at this position the recycled view keeps whatever it showed before.
            val docKey = RecentDocuments.getKeyAt(position) ?: return
            val fileItem = DocumentManager.findDocument(docKey)

            // When no document is found, nothing is loaded and the icon keeps its previous image.
            if(fileItem != null)
            {
                // With disk caching off, a thumbnail rewritten at the same path is not served from
                // Glide's disk cache.
                Glide.with(context)
                    .load(fileItem.getThumbnailPath())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(holder.icon as ImageView)
            }

            val docTitle =  DocumentManager.getDocumentTitle(docKey)
            holder.title?.text = docTitle

            // When the context is not a WritingViewActivity, currentDocKey stays null and no tile
            // is highlighted.
            val documentState = (context as? WritingViewActivity)?.documentState
            val currentDocKey = documentState?.getDocumentId()

            // The listeners are set again on every bind, so a recycled view reports the key of its
            // current position.
            holder.itemView.setOnClickListener {
                listener?.onDocumentSelected(docKey)
            }

            holder.closeButton?.setOnClickListener {
                listener?.onDocumentClosed(docKey)
            }

            // Highlight the document that is currently open in the writing view
            if(docKey == currentDocKey)
            {
                holder.title?.setTextColor(context.resources.getColor(R.color.colorRecentDocItemSelected, null))
                holder.title?.setTypeface(null, Typeface.BOLD)
                holder.itemView.isSelected = true
            }
            else
            {
                // Both branches set color, typeface and selection, so a recycled view never keeps
                // the highlight from an earlier position.
                holder.title?.setTextColor(context.resources.getColor(R.color.color_ballon_container_normaltext, null))
                holder.title?.setTypeface(null, Typeface.NORMAL)
                holder.itemView.isSelected = false
            }
            holder.closeButton?.isSelected = docKey == currentDocKey
        }
    }

    /**
     * viewType is ignored because every item uses the same layout, and attachToRoot is false
     * because RecyclerView attaches items itself.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.doctab_recentdoc_item,
                parent,
                false
            )
            return DocViewHolder(view)
        }
}
