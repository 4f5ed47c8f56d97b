/*
 * Provides the sticker grid panel, which combines a grid recycler, a content adapter of stickers,
 * a recent-pack adapter and an edit mode with a select-all bar. onFinishInflate sets up the grid,
 * and setContentAdapter must run after it, because it attaches the adapter, selection manager,
 * auto-scroll listener and ItemTouchHelper to that grid and looks up the buttons. refreshItems
 * reloads the stickers of the selected pack. During a drag, onDragEvent uses findItemAt to map the
 * pointer to an item and its left or right insert button, highlights that button, and on drop
 * reorders through sortItems before leaving edit mode and calling onDragFinished.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.DragEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.ValueUtils
import androidx.activity.ActivityUtils
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import app.click.ClickDispatcher
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.GridRecyclerView
import app.control.DrawingResources
import app.control.ViewMetrics
import app.documents.SelectionManager
import app.mainui.ViewClickDispatcher
import app.popup3.AudioOptionsView
import app.sticker.StickerAutoScrollListener
import app.sticker.StickerSelectionCallback
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerNormalLayout.EmptyListener as StickerItemListener
import app.sticker.StickerProviderHolder

class StickerContentLayout(
    context: Context, attrs: AttributeSet?
) : FrameLayout(context, attrs), AudioOptionsView {

    /**
     * Of these callbacks, the code in this class calls only onDragFinished, after a drop has
     * reordered the stickers.
     */
    interface ContentListener {
        fun onStickerSelected(item: StickerProvider.StickerLayoutData)
        fun onOperation(type: StickerContainerLayout.StickerOperation)
        fun onEditCancelled()
        fun onOpenSettings()
        fun onDragFinished()
    }
    private var sideMenuTitleContainer: RelativeLayout? = null
    private var recyclerView: GridRecyclerView? = null
    /** The sticker grid, for the span update posted after a layout change. */
    val gridRecyclerView: GridRecyclerView? get() = recyclerView
    var contentAdapter: StickerAdapter? = null
    private var layoutManager: GridLayoutManager? = null
    /** The grid the container scrolls to a chosen pack. */
    val gridManager: GridLayoutManager? get() = layoutManager
    var recentAdapter: StickerPackAdapter? = null
    var listener: ContentListener? = null

    private var doneButton: Button? = null
    private var deleteButton: ImageButton? = null
    private var settingContainer: LinearLayout? = null
    private var checkboxContainer: LinearLayout? = null
    var settingCheckbox: ImageButton? = null
    var settingText: TextView? = null
    /**
     * Written by setEditMode and exitEditMode and read by updateSettingContainer, which mirrors it
     * into the adapter and the setting bar.
     */
    var editMode = false
    private var dragHelper: SelectionManager? = null
    companion object{
        const val ZERO = 0
    }



    /**
     * Reloads the stickers for the recent adapter's selected position. With reset, it also clears
     * and reloads the pack list and falls back to position 0. The content reload does not wait for
     * that asynchronous pack load to finish.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun refreshItems(reset: Boolean){
        // With no recent adapter, the first pack, index 0, is used.
        var selectedIndex = 0
        if(recentAdapter != null){
            selectedIndex = recentAdapter!!.selectedPosition
        }
        StickerProviderHolder().stickerAdapter.release()
        if(reset){
            recentAdapter?.clearItems()
            ActivityUtils.createStickerItem().loadStickerItemsAsync(
                { item, index -> recentAdapter?.addItem(item)},
                false
            )
            // After a reset the old selected position no longer matches the reloaded list.
            selectedIndex = 0
        }
        contentAdapter?.reset(false)
        val stickerItem = ActivityUtils.createStickerItem()
        stickerItem.addStickerAt(selectedIndex){item, index ->  contentAdapter?.addItem(item)}
    }

    /**
     * Clears every check, puts the select-all icon and label back to their empty state, and hides
     * the setting bar, because updateSettingContainer sees editMode as false.
     */
    fun exitEditMode(){
        editMode = false
        contentAdapter?.setAllChecked(false)
        settingCheckbox?.setImageDrawable(DrawingResources.checkEmptyDrawable)
        settingText?.setText(R.string.nav_page_selectall)
        updateSettingContainer()
    }

    fun setSideMenuMode(mode: Boolean){
        if (mode){
            sideMenuTitleContainer?.setVisibility(View.VISIBLE)
        }else{
            sideMenuTitleContainer?.setVisibility(View.GONE)
        }
    }
    /**
     * The done and delete buttons are shown one at a time, never both together.
     */
    fun setDeleteMode(enabled: Boolean){

        if(enabled) {
            doneButton?.setVisibility(View.GONE)
            deleteButton?.setVisibility(View.VISIBLE)
        }else{
            doneButton?.setVisibility(View.VISIBLE)
            deleteButton?.setVisibility(View.GONE)
        }
    }

    /**
     * Turning edit mode on only shows the setting bar. Turning it off goes through exitEditMode,
     * so all checks are cleared as well.
     */
    @JvmName("applyEditMode")
    fun setEditMode(state: Boolean) {
        editMode = state
        if (state) {
            updateSettingContainer()
        }else {
            exitEditMode()
        }
    }

    /**
     * Takes a point in the coordinates of the recycler's hit rect and returns the item position
     * with true when the right insert button is hit. It returns null when nothing is hit or when
     * the point lies in an edge zone, in which case it scrolls the list instead.
     */
    fun findItemAt(point: PointF): Pair<Int, Boolean>? {
        val recyclerViewBound = Rect()
        recyclerView?.getHitRect(recyclerViewBound)

        val popupRelativePos = PointF(
            point.x - recyclerViewBound.left,
            point.y - recyclerViewBound.top
        )
        // The top scroll zone reaches below the recycler's top by the setting bar's height, or by
        // 100 px when there is no bar.
        val scrollTop = recyclerViewBound.top + (settingContainer?.height ?: 100)
        val firstPosition = layoutManager?.findFirstVisibleItemPosition()
        val lastPosition = layoutManager?.findLastVisibleItemPosition()
        if (firstPosition != null && lastPosition != null) {
            for (i in firstPosition..lastPosition) {
                val view = layoutManager?.findViewByPosition(i)
                val bounds = Rect()
                if (view != null) {
                    view.getHitRect(bounds)

                    // The bottom zone starts 30% of an item height above the recycler bottom. For
                    // example, with a bottom of 1000 and an item height of 200, it starts at 940.
                    val scrollThreshold = recyclerViewBound.bottom - (bounds.height() * 0.3).toInt()
                    val topScrollThreshold = scrollTop

                    // Near the bottom or top edge the list is scrolled instead of hitting an item
                    if(scrollThreshold < point.y.toInt()) {
                        val sub = (point.y.toInt() - scrollThreshold)
                        // Scroll speed is twice the overshoot, capped at 150 px. For example, at y
                        // 1000 with a threshold of 940 the list scrolls 120, and at y 1040 it
                        // scrolls 150.
                        var need = (sub * 2)
                        if(need > 150){
                            need = 150
                        }
                        recyclerView?.scrollBy(0, need)
                        return null
                    }
                    else if(topScrollThreshold > point.y.toInt()) {
                        val sub = (topScrollThreshold - point.y.toInt())
                        var need = -(sub *2)
                        if(need < -150){
                            need = -150
                        }
                        recyclerView?.scrollBy(0, need)
                        return null
                    }
                    // bounds are in the recycler's coordinates, so this gives the point relative
                    // to the item view.
                    val popupPos = PointF(
                        popupRelativePos.x - bounds.left,
                        popupRelativePos.y - bounds.top
                    )

                    var leftButton: ImageButton? = null
                    var rightButton: ImageButton? = null
                    leftButton = view.findViewById<View>(R.id.id_addsticker_left_btn) as? ImageButton
                    if (leftButton != null) {
                        rightButton = view.findViewById<View>(R.id.id_addsticker_right_btn) as? ImageButton
                        if (rightButton != null) {
                            val space1 = view.findViewById<View>(R.id.id_space1)
                            val space2 = view.findViewById<View>(R.id.id_space2)
                            // When the spacer views are missing, 6 dp is used for each side.
                            var space1Width = (6 * ViewMetrics.density).toInt()
                            var space2Width = (6 * ViewMetrics.density).toInt()

                            if (space1 != null) {
                                space1Width = space1.width
                            }
                            if (space2 != null) {
                                space2Width = space2.width
                            }

                            val buttonBounds = Rect()
                            var isRightButton: Boolean
                            // The right button is used only for an item whose position mod 3 is 2,
                            // that is not position 0 or the last visible one, and only when the
                            // point is right of the item's centre. For example, position 5 with x
                            // past the centre uses the right button, while position 4 always uses
                            // the left one.
                            if (i != 0 && i % 3 == 2 && lastPosition != i && popupRelativePos.x > bounds.centerX()) {
                                rightButton.getHitRect(buttonBounds)
                                isRightButton = true
                            } else {
                                leftButton.getHitRect(buttonBounds)
                                isRightButton = false
                            }

                            // Hit area: the button widened by its own width plus the spacing on each side
                            val width = buttonBounds.width()
                            // Only the width grows. With a 40 px button and 12 px spacers, each
                            // edge moves out by 52 px, making the band 144 px wide.
                            buttonBounds.left = buttonBounds.left - width - space1Width
                            buttonBounds.right = buttonBounds.right + width + space2Width

                            if (buttonBounds.contains(
                                    popupPos.x.toInt(), popupPos.y.toInt()
                                )
                            ) {
                                // The first visible item that matches wins.
                                return Pair(i, isRightButton)
                            }
                        }
                    }
                }
            }
        }
        return null
    }


    /**
     * Removes the highlight from both buttons of every visible item but leaves their visibility as
     * it is.
     */
    fun clearSelection() {

        var firstPosition = layoutManager?.findFirstVisibleItemPosition()
        var lastPosition = layoutManager?.findLastVisibleItemPosition()
        if(firstPosition != null && lastPosition != null) {
            for (i in firstPosition..lastPosition) {
                val view = layoutManager?.findViewByPosition(i)
                var leftButton = view?.findViewById<ImageButton>(
                    R.id.id_addsticker_left_btn)
                var rightButton = view?.findViewById<ImageButton>(
                    R.id.id_addsticker_right_btn)


                rightButton?.setSelected(false)
                leftButton?.setSelected(false)
            }
        }
    }

    fun updateSettingContainer(){
        contentAdapter?.setEditMode(editMode)
        if(editMode) {
            settingContainer?.setVisibility(View.VISIBLE)
        }else{
            settingContainer?.setVisibility(View.GONE)
        }
    }
    /**
     * Returns true for every non-null event, so this view keeps receiving the whole drag sequence
     * from ACTION_DRAG_STARTED onward.
     */
    override fun onDragEvent(event: DragEvent?): Boolean {
        if (event == null) {
            return false
        }
        val popupPos = PointF(event.x, event.y)
        val recyclerViewBound = Rect()
        recyclerView?.getHitRect(recyclerViewBound)
        when(event.action){

            DragEvent.ACTION_DRAG_STARTED,
            DragEvent.ACTION_DRAG_ENTERED,
            DragEvent.ACTION_DRAG_EXITED -> {

            }

            DragEvent.ACTION_DRAG_LOCATION -> {
                val foundedIndex = findItemAt(popupPos)
                // Clearing runs after the hit test, so only the current target stays highlighted,
                // and even a scroll-only step removes the old highlight.
                clearSelection()
                if(foundedIndex != null){
                    val index = foundedIndex.first
                    if(index == -1){
                        return true
                    }
                    var leftButton: ImageButton? = null
                    var rightButton: ImageButton? = null
                    val view = layoutManager?.findViewByPosition(index)

                    leftButton = view?.findViewById(R.id.id_addsticker_left_btn)
                    rightButton = view?.findViewById(R.id.id_addsticker_right_btn)


                    if (leftButton != null) {
                        // A right-side hit shows and selects only the right button. Otherwise the
                        // left button is used.
                        if(foundedIndex.second){
                            rightButton?.setVisibility(View.VISIBLE)
                            rightButton?.setSelected(true)
                            return true
                        }
                        leftButton.setVisibility(View.VISIBLE)
                        leftButton.setSelected(true)

                    }
                }
            }

            DragEvent.ACTION_DROP -> {
                // The highlight is cleared before the hit test, so it goes away even when the drop
                // lands in an edge zone or on no item, and in those cases nothing is reordered.
                clearSelection()
                val foundedIndex = findItemAt(popupPos)
                if (foundedIndex != null) {
                    val index = foundedIndex.first

                    if(index < 0){
                        return true
                    }
                    // Dropping on the right button inserts after the item, so a drop right of
                    // position 5 calls sortItems(6).
                    if (foundedIndex.second) {
                        contentAdapter?.sortItems(index+1)
                    }else{
                        contentAdapter?.sortItems(index)
                    }
                    exitEditMode()
                    listener?.onDragFinished()
                }
            }

            DragEvent.ACTION_DRAG_ENDED -> {
                clearSelection()
            }

            else -> {
                // Other drag actions are only logged with their coordinates.
                ValueUtils.logFormatted(
                    arrayOf<Any?>(
                        event.x,
                        event.y
                    ),
                    2,
                    "ACTION_ELSE - %f, %f",
                    "format(...)",
                    "Drag AudioItem"
                )
            }

        }

        return true
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        recyclerView = findViewById(R.id.id_stickers_result_content_recycler)
        // The grid starts with a span of 1, and gridItemWidth is set before any adapter is
        // attached.
        layoutManager = GridLayoutManager(context, 1)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.gridItemWidth = 92.0f
    }

    override fun onPopupClosed() {

    }

    /**
     * Must run after onFinishInflate, because recyclerView is assigned there. adapter must not be
     * null, since the !! below throws otherwise.
     */
    @JvmName("attachContentAdapter")
    fun setContentAdapter(adapter: StickerAdapter?) {
        contentAdapter = adapter

        var callback = StickerSelectionCallback(this)
        dragHelper = SelectionManager(callback)
        dragHelper?.mode = SelectionManager.SelectionMode.FirstItemDependent
        val autoCallback = StickerAutoScrollListener(contentAdapter!!)
        autoCallback.callback = dragHelper
        recyclerView?.addOnItemTouchListener(autoCallback)

        // Selection detection starts 30 ms later through the view's message queue rather than at
        // once.
        postDelayed({
            dragHelper?.startDetection()
        },30)
        // The ItemTouchHelper and the auto-scroll touch listener both work on the same adapter and
        // recycler.
        val itemTouchHelper = ItemTouchHelper(StickerItemTouchCallback(contentAdapter!!))

        itemTouchHelper.attachToRecyclerView(recyclerView)
        recyclerView?.setAdapter(contentAdapter)
        var listener: StickerItemListener? = null
        if (contentAdapter != null) {
           listener = StickerItemListener()
        }
        // These views are looked up here and not in onFinishInflate. Until this method runs,
        // setDeleteMode, setSideMenuMode and updateSettingContainer work on null views and change
        // nothing.
        doneButton = findViewById<View>(R.id.id_stickers_content_done) as? Button
        doneButton?.setOnClickListener(ClickDispatcher(26, this))
        sideMenuTitleContainer = findViewById<View>(R.id.id_sidemenu_title_container) as? RelativeLayout
        deleteButton = findViewById<View>(R.id.id_stickers_content_delete) as? ImageButton
        deleteButton?.setOnClickListener(
            com.amplifyframework.devmenu.TargetClickListener(
                19, this
            )
        )

        settingContainer = findViewById<View>(R.id.id_sticker_content_setting_container) as? LinearLayout
        checkboxContainer = findViewById<View>(R.id.id_stickers_checkbox) as? LinearLayout
        settingCheckbox = findViewById<View>(R.id.id_stickers_setting_checkbox) as? ImageButton
        settingText = findViewById<View>(R.id.id_stickers_setting_text) as? TextView
        checkboxContainer?.setOnClickListener(
            ViewClickDispatcher(
                23,
                this
            )
        )


    }

    fun getAdapter(): StickerAdapter? {
        return contentAdapter
    }

    @JvmName("recentAdapterValue")
    fun getRecentAdapter(): StickerPackAdapter? {
        return recentAdapter
    }

    @JvmName("assignRecentAdapter")
    fun setRecentAdapter(adapter: StickerPackAdapter?) {
        recentAdapter = adapter
    }

    @JvmName("assignListener")
    fun setListener(listener: ContentListener) {
        this.listener = listener
    }
}
