/*
 * Binds a strip of document tabs, one per IdPair item: the first value is the stable id and the
 * second is the document path. A DocTabStore supplies the value that sets each tab's width and
 * receives tab clicks and close presses. updateTabWidth stores a new tabWidth, and each bind
 * applies it to the tab's layout params. Each bind also compares the tab's key with selectedKey to
 * choose the selected or normal style.
 */
package app.doctab

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import app.control.ViewMetrics
import app.document.core.DocumentManager
import com.belvirix.flexcilnote.edu.R
import kc.BaseDocTabAdapter
import util.IdPair

class DocTabAdapter : BaseDocTabAdapter<IdPair<Long, String>, BaseDocTabAdapter.ItemViewHolder>() {
    /**
     * While null, clicks and close presses do nothing and updateTabWidth falls back to
     * cachedCount.
     */
    var listener: DocTabStore? = null

    /** The tab store this adapter reads its width from and reports clicks to. */
    var store: DocTabStore?
        get() = listener
        set(value) {
            listener = value
        }

    /** Recomputes the tab width; true when it changed and the tabs need a rebind. */
    fun updateDataIfChanged(): Boolean = updateTabWidth()

    /**
     * The last value read from the store, kept so the width can still be computed after the store
     * is cleared.
     */
    var cachedCount: Int = 0

    /**
     * Width in pixels given to every tab's layout params on bind; it stays 0 until updateTabWidth
     * first runs.
     */
    var tabWidth: Int = 0

    /**
     * Compared by equality with each holder's docKey; null means no tab is drawn selected.
     */
    var selectedKey: String? = null

    /** The open document's key; its tab is drawn selected. */
    var currentKey: String?
        get() = selectedKey
        set(value) {
            selectedKey = value
        }

    /**
     * Passed to every DocTabViewHolder through the ItemViewHolder constructor.
     */
    val stableIds: Boolean = true

    /**
     * The id is the item's first value; the !! throws when the item or its id is null.
     */
    override fun getItemId(position: Int): Long {
        val item = items[position]!!
        return item.a!!
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // The cast holds because onCreateViewHolder only ever creates DocTabViewHolder.
        val viewHolder = holder as DocTabViewHolder
        viewHolder.itemView.tag = items[position]

        // A null item or null path gives the key "", which is also passed to the title lookup.
        val currentDocFullPath = items[position]
            ?.b
            .let { it ?: "" }

        val docTitle = DocumentManager.getDocumentPath(currentDocFullPath)

        // docKey must be set before updateSelectedStyle, which compares it with selectedKey.
        viewHolder.docKey = currentDocFullPath

        viewHolder.titleView?.text = docTitle
        // The lambda reads docKey when clicked rather than when bound, so a recycled holder
        // removes the document it currently shows.
        viewHolder.closeButton?.setOnClickListener { listener?.removeTab(viewHolder.docKey) }
        viewHolder.updateSelectedStyle()
        // A height of -1 is MATCH_PARENT, so each tab fills the strip's height.
        viewHolder.itemView.layoutParams = LinearLayout.LayoutParams(
            tabWidth,
            -1
        )
    }

    /**
     * Divides the store's value by itemCount, using 1 when empty, then raises the result to
     * ViewMetrics.minDocTabWidth if it is lower: a value of 1200 with 4 items gives 300. Returns
     * true only when the width changed, so callers can skip a rebind.
     */
    fun updateTabWidth(): Boolean {
        val tabCount = listener?.getTabCount() ?: cachedCount
        cachedCount = tabCount
        // Share the total across the tabs, but never go below the minimum tab width
        val newTabWidth = tabCount / if (itemCount == 0) 1 else itemCount
        val currentTabWidth = tabWidth
        val w = ViewMetrics.minDocTabWidth.coerceAtLeast(newTabWidth)
        if (w == currentTabWidth) {
            return false
        }
        tabWidth = w
        return true
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.document_tab, parent, false)
        return DocTabViewHolder(view)
    }

    /**
     * Inner, so it reads the adapter's listener and selectedKey directly.
     */
    inner class DocTabViewHolder(itemView: View) : ItemViewHolder(
        itemView,
        R.id.id_doctabview,
        stableIds
    ) {

        var docKey: String? = null
        val titleView = itemView.findViewById<TextView>(R.id.id_tab_doctitle)
        val closeButton = itemView.findViewById<ImageButton>(R.id.id_tab_close_btn)
        val selectionIndicator = itemView.findViewById<View>(R.id.id_tab_sel_indicator)

        init {
            // docKey is still null here, so a new holder always starts in the normal style.
            updateSelectedStyle()
        }

        override fun onItemClicked(view: View) {
            // Tapping a tab hands its key, possibly null, to the store's addTab.
            listener?.addTab(docKey)
        }

        override fun onItemLongClicked(view: View): Boolean {
            // Consumes the long press without acting on it.
            return true
        }

        /**
         * Does nothing if the title or close view is absent from the layout. Selected means docKey
         * is non-null and equals selectedKey; that state sets the colour, bold or normal weight,
         * the close button's selected flag and whether the indicator is visible or GONE.
         */
        fun updateSelectedStyle() {
            val title = titleView ?: return
            val close = closeButton ?: return
            val hasSel = docKey != null && docKey == selectedKey
            val indicator = selectionIndicator
            if (hasSel) {
                title.setTextColor(
                    title.resources.getColor(
                        R.color.color_writing_doctab_selected,
                        null
                    )
                )
                title.setTypeface(null as Typeface?, Typeface.BOLD)
                close.isSelected = hasSel
                if (indicator != null) {
                    indicator.visibility = View.VISIBLE
                } else {
                    return
                }
            } else {
                title.setTextColor(
                    title.resources.getColor(
                        R.color.color_writing_doctab_normal,
                        null
                    )
                )
                title.setTypeface(null as Typeface?, Typeface.NORMAL)
                close.isSelected = hasSel
                if (indicator != null) {
                    indicator.visibility = View.GONE
                } else {
                    return
                }
            }
        }
    }
}
