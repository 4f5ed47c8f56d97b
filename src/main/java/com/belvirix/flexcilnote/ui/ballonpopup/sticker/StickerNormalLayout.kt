/*
 * Shows a sticker popup panel with two recyclers: one lists sticker packs, and the other shows the
 * stickers of the chosen pack, or all stickers in grid mode. From there the user can select,
 * delete, reorder by dragging and add stickers. onFinishInflate wires everything once: it builds
 * both adapters, attaches selection, auto-scroll and item-touch handling to the sticker recycler,
 * looks up the buttons and loads the packs. The private editMode flag is copied into
 * normalItemAdapter.editMode by updateSettingContainer and decides whether the setting bar shows.
 * Every exit from edit mode, whether by drop, Done, pack click or view switch, goes through
 * exitEditMode. Drags begin in startStickerDrag, are tracked by onDragEvent and resolved to an
 * index and side by findDropTarget, and end in sortItems.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.AttributeSet
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper

import app.callbacks2.ViewType
import app.control.DrawingResources
import app.control.ViewMetrics
import app.documents.SelectionManager
import app.mainui.ViewClickDispatcher
import app.popup3.AudioOptionsView
import app.sticker.DelayedViewTask
import app.sticker.StickerAutoScrollListener
import app.sticker.StickerDragShadowBuilder
import app.sticker.StickerLayoutClickListener
import app.sticker.StickerLayoutUpdater
import app.sticker.StickerProviderHolder

import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.GridRecyclerView

import kotlin.math.max
import kotlin.math.min

/**
 * Implements AudioOptionsView, whose onPopupClosed here only refreshes the shared provider
 * adapter.
 */
class StickerNormalLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs),
    AudioOptionsView {

    /**
     * These view references stay null until onFinishInflate looks them up. Every use goes through
     * a safe call, so a layout without a given id just skips that step.
     */
    var stickersCheckbox: LinearLayout? = null
    var stickersSettingCheckbox: ImageButton? = null
    var stickersSettingText: TextView? = null
    var stickersDoneButton: Button? = null
    var stickersDeleteButton: ImageButton? = null
    var stickerSettingContainer: LinearLayout? = null
    var editLayoutListener: StickerEditLayoutListener? = null
    var recentItemView: LinearLayout? = null
    /**
     * Takes the updateFlag delivered by addStickerAt in openStickerPicker, and enterSelectionMode
     * clears it back to false.
     */
    var isItemSelected = false
    var recentItemViewContainer: RelativeLayout? = null
    var stickerAddButton: ImageButton? = null
    var recentEmptyText: TextView? = null

    /**
     * Notifies the listener before clearing state. It unchecks every item, resets the select-all
     * icon and text, then hides the setting bar through updateSettingContainer. onEditFinished
     * fires even when editMode was already false.
     */
    fun exitEditMode() {
        editLayoutListener?.onEditFinished()
        editMode = false
        normalItemAdapter?.editMode = false
        normalItemAdapter?.setAllChecked(false)
        stickersSettingCheckbox?.setImageDrawable(DrawingResources.getCheckEmptyDrawable())
        stickersSettingText?.setText(R.string.nav_page_selectall)
        updateSettingContainer()
    }

    /**
     * recentStickersRecycler holds the packs from recentItemAdapter, and stickersResultRecycler
     * holds the stickers from normalItemAdapter.
     */
    var recentStickersRecycler: GridRecyclerView? = null
    var stickersResultRecycler: GridRecyclerView? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        StickerProviderHolder().getStickerAdapter().release()

        // Both adapters must exist before the selection manager, the auto-scroll listener and the
        // touch helper below, because each of them captures normalItemAdapter.
        recentItemAdapter = StickerPackAdapter(context)
        normalItemAdapter = StickerAdapter(context)

        recentStickersRecycler = findViewById(R.id.rv_recent_stickers_item)
        stickersResultRecycler = findViewById(R.id.id_stickers_result_recycler)
        // Starts with a single span. onAddRequested later calls updateSpanCount on this recycler.
        layoutManager = GridLayoutManager(context, 1)
        stickersResultRecycler?.layoutManager = layoutManager
        stickersResultRecycler?.gridItemWidth = 92f

        selectionHelper = SelectionManager(object : SelectionManager.SelectionCallback {
            // Checks each index from start to end inclusive without per-item refresh (third
            // argument false), then sends one range notification. For example, start 2 and end 5
            // refreshes 4 rows.
            override fun setSelectionRange(start: Int, end: Int, select: Boolean) {
                normalItemAdapter?.let { adapter ->
                    for (i in start..end) adapter.setItemChecked(
                        i,
                        select,
                        false
                    )
                    adapter.notifyItemRangeChanged(start, end - start + 1)
                }
            }

            // Returns null when no adapter exists, otherwise the adapter's current selected ids.
            override fun getSelection(): List<Int>? =
                normalItemAdapter?.selectedIds
        }).apply { mode = SelectionManager.SelectionMode.FirstItemDependent }

        // The !! relies on normalItemAdapter having been assigned a few lines above. The
        // listener's callback is the selection manager, so selectionHelper must be built first.
        val autoScrollListener = StickerAutoScrollListener(normalItemAdapter!!)
        autoScrollListener.callback = selectionHelper
        stickersResultRecycler?.addOnItemTouchListener(autoScrollListener)

        // Posted rather than run inline, so it executes on the UI thread after onFinishInflate
        // returns.
        post(StickerLayoutUpdater(this, 0))
        ItemTouchHelper(StickerItemTouchCallback(normalItemAdapter!!))
            .attachToRecyclerView(stickersResultRecycler)
        // The adapter is set after the touch helper and auto-scroll listener are attached to the
        // same recycler.
        stickersResultRecycler?.adapter = normalItemAdapter

        if (normalItemAdapter != null) {
            // the listener is created but never attached to the adapter
            EmptyListener()
        }

        val testView = findViewById<View>(R.id.id_stickers_test)
        if (testView is ImageView) {
        }

        recentItemAdapter?.actionListener = object : StickerPackAdapter.StickerActionListener {
            override fun onItemClick(selectedIndex: Int) {
                // An index of -1 means no pack is chosen, and the listener then gets false.
                // Otherwise the empty-text hint is hidden and the listener learns whether that
                // pack is selectable.
                if (selectedIndex != -1) {
                    recentEmptyText?.visibility = View.GONE
                    editLayoutListener?.onSelectAllToggled(
                        StickerProviderHolder().getStickerAdapter()
                            .isItemSelectable(selectedIndex)
                    )
                } else {
                    editLayoutListener?.onSelectAllToggled(false)
                }
                // A pack click always leaves edit mode first, so selections from the previous pack
                // do not carry over.
                if (editMode) exitEditMode()
                // The follow-up work runs only when the clicked index differs from the adapter's
                // selected position. The pack-specific task runs 100 ms after the posted layout
                // task.
                if (selectedIndex != recentItemAdapter?.selectedPosition) {
                    recentItemView?.isSelected = false
                    post(androidx.activity.LayoutTaskRunnable(21, this@StickerNormalLayout))
                    postDelayed(DelayedViewTask(this@StickerNormalLayout, selectedIndex, 0), 100)
                }
            }

            // Clears the sticker list without the delete flag, resets the span count and switches
            // to list view type. It deselects the recent item and tells the listener true.
            override fun onAddRequested() {
                normalItemAdapter?.reset(false)
                stickersResultRecycler?.updateSpanCount(0, true)
                normalItemAdapter?.viewType = ViewType.VIEWTYPE_LIST
                recentEmptyText?.visibility = View.GONE
                recentItemView?.isSelected = false
                editLayoutListener?.onSelectAllToggled(true)
            }
        }

        recentStickersRecycler?.adapter = recentItemAdapter

        // Drag start goes to startStickerDrag, and every selection change recomputes the
        // select-all bar through the companion helper.
        normalItemAdapter?.listener = object : StickerAdapter.StickerAdapterListener {
            override fun onDragStarted(draggingView: View, bitmap: Bitmap) {
                startStickerDrag(draggingView, bitmap)
            }

            override fun onDragFinished() {
                editLayoutListener?.onDragEnded()
            }

            override fun onUpdateRequested() {
                editLayoutListener?.onEditModeChanged(false)
            }

            override fun onSelectionChanged() {
                StickerNormalLayout.updateSelectAllButton(this@StickerNormalLayout)
            }

            override fun onStickerSelected(stickerItem: StickerProvider.StickerLayoutData) {
                editLayoutListener?.onStickerItemSelected(stickerItem)
            }
        }

        recentItemView = findViewById<View>(R.id.id_recent_item_view) as? LinearLayout
        findViewById<ImageButton>(R.id.id_recent_sticker)?.setOnClickListener(
            StickerLayoutClickListener(this, 0)
        )
        // Runs before stickerSettingContainer is looked up two lines below. At this point
        // updateSettingContainer only syncs the adapter's editMode, because the container is still
        // null.
        refreshSelectionState()
        updateSettingContainer()
        stickerSettingContainer =
            findViewById<View>(R.id.id_sticker_setting_container) as? LinearLayout
        stickersDoneButton = findViewById<View>(R.id.id_stickers_done) as? Button
        recentItemViewContainer =
            findViewById<View>(R.id.id_recent_item_view_contaniner) as? RelativeLayout
        recentItemViewContainer?.setOnClickListener(com.amplifyframework.devmenu.ConsumingClickListener(11))

        stickersDoneButton?.setOnClickListener(ViewClickDispatcher(24, this))
        stickerAddButton = findViewById<View>(R.id.id_sticker_add) as? ImageButton
        // Called after stickerAddButton is assigned, so the icon is actually applied.
        updateAddButtonIcon()
        stickerAddButton?.setOnClickListener(com.amplifyframework.devmenu.SharedClickListener(28, this))
        stickersDeleteButton = findViewById<View>(R.id.id_stickers_delete) as? ImageButton
        stickersDeleteButton?.setOnClickListener(
            StickerLayoutClickListener(
                this,
                1
            )
        )
        stickersCheckbox = findViewById<View>(R.id.id_stickers_checkbox) as? LinearLayout
        stickersSettingCheckbox =
            findViewById<View>(R.id.id_stickers_setting_checkbox) as? ImageButton
        stickersSettingText = findViewById<View>(R.id.id_stickers_setting_text) as? TextView
        stickersCheckbox?.setOnClickListener(com.amplifyframework.devmenu.TargetClickListener(20, this))
        recentEmptyText = findViewById<View>(R.id.id_stickers_recent_empty_text) as? TextView
        post(androidx.activity.ScreenTaskRunnable(29, this))
    }

    /**
     * Kotlin already generates setEditLayoutListener for the var editLayoutListener with the same
     * JVM signature. The JvmName avoids the clash.
     */
    @JvmName("assignEditLayoutListener")
    fun setEditLayoutListener(listener: StickerEditLayoutListener) {
        editLayoutListener = listener
    }

    class EmptyListener

    /**
     * Returning false means this layout never consumes touches itself, so touches its children
     * ignore go back to the parent.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean = false

    /**
     * These start null, or false for editMode, when the constructor runs. onFinishInflate, which
     * the inflater calls afterwards, fills in the layout manager and both adapters.
     */
    var layoutManager: GridLayoutManager? = null
    var recentItemAdapter: StickerPackAdapter? = null
    var normalItemAdapter: StickerAdapter? = null
    private var editMode = false

    /** Whether the sticker list is being edited (checks shown). */
    val isEditMode: Boolean get() = editMode
    var selectionHelper: SelectionManager? = null

    /**
     * Entering edit mode only shows the setting bar. Leaving runs the full exitEditMode, which
     * also clears every check and resets the select-all text.
     */
    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
        if (editMode) {
            updateSettingContainer()
        } else {
            exitEditMode()
        }
    }

    /**
     * Host callbacks. This class fires onSelectAllToggled, onEditModeChanged(false),
     * onEditFinished, onStickerItemSelected and onDragEnded.
     */
    interface StickerEditLayoutListener {
        fun onEditCancelled()
        fun onSelectAllToggled(isToggle: Boolean)
        fun onContainerChanged(operation: StickerContainerLayout.StickerOperation)
        fun onEditModeChanged(isSelectEnabled: Boolean)
        fun onEditFinished()
        fun onStickerItemSelected(stickerItem: StickerProvider.StickerLayoutData)
        fun onDragEnded()
    }

    override fun onPopupClosed() {
        StickerProviderHolder().getStickerAdapter()
            .onRefresh()
    }

    /**
     * Drags are ignored while the recent item view is selected. Under Android's drag rules,
     * returning false on ACTION_DRAG_STARTED stops further events of that drag reaching this view.
     * Every other case returns true so LOCATION and DROP keep arriving.
     */
    override fun onDragEvent(event: DragEvent?): Boolean {
        if (event == null || (recentItemView != null && recentItemView!!.isSelected)) return false

        val dropPos = android.graphics.PointF(event.x, event.y)
        val pos = Rect()
        stickersResultRecycler?.getHitRect(pos)

        when (event.action) {
            // When the drag ends, the highlight is removed from every visible row's add buttons.
            DragEvent.ACTION_DRAG_ENDED -> clearDropHighlight()
            // Each move clears all highlights, then marks one button on the target row: the right
            // one when findDropTarget reports the right side, otherwise the left. Nothing is
            // marked unless the row has a left button.
            DragEvent.ACTION_DRAG_LOCATION -> {
                val target = findDropTarget(dropPos)
                clearDropHighlight()
                if (target != null && target.first != -1) {
                    val view = layoutManager?.findViewByPosition(target.first)
                    val leftBtn = view?.findViewById<ImageButton>(R.id.id_addsticker_left_btn)
                    val rightBtn = view?.findViewById<ImageButton>(R.id.id_addsticker_right_btn)
                    if (leftBtn != null) {
                        if (target.second == true) {
                            rightBtn?.run {
                                visibility = View.VISIBLE
                                isSelected = true
                            }
                        } else {
                            leftBtn.run {
                                visibility = View.VISIBLE
                                isSelected = true
                            }
                        }
                    }
                }
            }

            // A right-side drop inserts after the target and a left-side drop inserts before it.
            // For example, the right of item 5 sorts to 6, and the left of item 5 sorts to 5. The
            // pack list is then reloaded and edit mode closed.
            DragEvent.ACTION_DROP -> {
                clearDropHighlight()
                val target = findDropTarget(dropPos)
                if (target != null && target.first >= 0) {
                    val adapter = normalItemAdapter
                    if (target.second) {
                        adapter?.sortItems(target.first + 1)
                    } else {
                        adapter?.sortItems(target.first)
                    }
                    refreshSelectionState()
                    exitEditMode()
                }
            }

            // These need no work but still return true, so the drag keeps delivering events here.
            DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DRAG_EXITED -> {}
            else -> androidx.activity.ValueUtils.logFormatted(
                arrayOf<Any>(event.x, event.y),
                2,
                "ACTION_ELSE - %f, %f",
                "format(...)",
                "Drag AudioItem"
            )
        }
        return true
    }

    /**
     * Returns the adapter position and whether the right-side button was hit, or null. It also
     * returns null whenever it auto-scrolls instead of hit-testing. x is made relative to the
     * recycler's left edge, while y stays in this layout's coordinates until localPoint.
     */
    fun findDropTarget(dropPos: android.graphics.PointF): Pair<Int, Boolean>? {
        var result: Pair<Int, Boolean>? = null
        val pos = Rect()
        stickersResultRecycler?.getHitRect(pos)
        val pointerLocal = android.graphics.PointF((dropPos.x - pos.left), dropPos.y)
        val first = layoutManager?.findFirstVisibleItemPosition()
        val last = layoutManager?.findLastVisibleItemPosition()
        if (first != null && last != null && first <= last) {
            for (i in first..last) {
                val view = layoutManager?.findViewByPosition(i)
                if (view != null) {
                    val scrollPos = Rect()
                    view.getHitRect(scrollPos)
                    // This is the recycler top plus the recent container height (100 if the
                    // container is missing) plus one row. With top 200, container 120 and row 100,
                    // the limit is 420. A pointer at y 400 scrolls by max(-150, -40), which is
                    // -40.
                    val topLimit = pos.top + (recentItemViewContainer?.height
                        ?: 100) + scrollPos.height()
                    // This is 80% of one row's height: e.g. a 100 px row gives
                    // 80, so auto-scroll only starts once the pointer is more than 80 px below the
                    // recycler's bottom edge.
                    val scrollMargin = (scrollPos.height() * 0.8).toInt()
                    // auto-scroll while the pointer is below or above the visible list area
                    if ((pos.bottom + scrollMargin) < dropPos.y.toInt()) {
                        // Scroll speed is twice the overshoot, capped at 150 px. With bottom 900,
                        // margin 80 and pointer y 1000, the list scrolls 40 px down. The scroll
                        // zones are tested against the first visible row found, because both
                        // branches return.
                        stickersResultRecycler?.scrollBy(
                            0,
                            min(150, (dropPos.y.toInt() - (pos.bottom + scrollMargin)) * 2)
                        )
                        return null
                    } else if (topLimit > dropPos.y.toInt()) {
                        stickersResultRecycler?.scrollBy(
                            0,
                            max(-150, (dropPos.y.toInt() - topLimit) * 2)
                        )
                        return null
                    }
                    // Converts the pointer into the row's own coordinates by subtracting the row's
                    // left edge from x, and the recycler top plus the row top from y.
                    val localPoint = android.graphics.PointF(
                        (pointerLocal.x - scrollPos.left), pointerLocal.y - pos.top - scrollPos.top
                    )
                    // Rows without both add buttons are skipped, not matched.
                    val leftBtn =
                        view.findViewById<View>(R.id.id_addsticker_left_btn) as? ImageButton ?: continue
                    val rightBtn = view.findViewById<View>(R.id.id_addsticker_right_btn) as? ImageButton
                        ?: continue
                    val space1 = view.findViewById<View>(R.id.id_space1)
                    val space2 = view.findViewById<View>(R.id.id_space2)
                    // A missing spacer counts as 6 dp wide, scaled by screen density.
                    val space1Width = space1?.width ?: (6 * ViewMetrics.getDensity()).toInt()
                    val space2Width = space2?.width ?: (6 * ViewMetrics.getDensity()).toInt()
                    val inRect = Rect()
                    val isRightSide: Boolean
                    // The right button is tested only at positions 2, 5, 8 and so on. The row must
                    // not be the last visible one, and the pointer must lie right of the row's
                    // center. Every other case tests the left button.
                    if (i != 0 && i % 3 == 2 && last != i && pointerLocal.x > scrollPos.centerX()) {
                        rightBtn.getHitRect(inRect)
                        isRightSide = true
                    } else {
                        isRightSide = false
                        leftBtn.getHitRect(inRect)
                    }
                    // Widens the button's hit rect by one button width plus a spacer on each side.
                    // A 40 px button with 6 px spacers grows by 46 px per side, to 132 px in all.
                    val width = inRect.width()
                    inRect.left -= (width + space1Width)
                    inRect.right += (width + space2Width)

                    // The first row containing the point wins, and the loop stops there.
                    if (inRect.contains(localPoint.x.toInt(), localPoint.y.toInt())) {
                        result = Pair(i, isRightSide)
                        break
                    }
                }
            }
        }
        return result
    }

    /**
     * An explicit index overrides the recent adapter's selected position. With neither, -1 from
     * the adapter is passed on as is.
     */
    fun openStickerPicker(selectedIndex: Int? = null) {
        normalItemAdapter?.reset(false)

        var stickerAdapterIndex = 0
        recentItemAdapter?.let { adapter ->
            stickerAdapterIndex = adapter.selectedPosition
        }
        if (selectedIndex != null) stickerAdapterIndex = selectedIndex

        // The provider is told about the index only when its sticker index map is still empty.
        if (StickerProviderHolder().getStickerAdapter().stickerIndexMap.isEmpty()) {
            StickerProviderHolder().getStickerAdapter()
                .onStickerCountChanged(stickerAdapterIndex)
        }

        // Stickers of that pack are appended one by one as the callback delivers them. The last
        // updateFlag received stays in isItemSelected.
        androidx.activity.ActivityUtils.createStickerItem().addStickerAt(stickerAdapterIndex) { data, updateFlag ->
            normalItemAdapter?.addItem(data)
            isItemSelected = updateFlag
        }
    }

    /**
     * Clears the list, passing the flag through to reset, and tells the listener select-all is
     * off. It then appends every sticker item that loadStickerItems delivers.
     */
    fun enterSelectionMode(deletefalse: Boolean) {
        normalItemAdapter?.reset(deletefalse)
        editLayoutListener?.onSelectAllToggled(false)
        isItemSelected = false
        androidx.activity.ActivityUtils.createStickerItem()
            .loadStickerItems {
                    stickerData, _ ->
                normalItemAdapter?.addItem(stickerData)
            }
    }

    /**
     * Empties the pack list first, then appends packs as the callback delivers them. Until then
     * the recycler shows nothing.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun refreshSelectionState() {
        recentItemAdapter?.clearItems()
        androidx.activity.ActivityUtils.createStickerItem()
            .loadStickerItemsAsync({ data, _ ->
                recentItemAdapter?.addItem(data)
            }, false)
    }

    /**
     * Only isSelected is reset. Buttons that DRAG_LOCATION made visible keep that visibility.
     */
    fun clearDropHighlight() {
        val first = layoutManager?.findFirstVisibleItemPosition()
        val last = layoutManager?.findLastVisibleItemPosition()
        if (first != null && last != null && first <= last) {
            for (i in first..last) {
                val view = layoutManager?.findViewByPosition(i)
                val leftButton =
                    view?.findViewById<ImageButton>(R.id.id_addsticker_left_btn)
                val rightButton =
                    view?.findViewById<ImageButton>(R.id.id_addsticker_right_btn)
                rightButton?.isSelected = false
                leftButton?.isSelected = false
            }
        }
    }

    /**
     * Clears the pack highlight by setting selectedPosition to -1 and a transparent background.
     * DoneClickListener later reads that -1 as the all-stickers grid. The view type is set to grid
     * before enterSelectionMode(true) reloads the stickers.
     */
    fun switchToGridView() {
        exitEditMode()
        if (normalItemAdapter?.viewType != ViewType.VIEWTYPE_GRID) {
            post(androidx.activity.LayoutTaskRunnable(21, this))
        }
        recentItemAdapter?.let { adapter ->
            val lastItem = adapter.selectedView
            if (lastItem != null) {
                adapter.selectedPosition = -1
                lastItem.setBackgroundColor(
                    ContextCompat.getColor(adapter.context, R.color.colorTransparent)
                )
            }
        }
        recentEmptyText?.visibility = View.GONE
        normalItemAdapter?.viewType = ViewType.VIEWTYPE_GRID
        enterSelectionMode(true)
        post(StickerLayoutUpdater(this, 1))
    }

    class DoneClickListener(private val outerClass: StickerNormalLayout) :
        StickerProvider.Callback2 {
        /**
         * With no pack selected (-1), the selected stickers are deleted everywhere and the full
         * grid is reloaded. The empty hint is shown if the provider reports stickers disabled.
         */
        override fun onComplete() {
            val lastIndex = outerClass.recentItemAdapter?.selectedPosition ?: 0
            val itemsToMove = outerClass.normalItemAdapter?.selectedIds ?: return
            if (lastIndex == -1) {
                StickerProviderHolder().getStickerAdapter()
                    .deleteStickers(itemsToMove)
                outerClass.enterSelectionMode(false)
                if (!StickerProviderHolder().getStickerAdapter()
                        .isStickerEnabled()
                ) {
                    outerClass.recentEmptyText?.visibility = View.VISIBLE
                }
            } else {
                var index = 0
                // The displayed text is the only signal for "everything selected". It relies on
                // updateSelectAllButton having set the unselect-all string.
                if (outerClass.stickersSettingText?.text == outerClass.context.resources.getString(
                        R.string.nav_page_unselectall
                    )
                ) {
                    // In this branch index stays 0, so the picker reopens on the first pack after
                    // onStickerMoved.
                    StickerProviderHolder().getStickerAdapter()
                        .onStickerMoved(lastIndex)
                } else {
                    // Uses the pack key of the first shown item as the pack to delete from. An
                    // empty list returns early, skipping the refresh and exitEditMode at the end.
                    val items = outerClass.normalItemAdapter?.items ?: return
                    val deleteItem =
                        if (items.isNotEmpty()) items[0].stickerPackKey else null
                    if (deleteItem == null) return
                    StickerProviderHolder().getStickerAdapter()
                        .deleteStickersFromPack(deleteItem, itemsToMove)
                    index = lastIndex
                }
                outerClass.openStickerPicker(index)
            }
            outerClass.refreshSelectionState()
            outerClass.exitEditMode()
        }
    }

    /**
     * After setting the icon, the adapter's last item is refreshed.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun updateAddButtonIcon() {
        stickerAddButton?.setImageResource(R.drawable.ic_sticker_pack_add)
        normalItemAdapter?.let { adapter ->
            adapter.notifyItemChanged(adapter.itemCount - 1)
        }
    }

    /**
     * Reloads from the currently selected pack. With isReset, pack 0 is selected instead and a
     * layout task is posted.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun reloadRecentStickers(isReset: Boolean) {
        var result: Int = recentItemAdapter?.selectedPosition ?: 0
        if (isReset) {
            post(androidx.activity.LayoutTaskRunnable(21, this))
            recentItemAdapter?.selectedPosition = 0
            result = 0
        }
        StickerProviderHolder()
            .getStickerAdapter()
            .release()
        // When the position is -1 the sticker list is left as it was. Only the final posted step
        // runs.
        if (result != -1) {
            recentEmptyText?.visibility = View.GONE
            normalItemAdapter?.reset(false)
            androidx.activity.ActivityUtils.createStickerItem().addStickerAt(result) { data, _ ->
                normalItemAdapter?.addItem(data)
            }
        }
        post(androidx.appcompat.widget.UiStepRunnable(20, this))
    }

    /**
     * Exactly one of the two buttons is visible. true shows Delete and false shows Done.
     */
    fun setBottomButtonsVisible(toDoneDeleteButton: Boolean) {
        if (toDoneDeleteButton) {
            stickersDoneButton?.visibility = View.GONE
            stickersDeleteButton?.visibility = View.VISIBLE
        } else {
            stickersDeleteButton?.visibility = View.GONE
            stickersDoneButton?.visibility = View.VISIBLE
        }
    }

    /**
     * The adapter's editMode and the setting bar's visibility are always set together from the
     * same flag.
     */
    fun updateSettingContainer() {
        normalItemAdapter?.editMode = editMode
        stickerSettingContainer?.visibility = if (editMode) View.VISIBLE else View.GONE
    }

    companion object {
        @JvmStatic
        fun updateSelectAllButton(outerClass: StickerNormalLayout) {
            val count = outerClass.normalItemAdapter?.selectedIds?.size
                ?: 0
            val itemCount =
                outerClass.normalItemAdapter?.run { if (isSelectable) items.size else items.size - 1 }
                    ?: 0
            // With no adapter, or an empty non-selectable one, count and total are both 0. That
            // lands in the all-selected branch, showing Delete and the unselect-all text.
            if (count == itemCount) {
                outerClass.setBottomButtonsVisible(true)
                outerClass.stickersSettingText?.setText(R.string.nav_page_unselectall)
                outerClass.stickersSettingCheckbox?.setImageDrawable(DrawingResources.getSelectAllCheckDrawable())
            } else if (count != 0) {
                outerClass.setBottomButtonsVisible(true)
                // For a partial selection the text becomes the count formatted with the folder
                // item-count pattern.
                val selectCount = String.format(
                    DrawingResources.getFolderItemCountFormat(),
                    count
                )
                outerClass.stickersSettingCheckbox?.setImageDrawable(DrawingResources.getSelectAllCheckDrawable())
                outerClass.stickersSettingText?.text = selectCount
            } else {
                outerClass.setBottomButtonsVisible(false)
                outerClass.stickersSettingText?.setText(R.string.nav_page_selectall)
                outerClass.stickersSettingCheckbox?.setImageDrawable(DrawingResources.getCheckEmptyDrawable())
            }
        }
    }

    fun startStickerDrag(draggingView: View, bitmap: Bitmap) {
        // Passes the index of the last selected item, floored at 0. Three selected items give 2,
        // and none gives 0.
        val lastSelectedIndex = max(0, (normalItemAdapter?.selectedIds?.size ?: 0) - 1)
        val clipData = ClipData.newPlainText("flx_sticker_drag", "")
        val shadowBuilder = StickerDragShadowBuilder(draggingView, lastSelectedIndex, context)
        // The clip carries an empty plain-text payload and no local state. The resulting drag
        // events come back through onDragEvent.
        draggingView.startDragAndDrop(
            clipData, shadowBuilder, null, View.DRAG_FLAG_OPAQUE
        )
    }
}
