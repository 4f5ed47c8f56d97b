package app.documents

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R

/**
 * The horizontal row of pages found in one document of the all-documents search: each page's
 * number and the text around the hit. Tapping a page reports its position, document and page.
 */
class AuthSessionHolder(private val context: Context) : RecyclerView.Adapter<AuthSessionHolder.PageHolder>() {

    interface PageClickListener {
        fun onPageClicked(lastPosition: Int, docKey: String, pageKey: String)
    }

    /** One page found: its document and page key, its one-based page number and the snippet. */
    class ReferenceItem(val docKey: String, val pageKey: String, val pageNumber: Int, val snippet: String)

    var listener: PageClickListener? = null
    var items: List<ReferenceItem> = emptyList()

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder =
        PageHolder(LayoutInflater.from(parent.context).inflate(R.layout.globalsearch_page_item, parent, false))

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val item = items.getOrNull(position) ?: return
        holder.pageView?.text = String.format(context.getString(R.string.search_result_page_title_fmt), item.pageNumber)
        holder.snippetView?.text = item.snippet
        holder.itemView.setOnClickListener {
            listener?.onPageClicked(holder.bindingAdapterPosition, item.docKey, item.pageKey)
        }
    }

    class PageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val pageView: TextView? = itemView.findViewById(R.id.id_globalsearch_page_number)
        val snippetView: TextView? = itemView.findViewById(R.id.id_globalsearch_page_snippet)
    }
}
