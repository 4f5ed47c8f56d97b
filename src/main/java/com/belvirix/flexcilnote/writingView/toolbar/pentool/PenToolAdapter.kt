/*
 * Feeds a grid of pen-toolbar cells from the tool item config, where each entry pairs a tool mode
 * as its stable id with the same mode as its value, plus one trailing cell when some tools are
 * gone from the bar. loadItems builds the list, getItemCount adds the trailing cell, and
 * onBindViewHolder hands each cell to bindItem. bindItem picks icon, visibility, selection and red
 * dot from PenManager and ConfigManager state. Binding also records the selected button, the shape
 * button and the trailing cell's container, which refreshShapeButton and loadItems read later. A
 * holder's onItemClick goes through onToolClick to the FloatingToolCallbacks listener, which must
 * be set for those clicks to do anything.
 */
package com.belvirix.flexcilnote.writingView.toolbar.pentool

import androidx.activity.result.InflateHashHelpers
import androidx.appcompat.app.u_2
import androidx.recyclerview.widget.GridLayoutManager
import app.control.DrawingResources
import app.control.ViewMetrics
import app.callbacks2.SectionClickHandler
import app.drawing.model.ToolMode
import app.pdf.settings.AppSettings
import app.settings.ConfigManager
import app.ui.actions.FloatingToolCallbacks
import listeners.IndexedClickListener
import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.reddot.RedDotLayout
import kc.BaseDocTabAdapter
import writing.pen.PenManager

/**
 * floating picks the floating-toolbar cell layout, and the context is kept for resources.
 */
