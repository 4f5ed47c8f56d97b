/*
 * Shows the page hits of one SearchResultSection as rows, each with its page number and snippet.
 * SearchResultAdapter makes one of these for each document row and sets itself as the listener. It
 * then passes a tap on to its own item listener as a request to open that page of that document.
 */
package app.documents

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R

/**
 * The page hits of one document in the search across documents: page number and the text around
 * the match. A tap hands the hit to [listener].
 */
class SearchSectionAdapter(val context: Context) : RecyclerView.Adapter<SearchSectionAdapter.PageHolder>() {


    interface Listener {
        fun onPageResultClicked(docKey: String, result: SearchResultAdapter.PageResult)
    }

    var listener: Listener? = null

    var section: SearchResultAdapter.SearchResultSection? = null

    /**
     * With no section, or a section whose items are null, the list has no rows.
     */
    override fun getItemCount(): Int = section?.items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder =
        PageHolder(LayoutInflater.from(parent.context).inflate(R.layout.globalsearch_page_item, parent, false))

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val current = section ?: return
        val result = current.items?.getOrNull(position) ?: return
        // pageIndex is already one-based, so the hit on the third page fills the format with 3.
        holder.pageView?.text = String.format(context.getString(R.string.search_result_page_title_fmt), result.pageIndex)
        holder.snippetView?.text = result.snippet
        // The lambda keeps the section and hit taken at bind time, so a tap reports the hit this
        // row was bound to.
        holder.itemView.setOnClickListener {
            listener?.onPageResultClicked(current.docKey, result)
        }
    }

    /**
     * Both views are looked up once per holder; if the layout lacks an id, that text is simply
     * left unset.
     */
    class PageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val pageView: TextView? = itemView.findViewById(R.id.id_globalsearch_page_number)
        val snippetView: TextView? = itemView.findViewById(R.id.id_globalsearch_page_snippet)
    }
}
