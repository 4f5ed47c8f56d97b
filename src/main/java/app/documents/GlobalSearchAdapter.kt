/*
 * Shows global search results in a RecyclerView with two kinds of rows, chosen per entry of the
 * private items list. A TITLE row fills a horizontal single-row grid with the fragment documents
 * of a file item through DocsGridListItemAdapter. A CONTENT_TITLE row shows a document card with a
 * Glide-loaded thumbnail, size and date, plus a horizontal inner list backed by an
 * AuthSessionHolder adapter. Inner adapters are created once per derived key and reused on
 * rebinds. Page taps from them come back through onPageClicked and reach the outer listener only
 * while that document is still listed, and clearResults drops rows, the cache and all inner
 * adapters together.
 */
package app.documents

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.drawable.Drawable
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.control.ViewMetrics
import app.document.core.DocumentManager
import app.fileitem.FileItem
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.documents.DocsPageThumbnailImageView
import com.belvirix.flexcilnote.ui.GridRecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import geometry.FileStorage
import geometry.TimeFormats

class GlobalSearchAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    AuthSessionHolder.PageClickListener {

    /**
     * Callbacks to the screen that hosts the results. TITLE rows report file taps through
     * onFileItemClicked, and CONTENT_TITLE rows report page taps through onPageClicked.
     */
    interface SearchListener {
        fun onPageClicked(lastPosition: Int, docKey: String, pageKey: String)
        fun onFileItemClicked(fileKey: String)

        /** A document row was tapped: the document opens at no particular page (-1, ""). */
        fun onAction(lastPosition: Int, docKey: String, pageKey: String) = onPageClicked(lastPosition, docKey, pageKey)
    }

