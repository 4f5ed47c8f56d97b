package app.documents

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.util.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.document.core.DocumentManager
import app.fileitem.FileItem
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.documents.DocsPageThumbnailImageView

/**
 * Result list of the search across documents: a title row, then one section per document with
 * hits. Each section lists that document's page hits through its own [SearchSectionAdapter],
 * kept in [sectionAdapters] by section index (the row index less the title row).
 */
class SearchResultAdapter(val context: Context) :
    RecyclerView.Adapter<SearchResultAdapter.RowHolder>(), SearchSectionAdapter.Listener {

    enum class ItemType {
        /** The heading row above all results. */
        TITLE,
        /** One document that has hits; its tag is the document key. */
        CONTENT_TITLE
    }

    /** A row: its kind and, for a document section, the document key. */
    data class Item(val type: ItemType, val tag: String)

    /** One page hit: one-based page number, the text around the match and the page key. */
    class PageResult(val pageIndex: Int, val snippet: String, val pageKey: String)

    /** A document's page hits, as a section shows them. */
    class SearchResultSection(val items: ArrayList<PageResult>?, val docKey: String)

    /** What the search panel does with a picked result. */
    interface ResultItemListener {
        /** true once results are there to show, hiding the loading view. */
        fun setLoadingVisible(visible: Boolean)
        fun canSelectItem(item: FileItem): Boolean
        fun openFileItem(fileItemKey: String)
        /** [i] is the one-based page number of the hit. */
        fun onDocumentPageOpened(i: Int, docKey: String, pageKey: String)
    }

    /** Row gestures on a document section. */
    interface SelectionCallback {
        fun onItemLongPressed(fileItemKey: String)
        fun onViewItemClicked(view: View?, key: String)
        fun onPageThumbnailClicked(view: DocsPageThumbnailImageView?, key: String)
        fun onKeyToggled(key: String, isSelected: Boolean)
        fun onFileItemSelected(fileItemKey: String)
    }

    var itemListener: ResultItemListener? = null
    var selectionListener: SelectionCallback? = null

    @JvmField var items: ArrayList<Item> = ArrayList()

    /** The rows under the name the section insert task looks document sections up by. */
    val headers: List<Item> get() = items

    val sectionAdapters = ArrayMap<Int, SearchSectionAdapter>()

    fun clearItems() {
        items.clear()
        sectionAdapters.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].type.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == ItemType.TITLE.ordinal) {
            RowHolder(inflater.inflate(R.layout.globalsearch_title_item, parent, false))
        } else {
            RowHolder(inflater.inflate(R.layout.globalsearch_document_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = items[position]
        if (item.type == ItemType.TITLE) return
        val docKey = item.tag
        val fileItem = DocumentManager.findDocument(docKey)
        holder.titleView?.text = fileItem?.getName() ?: ""
        holder.itemView.setOnClickListener {
            selectionListener?.onFileItemSelected(docKey)
        }
        holder.itemView.setOnLongClickListener {
            selectionListener?.onItemLongPressed(docKey)
            true
        }
        // Section adapters are keyed by the document's index among the sections.
        val section = sectionAdapters[position - 1]
            ?: SearchSectionAdapter(context).also {
                it.listener = this
                sectionAdapters[position - 1] = it
            }
        holder.pageList?.let { list ->
            if (list.layoutManager == null) {
                list.layoutManager = LinearLayoutManager(context)
            }
            list.adapter = section
        }
        itemListener?.setLoadingVisible(true)
    }

    override fun onPageResultClicked(docKey: String, result: PageResult) {
        itemListener?.onDocumentPageOpened(result.pageIndex, docKey, result.pageKey)
    }

    class RowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView? = itemView.findViewById(R.id.id_globalsearch_doc_title)
        val pageList: RecyclerView? = itemView.findViewById(R.id.id_globalsearch_doc_pages)
    }
}
