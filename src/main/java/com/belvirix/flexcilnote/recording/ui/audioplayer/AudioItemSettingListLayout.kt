/*
 * Hosts the current document's list of audio recordings, with a speed picker and three toolbars,
 * and lets rows be reordered by drag and drop. onFinishInflate finds the child views and sets
 * their click handlers. It builds a one-column GridLayoutManager and an AudioItemAdapter, and
 * registers a playback callback with AudioPlayer that reloads the rows; attach and detach add and
 * remove that callback. The adapter's edit mode and selected keys decide which toolset
 * updateToolbarState shows. A drag starts in onItemDragged, which stores the dragged position on
 * the recycler; onDragEvent highlights drop slots as the pointer moves, and on drop reorders
 * AudioPlayer.currentDoc.audioKeys, saves the document and rebuilds the playlist and the adapter
 * rows in that order.
 */
package com.belvirix.flexcilnote.recording.ui.audioplayer

import android.content.ClipData
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.activity.ValueUtils
import androidx.appcompat.app.u_2
import androidx.recyclerview.widget.GridLayoutManager
import app.audio.AudioPlayer
import app.bookmark.AudioBookmarkSync
import app.click.ClickActionListener
import app.control.DrawingResources
import app.dispatch.MultiCallback
import recording.AudioRecordingReferences
import app.listeners.AudioItemDropInfo
import app.listeners.AudioItemEditClickListener
import app.listeners.AudioItemSelectClickListener
import app.listeners.AudioItemSettingClickListener
import app.listeners.DelayedActionRunnable
import app.listeners.ItemDragShadowBuilder
import app.listeners.PopupCallback
import app.listeners.StatusCallback
import app.menu.MenuActionHandler
import app.recording.listener.ProgressListener
import com.amplifyframework.devmenu.TargetClickListener
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.ui.AudioSpeedListLayout

class AudioItemSettingListLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs),
    AudioItemAdapter.AudioItemEditListener {
    var listener: PopupCallback? = null
    var normalToolset: ViewGroup? = null
    var editSelectedToolset: ViewGroup? = null
    var editUnselectedToolset: ViewGroup? = null
    var selectionCountButton: Button? = null
    var renameButton: ImageButton? = null

    var speedListLayout: AudioSpeedListLayout? = null

    var recyclerView: AudioItemRecyclerView? = null
    var layoutManager: GridLayoutManager? = null
    var adapter: AudioItemAdapter? = null

    /**
     * Handed to the recycler as its swipe menu creator in onFinishInflate.
     */
    val swipeMenuCreator = MultiCallback(4, this)

    /**
     * Kept in a field so the same instance can be removed on detach and added back on attach
     * without registering a second copy.
     */
    private var playbackCallback: AudioPlayer.PlaybackCallback? = null

    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * Recolours only the rows currently on screen. With no layout manager both bounds are 0, so
     * only position 0 is tried; on an empty list the first and last visible positions are
     * RecyclerView.NO_POSITION (-1), so the single lookup finds no holder.
     */
    fun updateItemTextColors() {
        val start = this@AudioItemSettingListLayout.layoutManager?.findFirstVisibleItemPosition() ?: 0
        val end = this@AudioItemSettingListLayout.layoutManager?.findLastVisibleItemPosition() ?: 0
        for (i in start..end) {
            // Positions with no bound holder are skipped rather than failing the cast.
            val holder = recyclerView?.findViewHolderForAdapterPosition(i) as? AudioItemAdapter.AudioItemViewHolder ?: continue
            val isPlaying = adapter?.isPlayingItem(i) == true
            val resources = this@AudioItemSettingListLayout.context.resources
            val color = if (isPlaying) {
                // The colour constants are used only when resources is null.
                resources?.getColor(R.color.color_setting_button_control_primary, null) ?: DrawingResources.defaultBlueArgb
            } else {
                resources?.getColor(R.color.color_ballon_container_maintext, null) ?: Color.BLACK
            }
            holder.titleView?.setTextColor(color)
        }
    }

    /**
     * Selecting a row closes any swipe menu left open on it.
     */
    override fun onItemSelected(audioKey: String) {
        this@AudioItemSettingListLayout.recyclerView?.closeSwipeMenu(audioKey)
    }

    // DragListener
    override fun onItemDragged(
        itemView: View?,
        shadowView: View?,
        position: Int
    ): Boolean {
        // Returning false refuses the drag: with no recycler, while u_2.g is set, or with no row
        // view.
        val recycler = this@AudioItemSettingListLayout.recyclerView ?: return false
        if (u_2.g) return false
        val itemView = itemView ?: return false

        // The shadow is offset by half the gap between the row's and the shadow view's top-left
        // corners. For example, a row at left 100, top 400 and a shadow at left 40, top 380 give
        // an offset of (30, 10). When the two views are the same, the offset stays (0, 0).
        var offset = PointF(0F, 0F)
        if (itemView != shadowView && shadowView != null) {
            val v1Rect = Rect()
            itemView.getGlobalVisibleRect(v1Rect)
            val v2Rect = Rect()
            shadowView.getGlobalVisibleRect(v2Rect)

            val diffX = v1Rect.left - v2Rect.left
            val diffY = v1Rect.top - v2Rect.top
            offset = PointF(diffX / 2.0F, diffY / 2.0F)
        }

        // The clip text is empty; onDragEvent reads nothing from it and works from the recycler's
        // stored position and target instead.
        val clipData: ClipData = ClipData.newPlainText("flx_audioitem_drag", "")
        val dragShadow = ItemDragShadowBuilder(itemView, offset)
        // The recycler keeps the shadow builder as its swipe listener for the length of the drag.
        recycler.swipeListener = dragShadow

        // DRAG_FLAG_GLOBAL allows the drag to cross window boundaries.
        itemView.startDragAndDrop(clipData, dragShadow, null, View.DRAG_FLAG_GLOBAL)
        // selectedPosition is the origin row that ACTION_DROP reads. isAutoScrolling must be true,
        // or ACTION_DRAG_LOCATION ignores the move.
        recycler.selectedPosition = position
        recycler.isAutoScrolling = true

        return true
    }
    // DragListener End

    // ToolbarAction
    fun updateToolbarState() {
        // Shows exactly one of three toolsets: normal outside edit mode, edit-unselected with no
        // keys selected, and edit-selected with at least one key selected.
        speedListLayout?.updateSelection()

        // A missing adapter counts as not editing, so the normal toolset is shown.
        val isEditMode = adapter?.isEditMode ?: false
        if (isEditMode) {
            val selSize = adapter?.selectedKeys?.size ?: 0
            if (selSize == 0) {
                normalToolset?.visibility = View.GONE
                editUnselectedToolset?.visibility = View.VISIBLE
                editSelectedToolset?.visibility = View.GONE
            } else {
                normalToolset?.visibility = View.GONE
                editUnselectedToolset?.visibility = View.GONE
                editSelectedToolset?.visibility = View.VISIBLE

                // The count button shows how many keys are selected, for example 3 when three rows
                // are ticked.
                selectionCountButton?.text = DrawingResources.listItemCountFormat.format(selSize)
                // renaming is only offered for a single selection
                renameButton?.visibility = if (selSize == 1) View.VISIBLE else View.GONE
            }
        } else {
            normalToolset?.visibility = View.VISIBLE
            editSelectedToolset?.visibility = View.GONE
            editUnselectedToolset?.visibility = View.GONE
        }
    }
    // ToolbarAction End

    // Drag
    override fun onDragEvent(event: DragEvent?): Boolean {
        // Event x and y are relative to this layout. They are shifted below into the recycler's
        // own coordinates so they can be compared with its children's hit rects.
        if (event == null) return false

        val thisLocation = Rect()
        getGlobalVisibleRect(thisLocation)

        val recyclerRect = Rect()
        this@AudioItemSettingListLayout.recyclerView?.getGlobalVisibleRect(recyclerRect)
        // This is where the recycler sits inside this layout. For example, with this layout at top
        // 200 and the recycler at top 260, an event y of 300 becomes a drag y of 240.
        val diffConstant = PointF((recyclerRect.left - thisLocation.left).toFloat(), (recyclerRect.top - thisLocation.top).toFloat())
        val dragPoint = PointF(event.x - diffConstant.x, event.y - diffConstant.y)

        return when (event.action) {
            // Returning true for DRAG_STARTED keeps this view receiving the later events of the
            // drag.
            DragEvent.ACTION_DRAG_STARTED -> {
                true
            }
            DragEvent.ACTION_DRAG_ENTERED -> {
                true
            }
            DragEvent.ACTION_DRAG_LOCATION -> {
                recyclerView?.run {
                    val r = dragPoint.x
                    val dyBelow = dragPoint.y
                    // Moves are ignored unless onItemDragged set the flag; ACTION_DROP clears it.
                    if (!isAutoScrolling) return true
                    isAutoScrolling = true

                    // The recycler keeps the pointer position for its auto-scroll.
                    touchPoint = PointF(r, dyBelow)
                    // Auto-scroll is only started when the pointer is at or below the recycler's
                    // top and no drag-helper scroll is already running.
                    if (dyBelow >= 0F && !this.dragHelper.isScrolling) {
                        updateAutoScroll()
                    }

                    // The drop target is cleared on every move and rebuilt by the loop below.
                    // AudioItemDropInfo(index, false) means insert before that row;
                    // AudioItemDropInfo(index, true) means insert after it.
                    scrollListener = null
                    val gm = this.layoutManager as? GridLayoutManager
                    if (gm != null) {
                        val firstVisible = gm.findFirstVisibleItemPosition()
                        val lastVisible = gm.findLastVisibleItemPosition()

                        // neighbours of the drop target that also get an edge highlight
                        var nextPosition = -1
                        var prevPosition = -1

                        var targetBg = R.drawable.bg_sidemenu_dragdrop_candidate_top

                        var maxBottom = 0
                        var isTop = true
                        // Each visible row either gets a candidate edge or has its background
                        // reset, so old highlights never remain from an earlier move.
                        for (idx in firstVisible..lastVisible) {
                            val node = gm.findViewByPosition(idx)

                            if (node == null) {
                                targetBg = R.drawable.bg_sidemenu_dragdrop_candidate_top
                                continue
                            }

                            val tempRect = Rect()
                            // getHitRect is in the recycler's coordinates, the same space as
                            // dragPoint.
                            node.getHitRect(tempRect)
                            maxBottom = Math.max(maxBottom, tempRect.bottom)

                            // dragging above the first visible item
                            val over = isTop && tempRect.contains(dragPoint.x.toInt(), tempRect.top) && dragPoint.y < tempRect.top
                            // Only the first laid-out row can take the drop from above it.
                            isTop = false
                            if (selectedPosition != idx) {
                                val eventY = dragPoint.y.toInt()
                                if (tempRect.contains(dragPoint.x.toInt(), eventY) || over) {
                                    // The upper quarter of a row targets the slot before it, and
                                    // the rest targets the slot after it. For example, for a row
                                    // with top 100 and height 80, a y below 120 inserts before the
                                    // row, and 120 or more inserts after it.
                                    if (tempRect.top + (tempRect.height() * 0.25F) > eventY || over) {
                                        val dragPosition = idx - 1
                                        // Inserting before the row just below the dragged one
                                        // would leave the order unchanged, so that case falls
                                        // through to the plain background.
                                        if (dragPosition != selectedPosition) {
                                            prevPosition = dragPosition
                                            scrollListener = AudioItemDropInfo(idx, false)
                                            node.setBackgroundResource(R.drawable.bg_sidemenu_dragdrop_candidate_top)
                                            targetBg = R.drawable.bg_sidemenu_dragdrop_candidate_top
                                            continue
                                        }
                                    } else {
                                        val nextIdx = idx + 1
                                        // Likewise, inserting after the row just above the dragged
                                        // one changes nothing, so it is not offered.
                                        if (nextIdx != selectedPosition) {
                                            nextPosition = nextIdx
                                            scrollListener = AudioItemDropInfo(idx, true)
                                            node.setBackgroundResource(R.drawable.bg_sidemenu_dragdrop_candidate_bottom)
                                            targetBg = R.drawable.bg_sidemenu_dragdrop_candidate_top
                                            continue
                                        }
                                    }
                                }
                            }

                            // The dragged row keeps its dragging colour, and every other row has
                            // its background removed by resource 0.
                            if (selectedPosition == idx) {
                                node.setBackgroundResource(R.color.color_sidemenu_dragging_bg)
                            } else {
                                node.setBackgroundResource(0)
                            }
                            targetBg = R.drawable.bg_sidemenu_dragdrop_candidate_top
                        }

                        // The row on the other side of the gap is marked too. Before a target, the
                        // row above gets a bottom edge; after a target, the row below gets
                        // targetBg, which the loop always leaves as the top edge. When both
                        // neighbours are set, only the row above is marked.
                        if (prevPosition >= 0) {
                            val view = gm.findViewByPosition(prevPosition)

                            if (view != null) {
                                targetBg = R.drawable.bg_sidemenu_dragdrop_candidate_bottom
                                view.setBackgroundResource(targetBg)
                            }
                        } else if (nextPosition >= 0) {
                            val view = gm.findViewByPosition(nextPosition)

                            if (view != null) {
                                view.setBackgroundResource(targetBg)
                            }
                        }

                        // A pointer below the lowest visible row, with no target found, drops
                        // after the last visible row. If that row has no view, the method returns
                        // before invalidating.
                        if (scrollListener == null && maxBottom < dragPoint.y) {
                            val lastView = gm.findViewByPosition(lastVisible) ?: return true
                            scrollListener = AudioItemDropInfo(lastVisible, true)
                            lastView.setBackgroundResource(R.drawable.bg_sidemenu_dragdrop_candidate_bottom)
                        }
                    }

                    invalidate()
                }
                true
            }
            DragEvent.ACTION_DRAG_EXITED -> {
                // Leaving the view clears the target and the highlights, so a drop elsewhere
                // cannot reuse a stale slot.
                recyclerView?.run {
                    clearItemBackgrounds()
                    scrollListener = null
                    touchPoint = null
                    invalidate()
                }
                true
            }
            DragEvent.ACTION_DROP -> {
                recyclerView?.run {
                    // Clearing the flag stops any late location events from redrawing highlights.
                    isAutoScrolling = false
                    touchPoint = null
                    clearItemBackgrounds()
                    scrollListener?.let { dropInfo ->
                        val adapter = originAdapter as? AudioItemAdapter ?: return@let
                        var newPosition: Int? = null
                        run move@{
                            // Both keys are read by position from the document's key list. A
                            // missing document, an index out of range or the same key on both
                            // sides leaves the order as it is, but the notify below still runs.
                            val selectedItem = (AudioPlayer.currentDoc?.audioKeys ?: return@move).getOrNull(selectedPosition) ?: return@move
                            val scrolledItem = (AudioPlayer.currentDoc?.audioKeys ?: return@move).getOrNull(dropInfo.dropPosition) ?: return@move
                            if (selectedItem == scrolledItem) return@move
                            // The selection is dropped, since the rows are about to move.
                            adapter.selectedKeys.clear()
                            AudioPlayer.currentDoc?.audioKeys?.let { docKeys ->
                                docKeys.remove(selectedItem)
                                // The index is taken after the removal. For example, with
                                // [A,B,C,D], dragging A after C removes A to give [B,C,D], where C
                                // is at 1, plus 1 gives 2, and the result is [B,C,A,D].
                                var nextPosition = docKeys.indexOf(scrolledItem)
                                if (dropInfo.isNext) nextPosition++
                                docKeys.add(nextPosition, selectedItem)
                            }
                            AudioPlayer.docKey?.let { docKey ->
                                AudioPlayer.currentDoc?.let { doc ->
                                    AudioRecordingReferences.DocumentInfoFactory.save(docKey, doc)
                                    // The playlist is rebuilt in the new key order. Keys that
                                    // findAudio cannot resolve are left out.
                                    val playlist = ArrayList<AudioBookmarkSync>()
                                    val oldSize = AudioPlayer.playlist?.size ?: 0
                                    val docKeys = AudioPlayer.currentDoc?.audioKeys
                                    if (docKeys != null) {
                                        for (i in docKeys) {
                                            val audio = AudioPlayer.findAudio(i) ?: continue
                                            playlist.add(audio)
                                        }
                                    }
                                    // If the count differs from the old playlist, the document is
                                    // fully loaded again by key; otherwise the reordered list
                                    // simply replaces the playlist.
                                    if (oldSize != playlist.size) {
                                        AudioPlayer.load(docKey)
                                    } else {
                                        AudioPlayer.playlist = playlist
                                    }
                                }
                            }
                            adapter.isEditing = true
                            val newItemList = ArrayList<AudioBookmarkSync>()
                            // Adapter rows are put into the document's key order by matching
                            // audioKey, and the moved key's new index is noted for scrolling.
                            AudioPlayer.currentDoc?.audioKeys?.let { docKeys ->
                                docKeys.forEachIndexed { index, key ->
                                    if (key == selectedItem) {
                                        newPosition = index
                                    }
                                    for (item in adapter.audioItems) {
                                        if (item.audioKey == key) {
                                            newItemList.add(item)
                                            break
                                        }
                                    }
                                }
                                // The rows are replaced only when every row was matched; otherwise
                                // the old order is kept and a warning is logged.
                                if (adapter.audioItems.size == newItemList.size) {
                                    adapter.audioItems = newItemList
                                } else {
                                    Log.w("AudioItem", "something wrong in Drag and drop")
                                }
                            }
                        }
                        this.adapter?.notifyDataSetChanged()

                        invalidate()

                        // After a move, the list scrolls to the moved row, and 150 ms later runs a
                        // DelayedActionRunnable for that position.
                        newPosition?.let {
                            smoothScrollToPosition(it)
                            postDelayed(DelayedActionRunnable(it, 0, this), 150)
                        }
                    }
                }

                // The swipe state is reset after every drop, whether or not anything moved.
                recyclerView?.resetSwipeState()
                true
            }
            DragEvent.ACTION_DRAG_ENDED -> {
                // DRAG_ENDED arrives however the drag finished, so the cleanup runs again here for
                // drags dropped elsewhere or cancelled.
                recyclerView?.run {
                    scrollListener = null
                    touchPoint = null
                    clearItemBackgrounds()
                    invalidate()
                }
                recyclerView?.resetSwipeState()
                true
            }
            else -> {
                // Any other action is only logged, with its coordinates.
                ValueUtils.logFormatted(arrayOf<Any>(event.x, event.y), 2, "ACTION_ELSE - %f, %f", "format(...)", "Drag AudioItem")
                true
            }
        }
    }
    // Drag End

    // Base
    override fun onFinishInflate() {
        // This runs once the children are inflated, so the findViewById lookups below can resolve
        // them.
        super.onFinishInflate()

        speedListLayout = findViewById<View>(
            R.id.id_audiospeed_settinglist) as? AudioSpeedListLayout
        // Speed picks from the speed list are passed on through listener.setProgress.
        speedListLayout?.setActionListener(object : ProgressListener {
            override fun onProgress(speed: Float) {
                listener?.setProgress(speed)
            }
        })

        (findViewById<View>(R.id.id_audiosetting_more_btn) as? ImageButton)?.let {
            it.setOnClickListener(
                ClickActionListener(
                    this,
                    3,
                    it
                )
            )
        }

        // The three toolsets are hidden and shown only by updateToolbarState.
        normalToolset = findViewById<View>(R.id.id_audiolist_toolset_normal) as? ViewGroup
        editUnselectedToolset = findViewById<View>(R.id.id_audiolist_toolset_edit_unsel) as? ViewGroup
        editSelectedToolset = findViewById<View>(R.id.id_audiolist_toolset_edit_sel) as? ViewGroup

        (findViewById<View>(R.id.id_select_all) as? Button)?.let {
            it.setOnClickListener(AudioItemSettingClickListener(this, 0))
        }
        // This button shows the selection count and also handles a click.
        selectionCountButton = findViewById<View>(R.id.id_unselect_all) as? Button
        selectionCountButton?.setOnClickListener(AudioItemEditClickListener(this, 0))
        renameButton = findViewById<View>(R.id.id_editsel_rename) as? ImageButton
        renameButton?.setOnClickListener(AudioItemSelectClickListener(this, 0))
        (findViewById<View>(R.id.id_editsel_share) as? ImageButton)?.let {
            it.setOnClickListener(TargetClickListener(11, this))
        }
        (findViewById<View>(R.id.id_editsel_remove) as? ImageButton)?.let {
            it.setOnClickListener(AudioItemSettingClickListener(this, 1))
        }

        (findViewById<View>(R.id.id_audioedit_btn) as? ImageButton)?.let {
            it.setOnClickListener(AudioItemEditClickListener(this, 1))
        }
        (findViewById<View>(R.id.id_editdone_btn) as? Button)?.let {
            it.setOnClickListener(AudioItemSelectClickListener(this, 1))
        }

        recyclerView = findViewById<View>(
            R.id.id_audioitem_recyclerview) as? AudioItemRecyclerView
        // A span count of 1 gives a single-column list.
        layoutManager = GridLayoutManager(context, 1)
        // The rows are loaded once as soon as the adapter exists.
        adapter = AudioItemAdapter(context, recyclerView).apply {
            reloadItems()
        }
        recyclerView?.setLayoutManager(layoutManager)
        // Selecting a row sets the popup title, and a dismiss refreshes the toolbars.
        adapter?.itemChangeListener = object : StatusCallback {
            override fun onSelected(audioKey: String) {
                this@AudioItemSettingListLayout.listener?.setTitle(audioKey)
            }

            override fun onDismiss() {
                this@AudioItemSettingListLayout.updateToolbarState()
            }
        }

        recyclerView?.setSwipeMenuCreator(swipeMenuCreator)
        recyclerView?.setOnItemMenuClickListener(MenuActionHandler(2, this))
        recyclerView?.setAdapter(adapter)

        adapter?.itemEditListener = this
        // The callback is registered here at inflation; onAttachedToWindow checks for it first, so
        // the first attach does not add it twice.
        object : AudioPlayer.PlaybackCallback {
            override fun onPlaylistUpdated() {
                adapter?.reloadItems()
            }
        }.let { listener ->
            playbackCallback = listener
            AudioPlayer.listeners.add(listener)
        }

        // The initial toolbar state is shown before any user action.
        updateToolbarState()
    }

    fun setAudioItemSettingListListener(listener: PopupCallback?) {
        this.listener = listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The callback is added back only if detaching removed it.
        playbackCallback?.let {
            if (!AudioPlayer.listeners.contains(it)) {
                AudioPlayer.listeners.add(it)
                // Playlist updates made while detached were not heard.
                adapter?.reloadItems()
            }
        }
    }

    override fun onDetachedFromWindow() {
        // The callback is removed on detach, so a detached view is not reloaded on playlist
        // updates.
        playbackCallback?.let { AudioPlayer.listeners.remove(it) }
        super.onDetachedFromWindow()
    }

    /** Redraws the toolsets after the selection or the edit mode changed. */
    fun refreshLayout() = updateToolbarState()

    /** Recolours the rows after the player changed state, so the playing one stands out. */
    fun refreshState() = updateItemTextColors()

    /** Reloads the document's recordings when the list is opened again. */
    fun resetState() {
        // The toolbars are refreshed after reloading, since the selection may no longer match the
        // rows.
        adapter?.reloadItems()
        updateToolbarState()
    }

    /**
     * Every switch clears the selection. Turning edit mode on also resets isEditing to false
     * before the rows are refreshed.
     */
    fun setEditMode(on: Boolean) {
        adapter?.let {
            it.selectedKeys.clear()
            if (on) {
                it.isEditing = false
            }
            it.isEditMode = on
            it.refreshItems()
        }
    }
}
