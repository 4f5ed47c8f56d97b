package com.belvirix.flexcilnote.writingView

import android.graphics.PointF
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.audio.AudioPlayer
import app.audio.AudioRecorder
import app.audio.PlaybackControls
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.ui.sync.SyncAnimatingView
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.WritingToolbarLayout
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer
import com.belvirix.flexcilnote.writingView.toolbar.pentool.PenButtonListView
import com.belvirix.flexcilnote.writingView.toolbar.pentool.ToolButtonListView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.AudioPlayerUIContainer
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy.LowLatencySurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import content.ContentEventSource
import content.ContentStateListener
import content.WritingViewListener
import document.ItemEventListener
import app.drawing.model.ToolMode
import events.AppEventListener
import pdf.gesture.GestureListener
import panel.PanelController
import pdf.PdfView
import writing.pen.PenManager
import writing.pen.ToolState
import writing.pen.ToolState.ToolType
import penlist.PenListListener
import scroll.ScrollController
import app.settings.ConfigManager
import app.state.StateListener
import app.writing.listeners.WritingFragmentTask
import app.writing.listeners.WritingLayoutRunnable
import app.writing.listeners.WritingViewCallbacks
import writing.WritingViewOwner

class WritingFragment : Fragment(), WritingViewListener, ContentEventSource.Listener,
    GestureConnectorView.GestureCallback, GestureConnectorView.TouchCallback,
    GestureConnectorView.ConnectorCallback, GestureListener, PanelController.Listener, AppEventListener,
    ContentStateListener, PdfView.Listener, PenListListener, WritingViewOwner {
    companion object

    var inkController: ScrollController? = null
    var pdfView: AnnotationPDFView? = null

    var bottomBar: LinearLayout? = null
    var toolbarController: PlaybackControls? = null
    var recordingToolbar: RecordingToolbarSetLayout? = null
    var audioPlayerContainer: AudioPlayerUIContainer? = null

    lateinit var editMode: ObjectEditMode

    var syncAnimatingView: SyncAnimatingView? = null

    var dataSource: WritingViewCallbacks? = null

    var floatingButton: ImageButton? = null
    var nextPageButton: ImageButton? = null
    var toolbarLayout: WritingToolbarLayout? = null
    var penButtonList: PenButtonListView? = null
    var toolButtonList: ToolButtonListView? = null
    var floatingToolContainer: FloatingToolContainer? = null
    var gestureListener: GestureListener? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null
    var contentView: View? = null
    var active: Boolean = false

    var lowLatencySurface: LowLatencySurfaceView? = null
    val touchListener = FloatingToolDragListener()

    inner class ItemChangeListener : ItemEventListener {
        override fun onItemChanged(id: String) {
            // Any change to an item, or a refresh of it, updates the toolbar, so the toolbar
            // reflects the item's current state.
            this@WritingFragment.refreshToolbarLayout(false)
        }

        override fun onItemRefreshed(id: String) {
            this@WritingFragment.refreshToolbarLayout(false)
        }
    }

    inner class PdfViewListener : AnnotationPDFView.Listener {
        override fun onLayoutChanged() {
            // A layout change of the PDF view also lays out the split popup note again, so the two
            // views stay aligned.
            this@WritingFragment.layoutSplitPopupNote(false)
        }
    }

    fun setupToolbarListeners() {
        val btnFloatingPen = view?.findViewById<ImageButton>(R.id.id_toolbar_btn_pen_simply)
        val btnFloatingHighlighter = view?.findViewById<ImageButton>(R.id.id_toolbar_btn_highlight_simply)
        val btnFloatingEraser = view?.findViewById<ImageButton>(R.id.id_toolbar_btn_eraser_simply)

        val layout = toolbarLayout
        if (layout != null) {
            layout!!.setToolbarListener(object : StateListener {
                override fun onOpen() {
                    toolbarLayout?.post(WritingLayoutRunnable(this@WritingFragment, 7))
                    return
                }

                override fun onSelect(newPos: Int) {
                    penButtonList?.itemListAdapter?.notifyDataSetChanged()
                    penButtonList?.invalidateAdapter()
                    // The list scrolls to one item before the new selection, so the selection is
                    // not pinned to the edge. maxOf keeps the index from going below 0 when newPos
                    // is 0.
                    penButtonList?.itemRecyclerView?.smoothScrollToPosition(maxOf(0, newPos - 1))
                }

                override fun onClose() {
                    // While the floating toolbar is visible, closing only resizes its pen tools
                    // and leaves the tool mode unchanged.
                    if (floatingToolContainer != null) {
                        if (floatingToolContainer?.visibility == View.VISIBLE) {
                            floatingToolContainer?.updatePenToolWidth(true)
                            return
                        }
                    }
                    this@WritingFragment.updateToolMode(false)
                    return
                }

                override fun onProgress(value: Int) {
                    penButtonList?.itemListAdapter?.notifyDataSetChanged()
                    penButtonList?.invalidateAdapter()
                    penButtonList?.itemRecyclerView?.smoothScrollToPosition(value)
                }

                override fun onPause() {
                    // Leaving a lasso, laser, sticker or shape tool drops any selection it made,
                    // so no stale selection handles stay on the page.
                    if (ToolState.previousMode == ToolType.Laso
                        || ToolState.previousMode == ToolType.Laser
                        || ToolState.previousMode == ToolType.Sticker
                        || ToolState.previousMode == ToolType.ShapeTool
                    ) {
                        clearSelections()
                    }
                    val toolMode = PenManager.toolMode
                    // The text box and sticky note modes show a guide for placing the new object.
                    if (toolMode == ToolMode.toolMode_addTextbox || toolMode == ToolMode.toolMode_addStickynote) {
                        showAddObjectGuide()
                    }
                    // The toolbar selection follows the tool mode's ordinal. Ordinal 2 selects the
                    // eraser button, 0 or 4 the pen, and 1 or 8 the highlighter. Every other mode
                    // clears all three. Every path also refreshes the pen list offsets and tool
                    // items, and turns the more button off.
                    if (toolMode.ordinal != 2) {
                        if (toolMode.ordinal != 4 && toolMode.ordinal != 0) {
                            if (toolMode.ordinal == 1 || toolMode.ordinal == 8) {
                                penButtonList?.itemListAdapter?.updateSelectionOffsets(true)
                                toolButtonList?.updateItemSelection(false)
                                btnFloatingPen?.isSelected = false
                                btnFloatingHighlighter?.isSelected = true
                                btnFloatingEraser?.isSelected = false
                                this@WritingFragment.updateToolbarMoreButton(false as Boolean)
                                return
                            }
                            if (toolMode.ordinal == 7) {
                                penButtonList?.itemListAdapter?.updateSelectionOffsets(true)
                                toolButtonList?.updateItemSelection(false)
                                btnFloatingPen?.isSelected = false
                                btnFloatingHighlighter?.isSelected = false
                                btnFloatingEraser?.isSelected = false
                                this@WritingFragment.updateToolbarMoreButton(false as Boolean)
                                return
                            } else {
                                penButtonList?.itemListAdapter?.updateSelectionOffsets(true)
                                toolButtonList?.updateItemSelection(false)
                                btnFloatingPen?.isSelected = false
                                btnFloatingHighlighter?.isSelected = false
                                btnFloatingEraser?.isSelected = false
                                this@WritingFragment.updateToolbarMoreButton(false as Boolean)
                                return
                            }
                        } else {
                            penButtonList?.itemListAdapter?.updateSelectionOffsets(true)
                            toolButtonList?.updateItemSelection(false)
                            btnFloatingPen?.isSelected = true
                            btnFloatingHighlighter?.isSelected = false
                            btnFloatingEraser?.isSelected = false
                            this@WritingFragment.updateToolbarMoreButton(false as Boolean)
                            return
                        }
                    } else {
                        penButtonList?.itemListAdapter?.updateSelectionOffsets(true)
                        toolButtonList?.updateItemSelection(false)
                        btnFloatingPen?.isSelected = false
                        btnFloatingHighlighter?.isSelected = false
                        btnFloatingEraser?.isSelected = true
                        this@WritingFragment.updateToolbarMoreButton(false as Boolean)
                        return
                    }
                }

                override fun onResume() {
                    // Item state is reset only when the floating toolbar is not showing. A visible
                    // floating toolbar keeps its current selection.
                    if (!(floatingToolContainer?.visibility == View.VISIBLE)) {
                        toolButtonList?.resetItemState()
                        toolButtonList?.itemListAdapter?.notifyDataSetChanged()
                    }
                }

                override fun onFinish() {
                    penButtonList?.invalidateAdapter()
                    penButtonList?.itemListAdapter?.notifyDataSetChanged()
                }

                override fun onReset() {
                    penButtonList?.invalidateAdapter()
                    penButtonList?.itemListAdapter?.notifyDataSetChanged()
                }
            })
        }
    }


    fun updatePopupNoteIcon() {
        val isPopupOpen = popupNoteContainer?.visibility == View.VISIBLE
        // Without a floating button there is no icon to update. The down icon shows while the
        // popup note is open and the up icon shows otherwise.
        val fb = floatingButton ?: return
        if (isPopupOpen) {
            fb.setImageResource(R.drawable.ic_toolbar_popupnote_down)
        } else {
            fb.setImageResource(R.drawable.ic_toolbar_popupnote_up)
        }
    }

    override fun setAxisValue(key: Int, value: Float) {
        // Axis values are forwarded only when no object edit is in progress. This keeps a move,
        // resize or rotate from being disturbed by axis input. editMode must be set before the
        // first call, because reading an uninitialised lateinit property throws.
        if (editMode != ObjectEditMode.NONE) return
        val listener = gestureListener
        listener?.setAxisValue(key, value)
    }

    fun invalidateViews2() {
        this.pdfView?.invalidate()
        // The popup note's view is only redrawn while it is visible.
        if (isPopupNoteVisible()) {
            popupNoteContainer?.popupNotePDFView?.invalidate()
        }
    }

    fun refreshRecordingState() {
        val toolbar = recordingToolbar
        toolbar?.updateVisibility()

        val isRecording = AudioRecorder.isRecording()
        val currentPlaylist = AudioPlayer.playlist
        val hasPlayingTrack = currentPlaylist != null && !currentPlaylist.isEmpty()

        // The player is hidden while recording, and also when the playlist is null or empty,
        // because there is nothing to play.
        if (isRecording || !hasPlayingTrack) {
            hideAudioPlayer()
        }
    }

    /**
     * NONE means no object is being edited. The other values name the handle or action in use
     * during a drag, resize, rotate or line edit.
     */
    enum class ObjectEditMode {
        NONE,
        DRAG_OBJECT_SELECTION,
        MOVING_OBJECT,
        RESIZING_LT,
        RESIZING_LB,
        RESIZING_RT,
        RESIZING_RB,
        ROTATE_OBJECT,
        RESIZING_L,
        RESIZING_T,
        RESIZING_R,
        RESIZING_B,
        SIDES_CONTROL,
        LINE_START,
        LINE_END,
        LINE_CONTROL
    }


    inner class FloatingToolDragListener : View.OnTouchListener {
        var moveCount = 0

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            // All three must be present. Otherwise the event is not consumed, and other touch
            // handling can act on it.
            if (event != null && v != null && floatingToolContainer != null) {
                val rect = Rect()
                // Event coordinates are local to the touched view. Adding the view's global
                // visible offset turns them into screen coordinates, so they can be compared with
                // the container's position.
                v!!.getGlobalVisibleRect(rect)
                val touchPos = PointF(
                    event!!.x + rect.left.toFloat(),
                    event!!.y + rect.top.toFloat()
                )
                val isFolded = floatingToolContainer?.isFolded ?: false
                // When folded, the container's height stands in for its width, so the half-width
                // offset below uses the side that lies across the drag.
                val width: Int = if (isFolded) floatingToolContainer!!.height else floatingToolContainer!!.width
                // The container's top-left is placed so the touch point sits at its horizontal
                // centre. For example, a touch at x 500 with a width of 200 gives x 400.
                val toolX = touchPos.x - width / 2
                val toolY = touchPos.y
                val isFolded2 = floatingToolContainer?.isFolded ?: false
                val containerHeight = floatingToolContainer!!.height
                // The vertical anchor is the bottom edge when folded and the middle otherwise. For
                // example, a height of 120 unfolded lifts the container 60 above the touch point.
                val pointY = if (isFolded2) containerHeight else containerHeight / 2
                val offsetPoint = PointF(toolX, toolY - pointY)
                val minX = floatingToolContainer?.minXOffset ?: 0f
                // This value comes from minYOffset and acts as the lowest allowed y. A drop point
                // above it hides the container, and a point at or below it places the container
                // there.
                val maxX = floatingToolContainer?.minYOffset ?: 0f
                // The action codes are the MotionEvent constants: 0 is ACTION_DOWN, 1 is ACTION_UP
                // and 2 is ACTION_MOVE. Any other action, such as a cancel, changes nothing but is
                // still reported as consumed.
                when (event!!.action) {
                    0 -> {
                        // On press the container is hidden and resized for the drag. The toolbar
                        // height is passed so the container knows the area covered by a visible
                        // toolbar. Gesture mode is then switched on for the whole drag.
                        floatingToolContainer?.visibility = View.INVISIBLE
                        floatingToolContainer?.updatePenToolWidth(false)
                        floatingToolContainer?.penButtonListView?.itemListAdapter?.updateSelectionOffsets(false)
                        floatingToolContainer?.requestLayout()
                        val layout = toolbarLayout
                        val toolbarVisible = layout?.visibility == View.VISIBLE
                        val offset = if (toolbarVisible) (toolbarLayout?.height?.toFloat() ?: 0f) else 0f
                        floatingToolContainer?.setToolbarAreaHeight(offset)
                        this@WritingFragment.setGestureMode(true)
                    }

                    1 -> {
                        floatingToolContainer?.animateArrows(false)
                        // A release above the limit dismisses the floating toolbar instead of
                        // placing it.
                        if (maxX > offsetPoint.y) {
                            val container2 = floatingToolContainer
                            if (container2 != null) {
                                container2.visibility = View.GONE
                            }
                            floatingToolContainer?.alpha = 1.0f
                        } else {
                            // The floating toolbar is turned on in settings before
                            // refreshToolbarLayout runs, so the refreshed layout already reflects
                            // the enabled state.
                            ConfigManager.toolSettings.setFloatingToolbarEnabled(true)
                            this@WritingFragment.refreshToolbarLayout(true)
                            floatingToolContainer?.refreshToolViews()
                            // The position is clamped so the container never starts left of minX
                            // or above the y limit. The same clamp is applied while moving, so the
                            // drop point matches the last preview.
                            offsetPoint.x = maxOf(minX, offsetPoint.x)
                            offsetPoint.y = maxOf(maxX, offsetPoint.y)
                            floatingToolContainer?.x = offsetPoint.x
                            floatingToolContainer?.y = offsetPoint.y
                            val container3 = floatingToolContainer
                            if (container3 != null) {
                                container3.alpha = 1.0f
                            }
                            floatingToolContainer?.visibility = View.VISIBLE
                            // The clamped position is stored, not the raw touch point.
                            ConfigManager.recordTouchPoint(offsetPoint.x, offsetPoint.y)
                        }
                        bottomBar?.alpha = 1.0f
                    }

                    2 -> {
                        // The drag only starts after a few move events.
                        val count = moveCount + 1
                        moveCount = count
                        if (count < 3) {
                            return true
                        }
                        // The check mirrors the release case. Above the limit the container is
                        // hidden, so releasing there leaves the floating toolbar hidden.
                        if (!(maxX > offsetPoint.y)) {
                            val view = bottomBar
                            if (view != null) {
                                view.alpha = 0.3f
                            }
                            offsetPoint.x = maxOf(minX, offsetPoint.x)
                            offsetPoint.y = maxOf(maxX, offsetPoint.y)
                            floatingToolContainer?.x = offsetPoint.x
                            floatingToolContainer?.y = offsetPoint.y
                            // While the container is dragged it is half transparent and the bottom
                            // bar is dimmed. The release branch restores both to 1.0.
                            floatingToolContainer?.alpha = 0.5f
                            // A container that is not yet visible gets its arrows animated and a
                            // task posted to the view queue. The task runs after the current touch
                            // event has been handled.
                            if (floatingToolContainer?.visibility != View.VISIBLE) {
                                floatingToolContainer?.animateArrows(true)
                                val container4 = floatingToolContainer
                                if (container4 != null) {
                                    container4.post(WritingFragmentTask(this@WritingFragment, 6))
                                }
                            }
                        } else {
                            this@WritingFragment.bottomBar?.alpha = 1.0f
                            floatingToolContainer?.visibility = View.GONE
                            floatingToolContainer?.alpha = 1.0f
                        }
                    }
                }
                return true
            }
            return false
        }
    }

}
