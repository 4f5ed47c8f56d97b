/*
 * Backs a RecyclerView that shows either a grid of sticker cells or a short list of sticker-pack
 * promotions, depending on viewType. In grid mode each entry of items is one cell, and the cell
 * whose stickerIndex is -1 is drawn as an add button. Each item's isSelected holds its selection;
 * setItemChecked, setAllChecked and sortItems change it and then notify the view. Edit mode and
 * moving mode only change how cells are dimmed and checked at bind time. List mode reads products
 * from StoreLauncher.categoryMap["StickerPack"] both when counting and when binding.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import app.callbacks2.ViewType
import app.click.ClickDispatcher
import app.control.DrawingResources
import app.control.ViewMetrics
import app.purchase.store.StoreLauncher
import app.sticker.StickerItemClickListener
import app.sticker.StickerItemLongClickListener
import app.sticker.StickerProviderHolder

import androidx.activity.ActivityUtils
import com.bumptech.glide.Glide
import com.belvirix.flexcilnote.edu.R
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import billing.SharedListHolder
import util.ListUtils
import kotlin.math.min

class StickerAdapter(val context: Context) :
    RecyclerView.Adapter<StickerAdapter.StickerViewHolder>(),
    StickerItemTouchCallback.OnItemMoveListener {
    /**
     * onBindViewHolder reads this flag. Assigning it directly does not rebind any rows, so visible
     * cells keep their old look until the next notify.
     */
    @JvmField
    var isEditMode: Boolean = false

    /** The edit flag alone, without the refresh that setEditMode does. */
    var editMode: Boolean
        get() = isEditMode
        /**
         * The JVM name keeps this setter from clashing with the setEditMode(Boolean) function
         * below.
         */
        @JvmName("assignEditMode") set(value) {
            isEditMode = value
        }

    /** Positions of the checked stickers. */
    val selectedIds: ArrayList<Int>
        /**
         * The JVM name avoids a clash with the getSelectedIds() function.
         */
        @JvmName("selectedIdsValue") get() = getSelectedIds()
    /**
     * While this is true, onBindViewHolder dims every cell not flagged attachSticker (outside edit
     * mode). commitChanges and reset set it back to false.
     */
    var isMoving: Boolean = false
    /**
     * Grid-mode data in display order. List mode ignores it and counts store products instead.
     */
    val items: ArrayList<StickerProvider.StickerLayoutData> = ArrayList()
    /**
     * Besides raising the promotion cap, this gates the onFolderChanged call in commitChanges.
     */
    var isPro: Boolean = false
    /**
     * When false, setItemChecked ignores calls made with checkable set to true.
     */
    var isSelectable: Boolean = false
    /**
     * Changing this alone does not notify the view, so a refresh must follow.
     */
    var viewType: ViewType = ViewType.VIEWTYPE_GRID
    var listener: StickerAdapterListener? = null

    interface StickerAdapterListener {
        fun onStickerSelected(item: StickerProvider.StickerLayoutData)
        fun onDragStarted(view: View, original: Bitmap)
        fun onDragFinished()
        fun onSelectionChanged()
        fun onUpdateRequested()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun addItem(addItem: StickerProvider.StickerLayoutData) {
        items.add(addItem)
        notifyDataSetChanged()
    }

    /**
     * Collects the stickerIndex of every selected item that has an image, in list order. For
     * example, items 5 (selected), 7, and 8 (selected, image null) give [5].
     */
    fun getSelectedIds(): ArrayList<Int> {
        val ids = ArrayList<Int>()
        items.forEach { item ->
            if (item.isSelected && item.image != null) {
                ids.add(item.stickerIndex)
            }
        }
        return ids
    }

    override fun getItemCount(): Int {
        return if (viewType == ViewType.VIEWTYPE_LIST) {
            // The promotion list shows at most 4 sticker packs when isPro is set, otherwise 2
            val products = StoreLauncher.categoryMap["StickerPack"]
            // For example, 3 products without isPro gives min(3, 2) = 2, and a missing
            // "StickerPack" key gives 0.
            min(products?.size ?: 0, if (isPro) 4 else 2)
        } else {
            items.size
        }
    }

    /**
     * The integer returned here reaches onCreateViewHolder, which picks the layout from it.
     */
    override fun getItemViewType(position: Int): Int = viewType.value

    override fun isDragEnabled(): Boolean = false

    override fun onSwipeAttempted() {}

    // Dragging is off for this grid (isDragEnabled is false), so no move or swipe reaches it.
    override fun onItemMove(fromPosition: Int, toPosition: Int) {}

    override fun onItemSwiped(position: Int) {}

    @SuppressLint("NotifyDataSetChanged")
    fun sortItems(selectedIndex: Int) {
        val selectedItems = ArrayList<StickerProvider.StickerLayoutData>()
        val beforeUnselectedItems = ArrayList<StickerProvider.StickerLayoutData>()
        val afterUnselectedItems = ArrayList<StickerProvider.StickerLayoutData>()
        items.forEachIndexed { i, item ->
            if (item.isSelected) {
                selectedItems.add(item)
            } else if (i < selectedIndex) {
                beforeUnselectedItems.add(item)
            } else {
                afterUnselectedItems.add(item)
            }
        }
        items.clear()
        beforeUnselectedItems.forEach { items.add(it) }
        selectedItems.forEach { items.add(it) }
        afterUnselectedItems.forEach { items.add(it) }
        // Hands the same reordered list instance to the adapter obtained from
        // StickerProviderHolder.
        StickerProviderHolder().getStickerAdapter().setStickerList(items)
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun commitChanges() {
        isMoving = false
        // Every attachSticker item has its flag cleared. onFolderChanged receives its pack and
        // sticker keys only when the layout is not compact and isPro is true.
        items.forEach { item ->
            if (item.attachSticker) {
                if (!ViewMetrics.isCompactLayout() && isPro) {
                    if (item.isAddUser) {
                        val list = SharedListHolder.list
                    }
                    ActivityUtils.createStickerItem().onFolderChanged(item.stickerPackKey, item.sticker?.key)
                }
                item.attachSticker = false
            }
        }
        ActivityUtils.createStickerItem().pendingLoad = false
        // Rebinding every row removes the moving-mode dimming now that isMoving is false.
        notifyItemRangeChanged(0, itemCount)
    }

    override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
        val context = context
        if (viewType == ViewType.VIEWTYPE_LIST) {
            val products = StoreLauncher.categoryMap["StickerPack"]
            products?.let {
                // position stays below products.size because getItemCount caps the count there.
                // The binding expects prodBackgroundList to have at least one entry.
                val item = products[position]
                val itemObject = item.prodBackgroundList[0]
                // Only a String first entry is loaded, and only then is the promote button's click
                // wired.
                if (itemObject is String) {
                    holder.promoteImage?.let {
                        Glide.with(context)
                            .load(itemObject)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .apply(RequestOptions().transform(CenterCrop()))
                            .skipMemoryCache(true)
                            .into(it)
                    }
                    holder.promoteButton?.setOnClickListener(ClickDispatcher(27, this))
                }
            }
        } else {
            // getOrNull turns an out-of-range position into false, whereas items[position] below
            // indexes directly.
            val selected = ListUtils.getOrNull(position, items)?.isSelected ?: false
            holder?.let { holder ->
                val item = items[position]
                // The "add sticker" cell is marked by index -1
                val isAddItem = item.stickerIndex == -1
                if (item.isAddUser) {
                    val list = SharedListHolder.list
                }
                // The lock icon is hidden for every grid cell.
                holder.lockButton?.let { button ->
                    button.setVisibility(View.GONE)
                }
                val gridImage = holder.gridImage
                if (!isAddItem) {
                    // A real sticker is drawn from its bitmap. When image is null, nothing is
                    // loaded into the view.
                    item.image?.let {
                        DrawingResources.loadBitmapIntoView(context, it, gridImage)
                    }
                } else {
                    val list = SharedListHolder.list
                    gridImage?.let { imageView ->
                        Glide.with(context)
                            .load(R.drawable.ic_sticker_item_add)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(imageView)
                    }
                }

                // There are three looks. Edit mode shows the dim layer and check on every cell but
                // the add cell. Moving mode dims only cells not being attached. Otherwise both are
                // hidden. Each branch also sets the selected state, so reused views don't keep an
                // old one.
                if (isEditMode && !isAddItem) {
                    holder.dimLayer?.setVisibility(View.VISIBLE)
                    holder.checkButton?.setVisibility(View.VISIBLE)
                    holder.dimLayer?.setSelected(selected)
                    holder.checkButton?.setSelected(selected)
                } else if (isMoving) {
                    if (item.attachSticker) {
                        holder.dimLayer?.setVisibility(View.GONE)
                        holder.checkButton?.setVisibility(View.GONE)
                        holder.dimLayer?.setSelected(selected)
                        holder.checkButton?.setSelected(selected)
                    } else {
                        holder.dimLayer?.setVisibility(View.VISIBLE)
                        holder.checkButton?.setVisibility(View.GONE)
                        holder.dimLayer?.setSelected(selected)
                        holder.checkButton?.setSelected(selected)
                    }
                } else {
                    holder.dimLayer?.setVisibility(View.GONE)
                    holder.checkButton?.setVisibility(View.GONE)
                    holder.dimLayer?.setSelected(selected)
                    holder.checkButton?.setSelected(selected)
                }
                // Both listeners are rebuilt on each bind, so they carry the current item and
                // position.
                holder.gridImage?.setOnClickListener(StickerItemClickListener(isAddItem, this, item, position))
                holder.gridImage?.setOnLongClickListener(StickerItemLongClickListener(this, item, position))
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun reset(selectable: Boolean) {
        isMoving = false
        isSelectable = selectable
        items.clear()
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setEditMode(editMode: Boolean) {
        isEditMode = editMode
        if (editMode) {
            commitChanges()
        } else {
            notifyItemRangeChanged(0, itemCount)
        }
    }

    /**
     * If position is out of range, no item changes, but the listener is still told and that
     * position is still notified.
     */
    fun setItemChecked(position: Int, checked: Boolean, checkable: Boolean) {
        if (checkable && !isSelectable) {
            return
        }
        ListUtils.getOrNull(position, items)?.isSelected = checked
        listener?.onSelectionChanged()
        notifyItemChanged(position)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setAllChecked(checked: Boolean) {
        items.forEach { item ->
            if (item.stickerIndex != -1) {
                item.isSelected = checked
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Any view type other than the list value gets the grid layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {
        val inflater: LayoutInflater
        val layoutId: Int
        if (viewType == ViewType.VIEWTYPE_LIST.value) {
            inflater = LayoutInflater.from(parent.getContext())
            layoutId = R.layout.sticker_premium_promote_list
        } else {
            inflater = LayoutInflater.from(parent.getContext())
            layoutId = R.layout.grid_sticker_layout
        }
        return StickerViewHolder(viewType, inflater.inflate(layoutId, parent, false))
    }

    /**
     * Only the fields of the inflated layout are filled and the rest stay null, which is why
     * binding reaches them through ?.
     */
    class StickerViewHolder(viewType: Int, itemView: View) : RecyclerView.ViewHolder(itemView) {
        var checkButton: ImageView? = null
        var dimLayer: RelativeLayout? = null
        var gridImage: ImageView? = null
        var lockButton: ImageView? = null
        var promoteButton: ImageView? = null
        var promoteImage: ImageView? = null

        init {
            if (viewType == ViewType.VIEWTYPE_GRID.value) {
                gridImage = itemView.findViewById<View>(R.id.id_grid_sticker_item) as? ImageView
                itemView.findViewById<View>(R.id.id_addsticker_left_btn) as? ImageButton
                dimLayer = itemView.findViewById<View>(R.id.id_dimm_layout) as? RelativeLayout
                checkButton = itemView.findViewById<View>(R.id.id_check_button) as? ImageView
                lockButton = itemView.findViewById<View>(R.id.id_check_button_lock) as? ImageView
            } else {
                itemView.findViewById<RelativeLayout>(R.id.id_sticker_premium_promote_item)
                promoteImage = itemView.findViewById<ImageView>(R.id.id_sticker_premium_promote_image)
                promoteButton = itemView.findViewById<ImageView>(R.id.id_sticker_premium_promote_btn)
            }
        }
    }
}
