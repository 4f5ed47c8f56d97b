/*
 * Binds the trash list into a RecyclerView, drawing each trashed item as a grid tile or a list row
 * depending on the view type reported by the attached GridListRecyclerView. Documents get a
 * Glide-loaded or default thumbnail and a size line, and folders get a colour icon and a child
 * count. Selection lives in checkedStates, one flag per position kept parallel to items by
 * setTrashedItems, and is only shown while selectionMode is on. Row taps and the more button are
 * wired to listeners that receive this adapter and the row's FileItem.
 */
package app.trash

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.edu.R.id as ViewIds
import com.belvirix.flexcilnote.filemanager.documents.DocsPageThumbnailImageView
import com.belvirix.flexcilnote.ui.GridListRecyclerView
import app.control.DrawingResources
import app.drawing.model.DocumentKind
import app.document.core.DocumentManager
import app.fileitem.FileItem
import app.fileitem.ItemWithParents
import app.callbacks2.ViewType
import app.documents.MultiClickListener
import com.bumptech.glide.load.engine.DiskCacheStrategy
import geometry.FileStorage
import geometry.TimeFormats

class TrashAdapter(@JvmField val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Null until setTrashedItems runs; until then the adapter reports no rows.
     */
    @JvmField
    var items: List<ItemWithParents>? = null
    var listener: ItemMenuListener? = null
    var gridListView: GridListRecyclerView? = null
    /**
     * Read only while binding, so after changing it the rows must be rebound, for example via
     * setAllChecked or notifyDataSetChanged.
     */
    var selectionMode = false
    /**
     * Indexed by adapter position, not by item; it starts empty and is resized only in
     * setTrashedItems.
     */
    @JvmField
    var checkedStates = BooleanArray(0)

    /**
     * Number of true flags; for example, [true, false, true] gives 2.
     */
    val countChecked: Int
        get() {
            var count = 0
            for (i in checkedStates.indices) {
                if (checkedStates.getOrNull(i) == true) count++
            }
            return count
        }

    /**
     * The click hooks have default bodies that forward to the abstract methods: a tap and a menu
     * pick both toggle the check, and the more button opens the item menu.
     */
    interface ItemMenuListener {
        fun onItemClick(pathHash: String) = toggleItemSelection(pathHash)

        fun onMoreClick(
            button: ImageButton,
            pathHash: String
        ) = showItemMenu(button, pathHash)

        /** A tap on a trash row: rows cannot be opened, so it toggles the row's check. */
        fun toggleItemSelection(fileItemKey: String)

        /** Shows the restore/delete balloon for the item [key] at [button]. */
        fun showItemMenu(button: ImageButton?, key: String)

        /** Reloads the trash list into the adapter. */
        fun updateData()

        fun onMenuSelected(key: String) = toggleItemSelection(key)
    }

    /** The recycler view this adapter is attached to, if any. */
    val containerView: RecyclerView? get() = gridListView

    /**
     * Takes the current trash list; check flags are resized to it (kept by position) so
     * toggling any row's index stays in range.
     */
    fun setTrashedItems(list: List<ItemWithParents>) {
        items = list
        if (checkedStates.size != list.size) {
            // copyOf keeps flags by index and either pads with false or truncates: 3 flags resized
            // to 5 become [a, b, c, false, false], and resized to 2 the last is dropped. A flag
            // therefore stays with a position when items shift.
            checkedStates = checkedStates.copyOf(list.size)
        }
        notifyDataSetChanged()
    }

    fun selectedCount(): Int = countChecked

    fun setAllSelected(selected: Boolean) = setAllChecked(selected)

    fun setAllChecked(checked: Boolean) {
        // Sets only the existing flags; it never resizes the array.
        for (i in checkedStates.indices) {
            checkedStates[i] = checked
        }
        notifyDataSetChanged()
    }

    /**
     * Count and binding both read [items], so positions line up with that
     * list.
     */
    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    /**
     * Every position gets the same type; without a GridListRecyclerView attached, the grid layout
     * is used.
     */
    override fun getItemViewType(position: Int): Int {
        return gridListView?.getGridViewType()?.value
            ?: ViewType.VIEWTYPE_GRID.value
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Becomes null when attached to a plain RecyclerView, which selects the grid type above.
        gridListView = recyclerView as? GridListRecyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than grid inflates the list layout.
        val layoutId = if (viewType == ViewType.VIEWTYPE_GRID.value) {
            R.layout.filem_docs_griditem
        } else {
            R.layout.filem_docs_listitem
        }
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return ItemHolder(viewType, view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder builds only ItemHolder instances.
        val holder = holder as ItemHolder
        val itemWithParents =
            items?.getOrNull(position)
                ?: return
        val fileItem = itemWithParents.item as? FileItem ?: return

        holder.titleView!!.text = fileItem.getName()

        holder.dateView!!.text = TimeFormats.formatDate(fileItem.getModifiedTime())

        holder.favoriteButton?.visibility = View.GONE

        // Positions beyond the flag array read as unchecked.
        val isChecked = checkedStates.getOrNull(position) ?: false

        // Only grid holders look up this icon; in list rows it is null and the call does nothing.
        holder.recordingIcon?.visibility = if (DocumentManager.hasResourceInfo(fileItem)) {
            View.VISIBLE
        } else {
            View.GONE
        }

        val fileType = fileItem.getType()
        val isDocumentType =
            fileType == DocumentKind.type_pdf.value ||
                    fileType == DocumentKind.type_note.value ||
                    fileType == DocumentKind.type_planner.value
        val thumbnailView = holder.thumbnailView
        val fileSizeView = holder.fileSizeView

        // PDFs, notes and planners get a thumbnail and a size line, and folders get a colour icon
        // and a count; other types change neither view.
        if (isDocumentType) {
            if (fileItem.isDocument()) {
                // Disk caching is off, so Glide reads the thumbnail file each time instead of a
                // cached copy.
                Glide.with(context)
                    .load(fileItem.getThumbnailPath())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(thumbnailView as ImageView)
            } else {
                thumbnailView!!.setImageResource(R.mipmap.ic_default_pdf_thumb)
            }

            (thumbnailView as? DocsPageThumbnailImageView)?.useShadow = (
                true
            )
            fileSizeView!!.text = FileStorage.helper.formatFileSize(fileItem.getPathHash())
        } else if (fileType == DocumentKind.type_directory.value) {
            val tintColor = DrawingResources
                .getFolderColorResId(fileItem.getColor())

            // With no colour resource, the view keeps whatever image it already shows.
            if (tintColor != null) {
                (thumbnailView as? DocsPageThumbnailImageView)?.useShadow = (
                    false
                )
                thumbnailView?.setImageResource(tintColor)
            }

            // Null children count as 0, so a folder without a child list shows a count of 0.
            val childCount = (fileItem.getChildren()?.size ?: 0)
            if (fileSizeView != null) {
                fileSizeView.text =
                    String.format(DrawingResources.folderItemCountFormat, childCount)
            }
        }

        // Fresh listeners are set on each bind so a recycled view acts on the item it now shows,
        // not the one bound earlier.
        holder.moreButton?.setOnClickListener(
            DispatchingClickListener(
                this,
                holder,
                fileItem,
                0
            )
        )
        holder.itemView.setOnClickListener(MultiClickListener(this, 2, fileItem))

        val showSelection = selectionMode
        val checkButton = holder.checkButton
        val dimLayout = holder.dimLayout

        // Setting isSelected on the row, check and dim views lets their selected-state drawables
        // mark checked rows.
        if (showSelection) {
            dimLayout?.visibility = View.VISIBLE
            checkButton?.visibility = View.VISIBLE
            holder.itemView.isSelected = isChecked
            checkButton
                ?.isSelected = isChecked
            dimLayout?.isSelected = isChecked
        } else {
            // The check button's selected flag is left as is, but the button is hidden.
            dimLayout?.visibility = View.GONE
            checkButton?.visibility = View.GONE
            holder.itemView.isSelected = false
            dimLayout?.isSelected = false
        }
    }

    /**
     * Resolves the row's views once, by view type; an ID missing from the layout leaves its field
     * null.
     */
    class ItemHolder(
        viewType: Int,
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val thumbnailView: ImageView?
        val titleView: TextView?
        val fileSizeView: TextView?
        val dateView: TextView?
        var favoriteButton: ImageButton?
        val moreButton: ImageButton?
        val checkButton: ImageView?
        val dimLayout: View?
        var recordingIcon: ImageView? = null

        init {
            // Only the list type uses the list IDs and the trash background; every other type
            // falls through to the grid IDs.
            if (viewType == ViewType.VIEWTYPE_LIST.value) {
                itemView.setBackgroundResource(R.drawable.bg_filem_trash_listitem)
                thumbnailView =
                    itemView.findViewById<View>(ViewIds.gridlist_listthumbnail) as? ImageView
                titleView = itemView.findViewById<View>(ViewIds.gridlist_listtitle) as? TextView
                fileSizeView =
                    itemView.findViewById<View>(ViewIds.gridlist_listfilesize) as? TextView
                dateView = itemView.findViewById<View>(ViewIds.gridlist_listdate) as? TextView
                favoriteButton =
                    itemView.findViewById<View>(ViewIds.id_gridlist_listfarvorite) as? ImageButton
                moreButton = itemView.findViewById<View>(ViewIds.id_gridlist_more) as? ImageButton
                checkButton = itemView.findViewById<View>(ViewIds.id_check_button) as? ImageView
                dimLayout = itemView.findViewById<View>(ViewIds.id_dimm_layout)
                checkButton?.setImageResource(R.drawable.ic_filem_trash_check_button)
            } else {
                itemView.background = null
                thumbnailView =
                    itemView.findViewById<View>(ViewIds.id_gridlist_gridthumbnail) as? ImageView
                titleView = itemView.findViewById<View>(ViewIds.id_gridlist_gridtitle) as? TextView
                fileSizeView =
                    itemView.findViewById<View>(ViewIds.id_gridlist_gridfilesize) as? TextView
                dateView = itemView.findViewById<View>(ViewIds.id_gridlist_griddate) as? TextView
                // Looked up here too, so the bind hides the grid tile's favourite button.
                favoriteButton =
                    itemView.findViewById<View>(ViewIds.id_gridlist_listfarvorite) as? ImageButton
                // In grid tiles the tappable more button is the bottom view; id_gridlist_more only
                // gets the trash menu icon.
                moreButton =
                    itemView.findViewById<View>(ViewIds.id_gridlist_bottom) as? ImageButton
                (itemView.findViewById<View>(ViewIds.id_gridlist_more) as? ImageView)
                    ?.setImageResource(R.drawable.ic_filem_trashitem_more)
                dimLayout = itemView.findViewById<View>(ViewIds.id_dimm_layout)
                checkButton = itemView.findViewById<View>(ViewIds.id_check_button) as? ImageView
                checkButton?.setImageResource(R.drawable.ic_filem_trash_check_button)
                // Looked up only in grid tiles.
                recordingIcon =
                    itemView.findViewById<View>(ViewIds.id_gridlist_recording) as? ImageView
            }
        }
    }
}
