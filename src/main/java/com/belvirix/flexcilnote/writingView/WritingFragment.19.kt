package com.belvirix.flexcilnote.writingView

import android.graphics.PixelFormat
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.ui.reddot.RedDotLayout
import com.belvirix.flexcilnote.ui.sync.SyncAnimatingView
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.WritingToolbarLayout
import com.belvirix.flexcilnote.writingView.toolbar.doctabbar.DocTabListViewLayout
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer
import com.belvirix.flexcilnote.writingView.toolbar.pentool.DraggableToobarImageButton
import com.belvirix.flexcilnote.writingView.toolbar.pentool.PenButtonListView
import com.belvirix.flexcilnote.writingView.toolbar.pentool.ToolButtonListView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.AudioPlayerUIContainer
import com.belvirix.flexcilnote.writingView.writingContent.DraggingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.GuideViewContainer
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.PopupMenuViewContainer
import com.belvirix.flexcilnote.writingView.writingContent.annotation.BlinkAnnotationView
import com.belvirix.flexcilnote.writingView.writingContent.annotation.PDFLoadingProgressLayout
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy.LowLatencyRenderer
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy.LowLatencySurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteGripperHandle
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteTitleBar
import app.control.DrawingResources
import app.writing.listeners.AudioPlayerControlListener
import app.writing.listeners.DragDropListener
import app.writing.listeners.ToolListener
import app.writing.listeners.WritingActionClickListener
import app.writing.listeners.WritingAudioCallback
import app.writing.listeners.WritingButtonClickListener
import app.writing.listeners.WritingDragHandler
import app.writing.listeners.WritingLayoutRunnable
import app.writing.listeners.WritingToolClickListener
import app.writing.listeners.WritingToolClickListener2
import app.writing.listeners.WritingViewCallbacks
import app.writing.listeners.WritingViewClickListener
import app.document.core.RecentDocuments
import app.document.core.RecentDocumentsListener
import app.input.DrawingGestureHandler
import app.input.ModeChangeListener
import app.input.StrokeSampler
import app.input.ToolSelection
import app.throttle.OperationGuard
import app.audio.AudioPlayer
import app.audio.PlaybackControls
import app.audio.PlaybackListener
import app.settings.ConfigManager
import app.drawing.model.ToolMode
import app.editing.TextBoxEditorManager
import app.ui.callbacks.ActionListener
import writing.pen.PenManager
import pdf.gesture.GestureListener
import app.drawing3.StrokeRenderer
import pdfview.PdfView

