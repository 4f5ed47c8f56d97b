/*
 * Shows a header row and then a grid of file and folder rows in a RecyclerView, where adapter
 * position 0 is the title and position p shows items[p - headerCount]. Binding picks a title or
 * file-row holder, and file rows show name, date, a thumbnail or folder colour, and a size or
 * child count. The Listener's isSelectionMode chooses how selection works: multi-select toggles
 * keys in selectedKeys, while normal mode highlights the one row matching selectedKey and tracks
 * it through selectedView. setItems replaces the data, fixes the selected state of the rows on
 * screen, then rebinds all rows.
 */
package com.belvirix.flexcilnote.pdfNavigation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ShadowImageView
import app.control.DrawingResources
import app.fileitem.FileItem
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import geometry.FileStorage
import geometry.TimeFormats
import app.drawing.model.DocumentKind
import java.lang.ref.WeakReference

/**
 * The layoutManager is used by setItems to reach rows already on screen and change their selected
 * state directly.
 */
class NavFilesAdapter(val context: Context, val layoutManager: GridLayoutManager): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getTitle fills the header, isSelectionMode is asked on every bind and click, onItemSelected
     * gets a row's key in normal mode, and onSelectionChanged follows each multi-select toggle.
     */
    interface Listener {
        fun getTitle(): String?
        fun isSelectionMode(): Boolean
        fun onItemSelected(itemKey:String)
        fun onSelectionChanged()
    }
    /**
     * These values are the view-type ints returned by getItemViewType and matched in
     * onCreateViewHolder.
     */
    enum class ItemType(val value: Int) {
        TITLE(0),
        FOLDERITEM(1),
        FILE_ITEM(2),
    }

    /**
     * Every data position is offset by this single header, so items[0] sits at adapter position 1.
     */
    private val headerCount = 1
    /**
     * Key of the single highlighted row outside selection mode, compared with getDocumentKey in
     * binding and in indexOfKey.
     */
    var selectedKey: String? = null
    var items: List<FileItem>? = null
    /**
     * Held weakly so a recycled row view is not kept alive, and used to clear the old highlight
     * when another row binds as selected.
     */
    var selectedView : WeakReference<View>? = null
    var listener: Listener? = null

    /**
     * Keys toggled in selection mode; the contains check in the click handler keeps each key at
     * most once.
     */
    val selectedKeys:MutableList<String> = mutableListOf()

    open class BaseViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    class TitleViewHolder(type: Int, itemView: View): BaseViewHolder(itemView) {
        val titleView = itemView.findViewById<View>(R.id.id_nav_files_titleview) as? TextView
    }

    /**
     * Every child view is looked up by id and may be null, so it is used with null-safe calls; the
     * whole row view carries the selected state.
     */
    class FileItemViewHolder(type: Int, itemView: View): BaseViewHolder(itemView) {
        val itemLayout: View? = itemView
        /** The view whose selected state marks the row in selection mode. */
        val selectionView: View? get() = itemLayout
        val checkButton = itemView.findViewById<View>(R.id.id_navfile_check_button) as? ImageButton
        val thumbnail = itemView.findViewById<View>(R.id.id_navfile_thumbnail) as? ShadowImageView
        init {
            thumbnail?.useClipRound = false
        }
        val titleView = itemView.findViewById<View>(R.id.id_navfile_title) as? TextView
        val sizeView = itemView.findViewById<View>(R.id.id_navfile_filesize) as? TextView
        val dateView = itemView.findViewById<View>(R.id.id_navfile_date) as? TextView
    }

    /**
     * Positions below headerCount are the title, and the rest are typed by isDirectory.
     */
    override fun getItemViewType(i: Int): Int {
        if (headerCount > i) {
            return ItemType.TITLE.value
        }
        val itemIndex = i - headerCount
        // When items is null the elvis yields true, so the position is typed FOLDERITEM.
        return when(items?.get(itemIndex)?.isDirectory()?: true) {
            true -> ItemType.FOLDERITEM.value
            else -> ItemType.FILE_ITEM.value
        }
    }

    /**
     * The items property already has a JVM setter named setItems with the same signature, so this
     * name avoids the clash.
     */
    @JvmName("setItemsAndRefresh")
    fun setItems(items: List<FileItem>?)
    {
        this.items = items

        //reset
        layoutManager.findViewByPosition(0)?.let {
            val containerView = layoutManager.findContainingItemView(it)
            containerView?.isSelected = false
            containerView?.invalidate()
        }
        // This is an adapter position that includes the header, or -1 when selectedKey is null or
        // not found.
        val selectedIndex = selectedKey?.let {
            indexOfKey(it)
        } ?: -1

        //update
        for (i in layoutManager.findFirstVisibleItemPosition() - 1..layoutManager.findLastVisibleItemPosition()) {
            layoutManager.findViewByPosition(i)?.let {
                layoutManager.findContainingItemView(it)?.let {
                    it.isSelected = (selectedIndex == i)
                    it.invalidate()
                }
            }
        }
        // All rows are rebound afterwards, so the bind logic below sets the final state.
        notifyDataSetChanged()
    }

    /**
     * A linear scan by getDocumentKey returns the first match as an adapter position (index +
     * headerCount), or -1 for a null list or no match.
     */
    fun indexOfKey(fileItemKey: String): Int
    {
        items?.let {
            for (i in 0..< it.size) {
                items?.get(i)?.let { item ->
                    if (item.getDocumentKey() == fileItemKey) {
                        return i + headerCount
                    }
                }
            }
        }
        return -1
    }

    override fun getItemCount(): Int {
        // The header is counted even with no items, so the title row still appears.
        val dataItemCount = items?.size ?: 0
        return headerCount + dataItemCount
    }

    /**
     * Both FOLDERITEM and FILE_ITEM inflate the same list layout and holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        when (i) {
            ItemType.TITLE.value -> {
                val titleItemView = LayoutInflater.from(parent.context).inflate(R.layout.nav_files_titleitem,parent,false)
                return TitleViewHolder(i, titleItemView)
            }
            else -> {
                val fileListItemView = LayoutInflater.from(parent.context).inflate(R.layout.nav_files_listitem,parent,false)
                return FileItemViewHolder(i, fileListItemView)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val baseHolder = holder as BaseViewHolder

        //title
        (baseHolder as? TitleViewHolder)?.let { titleHolder ->
            listener?.getTitle()?.let {
                // The text is set only when getTitle returns non-null, so a rebound header
                // otherwise keeps its earlier text.
                titleHolder.titleView?.text = it
            }
            return
        }
        //item
        (baseHolder as? FileItemViewHolder)?.let { itemViewHolder ->
            val index = pos - headerCount
            items?.get(index)?.let { item ->
                val isSelectionMode = listener?.isSelectionMode() == true
                val checkButton = itemViewHolder.checkButton
                val itemView = itemViewHolder.itemLayout
                if (isSelectionMode) { //with checkbox
                    // In selection mode the highlight follows membership in selectedKeys rather
                    // than selectedKey.
                    itemView?.isSelected = (selectedKeys.contains(item.getDocumentKey()))
                    checkButton?.visibility = View.VISIBLE
                } else { //with selected
                    if (item.getDocumentKey() == selectedKey) {
                        // The previously tracked view is cleared first, so at most one row shows
                        // the normal-mode highlight even after views are recycled.
                        selectedView?.get()?.isSelected = false
                        itemView?.isSelected = true
                        itemView?.let {
                            selectedView = WeakReference(itemView)
                        }
                    } else {
                        itemView?.isSelected = false
                    }
                    checkButton?.visibility = View.GONE
                }
                //title
                itemViewHolder.titleView?.text = item.getName()
                //date
                itemViewHolder.dateView?.text = TimeFormats.formatDate(item.getModifiedTime())

                //thumbnail,filesize
                val itemType = item.getType()
                // Only these four document kinds get a thumbnail and file size; everything else
                // goes to the directory branch.
                val isFileType = itemType == DocumentKind.type_pdf.value || itemType == DocumentKind.type_note.value || itemType == DocumentKind.type_lockpdf.value || itemType == DocumentKind.type_planner.value

                val sizeTextView = itemViewHolder.sizeView
                val thumbImageView = itemViewHolder.thumbnail
                when (isFileType) {
                    true -> {
                        thumbImageView?.useShadow = true
                        if (item.isDocument()) {
                            // With no disk cache and a signature of the current time, every bind
                            // is a new cache key, so the thumbnail file is read again instead of a
                            // cached image being reused.
                            Glide.with(context)
                                .load(item.getThumbnailPath())
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .signature(ObjectKey(System.currentTimeMillis()))
                                .into(thumbImageView as ImageView)
                        } else {
                            thumbImageView?.setImageResource(R.mipmap.ic_default_pdf_thumb)
                        }
                        sizeTextView?.text = FileStorage.BitmapDecoder.formatFileSize(item.getPathHash())
                    }
                    false-> {
                        // Types that are neither a listed document kind nor a directory set no
                        // thumbnail or size text here.
                        if (itemType == DocumentKind.type_directory.value) {
                            thumbImageView?.useShadow = false
                            // The folder image is changed only when a colour resource is found for
                            // the item's colour.
                            DrawingResources.getFolderColorResId(item.getColor())?.let {
                                thumbImageView?.setImageResource(it)
                            }

                            val textFormat = DrawingResources.folderItemCountFormat
                            // The child count shown is 0 when children is null.
                            val dataSize = item.children?.size ?: 0
                            sizeTextView?.text = textFormat.format(dataSize)
                        }
                    }
                }
                // The listener is replaced on every bind, so it always acts on the item currently
                // shown in this row.
                itemViewHolder.itemView.setOnClickListener {
                    // Rows are named by their file item's key, as the navigator looks them up.
                    if (listener?.isSelectionMode() == true) {
                        if (selectedKeys.contains(item.key)) {
                            selectedKeys.remove(item.key)
                        } else {
                            selectedKeys.add(item.key)
                        }
                        listener?.onSelectionChanged()
                        // The row's state is updated in place rather than through a notify call,
                        // so the view is not rebound.
                        itemViewHolder.itemLayout?.isSelected = selectedKeys.contains(item.key)

                    } else {
                        //click
                        listener?.onItemSelected(item.key)
                    }
                }
            }
        }

    }
}
