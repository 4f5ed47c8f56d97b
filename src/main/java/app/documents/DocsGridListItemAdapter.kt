/*
 * Turns a list of FileItem records into grid, list or global-search rows of a RecyclerView,
 * filtered by the current AnnotationScope. Positions pass through one shared filter. getItemCount
 * counts the entries the scope keeps, and resolveItem walks them in order to map a position back
 * to an item; flat lists skip the filter and index the raw list through getItemAt. In global
 * search the items are first flattened recursively and matched against AppConfig.currentPath.
 * Selection lives in selectedFlags and selectedPositions, which setItems resets, so items must be
 * set before positions are selected.
 */
package app.documents

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.StyleSpan
import android.util.ArraySet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.callbacks2.ViewType
import app.click.ClickActionListener
import app.control.DrawingResources
import app.control.ViewMetrics
import app.document.core.DocumentManager
import app.drawing.model.DocumentKind
import app.fileitem.FileItem
import app.filemanager.option.AnnotationScope
import app.pdf.settings.AppConfig
import app.pdf.settings.AppSettings
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.documents.DocsPageThumbnailImageView
import com.belvirix.flexcilnote.ui.GridListRecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import geometry.FileStorage
import geometry.TimeFormats
import java.io.File
import java.util.Locale

/**
 * Rows are FileItem entries. In a flat list the adapter position is the raw index into items;
 * otherwise it is the index among the entries that pass the scope filter.
 */
class DocsGridListItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private val context: Context
    val isFlatList: Boolean
    private val isGlobalSearch: Boolean
    /**
     * The private setter has its own JVM name because a generated setItems setter would clash with
     * the public setItems function, which also resets the selection.
     */
    var items: List<FileItem>? = null
        @JvmName("assignItems") private set
    private var recyclerView: GridListRecyclerView? = null
    var listener: Listener? = null
    var selectionMode = false
    var editEnabled = false
    /**
     * Holds one flag per adapter position, sized to the raw item count by setItems. setSelected
     * ignores positions outside its bounds, and countSelected skips flags whose position resolves
     * to no item.
     */
    var selectedFlags: BooleanArray = BooleanArray(0)
    /**
     * Holds positions in the order they were selected, each at most once; checkedItems reads them
     * back through getItemAt.
     */
    val selectedPositions = ArrayList<Int>()
    /**
     * Keys that get the sync marker icon when updateThumbnail redraws a row.
     */
    var markedKeys: Set<String> = ArraySet()

    constructor(context: Context, isFlatList: Boolean) : this(context, isFlatList, false)

    /**
     * isGlobalSearch is fixed for the adapter's life. It switches counting, item lookup, row
     * layout and title highlighting to search mode.
     */
    constructor(context: Context, isFlatList: Boolean, isGlobalSearch: Boolean) : super() {
        this.context = context
        this.isFlatList = isFlatList
        this.isGlobalSearch = isGlobalSearch
    }

    constructor(context: Context) : this(context, false)

    // --- The names the fragments and the drag handler use ---

    /** The list this adapter is attached to. */
    val attachedView: GridListRecyclerView? get() = recyclerView

    /** Selection mode, as the fragments switch it: taps select instead of opening. */
    var isEditMode: Boolean
        get() = selectionMode
        set(value) { selectionMode = value }

    val anchorView: GridListRecyclerView? get() = recyclerView
    /**
     * Another alias of selectionMode, so reading or writing it changes the same flag as
     * isEditMode.
     */
    var isAnimating: Boolean
        get() = selectionMode
        set(value) { selectionMode = value }

    /** Set while selected items are dragged across the grid. */
    var isDragging = false
    /**
     * The explicit JVM names are needed because the default accessors would clash with the
     * setDragging setter that isDragging already generates.
     */
    var dragging: Boolean
        @JvmName("draggingOf") get() = isDragging
        @JvmName("draggingTo") set(value) { isDragging = value }

    /**
     * Both names return the filtered index from indexOfKey, so a missing key gives -1.
     */
    fun indexOf(fileItemKey: String): Int = indexOfKey(fileItemKey)
    fun findPosition(fileItemKey: String): Int = indexOfKey(fileItemKey)

    fun isChecked(position: Int): Boolean = isSelected(position)
    fun setItemChecked(position: Int, checked: Boolean) = setSelected(position, checked)

    /**
     * allMode decides whether directories count as rows; the adapter itself passes true outside
     * global search and false inside it.
     */
    fun getItem(position: Int, allMode: Boolean): FileItem? = resolveItem(position, allMode)

    /**
     * A new ArrayList is built on each read, so callers can change it without touching the
     * adapter's state.
     */
    val selection: ArrayList<FileItem> get() = ArrayList(getSelectedItems())
    val selectedItems: List<FileItem>
        /**
         * Named explicitly because the default getter name would collide with the getSelectedItems
         * function.
         */
        @JvmName("selectedItemsOf") get() = getSelectedItems()
    val selectedCount: Int get() = countSelected()
    /** Keys of the selected items, e.g. the ones a drag carries. */
    val itemKeys: List<String> get() = getSelectedItems().map { it.getKey() }

    /** Redraws a visible row's thumbnail and sync marker after the syncing keys changed. */
    fun setThumbnailSelected(holder: DocumentViewHolder?, refresh: Boolean) {
        // With refresh true, onlyIfMissing is false, so only the marker and any folder icon are
        // redrawn. With refresh false, document thumbnails still flagged as missing are also
        // reloaded.
        if (holder != null) updateThumbnail(holder, !refresh)
    }

    /**
     * Read on every access, so a change to the document filter setting or the search scope shows
     * up at the next count or lookup without a new adapter.
     */
    private val viewMode: AnnotationScope
        get() {
            val docSettings = AppSettings.documentSettings
            var scope = docSettings.documentFilterType
            if (this.isGlobalSearch) {
                scope = AppConfig.currentScope
            }
            return scope
        }

    /**
     * The three branches use the same filters as resolveItem, so every position below the count
     * resolves to an item that onBindViewHolder can bind.
     */
    override fun getItemCount(): Int {
        if (this.isFlatList) {
            return items?.size ?: 0
        }
        // With no search text set, no rows are shown, even if items are present.
        if (this.isGlobalSearch && AppConfig.currentPath == "") {
            return 0
        }
        var visibleItems: List<FileItem>?
        var allMode: Boolean
        var count: Int
        when (this.viewMode) {
            // Example outside search: items [folderA, pdf1, note1, pdf2] give 3 rows, because the
            // folder counts in allMode and note1 is dropped.
            AnnotationScope.PDFS -> {
                allMode = !this.isGlobalSearch
                visibleItems = this.items
                if (this.isGlobalSearch) {
                    visibleItems = collectVisibleItems(allMode)
                }
                if (visibleItems == null) {
                    return 0
                }
                count = 0
                for (item in visibleItems) {
                    // Planners are left out here and are counted under NOTES instead.
                    if ((item.isPdf() && !item.isPlanner()) || (allMode && item.isDirectory())) {
                        count++
                    }
                }
                return count
            }
            AnnotationScope.NOTES -> {
                allMode = !this.isGlobalSearch
                visibleItems = this.items
                if (this.isGlobalSearch) {
                    visibleItems = collectVisibleItems(allMode)
                }
                if (visibleItems == null) {
                    return 0
                }
                count = 0
                for (item in visibleItems) {
                    if (item.isNote() || item.isPlanner() || (allMode && item.isDirectory())) {
                        count++
                    }
                }
                return count
            }
            else -> {
                allMode = !this.isGlobalSearch
                visibleItems = this.items
                if (this.isGlobalSearch) {
                    visibleItems = collectVisibleItems(allMode)
                }
                if (visibleItems == null) {
                    return 0
                }
                // Outside search every entry is a row in this scope, so the raw size is returned
                // without counting.
                if (allMode && !this.isGlobalSearch) {
                    return items?.size ?: 0
                }
                count = 0
                for (item in visibleItems) {
                    if (!item.isDirectory() || allMode) {
                        count++
                    }
                }
                return count
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Before the adapter is attached there is no list to ask, so grid is assumed.
        var viewType = recyclerView?.getGridViewType() ?: ViewType.VIEWTYPE_GRID
        return viewType.value
    }

    /**
     * Walks the filtered entries in order and returns the one whose filtered index equals
     * position, so each lookup costs a pass over the list; null means the position is past the
     * visible rows. Example: items [folderA, pdf1, note1, pdf2] under PDFS with allMode true,
     * position 2 skips note1 and returns pdf2.
     */
    private fun resolveItem(position: Int, allMode: Boolean): FileItem? {
        if (items == null) {
            return null
        }
        if (this.isGlobalSearch && AppConfig.currentPath == "") {
            return null
        }
        var visibleItems: List<FileItem>?
        visibleItems = if (isGlobalSearch) {
            collectVisibleItems(allMode)
        } else {
            this.items
        }
        if (visibleItems == null) {
            return null
        }
        when (this.viewMode) {
            AnnotationScope.PDFS -> {
                var index = 0
                for (item in visibleItems) {
                    if ((item.isPdf() && !item.isPlanner()) || (item.isDirectory() && allMode)) {
                        if (index == position) {
                            return item
                        }
                        index++
                    }
                }
                return null
            }
            AnnotationScope.NOTES -> {
                var index = 0
                for (item in visibleItems) {
                    if (item.isNote() || item.isPlanner() || (allMode && item.isDirectory())) {
                        if (index == position) {
                            return item
                        }
                        index++
                    }
                }
                return null
            }
            else -> {
                // Global search passes allMode false, so directories are skipped and only other
                // entries count toward position.
                if (!allMode) {
                    var index = 0
                    for (item in visibleItems) {
                        if (!item.isDirectory()) {
                            if (index == position) {
                                return item
                            }
                            index++
                        }
                    }
                    return null
                }
                // Outside search every entry is a row, so position indexes the list directly.
                return visibleItems.getOrNull(position)
            }
        }
    }

    /**
     * Outside global search, returns the index among the entries the current scope does not skip
     * (notes and planners under PDFS, PDFs under NOTES), or -1 if the key is absent. Directories and other types are
     * counted, as are null entries.
     */
    fun indexOfKey(fileItemKey: String): Int {
        // In search the row order comes from the flattened list, so the key is matched by
        // resolving every visible position in turn.
        if (this.isGlobalSearch) {
            for (i in 0 until getItemCount()) {
                if (resolveItem(i, false)?.key == fileItemKey) return i
            }
            return -1
        }
        var viewMode = this.viewMode
        var errorCount = 0
        // Example under PDFS: items [folderA, note1, pdf1] with pdf1's key return 1. note1 is
        // skipped and folderA is counted, which matches what resolveItem gives for position 1.
        for (i in 0 until (items?.size ?: 0)) {
            val item = items?.get(i)
            if (item != null) {
                if (viewMode == AnnotationScope.PDFS && (item.isNote() || item.isPlanner())) {
                    continue
                }
                if (viewMode == AnnotationScope.NOTES && item.isPdf()) {
                    continue
                }
            }
            // errorCount advances only for entries that were not skipped, so it holds the filtered
            // index of the current entry.
            if (item?.key == fileItemKey) {
                return errorCount
            }
            errorCount++
        }
        return -1
    }

    // Items whose name contains the search text, including those nested in folders
    private fun collectVisibleItems(allMode: Boolean): ArrayList<FileItem> {
        // Names are matched ignoring case. With allMode false, directories are never added, but
        // their contents are still searched. For example, a folder "Work" holding "report.pdf"
        // with search text "rep" yields report.pdf but not the folder.
        val items = ArrayList<FileItem>()
        val originalItems = this.items ?: return items
        for (item in originalItems) {
            if ((item.isDocument() || (allMode && item.isDirectory())) && item.name.contains(
                    AppConfig.currentPath,
                    true
                )
            ) {
                items.add(item)
            }
            if (item.isDirectory()) {
                // Nested matches follow their folder's own place in the list, so results come out
                // depth-first in list order.
                items.addAll(flattenItems(item, allMode))
            }
        }
        return items
    }

    /**
     * Only flags whose index still resolves to an item are counted, so flags past the item
     * count are ignored.
     */
    fun countSelected(): Int {
        var count = 0
        for (i in 0 until selectedFlags.size) {
            val isSelected = selectedFlags.getOrNull(i) ?: false
            // Flat lists look up raw indexes and grids look up filtered ones, matching how
            // onBindViewHolder turned each position into a row.
            if (isSelected && (if (isFlatList) getItemAt(this, i) else resolveItem(i, !this.isGlobalSearch)) != null) {
                count++
            }
        }
        return count
    }

    /**
     * Uses the same lookup as countSelected, so the size of the returned list equals
     * countSelected() for the same items and flags.
     */
    fun getSelectedItems(): List<FileItem> {
        val items = ArrayList<FileItem>()
        for (i in 0 until selectedFlags.size) {
            val isSelected = selectedFlags.getOrNull(i) ?: false
            if (isSelected) {
                val item = if (isFlatList) getItemAt(this, i) else resolveItem(
                    i,
                    !this.isGlobalSearch
                )
                if (item != null) {
                    items.add(item)
                }
            }
        }
        return items
    }

    /**
     * Reads positions in the order they were selected and looks each up in the raw list through
     * getItemAt, without the scope filter that resolveItem applies.
     */
    val checkedItems: ArrayList<FileItem>
        get() {
            val checkedItems = ArrayList<FileItem>()
            for (position in selectedPositions) {
                val item = getItemAt(this, position)
                if (item != null) {
                    checkedItems.add(item)
                }
            }
            return checkedItems
        }

    fun isSelected(position: Int): Boolean {
        // A position outside the flags array reads as not selected instead of throwing.
        return selectedFlags.getOrNull(position) ?: false
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Stays null for any other RecyclerView type; getItemViewType then falls back to grid, and
        // selectAll posts no runnable.
        this.recyclerView = recyclerView as? GridListRecyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only creates DocumentViewHolder, so the cast holds for holders from
        // this adapter.
        val holder = holder as DocumentViewHolder
        val isSearch = this.isGlobalSearch
        val isFlatList = this.isFlatList
        val directoryMode: Boolean
        // A position with no item returns early, and the recycled holder keeps whatever it showed
        // last.
        val item = if (isFlatList) {
            directoryMode = false
            getItemAt(this, position) ?: return
        } else {
            // Outside search directories are rows, so resolveItem is asked with allMode true; in
            // search it is asked with false.
            directoryMode = !isSearch
            resolveItem(position, directoryMode) ?: return
        }
        val isSelected = isSelected(position)
        var context = this.context
        if (isSearch) {
            val titleView = checkNotNull(holder.titleView)
            var itemName = item.getName()
            var originalName = SpannableString(itemName)
            var currentPath = AppConfig.currentPath
            var nameLower = itemName.lowercase(Locale.ROOT)
            var pathLower = currentPath.lowercase(Locale.ROOT)
            // The search text is found ignoring case, and the span ends at the start index plus
            // the search text's length. Example: name "Report.pdf" with search "rep" gives start 0
            // and end 3, so "Rep" is highlighted.
            var startIdx = nameLower.indexOf(pathLower)
            var endIdx = currentPath.length + startIdx
            try {
                var text2 = context.getResources().getColor(R.color.color_sidesearch_highlight_text, null)
                // A selected row's highlight uses the search-result stroke color instead of the
                // plain highlight color.
                if (isSelected) {
                    text2 = context.getResources().getColor(R.color.colorEmpasisSearchResultStroke, null)
                }
                val highlightBg = BackgroundColorSpan(text2)
                originalName.setSpan(
                    highlightBg,
                    if (startIdx < 0) 0 else startIdx,
                    endIdx,
                    33
                )
                val highlightStyle = StyleSpan(1)
                originalName.setSpan(
                    highlightStyle,
                    if (startIdx < 0) 0 else startIdx,
                    endIdx,
                    33
                )
                titleView.setText(originalName)
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
            }
        } else {
            holder.titleView?.setText(item.getName())
        }
        holder.dateView?.setText(TimeFormats.formatDate(item.getModifiedTime()))
        // Must be set before updateThumbnail, which reads fileKey to find the item and its sync
        // marker.
        holder.fileKey = item.getKey()
        holder.container?.let {
            // A recycled holder may still carry the frame from a selected row. It is cleared here
            // and drawn again below only if this row is selected in selection mode.
            if (it.drawSelectedFrame) {
                it.drawSelectedFrame = false
                it.invalidate()
            }
            it.useShadow = true
        }
        // The Glide signature below is keyed by this time, so a document with a new modified time
        // gets a new cache key and its thumbnail is loaded again.
        val modifiedTime = item.getModifiedTime()
        // Called with onlyIfMissing false. For a document it only sets the sync marker and
        // returns; for a folder it also sets the icon and count, which the branch below sets
        // again.
        updateThumbnail(holder, false)
        val recordingIcon = holder.recordingView
        if (recordingIcon != null) {
            val shouldShow = listener?.shouldShowMarker(item) ?: false
            recordingIcon.setVisibility(if (shouldShow) View.VISIBLE else View.GONE)
        }
        val fileType = item.getType()
        // Only these four kinds get a file thumbnail and size, and directories get a folder icon.
        // Any other type keeps the thumbnail and size the recycled holder already showed.
        val isPdfLike =
            fileType == DocumentKind.type_pdf.value || fileType == DocumentKind.type_note.value ||
                    fileType == DocumentKind.type_lockpdf.value || fileType == DocumentKind.type_planner.value
        var size = holder.sizeView
        var thumbnail = holder.thumbnail
        if (isPdfLike) {
            if (item.isDocument()) {
                // A placeholder is shown and `thumbnailMissing` is marked while the load runs.
                // `app.documents.ThumbnailTarget` replaces it when the bitmap arrives.
                if (!File(item.getThumbnailPath()).exists()) {
                    thumbnail?.setImageResource(R.drawable.img_thumbnail_placeholder)
                    holder.thumbnailMissing = true
                }
                // Disk caching is off, so each load reads the thumbnail file. The load starts even
                // when the file is missing, after the placeholder has been set.
                val request = ((Glide.with(context).asBitmap()
                    .load(item.getThumbnailPath())
                    .diskCacheStrategy(DiskCacheStrategy.NONE) as RequestBuilder<Bitmap>)
                    .signature(ObjectKey(modifiedTime)) as RequestBuilder<Bitmap>)
                request.into(app.documents.ThumbnailTarget(holder))
            } else if (thumbnail != null) {
                thumbnail.setImageResource(R.mipmap.ic_default_pdf_thumb)
            }
            if (size != null) {
                // The size text comes from getPathHash, passed through FileStorage's formatter.
                size.setText(FileStorage.helper.formatFileSize(item.getPathHash()))
            }
        } else if (fileType == DocumentKind.type_directory.value) {
            val folderColorResId = DrawingResources.getFolderColorResId(item.getColor())
            // A folder color with no resource keeps the previous image and marks the thumbnail as
            // missing.
            if (folderColorResId != null) {
                holder.thumbnailMissing = false
                thumbnail?.setImageResource(folderColorResId)
                thumbnail?.useShadow = false
            } else {
                holder.thumbnailMissing = true
            }
            val childCount = item.getChildren()?.size ?: 0
            if (size != null) {
                // The format gets the number of direct children; a folder whose children are null
                // shows 0.
                var dirLabel = String.format(DrawingResources.folderItemCountFormat, childCount)
                size.setText(dirLabel)
            }
        }
        holder.container?.let {
            // The frame is drawn only in selection mode, so a flag left set after selection mode
            // ends shows no frame.
            if (isSelected && this.selectionMode && !it.drawSelectedFrame) {
                it.drawSelectedFrame = true
                it.invalidate()
            }
            it.useShadow = true
        }
        // Listeners are rebuilt on every bind so they carry this row's current item. The
        // long-click listener also captures the position and holder as of this bind.
        holder.moreButton?.setOnClickListener(MultiClickListener(this, 0, item))
        holder.favoriteButton?.setOnClickListener(com.amplifyframework.devmenu.ScreenClickListener(this, 2, item))
        // Visibility is set both ways because holders are recycled between rows.
        if (this.isFlatList || this.isGlobalSearch) {
            holder.favoriteButton?.visibility = View.GONE
        } else {
            holder.favoriteButton?.visibility = View.VISIBLE
        }
        holder.itemView.setOnClickListener(ClickActionListener(this, 1, item))
        holder.itemView.setOnLongClickListener(
            ItemLongClickListener(
                this,
                position,
                holder,
                item
            )
        )
        // Applies the dim layer and check mark for the current selection mode and this position's
        // flag.
        updateSelectionViews(holder, isSelected)
        // The star is chosen from item.isFavorite() on every bind, so it follows the item and not
        // the recycled view.
        if (item.isFavorite()) {
            holder.favoriteButton?.setImageDrawable(
                context.getResources()
                    .getDrawable(R.drawable.ic_grid_favorite_star_sel, null)
            )
        } else {
            holder.favoriteButton?.setImageDrawable(
                context.getResources()
                    .getDrawable(R.drawable.ic_grid_favorite_star_n, null)
            )
        }
        if (isSearch) {
            holder.moreButton?.setVisibility(View.GONE)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutId: Int
        var inflater: LayoutInflater
        // Search rows always use the search layout, but viewType still decides which view ids the
        // holder looks up in it.
        if (this.isGlobalSearch) {
            inflater = LayoutInflater.from(parent.getContext())
            layoutId = R.layout.filem_docs_globalsearch_title
        } else if (viewType == ViewType.VIEWTYPE_GRID.value) {
            inflater = LayoutInflater.from(parent.getContext())
            layoutId = R.layout.filem_docs_griditem
        } else {
            inflater = LayoutInflater.from(parent.getContext())
            layoutId = R.layout.filem_docs_listitem
        }
        return DocumentViewHolder(viewType, inflater.inflate(layoutId, parent, false))
    }

    /**
     * Replacing the items drops every selection and sizes the flags to the new raw count. It sends
     * no change notification itself.
     */
    fun setItems(items: List<FileItem>) {
        this.items = items
        selectedFlags = BooleanArray(items.size)
        selectedPositions.clear()
    }

    fun setSelected(position: Int, selected: Boolean) {
        // Out-of-range positions are ignored; for example, with 3 flags, positions -1 and 3 change
        // nothing.
        if (position >= 0 && selectedFlags.size - 1 >= position) {
            // The host decides which items may be selected at all.
            val item = if (isFlatList) getItemAt(this, position) else resolveItem(position, !this.isGlobalSearch)
            // Only selecting can be vetoed by the listener; deselecting a position in range is
            // never blocked.
            if (selected && item != null && listener?.canSelectItem(item) == false) return
            selectedFlags[position] = selected
            // Removing by value first keeps each position once, so selecting position 2 twice
            // leaves a single 2 in selectedPositions.
            selectedPositions.remove(position)
            if (selected) {
                selectedPositions.add(Integer.valueOf(position))
            }
            // Rebinds just this row so its check mark and frame show the new flag.
            notifyItemChanged(position)
        }
    }

    fun selectAll(selected: Boolean) {
        val scope = this.viewMode
        for (i in 0 until selectedFlags.size) {
            // Positions past the visible rows resolve to null and are still flagged; countSelected
            // and getSelectedItems skip them.
            val item = resolveItem(i, !this.isGlobalSearch)
            if (item != null) {
                // These skips follow the same per-scope rule as indexOfKey.
                if (scope == AnnotationScope.PDFS && (item.isNote() || item.isPlanner())) {
                    continue
                }
                if (scope == AnnotationScope.NOTES && item.isPdf()) {
                    continue
                }
            }
            selectedFlags[i] = selected
            selectedPositions.remove(i)
            if (selected) {
                selectedPositions.add(Integer.valueOf(i))
            }
        }
        // The runnable is posted only when the adapter is attached to a GridListRecyclerView, and
        // it runs one second later. notifyDataSetChanged rebinds every visible row at once.
        recyclerView?.postDelayed(androidx.activity.ScreenTaskRunnable(13, this), 1000L)
        notifyDataSetChanged()
    }

    /**
     * Implemented by the host. The first six methods must be implemented, and the rest have
     * defaults, so a host overrides only the events it handles.
     */
    interface Listener {
        fun onItemAction(view: View, action: String)
        fun onSelectChanged(action: String, selected: Boolean)
        fun onThumbnailAction(thumbnailView: DocsPageThumbnailImageView, action: String)
        fun shouldShowMarker(item: FileItem): Boolean
        fun onFileOpened(fileUrl: String)
        fun onFileDeleted(deletedFileName: String)

        // The names other hosts give these events; each host routes the adapter's events to them.
        fun onItemClick(fileItemKey: String) {}
        /**
         * These defaults do nothing, so a host that does not override one ignores that event.
         */
        fun onThumbnailClick(view: DocsPageThumbnailImageView?, fileItemKey: String) {}
        fun showItemPopup(view: View?, fileItemKey: String) {}
        fun onItemFavoriteChanged(fileItemKey: String, isSelected: Boolean) {}
        fun onItemOpened(fileItemKey: String) {}
        /** Whether [item] may be selected in selection mode. */
        fun canSelectItem(item: FileItem): Boolean = true
        /** A dragged item was dropped onto another and checked. */
        fun onSelectionChanged(key: String, checked: Boolean) = onSelectChanged(key, checked)
    }

    /**
     * Used by `updateThumbnail` for forced reloads. A cleared load shows the placeholder but
     * leaves `thumbnailMissing` unchanged.
     */
    class ThumbnailTarget(private val holder: DocumentViewHolder) :
        CustomTarget<Bitmap>() {
        /**
         * Glide calls this when the load is cleared, for example when the target is reused or the
         * request is cancelled. The placeholder may be null.
         */
        override fun onLoadCleared(placeholder: Drawable?) {
            holder.thumbnail?.setImageDrawable(placeholder)
            holder.thumbnail?.useShadow = true
        }

        /**
         * Marking the thumbnail present stops updateThumbnail from reloading it on later refreshes
         * with onlyIfMissing.
         */
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            holder.thumbnailMissing = false
            holder.thumbnail?.setImageBitmap(resource)
            holder.thumbnail?.useShadow = true
        }
    }

    /**
     * In selection mode the dim layer and check mark are shown and follow the flag. Otherwise they
     * are hidden, and the row shows as unselected whatever its flag.
     */
    private fun updateSelectionViews(holder: DocumentViewHolder, selected: Boolean) {
        if (this.selectionMode) {
            holder.dimView?.visibility = View.VISIBLE
            holder.checkButton?.visibility = View.VISIBLE
            holder.itemView.isSelected = selected
            holder.checkButton?.isSelected = selected
            holder.dimView?.isSelected = selected
            return
        }
        holder.dimView?.visibility = View.GONE
        holder.checkButton?.visibility = View.GONE
        // The check button's selected state is left as it is here; the button is hidden while
        // selection mode is off, and its state is set again when the mode turns on.
        holder.itemView.isSelected = false
        holder.dimView?.isSelected = false
    }

    /**
     * Sets the sync marker for every bound row. Then it either redraws a folder's icon and count,
     * or, only when onlyIfMissing is true and the document's thumbnail is still missing, reloads
     * the document thumbnail and size. Example: onBindViewHolder passes false, so a document
     * returns right after its marker is set.
     */
    private fun updateThumbnail(
        holder: DocumentViewHolder,
        onlyIfMissing: Boolean
    ) {
        // A holder that was never bound has no key and is left untouched.
        val fileKey = holder.fileKey ?: return
        if (this.markedKeys.contains(fileKey)) {
            holder.thumbnail?.setLeftTopMarkerIcon(DrawingResources.syncMarkerBitmap)
        } else {
            holder.thumbnail?.setLeftTopMarkerIcon(null)
        }
        try {
            // The item is looked up again by key instead of using the bound one. If the key is not
            // found, only the marker has changed.
            val fileItem = DocumentManager.findFileItem(fileKey, true) ?: return
            // The cached hash is reset on every refresh, before the size label reads getPathHash.
            fileItem.cachedPathHash = null
            // This condition is the negation of "reload a missing document thumbnail", and inside
            // it only directories are handled.
            if (!onlyIfMissing || !fileItem.isDocument() || !holder.thumbnailMissing) {
                if (!fileItem.isDirectory()) {
                    return
                }
                val folderColorResId = DrawingResources.getFolderColorResId(fileItem.getColor())
                if (folderColorResId == null) {
                    holder.thumbnailMissing = true
                } else {
                    holder.thumbnailMissing = false
                    holder.thumbnail?.setImageResource(folderColorResId)
                    holder.thumbnail?.useShadow = false
                }
                val childCount = fileItem.getChildren()?.size ?: 0
                var size = holder.sizeView
                if (size == null) {
                    return
                }
                var folderFormat = String.format(
                    DrawingResources.folderItemCountFormat,
                    childCount
                )
                size.setText(folderFormat)
            } else {
                if (File(fileItem.getThumbnailPath()).exists()) {
                    try {
                        // The signature is the current time, so each forced reload gets a fresh
                        // cache key and reads the file again.
                        val request = ((Glide.with(context).asBitmap().load(
                            fileItem.getThumbnailPath()
                        ).diskCacheStrategy(DiskCacheStrategy.NONE) as RequestBuilder<Bitmap>).signature(
                            ObjectKey(System.currentTimeMillis())
                        ) as RequestBuilder<Bitmap>)
                        request.into(ThumbnailTarget(holder))
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                        try {
                            val thumbnailFile = File(fileItem.getThumbnailPath())
                            if (thumbnailFile.exists()) {
                                val bitmap = FileStorage.helper.decodeOrientedBitmap(thumbnailFile)
                                holder.thumbnail?.setImageBitmap(bitmap)
                                holder.thumbnail?.useShadow = true
                            }
                        } catch (e2: Exception) {
                            e2.printStackTrace()
                        }
                    }
                } else {
                    holder.thumbnail?.setImageResource(R.drawable.img_thumbnail_placeholder)
                    // Stays marked missing, so the next refresh with onlyIfMissing tries again.
                    holder.thumbnailMissing = true
                }
                var size = holder.sizeView
                if (size == null) {
                    return
                }
                size.setText(FileStorage.helper.formatFileSize(fileItem.getPathHash()))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Caches the row's child views once at creation. Any view the layout lacks stays null, and
     * binding skips it.
     */
    class DocumentViewHolder : RecyclerView.ViewHolder {
        var container: ThumbnailFrameLayout?
        var thumbnail: DocsPageThumbnailImageView?
        var titleView: TextView?
        var sizeView: TextView?
        var dateView: TextView?
        var recordingView: ImageView? = null
        var moreButton: ImageButton?
        var favoriteButton: ImageButton?
        var checkButton: ImageView?
        var dimView: View?
        var fileKey: String? = null
        /**
         * Starts true, so a new holder counts as lacking a thumbnail until a bitmap or folder icon
         * is set.
         */
        var thumbnailMissing = true

        // The drag hover reads the dim layer and check mark under these names.
        val overlay: View? get() = dimView
        val checkIcon: ImageView? get() = checkButton

        constructor(
            viewType: Int,
            itemView: View
        ) : super(itemView) {
            // The list layout uses its own view ids. Only the other branch looks up recordingView,
            // so list rows never show the recording marker.
            if (viewType == ViewType.VIEWTYPE_LIST.value) {
                container =
                    itemView.findViewById<android.view.View?>(R.id.id_gridlist_item_container) as? ThumbnailFrameLayout
                container?.useTranslate = true
                // The shadow offset scales with screen density and also becomes the blur radius;
                // for example, density 2.0 gives 3 px.
                container?.shadowOffset = ViewMetrics.density * 1.5f
                container?.blurFilter = BlurMaskFilter(
                    container!!.shadowOffset,
                    BlurMaskFilter.Blur.NORMAL
                )
                container?.setWillNotDraw(false)
                thumbnail =
                    itemView.findViewById<android.view.View?>(R.id.gridlist_listthumbnail) as? DocsPageThumbnailImageView
                thumbnail?.useTranslate = true
                titleView =
                    itemView.findViewById<android.view.View?>(R.id.gridlist_listtitle) as? TextView
                sizeView =
                    itemView.findViewById<android.view.View?>(R.id.gridlist_listfilesize) as? TextView
                dateView =
                    itemView.findViewById<android.view.View?>(R.id.gridlist_listdate) as? TextView
                favoriteButton =
                    itemView.findViewById<android.view.View?>(R.id.id_gridlist_listfarvorite) as? ImageButton
                moreButton =
                    itemView.findViewById<android.view.View?>(R.id.id_gridlist_more) as? ImageButton
                checkButton =
                    itemView.findViewById<android.view.View?>(R.id.id_check_button) as? ImageView
                dimView =
                    itemView.findViewById<android.view.View?>(R.id.id_dimm_layout)
            } else {
                container =
                    itemView.findViewById<android.view.View?>(R.id.id_gridlist_item_container) as? ThumbnailFrameLayout
                container?.useTranslate = true
                container?.shadowOffset = ViewMetrics.density * 1.5f
                container?.blurFilter = BlurMaskFilter(
                    container!!.shadowOffset,
                    BlurMaskFilter.Blur.NORMAL
                )
                container?.setWillNotDraw(false)
                thumbnail =
                    itemView.findViewById<android.view.View?>(R.id.id_gridlist_gridthumbnail) as? DocsPageThumbnailImageView
                thumbnail?.useTranslate = false
                titleView =
                    itemView.findViewById<android.view.View?>(R.id.id_gridlist_gridtitle) as? TextView
                sizeView =
                    itemView.findViewById<android.view.View?>(R.id.id_gridlist_gridfilesize) as? TextView
                dateView =
                    itemView.findViewById<android.view.View?>(R.id.id_gridlist_griddate) as? TextView
                favoriteButton =
                    itemView.findViewById<android.view.View?>(R.id.id_gridlist_listfarvorite) as? ImageButton
                moreButton =
                    itemView.findViewById<android.view.View?>(R.id.id_gridlist_bottom) as? ImageButton
                dimView =
                    itemView.findViewById<android.view.View?>(R.id.id_dimm_layout)
                checkButton =
                    itemView.findViewById<android.view.View?>(R.id.id_check_button) as? ImageView
                recordingView =
                    itemView.findViewById<android.view.View?>(R.id.id_gridlist_recording) as? ImageView
            }
        }
    }

    companion object {
        @JvmStatic
        fun getItemAt(
            adapter: DocsGridListItemAdapter,
            index: Int
        ): FileItem? {
            // Walks the list up to index. A negative index, or one at or past the size, returns
            // null instead of throwing; for example, index 5 on 3 items gives null.
            var items = adapter.items ?: return null
            val iterator = items.iterator()
            var errorCount = 0
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (errorCount == index) {
                    return item
                }
                errorCount++
            }
            return null
        }

        @JvmStatic
        private fun flattenItems(item: FileItem, allMode: Boolean): ArrayList<FileItem> {
            val items = ArrayList<FileItem>()
            val children = item.getChildren() ?: return items
            for (child in children) {
                if ((child.isDocument() || (allMode && child.isDirectory())) && child.name.contains(
                        AppConfig.currentPath,
                        true
                    )
                ) {
                    items.add(child)
                }
                if (child.isDirectory()) {
                    items.addAll(flattenItems(child, allMode))
                }
            }
            return items
        }
    }
}