class WritingFragment : Fragment(),
    DrawingGestureHandler,
    ToolSelection.ToolSelectionListener,
    GestureConnectorView.MovableHitTester,
    GestureConnectorView.ThreeFingerListener,
    GestureConnectorView.LongpressHitTester,
    GestureListener,
    TextBoxEditorManager.EditorCallbacks,
    ActionListener,
    ModeChangeListener,
    PdfView.PDFViewListener,
    StrokeRenderer,
    ToolListener {

    var leftToolButton: ImageButton? = null
    var sideMenuButton: ImageButton? = null
    var pdfView: AnnotationPDFView? = null
    var loadingProgressLayout: PDFLoadingProgressLayout? = null
    var dividerView: View? = null
    var overlayView: View? = null
    var bottomDividerView: View? = null

    var hasEditingContent : l1.c_2? = null
    var gestureConnectorView: GestureConnectorView? = null

    var gripperHandle: PopupNoteGripperHandle? = null
    var drawingSurface: HenaDrawingSurfaceView? = null

    var popupNoteContainer: PopupNoteContainerLayout? = null
    var actionButton: ImageButton? = null
    var popupNoteTitleBar: PopupNoteTitleBar? = null
    val strokeSampler = StrokeSampler

    var bottomBarLayout: RelativeLayout? = null
    var draggableButton : DraggableToobarImageButton? = null

    var toolbarLayout: WritingToolbarLayout? = null
    var redDotLayout: RedDotLayout? = null

    var penButtonList: PenButtonListView? = null
    var toolButtonList: ToolButtonListView? = null

    var contentLayout: LinearLayout? = null

    var previousPageButton: ImageButton? = null
    var nextPageButton: ImageButton? = null
    var eraserButton: ImageButton? = null
    var imageButton: ImageButton? = null
    var closeButton: ImageButton? = null

    var docTabList: DocTabListViewLayout? = null
    var docTabDragImage: ImageView? = null
    var dragImage: ImageView? = null

    var active: Boolean = false

    var guideContainer: GuideViewContainer? = null

    var dataSource : WritingViewCallbacks? = null
    var bottomBar: LinearLayout? = null
    var rightLayout: LinearLayout? = null

    var toolbarController : PlaybackControls? = null

    var bottomLayout: LinearLayout? = null

    var recordingToolbar : RecordingToolbarSetLayout? = null
    var audioPlayerContainer: AudioPlayerUIContainer? = null

    var contentView: View? = null

    var lowLatencySurface: LowLatencySurfaceView? = null

    var draggingSurface: DraggingSurfaceView? = null

    var popupMenuContainer: PopupMenuViewContainer? = null

    var floatingButton: ImageButton? = null

    var floatingToolContainer: FloatingToolContainer? = null

    var blinkAnnotationView: BlinkAnnotationView? = null

    var syncAnimatingView : SyncAnimatingView? = null

    var overlayView2: View? = null

    val dragHandleListener = FloatingToolDragListener()

    /**
     * Every change or removal of a recent document triggers a toolbar refresh, whatever the id.
     */
    inner class ItemChangeListener : RecentDocumentsListener {
        override fun onItemChanged(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onItemRemoved(id: String) {
            refreshToolbarLayout(false)
        }
    }

    /**
     * A size change of the PDF view is forwarded with false.
     */
    inner class PdfViewListener: AnnotationPDFView.Callback2 {
        override fun onAction() {
            onPdfViewSizeChanged(false)
        }
    }


    /**
     * Editing states for a selected object: dragging a selection, moving, resizing from a corner
     * (LT, LB, RT, RB) or an edge (L, T, R, B), rotating, adjusting sides, and editing a line's
     * start, end or control point.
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

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ensureFileIoThread()
        view.findViewById<View>(R.id.id_memchecker_textview) as? TextView

        this.contentView = view.findViewById(R.id.id_writing_mainfragment_contents_container)

        this.audioPlayerContainer = view.findViewById<View?>(R.id.id_floating_audioplay_container ) as? AudioPlayerUIContainer
        this.recordingToolbar = view.findViewById<View>(R.id.id_recording_container) as? RecordingToolbarSetLayout

        this.docTabDragImage = view?.findViewById<View>(R.id.id_doctab_dragging_imgview) as? ImageView
        this.dragImage = view?.findViewById<View>(R.id.id_pentool_dragging_imgview) as? ImageView
        this.blinkAnnotationView = view?.findViewById<View>(R.id.id_blink_view) as? BlinkAnnotationView

        this.guideContainer = view?.findViewById<View>(R.id.id_guideview_container) as? GuideViewContainer
        // PDF 뷰 초기화
        pdfView = view?.findViewById(R.id.id_pdfview)
        // The scroll threshold comes from DrawingResources, so it is shared with other views that
        // read the same value.
        pdfView?.setScrollThreadHold(DrawingResources.pdfViewScrollThreshold)
        pdfView?.setSizedChangedListener(PdfViewListener())
        loadingProgressLayout = view?.findViewById(R.id.id_pdfloading_waiting_layout)

        drawingSurface = view.findViewById(R.id.id_gesture_drawingview)



        popupNoteContainer = view?.findViewById(R.id.id_popupnote_container)
        // The popup note container gets two separate callbacks, one for container events and one
        // for its embedded PDF view.
        popupNoteContainer?.setPopupNoteContainerListener(PopupNoteContainerCallback())
        popupNoteContainer?.setPDFViewListener(PopupNotePdfViewCallback())
        popupNoteTitleBar = view?.findViewById(R.id.id_popupnote_titlebar)

        draggingSurface = view.findViewById(R.id.id_dragging_surface_view)

        gestureConnectorView = view?.findViewById(R.id.id_gestureConnectorView)
        gestureConnectorView?.let { hostView ->
            val pdfViewInstance = pdfView
            // Gesture listeners are registered only when the PDF view was found, so without
            // R.id.id_pdfview the connector view gets no drag, drawing, hit-test or multi-finger
            // callbacks.
            if (pdfViewInstance != null) {
                hostView.setDragPinchGestureListener(this)
                hostView.setDrawingGestureListener(this)
                hostView.setMovableHitesterListener(this)
                hostView.setLongpressHitesterListener(this)
                hostView.setMultiFingerGestureListener(this)

                try {
                    // Building this object may throw. The exception is swallowed, so
                    // hasEditingContent stays null and view setup goes on. Code that reads it has
                    // to handle null.
                    this.hasEditingContent = l1.c_2(hostView.context)
                }
                catch (e: Exception) {

                }

            }
        }

        popupMenuContainer = (view?.findViewById<View>(R.id.id_popup_menu_container)) as? PopupMenuViewContainer
        // Each menu kind gets its own listener: for no selection, for selected PDF text, and for a
        // selected object.
        popupMenuContainer?.setNoneSelMenuListener(PdfSelectionActionListener())
        popupMenuContainer?.setPdfTextMenuListener(TextSelectionActions())
        popupMenuContainer?.setObjectMenuListener(DeleteSelectionAction())


        overlayView2 = view?.findViewById(R.id.id_noneoverlay_toolbar_area)

        // A static slot holds this fragment as the editor callback. It keeps pointing here until
        // something else assigns it.
        TextBoxEditorManager.callbacks = this


        // 문서 탭 관련 UI 초기화
        docTabList = view?.findViewById(R.id.id_doctab_list)
        bottomDividerView = view?.findViewById<View>(R.id.id_floating_attach_popupnote_sizing_guide)
        dividerView = view?.findViewById<View>(R.id.id_writing_fragment_popupnote_right_area)
        overlayView = view?.findViewById<View>(R.id.id_writing_fragment_popupnote_left_area)
        syncAnimatingView = view?.findViewById<View>(R.id.id_sync_status) as? SyncAnimatingView

        gripperHandle  =  view?.findViewById<View>(R.id.popupnote_gripper_handle_layout) as? PopupNoteGripperHandle
        // The gripper handle sends its touch gestures through this object.
        gripperHandle?.setTouchableGestureObject(GripperTouchableGesture())


        view?.findViewById<View?>(R.id.id_toolbar_leftarea) as? LinearLayout
        view?.findViewById<View?>(R.id.id_toolbar_rightarea) as? LinearLayout
        view?.findViewById<View?>(R.id.id_toolbar_centerarea) as? LinearLayout
        actionButton = view.findViewById<View>(R.id.id_floating_select_more_tool_icon) as? ImageButton

        actionButton?.setOnClickListener(WritingToolClickListener2(this,0))


        bottomBarLayout = view.findViewById<View?>(R.id.id_floating_select_more_tool) as? RelativeLayout

        bottomBarLayout?.setOnClickListener(WritingActionClickListener(this,0))
        view.findViewById<View>(R.id.id_floating_select_more_tool_dropdown) as? ImageView
        // Like the editor callback, the sampler's listener is a shared slot that is overwritten
        // with this fragment.
        StrokeSampler.listener = this


        redDotLayout = view.findViewById<RedDotLayout>(R.id.reddot_pentoolbar_more)
        docTabList?.setListener(
            WritingDragHandler(this))

        // Invalid keys are pruned before the listener is attached, so removals made here do not go
        // through this fragment's ItemChangeListener.
        RecentDocuments.removeInvalidKeys()
        // This replaces any listener already on RecentDocuments. From then on, every item change
        // or removal refreshes the toolbar layout.
        RecentDocuments.listener = ItemChangeListener()

        // getView() returns the view passed to onViewCreated, because the fragment's view is
        // assigned before this callback runs.
        val leftPannelButton = getView()?.findViewById<ImageButton>(R.id.id_toolbar_btn_leftpannel)
        // The left panel button stays hidden but still gets a click listener, so showing it later
        // needs no extra wiring.
        leftPannelButton?.visibility = View.GONE
        leftPannelButton?.setOnClickListener(WritingViewClickListener(this,0))
        val backButton = getView()?.findViewById<ImageButton>(R.id.id_toolbar_btnback)
        backButton?.setOnClickListener(WritingToolClickListener2(this,2))

        val pdfNavigationButton = getView()?.findViewById<ImageButton>(R.id.id_toolbar_btn_pdfnavigation)
        pdfNavigationButton?.setOnClickListener(WritingActionClickListener(this,2))

        floatingButton = getView()?.findViewById<ImageButton>(R.id.id_toolbar_btn_popupnote)
        floatingButton?.setOnClickListener(WritingViewClickListener(this,2))

        // floating toolbar
        floatingToolContainer = getView()?.findViewById<FloatingToolContainer>(R.id.id_floating_toolbar)
        floatingToolContainer?.setFloatingToolbarListener(ToolbarActionListener())
        // Positioning runs after the toolbar listener is set, so listener callbacks are in place
        // before the toolbar is placed.
        positionFloatingToolbar()

        floatingToolContainer?.setPenToolDraggingListener(this)

        penButtonList = getView()?.findViewById<PenButtonListView>(R.id.id_toolbar_pencollection)
        penButtonList?.setPenToolDraggingListener(this)

        val dragHandleButton = getView()?.findViewById<ImageButton>(R.id.id_toolbar_btn_draghandle)
        // The drag handle and the long press on the gesture-mode button share one listener
        // instance, so both work on the same drag state.
        dragHandleButton?.setOnTouchListener(dragHandleListener)

        contentLayout = getView()?.findViewById(R.id.id_pen_subtool2_layout)

        toolButtonList = getView()?.findViewById<ToolButtonListView>(R.id.id_toolbar_toolcollection)
        toolButtonList?.setPenToolDraggingListener(this)
        toolButtonList?.setToolbarListener(ToolbarActionListener())

        closeButton = getView()?.findViewById<ImageButton>(R.id.id_toolsimply_btn)
        closeButton?.setOnClickListener(WritingToolClickListener(this,1))

        draggableButton = getView()?.findViewById<DraggableToobarImageButton>(R.id.id_toolbar_btn_gesturemode)
        draggableButton?.setOnClickListener(WritingToolClickListener2(this,3))
        draggableButton?.setOnLongPressedTouchListener(dragHandleListener)

        val addPenButton = getView()?.findViewById<ImageButton>(R.id.id_toolbar_btn_addpen)
        // The !! cannot throw here. With ?. the argument is evaluated only when addPenButton is
        // non-null.
        addPenButton?.setOnClickListener(WritingButtonClickListener(addPenButton!!,this))

        previousPageButton = getView()?.findViewById<ImageButton>(R.id.id_toolbar_btn_undo_left)
        previousPageButton?.setOnClickListener(WritingViewClickListener(this,3))

        nextPageButton = getView()?.findViewById<ImageButton>(R.id.id_toolbar_btn_redo_left)
        nextPageButton?.setOnClickListener(WritingToolClickListener(this,2))

        eraserButton = getView()?.findViewById<ImageButton>(R.id.id_toolbar_btn_undo_right)
        eraserButton?.setOnClickListener(WritingToolClickListener2(this,4))

        imageButton = getView()?.findViewById<ImageButton>(R.id.id_toolbar_btn_redo_right)
        imageButton?.setOnClickListener(WritingToolClickListener(this,0))

        val searchButton = getView()?.findViewById<ImageButton>(R.id.id_toolbar_btn_search)
        searchButton?.setOnClickListener(WritingToolClickListener2(this,1))

        leftToolButton = getView()?.findViewById<ImageButton>(R.id.id_toolbar_btnsettings)
        leftToolButton?.setOnClickListener(WritingActionClickListener(this,1))

        sideMenuButton = getView()?.findViewById<ImageButton>(R.id.id_toolbar_btnsidemenu)
        sideMenuButton?.setOnClickListener(WritingViewClickListener(this,1))

        val penSimplyButton = getView()?.findViewById<ImageButton>(R.id.id_toolbar_btn_pen_simply)
        penSimplyButton?.setOnClickListener(com.amplifyframework.devmenu.d_2(
            6
        ))
        // The simple pen button is selected for either the fountain or the ball-pen mode.
        penSimplyButton?.isSelected = PenManager.getCurrentToolMode() == ToolMode.toolMode_fountain || PenManager.getCurrentToolMode() == ToolMode.toolMode_ballPen

        val highlightSimplyButton = getView()?.findViewById<ImageButton>(R.id.id_toolbar_btn_highlight_simply)
        highlightSimplyButton?.setOnClickListener(com.amplifyframework.devmenu.e_2(
            5
        ))
        // Both highlighter modes count as selected for the simple highlight button.
        highlightSimplyButton?.isSelected = PenManager.getCurrentToolMode() == ToolMode.toolMode_highlighter || PenManager.getCurrentToolMode() == ToolMode.toolMode_highlighter_squre

        val eraserSimplyButton = getView()?.findViewById<ImageButton>(R.id.id_toolbar_btn_eraser_simply)
        // Same as above: eraserSimplyButton!! is reached only after the ?. check succeeds.
        eraserSimplyButton?.setOnClickListener(WritingButtonClickListener(this,eraserSimplyButton!!))
        eraserSimplyButton?.isSelected = PenManager.isEraserMode()

        val toolMoreDoc = getView()?.findViewById<View>(R.id.id_simply_moredoc_btn) as? ImageButton
        // toolMoreDoc!! is evaluated only when the safe call goes ahead, so a missing or mistyped
        // view just skips the listener.
        toolMoreDoc?.setOnClickListener(r9.c_2(this, 8, toolMoreDoc!!))

        val toolMore = getView()?.findViewById<View>(R.id.id_moredoc_btn) as? Button
        // toolMore is a Button, not an ImageButton. If the cast fails, the as? gives null and the
        // listener is skipped.
        toolMore?.setOnClickListener(v1.c_2(this, 7, toolMore!!))

        toolbarLayout = getView()?.findViewById<WritingToolbarLayout>(R.id.id_writing_toolbar)


        bottomBar = getView()?.findViewById<LinearLayout>(R.id.id_toolbar_pentool_set)
        bottomLayout = getView()?.findViewById<LinearLayout>(R.id.id_pen_tool_layout)
        rightLayout = getView()?.findViewById<LinearLayout>(R.id.id_simply_pentools)


        // Toolbar listeners go in before the state refreshes below, so the updates run against
        // fully wired toolbars.
        setupToolbarListeners()


        updateToolMode(false)
        updatePopupNoteIcon()

        // A value of false is passed here, as it is by the recent-documents listener and other
        // refresh paths.
        refreshToolbarLayout(false)

        lowLatencySurface = view.findViewById(R.id.id_low_laterncy_surfaceview)
        val isLowLatencyPDF = ConfigManager.viewerSettings.isLowLatencyEnabled()
        // Visibility follows the viewer setting, so when low latency is off the surface is GONE
        // and no renderer is set up.
        lowLatencySurface?.visibility = if (isLowLatencyPDF) View.VISIBLE else View.GONE
        if (isLowLatencyPDF) {
            lowLatencySurface?.let { target ->
                val renderer = target.renderer
                // A renderer is created only when the surface has none, so running this method
                // again on the same surface keeps the existing renderer and its front-buffer
                // setup.
                if (renderer == null) {
                    target.renderer = LowLatencyRenderer()
                    target.background = null
                    // A transparent pixel format and z-order on top let low-latency strokes draw
                    // over the PDF without hiding it. Without them the surface would cover the
                    // page content.
                    target.holder?.setFormat(PixelFormat.TRANSPARENT)
                    target.setZOrderOnTop(true)
                    val currentRenderer = target.renderer
                    if (currentRenderer != null) {
                        // Front-buffered rendering is attached only where the device supports it
                        val isSupported = LowLatencySurfaceView.isSupported
                        // The front-buffered renderer is attached only when supported. On other
                        // devices currentRenderer keeps a null frontBufferedRenderer, and drawing
                        // has to work without it.
                        if (isSupported) {
                            // The front-buffered renderer is built from both the surface and its
                            // renderer.
                            currentRenderer.frontBufferedRenderer = f1.g_2(
                                target,
                                currentRenderer
                            )
                        }
                    }
                }
            }
        }

        // The drag listener is attached only when the drag image exists in this layout.
        if (docTabDragImage != null) {
            val imageView = this.docTabDragImage
            imageView?.setOnDragListener(DragDropListener())
        }

        OperationGuard.inProgress
        val ctx = requireContext()


        val listener = object {}



        val holder = getActivityDataHolder()
        // The activity's data holder uses this fragment as its page scroller. When no holder is
        // available, nothing is set.
        holder?.pageScroller = this



        // Set only after the views and listeners above are wired.
        this.active = true

        // toolbarController is passed as it is at this point. If it is still null, the recording
        // toolbar gets null.
        recordingToolbar?.setRecordingControlInterface(this.toolbarController)

        recordingToolbar?.setRecordingToolbarActionListener(
            object : PlaybackListener {
                override fun onPlaybackStart() {
                    // Any active playback is paused before the rest of this step runs.
                    if (AudioPlayer.hasActiveController()) {
                        AudioPlayer.pause()
                    }
                    val docKey: String? = pdfDocument?.docKey
                    if (docKey != null) {
                        val currentDocKey = AudioPlayer.docKey
                        // Audio for this document loads only when no controller is active and the
                        // player holds a different docKey. This avoids reloading the same
                        // document, and a null docKey skips loading.
                        if (!AudioPlayer.hasActiveController() && docKey != currentDocKey) {
                            AudioPlayer.load(docKey)
                        }
                    }
                    hideAudioPlayer()
                }

                override fun onPlaybackStop() {
                    val docKey: String? = pdfDocument?.docKey
                    if (docKey != null) {
                        val currentDocKey = AudioPlayer.docKey
                        if (!AudioPlayer.hasActiveController() && docKey != currentDocKey) {
                            AudioPlayer.load(docKey)
                        }
                    }
                    // Stopping shows the audio control again. This mirrors hideAudioPlayer() in
                    // onPlaybackStart.
                    audioPlayerControl?.visibility = View.VISIBLE
                }

                override fun isPlaying(): Boolean {
                    // "Playing" here means the control is visible. It is not read from
                    // AudioPlayer, so it follows the visibility set by the two callbacks above.
                    return audioPlayerControl?.visibility == View.VISIBLE
                }
            }
        )

        audioPlayerContainer?.setAudioItemEditListener(WritingAudioCallback(this))

        audioPlayerContainer?.setAudioPlayingControlListener(AudioPlayerControlListener(this))


        // Posted to the PDF view so it runs after the current layout pass, when view sizes are
        // known.
        pdfView?.post(WritingLayoutRunnable(this, 5))


    }


}
