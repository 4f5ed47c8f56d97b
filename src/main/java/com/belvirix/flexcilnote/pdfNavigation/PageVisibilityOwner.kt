/*
 * Shows the pages of one document as a thumbnail grid in a RecyclerView, plus one trailing cell
 * for adding a page after the last one. applyFilter fills items from the stored pages, keeps all
 * of them or only pages that have objects, and marks pages that audio bookmarks point to.
 * onBindViewHolder turns each item, selectionMode and the current or highlighted page key into
 * view state. Taps reach PageTouchListener, which changes selection and forwards to the
 * OnPageActionListener. showPopupAt and selectItem open the add-page menu. Call applyFilter before
 * binding: until it finds a document, no cell binds.
 */
package com.belvirix.flexcilnote.pdfNavigation

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Rect
import android.util.ArraySet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.AudioPlayer
import recording.AudioRecordingReferences
import app.bookmark.AudioBookmarkSync
import app.control.DrawingResources
import app.control.ViewMetrics
import app.document.core.DocumentManager
import app.pagestore.PageObjectStore
import app.braronor.callbacks.AnnotationFilter
import app.braronor.callbacks.NavigationItem
import app.braronor.callbacks.SearchResultClickListener
import app.braronor.callbacks.SelectableItemListener
import com.belvirix.androidpdfium.util.Size
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.belradex.navgations.NavigationShadowItemLayout
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import java.lang.ref.WeakReference

/**
 * Each row is one NavigationItem; the row after the last item is the add-page cell, which has no
 * item.
 */
