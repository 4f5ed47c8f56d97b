/*
 * Shows sticker pack rows in either a grid or a list RecyclerView, and picks the mode from the
 * RecyclerView's class when the adapter is attached. Titles, images and availability come from
 * items. In search mode and list mode, however, the row count comes from the shared sticker
 * adapter, so binding skips positions that items does not cover. selectedPosition marks the
 * highlighted row, and a drag moves it through MoveItemTask; drag is off while searching. A row
 * whose title matches the premium set title gets a premium icon and a section click handler.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ActivityUtils
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.callbacks2.SectionClickHandler
import app.callbacks2.ViewType
import app.control.DrawingResources
import app.control.ViewMetrics
import app.sticker.StickerPackClickListener
import app.sticker.StickerProviderHolder
import app.sticker.StickerSelectClickListener
import com.bumptech.glide.Glide
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.GridListRecyclerView
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeRecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class StickerPackAdapter(val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickerItemTouchCallback.OnItemMoveListener {

    /**
     * Row that is highlighted when bound. It starts at 0, and MoveItemTask carries it along with a
     * dragged pack so the highlight follows that pack.
     */
    var selectedPosition: Int = 0
    var searchMode: Boolean = false
    /**
     * Set only in grid mode, to the container of the selected row at its most recent bind; nothing
     * here clears it.
     */
    var selectedView: LinearLayout? = null
    /**
     * Assigned only while it is null, so it keeps the first list-mode container bound at
     * selectedPosition, even after that holder is recycled.
     */
    var fallbackSelectedView: LinearLayout? = null
    /**
     * Grid until onAttachedToRecyclerView replaces it. getItemViewType returns this value for
     * every row, so all rows share one layout.
     */
    var viewType: Int = ViewType.VIEWTYPE_GRID.value

    /**
     * Data that onBindViewHolder reads by position. It sets the row count only in grid mode
     * outside search.
     */
    val items = ArrayList<StickerProvider.StickerLayoutData>()

    var actionListener : StickerActionListener? = null
    var selectionListener : ItemSelectionListener? = null

    interface StickerActionListener {
        fun onAddRequested()
        fun onItemClick(position: Int)
    }

    interface ItemSelectionListener {
        fun onItemSelected(position: Int)
    }

    override fun isDragEnabled(): Boolean {
        return !searchMode
    }

    /**
     * Passes the reorder to the sticker store along with a MoveItemTask. This method itself
     * neither updates the selection nor calls notifyItemMoved; both happen only if that task is
     * invoked.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        ActivityUtils.createStickerItem().reorderStickers(fromPosition, toPosition, MoveItemTask(fromPosition, this, toPosition))
    }

    override fun onItemSwiped(position: Int) { }

    override fun onSwipeAttempted() { }

    class StickerViewHolder : RecyclerView.ViewHolder {
        var iconView: ImageView? = null
        var lockIconView: ImageView? = null
        var containerView: LinearLayout? = null
        var subtitleView: TextView? = null
        var fileCountView: TextView? = null

        /**
         * List layouts fill five views and grid layouts fill three. In grid mode the subtitle and
         * file count stay null, and any other viewType leaves every view null, so the safe calls
         * in binding then do nothing.
         */
        constructor(viewType: Int, itemView: View) : super(itemView) {
            if (viewType == ViewType.VIEWTYPE_LIST.value) {
                iconView = itemView.findViewById<View>(R.id.id_sticker_list_item) as? ImageView
                containerView = itemView.findViewById<View>(R.id.id_sticker_list_item_view) as? LinearLayout
                subtitleView = itemView.findViewById<View>(R.id.id_sticker_subtitle) as? TextView
                fileCountView = itemView.findViewById<View>(R.id.id_sticker_file_count) as? TextView
                lockIconView = itemView.findViewById<View>(R.id.id_check_button_lock) as? ImageView
            }
            else if (viewType == ViewType.VIEWTYPE_GRID.value) {
                iconView = itemView.findViewById<View>(R.id.id_sticker_item) as? ImageView
                containerView = itemView.findViewById<View>(R.id.id_sticker_item_view) as? LinearLayout
                lockIconView = itemView.findViewById<View>(R.id.id_check_button_lock) as? ImageView
            }
        }
    }

    /**
     * Appends one item and redraws every row instead of notifying a single insertion.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun addItem(setItem: StickerProvider.StickerLayoutData) {
        this.items.add(setItem)
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun clearItems() {
        this.items.clear()
        this.searchMode = false

        notifyDataSetChanged()
    }

    /**
     * Search mode counts every sticker and list mode counts pack keys; only grid mode counts
     * items. For example, a list with 5 pack keys and 3 items shows 5 rows, and rows 3 and 4 are
     * left unbound.
     */
    override fun getItemCount(): Int {
        return when {
            searchMode ->StickerProviderHolder().stickerAdapter.stickerCount
            viewType == ViewType.VIEWTYPE_LIST.value -> StickerProviderHolder().stickerAdapter.packKeys.size
            else -> items.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        return viewType
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Any RecyclerView that is not a GridListRecyclerView must be a SwipeRecyclerView, or this
        // cast throws.
        viewType = when (recyclerView) {
            is GridListRecyclerView -> ViewType.VIEWTYPE_GRID
            else -> {
                recyclerView as SwipeRecyclerView
                ViewType.VIEWTYPE_LIST
            }
        }.value
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as? StickerViewHolder ?: return
        // Positions that the count allows but items lacks keep whatever the recycled holder last
        // showed.
        if (items.size <= position) { return }

        val setItem = items[position]

        // The premium row takes this branch only, so none of the lock, dimming, selection or
        // select-listener handling below applies to it.
        val isEditTitle = (setItem.stickerTitle == ActivityUtils.createStickerItem().premiumSetTitle)
        if (isEditTitle) {
            viewHolder.subtitleView?.text = setItem.stickerTitle
            viewHolder.iconView?.let {
                Glide.with(context)
                    .load(R.drawable.ic_prod_premium)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(it) }
            viewHolder.containerView?.setOnClickListener(SectionClickHandler(position, 1, this, viewHolder))
        } else {
            viewHolder.lockIconView?.visibility = View.GONE
            // The file count exists only in list rows. It is hidden while searching and otherwise
            // shows indexOfPack for the pack key at this position.
            if (viewType != ViewType.VIEWTYPE_GRID.value) {
                if (searchMode) {
                    viewHolder.fileCountView?.visibility = View.GONE
                }
                else {
                    val packKey = StickerProviderHolder().stickerAdapter.packKeys[position]
                    val cnt = StickerProviderHolder().stickerAdapter.indexOfPack(packKey)
                    viewHolder.fileCountView?.visibility = View.VISIBLE
                    viewHolder.fileCountView?.text = cnt.toString()
                }
            }
            viewHolder.subtitleView?.text = setItem.stickerTitle

            // Bitmap
            DrawingResources.loadBitmapIntoView(context, setItem.image, viewHolder.iconView)

            // Clears the list background outside search before the selection check, so a recycled
            // holder does not keep an old highlight.
            if (!searchMode && viewType == ViewType.VIEWTYPE_LIST.value) {
                viewHolder.containerView?.setBackgroundResource(R.color.colorTransparent)
            }

            // Selected Color
            if(selectedPosition == position) {
                // In grid mode the selected row gets the recent-select background. In list mode
                // only isSelected marks it, and only while searching.
                if (viewType == ViewType.VIEWTYPE_GRID.value) {
                    viewHolder.containerView?.setBackgroundResource(R.drawable.drawable_sticker_recent_select)
                    selectedView = viewHolder.containerView
                }
                else {
                    if (fallbackSelectedView == null) fallbackSelectedView = viewHolder.containerView
                    if (searchMode) viewHolder.containerView?.isSelected = true
                }
                viewHolder.containerView?.setOnClickListener(StickerPackClickListener(this, viewHolder, position))
            }
            else {
                // Unselected rows drop isSelected everywhere. Outside search they also become
                // transparent.
                viewHolder.containerView?.isSelected = false
                if (!searchMode) {
                    viewHolder.containerView?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparent))
                }
            }

            // Unavailable stickers are dimmed with a non-clickable icon; available ones get their
            // alpha back so a recycled holder does not stay dimmed. The icon stays non-clickable,
            // so a tap on it reaches the row's click listener.
            if(!setItem.isAvailable && !setItem.hasCopyright) {
                viewHolder.iconView?.alpha = 0.3f
                viewHolder.iconView?.isClickable = false
            }
            else {
                viewHolder.iconView?.alpha = 1f
            }

            // Every non-premium row ends with this select listener, which replaces any listener
            // set above.
            viewHolder.containerView?.setOnClickListener(StickerSelectClickListener(this, viewHolder, position, holder))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val myLayoutInflater: LayoutInflater
        val rowView: View
        // List mode inflates the compact or regular file-list layout depending on ViewMetrics;
        // every other view type uses the recent-sticker grid layout.
        if(viewType == ViewType.VIEWTYPE_LIST.value) {
            if(ViewMetrics.isCompactLayout()) {
                myLayoutInflater = LayoutInflater.from(parent.context)
                rowView = myLayoutInflater.inflate(R.layout.sticker_file_list_compact_layout, parent, false)
            }
            else {
                myLayoutInflater = LayoutInflater.from(parent.context)
                rowView = myLayoutInflater.inflate(R.layout.sticker_file_list_layout, parent, false)
            }
        }
        else {
            myLayoutInflater = LayoutInflater.from(parent.context)
            rowView = myLayoutInflater.inflate(R.layout.recent_sticker_layout, parent, false)
        }
        return StickerViewHolder(viewType, rowView)
    }
}