class PenToolAdapter(
    @SuppressLint("StaticFieldLeak") val context: Context,
    layoutManager: GridLayoutManager,
    val floating: Boolean
) : BaseDocTabAdapter<kotlin.Pair<Long, Int>, BaseDocTabAdapter.ItemViewHolder>() {
    /**
     * Passed to every PenToolViewHolder's base constructor.
     */
    val selectable: Boolean = true

    /**
     * Applied to each cell's root view on every bind, so a change shows only after the cells are
     * rebound.
     */
    var rotation: Float = 0.0f

    /**
     * NONE lets the gone-item config decide whether the trailing cell shows; VISIBLE and GONE
     * override it in hasExtraItem.
     */
    var toolButtonVisibility = ToolButtonListView.MoreButtonMode.NONE
    var listener: FloatingToolCallbacks? = null

    /**
     * Set by bindItem to the button of a cell whose tool mode PenManager reports active; it is not
     * cleared when another cell binds, so it holds the last such button bound.
     */
    var selectedButton: ToolButtonView? = null
    /**
     * Set only when a shape cell binds while PenManager is in shape mode, even in gesture mode
     * where that cell is hidden; refreshShapeButton reads it.
     */
    var shapeButton: ToolButtonView? = null
    /**
     * Dot container of the last trailing cell bound; loadItems hides it once no items are gone.
     */
    var extraItemContainer: RelativeLayout? = null

    init {
        if (floating) context.resources.getDimension(R.dimen.floatingtoolbar_penbtn_size) else context.resources.getDimension(
            R.dimen.toolbar_penbtn_size
        )
        context.resources.getDimension(R.dimen.pencollection_margin_horz)

        val markerHalfWidth = ViewMetrics.markerHalfWidth
        // The list is filled here, before the adapter is first attached.
        loadItems()
    }

    inner class PenToolViewHolder(itemView: View) :
        BaseDocTabAdapter.ItemViewHolder(
            itemView,
            R.id.id_tool_itemview,
            selectable
        ) {
        /**
         * Each view is found by id and cast safely, so a layout without it leaves the field null
         * and the bind steps on it are skipped.
         */
        val lockIcon: ImageView? = itemView.findViewById<View>(R.id.id_toolbar_item_lock) as? ImageView
        val dotContainer: RelativeLayout? = itemView.findViewById<View>(R.id.id_toobar_item_dot_container) as? RelativeLayout
        val itemContainer: RelativeLayout? = itemView.findViewById<View>(R.id.id_toobar_item_container) as? RelativeLayout
        val redDot: RedDotLayout? = itemView.findViewById(R.id.reddot_pentoolbar)
        val toolButton: ToolButtonView? = itemView.findViewById<View>(R.id.id_toolbar_item) as? ToolButtonView
        val dotView: RedDotLayout? = itemView.findViewById(R.id.pentoolbar_dot)

        /**
         * Uses the button's toolModeIndex, not the adapter position; a null index does nothing.
         */
        override fun onItemClick(view: View) {
            val id = this.toolButton?.toolModeIndex ?: null
            if (id != null) {
                onToolClick(id, view)
            }
        }

        /**
         * Reports every long click as handled without acting on it.
         */
        override fun onItemLongClick(view: View): Boolean {
            return true
        }
    }

    /**
     * Ids are the tool modes stored as each pair's first element; a position past the list, the
     * trailing cell, gets 999, the same marker bindItem uses.
     */
    override fun getItemId(i: Int): Long {
        return if (mItemList.size > i) (mItemList.get(i) as kotlin.Pair<kotlin.Long, kotlin.Int>).first
            .toLong() else 999L
    }

    /**
     * The trailing cell is added only when the config has gone items and hasExtraItem agrees, so
     * GONE drops it and VISIBLE still needs at least one gone item. For example, 5 visible tools
     * and 2 gone ones in NONE mode give 6 cells, and position 5 binds as the trailing cell.
     */
    override fun getItemCount(): Int {
        return if (ConfigManager.toolItemConfig.getFilteredGoneToolItems()
                .size > 0 && hasExtraItem()
        ) mItemList.size + 1 else mItemList.size
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseDocTabAdapter.ItemViewHolder {
        // The floating flag picks the layout; the inflated view is asserted non-null.
        val view = InflateHashHelpers.inflate(
            parent, if (floating) R.layout.floating_toolbar_griditem_large else R.layout.toolbar_griditem_large, parent, false
        )
        return PenToolViewHolder(view!!)
    }

    override fun onBindViewHolder(holder: BaseDocTabAdapter.ItemViewHolder, position: Int) {
        // Every holder comes from onCreateViewHolder, so it is always a PenToolViewHolder.
        bindItem(position, holder as PenToolViewHolder)
    }

    /** Forces the extra "more" cell on or off, or (NONE) leaves it to the config, and rebinds. */
    fun changeToolbarView(mode: ToolButtonListView.MoreButtonMode) {
        // notifyDataSetChanged makes the grid recount cells, since getItemCount reads this mode.
        toolButtonVisibility = mode
        notifyDataSetChanged()
    }

    fun setToolbarListener(toolbarListener: FloatingToolCallbacks?) {
        listener = toolbarListener
    }

    /**
     * Shared by getItemCount and bindItem; NONE falls back to whether any tool items are gone.
     */
    fun hasExtraItem(): Boolean {
        return when (this@PenToolAdapter.toolButtonVisibility) {
            ToolButtonListView.MoreButtonMode.VISIBLE -> true
            ToolButtonListView.MoreButtonMode.GONE -> false
            ToolButtonListView.MoreButtonMode.NONE -> ConfigManager.toolItemConfig.getFilteredGoneToolItems()
                .size > 0
        }
    }

    fun bindItem(i: Int, holder: PenToolViewHolder) {
        // The base bind runs first, then the cell's rotation is set to the adapter's rotation.
        super.onBindViewHolder(holder, i)
        val context: View = holder.itemView
        context.setRotation(this.rotation)

        // A position past the list has no pair and becomes 999, the trailing cell; the mode is
        // read as a Number and then converted with toInt.
        val pair = itemList.getOrNull(i) as kotlin.Pair<*, *>?
        val toolMode = if (pair != null) (pair.second as kotlin.Number).toInt() else 999

        // 999 marks the extra item that follows the tool list
        if (toolMode == 999) {
            // The trailing cell never shows the tool container, only its dot container, and that
            // only while hasExtraItem is true.
            if (hasExtraItem()) {
                holder.itemContainer?.visibility = View.GONE
                holder.dotContainer?.visibility = View.VISIBLE
            } else {
                holder.itemContainer?.visibility = View.GONE
                holder.dotContainer?.visibility = View.GONE
            }
            this.extraItemContainer = holder.dotContainer
        } else {
            // Tool cells hide the dot container; their item container is set per mode below, and a
            // mode matching no branch keeps the visibility the view already had.
            holder.dotContainer?.visibility = View.GONE
            // check item drawable
            if (toolMode == ToolMode.toolMode_eraser.value) {
                // In gesture mode the eraser cell's content is hidden, but the cell keeps its slot
                // in the grid.
                if (ConfigManager.isGestureMode) {
                    holder.itemContainer?.visibility = View.GONE
                } else {
                    holder.itemContainer?.visibility = View.VISIBLE
                    holder.toolButton?.setImageResource(R.drawable.ic_toolbar_eraser)
                    if (PenManager.isEraserMode()) {
                        holder.toolButton?.isSelected = true
                        this.selectedButton = holder.toolButton
                    }
                }
            } else if (toolMode == ToolMode.toolMode_shape.value) {
                if (ConfigManager.isGestureMode) {
                    holder.itemContainer?.visibility = View.GONE
                } else {
                    holder.itemContainer?.visibility = View.VISIBLE
                    // check item drawable
                    val shapeIcon = DrawingResources.penBallpenMaskDrawableBitmap
                    val player = holder.toolButton
                    // The shape icon is drawn selected if the button is already selected or
                    // PenManager is in shape mode; an unselected button outside shape mode gives
                    // false.
                    val state = if ((player == null || !player.isSelected) && !PenManager.isShapeMode()) false else true
                    DrawingResources.updateShapeIcon(player, state, false)
                }
                if (PenManager.isShapeMode()) {
                    this.shapeButton = holder.toolButton
                }
            } else if (toolMode == ToolMode.toolMode_addTextbox.value) {
                val id = holder.itemContainer
                id?.visibility = View.VISIBLE
                holder.toolButton?.setImageResource(R.drawable.ic_floatingtb_text)
                if (PenManager.isTextBoxMode()) {
                    holder.toolButton?.isSelected = true
                    this.selectedButton = holder.toolButton
                }
            } else if (toolMode == ToolMode.toolMode_addImage.value) {
                holder.itemContainer?.visibility = View.VISIBLE
                holder.toolButton?.setImageResource(R.drawable.ic_floatingtb_image)
                if (PenManager.isAddImageMode()) {
                    holder.toolButton?.isSelected = true
                    this.selectedButton = holder.toolButton
                }
            } else if (toolMode == ToolMode.toolMode_laso.value) {
                holder.itemContainer?.visibility = View.VISIBLE
                holder.toolButton?.setImageResource(R.drawable.ic_pentoolbar_lasso)
                if (PenManager.isLasoMode()) {
                    holder.toolButton?.isSelected = true
                    this.selectedButton = holder.toolButton
                }
            } else if (toolMode == ToolMode.toolMode_laser.value) {
                holder.itemContainer?.visibility = View.VISIBLE
                holder.toolButton?.setImageResource(R.drawable.ic_selector_laserpointer)
                if (PenManager.isLaserMode()) {
                    holder.toolButton?.isSelected = true
                    this.selectedButton = holder.toolButton
                }
            } else if (toolMode == ToolMode.toolMode_sticker.value) {
                holder.itemContainer?.visibility = View.VISIBLE
                holder.toolButton?.setImageResource(R.drawable.ic_selector_stickerpack)
                if (PenManager.isStickerMode()) {
                    holder.toolButton?.isSelected = true
                    this.selectedButton = holder.toolButton
                }
            } else if (toolMode == ToolMode.toolMode_addStickynote.value) {
                holder.itemContainer?.visibility = View.VISIBLE
                holder.toolButton?.setImageResource(R.drawable.ic_selector_stickynote)
                // u_2.g decides whether the sticky note cell shows its lock icon.
                if (u_2.g) {
                    val view = holder.lockIcon
                    view?.visibility = View.VISIBLE
                } else {
                    val view = holder.lockIcon
                    view?.visibility = View.GONE
                }
                if (PenManager.isStickyNoteMode()) {
                    holder.toolButton?.isSelected = true
                    this.selectedButton = holder.toolButton
                }
            }
        }

        // Both listeners are attached on every bind, for tool cells and the trailing cell alike,
        // so a reused view takes the current position's handlers.
        holder.dotContainer?.setOnClickListener(IndexedClickListener(this, 8, holder))

        holder.itemView.setOnClickListener(SectionClickHandler(this, toolMode, holder))

        // Only the eraser cell and the trailing cell can show a red dot; every other cell resets
        // its dot.
        if (toolMode == ToolMode.toolMode_eraser.value) {
            holder.redDot?.bindRedDot("reddot_pentoolbar_erase")
        } else if (toolMode == 999) {
            // The trailing cell shows its dot only when the eraser is among the gone items and the
            // eraser red dot is not yet marked done; otherwise its dot is reset.
            val goneItems = ConfigManager.toolItemConfig.getFilteredGoneToolItems()
            var showEraserDot = false
            var index = 0
            while (index < (goneItems as ArrayList<Number>).size) {
                val toolItem = goneItems[index]
                if (toolItem.toInt() == ToolMode.toolMode_eraser.value) {
                    if (!AppSettings.redDotState.isPenToolbarEraseRedDotDone()) {
                        showEraserDot = true
                    }
                }

                index++
            }
            if (showEraserDot) holder.dotView?.bindRedDot("pentoolbar_dot") else holder.dotView?.reset()
        } else {
            holder.redDot?.reset()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun loadItems() {
        // The list is rebuilt from scratch, so each call drops earlier items; each pair stores the
        // tool mode both as the Long id and as the Int value.
        mItemList = ArrayList<kotlin.Pair<kotlin.Long, kotlin.Int>>()
        val toolItemConfig = ConfigManager.toolItemConfig

        val visibleToolItems: List<Int> = toolItemConfig.getVisibleToolItems()
        for (i in 0 until visibleToolItems.size) {
            mItemList.add(Pair(visibleToolItems[i].toLong(), visibleToolItems[i]))
        }

        // The extra item is hidden once no tool items are gone.
        // This uses the container saved by the last bind, which is null before any bind.
        if (toolItemConfig.getFilteredGoneToolItems()
                .size == 0 && extraItemContainer?.visibility == View.VISIBLE
        ) extraItemContainer?.visibility = View.GONE
    }

    /**
     * Each listed tool mode maps to one listener callback; an unlisted mode or a null listener
     * does nothing.
     */
    fun onToolClick(toolMode: Int, view: View) {
        if (toolMode == ToolMode.toolMode_eraser.value) {
            listener?.hideView(view)
        } else if (toolMode == ToolMode.toolMode_shape.value) {
            listener?.attachToolView(view)
        } else if (toolMode == ToolMode.toolMode_addTextbox.value) {
            listener?.dismissPanel()
        } else if (toolMode == ToolMode.toolMode_addImage.value) {
            listener?.showView(view)
        } else if (toolMode == ToolMode.toolMode_laso.value) {
            listener?.removeView(view)
        } else if (toolMode == ToolMode.toolMode_laser.value) {
            listener?.highlightView(view)
        } else if (toolMode == ToolMode.toolMode_sticker.value) {
            listener?.resetView(view)
        } else if (toolMode == ToolMode.toolMode_addStickynote.value) {
            listener?.onPanelOpened()
        }
    }

    fun refreshShapeButton() {
        val shapeIcon = DrawingResources.penBallpenMaskDrawableBitmap
        // Redraws the shape icon from the stored shape button's current selection; with no stored
        // button, isSelected is false.
        val isSelected = shapeButton?.isSelected == true
        DrawingResources.updateShapeIcon(shapeButton, isSelected, false)
    }
}