class PageVisibilityOwner(context: Context, val headerLayoutManager: GridLayoutManager) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The docKey argument given to these methods is the key that was passed to applyFilter, kept
     * in filterKeyword, not the document key in docKey.
     */
    interface OnPageActionListener {
        fun onItemClick(
            docKey: String,
            pageKey: String
        )

        fun onItemLongClick(
            view: View,
            docKey: String,
            pageKey: String
        ): Boolean

        fun onShowPageMenu(
            selectedCount: Int,
            buttonRect: Rect,
            docKey: String
        )
    }

    /** The page manager's names for the same three actions. */
    interface ActionCallback : OnPageActionListener {
        fun onPageClick(fileItemKey: String, pageKey: String)

        fun onPageLongClick(view: View?, fileItemKey: String, pageKey: String): Boolean

        fun onAddPageClick(pageIndex: Int, anchorRect: Rect, fileItemKey: String)

        override fun onItemClick(docKey: String, pageKey: String) = onPageClick(docKey, pageKey)

        override fun onItemLongClick(view: View, docKey: String, pageKey: String): Boolean =
            onPageLongClick(view, docKey, pageKey)

        /**
         * The first argument is passed on unchanged as the page index, so senders give a page
         * index or position here, not a count.
         */
        override fun onShowPageMenu(selectedCount: Int, buttonRect: Rect, docKey: String) =
            onAddPageClick(selectedCount, buttonRect, docKey)
    }

    /**
     * Null means taps and menu requests are dropped without any action.
     */
    var listener: PageVisibilityOwner.OnPageActionListener? = null

    fun setActionCallback(callback: ActionCallback?) {
        listener = callback
    }

    /** A tap on a page's add button or on the trailing cell: the add-page menu opens at [rect]. */
    fun selectItem(position: Int, rect: Rect) {
        // Passes the adapter position straight through, unlike showPopupAt, which first turns it
        // into a page index in the document.
        val docKey = filterKeyword ?: return
        listener?.onShowPageMenu(position, rect, docKey)
    }
    /**
     * Width given to each cell's right spacer on every bind, so change it before a rebind.
     */
    var itemWidth: Int = 0

    /**
     * Each item's position holds the page's index in the whole document, not its adapter position,
     * so after filtering the two can differ.
     */
    val items = ArrayList<NavigationItem>()
    private var docKey: String? = null
    /**
     * Holds the key passed to applyFilter; it is compared with appliedKeyword and sent to the
     * listener.
     */
    private var filterKeyword: String? = null

    /**
     * The selected frame is drawn only while this equals filterKeyword.
     */
    var appliedKeyword: String? = null
    /**
     * Height is the navigation item height minus 40 dp; for example, at density 2 it is 80 px less
     * than the item height.
     */
    private var thumbnailSize: Size = Size(
        DrawingResources.navigationPdfThumbImgWidth,
        DrawingResources.navigationPdfItemHeight - ViewMetrics.density * 40
    )

    /**
     * Reset to false by each applyFilter that finds a document, so a new document always opens in
     * browse mode.
     */
    var selectionMode = false

    /** The navigator's name for [selectionMode]. */
    var editMode: Boolean
        get() = selectionMode
        set(value) { selectionMode = value }

    /** Left offset of the cells in their column, set when the span count changes. */
    var columnOffset: Int = 0

    val currentDocKey: String? get() = docKey
    /** The page shown in the editor, the one a tap in browse mode opens. */
    val pageKey: String? get() = currentPageKey
    val pageItems: List<NavigationItem> get() = items

    /** Shows the pages of document [fileItemKey] that pass [filterMode]. */
    fun setDocument(fileItemKey: String?, filterMode: AnnotationFilter) = applyFilter(fileItemKey, filterMode)

    /** Marks one item without rebinding; the caller notifies the changed range. */
    fun setSelectedAt(index: Int, selected: Boolean) {
        items.getOrNull(index)?.selected = selected
    }

    /**
     * Returns a new list on each call, so changing it does not affect the items.
     */
    fun getSelectionList(): ArrayList<String> = getSelectedPageKeys()

    /** Keys of the pages picked now, in order: the ones an action such as Move takes. */
    fun currentPages(): List<String> = getSelectedPageKeys()

    /**
     * Used for the selected frame only while currentPageKey is null.
     */
    var highlightedPageKey : String? = null

    /**
     * When set, this key decides the framed page and highlightedPageKey is ignored.
     */
    var currentPageKey: String? = null


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.nav_pdfpage_griditem, parent, false)
        return ViewHolder(
            view
        )
    }

    /**
     * One extra cell after the pages for adding a page; an empty list shows nothing at all, not
     * even that cell.
     */
    override fun getItemCount() = if (items.isEmpty()) 0 else (items.count() + 1)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binds nothing until applyFilter has found a document.
        val docKey = docKey ?: return
        val holder = holder as ViewHolder

        // At the trailing position, getOrNull gives null, so docPage is null, no thumbnail loads,
        // and the page number falls back to the adapter position.
        val item = items.getOrNull(position)
        // The label shows the page's index in the document plus one; for example, a filtered item
        // with position 4 shows "5".
        val pageIndex = item?.position ?: position
        val docPage = item?.document
        val selected = item?.selected ?: false
        val markerVisible = item?.visible ?: false
        val pdfItemSize = thumbnailSize

        val thumbnailView = holder.thumbnailView
        if (docPage != null) {
            thumbnailView?.thumbnailPageKey = docPage.getKey()
            // The old bitmap is cleared first so a recycled cell does not show another page while
            // the new thumbnail loads.
            thumbnailView?.setImageBitmap(null)
            thumbnailView?.setPageSize(pdfItemSize)
            thumbnailView?.shadowFitToImageSize = true
            thumbnailView?.loadThumbnail(docKey, docPage.getKey())
            // The listener gets the adapter position, which it later uses as an index into items.
            thumbnailView?.navTouchActionListener = PageTouchListener(this@PageVisibilityOwner, position, docPage.getKey())
        }

        holder.addPageButton?.setOnClickListener(SearchResultClickListener(holder, this, position, 0))

        // itemCount is items.size + 1, so this holds only for the add-page cell.
        val last = position == itemCount - 1

        // Every view the page branch changes is reset here as well, so a recycled page cell does
        // not keep its shadow, marker, number or check state.
        if (last) {
            holder.addLastPageButton?.visibility = View.VISIBLE
            holder.shadowLayout?.drawSelectedFrame = false
            holder.shadowLayout?.useShadow = false
            thumbnailView?.setImageBitmap(null)
            thumbnailView?.setPageSize(pdfItemSize)
            thumbnailView?.shadowFitToImageSize = false
            thumbnailView?.navTouchActionListener = VisibleRectCallback(holder, this, position)
            holder.leftSpace?.layoutParams?.width = 0
            holder.rightSpace?.layoutParams?.width = itemWidth
            holder.addPageButton?.visibility = View.INVISIBLE
            holder.pageNumberView?.visibility = View.INVISIBLE
            holder.checkButton?.visibility = View.INVISIBLE
            holder.recordingMarker?.visibility = View.GONE
            holder.dimView?.visibility = View.GONE
        } else {
            // A page is framed only when its key matches currentPageKey, or highlightedPageKey if
            // that is null, and filterKeyword equals appliedKeyword.
            if (currentPageKey == null) {
                if (filterKeyword != appliedKeyword || docPage?.getKey() != highlightedPageKey) {
                    holder.shadowLayout?.drawSelectedFrame = false
                } else {
                    holder.shadowLayout?.drawSelectedFrame = true
                }
            } else {
                if (filterKeyword != appliedKeyword || docPage?.getKey() != currentPageKey) {
                    holder.shadowLayout?.drawSelectedFrame = false
                } else {
                    holder.shadowLayout?.drawSelectedFrame = true
                }
            }

            holder.shadowLayout?.useShadow = true
            holder.addLastPageButton?.visibility = View.INVISIBLE
            holder.thumbnailView?.visibility = View.VISIBLE
            holder.leftSpace?.layoutParams?.width = 0
            holder.rightSpace?.layoutParams?.width = itemWidth
            holder.pageNumberView?.visibility = View.VISIBLE
            holder.pageNumberView?.text = java.lang.String.format("%d", pageIndex + 1)
            // The check button takes the space in browse mode as INVISIBLE, so the layout keeps
            // its size.
            holder.checkButton?.visibility = if (selectionMode) View.VISIBLE else View.INVISIBLE
            holder.recordingMarker?.visibility = if (markerVisible) View.VISIBLE else View.GONE

            // In selection mode, the dim layer, check button and page number show the item's
            // selected flag, and the add-page button appears between pages; in browse mode, all of
            // them are reset to unselected and hidden.
            if (selectionMode) {
                val dimView = holder.dimView
                if (dimView != null) {
                    dimView.visibility = View.VISIBLE
                }
                val checkButton = holder.checkButton
                if (checkButton != null) {
                    checkButton.isSelected = selected
                }
                val dimView2 = holder.dimView
                if (dimView2 != null) {
                    dimView2.isSelected = selected
                }
                val pageNumberView = holder.pageNumberView
                if (pageNumberView != null) {
                    pageNumberView.isSelected = selected
                }
                val addPageButton = holder.addPageButton
                if (addPageButton != null) {
                    addPageButton.visibility = View.VISIBLE
                }
            } else {
                val dimView3 = holder.dimView
                if (dimView3 != null) {
                    dimView3.visibility = View.GONE
                }
                val dimView4 = holder.dimView
                if (dimView4 != null) {
                    dimView4.isSelected = false
                }
                val checkButton = holder.checkButton
                if (checkButton != null) {
                    checkButton.isSelected = false
                }
                val pageNumberView = holder.pageNumberView
                if (pageNumberView != null) {
                    pageNumberView.isSelected = false
                }
                val addPageButton = holder.addPageButton
                if (addPageButton != null) {
                    addPageButton.visibility = View.INVISIBLE
                }
            }
        }
    }

    override fun getItemViewType(position: Int) = 0

    /**
     * Any view missing from the layout, or of another type, becomes null, and each use is
     * null-safe.
     */
    class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        val shadowLayout: NavigationShadowItemLayout? =
            convertView.findViewById<View>(R.id.id_nav_item_container) as? NavigationShadowItemLayout
        val thumbnailView: NavPageThumbnailImageView? =
            convertView.findViewById<View>(R.id.id_pdfpage_thumbnail) as? NavPageThumbnailImageView
        val pageNumberView = convertView.findViewById<View>(R.id.id_nav_pagenum) as? TextView
        val addPageButton =
            convertView.findViewById<View>(R.id.id_addpage_btn) as? ImageButton
        val leftSpace = convertView.findViewById<View>(R.id.id_space1)
        val rightSpace = convertView.findViewById<View>(R.id.id_space2)
        val dimView = convertView.findViewById<View>(R.id.id_dimm_layout)
        val checkButton = convertView.findViewById<View>(R.id.id_check_button) as? ImageView
        val addLastPageButton =
            convertView.findViewById<View>(R.id.id_add_lastpage_btn) as? ImageView
        val recordingMarker =
            convertView.findViewById<View>(R.id.id_recording_marker) as? ImageView

        /**
         * Sets both the shadow radius and the blur to 1.5 dp.
         */
        init {
            shadowLayout?.apply {
                val shadowBlurSize = ViewMetrics.density * 1.5f
                shadowRadius = shadowBlurSize
                blurMaskFilter = BlurMaskFilter(shadowBlurSize, BlurMaskFilter.Blur.NORMAL)
            }
            // ViewGroups skip onDraw by default, so this is needed for the layout's own drawing to
            // run.
            shadowLayout?.setWillNotDraw(false)
        }
    }

    fun getSelectedCount(): Int {
        return items.count { it.selected }
    }

    /**
     * Gives document page indexes from item.position, not adapter positions.
     */
    fun getSelectedIndices(): ArrayList<Int> = ArrayList<Int>().apply {
        items.forEach {
            if (it.selected) {
                add(it.position)
            }
        }
    }

    /**
     * Items whose page is missing are skipped, so the list can be shorter than getSelectedCount.
     */
    fun getSelectedPageKeys(): ArrayList<String> = ArrayList<String>().apply {
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (next.selected) {
                val item = next.document?.getKey() ?: continue
                add(element = String(item.toCharArray()))
            }
        }
    }

    /**
     * Turns an adapter position into the page index in the document. For example, if the items are
     * pages 1 and 4, the trailing position 2 gives the index of page 4 plus one, which is 5, and
     * position 1 gives 4. A missing page or document info gives 0.
     */
    fun showPopupAt(position: Int, rect: Rect) {
        var position = position
        val docKey = docKey ?: return
        if (position == itemCount - 1) {
            val key = items.lastOrNull()?.document?.getKey()
            position = if (key != null) {
                DocumentManager.getDocumentInfo(docKey)?.getPageIndex(key)?.plus(1) ?: 0
            } else {
                0
            }
        } else {
            val key = items.getOrNull(position)?.document?.getKey()
            val index = if (key != null) {
                DocumentManager.getDocumentInfo(docKey)?.getPageIndex(key) ?: 0
            } else {
                0
            }
            position = index
        }
        // Nothing is sent if there is no listener or applyFilter got a null key.
        val listener = listener ?: return
        listener.onShowPageMenu(position, rect, filterKeyword ?: return)
    }

    /**
     * Rebuilds items from scratch each call and always ends with a full dataset change.
     */
    fun applyFilter(keyword: String?, filterMode: AnnotationFilter) {
        filterKeyword = keyword
        items.clear()
        // If there is no file item or document, the list stays empty and docKey is cleared, so
        // getItemCount returns 0 and binding stops.
        val item = keyword?.let { DocumentManager.findFileItem(it, true) }
        val document = item?.getDocument()
        if (document == null) {
            docKey = null
            notifyDataSetChanged()
            return
        }
        docKey = document.getKey()
        selectionMode = false
        val item2 = AudioPlayer.docKey
        val createForDocKey = AudioRecordingReferences.DocumentInfoFactory.create(
            document.getKey()
        )
        // Page keys of this document named by any audio bookmark; a bookmark whose sync info fails
        // to load, or that has no entry for this document, is skipped.
        val set = ArraySet<String>()
        // collect the page keys of this document referenced by audio bookmarks
        val keys = createForDocKey?.audioKeys
        if (keys != null) {
            for (bookmarkFileName in keys) {
                val audioBookmarkSyncInfo = AudioBookmarkSync.loadSyncInfoFor(bookmarkFileName, true) ?: continue
                val pageKeys = audioBookmarkSyncInfo.documentInfo[document.getKey()] ?: continue
                for (pageKey in pageKeys) {
                    set.add(pageKey)
                }
            }
        }

        val bookmarks = set.toSet()
        // If pages is null, both filters below add nothing.
        val pages = DocumentPage.PageStore.loadPages(document.getDocumentDir())
        if (pages != null) {
            pages.size
        }
        // Any filter mode other than these two leaves the list empty.
        when (filterMode) {
            // For example, in a five-page document where only pages 1 and 4 have page objects, two
            // items are added with positions 1 and 4, and itemCount becomes 3.
            AnnotationFilter.Annotated -> {
                var i = 0
                val validIndices: IntRange = 0 until (pages?.size ?: 0)
                while (validIndices.contains(i)) {
                    val docPage = pages?.getOrNull(i)
                    if (docPage != null && !PageObjectStore.ObjectFileIo.getPageObjects(
                            document.getObjectsDir(),
                            docPage.getKey()
                        ).isEmpty()
                    ) {
                        val navItem = NavigationItem()
                        navItem.document = docPage
                        navItem.position = i
                        // visible controls the recording marker shown on the cell.
                        navItem.visible = bookmarks.contains(docPage.getKey())
                        items.add(navItem)
                    }
                    i++
                }
            }

            AnnotationFilter.All -> {
                var j = 0
                val validIndices: IntRange = 0 until (pages?.size ?: 0)
                while (validIndices.contains(j)) {
                    val docPage = pages?.getOrNull(j)
                    if (docPage != null) {
                        val navItem = NavigationItem()
                        navItem.document = docPage
                        navItem.position = j
                        navItem.visible = bookmarks.contains(docPage.getKey())
                        items.add(navItem)
                    }
                    j++
                }
            }

            else -> {}
        }
        notifyDataSetChanged()
    }

    /**
     * Unlike setSelectedAt, this also rebinds the cell at that index.
     */
    fun setItemSelected(index: Int, isSelected: Boolean) {
        items.getOrNull(index)?.selected = isSelected
        notifyItemChanged(index)
    }

    /**
     * Holds the adapter weakly; once the adapter has been collected, taps do nothing and
     * isSelectable returns false.
     */
    class PageTouchListener(
        adapter: PageVisibilityOwner,
        private val pageIndex: Int,
        private val pageKey: String
    ) : SelectableItemListener {
        private val adapterRef = WeakReference(adapter)

        /**
         * In selection mode this flips the tapped item's flag and rebinds it. In both modes, it
         * then reports onItemClick whenever filterKeyword is set, and returns true only in that
         * case.
         */
        override fun isSelectable(): Boolean {
            val adapter = adapterRef.get() ?: return false
            if (adapter.selectionMode) {
                val selectedState = adapter.items
                    .getOrNull(pageIndex)?.selected ?: false
                adapter.setItemSelected(pageIndex, !selectedState)
            }
            val docKey = adapter.filterKeyword ?: return false
            adapter.listener?.onItemClick(docKey, pageKey)
            return true
        }

        /**
         * Always marks the item as selected and never deselects it, then reports the view to
         * onItemLongClick. Nothing happens if filterKeyword is null.
         */
        override fun onViewClick(view: View) {
            val adapter = adapterRef.get() ?: return
            val docKey = adapter.filterKeyword ?: return
            adapter.setItemSelected(pageIndex, true)
            val listener = adapter.listener ?: return
            listener.onItemLongClick(view, docKey, pageKey)
        }
    }

}