    /**
     * One result row. Equality compares viewType and docKey by value, which lets onPageClicked
     * test membership with a freshly built instance.
     */
    class ViewItem(
        val viewType: ViewType,
        val docKey: String?
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ViewItem) return false
            if (viewType != other.viewType) return false
            if (docKey != other.docKey) return false
            return true
        }

        /**
         * Matches equals: the same 31-multiplier combination over both fields, with a null docKey
         * contributing 0.
         */
        override fun hashCode(): Int {
            var result = viewType.hashCode()
            result = 31 * result + (docKey?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "GlobalSearchResultViewItem(viewtype=$viewType, docKey=$docKey)"
        }
    }

    /**
     * The ordinal of each constant is the integer view type passed between getItemViewType,
     * onCreateViewHolder and the holder's init.
     */
    enum class ViewType {
        TITLE,
        CONTENT_TITLE
    }

    /**
     * Fills only the fields that belong to its layout and leaves the others null, so the bind code
     * reaches every view through safe calls.
     */
    class GlobalSearchViewHolder(viewType: Int, itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        open var titleResultView: LinearLayout? = null
        open var titleAdapter: DocsGridListItemAdapter? = null

        open var docContainer: ThumbnailFrameLayout? = null
        open var thumbnail: DocsPageThumbnailImageView? = null
        open var titleView: TextView? = null
        open var contentRecycler: RecyclerView? = null

        open var bottomButton: ImageButton? = null
        open var favoriteButton: ImageButton? = null
        open var checkButton: ImageView? = null
        open var fileSizeView: TextView? = null
        open var dateView: TextView? = null
        open var contentTitleMatch: TextView? = null
        var thumbnailTarget: ThumbnailTarget? = null

        init {
            // A TITLE holder owns its own grid adapter, created here once, and onBindViewHolder
            // only swaps the items inside it.
            if (viewType == ViewType.TITLE.ordinal) {
                titleResultView =
                    itemView.findViewById<View>(R.id.id_title_result_view) as? LinearLayout

                titleAdapter = DocsGridListItemAdapter(itemView.context, false, true)
                val titleRecycler =
                    itemView.findViewById<View>(R.id.id_gs_recyclerview_filelist) as? GridRecyclerView
                titleRecycler?.apply {
                    setGridItemWidth(151f)
                    adapter = titleAdapter
                    // single row that scrolls horizontally
                    layoutManager = GridLayoutManager(itemView.context, 1, RecyclerView.HORIZONTAL, false)
                }
            } else {
                // Content card branch. Every lookup is a safe cast, so a missing or differently
                // typed view leaves the field null instead of throwing.
                docContainer =
                    itemView.findViewById<View>(R.id.id_global_search_doc_container) as? ThumbnailFrameLayout
                docContainer?.apply {
                    // Shadow offset and blur radius scale with screen density. For example, a
                    // density of 2 gives 3 px for each.
                    shadowOffset = ViewMetrics.density * 1.5f
                    blurFilter =
                        BlurMaskFilter(ViewMetrics.density * 1.5f, BlurMaskFilter.Blur.NORMAL)
                }
                thumbnail =
                    itemView.findViewById<View>(R.id.id_gridlist_gridthumbnail) as? DocsPageThumbnailImageView
                thumbnail?.useTranslate = true
                titleView =
                    itemView.findViewById<View>(R.id.id_gridlist_gridtitle) as? TextView
                contentRecycler =
                    itemView.findViewById<View>(R.id.rvContent) as? RecyclerView

                favoriteButton = itemView.findViewById<View>(R.id.id_gridlist_listfarvorite) as? ImageButton
                bottomButton = itemView.findViewById<View>(R.id.id_gridlist_bottom) as? ImageButton
                checkButton = itemView.findViewById<View>(R.id.id_check_button) as? ImageView

                fileSizeView = itemView.findViewById<View>(R.id.id_gridlist_gridfilesize) as? TextView
                dateView = itemView.findViewById<View>(R.id.id_gridlist_griddate) as? TextView
                contentTitleMatch = itemView.findViewById<View>(R.id.id_content_title_match) as? TextView

                // In the content layout this field points at the content result container, and
                // binding always makes it visible.
                titleResultView =
                    itemView.findViewById<View>(R.id.id_content_result_view) as? LinearLayout
            }
        }
    }

    class GlobalSearchContentData(
        val contents: List<AuthSessionHolder.ReferenceItem>,
        val docKey: String
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is GlobalSearchContentData) return false
            if (contents != other.contents) return false
            if (docKey != other.docKey) return false
            return true
        }

        override fun hashCode(): Int {
            var result = contents.hashCode()
            result = 31 * result + docKey.hashCode()
            return result
        }

        override fun toString(): String {
            return "globalSearchResultContentData(content=$contents, docKey=$docKey)"
        }
    }

    /**
     * Outer receiver for file and page taps; null means taps are dropped.
     */
    var listener: SearchListener? = null

    /**
     * Rows in display order. getItemViewType and onBindViewHolder both index straight into it.
     */
    private val items = mutableListOf<ViewItem>()
    private val cache = ArrayMap<Any, Any>()
    /**
     * Inner list adapters keyed by the value derived in onBindViewHolder. Keeping them here lets a
     * recycled row get back the same adapter and its data.
     */
    private val adaptersByPosition = ArrayMap<Int, AuthSessionHolder>()

    /**
     * Told on each TITLE bind whether that row found any file items.
     */
    open var countListener: VisibilityListener? = null

    interface VisibilityListener {
        fun onVisibilityChanged(show: Boolean)
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType.ordinal
    }

    override fun getItemCount(): Int {
        // Gives 0 for an empty list and the list size otherwise, which comes to the same count.
        return if (items.isEmpty()) 0 else items.size
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Ignores a bind whose position is past the current rows, as can happen after
        // clearResults.
        if (items.isEmpty()) return
        if (items.size <= position) return

        // A null docKey is treated as an empty key for the lookups below.
        val docKey: String = items[position].docKey ?: ""
        if (items[position].viewType == ViewType.TITLE) {
            if (holder !is GlobalSearchViewHolder) {
                return
            }

            // Looks up the file item for the key and takes its fragment documents. The full grid
            // is then replaced and refreshed.
            val list = DocumentManager.getFragmentDocuments(
                DocumentManager.findFileItem(docKey, true)
            )
            holder.titleAdapter?.setItems(list)
            holder.titleAdapter?.notifyDataSetChanged()

            // An empty grid hides the whole title block and reports false to countListener. Any
            // results show the block and report true.
            val count = holder.titleAdapter?.getItemCount() ?: 0
            val isShow = count > 0
            if (isShow) {
                countListener?.onVisibilityChanged(true)
                holder.titleResultView?.visibility = View.VISIBLE
            } else {
                countListener?.onVisibilityChanged(false)
                holder.titleResultView?.visibility = View.GONE
            }

            // The listener is replaced on every bind. Only onFileOpened is forwarded, the other
            // callbacks do nothing, and no item gets a marker.
            holder.titleAdapter?.listener = object : DocsGridListItemAdapter.Listener {
                override fun onThumbnailAction(view: DocsPageThumbnailImageView, key: String) {}
                override fun onItemAction(view: View, key: String) {}
                override fun onSelectChanged(key: String, selected: Boolean) {}
                override fun onFileOpened(fileItemKey: String) {
                    listener?.onFileItemClicked(fileItemKey)
                }
                override fun shouldShowMarker(item: FileItem): Boolean = false
                override fun onFileDeleted(fileItemKey: String) {}
            }

        } else {
            if (holder !is GlobalSearchViewHolder) {
                return
            }
            // When no document matches the key, binding stops here, and the holder keeps whatever
            // it showed before.
            val item = DocumentManager.findDocument(docKey)
            if (item == null) return

            holder.docContainer?.setOnClickListener(
                MultiClickListener(this, 1, docKey)
            )

            holder.titleView?.text = item.name
            holder.fileSizeView?.text =
                FileStorage.helper.formatFileSize(item.getPathHash())

            // Bottom, favorite and check controls are always hidden in search rows.
            holder.bottomButton?.visibility = View.GONE
            holder.favoriteButton?.visibility = View.GONE
            holder.checkButton?.visibility = View.GONE
            holder.dateView?.text = TimeFormats.formatDate(item.getModifiedTime())
            holder.titleResultView?.visibility = View.VISIBLE
            // Loads the thumbnail as a bitmap with no disk caching. It is keyed on the modified
            // date, so an edited document gets a new key, and the !! throws if that date is null.
            val request = Glide.with(context)
                .asBitmap()
                .load(item.getThumbnailPath())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .signature(
                    ObjectKey(item.getModifiedDate()!!)
                )
            // Clears the previous load before starting a new one, so a late result for an earlier
            // document can't land in this recycled holder.
            holder.thumbnailTarget?.let { Glide.with(context).clear(it) }
            holder.thumbnailTarget = request.into(ThumbnailTarget(holder))

            // Derives the adapter key from the position. Positions 0 and 1 both map to key 0, 2
            // maps to 1 and 3 to 2, so the first two rows share one inner adapter.
            val key = if (position > 0) position - 1 else position
            // The match heading is shown only for key 0, which means only at positions 0 and 1.
            if (key == 0) {
                holder.contentTitleMatch?.visibility = View.VISIBLE
            } else {
                holder.contentTitleMatch?.visibility = View.GONE
            }
            // Creates the inner adapter lazily on the first bind for a key and routes its page
            // clicks back to this adapter.
            if (!adaptersByPosition.containsKey(key)) {
                val adapter = AuthSessionHolder(context)
                adapter.listener = this
                adaptersByPosition.put(key, adapter)
            }

            // A new horizontal layout manager is set on every bind, while the adapter itself is
            // reused from the map.
            holder.contentRecycler?.apply {
                adapter = adaptersByPosition.get(key)
                layoutManager =
                    LinearLayoutManager(
                        context,
                        RecyclerView.HORIZONTAL,
                        false
                    )
                setHasFixedSize(false)
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // The view type chooses the layout, and the same integer is passed on so the holder looks
        // up the matching views.
        val view =
            if (viewType == ViewType.TITLE.ordinal) {
                LayoutInflater.from(parent.context).inflate(
                    R.layout.filem_global_search_title_view,
                    parent,
                    false
                )
            } else {
                LayoutInflater.from(parent.context).inflate(
                    R.layout.filem_global_search_content_view,
                    parent,
                    false
                )
            }

        return GlobalSearchViewHolder(
            viewType,
            view
        )
    }

    /**
     * Both the loaded bitmap and the placeholder go to the same thumbnail with the shadow
     * turned on, so a cleared load keeps the card's shadow look.
     */
    class ThumbnailTarget(private val holder: RecyclerView.ViewHolder) :
        CustomTarget<Bitmap>() {

        /**
         * The holder is cast without a check. In this adapter each target is built only from a
         * GlobalSearchViewHolder.
         */
        override fun onResourceReady(
            resource: Bitmap,
            transition: Transition<in Bitmap>?
        ) {
            val holderT = holder as GlobalSearchViewHolder
            holderT.thumbnail?.setImageBitmap(resource)
            holderT.thumbnail?.useShadow = true
        }

        /**
         * Called when Glide clears the load, for example by the clear call made on rebind.
         */
        override fun onLoadCleared(placeholder: Drawable?) {
            val holderT = holder as GlobalSearchViewHolder
            holderT.thumbnail?.setImageDrawable(placeholder)
            holderT.thumbnail?.useShadow = true
        }
    }

    /**
     * Empties the rows, the cache and every inner adapter, then refreshes the list. Later binds
     * rebuild the adapters from scratch.
     */
    fun clearResults() {
        if (!items.isEmpty()) {
            items.clear()
        }
        cache.clear()
        adaptersByPosition.clear()
        notifyDataSetChanged()
    }

    /**
     * Receives page taps from the inner adapters. The tap is forwarded only if a CONTENT_TITLE row
     * for that document is still in the list.
     */
    override fun onPageClicked(
        lastPosition: Int,
        docKey: String,
        pageKey: String
    ) {
        if (items.contains(
                ViewItem(ViewType.CONTENT_TITLE, docKey)
            )
        ) {
            listener?.onPageClicked(lastPosition, docKey, pageKey)
        }
    }
}
