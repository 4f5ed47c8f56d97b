package com.belvirix.flexcilnote.writingView

import com.belvirix.androidpdfium.util.Size as PdfSize
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.HandlerThread
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import app.audio.PlaybackControls
import app.writing.listeners.WritingViewCallbacks
import app.fileimport.FileImportCallback
import clipboard.ClipHolder
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerPackManager
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerProvider
import com.belvirix.flexcilnote.ui.reddot.RedDotLayout
import com.belvirix.flexcilnote.ui.sync.SyncAnimatingView
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorChangeLayout
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomShapeColorChangeLayout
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
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy.LowLatencySurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteGripperHandle
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteTitleBar
import com.belvirix.flexcilnote.writingView.writingContent.scroll.PDFPageHistoryLayoutHandle
import app.content.ContentInfo
import app.control.ViewMetrics
import app.input.DrawingGestureHandler
import drawing.ToolSelectionHost
import app.writing.listeners.ActivityFlagUpdater
import app.writing.listeners.ToolListener
import app.drawing.model.CopyrightPolicy
import app.drawing.model.StoragePaths
import app.drawing.model.ToolMode
import pdf.gesture.GestureListener
import app.drawing2.PageRect
import jaldeto.ScrollController
import pageview.UndoStack
import pdfview.PdfView
import writing.pen.PenManager
import writing.pen.closed
import writing.pen.pathBuilder
import app.shape.ShapeObject
import annotation.RecentSticker
import annotation.StickerPackage
import app.sticker.StickerProviderHolder
import geometry.FileStorage
import app.drawing3.StrokeRenderer
import app.editing.TextBoxEditorManager
import app.document.core.TextCallback
import java.io.File
import android.graphics.RectF
import android.util.SizeF
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ValueUtils
import app.shape.TextAnnotation
import app.audio.AudioPlayer
import app.ui.callbacks.ActionListener
import com.belvirix.flexcilnote.activities.WritingViewActivity
import app.filemanager.option.ViewMode
import geometry.CryptoHelper
import geometry.GeometryUtils
import kotlin.math.sqrt
import app.writing.listeners.WritingLayoutRunnable
import pageindex.PageIndexCache
import pageindex.PageIndexEntry
import app.pagestore.PageModel
import app.gesture.GestureClassifier
import app.gesture.PointBounds
import app.gesture.SelectionState
import app.render.DefaultWrapper
import app.render.ConfigWrapper as ObjectNode
import app.render.RenderNode
import app.render.TreeCursor
import app.annotation.selection.AnnotationSelectionView
import app.annotation.selection.SelectionBox
import app.settings.ConfigManager
import app.config.SelectionRange
import undo.ChangeObjectOrderCommand
import util.ListUtils as ArrayUtils
import app.input.StrokeSampler
import app.drawing.model.ShapeType
import app.document.core.ItemIdListener
import app.shape.EditableShape.ControlPoint as ManipulationAction
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import app.control.DrawingResources
import app.document.core.DocumentManager
import flags.FeatureFlags
import app.mainui.DocumentSyncRunnable
import app.filemanager.option.InputMode
import writing.pen.ToolState
import android.widget.Button
import app.viewmode.PageLayoutMode
import app.document.core.RecentDocuments
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.appcompat.app.u_2
import app.audio.AudioRecorder
import common.ObjectHolder
import document.DocTabChangeListener
import pagehistory.PageHistoryStore
import app.pagestore.PageCacheManager
import kotlin.math.max
import kotlin.math.min
import annotation.TextBox
import draw.TextDrawer
import app.editing.TextBoxEditText
import app.drawing2.ParagraphBlock
import app.drawing2.TextStyle
import app.shape.TextAnnotation as TextAnnotationImpl
import app.render.SelectionBounds as SelectionNode
import app.render.TextRenderNode
import app.render.TextRenderNode as TextRunNode
import model.result.ResultHolder
import kotlin.Pair
import annotation.DrawingShape
import annotation.Shape
import annotation.ShapeInformation
import app.annotation.selection.SnapGuides
import app.input.ToolKind
import tordadex.ImageCache
import app.share.WritingActionRunnable
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.res.Configuration
import android.view.animation.DecelerateInterpolator
import androidx.activity.ActivityUtils
import writing.blink.AnnotationBlink
import app.writing.callbacks.PdfViewLongPressListener
import app.writing.listeners.AnnotationPdfUpdater
import app.writing.listeners.PageActionRunnable
import app.writing.listeners.PageSelectionListener
import app.writing.listeners.ToolPanelAnimationListener
import app.writing.listeners.WritingFragmentTask
import documents.DocumentIdListener
import app.filemanager.option.PopupDisplayMode
import app.pdf.session.PdfDocumentSession
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.belvirix.flexcilnote.writingView.belradex.SideContainerLayout
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import app.document.core.BitmapCache
import app.ui.actions.FloatingToolContainerListener
import java.util.Collections
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import app.writing.callbacks.PageRotateRunnable
import app.pdf.session.CacheRegistry
import app.belradex.SideMode
import app.dispatch.TaskRunnable
import app.writing.listeners.ViewPostInvoker
import android.util.Size
import app.drawing.CurvedLinePainter
import annotation.CurveAnnotation
import annotation.StrokeAnnotation
import app.shape.EditableShape
import app.shape.EditableShape.ControlPoint
import app.shape.ImageCropShape
import app.drawing2.PointHolder
import app.drawing2.StrokePoint
import android.view.animation.AnimationUtils
import core.AppEnvironment
import app.filemanager.option.PopupDisplayMode as PopupNoteDisplayMode
import history.UndoAction
import app.annotation.selection.MultipleObjectSelectionInfo
import app.shape.ShapeObject as SelectionController
import sync.DocumentReloadTask
import app.writing.listeners.FragmentStateRunnable
import app.writing.listeners.MultiTaskRunnable
import app.writing.listeners.WritingVisibilityRunnable
import java.lang.ref.WeakReference
import com.belvirix.flexciljsonmodel.jsonmodel.document.ReferenceLink
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioPlayerControlLayout
import undo.RemoveObjectCommand
import drawing.DrawingLayer
import app.writing.listeners.DelegatingCallback
import app.writing.listeners.NoOpStringCallback
import app.writing.listeners.OpenDocumentTask
import android.widget.TextView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.DropHereBottomPopupContainer
import app.writing.listeners.DocumentPageOpener
import app.writing.listeners.PdfViewTask
import app.pdf.session.FileHelper
import app.fileitem.FileItem
import app.reference.ReferenceAction
import app.reference.ReferenceList
import app.dispatch2.DispatchTask
import app.ui.callbacks.UiTaskRunnable
import app.callbacks.GoogleTranslateSender
import app.callbacks.HiTouchSender
import app.callbacks.StringCallback
import save.FileTaskHandler
import save.SaveManager
import common.ActionCallback
import device.SharedListHolder
import kotlin.jvm.internal.Ref
import geometry.HitTestConfig
import app.popup.container.LongPressHelper
import app.render.ConfigWrapperF
import app.render.EmptyWrapper
import kotlin.math.abs
import android.view.animation.AccelerateInterpolator
import app.drawing.model.AnnotationType
import geometry.ViewUtils
import app.shape.ShapeObject.SelectionType
import android.view.LayoutInflater
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupNoneSelectionMenuContainerLayout
import app.input.DrawingGestureSession
import layout.LayoutOptions
import drawing.DrawingLayer as RefreshTarget
import tasks.TaskRegistry
import android.graphics.PixelFormat
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy.LowLatencyRenderer
import app.writing.listeners.AudioPlayerControlListener
import app.writing.listeners.DragDropListener
import app.writing.listeners.WritingActionClickListener
import app.writing.listeners.WritingAudioCallback
import app.writing.listeners.WritingButtonClickListener
import app.writing.listeners.WritingDragHandler
import app.writing.listeners.WritingToolClickListener
import app.writing.listeners.WritingToolClickListener2
import app.writing.listeners.WritingViewClickListener
import app.throttle.OperationGuard
import app.audio.PlaybackListener
import android.graphics.Path
import android.util.ArrayMap
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupObjectMenuContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupPdfTextMenuContainerLayout
import app.modal.ModalCallback
import app.gesture2.TapPointData
import app.writing.listeners.PageAnnotationManager
import app.writing.listeners.PopupLongPressTask
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentItem as ScrapItem
import app.annotation.selection.ImageObject
import app.annotation.selection.getObjectKey
import common.PageGeometry
import common.UIConstants
import app.drawing2.Stroke as LineData
import app.drawing2.PointData
import app.drawing2.PageRect as RectData
import app.input.ToolKind as DrawingToolType
import history.UndoItem
import items.ItemStateListener
import annotation.ShapeInformation as HighlightObject
import app.annotation.selection.BaseObject as PageObject
import annotation.Shape as StrokeObject
import app.annotation.selection.TextBoxObject
import app.pagestore.MarkerType as ReferenceMode
import selection.GroupSelection
import selection.ImageSelection
import selection.TextSelection
import transform.ImageTransformState
import transform.MultiObjectSelection
import transform.ObjectSelection
import transform.SnapGuide
import transform.TextBoxTransformState
import app.drawing.model.DropAction as CopyrightAction
import app.drawing.model.DocumentRegistry as CopyrightManager
import app.drawing.model.DropOutcome as CopyrightNotice
import app.drawing.model.AnnotationType as ObjectType
import undo.GroupTransformUndoItem
import undo.ImageTransformUndoItem
import undo.TextBoxTransformUndoItem
import com.belvirix.flexcilnote.writingView.toolbar.pentool.ToolButtonListView.MoreButtonMode
import app.writing.listeners.WritingTaskRunnable
import save.SaveManager as FileTaskRegistry
import app.render.SelectionBounds
import app.writing.listeners.PopupDocumentTask
import writing.pen.ToolState.ToolType
import app.state.StateListener
import app.popup.NoneSelectionMenuListener
import app.ui.actions.FloatingToolCallbacks
import app.writing.listeners.CacheClearRunnable
import app.popup.PopupActionListener
import app.popup.container.PopupNoteContainerListener
import drawing.Drawable2 as DocumentAnchor
import app.shape.AnnotationTextItem
import app.settings.ViewStateCache
import androidx.core.view.isVisible
import app.writing.listeners.PopupNoteUpdater
import app.writing.listeners.ViewTaskRunnable
import app.popup.ObjectMenuListener
import selection.SingleObjectSelection
import android.graphics.Color
import app.pagestore.PageModel.Edge
import android.graphics.Matrix
import colors.ColorBlend
import app.pagestore.PageModel.AnnotationDrawer as HighlightRenderer
import lists.PointLists
import app.drawing.ShapeTool
import popupmenu.StickerMenuListener
import app.sticker.SelectionStickerResult
import app.writing.listeners.StickerBitmapCallback
import app.writing.listeners.StickerRestoreCallback
import analytics.AnalyticsTracker
import app.drawing.model.DocumentRegistry
import app.popup.listener.DragCallback
import app.popup.listener.NavigationViewType
import paging.PageScrollRunnable

/**
 * Hosts the writing screen: routes gesture, tool, editor and PDF view callbacks to the main and
 * secondary annotation views, and lays out the split popup note.
 */
class WritingFragment() : Fragment(), DrawingGestureHandler, GestureConnectorView.MovableHitTester,
    GestureConnectorView.ThreeFingerListener, GestureConnectorView.LongpressHitTester, GestureListener,
    TextBoxEditorManager.EditorCallbacks, PdfView.Callback, StrokeRenderer, ToolListener,
    PdfView.PageListener, PdfView.Listener, PdfView.LongpressHitTester, app.input.ModeChangeListener {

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

    /**
     * 항목 이벤트가 오면 도구 바 배치를 다시 갱신한다.
     */
    inner class ItemChangeListener : TextCallback {
        override fun onFirst(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onSecond(id: String) {
            refreshToolbarLayout(false)
        }
    }

    inner class PdfViewListener : AnnotationPDFView.Callback2 {
        override fun onAction() {
            layoutSplitPopupNote(false)
        }
    }

    var backButton: ImageButton? = null

    var docTabButton: ImageButton? = null

    var primaryPdfView: AnnotationPDFView? = null

    var statusBarHeight: Int = 0

    var pdfLoadingProgressLayout: PDFLoadingProgressLayout? = null

    var dimView: View? = null

    var primaryScrollController: ScrollController? = null

    var toolbarShadowView: View? = null

    var secondaryScrollController: ScrollController? = null

    var bottomSpacerView: View? = null

    @JvmField
    var pageHistoryHandle: PDFPageHistoryLayoutHandle? = null

    var snapshotBitmap: Bitmap? = null

    var gestureConnectorView: GestureConnectorView? = null

    var popupNoteGripperHandle: PopupNoteGripperHandle? = null

    var henaDrawingSurfaceView: HenaDrawingSurfaceView? = null

    @JvmField
    var popupNoteContainer: PopupNoteContainerLayout? = null

    var popupNoteCloseButton: ImageButton? = null

    var popupNoteTitleBar: PopupNoteTitleBar? = null

    var popupNoteLayout: RelativeLayout? = null

    var draggableToolbarButton: DraggableToobarImageButton? = null

    /** The toolbar, under the name the first-run tip anchors to it by. */
    val writingToolbarLayout: WritingToolbarLayout? get() = toolbarLayout

    var redDotLayout: RedDotLayout? = null

    var penButtonListView: PenButtonListView? = null

    var toolbarDragStartX: Float = 0.0f

    var toolButtonListView: ToolButtonListView? = null

    var isToolbarDragging: Boolean = false

    var toolbarButtonsLayout: LinearLayout? = null

    var renderThread: HandlerThread? = null

    var undoButton: ImageButton? = null

	@JvmField
	var playbackControls: PlaybackControls? = null

    var redoButton: ImageButton? = null

    var bookmarkButton: ImageButton? = null

    var isFirstLayout: Boolean = false

    var moreMenuButton: ImageButton? = null

    /**
     * This holds a side-navigation page move until a drag consumes it, and it is read as the
     * default target in SidePageDragListener.
     */
    var pendingPageMove: SideNavigationPageMoveItem? = null

    var pageListButton: ImageButton? = null

    // Property form of isPopupNoteVisible() for callers that read it as a value; the JVM name keeps
    // its getter apart from the function.
    val isPopupNoteVisible: Boolean
        @JvmName("popupNoteVisible") get() = isPopupNoteVisible()

    var docTabListView: DocTabListViewLayout? = null

    var toolbarLogoImage: ImageView? = null

    var isRecordingMode: Boolean = false

    var syncStatusImage: ImageView? = null

    var gestureListener: GestureListener? = null

    var isLoaded: Boolean = false

    var guideViewContainer: GuideViewContainer? = null

    var leftToolbarLayout: LinearLayout? = null

    var centerToolbarLayout: LinearLayout? = null

    var recordingToolbarSetLayout: RecordingToolbarSetLayout? = null

    var rightToolbarLayout: LinearLayout? = null

    var audioPlayerUIContainer: AudioPlayerUIContainer? = null

    var contentLayoutView: View? = null

    var rootLayoutView: View? = null

    var lowLatencySurfaceView: LowLatencySurfaceView? = null

    // Property form of getPopupNotePdfView() for callers that read it as a value.
    val popupNotePdfView: AnnotationPDFView?
        @JvmName("popupNotePdfView") get() = getPopupNotePdfView()

    var draggingSurfaceView: DraggingSurfaceView? = null

    var popupMenuViewContainer: PopupMenuViewContainer? = null

    @JvmField
    var secondaryPdfView: AnnotationPDFView? = null

    var isSplitMode: Boolean = false

    var lassoButton: ImageButton? = null

    @JvmField
    var floatingToolContainer: FloatingToolContainer? = null

    var blinkAnnotationView: BlinkAnnotationView? = null

    var touchCount: Int = 0

    var isScrolling: Boolean = false

    var isZooming: Boolean = false

    var isLongPressed: Boolean = false

    @JvmField
    var syncAnimatingView: SyncAnimatingView? = null

    var zoomScale: Float = 1.0f

    val toolSelectionHost: ToolSelectionHost = ToolSelectionHost(this)

    var touchDownPoint: PointF = PointF(0.0f, 0.0f)

    var objectEditMode: ObjectEditMode = ObjectEditMode.NONE

	@JvmField
	var lastTouchPoint: PointF = PointF()

    var selectedIndex: Int = -1

    var dragOffset: PointF = PointF(0.0f, 0.0f)

    var undoStack: UndoStack = UndoStack()

    var toolbarDragOffset: Pair<Float, Float> = Pair(0.0f, 0.0f)

    val callbackHandler: FileImportCallback = object : FileImportCallback {
        override fun onNameEntered(err: String) {
            Toast.makeText(getContext(), err, Toast.LENGTH_SHORT).show()
        }

        override fun onCancel() {
            // Cancelling returns to the tool that was current before.
            PenManager.reselectCurrentTool()
        }

        override fun saveState(): Bundle {
            return createCameraBundle()
        }

        override fun onDone() {
            // While a sticker bitmap is pending, finishing does not reselect the tool, so
            // add-image mode stays active.
            if (PenManager.stickerBitmap != null) {
                return
            }
            PenManager.reselectCurrentTool()
        }

        override fun onFilesSelected(files: List<File>) {
            // Only the first existing file is used.
            for (file in files) {
                if (file.exists()) {
                    val decode = FileStorage.BitmapDecoder.decodeOrientedBitmap(file)
                    if (decode != null) {
                        showAddObjectGuide()
                        // The bitmap is set and the name cleared before the tool mode switches to
                        // add-image, so that mode starts with an unnamed image.
                        PenManager.stickerBitmap = decode
                        PenManager.stickerName = null
                        PenManager.toolMode = ToolMode.toolMode_addImage
                    } else {
                        PenManager.reselectCurrentTool()
                    }
                    break
                }
            }
        }
    }

    var longPressPoint: PointF = PointF(0.0f, 0.0f)

    companion object {
        const val REQUEST_CODE = 0

        // Builds the extras for the camera picker. Width and height caps are a quarter of the
        // screen, so a 2000x1200 screen gives 500x300, and the image size cap is 2 * 1024 * 1024 =
        // 2097152 bytes.
        fun createCameraBundle(): Bundle {
            val maxWidth: Int = (ViewMetrics.screenSize.width / 4f).toInt()
            val maxHeight: Int = (ViewMetrics.screenSize.height / 4f).toInt()
            // The external cache is preferred and the user cache is used only when the external
            // path is null. Captures go into a "camera" subfolder of whichever path is chosen.
            var path: String? = StoragePaths.externalCachePath ?: StoragePaths.userCachePath
            val saveDirectory: String = String.format("%s/%s", *arrayOf<Any?>(path, "camera"))
            val bundle = Bundle()
            bundle.putInt("extra.max_width", maxWidth)
            bundle.putInt("extra.max_height", maxHeight)
            // The long conversion applies to 1024 before the multiply, so the product is computed
            // as a Long.
            bundle.putLong("extra.image_max_size", 2 * 1024 * 1024.toLong())
            bundle.putString("extra.save_directory", saveDirectory)
            return bundle
        }

        // Lights up at most one drop target. The order of the checks sets the priority: bottom
        // wins when it holds the dragged rect's centre, then right, then left. When none match,
        // all three are switched off.
        fun updateDropHereGuides(fragment: WritingFragment, baseRect: Rect) {
            val bottomRect: Rect? = fragment.dropHereBottomPopup?.getGuideDisplayRect()
            val rightRect: Rect? = fragment.dropHereRightPopup?.getGuideDisplayRect()
            val leftRect: Rect? = fragment.dropHereLeftPopup?.getGuideDisplayRect()
            // Horizontal inset of the side drop regions, in pixels.
            val guideInset: Int = 70
            val rightGuideRegion: Rect = Rect(
                baseRect.left,
                baseRect.top,
                baseRect.right - guideInset,
                baseRect.bottom
            )
            val leftGuideRegion: Rect = Rect(
                baseRect.left + guideInset,
                baseRect.top,
                baseRect.right,
                baseRect.bottom
            )
            // The popup is looked up again here because the earlier lookups kept only its rect. If
            // it is now null the function returns without changing any activation state.
            if (bottomRect != null && bottomRect.contains(baseRect.centerX(), baseRect.centerY())) {
                (fragment.dropHereBottomPopup ?: return).setActivateUI(true)
            } else if (rightRect != null && rightRect.intersect(rightGuideRegion)) {
                (fragment.dropHereRightPopup ?: return).setActivateUI(true)
            } else if (leftRect != null && leftRect.intersect(leftGuideRegion)) {
                (fragment.dropHereLeftPopup ?: return).setActivateUI(true)
            } else {
                fragment.dropHereBottomPopup?.setActivateUI(false)
                fragment.dropHereRightPopup?.setActivateUI(false)
                fragment.dropHereLeftPopup?.setActivateUI(false)
            }
        }

        // Adds a sticker made from the bitmap to the pack at the given index in the adapter's
        // list. Nothing happens when the index is negative, when it is past the end of the list,
        // or when createSticker returns null.
        fun addStickerFromBitmap(fragment: WritingFragment, bitmap: Bitmap?, pageRect: PageRect, index: Int, addToCollection: Boolean) {
            if (index < 0) {
                return
            }
            // Without a bitmap there is no sticker to make.
            if (bitmap == null) {
                return
            }
            val stickerPackIdentifier: String? = StickerProviderHolder().getStickerAdapter().getStickerList().getOrNull(index) as String?
            if (stickerPackIdentifier != null) {
                val stickerPack: StickerPackage? = StickerProviderHolder().getStickerAdapter().findStickerPack(stickerPackIdentifier)
                val toast: Toast
                if (stickerPack != null) {
                    val stickerList: MutableList<RecentSticker> = stickerPack.stickers.toMutableList()
                    // Once the pack holds maxPremiumCount stickers or more, the new sticker is not
                    // created and only the limit toast is shown.
                    if (stickerList.size >= StickerProvider().maxPremiumCount) {
                        toast = Toast.makeText(fragment.context, String.format(fragment.getString(R.string.stickerpack_limit_count), *arrayOf<Any>(StickerProviderHolder().getStickerAdapter().maxPremiumCount)), Toast.LENGTH_SHORT)
                    } else {
                        val recentSticker: RecentSticker? = StickerProviderHolder().getStickerAdapter().createSticker(bitmap, pageRect, stickerPackIdentifier)
                        if (recentSticker == null) {
                            return
                        }
                        stickerList.add(recentSticker)
                        // The pack is stored again as a new StickerPackage carrying the grown
                        // list. The title and content code are asserted non-null here, so a pack
                        // missing either throws at this point.
                        StickerProviderHolder().getStickerAdapter().addStickerToPack(StickerPackage(stickerPackIdentifier, stickerPack.title, stickerPack.contentCode, stickerPack.copyright, stickerPack.password, stickerList), stickerPackIdentifier)
                        if (addToCollection) {
                            StickerPackManager.addToCollections(ContentInfo(stickerPackIdentifier, "", "", stickerPackIdentifier, System.currentTimeMillis()))
                        }
                        fragment.refreshStickerList()
                        // The activity flag update runs 250 ms later, after refreshStickerList has
                        // been called. It is skipped when the fragment has no view.
                        fragment.view?.postDelayed(ActivityFlagUpdater(fragment, addToCollection), 250L)
                        toast = Toast.makeText(fragment.context, fragment.getString(R.string.add_selection_sticker_complete), Toast.LENGTH_SHORT)
                    }
                } else {
                    toast = Toast.makeText(fragment.context, fragment.getString(R.string.add_selection_sticker_complete), Toast.LENGTH_SHORT)
                }
                toast.show()
            }
        }

        // Copies the current selection of secondaryPdfView to the clipboard, choosing the path by
        // selection type. Every path returns silently when its required piece is missing, such as
        // the view, the document key, the clipboard service or the text.
        fun copySelection(fragment: WritingFragment) {
            val selectionType: ShapeObject.SelectionType? = fragment.secondaryPdfView?.getSelectionType()
            if (selectionType != null) {
                var z: Boolean
                when (selectionType) {
                    ShapeObject.SelectionType.IMAGE_OBJECT, ShapeObject.SelectionType.IMAGE_CROP -> {
                        // z records whether the image clip was placed on the clipboard directly.
                        // If it was not, the object copy is tried as a fallback.
                        z = false
                        val curDocumentKey: String? = fragment.secondaryPdfView?.getCurDocumentKey()
                        if (curDocumentKey != null) {
                            val singleImageSelectionObject: CroppedImageObject? = fragment.secondaryPdfView?.getSingleImageSelectionObject()
                            if (singleImageSelectionObject != null && singleImageSelectionObject.getCopyright() == null) {
                                val clipboardManager: ClipboardManager? = fragment.context?.getSystemService("clipboard") as? ClipboardManager
                                if (clipboardManager != null) {
                                    val clipHolder = ClipHolder(1)
                                    val contentResolver: AnnotationPDFView? = fragment.secondaryPdfView
                                    if (contentResolver != null && contentResolver.fillClipboardHolder(clipHolder)) {
                                        // The first clip item is an intent tagged with the source
                                        // document key, for pasting inside the app. When the
                                        // holder gives an existing file, its content URI is added
                                        // as a second item for other apps.
                                        val intent: Intent = Intent()
                                        intent.setType("belvirix/clipboardatas")
                                        intent.putExtra("fromdoc", curDocumentKey)
                                        val mimeTypes = ArrayList<String>()
                                        mimeTypes.add("text/vnd.android.intent")
                                        mimeTypes.add("image/*")
                                        val strArray: Array<String> = mimeTypes.toTypedArray()
                                        val clipData: ClipData = ClipData("image", strArray, ClipData.Item(intent))
                                        if (clipHolder.path != null) {
                                            val file: File = File(clipHolder.path as String)
                                            if (file.exists() && file.isFile) {
                                                try {
                                                    val context: Context = fragment.requireContext()
                                                    // getUriForFile throws when the file lies outside
                                                    // the provider's configured paths. The exception is
                                                    // caught, so the clip is still set, just without the
                                                    // URI item.
                                                    val uriForFile: Uri? = FileProvider.getUriForFile(context, context.packageName + ".sharefileprovider", file)
                                                    if (uriForFile != null) {
                                                        clipData.addItem(ClipData.Item(uriForFile))
                                                    }
                                                } catch (exception: Exception) {
                                                    exception.printStackTrace()
                                                }
                                            }
                                        }
                                        clipboardManager.setPrimaryClip(clipData)
                                        z = true
                                    }
                                }
                            }
                        }
                        // The copied-image toast appears after either the direct clip or the
                        // object copy succeeds. If neither succeeds, the function returns with no
                        // message.
                        if (z || fragment.copyObjectsToClipboard()) {
                            Toast.makeText(fragment.context, R.string.msg_copied_image, Toast.LENGTH_SHORT).show()
                            return
                        }
                        return
                    }
                    ShapeObject.SelectionType.STICKYNOTE_OBJECT, ShapeObject.SelectionType.MULTIPLE_OBJECT, ShapeObject.SelectionType.MULTIPLE_OBJECT_MIXEDTYPE -> {
                        if (fragment.copyObjectsToClipboard()) {
                            Toast.makeText(fragment.context, R.string.msg_copied_annotations, Toast.LENGTH_SHORT).show()
                            return
                        }
                        return
                    }
                    else -> {
                        // This branch handles text-type selections.
                        val copyHandler: CopyrightPolicy? = fragment.secondaryPdfView?.getCopyrightContentPolicy()
                        if (copyHandler != null && copyHandler.textCopyRestricted) {
                            // Text copying is restricted; only the selected objects may be copied.
                            if (!fragment.copyObjectsToClipboard()) {
                                return
                            }
                        } else {
                            val selectedText: String? = fragment.secondaryPdfView?.getTextInSelection()
                            // A null or empty selection logs a warning and shows no toast.
                            if (selectedText == null || selectedText.isEmpty()) {
                                Log.w("warning", "selection text is empty")
                                return
                            }
                            val clipboardManager: ClipboardManager? = fragment.context?.getSystemService("clipboard") as? ClipboardManager
                            if (clipboardManager == null) {
                                return
                            }
                            val mimeTypes = ArrayList<String>()
                            mimeTypes.add("text/plain")
                            var intent: Intent? = null
                            // fillClipboardHolder is called with null here only to check whether
                            // an in-app payload exists. When it does and a document key is
                            // present, the text item also carries the source intent and its mime
                            // type is listed.
                            if (fragment.secondaryPdfView?.fillClipboardHolder(null) == true) {
                                val curDocumentKey: String? = fragment.secondaryPdfView?.getCurDocumentKey()
                                if (curDocumentKey != null) {
                                    intent = Intent()
                                    intent.setType("belvirix/clipboardatas")
                                    // The key is copied into a new String before being put into
                                    // the intent.
                                    intent.putExtra("fromdoc", String(curDocumentKey.toCharArray()))
                                    mimeTypes.add("belvirix/clipboardatas")
                                }
                            }
                            val clipData: ClipData.Item = if (intent != null) ClipData.Item(selectedText, intent, null) else ClipData.Item(selectedText)
                            val strArray: Array<String> = mimeTypes.toTypedArray()
                            clipboardManager.setPrimaryClip(ClipData("text", strArray, clipData))
                        }
                        Toast.makeText(fragment.context, R.string.msg_copied_text, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        @JvmStatic
        fun sendObjOdrDirection(fragment: WritingFragment, objOdrDirection: PageModel.Edge) {
            var view: AnnotationPDFView? = null
            val pdf = fragment.pdfView
            if (pdf?.hasSelection() == true) {
                view = fragment.pdfView
            } else {
                val popupPdf = fragment.getPopupNotePdfView()
                if (popupPdf?.hasSelection() == true) {
                    view = fragment.getPopupNotePdfView()
                }
            }
            if (view != null) {
                // Any open text-box editor is detached before the order command runs.
                if (TextBoxEditorManager.isEditing()) {
                    TextBoxEditorManager.detachEditor()
                }
                val selection = view.selectedAnnotation

                if (selection is AnnotationSelectionView) {
                    val objectId = selection.objectId
                    val item = view.pdfDocumentItem
                    if (item != null) {
                        val key = item.getPageKey(objectId)
                        if (key != null) {
                            val annotationData = selection.annotationData
                            // The strings are rebuilt from their characters so the command
                            // receives its own String instances.
                            val originalText = String(annotationData.key.toCharArray())
                            val docKey = view.curDocumentKey ?: return
                            val chars = listOf(originalText)
                            val command = ChangeObjectOrderCommand(docKey, chars, objOdrDirection, key)
                            view.performUndoableAction(command)
                        }
                    }
                } else if (selection is SelectionBox) {
                    val objectId = selection.objectId
                    val item = view.pdfDocumentItem
                    if (item != null) {
                        val key = item.getPageKey(objectId)
                        if (key != null) {
                            val selectedObjects = selection.getSelectedObjects()
                            val chars = ArrayList<String>()
                            val iterator = selectedObjects.iterator()

                            while (iterator.hasNext()) {
                                chars.add(String(iterator.next().getKey().toCharArray()))
                            }

                            val docKey = view.curDocumentKey ?: return
                            val command = ChangeObjectOrderCommand(docKey, chars, objOdrDirection, key)
                            view.performUndoableAction(command)
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun updateAudioPlayingMode(fragment: WritingFragment, deferred: Boolean) {
            if (deferred) {
                fragment.view?.post(WritingLayoutRunnable(fragment, 2))
            } else {
                val isActive = AudioPlayer.hasActiveController()
                val pdf = fragment.pdfView
                pdf?.setAudioPlayingMode(isActive)
                fragment.getPopupNotePdfView()?.setAudioPlayingMode(isActive)
            }
        }

        @JvmStatic
        fun forwardToActivity(fragment: WritingFragment, text: String?) {
            (fragment.activity as? WritingViewActivity)?.handleForward(text)
        }

        @JvmStatic
        fun isToolAllowed(event: MotionEvent): Boolean {
            val toolType = event.getToolType(0)
            if (ConfigManager.viewerSettings.isFingerTouchDisabled() && toolType == MotionEvent.TOOL_TYPE_FINGER) {
                return false
            } else if (ConfigManager.viewerSettings.isPenOnlyMode() && toolType != MotionEvent.TOOL_TYPE_MOUSE && toolType != MotionEvent.TOOL_TYPE_STYLUS && toolType != MotionEvent.TOOL_TYPE_ERASER) {
                return false
            } else {
                return true
            }
        }

        @JvmStatic
        fun buildDocumentPageIndex(annotationPDFView: AnnotationPDFView?) {
            if (annotationPDFView != null) {
                val item = annotationPDFView.pdfDocumentItem ?: return
                val displayPages = annotationPDFView.displayPageIndexes
                // When no pages are displayed, the range falls back to the current page alone.
                val startPage = ArrayUtils.firstOrNull(displayPages) ?: annotationPDFView.currentPage
                val endPage = ArrayUtils.lastOrNull(displayPages) ?: annotationPDFView.currentPage

                // If startPage is greater than endPage, this range is empty and nothing is
                // recorded.
                for (index in startPage..endPage) {
                    val pages = item.pages
                    val page = if (pages != null) pages.getOrNull(index) else null
                    if (page != null) {
                        val documentInfo = item.document
                        if (documentInfo != null) {
                            val attachmentPdfDir = documentInfo.getAttachmentPdfDir()
                            if (attachmentPdfDir != null) {
                                val attachmentPage = page.attachmentPage
                                if (attachmentPage != null) {
                                    val filePath = attachmentPage.file
                                    if (filePath != null) {
                                        val docKey = ValueUtils.formatChecked(arrayOf<Any>(attachmentPdfDir, filePath), 2, "%s/%s", "format(...)")
                                        val fileLocation = page.attachmentPage
                                        if (fileLocation != null) {
                                            val attachmentIndex = fileLocation.index
                                            val indexEntry = if (PageIndexCache.entries.containsKey(docKey)) {
                                                PageIndexCache.entries[docKey]
                                            } else {
                                                val entry = PageIndexEntry(docKey)
                                                PageIndexCache.entries[String(docKey.toCharArray())] = entry
                                                entry
                                            }
                                            if (indexEntry != null) {
                                                val pagesList = indexEntry.pages
                                                if (!pagesList.contains(attachmentIndex)) {
                                                    pagesList.add(attachmentIndex)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun clearDocumentCache(docKey: String) {
            SaveManager.handler?.queueCachedThumbnailSave(docKey)
        }
    }

    @JvmField
    var active = false

    @JvmField
    var dataSource: WritingViewCallbacks? = null

    @JvmField
    var toolbarController: PlaybackControls? = RecordingToolbarControls(this)

    @JvmField
    var recordingToolbar: RecordingToolbarSetLayout? = null

    @JvmField
    var audioPlayerContainer: AudioPlayerUIContainer? = null

    @JvmField
    var contentView: View? = null

    @JvmField
    var pdfView: AnnotationPDFView? = null

    var leftToolButton: ImageButton? = null

    var pendingPinchScale: Pair<Float, Float> = Pair(0f, 0f)

    var dividerView: View? = null

    var overlayView: View? = null

    @JvmField
    var bottomDividerView: View? = null

    var gripperHandle: PopupNoteGripperHandle? = null

    var drawingSurface: HenaDrawingSurfaceView? = null

    var actionButton: ImageButton? = null

    fun onIndexChanged(index: Int?) {
        applyIndexChange(index)
    }

    // Returns true only when the stroke closes on itself and selects text on a page of
    // secondaryPdfView; with no secondary view nothing is recognized.
    fun recognizeClosedCurve(trajectory: PointBounds): Boolean {
        val pdf = secondaryPdfView ?: return false
        val trajectory2 = trajectory.points

        GestureClassifier.buildGrid(trajectory2)
        // A stroke counts as closed when the areas around its first and last points overlap
        var passes = false
        // Strokes with fewer than 10 points are never treated as closed, so short flicks cannot
        // trigger a selection.
        if (trajectory2.size >= 10) {
            val firstPoint = trajectory.getFirstPoint()
            val lastPoint = trajectory.getLastPoint()
            val normalGripperSize = CryptoHelper.paddingTiny
            val supportSize = RectF(0f, 0f, normalGripperSize, normalGripperSize)

            val firstRect = GestureClassifier.rectCenteredAt(firstPoint, supportSize)
            val lastRect = GestureClassifier.rectCenteredAt(lastPoint, supportSize)
            // The second rectangle passed here is built from lastRect's left/top and supportSize's
            // right/bottom, not lastRect's own right/bottom.
            if (firstRect.intersects(lastRect.left, lastRect.top, supportSize.right, supportSize.bottom)) {
                passes = true
            } else {
                // Fallback when the endpoints alone are apart: compare every point in the first
                // quarter of the stroke with every point in the last quarter. With 40 points,
                // points 0–9 are tested against points 30–39, which is 100 rectangle checks.
                val firstPts = ArrayList<PointF>()
                val lastPts = ArrayList<PointF>()
                // Taking a quarter of the size keeps the two lists disjoint, so both always hold
                // exactly this many points and the indexed loops below stay in range.
                val isClosedballs = (trajectory2.size * 0.25f).toInt()
                val pointCount = trajectory2.size
                var index = 0
                while (index < pointCount) {
                    if (index < isClosedballs)
                        firstPts.add(trajectory2[index])
                    else if (index >= trajectory2.size - isClosedballs)
                        lastPts.add(trajectory2[index])
                    ++index
                }
                outer@ for (i in 0 until isClosedballs) {
                    for (j in 0 until isClosedballs) {
                        val firstRect2 = GestureClassifier.rectCenteredAt(firstPts[i], supportSize)
                        val lastRect2 = GestureClassifier.rectCenteredAt(lastPts[j], supportSize)
                        if (firstRect2.intersects(lastRect2.left, lastRect2.top, lastRect2.right, lastRect2.bottom)) {
                            passes = true
                            break@outer
                        }
                    }
                }
            }
        }
        if (!passes) {
            return false
        } else {
            // A null result means the stroke could not be mapped onto any page, and the curve is
            // rejected.
            val pageConvert = pdf.convertToPageCoordinates(trajectory)
            return if (pageConvert == null) {
                false
            } else {
                val pIndex = pageConvert.first as Int
                val trajInPage = pageConvert.second as PointBounds
                val pageResult = pdf.getPageResult(pIndex)
                if (pageResult == null) {
                    false
                } else {
                    val rootNode = pageResult.renderNode
                    val trajBounds = RectF(rootNode.bounds)
                    val itemNodes = ArrayList<RenderNode>()
                    val regionNodes = ArrayList<RenderNode>()
                    val originOffset = trajInPage.bounds
                    val delta = PointF(originOffset.left, originOffset.top)
                    val trajRect = RectF(trajInPage.getBounds())
                    val centerPoint = PointF(trajInPage.getBounds().centerX(), trajInPage.getBounds().centerY())
                    val size = SizeF(trajRect.width(), trajRect.height())
                    var recognized = false
                    var box: SelectionState? = null
                    // A stroke whose bounding-box diagonal is under 3 page units is too small to
                    // enclose text. For example, 2 × 2 gives about 2.83, which is rejected.
                    if (sqrt((size.height * size.height + size.width * size.width).toDouble()).toFloat() < 3f) {
                        recognized = false
                    } else {
                        // Walks three levels of the page tree: top nodes and their children are
                        // used only when their bounds, grown by 10% per side, hold the stroke's
                        // center. Only the third-level items are collected.
                        for (wrapper in rootNode.children) {
                            val insetX = wrapper.bounds.width() * 0.1f
                            val insetY = wrapper.bounds.height() * 0.1f
                            val expanded = RectF(wrapper.bounds)
                            // Node bounds are shifted by the stroke's page origin so that they
                            // share the stroke's coordinate space before any test.
                            expanded.offset(delta.x, delta.y)
                            expanded.inset(-insetX, -insetY)
                            // The min/max rebuild keeps the rectangle ordered before contains(),
                            // which expects left ≤ right and top ≤ bottom.
                            val normalized = RectF(Math.min(expanded.left, expanded.right), Math.min(expanded.top, expanded.bottom),
                                Math.max(expanded.left, expanded.right), Math.max(expanded.top, expanded.bottom)
                            )
                            if (normalized.contains(centerPoint.x, centerPoint.y)) {
                                for (child in wrapper.children) {
                                    val childInsetX = child.bounds.width() * 0.1f
                                    val childInsetY = child.bounds.height() * 0.1f
                                    val childExpanded = RectF(child.bounds)
                                    childExpanded.offset(delta.x, delta.y)
                                    childExpanded.inset(-childInsetX, -childInsetY)
                                    val childNormalized = RectF(Math.min(childExpanded.left, childExpanded.right), Math.min(childExpanded.top, childExpanded.bottom),
                                        Math.max(childExpanded.left, childExpanded.right), Math.max(childExpanded.top, childExpanded.bottom)
                                    )
                                    if (childNormalized.contains(centerPoint.x, centerPoint.y)) {
                                        for (item in child.children) {
                                            if (GeometryUtils.intersectsRect(trajBounds, item.bounds)) {
                                                val itemInsetX = item.bounds.width() * 0.1f
                                                // Vertical growth is 150% of the item height,
                                                // compared with 10% horizontally, so a loop drawn
                                                // well above or below a line still counts as
                                                // enclosing it.
                                                val itemInsetY = item.bounds.height() * 1.5f
                                                val itemExpanded = RectF(item.bounds)
                                                itemExpanded.offset(delta.x, delta.y)
                                                itemExpanded.inset(-itemInsetX, -itemInsetY)
                                                if (GeometryUtils.containsRect(itemExpanded, trajRect)) {
                                                    itemNodes.add(item)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        recognized = false
                        if (itemNodes.size != 0) {
                            var unionRect: RectF? = null
                            for (itemNode in itemNodes) {
                                regionNodes.clear()
                                for (region in itemNode.children) {
                                    // A region counts as enclosed when the stroke holds its core,
                                    // which is the region shrunk by 40% of its width and 25% of
                                    // its height per side. That core is empty on the x axis, so in
                                    // practice only a loose overlap is needed.
                                    val regionInsetX = region.bounds.width() * 0.4f
                                    val regionInsetY = region.bounds.height() * 0.25f
                                    val regionRect = RectF(region.bounds)
                                    regionRect.offset(delta.x, delta.y)
                                    val coreRect = RectF(regionRect)
                                    coreRect.inset(regionInsetX, regionInsetY)
                                    if (GeometryUtils.containsRect(trajRect, coreRect) && region is DefaultWrapper) {
                                        regionNodes.add(region)
                                        // unionRect takes the first region rectangle itself and
                                        // then grows in place. It is never reset between items, so
                                        // it gathers regions from every item examined.
                                        if (unionRect == null) {
                                            unionRect = regionRect
                                        } else {
                                            unionRect.union(regionRect)
                                        }
                                    }
                                }

                                if (regionNodes.size > 0) {
                                    if (regionNodes.size == 1) {
                                        val singleNode = regionNodes.single()
                                        if (singleNode != null) {
                                            // A lone ObjectNode match is skipped rather than
                                            // turned into a text selection.
                                            if (singleNode is ObjectNode) {
                                                continue
                                            }
                                            val singleRect = RectF(singleNode.bounds)
                                            singleRect.offset(delta.x, delta.y)
                                            val singleNormalized = RectF(Math.min(singleRect.left, singleRect.right), Math.min(singleRect.top, singleRect.bottom),
                                                Math.max(singleRect.left, singleRect.right), Math.max(singleRect.top, singleRect.bottom)
                                            )
                                            // When exactly one region matched, the stroke's center
                                            // must also lie inside that region, or the item is
                                            // dropped.
                                            if (!singleNormalized.contains(centerPoint.x, centerPoint.y)) {
                                                regionNodes.clear()
                                                continue
                                            }
                                        }
                                    }

                                    val containsCenter = if (unionRect == null) {
                                        false
                                    } else {
                                        val union = unionRect
                                        val unionNormalized = RectF(Math.min(union.left, union.right), Math.min(union.top, union.bottom),
                                            Math.max(union.left, union.right), Math.max(union.top, union.bottom)
                                        )
                                        unionNormalized.contains(centerPoint.x, centerPoint.y)
                                    }
                                    if (containsCenter) {
                                        val state = SelectionState()
                                        // The selection runs from the start of the first enclosed
                                        // region to the end of the last one, in child order.
                                        state.style = SelectionRange(
                                            TreeCursor(regionNodes.first(), TreeCursor.Location.startOfObject),
                                            TreeCursor(regionNodes.last(), TreeCursor.Location.endOfObject)
                                        )
                                        state.bounds = if (unionRect == null) RectF() else unionRect
                                        box = state
                                        // The first item whose union holds the stroke's center
                                        // wins, and later items are not examined.
                                        break
                                    }
                                }
                            }
                        }
                    }
                    if (box != null) {
                        box.pageIndex = pIndex
                        pdf.addMultipleWordSelection(
                            TextAnnotation(box.pageIndex, box.style, box.bounds),
                            "recognizeAnnotationClosedCurve"
                        )
                        recognized = true
                    }
                    if (recognized) {
                        // After a successful recognition the drawn lasso is cleared, so it does
                        // not remain as ink.
                        drawingSurface?.clearCanvas("recognizeAnnotationClosedCurve")
                        showSelectionPopup()
                    }
                    recognized
                }
            }
        }
    }

    override fun onRangeChanged(pageIndex: Int, pageIndex1: Int, pageIndex2: Int) {
        showPageSliderGuide(pageIndex, pageIndex1, pageIndex2)
    }

    override fun onScaleAroundPivot(scale: Float, pivot: PointF) {}

    // UI Layout/Setup
    fun layoutSplitPopupNote(force: Boolean) {
        if (!isSplitPopupMode()) return
        try {
            val divider = dividerView
            val isSplitVisible = divider?.visibility == View.VISIBLE
            val popup = popupNoteContainer ?: return
            val overlay = bottomDividerView ?: return
            // Both views are force-unwrapped, so the one chosen must exist at this point. A null
            // here ends in the catch below, and the layout is left unchanged.
            val targetView = if (isSplitVisible) dividerView!! else overlayView!!
            val viewWidth = requireView().width
            val targetLayout = targetView.layoutParams as LinearLayout.LayoutParams
            val overlayParams = popup.layoutParams as FrameLayout.LayoutParams
            val gripWidth = resources.getDimension(R.dimen.writing_split_popupnote_gripper_width) / 2f
            // The popup starts below the pen toolbar unless the view mode is full screen.
            val targetY = when (ConfigManager.getLaserMode()) {
                ViewMode.FULL -> 0.0f
                ViewMode.SIMPLY, ViewMode.MEDIUM -> resources.getDimension(R.dimen.writing_pentoolbar_height)
            }
            popup.y = targetY
            if (isSplitVisible) {
                if (!force) {
                    val targetWidth = popup.splitPopupSize.width.toInt()
                    // The gripper straddles the popup's edge by half its width, so it sits centred
                    // on the boundary.
                    gripperHandle!!.x = (viewWidth - targetWidth).toFloat() - gripWidth
                    popup.x = (viewWidth - targetWidth).toFloat()
                    overlayParams.width = targetWidth.toInt()
                    overlayParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    targetLayout.width = overlayParams.width
                    targetLayout.height = ViewGroup.LayoutParams.MATCH_PARENT
                } else {
                    targetView.x = viewWidth.toFloat() - popup.width
                    popup.x = overlay.x
                    overlayParams.width = overlay.width
                    targetLayout.width = overlay.width
                }
            } else {
                if (!force) {
                    val targetWidth = popup.splitPopupSize.width
                    gripperHandle!!.x = targetWidth.toFloat() - gripWidth
                    overlayParams.width = targetWidth.toInt()
                    overlayParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    targetLayout.width = overlayParams.width
                    targetLayout.height = ViewGroup.LayoutParams.MATCH_PARENT
                } else {
                    overlayParams.width = overlay.width
                    targetLayout.width = overlay.width
                }
                popup.x = 0f
            }
            // New params are assigned instead of mutating the old ones, so the parent sees a
            // change and lays the view out again.
            targetView.layoutParams = LinearLayout.LayoutParams(targetLayout.width, targetLayout.height)
            targetView.requestLayout()
            overlay.visibility = View.GONE
            val config = ConfigManager.toolSettings
            // The final width is saved so the next non-forced layout uses the same size.
            config.setSplitPopupSize(SizeF(overlayParams.width.toFloat(), overlayParams.height.toFloat()))
            // The popup's params are applied on the next frame, after the divider's relayout has
            // been requested.
            view?.post { popup.layoutParams = overlayParams }
            clearSelections()
        } catch (_: Exception) {
        }
    }

    fun isPopupNoteVisible(): Boolean {
        val popup = popupNoteContainer
        return popup != null && popup.visibility == View.VISIBLE
    }

    @JvmField
    var sideMenuButton: ImageButton? = null

    var editMode: ObjectEditMode = ObjectEditMode.NONE

    @JvmField
    val dropHereHelper = StrokeSampler

    @JvmField
    var activeIndex: Int = 0

    /**
     * Both the start and the end of an item id operation refresh item state the same way.
     */
    inner class ItemIdCallback : ItemIdListener {
        override fun onStarted(id: String) {
            updateItemState(false)
        }

        override fun onCompleted(id: String) {
            updateItemState(false)
        }
    }

    inner class PdfViewChangeCallback : AnnotationPDFView.ChangeListener {
        override fun onChanged() {
            updateAnnotationState(false)
        }
    }

    fun onPointerDown(pt: PointF) {
        // While the sampler is paused a manipulation is already under way, so a new pointer-down
        // starts nothing.
        if (!dropHereHelper.isPaused) {
            // In split secondary mode the shape type comes from the popup note's view, but
            // hit-testing below always uses secondaryPdfView.
            val shapeValue = if (isSplitPopupMode()) {
                getPopupNotePdfView()?.shapeValue
            } else {
                pdfView?.shapeValue
            }
            // These three shape types hit-test individual points instead of handles.
            val isPencil = (shapeValue == ShapeType.freeformpolygon.value || shapeValue == ShapeType.polyline.value || shapeValue == ShapeType.polylinecurve.value)

            if (!isPencil) {
                val r = if (secondaryPdfView != null) {
                    secondaryPdfView?.determineManipulationActionToolOnDown(PointF(pt.x, pt.y))
                } else null

                // A null result (no secondaryPdfView) also differs from NONE, so it enters this
                // branch, pauses the sampler, then falls to else and unpauses; either way the
                // method returns without pencil handling.
                if (r?.first != ManipulationAction.NONE) {
                    // Sampling is paused before the action is known; the else branch restores it
                    // when the action maps to no edit mode.
                    dropHereHelper.isPaused = true
                    when(r?.first) {
                        ManipulationAction.LINE_LEFT -> {
                            editMode = ObjectEditMode.LINE_START
                            // The second element of the pair is the offset between the touch and
                            // the handle, kept so the handle does not jump when the drag starts.
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        ManipulationAction.LINE_RIGHT -> {
                            editMode = ObjectEditMode.LINE_END
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        ManipulationAction.LEFTTOP -> {
                            editMode = ObjectEditMode.RESIZING_LT
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        ManipulationAction.RIGHTTOP -> {
                            editMode = ObjectEditMode.RESIZING_RT
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        ManipulationAction.LEFTBOTTOM -> {
                            editMode = ObjectEditMode.RESIZING_LB
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        ManipulationAction.RIGHTBOTTOM -> {
                            editMode = ObjectEditMode.RESIZING_RB
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        ManipulationAction.LEFT -> {
                            editMode = ObjectEditMode.RESIZING_L
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        ManipulationAction.TOP -> {
                            editMode = ObjectEditMode.RESIZING_T
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        ManipulationAction.RIGHT -> {
                            editMode = ObjectEditMode.RESIZING_R
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        ManipulationAction.BOTTOM -> {
                            editMode = ObjectEditMode.RESIZING_B
                            dragOffset = r!!.second as PointF
                            secondaryPdfView?.manipulationBegin()
                        }
                        else -> {
                            dropHereHelper.isPaused = false
                        }
                    }
                    return
                }
            } else {
                val r = if (secondaryPdfView != null) {
                    secondaryPdfView?.getTouchedClosedPoint(PointF(pt.x, pt.y))
                } else null
                // No point was hit: leave the sampler running so the touch draws normally.
                if (r?.action == ManipulationAction.NONE) {
                    return
                }
                // A null result, with no secondaryPdfView, matches neither check and changes
                // nothing.
                if (r?.action == ManipulationAction.LINE_CONTROL) {
                    editMode = ObjectEditMode.LINE_CONTROL
                    dragOffset = r!!.offset
                    // Records which point of the shape is dragged; only meaningful while editMode
                    // is LINE_CONTROL.
                    activeIndex = r.pointIndex
                    secondaryPdfView?.manipulationBegin()
                    dropHereHelper.isPaused = true
                }
            }
        }
    }

    /**
     * This is the raw screen x of the gripper when the drag started. It is set on start and read
     * on every move.
     */
    var lastGripperX: Int = 0

    var rightLayout: LinearLayout? = null

    var bottomBarLayout: RelativeLayout? = null

    @JvmField
    var toolButtonList: ToolButtonListView? = null

    var loadingProgressLayout: PDFLoadingProgressLayout? = null

    /**
     * 단순 모드에서 펜 입력일 때 단순 도구 바의 펜, 형광펜 버튼 아이콘을 현재 펜 색상으로 다시 그리고 바를 표시한다.
     * 그 외에는 단순 도구 바를 숨긴다.
     */
    fun updateSimplyToolIcons() {
        if (ConfigManager.laserMode == ViewMode.SIMPLY && ConfigManager.inputMode == InputMode.PEN) {
            val cachedPens = PenManager.penList
            val ballPen = PenManager.getPenAt(ToolState.getBallPenIndex())
            // A pen with no color at that slot leaves its button unchanged. The bar is still shown
            // below.
            ballPen?.getColor?.let { penColor ->
                val maskDrawable = DrawingResources.penBallpenMaskDrawableBitmap
                val strokeDrawable = DrawingResources.popoverCheckerBitmap
                // Without the checker bitmap no icon is built and the pen button keeps its current
                // image.
                val ballPenBitmap = if (strokeDrawable == null) {
                    null
                } else {
                    DrawingResources.createCircleClipBitmap(penColor, strokeDrawable)
                }
                if (ballPenBitmap != null) {
                    (view?.findViewById<View>(R.id.id_toolbar_btn_pen_simply) as? ImageButton)
                        ?.setImageBitmap(ballPenBitmap)
                }
            }
            val highlighterPen = PenManager.getPenAt(ToolState.getHighlighterIndex())
            highlighterPen?.getColor?.let { highlighterColor ->
                val maskDrawable = DrawingResources.penBallpenMaskDrawableBitmap
                val strokeDrawable = DrawingResources.markerRulerTextBitmap
                val rulerDrawable = DrawingResources.markerRulerBitmap
                // If either source bitmap is missing, the highlighter button keeps its current
                // image.
                val markerBitmap = if (strokeDrawable != null && rulerDrawable != null) {
                    // Both working bitmaps use the stroke bitmap's size, so the mask lines up
                    // pixel for pixel when drawn at (0, 0).
                    val fillBitmap = Bitmap.createBitmap(
                        strokeDrawable.width,
                        strokeDrawable.height,
                        Bitmap.Config.ARGB_8888
                    )
                    val paint = Paint()
                    Canvas(fillBitmap).also { canvas ->
                        canvas.drawBitmap(rulerDrawable, 0f, 0f, paint)
                        // drawColor paints the highlighter color over the whole bitmap on top of
                        // the ruler image. The shape comes only from the later DST_IN mask.
                        canvas.drawColor(highlighterColor)
                    }
                    val maskedBitmap = Bitmap.createBitmap(
                        strokeDrawable.width,
                        strokeDrawable.height,
                        Bitmap.Config.ARGB_8888
                    )
                    Canvas(maskedBitmap).also { canvas ->
                        paint.isAntiAlias = true
                        canvas.drawBitmap(fillBitmap, 0f, 0f, paint)
                        // 채운 이미지를 형광펜 모양으로 잘라낸다
                        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                        // DST_IN keeps the filled pixels only where the stroke bitmap is opaque,
                        // so the ruler-and-color fill takes the highlighter's outline. The
                        // xfermode has to be set after the fill is drawn, or the fill itself would
                        // be clipped against an empty canvas.
                        canvas.drawBitmap(strokeDrawable, 0f, 0f, paint)
                        // The same Paint is reused for every draw in this block, so the xfermode
                        // is cleared once the mask pass is done.
                        paint.xfermode = null
                    }
                    maskedBitmap
                } else {
                    null
                }
                if (markerBitmap != null) {
                    (view?.findViewById<View>(R.id.id_toolbar_btn_highlight_simply) as? ImageButton)
                        ?.setImageBitmap(markerBitmap)
                }
            }
            rightLayout?.visibility = View.VISIBLE
        } else {
            rightLayout?.visibility = View.GONE
        }
    }

    /**
     * 객체 편집 중이 아니면 제스처 리스너에 스크롤 가능 여부를 묻는다.
     *
     * [Boolean]: 편집 중이거나 리스너가 없으면 false
     */
    override fun canScroll(deltaX: Float, deltaY: Float, endPoint: PointF, startPoint: PointF): Boolean {
        // Any object edit state, including resizing and rotation, blocks scrolling before the
        // listener is asked.
        if (editMode != ObjectEditMode.NONE) return false
        return gestureListener?.canScroll(deltaX, deltaY, endPoint, startPoint) ?: false
    }

    /**
     * 곡선 제스처가 닫히면 궤적에 닿은 마킹을 지우고 그리기 면을 비운다.
     *
     * [Boolean]: 지우기 결과, 보조 PDF 뷰가 없으면 false
     */
    fun onCurvedGestureClosed(
        gesture: GestureClassifier.GestureType,
        trajectory: PointBounds
    ): Boolean {
        // When there is no secondary PDF view, the method returns before clearing, so the drawing
        // surface keeps its contents.
        val eraseResult = secondaryPdfView?.eraseByTrajectory(trajectory) ?: return false
        // The surface is cleared only after the erase has run, and the erase result is returned
        // whatever the clear does.
        drawingSurface?.clearCanvas("onGestureActionCloseCurved")
        return eraseResult
    }

    /**
     * 입력 모드를 제스처로 바꾸고 도구 바의 더보기 버튼을 숨긴다.
     * 모든 주석이 숨겨진 상태면 전체 화면 전환만 한다.
     */
    fun toggleGestureMode() {
        // With all annotations hidden the input mode is left unchanged, and only fullscreen is
        // applied.
        if (ConfigManager.isHideAllAnnotations()) {
            setWritingViewFullscreen(true)
            return
        }
        // The mode is stored before the canvas is cleared and the tool mode refreshed, so both see
        // GESTURE.
        ConfigManager.toolSettings.setInputMode(InputMode.GESTURE)
        drawingSurface?.clearCanvas("onToggleGestureMode")
        updateToolMode(true)
        val floatingToolContainer = floatingToolContainer
        // The more-button handling depends on which toolbar is showing. The bottom bar is used
        // unless the floating container exists and is visible, in which case only the floating
        // container's views are hidden.
        if (floatingToolContainer == null || floatingToolContainer.visibility != View.VISIBLE) {
            updateToolbarMoreButton(true)
            bottomBarLayout?.visibility = View.GONE
            toolButtonList?.setMoreBtnVisible(ToolButtonListView.MoreButtonMode.NONE)
        } else {
            floatingToolContainer.moreToolLayout?.visibility = View.GONE
            floatingToolContainer.toolListView?.setMoreBtnVisible(ToolButtonListView.MoreButtonMode.NONE)
        }
        invalidateViews2()
        // Pen listeners are reset last, after the views have been invalidated for the new mode.
        PenManager.notifyListenersReset()
    }

    /**
     * 문서를 찾아 로딩 화면을 표시하고 문서 열기 작업을 뷰에 게시한다.
     * 문서를 찾지 못하면 false를 반환한다.
     */
    fun openDocument(
        documentKey: String?,
        annotationPageIndex: Int?,
        path: String?,
        isFirst: Boolean
    ): Boolean {
        clearSelections()
        // Selections are cleared even when the document is not found and false is returned.
        val documentItem = DocumentManager.findByKey(documentKey, true) ?: return false
        val newHash = documentItem.documentKey
        FeatureFlags.enabled
        FeatureFlags.enabled
        // The capture is taken before the overlay is shown so it reflects the page still on
        // screen.
        loadingProgressLayout?.updateCaptureImage(pdfView)
        // The loading layout is shown over the captured image of the current
        // page.
        loadingProgressLayout?.visibility = View.VISIBLE
        // The open work is posted to the view's queue, so it runs after this call returns true and
        // after the overlay has been shown. If the fragment has no view, nothing is posted but
        // true is still returned.
        view?.post(
            DocumentSyncRunnable(
                documentItem,
                this,
                annotationPageIndex,
                path,
                isFirst
            )
        )
        return true
    }

    /** 팝업 노트가 표시 중이고 분할 팝업 모드일 때 true. */
    fun isSplitPopupMode(): Boolean =
        isPopupNoteVisible() && popupNoteContainer?.splitPopupMode == true

    inner class AnnotationViewListener : AnnotationPDFView.LayoutChangeListener {
        override fun onLayoutChanged() {
            layoutSplitPopupNote(false)
        }
    }

    @JvmField
    var toolbarLayout: WritingToolbarLayout? = null

    @JvmField
    var bottomBar: LinearLayout? = null

    @JvmField
    var penButtonList: PenButtonListView? = null

    @JvmField
    var closeButton: ImageButton? = null

    @JvmField
    var floatingButton: ImageButton? = null

    @JvmField
    var docTabList: DocTabListViewLayout? = null

    @JvmField
    var scrollHandle: ScrollController? = null

    /**
     * Refreshes the toolbar layout for the current view mode and page layout, and adjusts the
     * popup note, audio player and recording toolbar to match.
     */
    fun refreshToolbarLayout(isForceRefresh: Boolean) {
        // Skipped while the fragment is detached, since the resource lookups further down need a
        // context.
        if (context == null) return
        val laserMode = ConfigManager.getLaserMode()

        val tabAdapter = docTabList
        // The tab bar is shown only in FULL mode with more than one open document; otherwise the
        // simple more-documents button depends on the recent-documents count.
        if ((tabAdapter != null && tabAdapter.getItemCount() > 1) && (laserMode == ViewMode.FULL)) {
            view?.findViewById<View>(R.id.id_tabbar_layout)?.visibility = View.VISIBLE
            (view?.findViewById<View?>(R.id.id_moredoc_btn) as? Button)?.let {
                val cnt = docTabList!!.getItemCount()
                it.text = String.format("%d", cnt)
            }

            // The viewer setting chooses between the tab bar and the simple more-documents button,
            // and exactly one of them is left visible.
            if (!ConfigManager.viewerSettings.useSimplyMoreDocButton()) {
                view?.findViewById<View?>(R.id.id_simply_moredoc_btn)?.visibility = View.GONE
                view?.findViewById<View?>(R.id.id_tabbar_layout)?.visibility = View.VISIBLE
            } else {
                view?.findViewById<View?>(R.id.id_simply_moredoc_btn)?.visibility = View.VISIBLE
                view?.findViewById<View?>(R.id.id_tabbar_layout)?.visibility = View.GONE
            }
        } else {
            if (RecentDocuments.getCount() > 1) {
                view?.findViewById<View?>(R.id.id_simply_moredoc_btn)?.visibility = View.VISIBLE
            } else {
                view?.findViewById<View?>(R.id.id_simply_moredoc_btn)?.visibility = View.GONE
            }
            view?.findViewById<View?>(R.id.id_tabbar_layout)?.visibility = View.GONE
        }

        val backButton = view?.findViewById<ImageButton?>(R.id.id_toolbar_btnback)
        sideMenuButton = view?.findViewById(R.id.id_toolbar_btnsidemenu)
        sideMenuButton?.isSelected = dataSource?.isEditable() ?: false
        val simplyMoreDocBtn = view?.findViewById<View?>(R.id.id_simply_moredoc_btn)

        val fullPenTools = view?.findViewById<View?>(R.id.id_full_pentools)
        penButtonList?.invalidateAdapter()
        toolButtonList?.resetItemState()

        val left = view?.findViewById<View?>(R.id.id_toolbar_leftfull)
        val right = view?.findViewById<View?>(R.id.id_toolbar_rightfull)
        val leftUndo = view?.findViewById<View?>(R.id.id_toolbar_undo_container_left)
        val rightUndo = view?.findViewById<View?>(R.id.id_toolbar_undo_container_right)
        floatingButton?.visibility = View.VISIBLE

        var showLeftPanel = false
        var showRightPanel = false

        // This block sets the look for each view mode. Undo containers copy the side toolbar
        // visibility here, and the panel flags later override it.
        when (laserMode) {
            ViewMode.FULL -> {
                closeButton?.setImageResource(R.drawable.ic_toolbar_simply_1)
                closeButton?.setBackgroundResource(R.color.colorTransparent)
                val margin = DrawingResources.writingToolbarCenterButtonMarginVert
                closeButton?.setPadding(0, margin, 0, margin)

                toolbarLayout?.setBackgroundResource(R.drawable.toolbar_area_bg)
                bottomBar?.setBackgroundResource(R.color.colorTransparent)
                val bottomParams = bottomBar?.layoutParams as? LinearLayout.LayoutParams
                bottomParams?.setMargins(0, 0, 0, 0)

                backButton?.setBackgroundResource(R.color.colorTransparent)
                sideMenuButton?.setBackgroundResource(R.color.colorTransparent)
                simplyMoreDocBtn?.setBackgroundResource(R.color.colorTransparent)
                fullPenTools?.visibility = View.VISIBLE

                left?.visibility = View.VISIBLE
                right?.visibility = View.VISIBLE
                leftUndo?.visibility = left?.visibility ?: View.VISIBLE
                rightUndo?.visibility = right?.visibility ?: View.VISIBLE

                recordingToolbar?.visibility = View.VISIBLE
                audioPlayerContainer?.setTopMargin(0)
            }

            ViewMode.SIMPLY -> {
                closeButton?.setImageResource(R.drawable.ic_toolbar_simply_2)
                closeButton?.setBackgroundResource(R.drawable.bg_toolbar_simply_shadow_rounded)
                toolbarLayout?.setBackgroundResource(R.color.colorTransparent)
                bottomBar?.setBackgroundResource(R.drawable.bg_toolbar_roundrect_bg)

                val simplyMargin = resources.getDimension(R.dimen.toolbar_simply_toolbar_vert_margin)
                val bottomParams = bottomBar?.layoutParams as? LinearLayout.LayoutParams
                // In SIMPLY mode the bottom margin is half the top margin. Example: a 16 px
                // dimension gives 16 on top and 8 below.
                bottomParams?.setMargins(0, simplyMargin.toInt(), 0, (simplyMargin / 2f).toInt())

                backButton?.setBackgroundResource(R.drawable.bg_toolbar_simply_shadow_rounded)
                sideMenuButton?.setBackgroundResource(R.drawable.bg_toolbar_simply_shadow_rounded)
                simplyMoreDocBtn?.setBackgroundResource(R.drawable.bg_toolbar_simply_shadow_rounded)
                fullPenTools?.visibility = View.VISIBLE

                left?.visibility = View.GONE
                right?.visibility = View.GONE
                leftUndo?.visibility = left?.visibility ?: View.GONE
                rightUndo?.visibility = right?.visibility ?: View.GONE

                recordingToolbar?.setBackgroundResource(R.drawable.bg_toolbar_roundrect_bg)
                recordingToolbar?.visibility = View.VISIBLE
                // In SIMPLY mode the audio player sits below the pen toolbar, so it is offset by
                // that toolbar's height.
                audioPlayerContainer?.setTopMargin(ViewMetrics.pentoolbarHeight.toInt())
            }

            ViewMode.MINIMAL -> {
                closeButton?.setImageResource(R.drawable.ic_toolbar_simply_3)
                closeButton?.setBackgroundResource(R.drawable.bg_toolbar_simply_shadow_rounded)
                simplyMoreDocBtn?.setBackgroundResource(R.drawable.bg_toolbar_simply_shadow_rounded)
                toolbarLayout?.setBackgroundResource(R.color.colorTransparent)
                bottomBar?.setBackgroundResource(R.drawable.bg_toolbar_roundrect_bg)

                val simplyMargin = resources.getDimension(R.dimen.toolbar_simply_toolbar_vert_margin)
                val bottomParams = bottomBar?.layoutParams as? LinearLayout.LayoutParams
                bottomParams?.setMargins(0, simplyMargin.toInt(), 0, simplyMargin.toInt())

                backButton?.setBackgroundResource(R.drawable.bg_toolbar_simply_shadow_rounded)
                sideMenuButton?.setBackgroundResource(R.drawable.bg_toolbar_simply_shadow_rounded)
                fullPenTools?.visibility = View.GONE

                left?.visibility = View.GONE
                right?.visibility = View.GONE
                leftUndo?.visibility = left?.visibility ?: View.GONE
                rightUndo?.visibility = right?.visibility ?: View.GONE

                recordingToolbar?.visibility = View.GONE
                // MINIMAL mode has no recording toolbar and hides the audio player entirely.
                hideAudioPlayer()
            }

            else -> {}
        }

        // The mode is read again for the panel decision. Only FULL keeps undo panels, and even
        // then not in four-page layout, and only the left one in one-page layout.
        val currentMode = ConfigManager.getLaserMode()
        when (currentMode) {
            ViewMode.FULL -> {
                val pageLayoutMode = getPageLayoutMode()
                if (pageLayoutMode == PageLayoutMode.ONE_PAGE) {
                    showRightPanel = false
                    showLeftPanel = true
                } else if (pageLayoutMode == PageLayoutMode.FOUR_PAGE) {
                    showRightPanel = false
                    showLeftPanel = false
                } else {
                    showRightPanel = true
                    showLeftPanel = true
                }
            }

            ViewMode.SIMPLY, ViewMode.MINIMAL -> {
                showRightPanel = false
                showLeftPanel = false
            }

            else -> {
                showRightPanel = true
                showLeftPanel = true
            }
        }

        var metaLevel = PenButtonListView.CompactMode.FULL
        var shiftToolbar = false

        // Toolbar width is in pixels; dividing by density compares it in dp against the
        // breakpoints below.
        val leftToolbarWidth = ((toolbarLayout?.width?.toFloat() ?: 0f) / ViewMetrics.density).toInt()
        var shiftWidth = 0
        if (dataSource?.isEditable() == true) {
            shiftWidth = ViewMetrics.sideMenuOpenWidth
        } else if (dataSource?.isPenMode() == true) {
            shiftWidth = ViewMetrics.leftPanelOpenWidth
        }
        // Usable width in dp is the larger of the toolbar's own width and the rounded screen width
        // less the side panel width. Example: a 1600 px screen at density 2.0 gives 800 dp, and
        // with a 300 dp side menu open that leaves 500 dp, below the 599 breakpoint.
        val leftStack = maxOf(
            leftToolbarWidth,
            (ViewMetrics.screenSize.width.toFloat() / ViewMetrics.density + 0.5f).toInt() - shiftWidth
        )

        // Width breakpoints apply only when pen input is off: above 880 keeps MIDDLE_5 with
        // panels, 801 to 880 keeps MIDDLE_5 but drops the undo panels outside one-page layout, and
        // 800 or less falls back to MIDDLE_3.
        if (!ConfigManager.isPenInputEnabled() && leftStack <= 1080) {
            if (leftStack > 880) {
                metaLevel = PenButtonListView.CompactMode.MIDDLE_5
            } else if (leftStack > 800) {
                metaLevel = PenButtonListView.CompactMode.MIDDLE_5
                if (getPageLayoutMode() != PageLayoutMode.ONE_PAGE) {
                    showRightPanel = false
                    showLeftPanel = false
                }
            } else {
                metaLevel = PenButtonListView.CompactMode.MIDDLE_3
                // Below 599 dp the right toolbar and floating button are hidden as well, whatever
                // the page layout.
                if (leftStack < 599) {
                    shiftToolbar = true
                    showRightPanel = false
                    showLeftPanel = false
                } else if (getPageLayoutMode() != PageLayoutMode.ONE_PAGE) {
                    showRightPanel = false
                    showLeftPanel = false
                }
            }
        }

        refreshRecordingState()
        // Layout is requested on the main dispatcher so it runs after the visibility and margin
        // changes made during this pass.
        CoroutineScope(Dispatchers.Main).launch {
            view?.requestLayout()
        }
        // Compact mode is applied after the width checks, so it reflects the final breakpoint and
        // not the view-mode default.
        penButtonList?.setCompactMode(metaLevel)

        val rightToolbar = view?.findViewById<View?>(R.id.id_toolbar_rightfull)
        if (shiftToolbar) {
            floatingButton?.visibility = View.GONE
            rightToolbar?.visibility = View.GONE
        } else {
            floatingButton?.visibility = View.VISIBLE
            // Outside FULL mode the right toolbar is left as the view-mode branch set it, which is
            // GONE for SIMPLY and MINIMAL.
            if (currentMode == ViewMode.FULL) {
                rightToolbar?.visibility = View.VISIBLE
            }
        }

        val leftUndoRef = view?.findViewById<View?>(R.id.id_toolbar_undo_container_left)
        val rightUndoRef = view?.findViewById<View?>(R.id.id_toolbar_undo_container_right)
        // These final assignments override the undo container visibility copied from the side
        // toolbars above; the panel flags decided from mode, page layout and width win.
        leftUndoRef?.visibility = if (showLeftPanel) View.VISIBLE else View.GONE
        rightUndoRef?.visibility = if (showRightPanel) View.VISIBLE else View.GONE

        updateSimplyToolIcons()

        scrollHandle?.let {
            val pdfView = it.pdfView
            // The double-bang on isFullScreen throws if the PDF view's full-screen state is still
            // null at this point.
            it.topOffset = if (pdfView == null) 0f else ViewMetrics.toolbarOffset(pdfView.displayState.isFullScreen!!)
        }
        pageHistoryHandle?.let {
            it.topOffset = if (it.pdfView == null) 0f else ViewMetrics.toolbarOffset(it.isFullScreen)
            // The history bar is laid out for this offset and the view's scroll direction.
            it.refreshPages()
        }

        // The bottom bar is hidden on both paths; only the floating tool container depends on pen
        // input and on the mode not being SIMPLY.
        if (ConfigManager.isPenInputEnabled() && laserMode != ViewMode.SIMPLY) {
            bottomBar?.visibility = View.GONE
            floatingToolContainer?.visibility = View.VISIBLE
        } else {
            bottomBar?.visibility = View.GONE
            floatingToolContainer?.visibility = View.GONE
        }

        updateToolMode(false)

        // The pages' container starts below the room the toolbar takes (its top margin); it keeps
        // the height the layout gives it.
        val contentParams = contentView?.layoutParams as? ViewGroup.MarginLayoutParams
        if (contentParams != null) {
            val newToolH = getToolbarHeight()
            val currentToolH = contentParams.topMargin
            // The margin changes only when the toolbar height differs, so repeated refreshes
            // do not trigger extra layout passes.
            if (currentToolH != newToolH) {
                contentParams.topMargin = newToolH
                contentView?.requestLayout()

                // A floating popup note is moved up by the height change so it keeps its place
                // relative to the content; a split popup note is laid out separately.
                if (popupNoteContainer != null && isPopupNoteVisible() && !isSplitPopupMode()) {
                    val deltaH = (newToolH - currentToolH).toFloat()
                    // The stored offset point is shifted by minus deltaH and written back.
                    // Example: if the toolbar grows from 56 to 96, deltaH is 40 and the saved y
                    // drops by 40.
                    val offsetPt = ConfigManager.getOffsetPoint().apply { this.offset(0f, -deltaH) }
                    ConfigManager.recordScrollOffset(offsetPt.x, offsetPt.y)
                    // On large screens the note is placed at the stored offset; on other screens
                    // only its current y is shifted.
                    if (ViewMetrics.isLargeScreen) {
                        popupNoteContainer!!.x = offsetPt.x
                        popupNoteContainer!!.y = offsetPt.y
                    } else {
                        popupNoteContainer!!.let { p -> p.y = p.y - deltaH }
                    }
                }
            }
        }

        // The annotation view is refreshed only on a normal refresh; a forced refresh skips this
        // step.
        if (!isForceRefresh) {
            updateAnnotationView(null)
        }
        layoutFloatingToolbar(false)
        refreshToolbarState()

        val addPenBtn = view?.findViewById<View?>(R.id.id_toolbar_btn_addpen_container)
        val penSeparator1 = view?.findViewById<View?>(R.id.id_toolbar_pen_separator1)

        // When all annotations are hidden, the pen list, the add-pen button and its separator are
        // hidden together so no stray separator is left.
        if (ConfigManager.isHideAllAnnotations()) {
            penButtonList?.visibility = View.GONE
            addPenBtn?.visibility = View.GONE // 펜 추가 버튼도 숨김
            penSeparator1?.visibility = View.GONE // 구분선도 숨김
        } else {
            penButtonList?.visibility = View.VISIBLE
            addPenBtn?.visibility = View.VISIBLE
            penSeparator1?.visibility = View.VISIBLE
        }
    }

    /** The scroll handle, under the name onDocumentOpened sets it by; the touch look-up reads scrollHandle. */
    var scrollController: ScrollController?
        get() = scrollHandle
        set(value) {
            scrollHandle = value
        }

	@JvmField
	var drawingSurfaceView: HenaDrawingSurfaceView? = null

    var prevPageButton: ImageButton? = null

    var eraserButton: ImageButton? = null

    var fromDoc = false

    var gestureOffset = PointF()

    inner class DocTabChangeHandler : DocTabChangeListener {
        override fun onTabOpened(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onTabClosed(id: String) {
            refreshToolbarLayout(false)
        }
    }

    inner class PdfViewChangeHandler : AnnotationPDFView.ViewChangeListener {
        override fun onViewChanged() {
            layoutSplitPopupNote(false)
        }
    }

    override fun isWithinBounds(pt1: PointF, pt2: PointF, pt3: PointF): Boolean {
        // Translate the points by the gesture view's offset before delegating
        var pf = PointF(pt1.x - this.gestureOffset.x, pt1.y - this.gestureOffset.y)
        var pf2 = PointF(pt2.x - this.gestureOffset.x, pt2.y - this.gestureOffset.y)
        var pf3 = PointF(pt3.x - this.gestureOffset.x, pt3.y - this.gestureOffset.y)
        var gestureListener = this.gestureListener

        var result = gestureListener?.isWithinBounds(pf, pf2, pf3)
        if (result == null) {
            result = false
        }

        return result
    }

    fun togglePenMode() {
        // When pen mode is already on, this only switches to fullscreen and leaves the tool
        // unchanged.
        if (ConfigManager.isPenModeActive()) {
            setWritingViewFullscreen(true)
            return
        }

        ConfigManager.toolSettings.setInputMode(InputMode.PEN)
        // Any edit or stroke in progress is cancelled before the mode changes, so it is not
        // finished with the new tool.
        this.pdfView?.cancelEditing("onTogglePenMode", true)

        this.drawingSurfaceView?.cancelDrawing("onTogglePenMode")
        updateToolMode(true)
        invalidateViews2()
        PenManager.onPenModeToggled()
    }

    fun refreshToolbarState() {
        val lockBtn = view?.findViewById<View>(R.id.id_toolbar_btn_addpen_lock) as? ImageView
        if (u_2.g) {
            lockBtn?.visibility = View.VISIBLE
        } else {
            lockBtn?.visibility = View.GONE
        }

        this.floatingToolContainer?.penButtonListView?.refreshAdapterData()
        recordingToolbar?.updateVisibility()

        val activityDataHolder = getActivityDataHolder()
        activityDataHolder?.release()
    }

    fun onSelectionRectMasked(selectRect: RectF, maskingKey: String, pageIndex: Int) {
        if (ConfigManager.viewerSettings.isMaskingPopup()) {
            // The popup only appears while the masking answer popup setting is on.
            val viewRect = Rect()
            val pdfView = this.pdfView
            pdfView?.getGlobalVisibleRect(viewRect)

            // The rect is widened by half the handle bitmap's width on each side and raised by its
            // full height. For example, a 40x30 handle on a rect 100..200 gives 80..220, moved up
            // 30 px, then shifted by the PDF view's screen position.
            val rectF = RectF(
                selectRect.left - (DrawingResources.selectionHandleBitmap.width.toFloat() / 2),
                selectRect.top,
                selectRect.right + (DrawingResources.selectionHandleBitmap.width.toFloat()) / 2,
                selectRect.bottom
            )
            rectF.offset(viewRect.left.toFloat(), viewRect.top.toFloat() - DrawingResources.selectionHandleBitmap.height.toFloat())
            val dataSource = this.dataSource

            if (dataSource != null) {
                val intRect = Rect()
                // roundOut grows the rect to whole pixels, so it still covers the fractional area.
                rectF.roundOut(intRect)

                dataSource.showImagePopup(pageIndex, intRect, maskingKey)
            }
        }
    }

    override fun onDocumentOpened(documentKey: String?, docKey: String) {
        // Returns early when the fragment is detached, because requireContext below would throw.
        if (context == null) {
            return
        }

        this.dataSource?.openFile(docKey, null, false)

        var context = requireContext()
        pageHistoryHandle = PDFPageHistoryLayoutHandle(context)
        pdfView?.setPageHistoryHandle(pageHistoryHandle!!)

        context = requireContext()
        val scrollController = ScrollController(context, false)
        this.scrollController = scrollController
        pdfView?.setScrollHandle(scrollController)

        this.pdfView?.getCurDocumentKey()?.let { curDocumentKey ->
            val mHistoryMapByFilePath = PageHistoryStore.historyMap
            var undoStack = UndoStack()
            // A missing history is created first, so the lookup below always finds a stack, and
            // the fragment shares that stack with PageHistoryStore.
            if (mHistoryMapByFilePath.isEmpty() || !mHistoryMapByFilePath.containsKey(curDocumentKey)) {
                mHistoryMapByFilePath.put(curDocumentKey, undoStack)
            }

            mHistoryMapByFilePath[curDocumentKey]?.let {
                undoStack = it
                this.undoStack = it

                if (!undoStack.backStack.isEmpty()) {
                    pageHistoryHandle?.setPrevText(undoStack.backCount())
                }

                if (!undoStack.forwardStack.isEmpty()) {
                    pageHistoryHandle?.setNextText(undoStack.forwardCount())
                }
            }
        }

        // The unit size is one thirtieth of the view width. For example, a 1200 px view gives 40.
        UIConstants.unitSize = this.requireView().width.toFloat() / 30.0f

        var destroy = false
        pdfView?.getWeakedRefDocumentItem()?.let { weakRefDocumentItem ->
            val activityDataHolder = getActivityDataHolder()
            if (activityDataHolder != null) {
                val key = activityDataHolder.currentDocKey()
                activityDataHolder.documentItemRef = weakRefDocumentItem
                val newKey = activityDataHolder.currentDocKey()
                // The document counts as changed unless the key stayed the same
                destroy = !(key != null && newKey.equals(key, true))

                activityDataHolder.refresh()
                activityDataHolder.thumbnailList?.reload()
                activityDataHolder.outlineList?.reload()
                activityDataHolder.bookmarkList?.reload()
                activityDataHolder.annotationList?.reload()
            }

            val itemKey = weakRefDocumentItem.get()?.getKey()
            // Audio for the new document is loaded only on a real document change, and never while
            // recording or playing, so an active session is not cut off.
            if (destroy && itemKey != null && !AudioRecorder.isRecording() && !AudioPlayer.isPlaying()) {
                // skipNextLoad is a one-shot flag: it suppresses a single load and is then
                // cleared.
                if (AudioPlayer.skipNextLoad) {
                    AudioPlayer.skipNextLoad = false
                } else if (AudioPlayer.loadedKey != itemKey) {
                    AudioPlayer.load(itemKey)
                    getAudioPlayerControl()?.playController?.let {
                        it.invalidate()
                        it.playingSlider?.setSliderPosition(0.0f)
                    }
                }
            }
        }

        // The opened file goes to the library's recent list; the tab bar keeps document keys.
        if (documentKey != null) {
            ConfigManager.viewerSettings.addRecentDocument(documentKey)
        }

        RecentDocuments.addKey(docKey)
        docTabList?.scrollToDocument(docKey)

        positionFloatingToolbar()
        refreshToolbarLayout(false)
        updateAnnotationView(null)
        // Both refreshes are delayed 200 ms, presumably so they run after the view has taken in
        // the new document.
        this.view?.postDelayed({ updateNavigationButtons() }, 200L)
        this.view?.postDelayed({ refreshToolbarState() }, 200L)

        clearCaches()
    }

    fun isPageDisplayed(pageIndex: Int): Boolean {
        val popupNotePDFView = getPopupNotePdfView()
        // True only when the popup note shows the same document and both views show the page. Two
        // null keys also count as the same document.
        val sameDocument = popupNotePDFView?.getCurDocumentKey() == this.pdfView?.getCurDocumentKey()

        if (sameDocument) {
            val popupPages = popupNotePDFView?.getDisplayPageIndexes()?.contains(pageIndex) == true
            if (popupPages) {
                val pdfPages = this.pdfView?.getDisplayPageIndexes()?.contains(pageIndex) == true
                if (pdfPages) {
                    return true
                }
            }
        }

        return false
    }

    fun moveToNextPage(forPopup: Boolean) {
        // Page moves are blocked while a text box is being edited.
        if (TextBoxEditorManager.isEditing()) {
            return
        }

        val pdfView = if (forPopup) this.getPopupNotePdfView() else this.pdfView
        if (pdfView != null) {
            pdfView.moveToPage(pdfView.getMoveNextPageIndex(), true)
        }
    }

    fun updateNavigationButtons() {
        var canMoveToPrevPage = false
        var canMoveToNextPage = false
        var canUndo = false
        var canRedo = false
        this.pdfView?.getCurDocumentKey()?.let { fileKey ->
            var isMergeView = false
            var currentPage = pdfView?.getDisplayPageKey(true)
            if (currentPage != null) {
                val state = PageCacheManager.findPageState(fileKey, currentPage)
                if (state?.canUndo() == true) {
                    canUndo = true
                }

                canRedo = state?.canRedo() == true
            }

            // Two distinct pages are shown side by side
            val view = this.pdfView
            // The second page's undo and redo state feeds the prev-page and eraser buttons, but
            // only when two distinct pages are shown.
            if (view != null && view.getCurPageViewMode() == PageLayoutMode.TWO_PAGE
                && view.getFirstPageIndex() != view.getSecondPageIndex()) {
                isMergeView = true
            }

            if (isMergeView) {
                currentPage = this.pdfView?.getDisplayPageKey(false)
                if (currentPage != null) {
                    val state = PageCacheManager.findPageState(fileKey, currentPage)
                    if (state?.canUndo() == true) {
                        canMoveToPrevPage = true
                    }
                    canMoveToNextPage = state?.canRedo() == true
                }
            }
        }

        // INVISIBLE rather than GONE keeps the toolbar layout from shifting when a button hides.
        this.undoButton?.visibility = if (canUndo) View.VISIBLE else View.INVISIBLE
        this.redoButton?.visibility = if (canRedo) View.VISIBLE else View.INVISIBLE
        this.prevPageButton?.visibility = if (canMoveToPrevPage) View.VISIBLE else View.INVISIBLE
        this.eraserButton?.visibility = if (!canMoveToNextPage) View.INVISIBLE else View.VISIBLE
    }

    override fun onThreeFingerStart(x: Float, y: Float, scale: Float) {
        popupNoteContainer?.let { popupContainer ->
            val calcPOS = PopupNoteContainerLayout.calculatePopupPosition(x, y, scale)
            val pdfView = popupContainer.getPopupNotePDFView()
            // The offset is fixed before the popup is positioned, so a resize does not move it.
            pdfView?.setFixOffsetOnSizing(true)

            ConfigManager.setPopupNoteOffset(calcPOS.x, calcPOS.y)

            // Only requests showing when the popup is hidden; otherwise it is moved in place.
            if (popupContainer.getVisibility() != View.VISIBLE) {
                popupContainer.callback?.onShowRequested()
            }
        }
    }

    fun copyObjectsToClipboard(): Boolean {
        this.secondaryPdfView?.let { secondaryPdfView ->
            val curDocumentKey = secondaryPdfView.getCurDocumentKey()
            if (curDocumentKey != null) {
                var result: Boolean
                val clipboardManager = getContext()?.getSystemService("clipboard") as? ClipboardManager

                if (clipboardManager == null) {
                    result = false
                } else {
                    // The holder receives an optional file path from isCurDocumentKey, and false
                    // aborts the copy.
                    val holder = ObjectHolder(1)

                    if (this.secondaryPdfView?.isCurDocumentKey(holder) == true) {
                        result = true

                        val newIntent = Intent().apply {
                            // This custom MIME type marks the clip as in-app objects, with the
                            // source document key in the "fromdoc" extra.
                            type = "belvirix/clipboardatas"
                            putExtra("fromdoc", curDocumentKey)
                        }

                        var clipData: ClipData = ClipData.newIntent("objects", newIntent)
                        if (holder.value as String? != null) {
                            val file = File(holder.value as String)
                            if (file.exists() && file.isFile) {
                                var uri: Uri? = null

                                // A failed FileProvider lookup is swallowed, so the clip is still
                                // set, just without the file item.
                                try {
                                    val requireContext = requireContext()
                                    uri = FileProvider.getUriForFile(
                                        requireContext,
                                        requireContext.packageName + ".sharefileprovider",
                                        file
                                    )
                                    if (uri != null) {
                                        clipData.addItem(ClipData.Item(uri))
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        clipboardManager.setPrimaryClip(clipData)
                    } else {
                        result = false
                    }
                }

                return result
            }
        }
        return false
    }

    fun goToPageWithSelection(pageIndex: Int, smoothScroll: Boolean, forceSelection: Boolean) {
        recordPageAction(pageIndex)

        // -1 clears any forced selection left by an earlier call.
        if (forceSelection) {
            this.pdfView?.setForceSelectionPageIndex(pageIndex)
        } else {
            this.pdfView?.setForceSelectionPageIndex(-1)
        }

        this.pdfView?.moveToPage(pageIndex, smoothScroll)
    }

    fun handleRecordingUri(uri: String) {
        val useAltFormat = uri.contains("belvirixRD", false)

        val split = uri.split("/")

        // Path segments after the scheme part: document key, then recording file name
        val params = ArrayList<String>()
        var i = 3
        val size = split.size
        while (i < size) {
            params.add(split[i])
            ++i
        }

        val info = android.util.Pair(useAltFormat, params)
        // A URI with fewer than four segments leaves params empty and this lookup throws
        // IndexOutOfBoundsException.
        val fileKey = info.second[0]
        // A URI that carries only a document key leaves the name null, and nothing is selected.
        val recordingFileName = if (info.second.size > 1) info.second[1] else null

        if (recordingFileName != null) {
            val currentKey = this.pdfView?.getCurDocumentKey()
            // A recording is selected only when the URI names the document that is open; links to
            // other documents are ignored.
            if (fileKey == currentKey) {
                val state = this.getActivityDataHolder()
                state?.selectRecording(recordingFileName)
            }
        }
    }

    fun onPagePositionChanging() {
        clearSelections()
        updatePopupMenus(true)
        this.drawingSurfaceView?.cancelDrawing("onChangingPagePosition")
    }

    fun animateScrollByPage(forUpperView: Boolean) {
        if (TextBoxEditorManager.isEditing()) {
            return
        }

        val pdfView = if (forUpperView) this.getPopupNotePdfView() else this.pdfView
        if (pdfView != null) {
            val pageHeight = pdfView.getHeight()
            val amount = pageHeight * 3 / 4.0f
            val startY = pdfView.getCurrentYOffset()

            val currentStartPageY = pdfView.getPageOffset(pdfView.getCurrentPage(), pdfView.getZoom())
            // With limitToCurrentPage, scrolling stops at the start of the current page instead of
            // the end of the document.
            val maxY = if (pdfView.scrollConfig.limitToCurrentPage) currentStartPageY else pdfView.getZoomedDocLen() - pageHeight
            // Y offsets run from 0 down to -maxY, so the target is clamped into that range. For
            // example, height 1000 gives a step of 750; from offset -200 the target is -950, kept
            // as is when maxY is 3000.
            val endY = max(
                -maxY.toFloat(),
                min(0.0f, pdfView.getCurrentYOffset() - amount)
            )

            pdfView.getAnimationManager().startYAnimation(
                startY,
                endY, null
            )
        }
    }

    var cachedBitmap: Bitmap? = null

    var draggableButton: DraggableToobarImageButton? = null

    var bottomLayout: LinearLayout? = null

    var penPdfView: AnnotationPDFView? = null

    fun onZoomAt(newZoom: Float, pt: PointF) {
        // Pending stroke edits are applied at the zoom focus point.
        penPdfView?.applyStrokeEdits(pt)
    }

    fun hasEditingContent(): Boolean {
        return (pdfView?.hasSelection() == true)
                || (popupNoteContainer?.popupNotePDFView?.hasSelection() == true)
    }

    fun onBackPressed() {
        invalidateViews2()
    }

    fun scrollToPrevPage(popupNote: Boolean) {
        // Page scrolling is blocked while a text box is being edited.
        if (TextBoxEditorManager.isEditing()) {
            return
        }
        val view = if (popupNote) getPopupNotePdfView() else pdfView
        // A new scroll is ignored while an animation runs, so repeated key presses cannot stack
        // targets.
        if (view != null && !view.animationManager.isAnimating) {
            val scrollStep = view.width * 3 / 4.0f
            var scrollLimit = view.getMaxScrollOffset(view.currentPage, view.zoom)
            // In horizontal mode the limit covers the whole zoomed document, not just the current
            // page.
            if (view.scrollSettings.isHorizontal) {
                scrollLimit = view.zoomedDocLen - view.width
            }
            if (view.scrollSettings.isHorizontal) {
                // A page wider than the view is scrolled through before moving to the previous page.
                var pageStart = -view.getPageOffset(view.currentPage, view.zoom)
                val pageLength = view.getPageLength(view.currentPage, view.zoom)
                val prevPageIndex = view.movePrevPageIndex
                val prevPageStart = -view.getPageOffset(prevPageIndex, view.zoom)
                val prevPageLength = view.getPageLength(prevPageIndex, view.zoom)
                // When both pages fit inside the view width there is nothing to scroll through, so
                // jump straight to the page.
                if (view.width >= pageLength && view.width >= prevPageLength) {
                    view.jumpTo(prevPageIndex, true)
                } else if (pageStart == view.currentXOffset || view.width > pageLength) {
                    // Equal starts mean there is no earlier page to move to, so nothing is
                    // animated.
                    if (prevPageStart != pageStart) {
                        // Aim for the offset at which the previous page's right edge meets the
                        // view's right edge, so a page wider than the view shows its end first
                        // when entered from the right.
                        val prevPageEnd = prevPageStart - prevPageLength + view.width
                        view.animationManager.startXAnimation(view.currentXOffset, prevPageEnd, null)
                    }
                } else {
                    // Moving back a page means a larger (less negative) X offset: step three
                    // quarters of the view width, clamped between -scrollLimit and 0. Example:
                    // width 800 gives a step of 600, so from -1500 the target is -900.
                    val target = max(-scrollLimit, min(0.0f, view.currentXOffset + scrollStep))
                    // If the step would carry past the start of the current page, stop at the page
                    // start instead of crossing into the previous page in one move.
                    if (!(target > pageStart)) {
                        pageStart = target
                    }
                    if (view.currentXOffset != pageStart) {
                        view.animationManager.startXAnimation(view.currentXOffset, pageStart, null)
                    }
                }
            } else {
                // Vertical scroll settings still move along X here, by the same
                // three-quarter-width step clamped to [-scrollLimit, 0].
                val target = max(-scrollLimit, min(0.0f, view.currentXOffset + scrollStep))
                view.animationManager.startXAnimation(view.currentXOffset, target, null)
            }
        }
    }

    override fun onEditStarted() {
        // The main view's selection takes priority over the popup note's when both have one.
        val targetPdf = when {
            pdfView?.hasSelection() == true -> pdfView
            getPopupNotePdfView()?.hasSelection() == true -> getPopupNotePdfView()
            else -> null
        }

        if (targetPdf != null) {
            val selectedAnnotation = targetPdf.selectedAnnotation
            val annotationSelectionView = selectedAnnotation as? AnnotationSelectionView
            val annotationData = annotationSelectionView?.annotationData
            if (annotationData is TextBox) {
                val editText = targetPdf.editingTextBox
                val pageIndex = editText.pageIndex
                val alignment = targetPdf.getPageSize(pageIndex)
                val cropBox = targetPdf.getPageBounds(pageIndex)
                val docScale = 1.0f

                val scaledTextSize = editText.textSize * docScale

                val editPaint = Paint()
                TextBoxEditText.applyPaintDefaults(editPaint)
                editPaint.textSize = scaledTextSize

                val descent = editPaint.fontMetrics.descent
                val ascent = editPaint.fontMetrics.ascent
                val lines = editText.lines
                if (lines != null) {
                    // Line data that disagrees with the line count is only logged; the later steps
                    // still run.
                    if (lines.size != editText.lineCount) {
                        Log.w("Convert Error", "Not match lineInfo for TextInfomation")
                    } else if (lines.isNotEmpty()) {
                        // The paragraph count computed here is not used further in this method.
                        val paragraphs = ParagraphBlock.ParagraphFactory.run {
                            buildParagraphs(editText.jstyle ?: TextStyle.TextStyleFactory.default, lines)
                        }
                        val paragraphLineCount = paragraphs.firstOrNull()?.paragraph?.spans?.size ?: lines.size
                    }
                }
                // Build baseText info for the text box
                val baseText = editText.buildTextInfo(alignment, cropBox.width(), docScale)

                val aim = baseText?.first
                if (aim != null) {
                    val finalRotation = targetPdf.getPageRotation(pageIndex).toFloat()

                    // Measure the text to calculate proper width
                    val calculatedTextWidth =
                        (TextDrawer.measureTextWidth(
                            annotationData,
                            PdfSize(cropBox.width(), cropBox.height()),
                            finalRotation
                        ) + editText.paddingLeft + editText.paddingRight).toInt()

                    // A selection rectangle already set is kept. The text box width is never less
                    // than the measured text width plus padding.
                    if (targetPdf.selectionRect == null) {
                        targetPdf.selectionRect = RectF(
                            editText.x,
                            editText.y,
                            editText.x + max(editText.width, calculatedTextWidth),
                            editText.y + editText.height
                        )
                    }

                    // The annotation rotation is in radians; the rotation helper takes degrees.
                    val rotation = GeometryUtils.radiansToDegrees(annotationData.rotation)

                    // Keep the rotated left-top corner of the text box where the selection's corner is
                    val newRect = RectF(editText.x, editText.y, editText.x + max(editText.width, calculatedTextWidth), editText.y + editText.height)
                    val leftTop = android.graphics.PointF(newRect.left, newRect.top)
                    val center = android.graphics.PointF(newRect.centerX(), newRect.centerY())
                    val rotatedLT = GeometryUtils.rotatePoint(leftTop, center, rotation.toDouble()) ?: leftTop

                    val currentRect = RectF(targetPdf.selectionRect)
                    val currentLT = android.graphics.PointF(currentRect.left, currentRect.top)
                    val currentCenter = android.graphics.PointF(currentRect.centerX(), currentRect.centerY())
                    val neLT = GeometryUtils.rotatePoint(currentLT, currentCenter, rotation.toDouble()) ?: currentLT

                    val dx = neLT.x - rotatedLT.x
                    val dy = neLT.y - rotatedLT.y

                    rotatedLT.x += dx
                    rotatedLT.y += dy
                    val movedRect = RectF(newRect)
                    movedRect.offset(dx, dy)

                    // Rotating back by the negative angle about the moved rectangle's center gives
                    // the unrotated left-top to store. If rotation gives null, the moved
                    // rectangle's corner is used.
                    val finalLT = GeometryUtils.rotatePoint(rotatedLT, android.graphics.PointF(movedRect.centerX(), movedRect.centerY()), -rotation.toDouble())
                        ?: android.graphics.PointF(movedRect.left, movedRect.top)

                    editText.x = finalLT.x
                    editText.y = finalLT.y
                }
            }
        }
    }

    fun updateToolMode(isToast: Boolean) {
        // The SIMPLY view mode always takes the bottom toolbar path, even when pen input is
        // enabled.
        val touchMode = ConfigManager.getLaserMode()
        val isSimply = touchMode == ViewMode.SIMPLY
        when (ConfigManager.getInputMode()) {
            InputMode.GESTURE -> {
                if (isToast) {
                    showToast(R.string.toast_msg_gesture_mode)
                }
                // While the floating toolbar is visible only its mode icon changes; the bottom
                // bars stay as they are.
                if (floatingToolContainer?.visibility != View.VISIBLE) {
                    if (!ConfigManager.isPenInputEnabled() || isSimply) {
                        draggableButton?.setImageResource( R.drawable.ic_toolbar_gesturemode)

                        // Gesture mode hides the pen row and keeps the bottom bar; pen mode shows
                        // both.
                        bottomLayout?.visibility = View.GONE
                        bottomBar?.visibility = View.VISIBLE

                        penButtonList?.invalidateAdapter()
                        toolButtonList?.updateItemSelection(true)
                        toolButtonList?.resetItemState()
                        toolButtonList?.itemListAdapter?.notifyDataSetChanged()

                        layoutFloatingToolbar(false)
                    }
                } else {
                    floatingToolContainer?.updateModeIcon(true)
                }
            }

            InputMode.PEN -> {
                if (isToast) {
                    showToast(R.string.toast_msg_pen_mode)
                }
                if (floatingToolContainer?.visibility != View.VISIBLE) {
                    if (!ConfigManager.isPenInputEnabled() || isSimply) {
                        draggableButton?.setImageResource( R.drawable.ic_toolbar_penmode)

                        bottomLayout?.visibility = View.VISIBLE
                        bottomBar?.visibility = View.VISIBLE

                        penButtonList?.invalidateAdapter()
                        toolButtonList?.resetItemState()
                        toolButtonList?.itemListAdapter?.notifyDataSetChanged()

                        layoutFloatingToolbar(false)

                        updatePenToolbarVisibility()
                    }
                } else {
                    floatingToolContainer?.updateModeIcon(false)
                }
            }

            // Reading mode only shows the toast; the toolbars are left unchanged.
            InputMode.READING -> {
                if (isToast) {
                    showToast(R.string.toast_msg_reading_mode)
                }
            }

            else -> {}
        }
        // Runs for every input mode, including reading and unknown ones.
        updateSimplyToolIcons()
    }

    fun scrollToNextPage(popupNote: Boolean) {
        if (TextBoxEditorManager.isEditing()) {
            return
        }
        val view = if (popupNote) getPopupNotePdfView() else pdfView
        if (view != null && !view.animationManager.isAnimating) {
            val scrollStep = view.width * 3 / 4.0f
            var scrollLimit = view.getMaxScrollOffset(view.currentPage, view.zoom)
            if (view.scrollSettings.isHorizontal) {
                scrollLimit = view.zoomedDocLen - view.width
            }
            if (view.scrollSettings.isHorizontal) {
                // A page wider than the view is scrolled through before moving to the next page.
                val pageStart = -view.getPageOffset(view.currentPage, view.zoom)
                val pageLength = view.getPageLength(view.currentPage, view.zoom)
                val nextPageIndex = view.moveNextPageIndex
                val nextPageStart = -view.getPageOffset(nextPageIndex, view.zoom)
                val nextPageLength = view.getPageLength(nextPageIndex, view.zoom)
                val pagesFitWidth = view.width >= pageLength && view.width >= nextPageLength
                // A narrow page sitting at the same position as the last page means the end of the
                // document is reached, so nothing scrolls.
                if (view.width > pageLength) {
                    val pdfLayoutInfo = view.pdfLayoutInfo
                    if (pdfLayoutInfo != null && pdfLayoutInfo.getPagePosition(view.currentPage, 1.0f)
                        == pdfLayoutInfo.getPagePosition(pdfLayoutInfo.pageCount - 1, 1.0f)
                    ) {
                        return
                    }
                }
                // The index check stops a jump onto the current page when it is already the last
                // one.
                if (pagesFitWidth && nextPageIndex != view.currentPage) {
                    view.jumpTo(nextPageIndex, true)
                } else {
                    // The offset at which the current page's right edge meets the view's right
                    // edge. Example: start -1000, length 1200, width 800 gives -1400.
                    var pageEnd = pageStart - pageLength + view.width
                    // Only once the page end is showing does the next move go to the next page's
                    // start.
                    if (pageEnd == view.currentXOffset) {
                        if (nextPageStart != pageStart) {
                            view.animationManager.startXAnimation(view.currentXOffset, nextPageStart, null)
                        }
                    } else {
                        // Moving forward means a smaller (more negative) X offset: step three
                        // quarters of the view width, clamped to [-scrollLimit, 0].
                        val target = max(-scrollLimit, min(0.0f, view.currentXOffset - scrollStep))
                        // If the step would pass the end of the current page, stop at the page end
                        // so the next page is not entered partway.
                        if (!(target < pageEnd)) {
                            pageEnd = target
                        }
                        if (view.currentXOffset != pageEnd) {
                            view.animationManager.startXAnimation(view.currentXOffset, pageEnd, null)
                        }
                    }
                }
            } else {
                val target = max(-scrollLimit, min(0.0f, view.currentXOffset - scrollStep))
                view.animationManager.startXAnimation(view.currentXOffset, target, null)
            }
        }
    }

    var fileIoHandler: FileTaskHandler? = null

    fun applyPopupLayoutOption(option: Int?) {
        val container = popupNoteContainer
        val popupView = container?.popupNoteView
        val layoutOptionInt = popupView?.pdfLayoutOption
        // Layout is applied only when both the container and the popup note's layout option exist;
        // otherwise nothing changes.
        if (container != null && layoutOptionInt != null)  {
            container.popupNotePDFView?.applyPdfLayoutOption(
                layoutOptionInt.layoutMode,
                layoutOptionInt.pageSpacing,
                layoutOptionInt.fitMode,
                layoutOptionInt.horizontalMargin,
                layoutOptionInt.verticalMargin,
                option
            )
        }
    }

    fun cancelPendingMessages() {
        // Pending messages 1 and 2 are dropped from the file I/O handler so queued work does not
        // run after cancellation.
        fileIoHandler?.removeMessages(1)
        fileIoHandler?.removeMessages(2)
    }

    fun onCloseCurvedGesture(
        gesture: GestureClassifier.GestureType,
        trajectory: PointBounds
    ): Boolean {
        val pdfTarget = secondaryPdfView ?: return false
        var didHandle = false

        val gestureResult = pdfTarget.convertToPageCoordinates(trajectory)
        if (gestureResult != null) {
            val pageIndex = gestureResult.first!!
            val pageBounds = gestureResult.second

            val pageSize = pdfTarget.getPageSize(pageIndex)
            // A zero page width falls back to 1 so the division below never divides by zero; an
            // empty page then keeps raw coordinates.
            val pageWidth = if (pageSize.width == 0f) 1f else pageSize.width
            // Both x and y are divided by the page width, so points are normalized to page width
            // units and y can exceed 1 on a tall page. Example: width 600, point (300, 900) maps
            // to (0.5, 1.5).
            val mappedPoints = pageBounds.points.map { point ->
                PointF(point.x / pageWidth, point.y / pageWidth)
            }

            // A closed curve that matches an existing target on the page wins; text selection is
            // only tried when it does not.
            didHandle = if (pdfTarget.matchClosedCurve(pageIndex, mappedPoints, true)) {
                true
            } else {
                val pageResult = pdfTarget.getPageResult(pageIndex)
                if (pageResult != null) {
                    val pageNode = pageResult.root
                    var bestCandidate: SelectionNode? = null
                    val rootTransform = PointF(0f, 0f)

                    var bestOverlap = 0f

                    for (child in pageNode.children) {
                        if (child is SelectionNode) {

                            val childBounds = android.graphics.RectF(child.bounds)
                            childBounds.offset(rootTransform.x, rootTransform.y)

                            if (!GeometryUtils.intersectsRect(childBounds, pageBounds.bounds())) {
                                continue
                            }

                            val childBoundRect = android.graphics.RectF(child.bounds)
                            childBoundRect.offset(rootTransform.x, rootTransform.y)
                            GeometryUtils.normalizeRect(childBoundRect)
                                .intersect(GeometryUtils.normalizeRect(pageBounds.bounds()))
                            val overlapArea = childBoundRect.width() * childBoundRect.height()
                            val childBounds0Area = child.bounds.width() * child.bounds.height()
                            // Ratio is the share of the child's own area covered by the gesture
                            // bounds. Example: child 100x50 (area 5000), overlap 40x50 (area 2000)
                            // gives 0.4. A zero-area child yields an infinite or NaN ratio.
                            val ratio = overlapArea / childBounds0Area

                            // Strict comparison against a start of 0 means a child with zero
                            // overlap is never picked, and on ties the first child kept wins.
                            if (bestOverlap < ratio) {
                                bestOverlap = ratio
                                bestCandidate = child
                            }
                        }
                    }

                    var bestMatch: SelectionState?

                    if (bestCandidate != null) {
                        val rootB = pageNode.bounds

                        // Text is selected only when the trajectory forms a closed shape; an open
                        // stroke leaves no selection.
                        if (GestureClassifier.isClosed(pageBounds)) {
                            val offset = PointF(0f, 0f)
                            val transformedBounds = pageBounds.bounds()
                            var startNode: TextRenderNode? = null
                            var endNode: TextRenderNode? = null
                            var startChildEligibleIndex = -1
                            var endChildEligibleIndex = -1
                            var startLogicalIndex = -1
                            var endLogicalIndex = -1

                            var logicalChildIndex = 0
                            for (child in bestCandidate.children) {
                                for (i in 0 until child.children.size) {
                                    val childNode = child.children[i]
                                    val boundsForChild = android.graphics.RectF(childNode.bounds)
                                    boundsForChild.offset(offset.x, offset.y)

                                    // Lines outside the page root bounds are skipped before any
                                    // overlap is measured.
                                    if (!android.graphics.RectF.intersects(rootB, childNode.bounds)) continue

                                    val transformRect = android.graphics.RectF(transformedBounds)

                                    if (!android.graphics.RectF.intersects(transformRect, boundsForChild)) {
                                        continue
                                    }

                                    val intersectionArea: Float
                                    // When the gesture rectangle contains the line, the gesture's
                                    // own area is used, which can exceed the line's area and
                                    // always passes the 30% test below.
                                    if (transformRect.contains(boundsForChild)) {
                                        intersectionArea = transformRect.width() * transformRect.height()
                                    } else {
                                        val intersection = android.graphics.RectF(transformRect)
                                        intersection.intersect(boundsForChild)
                                        intersectionArea = intersection.width() * intersection.height()
                                    }

                                    val boundsArea = boundsForChild.width() * boundsForChild.height()

                                    // A line counts as selected only when more than 30% of its
                                    // area lies inside the gesture. Example: line area 1000 needs
                                    // an intersection above 300.
                                    if (intersectionArea > boundsArea * 0.3) {
                                        if (child is TextRenderNode) {
                                            var stackTextNode = child
                                            // The first eligible line seeds both ends of the
                                            // range; later lines only move the start earlier or
                                            // the end later in (logical child, line) order.
                                            if (startLogicalIndex < 0) {
                                                startNode = stackTextNode
                                                startChildEligibleIndex = i
                                                startLogicalIndex = logicalChildIndex
                                            }
                                            if (endLogicalIndex < 0) {
                                                endNode = stackTextNode
                                                endChildEligibleIndex = i
                                                endLogicalIndex = logicalChildIndex
                                            }
                                            // The start moves only when this position comes before
                                            // the current start, ordered by logical child index
                                            // and then line index.
                                            if (logicalChildIndex > startLogicalIndex || (logicalChildIndex >= startLogicalIndex && i >= startChildEligibleIndex)) {
                                            } else {
                                                startNode = stackTextNode
                                                startChildEligibleIndex = i
                                                startLogicalIndex = logicalChildIndex
                                            }
                                            // The end moves only when this position is at or after
                                            // the current end in the same ordering.
                                            if (logicalChildIndex < endLogicalIndex || (logicalChildIndex <= endLogicalIndex && i < endChildEligibleIndex)) {
                                            } else {
                                                endNode = stackTextNode
                                                endChildEligibleIndex = i
                                                endLogicalIndex = logicalChildIndex
                                            }
                                        }
                                    } else {
                                        Log.d("ClosedCurve Gesture", "30% 미만입니다")
                                        continue
                                    }
                                }
                                // Counts every child of the candidate, including non-text
                                // children, so logical indices stay aligned with child order.
                                logicalChildIndex++
                            }

                            if (startNode != null && endNode != null) {
                                // The coerce calls keep the stored line indices inside the node's
                                // children bounds.
                                val startContainer =
                                    startNode.children[startChildEligibleIndex.coerceAtLeast(0)]
                                val endLine = endNode.children[endChildEligibleIndex.coerceAtMost(endNode.children.size - 1)]
                                var mergedBounds = android.graphics.RectF()

                                var firstStack: TextRunNode? = null
                                // The selection starts at the first text run of the first selected
                                // line and ends at the last text run of the last selected line.
                                for (line in startContainer.children) {
                                    if (line is TextRunNode) {
                                        firstStack = line
                                        mergedBounds = android.graphics.RectF(line.bounds)
                                        break
                                    }
                                }
                                var lastStack1: TextRunNode? = null
                                for (line in endLine.children.reversed()) {
                                    if (line is TextRunNode) {
                                        lastStack1 = line
                                        mergedBounds.union(line.bounds)
                                        break
                                    }
                                }

                                val finalFirstStack = firstStack
                                val lastStack = lastStack1

                                if (finalFirstStack != null && lastStack != null) {
                                    // Combined bounds from the two runs are preferred; the manual
                                    // union is used only when unionBounds returns null.
                                    mergedBounds =
                                        SelectionNode.unionBounds(
                                            finalFirstStack,
                                            lastStack
                                        ) ?: mergedBounds

                                    bestMatch = SelectionState().apply {
                                        style = SelectionRange(
                                            TreeCursor(
                                                finalFirstStack,
                                                TreeCursor.Location.startOfObject
                                            ),
                                            TreeCursor(
                                                lastStack,
                                                TreeCursor.Location.endOfObject
                                            )
                                        )
                                        bounds = mergedBounds
                                    }
                                } else {
                                    bestMatch = null
                                }
                            } else {
                                bestMatch = null
                            }
                        } else {
                            bestMatch = null
                        }
                    } else {
                        bestMatch = null
                    }

                    // The page index is set on the match only after it is built, since
                    // SelectionState is created without one.
                    bestMatch?.pageIndex = pageIndex

                    val resultHolder = if (bestMatch != null) ResultHolder(bestMatch) else null
                    val annotationObject = resultHolder?.result
                    val annotation = if (annotationObject != null) {
                        TextAnnotationImpl(
                            annotationObject.pageIndex,
                            annotationObject.style,
                            annotationObject.bounds
                        )
                    } else {
                        null
                    }

                    // Commit runs even when no text matched, passing a null annotation; the result
                    // then depends on whether the view holds a selection afterwards.
                    pdfTarget.commitAnnotation(annotation, true, true, "onGestureCloseCurved")
                    pdfTarget.hasSelection()
                } else {
                    false
                }
            }
        }

        // The drawing surface is told only when one of the paths above handled the gesture.
        if (didHandle) {
            drawingSurface?.onGestureHandled("onGestureActionCloseCurved")
        }
        return didHandle
    }

    fun scrollByHalfScreen(isPopupNote: Boolean) {
        // No scrolling while a text box is being edited.
        if (TextBoxEditorManager.isEditing()) return
        val pdf = if (isPopupNote) getPopupNotePdfView() else pdfView
        if (pdf != null) {
            // Scrolls three quarters of the view height. Example: a 1200 px tall view scrolls 900
            // px.
            val scrollDelta = (pdf.height * 3).toFloat() / 4.0f
            val currentYOffset = pdf.getPageYOffset(pdf.getCurrentPage(), pdf.getZoom())
            // Offsets are negative going down the document. In continuous mode the limit is the
            // current page's offset; otherwise it is the end of the zoomed document minus the view
            // height.
            val maxScroll = -(if (pdf.layoutConfig.isContinuous) currentYOffset else (pdf.getZoomedDocLen() - pdf.getHeight()).toFloat())
            pdf.getAnimationManager().animateScrollTo(
                pdf.getCurrentYOffset(),
                java.lang.Math.max(maxScroll, java.lang.Math.min(0.0f, pdf.getCurrentYOffset() + scrollDelta)),
                null
            )
        }
    }

    fun goToPreviousPage(inPopupNote: Boolean) {
        // Page navigation is ignored while a text box is being edited.
        if (TextBoxEditorManager.isEditing()) {
            return
        }

        val popupNotePdfView: AnnotationPDFView?
        if (inPopupNote) {
            popupNotePdfView = getPopupNotePdfView()
        } else {
            popupNotePdfView = pdfView
        }
        // The flag picks the popup note's PDF view over the main one; nothing happens when the
        // chosen view is null.
        popupNotePdfView?.scrollToPageIndex(popupNotePdfView.getMovePrevPageIndex(), true)
    }

    fun onCleared() {

    }

    fun onRectangleGesture(
        gesture: GestureClassifier.GestureType,
        trajectory: PointBounds
    ): Boolean {
        // Rectangle gestures apply only to the secondary PDF view; without one the gesture is left
        // unhandled.
        val pdfTarget = this.secondaryPdfView ?: return false
        val result = pdfTarget.matchRectangle(trajectory)
        if (result) {
            drawingSurface?.onGestureHandled("onGestureRectangle")
        }
        return result
    }

    // The touch-down hit testing on annotation objects and the
    // dispatch of a drawing touch to the active tool.
    val drawingHelper = ToolSelectionHost(this)

    var penOffset = PointF()

    var dragPinchActive = false

    // How touches are matched to the floating toolbar, popup note,
    // page history and scroll handles; the three-finger drag of the popup note; the page number guide
    // text; removal of masking annotations; and the fragment lifecycle callbacks.
    var inkController: ScrollController? = null

    /** Foresees the pen's next point for the stroke under way (the other version's inkController). */
    val penInk = app.ink.InkController()

    var draggingSurface: DraggingSurfaceView? = null

    /**
     * Routes one pen move event according to editMode. A long-press text selection in the
     * secondary view consumes the event first; any other move then fades the toolbar if the pen is
     * over it before dispatching on the edit mode.
     */
    override fun onTouchMove(event: MotionEvent) {
        val inputMode = this.getInputMode()
        val touchPoint = PointF(event.x, event.y)
        if (this.dragPinchActive) {
            secondaryPdfView?.let { annotationView ->
                if (annotationView.longPressTextSelection) {
                    // Map the point onto its page and append it to the current selection trajectory
                    secondaryPdfView?.let { view ->
                        view.currentTrajectory?.let { traj ->
                            val delta = PointF(
                                touchPoint.x - this.lastTouchPoint.x,
                                touchPoint.y - this.lastTouchPoint.y
                            )
                            // The page index, rect and rotation are all taken for the delta from
                            // lastTouchPoint, not for the absolute touch, so the rotated offset is
                            // added back to lastTouchPoint before it is stored.
                            val type = view.getPageIndexAt(delta)
                            val pageRect = view.getPageRect(type)
                            val rotation = view.getPageRotation(type)
                            val pt = PageGeometry.toPagePoint(delta, pageRect, rotation)
                            pt.offset(this.lastTouchPoint.x, this.lastTouchPoint.y)
                            traj.points?.add(pt)
                            view.applyBracketGesture()
                        }
                    }
                    // Returning here keeps a selection drag from also reaching the object-edit and
                    // drawing branches below.
                    return
                }
            }
        }

        // The toolbar hit box reaches ViewMetrics.transparencyAreaHeight below the toolbar's
        // bottom edge, so the pen fades the toolbar slightly before it reaches it. The bounds are
        // exclusive, and a null toolbar counts as a miss.
        val isInToolbar = toolbarLayout?.let { toolbar ->
            event.x > toolbar.x && event.x < toolbar.x + toolbar.width &&
                    event.y > toolbar.y && event.y < toolbar.y + toolbar.height + ViewMetrics.transparencyAreaHeight
        } ?: false

        // The toolbar is not faded while the laser mode is ViewMode.FULL.
        if (isInToolbar && ConfigManager.getLaserMode() != ViewMode.FULL) {
            toolbarLayout?.alpha = ViewMetrics.transparencyStep
        }

        when (editMode) {
            // Dropping is allowed by default and is switched off only when the target is the
            // source view itself.
            ObjectEditMode.DRAG_OBJECT_SELECTION -> {
                val dropTarget = findPdfViewAt(touchPoint)
                draggingSurface?.setCanDrop(true)
                val sourceView = secondaryPdfView
                if (sourceView != null) {
                    val rect = ViewMetrics.getRectInWritingView(sourceView)
                    // touchInView is view-local because getPageIndexAt takes view coordinates,
                    // while isPointInSelection is given the raw touchPoint.
                    val touchInView = PointF(touchPoint.x - rect.left, touchPoint.y - rect.top)
                    // Dropping back onto the source view is only allowed outside the selection and on a page
                    if (dropTarget.first == secondaryPdfView) {
                        // A negative page index means the point falls between or outside pages.
                        if (secondaryPdfView!!.isPointInSelection(touchPoint) ||
                            secondaryPdfView!!.getPageIndexAt(touchInView) < 0
                        ) {
                            draggingSurface?.setCanDrop(false)
                        }
                    }
                }
                draggingSurface?.let { surface ->
                    val dragPoint = PointF(touchPoint.x, touchPoint.y)
                    val dragBitmap = surface.dragBitmap
                    // The drag frame is centred on the touch and sized to the drag bitmap. Without
                    // a bitmap the frame is left where it was.
                    if (dragBitmap != null) {
                        surface.dragFrame = ViewMetrics.getCenteredFrame(
                            dragPoint,
                            SizeF(dragBitmap.width.toFloat(), dragBitmap.height.toFloat())
                        )
                        surface.updateDragRegion()
                        surface.invalidate()
                    }
                }
            }

            ObjectEditMode.LINE_END,
            ObjectEditMode.LINE_START,
            ObjectEditMode.RESIZING_B,
            ObjectEditMode.RESIZING_L,
            ObjectEditMode.RESIZING_T,
            ObjectEditMode.RESIZING_R,
            ObjectEditMode.RESIZING_LT,
            ObjectEditMode.RESIZING_RT,
            ObjectEditMode.RESIZING_LB,
            ObjectEditMode.RESIZING_RB -> {
                // A selection in crop mode turns handle drags into crop edits. Any other
                // selection, or no AnnotationSelectionView at all, is resized through
                // onDragUpdate.
                val cropModeSelected = secondaryPdfView?.selectedAnnotation?.let { annotation ->
                    (annotation as? AnnotationSelectionView)?.isCropMode()
                } == true

                if (cropModeSelected) {
                    secondaryPdfView?.applyCropDrag(this.editMode, touchPoint)
                } else {
                    secondaryPdfView?.onDragUpdate(
                        this.dragOffset,
                        this.editMode,
                        touchPoint
                    )
                }
                // The popup menus are repositioned after every handle move so they follow the
                // selection.
                this.updatePopupMenus(false)
            }

            ObjectEditMode.MOVING_OBJECT -> {
                secondaryPdfView?.moveSelection(this.dragOffset, touchPoint)
                this.updatePopupMenus(false)
            }

            ObjectEditMode.ROTATE_OBJECT -> {
                val pdf = secondaryPdfView
                if (pdf != null) {
                    val savedTouch = this.dragOffset
                    // annotationMode works as a countdown. Each move decrements it, and rotation
                    // only starts once it reaches zero, so the first few moves after grabbing the
                    // handle are ignored.
                    pdf.annotationMode = pdf.annotationMode - 1
                    if (pdf.annotationMode <= 0) {
                        val sel = pdf.selectedAnnotation
                        // Locked or unselectable annotations are never rotated.
                        if (sel != null && sel.isSelectable() && !pdf.selectedAnnotation!!.isLocked()) {
                            val selectedAnnotation = pdf.selectedAnnotation
                            if (selectedAnnotation != null) {
                                // dragState records the drag under way as the ordinal of
                                // ROTATE_OBJECT (index is the selection's page).
                                selectedAnnotation.dragState = ObjectEditMode.ROTATE_OBJECT.ordinal
                            }
                            // The touch is converted step by step from writing-view coordinates to
                            // viewport, then page, then scrolled page. It is finally made relative
                            // to dragOffset, which is the pivot saved when the rotate handle was
                            // grabbed.
                            val pageOffset =
                                pdf.pdfLayoutInfo.getScaledPagePosition(pdf.selectedAnnotation!!.pageIndex, pdf.zoom)
                            val viewPortRect = ViewMetrics.getRectInWritingView(pdf)
                            val touchInViewport = PointF(touchPoint.x, touchPoint.y)
                            touchInViewport.offset(
                                -viewPortRect.left.toFloat(),
                                -viewPortRect.top.toFloat()
                            )
                            touchInViewport.offset(-pageOffset.x, -pageOffset.y)
                            touchInViewport.offset(-pdf.currentXOffset, -pdf.currentYOffset)
                            touchInViewport.offset(-savedTouch.x, -savedTouch.y)

                            var angleDeg =
                                GeometryUtils.radiansToDegrees(
                                    GeometryUtils.angleOf(touchInViewport)
                                ).toFloat()
                            // Snap to the axes when close to them
                            angleDeg = when {
                                angleDeg > 85.0f && angleDeg < 95.0f -> 90.0f
                                angleDeg > 175.0f -> 180.0f
                                angleDeg < -85.0f && angleDeg > -95.0f -> -90.0f
                                angleDeg < -175.0f -> -180.0f
                                angleDeg < 5.0f && angleDeg > -5.0f -> 0.0f
                                else -> angleDeg
                            }
                            var rotRad = GeometryUtils.degreesToRadians(angleDeg).toDouble()
                            val selAnn = pdf.selectedAnnotation
                            val selView = selAnn as? AnnotationSelectionView
                            if (selView != null) {
                                val objd = selView.annotationData
                                if (objd is CroppedImageObject) {
                                    // On the first rotate move the stored rotation of the image or
                                    // text box is used instead of the touch angle, so the object
                                    // does not jump to the finger's angle. Later moves follow the
                                    // touch.
                                    if (selView.mode != AnnotationSelectionView.SelectionMode.ROTATE) {
                                        rotRad = objd.rotation
                                        selView.mode = AnnotationSelectionView.SelectionMode.ROTATE
                                    }
                                    objd.rotation = rotRad
                                }
                                if (objd is TextBox) {
                                    if (selView.mode != AnnotationSelectionView.SelectionMode.ROTATE) {
                                        rotRad = objd.rotation
                                        selView.mode = AnnotationSelectionView.SelectionMode.ROTATE
                                    }
                                    objd.rotation = rotRad
                                }
                                selView.rotation = rotRad.toFloat()
                                pdf.invalidate()
                            } else {
                                // A multi-object SelectionBox rotates every selected object around
                                // the box. The first rotate move also resets the bound to
                                // initialBound.
                                val selBox = selAnn as? SelectionBox
                                if (selBox != null) {
                                    if (selBox.mode != AnnotationSelectionView.SelectionMode.ROTATE) {
                                        selBox.setMode(AnnotationSelectionView.SelectionMode.ROTATE)
                                        selBox.bound = RectF(selBox.initialBound)
                                    }
                                    val pageRect = pdf.getPageRect(selBox.pageIndex)
                                    val angleDegF = GeometryUtils.radiansToDegrees(rotRad)
                                    // scaledBounds is the selection in rendered page units (its
                                    // box is in page-width units). Each branch divides it by the
                                    // page width to get page-normalised coordinates.
                                    val scaledBounds = selBox.getScaledBounds(pageRect.width())
                                    for (obj in selBox.getSelectedObjects()) {
                                        if (obj is Shape) {
                                            // Only highlighter-square shapes that are not lines
                                            // are rotated here. Everything else is skipped.
                                            if (!obj.isHighlighterSquare() || obj.isLine()) continue
                                            // A single selected object only needs its own
                                            // rotation. The point re-anchoring below is only done
                                            // for groups.
                                            if (selBox.getSelectedObjects().size == 1) {
                                                obj.addRotation(rotRad)
                                                continue
                                            }
                                            // baseRotation and tempPoints are captured only once
                                            // per gesture, so later moves are computed from the
                                            // same starting state and errors do not build up.
                                            if (obj.baseRotation == null) {
                                                obj.baseRotation = obj.rotate
                                            }
                                            val renderPts = obj.tempPoints
                                            if (renderPts.isEmpty()) {
                                                renderPts.addAll(obj.getScaledPoints())
                                            }
                                            val normRect = GeometryUtils.scaleRect(scaledBounds, 1.0f / pageRect.width())
                                            val rectStroke = GeometryUtils.boundsOfPointList(renderPts)
                                            // Objects with no points, or whose frame cannot be
                                            // resolved, are skipped rather than stopping the whole
                                            // loop.
                                            val lastPt = renderPts.lastOrNull() ?: continue
                                            val frame = AnnotationPDFView.computeFrameFromResolvedPoints(
                                                selBox,
                                                lastPt.toPointF(),
                                                rectStroke,
                                                normRect,
                                                angleDegF,
                                                obj.pivot
                                            ) ?: continue
                                            // Every point is shifted by the resolved frame origin
                                            // so the object lands where the group rotation puts
                                            // it.
                                            val renderList = mutableListOf<PointF>()
                                            for (spt in renderPts) {
                                                val p = spt.toPointF()
                                                p.offset(-frame.x, -frame.y)
                                                renderList.add(p)
                                            }
                                            obj.setPoints(renderList)
                                            obj.addRotation(rotRad)
                                        }
                                        if (obj is ShapeInformation) {
                                            // Two-point shape information, such as a line, is left
                                            // out of group rotation.
                                            if (obj.hasTwoPoints()) continue
                                            if (selBox.getSelectedObjects().size == 1) {
                                                obj.addRotation(rotRad)
                                                continue
                                            }
                                            if (obj.baseRotation == null) {
                                                obj.baseRotation = obj.rotate
                                            }
                                            if (obj.regions.isEmpty()) {
                                                obj.regions.addAll(obj.getScaledPoints())
                                            }
                                            val normScale = 1.0f / pageRect.width()
                                            val frameParm = GeometryUtils.scaleRect(scaledBounds, normScale)
                                            val rectStroke = GeometryUtils.boundsOfPointList(obj.regions)
                                            val lastRegion = obj.regions.lastOrNull() ?: continue
                                            val resolvedFrameOrigin = AnnotationPDFView.computeFrameFromResolvedPoints(
                                                selBox,
                                                lastRegion.toPointF(),
                                                rectStroke,
                                                frameParm,
                                                angleDegF,
                                                obj.visible
                                            ) ?: continue
                                            val shapeRegionList = ArrayList<PointF>()
                                            for (sp in obj.regions) {
                                                val p = sp.toPointF()
                                                p.offset(-resolvedFrameOrigin.x, -resolvedFrameOrigin.y)
                                                shapeRegionList.add(p)
                                            }
                                            obj.replacePoints(shapeRegionList)
                                            obj.addRotation(rotRad)
                                        }
                                        if (obj is DrawingShape) {
                                            if (obj.isLineLike() || obj.isPolylineType()) continue
                                            if (obj.rotationOffset == null) {
                                                obj.rotationOffset = obj.rotation
                                            }
                                            // With one or no selected object there is no group
                                            // offset, so rotationOffset is forced to zero.
                                            if (selBox.getSelectedObjects().size <= 1) obj.rotationOffset = 0.0
                                            if (obj.pathPoints.isEmpty()) {
                                                // Curve points are preferred, with plain points used
                                                // when there are none.
                                                val curvePts = obj.getCurvePoints() ?: obj.getPoints()
                                                obj.pathPoints.addAll(curvePts)
                                            }
                                            val normScale = 1.0f / pageRect.width()
                                            val frameT = GeometryUtils.scaleRect(scaledBounds, normScale)
                                            val rectStroke = GeometryUtils.boundsOfPointList(obj.pathPoints)
                                            val lastDP = obj.pathPoints.lastOrNull() ?: continue
                                            val frame4 = AnnotationPDFView.computeFrameFromResolvedPoints(
                                                selBox,
                                                lastDP.toPointF(),
                                                rectStroke,
                                                frameT,
                                                angleDegF,
                                                obj.locked
                                            ) ?: continue
                                            val drawList = ArrayList<PointF>()
                                            for (sp in obj.pathPoints) {
                                                val p = sp.toPointF()
                                                p.offset(-frame4.x, -frame4.y)
                                                drawList.add(p)
                                            }
                                            obj.replacePoints(drawList)
                                            obj.addRotation(rotRad)
                                        }
                                        if (obj is CroppedImageObject) {
                                            if (selBox.mode != AnnotationSelectionView.SelectionMode.ROTATE) {
                                                rotRad = obj.rotation
                                                selBox.setMode(AnnotationSelectionView.SelectionMode.ROTATE)
                                            }
                                            val cachedImg: Bitmap
                                            if (obj.isCropped) {
                                                val cachedRecord = ImageCache.getCachedImageRecord(pdf.getCurDocumentKey(), obj)
                                                // If the image bitmap is missing from the cache, or
                                                // has been recycled, the whole move event is
                                                // abandoned with a return. The remaining selected
                                                // objects are not rotated on this move.
                                                if (cachedRecord == null) {
                                                    this.updatePopupMenus(false)
                                                    return
                                                }
                                                cachedImg = cachedRecord.croppedBitmap
                                            } else {
                                                val bitmap = ImageCache.getCachedBitmap(pdf.getCurDocumentKey(), obj.getCroppedKey())
                                                if (bitmap == null) {
                                                    this.updatePopupMenus(false)
                                                    return
                                                }
                                                cachedImg = bitmap
                                            }
                                            if (cachedImg.isRecycled) {
                                                this.updatePopupMenus(false)
                                                return
                                            }
                                            val wbitmap = cachedImg.width
                                            val hbitmap = cachedImg.height
                                            val size = android.util.Size(wbitmap, hbitmap)
                                            // originalRotation and originalFrame hold the state
                                            // from before the gesture. They are set only while
                                            // still null.
                                            if (obj.originalRotation == null) {
                                                obj.originalRotation = obj.rotation
                                            }
                                            if (obj.originalFrame == null) {
                                                obj.originalFrame = PageRect(obj.getFrame().toRectF())
                                            }
                                            // Both the selection box and the image's rotated rect
                                            // are normalised by the page width, so
                                            // computeFrameFromResolvedPoints compares them in the
                                            // same units.
                                            val sizeCropped = obj.computeObjectRects(pageRect.width(), size)
                                            val norm1 = 1.0f / pageRect.width()
                                            val x1 = scaledBounds.left * norm1
                                            val y1 = scaledBounds.top * norm1
                                            val w1 = scaledBounds.width() * norm1
                                            val h1 = scaledBounds.height() * norm1
                                            val startingRect = RectF(x1, y1, x1 + w1, y1 + h1)
                                            val normTarget = 1.0f / pageRect.width()
                                            val x2 = sizeCropped.second.left * normTarget
                                            val y2 = sizeCropped.second.top * normTarget
                                            val w2 = sizeCropped.second.width() * normTarget
                                            val h2 = sizeCropped.second.height() * normTarget
                                            val sizeCroppedRotated = RectF(x2, y2, x2 + w2, y2 + h2)
                                            // The image is rotated about the centre of its cropped
                                            // rect.
                                            val centerPt = PointF(sizeCropped.second.centerX(), sizeCropped.second.centerY())
                                            val frame2 = AnnotationPDFView.computeFrameFromResolvedPoints(
                                                selBox,
                                                centerPt,
                                                sizeCroppedRotated,
                                                startingRect,
                                                angleDegF,
                                                obj.isModified
                                            ) ?: continue
                                            obj.translate(-frame2.x, -frame2.y)
                                            obj.adjustRotation(rotRad)
                                        }
                                        if (obj is TextBox) {
                                            if (selBox.mode != AnnotationSelectionView.SelectionMode.ROTATE) {
                                                rotRad = obj.rotation
                                                selBox.setMode(AnnotationSelectionView.SelectionMode.ROTATE)
                                            }
                                            if (obj.adjustRotation == null) {
                                                obj.adjustRotation = obj.rotation
                                            }
                                            if (obj.originalFrame == null) {
                                                obj.originalFrame = PageRect(obj.getFrame().toRectF())
                                            }
                                            // The text box is placed from its pre-gesture frame,
                                            // so repeated moves do not drift.
                                            val textFrameOrig = obj.originalFrame ?: obj.getFrame()
                                            val textFrameOrigRect = GeometryUtils.scaleRectHolder(textFrameOrig, pageRect.width())
                                            var normScale = 1.0f / pageRect.width()
                                            val endingFrame = GeometryUtils.scaleRect(scaledBounds, normScale)
                                            normScale = 1.0f / pageRect.width()
                                            val endingFrameTextBox = GeometryUtils.scaleRect(textFrameOrigRect, normScale)
                                            val originPoint = PointF(textFrameOrigRect.centerX(), textFrameOrigRect.centerY())
                                            val frame3 = AnnotationPDFView.computeFrameFromResolvedPoints(
                                                selBox,
                                                originPoint,
                                                endingFrameTextBox,
                                                endingFrame,
                                                angleDegF,
                                                obj.isModified
                                            )
                                            // If the frame cannot be resolved, the text box is
                                            // left untouched on this move.
                                            if (frame3 != null) {
                                                obj.translate(-frame3.x, -frame3.y)
                                                obj.addRotation(rotRad)
                                            }
                                        }
                                    }
                                    // scaleY is set to the angle in degrees, while rotation holds
                                    // radians.
                                    selBox.scaleY = angleDegF.toDouble()
                                    selBox.rotation = rotRad.toFloat()
                                    pdf.invalidate()
                                }
                            }
                        }
                    }
                }
                this.updatePopupMenus(false)
            }

            ObjectEditMode.SIDES_CONTROL -> {
                val pdf = secondaryPdfView
                if (pdf != null) {
                    val savedTouch = this.dragOffset
                    // The same countdown as for rotation delays the sides control until
                    // annotationMode reaches zero.
                    pdf.annotationMode = pdf.annotationMode - 1
                    if (pdf.annotationMode <= 0) {
                        val sel = pdf.selectedAnnotation
                        if (sel != null && sel.isSelectable() && !pdf.selectedAnnotation!!.isLocked()) {
                            val selectedAnnotation = pdf.selectedAnnotation
                            if (selectedAnnotation != null) {
                                selectedAnnotation.dragState = ObjectEditMode.SIDES_CONTROL.ordinal
                            }
                            val pageOffset =
                                pdf.pdfLayoutInfo.getScaledPagePosition(pdf.selectedAnnotation!!.pageIndex, pdf.zoom)
                            val viewPortRect = ViewMetrics.getRectInWritingView(pdf)
                            val touchInViewport = PointF(touchPoint.x, touchPoint.y)
                            touchInViewport.offset(
                                -viewPortRect.left.toFloat(),
                                -viewPortRect.top.toFloat()
                            )
                            touchInViewport.offset(-pageOffset.x, -pageOffset.y)
                            touchInViewport.offset(-pdf.currentXOffset, -pdf.currentYOffset)
                            (pdf.selectedAnnotation as? SelectionBox)?.let { selBox ->
                                for (obj in selBox.getSelectedObjects()) {
                                    if (obj is Shape) {
                                        // The pivot is taken off once per Shape or DrawingShape in
                                        // the loop. With several such objects, touchInViewport is
                                        // shifted again for each one.
                                        touchInViewport.x -= savedTouch.x
                                        touchInViewport.y -= savedTouch.y
                                    }
                                    if (obj is DrawingShape) {
                                        touchInViewport.x -= savedTouch.x
                                        touchInViewport.y -= savedTouch.y

                                        val halfTurn = 3.141592653589793
                                        val degreesPerHalfTurn = 180.0

                                        // The angle is divided by π, scaled by 180, and converted
                                        // back to radians, so angleRad has the same value as the
                                        // raw angle.
                                        val angleHalfTurns = GeometryUtils.angleOf(touchInViewport) / halfTurn
                                        val angleRad = GeometryUtils.degreesToRadians((angleHalfTurns * degreesPerHalfTurn).toFloat())
                                        val selectionRotation = selBox.rotation.toDouble()
                                        val fullTurn = 360.0
                                        // The angle relative to the selection is put into degrees,
                                        // shifted by 120 and wrapped into the range 0 to 360. For
                                        // example, an angle of 0 gives 120, which makes 3 + 3 = 6
                                        // sides.
                                        var normalised =
                                            (((angleRad - selectionRotation) / halfTurn * degreesPerHalfTurn).toFloat().toDouble() + 120) % fullTurn
                                        if (normalised < 0.0) normalised += fullTurn

                                        // Every 40 degrees adds one side, starting from a triangle
                                        val sideStep = 40.0
                                        var sides = 3
                                        // Below 40 degrees the shape stays a triangle. At 359
                                        // degrees it gets 3 + 8 = 11 sides.
                                        if (!(normalised < sideStep)) {
                                            sides = 3 + (normalised / sideStep).toInt()
                                        }
                                        obj.setSides(sides)
                                    }
                                    pdf.invalidate()
                                }
                            }
                        }
                    }
                }
                this.updatePopupMenus(false)
            }

            ObjectEditMode.LINE_CONTROL -> {
                val pdf = secondaryPdfView
                if (pdf != null) {
                    val savedTouch = this.dragOffset
                    // activeIndex picks which control point or vertex is being dragged.
                    val savedPointIndex = this.activeIndex
                    pdf.annotationMode = pdf.annotationMode - 1
                    if (pdf.annotationMode <= 0) {
                        val sel = pdf.selectedAnnotation
                        if (sel != null && sel.isSelectable() && !pdf.selectedAnnotation!!.isLocked()) {
                            val selectedAnnotation = pdf.selectedAnnotation
                            if (selectedAnnotation != null) {
                                selectedAnnotation.dragState = ObjectEditMode.LINE_CONTROL.ordinal
                            }
                            val pageOffset =
                                pdf.pdfLayoutInfo.getScaledPagePosition(pdf.selectedAnnotation!!.pageIndex, pdf.zoom)
                            val pageSize = pdf.getPageSize(pdf.selectedAnnotation!!.pageIndex)
                            val viewPortRect = ViewMetrics.getRectInWritingView(pdf)
                            val touchInViewport = PointF(touchPoint.x, touchPoint.y)
                            touchInViewport.offset(
                                -viewPortRect.left.toFloat(),
                                -viewPortRect.top.toFloat()
                            )
                            touchInViewport.offset(-pageOffset.x, -pageOffset.y)
                            touchInViewport.offset(-pdf.currentXOffset, -pdf.currentYOffset)
                            val pageScale = pdf.getPageScale(pdf.selectedAnnotation!!.pageIndex)
                            // The endpoint is clamped to the rendered page and then divided by
                            // pageScale, so it stays on the page in unscaled page units.
                            val renderedSize = PointF(pageSize.width * pageScale, pageSize.height * pageScale)
                            val clampedEndpoint = PointF(
                                kotlin.math.min(kotlin.math.max(touchInViewport.x, 0f), renderedSize.x),
                                kotlin.math.min(kotlin.math.max(touchInViewport.y, 0f), renderedSize.y)
                            )
                            val localEndpoint = PointF(
                                clampedEndpoint.x / pageScale,
                                clampedEndpoint.y / pageScale
                            )

                            (pdf.selectedAnnotation as? SelectionBox)?.let { selBox ->
                                for (obj in selBox.getSelectedObjects()) {
                                    val shape = obj as? DrawingShape
                                    if (shape != null) {
                                        if (shape.getShapeType() == ShapeType.curve.getValue()) {
                                            // If there is no control point at the index, a zero
                                            // point is used as the snap anchor.
                                            val anchor = shape.getControlPoints().getOrNull(savedPointIndex) ?: PointF()
                                            // A snap result from SnapGuides is stored unchanged.
                                            // Otherwise the endpoint is stored normalised by the
                                            // page width, the same unit as the shape's points.
                                            val snapped = SnapGuides.snapPoint(pageSize.width, localEndpoint, anchor)
                                            if (snapped != null) {
                                                shape.setControlPoint(savedPointIndex, snapped)
                                                selBox.setControlPoint(snapped)
                                            } else {
                                                val unitScale = 1.0f / pageSize.width
                                                val normalizedEndpoint = PointF(localEndpoint.x * unitScale, localEndpoint.y * unitScale)
                                                shape.setControlPoint(savedPointIndex, normalizedEndpoint)
                                                selBox.setControlPoint(normalizedEndpoint)
                                            }
                                        } else if (shape.isPolylineType()) {
                                            // Polyline vertices are updated on the shape, on the
                                            // selection box, and on the selected annotation, so
                                            // all three stay in step.
                                            val anchorPoint = shape.getPoints().getOrNull(savedPointIndex)?.toPointF() ?: PointF()
                                            val snapped = SnapGuides.snapPoint(pageSize.width, localEndpoint, anchorPoint)
                                            if (snapped != null) {
                                                shape.setPoint(savedPointIndex, snapped)
                                                selBox.setPointPosition(savedPointIndex, snapped)
                                                pdf.selectedAnnotation?.setPointPosition(savedPointIndex, snapped)
                                            } else {
                                                if (shape.getShapeType() == ShapeType.polyline.getValue() &&
                                                    ConfigManager.getViewerSettings().isAngleSnapEnabled()
                                                ) {
                                                    // Straighten the segment when it is within 5 degrees of horizontal or vertical
                                                    val unitAnchor = shape.getPoints().getOrNull(savedPointIndex - 1)?.toPointF() ?: PointF()
                                                    val pageWidth = pageSize.width
                                                    val snappedFromStart = PointF(unitAnchor.x * pageWidth, unitAnchor.y * pageWidth)
                                                    // tan(5°) ≈ 0.0875. A segment with dx = 100 and dy =
                                                    // 8 has a ratio of 0.08 and is snapped flat.
                                                    val snapAngle = Math.tan(5.0f * Math.PI / 180)
                                                    val dx = Math.abs(snappedFromStart.x - localEndpoint.x)
                                                    val dy = Math.abs(snappedFromStart.y - localEndpoint.y)
                                                    if (dx > dy) {
                                                        if (dy / dx < snapAngle) {
                                                            localEndpoint.y = snappedFromStart.y
                                                        }
                                                    } else {
                                                        if (dx / dy < snapAngle) {
                                                            localEndpoint.x = snappedFromStart.x
                                                        }
                                                    }
                                                }
                                                val unitScale = 1.0f / pageSize.width
                                                val normalizedEndpoint = PointF(localEndpoint.x * unitScale, localEndpoint.y * unitScale)
                                                shape.setPoint(savedPointIndex, normalizedEndpoint)
                                                selBox.setPointPosition(savedPointIndex, normalizedEndpoint)
                                                pdf.selectedAnnotation?.setPointPosition(savedPointIndex, normalizedEndpoint)
                                            }
                                        }
                                    }
                                    // Bounds are recomputed after each object, so the box follows
                                    // the moved point.
                                    selBox.updateBounds()
                                }
                            }
                            pdf.invalidate()
                        }
                    }
                }
                this.updatePopupMenus(false)
            }

            else -> {
                // In insert mode pen moves do nothing at all.
                if (PenManager.isInsertMode()) return
                if (isToolAllowed(event)) {
                    // The ink controller sees every permitted move before it is routed to a tool.
                    this.penInk.handleTouch(event)

                    when (inputMode) {
                        ToolKind.PEN -> {
                            val pending = this.penInk.pendingEvent
                            val pdfTouch = pending?.let {
                                // pdfTouch is the offset from the pending event to this touch. It
                                // is null when nothing is pending.
                                PointF(it.x - touchPoint.x, it.y - touchPoint.y)
                            }
                            // The pen offset is subtracted before drawing and sampling, so the
                            // stroke lands at the offset position rather than under the raw touch.
                            touchPoint.offset(-this.penOffset.x, -this.penOffset.y)
                            this.penPdfView?.handleDrawingMove(event.pressure, touchPoint, pdfTouch)
                            // Samples are only recorded when pressure sensitivity is on.
                            if (ConfigManager.getViewerSettings().isPressureSensitive()) {
                                val pressure = event.pressure
                                this.dropHereHelper.recordPoint(pressure, touchPoint)
                            }
                        }

                        ToolKind.HENA -> {
                            this.drawingSurface?.continueStroke(event.pressure, touchPoint)

                            // Laser strokes are drawn on the surface but not sampled into the
                            // drawing helper.
                            if (!PenManager.isLaserMode()) {
                                val pressure = event.pressure
                                this.drawingHelper.appendSample(pressure, touchPoint)
                            }
                        }

                        else -> {
                        }
                    }
                }
            }
        }
    }

    var writingToolbar: WritingToolbarLayout? = null

    var contentLayout: LinearLayout? = null

    var pendingJump: AnnotationBlink? = null

    var dragImage: ImageView? = null

    inner class DocumentChangeCallback : DocumentIdListener {
        override fun onItemUpdated(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onItemRemoved(id: String) {
            refreshToolbarLayout(false)
        }
    }

    fun navigateToAnnotation(targetDocKey: String, targetPageKey: String, annotationKey: String): Boolean {
        val docKey = pdfView?.getCurDocumentKey()

        // A null docKey never equals targetDocKey, so a missing pdfView takes the other-document
        // branch.
        if (docKey.equals(targetDocKey, false)) {
            val pageIndex = pdfView?.pdfDocumentItem?.indexOfPageKey(targetPageKey) ?: return false
            val blink = AnnotationBlink(pdfView, blinkAnnotationView, pageIndex, annotationKey)
            // Posting to the view defers the page update and blink until after the current message
            // has been handled.
            pdfView?.post(AnnotationPdfUpdater(this, pageIndex, annotationKey, blink))

            return true
        } else {
            // Resolves the target document first, and returns false when it or the page key cannot
            // be found.
            val docItem = ActivityUtils.findFileItem(DocumentManager.instance, targetDocKey, "docKey", targetDocKey) ?: return false

            val pageIndex = PdfDocumentSession(docItem).indexOfPageKey(targetPageKey) ?: return false

            // The highlight is kept for later, because the other document is loaded by the
            // runnable posted below.
            pendingJump =
                AnnotationBlink(
                    pdfView,
                    blinkAnnotationView,
                    pageIndex,
                    annotationKey,
                )

            pdfView?.post(
                WritingActionRunnable(this, targetDocKey, pageIndex, annotationKey, 3),
            )
            return true
        }
    }

    // The scroll handle tapped: the host asks for the page to go to.
    override fun onScrollHandleClicked(view: PdfView) {
        val pageCount = view.pageCounts
        dataSource?.setPageListener(pageCount, PageSelectionListener(this, view))
    }

    override fun onDocumentClosed(documentKey: String) {
        updateNavigationButtons()
        if (getPopupNotePdfView()?.getCurDocumentKey() == documentKey) {
            popupNoteContainer?.closePopup()
        }
    }

    /** A view's selection changed (a long press lifted), as PdfPinchListener.onPdfViewChanged reports it. */
    fun onPdfViewChanged(view: PdfView, isSelectionAction: Boolean) {
        // Only the view that did not raise the change is refreshed, so the main view and the popup
        // note view stay in step.
        if (pdfView != view) {
            pdfView?.refreshView("onSelectionDataChanged", false)
        } else if (getPopupNotePdfView() != view) {
            getPopupNotePdfView()?.refreshView("onSelectionDataChanged", false)
        }

        if (isSelectionAction) {
            updatePopupMenus(true)
        } else {
            showSelectionPopup()
        }

        if (AudioPlayer.hasActiveController()) {
            applySelectionUpdate(true, true)
        }
    }

    override fun canFling(
        pt1: PointF,
        pt2: PointF,
    ): Boolean {
        // Both points are made relative to the last touch before they are passed to the delegate;
        // without a delegate no fling is allowed.
        val a_deltaPoint = PointF(pt1.x - lastTouchPoint.x, pt1.y - lastTouchPoint.y)
        val b_deltaPoint = PointF(pt2.x - lastTouchPoint.x, pt2.y - lastTouchPoint.y)
        return gestureListener?.canFling(a_deltaPoint, b_deltaPoint) ?: false
    }

    fun onImageButtonLongPressed(
        button: ImageButton?,
        listener: PdfViewLongPressListener,
    ) {
        val buttonRect = Rect()
        button?.getGlobalVisibleRect(buttonRect)
        dataSource?.showTagPopup(buttonRect, WritingTouchListener(this, listener))
    }

    fun calcToolbarOffset(
        toolbarSize: Int,
        startPenArea: Boolean,
    ): Float {
        // Two layouts apply. When some tool items are filtered out as gone, the pen area is
        // counted in, except when the bottom bar is visible. Otherwise only the tool slots are
        // counted.
        var targetOffset: Float
        if (ConfigManager.toolModeSettings.filteredGoneToolItems.size > 0) {
            val isPenAreaVisible = bottomBarLayout?.visibility == View.VISIBLE

            val penAreaWidth = if (isPenAreaVisible) 0f else DrawingResources.toolbarPenAreaWidth
            val penToolWidth = DrawingResources.toolbarPenAreaWidth
            if (toolbarSize > 0) {
                targetOffset =
                    if (startPenArea) {
                        // startPenArea ends the area half a slot inside the last slot. For
                        // example, with a slot width of 40 and 3 items, 40 * 4 - 20 = 140, from
                        // which penAreaWidth is then taken.
                        penToolWidth * (toolbarSize + 1) - penToolWidth / 2
                    } else {
                        // Returns at once, so penAreaWidth is added here and never subtracted
                        // below.
                        return penAreaWidth + penToolWidth * toolbarSize
                    }
            } else {
                // With no visible items but some gone ones, two slots are kept for the pen area.
                targetOffset = DrawingResources.toolbarPenAreaWidth * 2
            }
            targetOffset -= penAreaWidth
        } else if (startPenArea) {
            // With nothing filtered out, the half-slot offset is counted from toolbarSize - 1
            // slots. For example, with a slot width of 40 and 4 items, 40 * 3 - 20 = 100.
            targetOffset = DrawingResources.toolbarPenAreaWidth * (toolbarSize - 1) - DrawingResources.toolbarPenAreaWidth / 2
        } else {
            targetOffset = DrawingResources.toolbarPenAreaWidth * toolbarSize
        }
        return targetOffset
    }

    fun switchPopupMode(
        newModeIndex: Int,
        isFloatingHidePopup: Boolean,
    ) {
        val layoutParam: FrameLayout.LayoutParams =
            (popupNoteContainer ?: return).layoutParams as FrameLayout.LayoutParams

        // Leaving split mode needs a visible popup note that is in split mode, and
        // isFloatingHidePopup must not be set; every other case turns split mode on.
        if (isPopupNoteVisible() && isSplitPopupMode() && !isFloatingHidePopup) {
            popupNoteContainer?.setSplitPopupMode(false)
            ConfigManager.setToolModeIndex(PopupDisplayMode.FLOATING.value)

            dividerView!!.visibility = View.GONE
            overlayView!!.visibility = View.GONE
            popupNoteContainer?.visibility = View.GONE
            gripperHandle?.visibility = View.GONE

            // The container goes back to its default floating height before it reflows.
            layoutParam.height = resources.getDimension(R.dimen.popupnote_default_height).toInt()
            popupNoteContainer!!.layoutParams = layoutParam
            popupNoteContainer!!.requestLayout()

            popupNoteContainer?.reflow()
            // Floated again: the pane shows at its floating place.
            popupNoteContainer?.setVisibleWithAnimation(true)

            val visibleIndexes = pdfView?.displayPageIndexes
            val pageIndex = visibleIndexes?.let { ArrayUtils.firstValue(it) }
            updateAnnotationView(pageIndex)

            // Both branches hide the popup views and then do the rest 200 ms later on the view's
            // queue; with no root view, that delayed step is skipped.
            getView()?.postDelayed(WritingFragmentTask(this, 2), 200)
        } else {
            popupNoteContainer?.setSplitPopupMode(true)
            ConfigManager.setToolModeIndex(newModeIndex)

            dividerView!!.visibility = View.GONE
            overlayView!!.visibility = View.GONE
            popupNoteContainer?.visibility = View.GONE
            gripperHandle?.visibility = View.GONE

            getView()?.postDelayed(PageActionRunnable(newModeIndex, this), 200)
        }

        // Selections are cleared in either mode, because the page layout has changed.
        clearSelections()
    }

    fun layoutFloatingToolbar(isForceLayout: Boolean) {
        // A visible floating toolbar keeps its current layout unless the caller forces a new one.
        if (floatingToolContainer?.visibility == View.VISIBLE && !isForceLayout) {
            return
        }

        val floatingToolLayout = getView()?.findViewById<FloatingToolContainer>(R.id.id_floating_toolbar) ?: return

        val toolItems = ConfigManager.toolModeSettings
        val toolbarPadding = DrawingResources.toolbarSelectMoreWidth
        val undoRedoWidth = if (resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        ) {
            DrawingResources.toolbarUndoRightAreaWidth
        } else {
            0f
        }

        val syncWidth =
            if (syncAnimatingView?.visibility == View.VISIBLE) {
                0f
            } else {
                DrawingResources.floatingToolbarPenAreaWidth
            }
        val recordToolWidth =
            if (recordingToolbar?.visibility == View.VISIBLE) {
                syncWidth
            } else {
                syncWidth + DrawingResources.toolbarRecordAreaWidth
            }

        // Subtracting recordToolWidth reclaims the sync slot when the sync view is hidden and the
        // record slot when the recording toolbar is hidden.
        val rightSideWidth =
            undoRedoWidth + DrawingResources.toolbarRemainRightAreaWidth + toolbarPadding.toInt() - recordToolWidth

        val penCount = minOf(ConfigManager.toolModeSettings.visiblePenCount, PenManager.penCount)

        val toolbarLeft = DrawingResources.toolbarLeftAreaWidth.toInt()
        val penItemWidth =
            if (ConfigManager.isPenInputEnabled) {
                DrawingResources.floatingToolbarPenAreaWidth
            } else {
                DrawingResources.toolbarPenAreaWidth
            }
        var penButtonsWidth =
            if (ConfigManager.isGestureMode) {
                0f
            } else {
                // Each pen takes one item width; when not every pen is shown, another 0.45 of an
                // item is added. For example, with an item width of 40 and 3 of 5 pens shown, the
                // pens take 3 * 40 + 18 = 138 plus the left area.
                penItemWidth * penCount + toolbarLeft + if (penCount != PenManager.penCount) penItemWidth * 0.45f else 0f
            }

        toolButtonList?.resetItemState()

        toolButtonList?.refreshAdapter()

        val toolbarItemCount = toolItems.filteredVisibleToolItems.size

        var drawingToolsWidth = calcToolbarOffset(toolbarItemCount, false)

        var toolTypeFrameWidth =
            if (toolbarItemCount > 0) {
                // With visible tool items, the tool frame is capped at three and a half pen slots
                // even when the full tool width is larger.
                minOf(drawingToolsWidth.toInt(), (DrawingResources.toolbarPenAreaWidth * 3.5).toInt())
            } else {
                if (ConfigManager.toolModeSettings.filteredGoneToolItems.size > 0) {
                    drawingToolsWidth.toInt()
                } else {
                    0
                }
            }

        val screenWidth = ViewMetrics.screenSize.width
        val activity = requireActivity() as? WritingViewActivity
        val currentStartWidth =
            screenWidth - (
                rightSideWidth +
                    if (activity?.isSideMenuOpened() == true) {
                        ViewMetrics.sideMenuOpenWidth
                    } else {
                        0
                    }
            )
        val minSelectPenAreaWidth =
            penItemWidth + toolbarLeft +
                if (penCount !=
                    PenManager.penCount
                ) {
                    penItemWidth * 0.45f
                } else {
                    0f
                }

        // Shrink the tool area first, then the pen area, until both fit the free width
        if (currentStartWidth > penButtonsWidth + drawingToolsWidth + toolbarPadding) {
            // Everything fits at full width, so pens and tools keep their natural sizes; first is
            // the pen area and second the tool area.
            pendingPinchScale = Pair(penButtonsWidth, drawingToolsWidth)
        } else if (currentStartWidth > penButtonsWidth + toolTypeFrameWidth + toolbarPadding) {
            pendingPinchScale = Pair(penButtonsWidth, toolTypeFrameWidth.toFloat())
            // Walks tool counts downward from the visible total and keeps the first width that
            // fits; if none fits, the capped toolTypeFrameWidth set just above stays.
            for (curCount in toolItems.filteredVisibleToolItems.size downTo 4) {
                val toolTypeWidth = calcToolbarOffset(curCount, true)
                if (currentStartWidth > toolTypeWidth + penButtonsWidth + toolbarPadding) {
                    pendingPinchScale = Pair(penButtonsWidth, toolTypeWidth)
                    break
                }
            }
        } else {
            var rightItemIDStack = penCount
            while (rightItemIDStack > 0) {
                val penWidth: Float =
                    (
                        toolbarLeft.toFloat() +
                            rightItemIDStack * penItemWidth +
                            if (penCount != PenManager.penCount) {
                                penItemWidth * 0.45f
                            } else {
                                0f
                            }
                    )
                // Stops at the largest pen count whose buttons fit beside the capped tool frame;
                // this check leaves out toolbarPadding, unlike the two branches above.
                if (currentStartWidth > penWidth + toolTypeFrameWidth) {
                    pendingPinchScale = Pair(penWidth, toolTypeFrameWidth.toFloat())
                    break
                } else if (rightItemIDStack == 1) {
                    for (curCount in toolItems.filteredVisibleToolItems.size downTo 4) {
                        val fitPenWidth = minSelectPenAreaWidth
                        val fitToolTypeWidth = calcToolbarOffset(curCount, true)
                        if (currentStartWidth > fitPenWidth + fitToolTypeWidth) {
                            pendingPinchScale = Pair(fitPenWidth, fitToolTypeWidth)
                            break
                        } else if (curCount == 4) {
                            pendingPinchScale = Pair(fitPenWidth, calcToolbarOffset(1, true))
                            break
                        }
                    }
                }
                rightItemIDStack--
            }
        }

        penButtonList?.let {
            // The pen list width excludes the left area, so toolbarLeft is subtracted and the
            // result is clamped at zero.
            val penWidth = maxOf(pendingPinchScale.first.toInt() - toolbarLeft, 0)
            it.itemRecyclerView?.layoutParams?.width = penWidth
            it.itemRecyclerView?.requestLayout()
        }

        toolButtonList?.let {
            val toolWidth = pendingPinchScale.second.toInt()
            it.itemRecyclerView?.layoutParams?.width = toolWidth
            it.itemRecyclerView?.requestLayout()
        }

        if (toolbarItemCount == 0 && bottomBarLayout?.visibility == View.VISIBLE) {
            contentLayout?.visibility = View.GONE
        } else {
            contentLayout?.visibility = View.VISIBLE
        }

        contentLayout?.layoutParams?.let {
            it.width = pendingPinchScale.second.toInt()
        }
        contentLayout?.requestLayout()
        contentLayout?.invalidate()
    }

    fun cycleToolbarMode() {
        // Cycles FULL to MEDIUM to SIMPLY and back to FULL; any other mode leaves the toolbar mode
        // as it is.
        when (ConfigManager.laserMode) {
            ViewMode.FULL -> ConfigManager.toolSettings.setToolbarVisibleMode(ViewMode.MEDIUM)
            ViewMode.MEDIUM -> ConfigManager.toolSettings.setToolbarVisibleMode(ViewMode.SIMPLY)
            ViewMode.SIMPLY -> ConfigManager.toolSettings.setToolbarVisibleMode(ViewMode.FULL)
            else -> {}
        }
        refreshToolbarLayout(false)
        layoutSplitPopupNote(false)
    }

    override fun addStroke(
        pageView: FrameLayout,
        prev_pos: PointF?,
        penId: Int,
        penWidth: Int,
        x: Float,
        y: Float,
        isMoved: Boolean,
    ) {
        val iv = dragImage
        if (iv != null) {
            val rect = ViewMetrics.getRectInWritingView(pageView)
            var targetX = x + rect.left
            var targetY = y + rect.top

            // The drag image is centred on the touch point, but a given previous position replaces
            // that target entirely.
            targetX -= iv.width / 2
            targetY -= iv.height / 2
            if (prev_pos != null) {
                targetX = prev_pos.x
                targetY = prev_pos.y
            }

            // Converts to the fragment's own coordinates, since the animated x and y are relative
            // to the parent.
            targetX -= getGlobalLeft()
            targetY -= getViewTopOffset()

            val xHolder = PropertyValuesHolder.ofFloat("x", iv.x, targetX)
            val yHolder = PropertyValuesHolder.ofFloat("y", iv.y, targetY)
            val animator = ObjectAnimator.ofPropertyValuesHolder(iv, xHolder, yHolder)
            animator.interpolator = DecelerateInterpolator()
            // A decelerating move over 250 ms; the listener receives the page view when the move
            // ends.
            animator.duration = 250
            animator.addListener(ToolPanelAnimationListener(pageView, this))
            animator.start()
        }
    }

    var dragStarted = false

    val floatingToolDragListener = FloatingToolDragListener()

    var handlerThread: HandlerThread? = null

    fun checkWritingActivity() {
        val activity = requireActivity()
        if (activity is WritingViewActivity) {
            val writingActivity = activity
        }
    }

    fun refreshToolbarRect(view: View?, fromEraser: Boolean) {
        // With all annotations hidden, the view goes full screen and no tool or popup change is
        // made.
        if (ConfigManager.isHideAllAnnotations()) {
            setWritingViewFullscreen(true)
            return
        }
        if (fromEraser) {
            if (view != null) {
                val rect = Rect()
                view.getGlobalVisibleRect(rect)
                val source = dataSource
                if (source != null) {
                    source.showSearchPopup(rect)
                }
            }
        } else if (view == null || !PenManager.isEraserMode()) {
            PenManager.selectEraserTool()
        } else {
            val rect = Rect()
            view.getGlobalVisibleRect(rect)
            val source = dataSource
            if (source != null) {
                source.showSearchPopup(rect)
            }
        }
        if (!ConfigManager.isPenInputEnabled()) {
            updateToolbarMoreButton(false)
        } else {
            floatingToolContainer?.updateMoreButton()
        }
    }

    fun refreshLaserToolRect(view: View?, fromLaser: Boolean) {
        if (fromLaser) {
            if (view != null) {
                val rect = Rect()
                view.getGlobalVisibleRect(rect)
                val source = dataSource
                if (source != null) {
                    source.showLinkPopup(rect)
                }
            }
        } else if (view == null || !PenManager.isLaserMode()) {
            drawingSurface?.clearCanvas("changeLaserMode")
            PenManager.selectLaserTool(true)
        } else {
            val rect = Rect()
            view.getGlobalVisibleRect(rect)
            val source = dataSource
            if (source != null) {
                source.showLinkPopup(rect)
            }
        }
        if (!ConfigManager.isPenInputEnabled()) {
            updateToolbarMoreButton(false)
        } else {
            floatingToolContainer?.updateMoreButton()
        }
    }

    fun openPagePopupNote(documentPageIndex: Int) {
        // In compact layout the side area would overlap the popup note, so it is closed, except in
        // PDF search or sticker pack mode, where it switches to PDF info instead.
        if (ViewMetrics.isCompactLayout()) {
            (this.activity as? WritingViewActivity)?.let { activity ->
                if (activity.findViewById<View>(R.id.id_writing_side_container) is SideContainerLayout && activity.isSideContainerReady) {
                    var shouldCloseBelraDex = true
                    if (activity.sideContainer?.isPdfSearchMode == true) {
                        shouldCloseBelraDex = false
                    } else if (activity.sideContainer?.mode == SideMode.STICKERPACK) {
                        shouldCloseBelraDex = false
                    }
                    if (shouldCloseBelraDex) {
                        activity.closeBelraDex(false)
                    } else {
                        activity.sideContainer?.setMode(SideMode.PDF_INFO, true)
                    }
                }
            }
        }
        val curDocKey = this.pdfView?.getCurDocumentKey() ?: return
        // Read before the container is shown, so the split state is the one the container had on
        // entry.
        val sameDoc = this.popupNoteContainer?.getSplitPopupMode() ?: false
        val fileItem = DocumentManager.getFileItem(curDocKey)
        // The file item is loaded before the container is shown so showPopupNote works on loaded
        // content.
        if (fileItem != null && !fileItem.isLoaded()) {
            fileItem.load()
        }
        showPopupNoteContainer()
        // Same document already open: show only if hidden, then jump to the page without the
        // delay.
        if (this.popupNoteContainer?.getCurrentDocKey() == curDocKey) {
            if (!isPopupNoteVisible()) {
                this.popupNoteContainer?.showPopupNote(documentPageIndex, curDocKey)
            }
            this.getPopupNotePdfView()?.goToPage(documentPageIndex, false)
        } else {
            // A popup note for another document is opened in a coroutine on the main thread; the
            // 500 ms delay gives showPopupNote time to load before the page jump.
            CoroutineScope(Dispatchers.Main).launch {
                popupNoteContainer?.showPopupNote(documentPageIndex, curDocKey)
                if (sameDoc) {
                    toggleSplitPopup(ConfigManager.toolSettings.toolType.ordinal, true, true)
                }
                delay(500L)
                getPopupNotePdfView()?.goToPage(documentPageIndex, false)
            }
        }
    }

    fun updatePageRotation(docKey: String, pageIndexs: ArrayList<Int>, pageKeys: ArrayList<String>, angle: Float, onBackground: Boolean, onPageRotateCompletion: () -> Unit) {
        val pdfView = this.pdfView ?: return
        val combined = ViewPostInvoker(this, onPageRotateCompletion)
        // Rotation is not re-entrant: a call made while isRotating is set returns at once and
        // onPageRotateCompletion never runs for it.
        if (pdfView.isRotating) {
            return
        }
        // Set before any page is touched so an overlapping call sees it and backs out.
        pdfView.isRotating = true
        for (index in pageIndexs) {
            val page = pdfView.getPageModel(index) ?: continue
            val pageSize = pdfView.getPageSize(index)
            val oldRect = pdfView.getPageScreenRect(index)
            val customRect = RectF(0.0f, 0.0f, pageSize.width, pageSize.height)
            // Scale factor that maps the page to a width of 1. For a 600 x 800 page, zoom is 1/600
            // and the normalized rect is 0,0 to 1.0,1.333.
            val zoom = 1 / pageSize.width
            // normalize the page rect by the page width
            val left = customRect.left * zoom
            val top = customRect.top * zoom
            val width = customRect.width() * zoom
            val height = customRect.height() * zoom
            val pdfPageRect = RectF(left, top, width + left, height + top)
            val objects = Collections.synchronizedSet(LinkedHashSet<Int>())
            // Runs the suspend rotateObjects synchronously, so each page's objects are rotated
            // before its renderer is invalidated and the objects are saved; the calling thread
            // blocks until it finishes.
            runBlocking {
                page.rotateObjects(objects, pdfPageRect, pageSize, angle)
            }
            page.releaseScreenCache()
            page.saveObjects(objects, true, false)
        }

        val item = CacheRegistry.findFileItem(docKey)
        if (item != null) {
            // The session and page list for this document are rebuilt from storage after the page
            // objects are saved, so later key lookups see the rotated state.
            val session = PdfDocumentSession(item)
            CacheRegistry.pdfSessions[docKey] = session
            // With no document directory, an empty path is passed to loadPages; a null result
            // leaves the cached page list unchanged.
            val dir = item.getDocument()?.getDocDir() ?: ""
            val list = DocumentPage.PageStore.loadPages(dir)
            if (list != null) {
                CacheRegistry.pageLists[docKey] = list
            }
        }
        // pageKeys is walked on its own, apart from pageIndexs; each key gets the angle added and
        // its cached bitmaps dropped.
        for (key in pageKeys) {
            val pg = pdfView.getDocumentSession()?.getPageByKey(key)
            pg?.addRotation(angle)

            val bitmapMap = BitmapCache.cacheMap
            // Removal from the cache map and eviction are done under the map's lock so no other
            // user of cacheMap sees one without the other.
            synchronized(bitmapMap) {
                bitmapMap[docKey]?.pages?.remove(key)
                BitmapCache.evictPage(docKey, key)
            }
            val userCachePath = StoragePaths.userCachePath
            // Builds "<userCachePath>/Documents/<docKey>"; keys whose document folder is missing
            // are skipped after their cache entries are already gone.
            val path = String.format("%s/%s", String.format("%s/%s", userCachePath, "Documents"), docKey)
            if (!File(path).exists()) {
                continue
            }
            try {
                // The stored bitmap file for a page is "<key>_a" inside that folder.
                val resolvedPath = FileStorage.resolvePath(path, "${key}_a")
                val bmp = if (File(resolvedPath).exists()) {
                    FileStorage.normalizeBitmap(BitmapFactory.decodeFile(resolvedPath))
                } else {
                    null
                }
                if (bmp != null) {
                    var bmpa = bmp
                    // A zero angle writes the bitmap back unchanged.
                    if (angle != 0.0f) {
                        bmpa = BitmapCache.scaleBitmap(bmp, angle)
                    }
                    // Written as PNG; the quality value 90 has no effect for PNG, which is
                    // lossless.
                    FileStorage.saveBitmap(bmpa, resolvedPath, Bitmap.CompressFormat.PNG, 90)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Screen caches are rebuilt only after every page's objects and bitmaps are updated, so
        // they pick up the rotated content.
        for (pageIndex2 in pageIndexs) {
            pdfView.makeScreenCache(pageIndex2, false, false, "onUpdateRotatePageCache")
        }
        pdfView.invalidatePages(true)
        // Completion runs on the main thread either way; the background path goes through
        // PageRotateRunnable with a main-looper handler, the other posts onto the view.
        if (onBackground) {
            val handler = Handler(Looper.getMainLooper())
            handler.post(PageRotateRunnable(pdfView, combined, pageIndexs, handler))
        } else {
            pdfView.post(TaskRunnable(pdfView, 12, combined))
        }
    }

    override fun isAtEdge(pt: PointF): Boolean {
        // The point is made relative to the last touch before the edge check; lastTouchPoint must
        // be set before this is called.
        val point = PointF(
            pt.x - this.lastTouchPoint.x,
            pt.y - this.lastTouchPoint.y
        )
        return this.gestureListener?.isAtEdge(point) ?: false
    }

    fun setupWritingView() {
        val writingFragment = this
        // Returns quietly when the fragment is not attached to a context.
        try {
            writingFragment.requireContext()
        } catch (e: Exception) {
            return
        }
        val listener = object {}
        writingFragment.setupToolbarListeners()
        if (writingFragment.active && writingFragment.context != null) {
            val toolContainer = floatingToolContainer
            if (toolContainer != null) {
                PenManager.addViewListener(toolContainer, FloatingToolContainerListener(toolContainer))
            }
        }
        ensureFileIoThread()
        // Registers this fragment as the page scroller only if none is set, so an existing one is
        // kept.
        if (getActivityDataHolder()?.pageScroller == null) {
            getActivityDataHolder()?.pageScroller = this
        }
        val pdfViewMain = writingFragment.pdfView
        val strCurDocumentKey = pdfViewMain?.getCurDocumentKey()
        val pdfItem = writingFragment.pdfView?.getPdfDocumentItem()
        // The document is reopened when it is dirty or has no pages, as well as when the key or
        // its cache is missing.
        val isDocumentReady = pdfItem?.dirty == true || (writingFragment.pdfView?.getPdfDocumentItem()?.pageCount ?: 0) <= 0
        if (strCurDocumentKey == null || PageCacheManager.getDocumentCache(strCurDocumentKey) == null || isDocumentReady) {
            writingFragment.openDocumentByKey(strCurDocumentKey, null, null, false)
        }
        val pdfPopupNote = writingFragment.getPopupNotePdfView()
        val noteDocKey = pdfPopupNote?.getCurDocumentKey()
        val noteItem = pdfPopupNote?.getPdfDocumentItem()
        val isNoteReady = noteItem?.dirty == true || (pdfPopupNote?.getPageCounts() ?: 0) <= 0
        if ((noteDocKey == null || PageCacheManager.getDocumentCache(noteDocKey) == null || isNoteReady) && pdfPopupNote != null) {
            // Without a session file item the rest of setup is skipped.
            val fileItem = pdfPopupNote.getDocumentSession()?.fileItem ?: return
            pdfPopupNote.setFileItem(fileItem)
        }
    }

    // The touch-down hit testing on annotation objects and the
    // dispatch of a drawing touch to the active tool.

    var overlayView2: View? = null

	@JvmField
	val strokeSampler: StrokeSampler = StrokeSampler

    // The touch-down hit testing on annotation objects and the
    // dispatch of a drawing touch to the active tool.
    var consumeNextTouch = false

    override fun onTouchDown(event: MotionEvent) {
        // In input mode all tracking state of the shared StrokeSampler is cleared at each
        // touch-down, so nothing carries over from the previous gesture.
        if (ConfigManager.viewerSettings.isInputMode()) {
            strokeSampler.isTracking = false
            strokeSampler.trackedTarget = null
            strokeSampler.hasMoved = false
            strokeSampler.isHolding = false
            strokeSampler.lastTarget = null
            strokeSampler.isCompleted = false
        }

        val pt = PointF(event.x, event.y)
        // A visible text box editor takes the whole touch: it is closed and the selection cleared,
        // with no drawing or hit testing, and its tap opens no new editor (handleTouch).
        if (TextBoxEditorManager.isVisible()) {
            TextBoxEditorManager.detachEditor()
            clearSelections()
            editorClosingTouch = event.downTime
            return
        }
        // The force-eraser state is captured at touch-down for the next touch.
        consumeNextTouch = PenManager.forceEraser

        // Toolbar bounds are compared with strict inequalities, so a touch exactly on the toolbar
        // edge counts as outside.
        val touchX = event.x
        val touchY = event.y
        val toolbar: View? = toolbarLayout
        // Whether the touch lies on the toolbar; the result is not used
        val onToolbar = toolbar != null && touchX > toolbar.x && touchX < toolbar.x + toolbar.width &&
            touchY > toolbar.y && touchY < toolbar.y + toolbar.height

        // The touched view becomes secondaryPdfView, and all the hit tests below read it.
        // penOffset is kept for the pen branch.
        val viewAndOffset = getPdfViewAndOffset(pt)
        val touchedView = viewAndOffset.first
        secondaryPdfView = touchedView
        penOffset = viewAndOffset.second

        // Which handle or area of the selected object the touch hits
        val objectHit = touchedView?.let hitTest@{ page ->
            val ptOrg = PointF(pt.x, pt.y)
            val noHit = android.util.Pair(ControlPoint.NONE, PointF())
            val selectedAnnot = page.selectedAnnotation
            if (selectedAnnot == null || !selectedAnnot.isCustomShape() || selectedAnnot.isLocked()) return@hitTest noHit

            val pdfViewRect = ViewMetrics.getRectInWritingView(page)
            // A lasso selection's bounds are in page-width units (as the view draws and resizes it).
            val scale = if (selectedAnnot is SelectionBox) page.getPageRect(selectedAnnot.index).width()
                else page.pageScaleFor(selectedAnnot.index)
            val matched0 = GeometryUtils.scaleRect(selectedAnnot.boundsClone(), scale)
            val offset = page.pageOffsetFor(selectedAnnot.index, page.zoom)
            // pageOffsetFor gives the page's top-left on screen, the scroll in it; the lines below take the scroll off themselves.
            offset.offset(-page.currentXOffset, -page.currentYOffset)
            val tmpPt = PointF(ptOrg.x, ptOrg.y)
            // Converts the touch from writing-view coordinates into page coordinates by removing
            // the view origin, the page offset and the scroll offset, in that order. matched0 is
            // in that same space.
            tmpPt.offset(-pdfViewRect.left.toFloat(), -pdfViewRect.top.toFloat())
            tmpPt.offset(-offset.x, -offset.y)
            tmpPt.offset(-page.currentXOffset, -page.currentYOffset)

            // tmpPt0 is the touch relative to the object's top-left corner. It becomes dragOffset,
            // so a move keeps the object at the same spot under the finger.
            val tmpPt0 = PointF(tmpPt.x - matched0.left, tmpPt.y - matched0.top)

            // Handle hit boxes are square, each side being six times handleTouchRadius, so small
            // handles stay reachable with a finger.
            val defaultRadius = ViewMetrics.handleTouchRadius * 3
            val matched = RectF(matched0)
            // Objects this small have no resize handles; the whole object moves
            val skip = matched0.width() <= ViewMetrics.minObjectWidth ||
                matched0.height() <= ViewMetrics.minObjectHeight
            // A tiny image crop shape that is touched inside its bounds gives no hit here. Its
            // handles would cover the whole image.
            if (skip && page.selectedAnnotation is ImageCropShape && matched.contains(tmpPt.x, tmpPt.y)) {
                return@hitTest noHit
            }
            val movable = page.selectedAnnotation as? EditableShape
            val rot = movable?.rotationDegrees() ?: 0.0
            val center = PointF(matched0.centerX(), matched0.centerY())
            // Handle rectangles are built on the unrotated bounds, so the touch is rotated back by
            // -rot around the object centre. If rotatePoint gives null, the raw point is used.
            val unrotated = GeometryUtils.rotatePoint(tmpPt, center, -rot) ?: tmpPt

            // Annotations that are not EditableShape have no handles; they can only be moved, and
            // only when the touch is inside their scaled bounds.
            if (movable == null) {
                val pr = GeometryUtils.scaleRect(page.selectedAnnotation!!.boundsClone(), scale)
                if (page.selectedAnnotation!!.isSelectable() && pr.contains(tmpPt.x, tmpPt.y)) {
                    return@hitTest android.util.Pair(ControlPoint.MOVING, tmpPt0)
                }
                return@hitTest noHit
            }

            if (movable.isMovable()) {
                // When the object is too small for handles, any touch inside its unrotated bounds
                // moves it, and no handle test runs.
                if (skip && page.selectedAnnotation!!.isSelectable() && matched.contains(unrotated.x, unrotated.y)) {
                    return@hitTest android.util.Pair(ControlPoint.MOVING, tmpPt0)
                }
                val pageWidth = page.pageRectFor(movable.index).width()
                val selectionBox = page.selectedAnnotation as? SelectionBox
                if (selectionBox != null) {
                    // points keeps whatever the last stroke, curve or straight line in the
                    // selection set. The line-handle test after the loop uses those points.
                    var points: List<*> = ArrayList<Any>()
                    for (obj in selectionBox.selectedObjects()) {
                        val stroke = obj as? StrokeAnnotation
                        if (stroke != null) {
                            points = stroke.pathPoints()
                        }
                        val curve = obj as? CurveAnnotation
                        if (curve != null) {
                            CurvedLinePainter()
                            points = CurvedLinePainter.toPathPoints(curve)
                        }
                        val drawing = obj as? DrawingShape
                        if (drawing != null) {
                            // Endpoint handles are offered only for a single straight line. With
                            // more than one object the line tests below use the last object's
                            // points.
                            if (selectionBox.selectedObjects().size == 1 && drawing.isStraightLine()) {
                                points = drawing.linePoints()
                                val first: PointHolder = points.firstOrNull() as StrokePoint?
                                    ?: return@hitTest android.util.Pair(ControlPoint.MOVING, tmpPt0)
                                val startSrc = first.point()
                                // Stored line points are normalised to page width, and both x and
                                // y are multiplied by pageWidth. For example, (0.5, 0.25) on a
                                // 1000-wide page lands at (500, 250).
                                val start = PointF(startSrc.x * pageWidth, startSrc.y * pageWidth)
                                val last: PointHolder = points.lastOrNull() as StrokePoint?
                                    ?: return@hitTest android.util.Pair(ControlPoint.MOVING, tmpPt0)
                                val endSrc = last.point()
                                val end = PointF(endSrc.x * pageWidth, endSrc.y * pageWidth)
                                val startRect = RectF(
                                    start.x - defaultRadius, start.y - defaultRadius,
                                    start.x + defaultRadius, start.y + defaultRadius
                                )
                                val endRect = RectF(
                                    end.x - defaultRadius, end.y - defaultRadius,
                                    end.x + defaultRadius, end.y + defaultRadius
                                )
                                if (startRect.contains(unrotated.x, unrotated.y)) {
                                    return@hitTest android.util.Pair(ControlPoint.LINE_LEFT, tmpPt0)
                                }
                                if (endRect.contains(unrotated.x, unrotated.y)) {
                                    return@hitTest android.util.Pair(ControlPoint.LINE_RIGHT, tmpPt0)
                                }
                            } else if (selectionBox.selectedObjects().size == 1 && drawing.isResizeLocked()) {
                                return@hitTest noHit
                            }
                        }
                    }
                    // An empty points list here falls back to MOVING rather than ignoring the
                    // touch.
                    if (selectionBox.hasLineHandles()) {
                        val first: PointHolder = points.firstOrNull() as StrokePoint?
                            ?: return@hitTest android.util.Pair(ControlPoint.MOVING, tmpPt0)
                        val startSrc = first.point()
                        val start = PointF(startSrc.x * pageWidth, startSrc.y * pageWidth)
                        val last: PointHolder = points.lastOrNull() as StrokePoint?
                            ?: return@hitTest android.util.Pair(ControlPoint.MOVING, tmpPt0)
                        val endSrc = last.point()
                        val end = PointF(endSrc.x * pageWidth, endSrc.y * pageWidth)
                        val startRect = RectF(
                            start.x - defaultRadius, start.y - defaultRadius,
                            start.x + defaultRadius, start.y + defaultRadius
                        )
                        val endRect = RectF(
                            end.x - defaultRadius, end.y - defaultRadius,
                            end.x + defaultRadius, end.y + defaultRadius
                        )
                        if (startRect.contains(unrotated.x, unrotated.y)) {
                            return@hitTest android.util.Pair(ControlPoint.LINE_LEFT, tmpPt0)
                        }
                        if (endRect.contains(unrotated.x, unrotated.y)) {
                            return@hitTest android.util.Pair(ControlPoint.LINE_RIGHT, tmpPt0)
                        }
                    }
                    // The side handles sit at the midpoints of the four edges and are tested in
                    // the order left, right, top, bottom. The first match wins.
                    if (selectionBox.hasSideHandles()) {
                        if (RectF(
                                matched0.left - defaultRadius,
                                matched0.height() / 2 + matched0.top - defaultRadius,
                                matched0.left + defaultRadius,
                                matched0.height() / 2 + matched0.top + defaultRadius
                            ).contains(unrotated.x, unrotated.y)
                        ) {
                            return@hitTest android.util.Pair(ControlPoint.LEFT, tmpPt0)
                        }
                        if (RectF(
                                matched0.right - defaultRadius,
                                matched0.height() / 2 + matched0.top - defaultRadius,
                                matched0.right + defaultRadius,
                                matched0.height() / 2 + matched0.top + defaultRadius
                            ).contains(unrotated.x, unrotated.y)
                        ) {
                            return@hitTest android.util.Pair(ControlPoint.RIGHT, tmpPt0)
                        }
                        if (RectF(
                                matched0.width() / 2 + matched0.left - defaultRadius,
                                matched0.top - defaultRadius,
                                matched0.width() / 2 + matched0.left + defaultRadius,
                                matched0.top + defaultRadius
                            ).contains(unrotated.x, unrotated.y)
                        ) {
                            return@hitTest android.util.Pair(ControlPoint.TOP, tmpPt0)
                        }
                        if (RectF(
                                matched0.width() / 2 + matched0.left - defaultRadius,
                                matched0.bottom - defaultRadius,
                                matched0.width() / 2 + matched0.left + defaultRadius,
                                matched0.bottom + defaultRadius
                            ).contains(unrotated.x, unrotated.y)
                        ) {
                            return@hitTest android.util.Pair(ControlPoint.BOTTOM, tmpPt0)
                        }
                    }
                }
                // The corner handles are tested after the line and side handles, so where boxes
                // overlap on a small object the earlier kinds take priority.
                run {
                    val zC = matched0.left
                    val rZ = matched0.top
                    if (RectF(zC - defaultRadius, rZ - defaultRadius, zC + defaultRadius, rZ + defaultRadius)
                            .contains(unrotated.x, unrotated.y)
                    ) {
                        return@hitTest android.util.Pair(ControlPoint.LEFTTOP, tmpPt0)
                    }
                }
                run {
                    val zC = matched0.right
                    val rZ = matched0.top
                    if (RectF(zC - defaultRadius, rZ - defaultRadius, zC + defaultRadius, rZ + defaultRadius)
                            .contains(unrotated.x, unrotated.y)
                    ) {
                        return@hitTest android.util.Pair(ControlPoint.RIGHTTOP, tmpPt0)
                    }
                }
                run {
                    val zC = matched0.left
                    val rZ = matched0.bottom
                    if (RectF(zC - defaultRadius, rZ - defaultRadius, zC + defaultRadius, rZ + defaultRadius)
                            .contains(unrotated.x, unrotated.y)
                    ) {
                        return@hitTest android.util.Pair(ControlPoint.LEFTBOTTOM, tmpPt0)
                    }
                }
                run {
                    val zC = matched0.right
                    val rZ = matched0.bottom
                    if (RectF(zC - defaultRadius, rZ - defaultRadius, zC + defaultRadius, rZ + defaultRadius)
                            .contains(unrotated.x, unrotated.y)
                    ) {
                        return@hitTest android.util.Pair(ControlPoint.RIGHTBOTTOM, tmpPt0)
                    }
                }
            } else if (!movable.isSelectable()) {
                return@hitTest noHit
            }

            // The rotate hit box is not symmetric: it reaches only a quarter of the bitmap width
            // to the left of hitX, but half the width plus the touch radius to the right. With no
            // bitmap it shrinks to the touch radius around the handle point.
            if (movable.isFlipped()) {
                // Rotate handle sits to the right of the object, centred vertically
                val cn = matched0.centerY()
                val distance = DrawingResources.rotateHandleDistance
                val widthBitmap = DrawingResources.rotateHandleBitmap
                val sSize = if (widthBitmap == null) Size(0, 0) else Size(widthBitmap.width, widthBitmap.height)
                val halfWidth = sSize.width / 2.0f
                val heightBitmap = DrawingResources.rotateHandleBitmap
                val hSize = if (heightBitmap == null) Size(0, 0) else Size(heightBitmap.width, heightBitmap.height)
                val halfHeight = hSize.height / 2.0f
                val hitX = matched0.right + distance
                val hitRect = RectF(
                    hitX - halfWidth / 2.0f,
                    cn - halfHeight - defaultRadius,
                    hitX + halfWidth + defaultRadius,
                    cn + halfHeight + defaultRadius
                )
                if (hitRect.contains(unrotated.x, unrotated.y)) {
                    // A rotate hit returns the object centre instead of a touch offset, because
                    // rotation is measured around the centre.
                    return@hitTest android.util.Pair(ControlPoint.ROTATE, center)
                }
            }

            // This is the same rectangle as matched0, rebuilt from the bounds. The final move test
            // uses the unrotated point, so a touch inside a rotated object still moves it.
            val bounds = page.selectedAnnotation!!.boundsClone()
            val left = bounds.left * scale
            val top = bounds.top * scale
            val objectRect = RectF(left, top, bounds.width() * scale + left, bounds.height() * scale + top)
            if (page.selectedAnnotation!!.isSelectable() && objectRect.contains(unrotated.x, unrotated.y)) {
                return@hitTest android.util.Pair(ControlPoint.MOVING, tmpPt0)
            }
            noHit
        }

        // Whether the touch hits the polygon side-count control of the selected object
        val sideHit = secondaryPdfView?.let sideTest@{ page ->
            val p = PointF(pt.x, pt.y)
            val noHit = android.util.Pair(ControlPoint.NONE, PointF())
            if (page.selectedAnnotation == null || page.hasMultipleSelection()) return@sideTest noHit

            val shape = page.selectedAnnotation!!
            if (!shape.isCustomShape() || shape.isLocked()) return@sideTest noHit
            // The side-count control sits on an ellipse at angle (sides - 3) * 40 - 90 degrees.
            // For example, 3 sides gives -90 (straight up), and 5 sides gives -10. Any side count
            // outside 3..12, and the default, uses index 2.
            val angleStep = 40.0
            val angleBase = 90.0
            var rotation = 2 * angleStep - angleBase
            val selectionBox = page.selectedAnnotation as? SelectionBox
            if (selectionBox != null) {
                if (!selectionBox.hasShapeType(ShapeType.polygon.value)) return@sideTest noHit

                val sel = selectionBox.selectedObjects().firstOrNull()
                val sides = (sel as? DrawingShape)?.sides() ?: 5
                rotation = (if (sides in 3..12) sides - 3 else 2) * angleStep - angleBase
            }
            val pdfViewRect = ViewMetrics.getRectInWritingView(page)
            val scale = page.pageScaleFor(page.selectedAnnotation!!.index)
            val matched0 = GeometryUtils.scaleRect(page.selectedAnnotation!!.boundsClone(), scale)

            val offset = page.pageOffsetFor(page.selectedAnnotation!!.index, page.zoom)
            // The page's top-left less the scroll, as in the handle test.
            offset.offset(-page.currentXOffset, -page.currentYOffset)
            val tmpPt = PointF(p.x, p.y)
            tmpPt.offset(-pdfViewRect.left.toFloat(), -pdfViewRect.top.toFloat())
            tmpPt.offset(-offset.x, -offset.y)
            tmpPt.offset(-page.currentXOffset, -page.currentYOffset)

            val defaultRadius = ViewMetrics.handleTouchRadius * 3
            val matched = RectF(matched0)
            // The size threshold here is twice the one used for the handles, so the side control
            // on an image crop is dropped sooner.
            val skip = matched0.width() <= ViewMetrics.minObjectWidth * 2 ||
                matched0.height() <= ViewMetrics.minObjectHeight * 2
            if (skip && page.selectedAnnotation is ImageCropShape && matched.contains(tmpPt.x, tmpPt.y)) {
                return@sideTest noHit
            }
            val movable = page.selectedAnnotation as? EditableShape
            val rot = movable?.rotationDegrees() ?: 0.0
            val center = PointF(matched0.centerX(), matched0.centerY())
            val unrotated = GeometryUtils.rotatePoint(tmpPt, center, -rot) ?: tmpPt

            if (movable != null && movable.isMovable()) {
                val midX = matched0.centerX()
                val midY = matched0.centerY()

                // Despite the name, the control orbit uses a third of the width and height rather
                // than half, so it stays inside the bounds.
                val halfWidth = Math.abs(matched0.right - matched0.left) / 3f
                val halfHeight = Math.abs(matched0.bottom - matched0.top) / 3f

                val angleX = Math.cos(Math.toRadians(rotation)).toFloat() * halfWidth + midX
                val angleY = Math.sin(Math.toRadians(rotation)).toFloat() * halfHeight + midY
                val angleBox = RectF(
                    angleX - defaultRadius,
                    angleY - defaultRadius,
                    angleX + defaultRadius,
                    angleY + defaultRadius,
                )
                if (angleBox.contains(unrotated.x, unrotated.y)) {
                    return@sideTest android.util.Pair(ControlPoint.SIDE_CONTROL, PointF(midX, midY))
                }
            }
            noHit
        }

        // Handles reported by the page view (findHandleAt) are checked before the local hit tests.
        // A LINE_CONTROL hit always wins and starts a snap session for the page.
        val handleHit = secondaryPdfView?.findHandleAt(PointF(pt.x, pt.y))
        if (handleHit != null && handleHit.handle != ControlPoint.NONE) {
            if (handleHit.handle == ControlPoint.LINE_CONTROL) {
                editMode = ObjectEditMode.LINE_CONTROL
                dragOffset = handleHit.point
                activeIndex = handleHit.index
                secondaryPdfView?.commitEditing()
                val page = secondaryPdfView
                if (page != null) {
                    var pageIndex = -1
                    val selectionBox = page.selectedAnnotation as? SelectionBox
                    if (selectionBox != null) {
                        pageIndex = selectionBox.index
                    }
                    // A page key is only found when the selection is a SelectionBox. Otherwise
                    // index -1 is looked up and an empty key is used when none is returned.
                    val key = page.pdfDocumentItem?.pageKeyAt(pageIndex) ?: ""
                    val pageSize = page.pageSizeFor(page.selectedAnnotation!!.index)
                    SnapGuides.beginSnapSession(pt, page.curDocumentKey, key, pageSize.width)
                }
                return
            }
            // The page's MOVING result is used only when the local test found nothing. Otherwise
            // the local handle result decides below.
            if (handleHit.handle == ControlPoint.MOVING && objectHit?.first == ControlPoint.NONE) {
                editMode = ObjectEditMode.MOVING_OBJECT
                dragOffset = handleHit.point
                secondaryPdfView?.cancelEditing()
                return
            }
        }

        if (objectHit?.first != ControlPoint.NONE) {
            when (objectHit?.first) {
                ControlPoint.MOVING -> {
                    // Inside the object body, the side-count control has priority over a plain
                    // move.
                    if (sideHit?.first == ControlPoint.SIDE_CONTROL) {
                        editMode = ObjectEditMode.SIDES_CONTROL
                        dragOffset = sideHit.second
                        secondaryPdfView?.commitEditing()
                        return
                    }
                    // A move cancels the ongoing editing, while resizing and side control commit
                    // it first, so the resize starts from the saved state.
                    editMode = ObjectEditMode.MOVING_OBJECT
                    dragOffset = objectHit.second
                    secondaryPdfView?.cancelEditing()
                    return
                }

                ControlPoint.LEFTTOP -> run {
                    editMode = ObjectEditMode.RESIZING_LT
                    dragOffset = objectHit.second
                    secondaryPdfView?.commitEditing()
                }

                ControlPoint.RIGHTTOP -> run {
                    editMode = ObjectEditMode.RESIZING_RT
                    dragOffset = objectHit.second
                    secondaryPdfView?.commitEditing()
                }

                ControlPoint.LEFTBOTTOM -> run {
                    editMode = ObjectEditMode.RESIZING_LB
                    dragOffset = objectHit.second
                    secondaryPdfView?.commitEditing()
                }

                ControlPoint.RIGHTBOTTOM -> run {
                    editMode = ObjectEditMode.RESIZING_RB
                    dragOffset = objectHit.second
                    secondaryPdfView?.commitEditing()
                }

                // Rotation ends the shape's current touch rather than committing through the page
                // view.
                ControlPoint.ROTATE -> {
                    editMode = ObjectEditMode.ROTATE_OBJECT
                    dragOffset = objectHit.second

                    val page = secondaryPdfView ?: return
                    val shape = page.selectedAnnotation as? EditableShape ?: return
                    shape.onTouchEnd()
                    return
                }

                ControlPoint.LEFT -> run {
                    editMode = ObjectEditMode.RESIZING_L
                    dragOffset = objectHit.second
                    secondaryPdfView?.commitEditing()
                }

                ControlPoint.TOP -> run {
                    editMode = ObjectEditMode.RESIZING_T
                    dragOffset = objectHit.second
                    secondaryPdfView?.commitEditing()
                }

                ControlPoint.RIGHT -> run {
                    editMode = ObjectEditMode.RESIZING_R
                    dragOffset = objectHit.second
                    secondaryPdfView?.commitEditing()
                }

                ControlPoint.BOTTOM -> run {
                    editMode = ObjectEditMode.RESIZING_B
                    dragOffset = objectHit.second
                    secondaryPdfView?.commitEditing()
                }

                ControlPoint.LINE_LEFT -> run {
                    editMode = ObjectEditMode.LINE_START
                    dragOffset = objectHit.second
                    secondaryPdfView?.commitEditing()
                }

                ControlPoint.LINE_RIGHT -> run {
                    editMode = ObjectEditMode.LINE_END
                    dragOffset = objectHit.second
                    secondaryPdfView?.commitEditing()
                }

                else -> return
            }
            // A handle drag is measured from the handle in the view (as onDragUpdate reads it) and
            // begins the selection's transform.
            when (editMode) {
                ObjectEditMode.RESIZING_LT, ObjectEditMode.RESIZING_RT, ObjectEditMode.RESIZING_LB, ObjectEditMode.RESIZING_RB,
                ObjectEditMode.RESIZING_L, ObjectEditMode.RESIZING_T, ObjectEditMode.RESIZING_R, ObjectEditMode.RESIZING_B ->
                    secondaryPdfView?.let { view ->
                        dragOffset = view.determineManipulationActionToolOnDown(pt).second
                        view.manipulationBegin()
                    }
                else -> {}
            }
            return
        }

        val itemPage = secondaryPdfView
        // A touch inside a multi-object selection starts a drag. Action mode is checked on a
        // posted runnable, after the current touch handling has finished.
        val insideSelection = itemPage != null && itemPage.isPointInSelection(PointF(pt.x, pt.y))
        if (insideSelection) {
            editMode = ObjectEditMode.DRAG_OBJECT_SELECTION
            if (secondaryPdfView?.hasSelection() == true) {
                secondaryPdfView?.post {
                    secondaryPdfView?.checkActionMode(pt, false)
                }
            }
            return
        }
        if (PenManager.isReadOnly()) return
        // In select mode, a touch outside everything only clears the existing selection and does
        // not start a new one on the same touch.
        if (PenManager.isSelectMode() && hasEditingContent()) {
            clearSelections()
            return
        }
        if (isToolAllowed(event)) {
            // The first stylus touch turns on stylus mode permanently; later finger touches do not
            // turn it off here. The touch is routed as stylus mode now has it (a first stylus
            // lasso draws, as the moves and the lift that follow it are routed).
            if (!ConfigManager.viewerSettings.isStylusMode() && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS)
                ConfigManager.viewerSettings.setStylusMode(true)
            when (currentToolKind()) {
                ToolKind.HENA -> {
                    drawingSurface?.startStroke(event.pressure, pt)
                    // The shown pages' text is analysed while the gesture is drawn, so a bracket
                    // or rectangle can select it (as a long press does for its drag).
                    secondaryPdfView?.let { v -> v.displayPageIndexes.forEach(v::loadPageText) }
                    // Laser strokes are not tracked in pointBounds, so they leave no bounds for
                    // later use.
                    if (!PenManager.isLaserPen()) {
                        event.pressure
                        val bounds = PointBounds()
                        bounds.points.add(pt)
                        drawingHelper.pointBounds = bounds
                    }
                }
                ToolKind.PEN ->
                    run {
                        penPdfView = secondaryPdfView
                        // Pen points are shifted by the offset of the touched PDF view, so the
                        // stroke is in that view's coordinates. pt is changed in place, and pt is
                        // not read again after this point.
                        pt.offset(-penOffset.x, -penOffset.y)
                        penPdfView?.beginPenStroke(event.pressure, pt)
                    }
                else -> Unit
            }
        }
    }

    @JvmField
    var guideContainer: GuideViewContainer? = null

    var hasPendingScroll: Boolean = false

    var imageButton: ImageButton? = null

    var isAttached: Boolean = false

    // The page history is the document's stack that onDocumentOpened hands to undoStack.
    val actionHistory: UndoStack get() = undoStack

    fun applyViewVisibility(v: View?, reverseVisibleIfHasSelection: Boolean) {
        // When all annotations are hidden the view goes fullscreen instead of showing any tool
        // menu.
        if (ConfigManager.isHideAllAnnotations()) {
            setWritingViewFullscreen(true)
            return
        }
        if (reverseVisibleIfHasSelection) {
            if (v != null) {
                val rc = Rect()
                v.getGlobalVisibleRect(rc)
                dataSource?.showMenu(rc)
            }
        } else {
            // Without a view or outside lasso mode this selects the lasso tool; a second tap while
            // in lasso mode opens its menu at the button.
            if (v == null || !PenManager.isLasoMode()) {
                PenManager.selectLasoTool()
            } else {
                val rc = Rect()
                v.getGlobalVisibleRect(rc)
                dataSource?.showMenu(rc)
            }
        }
        if (!ConfigManager.isPenInputEnabled()) {
            updateToolbarMoreButton(false)
        } else {
            floatingToolContainer?.let { it.updateMoreButton() }
        }
    }

    fun toggleSplitPopup(popupMode: Int, resetScroll: Boolean, resetSplitSize: Boolean) {
        val popupContainer = popupNoteContainer ?: return
        val lp = popupContainer.layoutParams as FrameLayout.LayoutParams
        // With resetScroll false the split mode is left: the popup returns to its default height,
        // the gripper slides out and layout is rerun after 200 ms.
        if (!resetScroll) {
            popupNoteContainer?.setSplitPopupMode(false)
            lp.height = resources.getDimension(R.dimen.popupnote_default_height).toInt()
            popupNoteContainer!!.layoutParams = lp
            popupNoteContainer!!.requestLayout()
            gripperHandle?.let { gripper ->
                gripper.startAnimation(AnimationUtils.loadAnimation(gripper.context, R.anim.anim_hideview_slidedown))
                gripper.visibility = View.GONE
            }
            view?.postDelayed(WritingLayoutRunnable(this, 0), 200L)
        } else {
            // Before entering split mode, a popup note with no PDF view first loads its pending
            // document if none is set, then builds the view from it.
            val pdfViewNull = popupNoteContainer?.pdfView?.pdfView == null
            if (pdfViewNull) {
                popupNoteContainer?.let { container ->
                    // Load the pending document first when the popup note has none yet
                    if (container.pendingDocument == null) {
                        container.documentLoader?.load()
                    }
                    container.pdfView?.initPdfView(container.pendingDocument)
                }
            }
            popupNoteContainer?.setSplitPopupMode(true)
            // Visibility is applied after 100 ms so the split mode change can take effect first.
            view?.postDelayed(WritingVisibilityRunnable(this, popupMode, resetSplitSize), 100L)
        }
    }

    fun onAnnotationPageUpdated(page: Int?) {
        updateAnnotationView(page)
    }

    fun updateToolMode() {
        if (ConfigManager.isHideAllAnnotations()) {
            // The mode button goes full screen and, pressed again, leaves it (WritingTaskRunnable 0).
            if (pdfView?.displayState?.isFullScreen == true) view?.post(WritingTaskRunnable(this, 0))
            else setWritingViewFullscreen(true)
            return
        }
        // Any non-pen tool switches back to the active pen and into gesture mode.
        if (PenManager.isLasoMode() || PenManager.isInsertMode() || PenManager.isEraserMode() || PenManager.isLaserMode() || PenManager.isShapeMode()) {
            PenManager.selectPen(ToolState.getActiveIndex(), true)
            toggleGestureMode()
            return
        }
        if (ConfigManager.isGestureMode() && PenManager.isPenMode()) {
            // The inner check is always true here, so this branch always calls togglePenMode.
            if (ConfigManager.isGestureMode()) togglePenMode() else toggleGestureMode()
            return
        }
        if (!ConfigManager.isPenMode()) {
            togglePenMode()
        } else {
            toggleGestureMode()
        }
    }

    fun showSideMenu() {
        // The scroll flag is set before the side menu opens; the delayed state runnable handles it
        // after 250 ms.
        isScrolling = true
        view?.postDelayed(FragmentStateRunnable(this, 3), 250L)
        val activity = activity as? WritingViewActivity
        activity?.onSideMenuShown()
    }

    override fun startFling(ev: Context?, pt1: PointF, pt2: PointF, fx: Float, fy: Float): Boolean {
        // Flings are ignored while an object is being selected, moved, resized or rotated.
        if (editMode != ObjectEditMode.NONE) return false
        return gestureListener?.startFling(ev, pt1, pt2, fx, fy) ?: false
    }

    fun enableStickerMode(v: View?) {
        drawingSurface?.clearCanvas("changeStickerMode")
        PenManager.selectStickerTool(true)
        if (PenManager.isStickerMode()) {
            val rc = Rect()
            v?.getGlobalVisibleRect(rc)
            dataSource?.showStickerMenu(rc)
        }
        if (!ConfigManager.isPenInputEnabled()) {
            updateToolbarMoreButton(false)
        } else {
            floatingToolContainer?.updateMoreButton()
        }
    }

    fun openHyperlink(link: String) {
        val ctx = requireContext()
        val uri = Uri.parse(link)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Links with no activity to open them are logged and ignored instead of throwing.
        if (intent.resolveActivity(ctx.packageManager) != null) {
            ctx.startActivity(intent)
        } else {
            Log.w("Hyperlink", "No activity found for URI: $link")
        }
    }

    override fun onDocumentPageSelected(documentKey: String, pageKey: String) {
        val popupPdf = getPopupNotePdfView()
        // The popup note is redrawn and scrolled only when it is visible and already shows the
        // selected document.
        if (isPopupNoteVisible() && popupPdf != null && popupPdf.curDocumentKey == documentKey) {
            val pageIndex = popupPdf.pdfDocumentItem?.getPageIndex(pageKey)
            pageIndex?.let { pageIndex ->
                popupPdf.scheduleRedraw(DrawingLayer.ALL, false)
                popupPdf.post(MultiTaskRunnable(this, pageIndex, hasPendingScroll, 0))
            }
        }
        // The pending-scroll flag is consumed by this selection whether or not the popup note
        // showed the document.
        hasPendingScroll = false
        val reloadScheduler = FeatureFlags.reloadScheduler
        val ctx = context
        // Any reload scheduled by an earlier page selection is cancelled and its context dropped
        // before a new one is queued, so at most one reload task is pending at a time.
        reloadScheduler.contextRef = WeakReference<Context>(null)
        reloadScheduler.handler?.removeCallbacksAndMessages(null)
        reloadScheduler.handler = null
        // Scheduling is only done from the main thread
        if (ctx != null && ctx.mainLooper.isCurrentThread) {
            reloadScheduler.contextRef = WeakReference(ctx)
            reloadScheduler.handler = Handler(ctx.mainLooper).also {
                it.postDelayed(DocumentReloadTask(reloadScheduler, documentKey), reloadScheduler.delayMillis)
            }
        }
    }

    override fun onPageChanged(newPage: Int, oldPage: Int) {
        // An external display in presentation mode shows the new page.
        (activity as? WritingViewActivity)?.updatePresentation()
        // An old page of -1 means there was no previous page, so nothing is recorded.
        if (oldPage == -1) return
        var shouldRecord = false
        val oldAction = UndoAction(oldPage + 1)
        val newAction = UndoAction(newPage + 1)
        // Only pages that differ from the top of the history are pushed; a recorded move clears the redo list
        if (newPage + 1 != oldPage + 1) {
            val undoActions = actionHistory.undoActions
            shouldRecord = true
            // With an empty history both the starting page and the destination are pushed, so the
            // first undo has a page to return to.
            if (undoActions.size < 1) {
                undoActions.push(oldAction)
                undoActions.push(newAction)
            } else {
                try {
                    // Each push is compared against the current top, so a move from page 3 to 4
                    // after a move from 2 to 3 pushes only 4, keeping the stack free of adjacent
                    // duplicates.
                    if (oldPage + 1 != undoActions[undoActions.size - 1].page) {
                        undoActions.push(oldAction)
                    }
                    if (newPage + 1 != undoActions[undoActions.size - 1].page) {
                        undoActions.push(newAction)
                    }
                } catch (e: ArrayIndexOutOfBoundsException) {
                    e.printStackTrace()
                    shouldRecord = false
                }
            }
            // Recording a new move invalidates any pages that were undone, so the redo list is
            // emptied only after a successful push.
            if (shouldRecord) {
                actionHistory.redoActions.clear()
            }
        }
        // After a recorded move the view is set back to the old page; a failed read of the stack
        // top leaves the view where it is.
        if (shouldRecord) {
            pdfView?.pageController?.setCurrentPage(oldPage)
        }
    }

    fun updateSelectionPopupMenu() {
        val popupPdf = getPopupNotePdfView()
        var containsRefinedContent = false
        var selectionRect: RectF? = null
        if (popupPdf != null && popupPdf.hasSelection()) {
            // The popup note selection takes precedence over the main view; both split and
            // floating branches read the same values.
            val selectionType = getPopupNotePdfView()?.selectionType ?: SelectionController.SelectionType.NONE
            if (selectionType != SelectionController.SelectionType.NONE) {
                val typeInfo: MultipleObjectSelectionInfo?
                if (isSplitPopupNote()) {
                    typeInfo = getPopupNotePdfView()?.multiSelectionObjectTypeInfo
                    getPopupNotePdfView()?.let { containsRefinedContent = it.selectionObjectContainRefunedContent }
                    getPopupNotePdfView()?.let { selectionRect = it.selectionGlobalRectForPopupMenu }
                } else {
                    typeInfo = getPopupNotePdfView()?.multiSelectionObjectTypeInfo
                    getPopupNotePdfView()?.let { containsRefinedContent = it.selectionObjectContainRefunedContent }
                    getPopupNotePdfView()?.let { selectionRect = it.selectionGlobalRectForPopupMenu }
                }
                showSelectionPopupMenu(selectionType, selectionRect, typeInfo, containsRefinedContent)
                return
            }
        }
        val mainPdf = pdfView
        if (mainPdf != null && mainPdf.hasSelection()) {
            val selectionType = pdfView?.selectionType ?: SelectionController.SelectionType.NONE
            if (selectionType != SelectionController.SelectionType.NONE) {
                val typeInfo = pdfView?.multiSelectionObjectTypeInfo
                // Values missing from the main view fall back to those gathered from the popup
                // note.
                val containsRefined = pdfView?.selectionObjectContainRefunedContent ?: containsRefinedContent
                val rect = pdfView?.let { it.selectionGlobalRectForPopupMenu } ?: selectionRect
                showSelectionPopupMenu(selectionType, rect, typeInfo, containsRefined)
                return
            }
        }
        // With no selection in either view the menu is hidden.
        hideSelectionPopupMenu(true)
    }

    fun recordPageMove(page: Int) {
        val view = pdfView
        // Page moves reported while the view is switching pages are not recorded.
        if (view != null && view.isPageSwitching) {
            return
        }
        if (view != null) {
            onPageChanged(page, view.currentSelectedPage)
        }
    }

    override fun onThreeFingerFling(startX: Float, endX: Float, velocityX: Float, velocityY: Float): Boolean {
        // A fling counts as vertical only when the vertical speed is more than two thirds of the
        // horizontal one; for example a horizontal speed of 3000 with a vertical speed of 1800
        // passes, since 3000 is not more than 1.5 × 1800 = 2700.
        if (Math.abs(velocityX) > Math.abs(velocityY) * 1.5f) {
            return false
        }
        drawingSurface?.clearCanvas("onThreeFingerFling")
        if (isPopupNoteVisible() && !isSplitPopupNote()) {
            // A downward swipe faster than 1500 hides a floating popup note; an upward swipe
            // faster than 1500 opens it. Slower flings are still consumed.
            if (velocityY > 1500) {
                popupNoteContainer?.setVisibleWithAnimation(false)
            }
        } else if (velocityY < -1500) {
            // The popup is centred horizontally on the swipe: with startX 100, endX 700 and a
            // popup width 400, x = (600 - 400) / 2 + 100 = 200.
            var x = (Math.abs(endX - startX) - ConfigManager.getPopupNoteSize().width) / 2 + startX
            val y: Float
            // In layout modes up to 1 the popup is pinned to the left edge at the container
            // height, or half the screen height when there is no container.
            if (AppEnvironment.layoutMode > 1) {
                y = ConfigManager.getPopupNotePosition().y
            } else {
                y = popupNoteContainer?.height?.toFloat() ?: (AppEnvironment.screenSize.height / 2.0f)
                x = 0.0f
            }
            ConfigManager.setPopupNotePosition(x, y)
            val displayMode = ConfigManager.config.getLastPopupNoteMode()
            if (displayMode == PopupNoteDisplayMode.FLOATING) {
                if (!isPopupNoteVisible()) {
                    popupNoteContainer?.setVisibleWithAnimation(true)
                }
            } else if (!isSplitPopupNote()) {
                // The display mode ordinal is passed as the popup mode for the split layout.
                toggleSplitPopup(displayMode.ordinal, true, true)
            }
        }
        return true
    }

    fun moveSplitPopupGripper(offset: Int) {
        if (!isSplitPopupNote()) {
            return
        }
        // Any failure while moving the gripper is swallowed so a drag never crashes the view.
        try {
            if (AppEnvironment.shouldDismissOverlays()) {
                dismissOverlays()
            }
            val gripper = gripperHandle ?: return
            val halfGripperWidth = resources.getDimension(R.dimen.writing_split_popupnote_gripper_width) / 2
            val splitPopupSize = popupNoteContainer?.splitPopupSize ?: return
            val dividerVisible = dividerView?.visibility == View.VISIBLE
            // With the divider visible the offset widens the popup, otherwise it narrows it; the
            // gripper is moved only in the visible case, centred on the new left edge of the
            // popup.
            val popupWidth = if (dividerVisible) splitPopupSize.width + offset else splitPopupSize.width - offset
            val viewWidth = requireView().width
            if (dividerVisible) {
                val x = viewWidth - popupWidth
                val ptPos = PointF(x - halfGripperWidth, gripper.y)
                gripper.animate().setDuration(250L).translationX(ptPos.x).translationY(ptPos.y).start()
                popupNoteContainer?.setSplitPopupPosition(PointF(x, popupNoteContainer!!.y))
            }
        } catch (e: Exception) {
        }
    }

    fun updateGestureModeButtons(enabled: Boolean) {
        if (enabled) {
            if (!ConfigManager.isPenInputEnabled()) {
                floatingToolContainer?.setGestureMode(ConfigManager.isGestureMode())
                floatingToolContainer?.refreshButtons()
                floatingToolContainer?.invalidateButtons(true)
            } else {
                if (ConfigManager.isGestureMode()) {
                    draggableButton?.setImageResource(R.drawable.ic_toolbar_gesturemode)
                } else {
                    draggableButton?.setImageResource(R.drawable.ic_toolbar_penmode)
                }
                toolButtonList?.resetSelection()
                penButtonList?.refresh()
                updateToolbarButtons(true)
                penButtonList?.itemListAdapter?.notifyDataSetChanged()
                toolButtonList?.refresh()
            }
        } else if (ConfigManager.isPenInputEnabled()) {
            floatingToolContainer?.refreshButtons()
        } else {
            draggableButton?.setImageResource(R.drawable.ic_toolbar_gesturemode)
            toolButtonList?.resetSelection()
            penButtonList?.refresh()
            updateToolbarButtons(false)
            penButtonList?.itemListAdapter?.notifyDataSetChanged()
            toolButtonList?.refresh()
        }
        updateToolbarStatus()
    }

    fun hidePageSliderMovingGuide() {
        guideContainer?.pageSliderMovingGuideView?.visibility = View.GONE
    }

    // The scroll handle let go: the page guide its drag showed goes.
    override fun onScrollHandleReleased() = hidePageSliderMovingGuide()

    override fun canZoom(dx: Float, x: Float, y: Float, pointerCount: Int): Boolean {
        // Zoom positions are passed relative to the last touch point; lastTouchPoint must be set
        // before the first zoom check.
        return gestureListener?.canZoom(dx, x - lastTouchPoint.x, y - lastTouchPoint.y, pointerCount) ?: false
    }

    fun refreshDocTabs() {
        val prevCount = RecentDocuments.getCount()
        RecentDocuments.removeInvalidKeys()
        // The tabs are rescrolled and the toolbar relaid out only when removing invalid keys
        // changed the count of recent documents.
        if (prevCount != RecentDocuments.getCount()) {
            docTabList?.scrollToDocument(null)
            refreshToolbarLayout(true)
        }
    }

    fun showMenuAt(v: View?) {
        if (ConfigManager.isHideAllAnnotations()) {
            setWritingViewFullscreen(true)
            return
        }
        PenManager.selectImageTool()
        val rect = Rect()
        v?.getGlobalVisibleRect(rect)
        dataSource?.showTagPopup(rect, callbackHandler)
    }

    fun isAudioPlayerVisible(): Boolean {
        val ap = getAudioPlayerControl()
        return ap != null && ap.visibility == View.VISIBLE
    }

    var isPopupVisible: Boolean = false

    var imageView: ImageView? = null

    var toolBarLayout: LinearLayout? = null

    @JvmField
    var lowLatencySurface: LowLatencySurfaceView? = null

    fun switchDocument(docKey: String) {
        val actualKey = RecentDocuments.removeKey(docKey)
        // Only when the requested key is the document already open is an open task posted with the
        // key returned by RecentDocuments.removeKey; posting defers it until the current view pass
        // finishes.
        if (docKey == pdfView?.getCurDocumentKey()) {
            view?.post(OpenDocumentTask(this, actualKey))
        } else {
            docTabList?.scrollToDocument(null)
            refreshToolbarLayout(false)
        }
        dataSource?.let {
            it.setItems(listOf(docKey))
        }
    }

    fun updateWritingRect(rect: Rect) {
        if (ConfigManager.getIsHideAllAnnotations()) {
            setWritingViewFullscreen(true)
            return
        }
        dataSource?.showPageMenu(-1, rect)
        if (!ConfigManager.getIsPenInputEnabled()) {
            updateToolbarMoreButton(false)
        }
    }

    override fun setCallback(listener: DelegatingCallback) {
        runWhenReady(listener)
    }

    // Removes the given object; for drawing and shape types all drawings and shapes of the page are removed.
    fun collectObjectKeys(
        objType: Int,
        key: String,
        pageId: String?,
    ) {
        val curView = pdfView ?: return
        // Without a page id there is no page to resolve, so nothing is removed.
        if (pageId == null) {
            return
        }
        val pdfDocumentItem = curView.pdfDocumentItem ?: return
        val pageIndex = pdfDocumentItem.getPageIndex(pageId)
        val keys = ArrayList<String>()
        if (objType != AnnotationType.drawingBallPen.value &&
            objType != AnnotationType.drawingHighlighter.value && objType != AnnotationType.shape.value
        ) {
            // The key is copied into a new String through a char array before it is stored in the
            // command.
            val charArray = key.toCharArray()
            val selKey = String(charArray)
            keys.add(selKey)
        } else {
            // For drawing and shape types the passed key is ignored; every drawing key and then
            // every shape key on the page goes into one command, so a single undo restores them
            // all.
            val pageObj = curView.getPageModel(pageIndex) ?: return
            val drawingKeys = ArrayList<String>()
            // Each acquireEntries call is paired with releaseEntries right after the loop; keys
            // are copied out first so nothing from the collection is used once it is released.
            for (objEntry in pageObj.getDrawings().acquireEntries("getDrawingObjKeyList")) {
                drawingKeys.add(objEntry.value.getObjectKey())
            }
            pageObj.getDrawings().releaseEntries()
            keys.addAll(drawingKeys)
            val shapeKeys = ArrayList<String>()
            for (objEntry in pageObj.getShapes().acquireEntries("getShapeObjKeyList")) {
                shapeKeys.add(objEntry.value.getObjectKey())
            }
            pageObj.getShapes().releaseEntries()
            keys.addAll(shapeKeys)
        }
        val curDocumentKey = curView.getCurDocumentKey() ?: return
        // Going through performUndoableAction makes the removal undoable; the page is then redrawn
        // on all layers.
        val removeObjCommand = RemoveObjectCommand(keys, curDocumentKey, pageId)
        curView.performUndoableAction(removeObjCommand)
        curView.refreshPageDrawing(pageIndex, DrawingLayer.ALL, true, true)
    }

    fun handleBackAction() {
        // While u_2.g is set the pending callback is cleared and no tool is changed.
        if (u_2.g) {
            runWhenReady(null)
            return
        }
        // With all annotations hidden, tool actions switch the writing view to fullscreen instead
        // of selecting a tool.
        if (ConfigManager.getIsHideAllAnnotations()) {
            setWritingViewFullscreen(true)
            return
        }
        PenManager.selectStickyNoteTool()
        // The more button is refreshed on the toolbar when pen input is off and on the floating
        // tool container when it is on.
        if (!ConfigManager.getIsPenInputEnabled()) {
            updateToolbarMoreButton(false)
        } else {
            floatingToolContainer?.updateMoreButton()
        }
    }

    override fun onThreeFingerEnd() {
        popupNoteContainer?.let { layout ->
            layout.referenceSource = null
            layout.referenceTarget = null
            val popupNotePDFView = layout.getPopupNotePDFView()
            if (popupNotePDFView != null) {
                popupNotePDFView.setFixOffsetOnSizing(false)
                if (popupNotePDFView.isLayoutPending()) {
                    popupNotePDFView.performPendingLayout()
                }
            }
        }
    }

    fun onPageSelected(pageIndex: Int) {
        val activity = activity
        if (activity is WritingViewActivity) {
            activity.sideContainer?.setCurrentIndex(pageIndex)
            val annoId = pdfView?.getPageAnnotationId(pageIndex)
            activity.sideContainer?.setCurrentAnnoId(annoId)
        }
    }

    fun applyReferences(refList: List<ReferenceLink>) {
        val popupView = popupNotePdfView()
        val mainPages = ArrayList<String>()
        val popupPages = ArrayList<String>()
        var affectMain = false
        var affectPopup = false

        // Entries missing any document or page key are skipped entirely, so their references are
        // neither removed nor their files deleted.
        for (entry in refList) {
            val sourceDocKey = entry.source.documentKey ?: continue
            val sourcePageKey = entry.source.pageKey ?: continue
            val destDocKey = entry.destination.documentKey ?: continue
            val destPageKey = entry.destination.pageKey ?: continue
            // One entry can touch both views: source and destination are each checked against the
            // main and the popup document, and a page may be listed twice.
            if (sourceDocKey == pdfView?.getCurDocumentKey()) {
                mainPages.add(sourcePageKey)
                affectMain = true
            }
            if (sourceDocKey == popupView?.getCurDocumentKey()) {
                popupPages.add(sourcePageKey)
                affectPopup = true
            }
            if (destDocKey == pdfView?.getCurDocumentKey()) {
                mainPages.add(destPageKey)
                affectMain = true
            }
            if (destDocKey == popupView?.getCurDocumentKey()) {
                popupPages.add(destPageKey)
                affectPopup = true
            }
            when {
                // When source and destination share a document, the reference is removed once from
                // that document rather than twice.
                sourceDocKey == destDocKey -> {
                    val session = DocumentManager.get(sourceDocKey)
                    session?.removeRef(entry)
                }
                else -> {
                    DocumentManager.get(sourceDocKey)?.removeRef(entry)
                    DocumentManager.get(destDocKey)?.removeRef(entry)
                }
            }
            entry.deleteFile()
        }
        if (affectMain) {
            // The document is reloaded once before the per-page refresh so bookmark indexes are
            // computed from the updated data.
            pdfView?.pdfDocumentItem?.reload()
            for (pageId in mainPages) {
                pdfView?.let {
                    val doc = it.pdfDocumentItem
                    if (doc != null) {
                        val pageIndex = doc.getPageIndex(pageId)
                        it.refreshPageBookmarks(pageIndex)
                    }
                }
                getActivityDataHolder()?.refreshPage(pageId)
            }
            pdfView?.invalidate()
        }
        if (affectPopup) {
            popupView?.pdfDocumentItem?.reload()
            for (pageId in popupPages) {
                popupView?.let {
                    val doc = it.pdfDocumentItem
                    if (doc != null) {
                        val pageIndex = doc.getPageIndex(pageId)
                        it.refreshPageBookmarks(pageIndex)
                    }
                }
            }
            popupView?.invalidate()
        }
    }

    fun activateAlternateTool() {
        if (ConfigManager.getIsHideAllAnnotations()) {
            setWritingViewFullscreen(true)
            return
        }
        PenManager.selectAlternateTool()
        if (!ConfigManager.getIsPenInputEnabled()) {
            updateToolbarMoreButton(false)
        } else {
            floatingToolContainer?.updateMoreButton()
        }
    }

    fun dismissPopup() {
        dataSource?.dismissPopup()
    }

    fun requestAddObject(
        rcGlobal: Rect,
        onAddedObject: AnnotationPDFView.StickyNoteCreator,
    ) {
        // requireActivity throws when the fragment is detached; outside WritingViewActivity no
        // popup is shown.
        val activity = requireActivity()
        val writeActivity =
            if (activity is WritingViewActivity) {
                activity
            } else {
                null
            }
        writeActivity?.showObjectAddPopup(rcGlobal, null, true, onAddedObject, NoOpStringCallback.INSTANCE)
    }

    fun zoomView(
        factor: Float,
        inPopup: Boolean,
    ) {
        val targetView =
            if (inPopup) {
                popupNotePdfView() ?: return
            } else {
                pdfView ?: return
            }
        // Clamp the new zoom to the view's limits, at most 10x and at least 1x.
        val newZoom = max(min(1.0f, targetView.minZoom), min(min(10.0f, targetView.maxZoom), targetView.zoom * factor))
        // Starting a zoom while an animation, fling or scroll is still running would fight over
        // the same view state, so the request is dropped.
        val isBusy = targetView.animationManager.isAnimating ||
            targetView.animationManager.isFlinging || targetView.animationManager.isScrolling
        if (isBusy) {
            return
        }
        if (isPopupVisible) {
            return
        }
        val centerX = targetView.width / 2.0f
        val centerY = targetView.height / 2.0f
        // The 120 ms animation length matches the 120 ms delay below, so the deferred runnable
        // fires once the zoom animation is expected to finish.
        targetView.animationManager.startZoomAnimation(centerX, centerY, targetView.zoom, newZoom)
        // Set before the animation starts so that a second zoom request arriving within those 120
        // ms returns early instead of stacking another animation.
        isPopupVisible = true
        targetView.postDelayed(
            FragmentStateRunnable(this, 2),
            120L,
        )
    }

    fun handleViewAction(anchor: View?) {
        if (ConfigManager.getIsHideAllAnnotations()) {
            setWritingViewFullscreen(true)
            return
        }
        anchor?.let {
            val rect = Rect()
            it.getGlobalVisibleRect(rect)
            dataSource?.showAnchorPopup(it, rect)
        }
        if (!ConfigManager.getIsPenInputEnabled()) {
            updateToolbarMoreButton(false)
        } else {
            floatingToolContainer?.updateMoreButton()
        }
    }

    fun clearPendingCallback() {
        runWhenReady(null)
    }

    fun cancelStickerEdit() {
        val activity = requireActivity()
        val writeActivity =
            if (activity is WritingViewActivity) {
                activity
            } else {
                null
            }
        if (writeActivity != null) {
            if (writeActivity.isSideContainerMode()) {
                writeActivity.sideContainer?.stickerContainer?.cancelEdit()
            } else {
                writeActivity.stickerContainer?.cancelEdit()
            }
        }
    }

    override fun setMode(mode: Int) {
        goToPageWithSelection(mode, false, false)
    }

    fun currentTouchTarget(): ToolKind {
        // A drawing tool or a pending consumed touch always routes input to the pen; otherwise
        // Hena mode or the laser tool routes it to Hena, and pen-only mode still forces the pen.
        if (!PenManager.isDrawingToolActive() && !consumeNextTouch) {
            if (!ConfigManager.getIsHenaModeEnabled() && PenManager.toolMode != ToolMode.toolMode_laser) {
                if (ConfigManager.getIsPenOnlyMode()) {
                    return ToolKind.PEN
                }
                return ToolKind.NONE
            }
            return ToolKind.HENA
        }
        return ToolKind.PEN
    }

    fun activateShapeMode(
        anchor: View?,
        alternate: Boolean,
    ) {
        when {
            ConfigManager.getIsHideAllAnnotations() -> {
                setWritingViewFullscreen(true)
                return
            }
            // Any non-plain shape type opens the popup when requested alternately; in every branch
            // except hidden annotations the shape tool is then selected.
            alternate && PenManager.getShapeType() !=
                ShapeType.shape -> {
                anchor?.let {
                    val anchorRect = Rect()
                    it.getGlobalVisibleRect(anchorRect)
                    dataSource?.showSharePopup(anchorRect)
                }
            }
            anchor != null &&
                PenManager.isShapeMode() -> {
                val anchorRect = Rect()
                anchor.getGlobalVisibleRect(anchorRect)
                dataSource?.showSharePopup(anchorRect)
            }
            else -> {
                // Without a popup to show, the canvas is cleared before the shape tool takes over.
                drawingSurface?.clearCanvas("performShapeMode")
            }
        }

        PenManager.selectShapeTool()
        if (!ConfigManager.getIsPenInputEnabled()) {
            updateToolbarMoreButton(false)
        } else {
            floatingToolContainer?.updateMoreButton()
        }
    }

    fun lowLatencySurfaceView(): LowLatencySurfaceView? = lowLatencySurface

    fun isPageShown(pageIndex: Int): Boolean = isPageDisplayed(pageIndex)

    override fun onAxisMove(
        axis: Int,
        value: Float,
    ): Boolean {
        // Axis events are consumed by object editing: while any edit mode is active they are not
        // forwarded to the gesture listener.
        if (editMode !=
            ObjectEditMode.NONE
        ) {
            return false
        }
        return gestureListener?.onAxisMove(axis, value) ?: false
    }

    fun pageLayoutMode(): PageLayoutMode {
        var mode = ConfigManager.getViewerSettings().getPageLayoutMode()
        // The split popup is always laid out one page at a time, whatever the viewer setting says.
        if (isSplitPopupMode()) {
            if (mode != PageLayoutMode.ONE_PAGE) {
                mode = PageLayoutMode.ONE_PAGE
            }
        } else if (mode == PageLayoutMode.TWO_PAGE) {
            if (context != null && isVisible) {
                val orientation = resources.configuration.orientation
                // Two-page layout is kept only in
                // landscape, and only when the fragment is attached and visible, since resources
                // need a context.
                if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    mode = PageLayoutMode.ONE_PAGE
                }
            }
        }
        return mode
    }

    fun applyReferenceChanges(records: List<ReferenceLink>) {
        val popupView = popupNotePdfView()
        // For each reference the destination side gets a link and a redraw of all layers, while
        // the source side gets a highlight and only the marker layer is redrawn; both the main and
        // the popup view are handled when they show the matching document.
        for (entry in records) {
            val isOpenDoc = entry.destination.documentKey == pdfView?.getCurDocumentKey()
            if (isOpenDoc) {
                pdfView?.ensureAnnotationManager(entry.source.pageIndex)
                pdfView?.pdfDocumentItem?.addLinkRef(entry, true)
                pdfView?.refreshPageDrawing(entry.destination.pageIndex, DrawingLayer.ALL, true, true)
            }
            if (entry.destination.documentKey == popupView?.getCurDocumentKey()) {
                popupView?.ensureAnnotationManager(entry.source.pageIndex)
                popupView?.pdfDocumentItem?.addLinkRef(entry, true)
                popupView?.refreshPageDrawing(entry.destination.pageIndex, DrawingLayer.ALL, true, true)
            }
            val sameDocForSource = entry.source.documentKey == pdfView?.getCurDocumentKey()
            if (sameDocForSource) {
                pdfView?.ensureAnnotationManager(entry.source.pageIndex)
                pdfView?.pdfDocumentItem?.addHighlightRef(entry, true)
                pdfView?.refreshPageDrawing(entry.source.pageIndex, DrawingLayer.MARKER, true, true)
            }
            if (entry.source.documentKey == popupView?.getCurDocumentKey()) {
                popupView?.ensureAnnotationManager(entry.source.pageIndex)
                popupView?.pdfDocumentItem?.addHighlightRef(entry, true)
                popupView?.refreshPageDrawing(entry.source.pageIndex, DrawingLayer.MARKER, true, true)
            }
            // Saved after both views are updated, and recording URIs on both ends are handled for
            // every entry, whether or not a view showed it.
            entry.saveReference()
            handleRecordingUri(entry.source.uri)
            handleRecordingUri(entry.destination.uri)
        }
    }

    fun onSelectionRectAt(index: Int) {
        dataSource?.selectPage(index)
    }

    // Moves the latest redo action back onto the undo stack.
    fun redo() {
        val history = actionHistory
        val redoStack = history.redoStack
        if (!redoStack.isEmpty()) {
            // Non-empty was checked just above, so pop cannot return null here.
            val action = redoStack.pop()!!
            history.undoStack.push(action)
        }
        // The edit itself is redone by the view, as undoAnnotation has it undo.
        pdfView?.let { it.post(app.writing.callbacks.PdfViewPageRunnable(it, it.getCurrentPageIndex(false), 0)) }
        val undoCnt = actionHistory.undoCount()
        val redoCnt = actionHistory.redoCount()
        pdfView?.notifyStateChanged(redoCnt, undoCnt, false)
    }

    fun audioPlayerControl(): AudioPlayerControlLayout? = audioPlayerContainer?.getAudioPlayerView()

	@JvmField
	var keyboardOffset: Float = 0f

    var editEnded = false

    fun releaseResources() {
        // Cleared first so that no work started after this point treats the fragment as live while
        // it is being torn down.
        this.active = false
        val handler = this.fileIoHandler
        if (handler != null) {
            // Queued messages of every type are dropped and the handler is deactivated before
            // waiting, so only the task already running can keep it busy.
            handler.removeMessages(1)
            handler.removeMessages(5)
            handler.removeMessages(4)
            handler.removeMessages(3)
            handler.removeMessages(2)
            handler.active = false
            SaveManager.handler = null
            // Waits up to 10 seconds for the running file task to finish
            var waited = 0
            // The loop sleeps in 100 ms steps while the handler reports busy, so it can block the
            // calling thread for about 10.1 seconds: the last sleep starts when waited reaches
            // 10000.
            while (handler.busy && waited <= 10000) {
                Thread.sleep(100)
                waited += 100
            }
        }
        // Cleared again after the wait in case the running task set a new pending task before it
        // finished.
        this.fileIoHandler = null
        SaveManager.handler = null
        // The thread is quit only after the wait, so the task that was running is not cut off.
        // quitSafely still lets messages already due finish.
        this.handlerThread?.let { locked ->
            locked.quitSafely()
            this.handlerThread = null
        }
        // Each holder's items are cleared before the map itself is cleared, so nothing still
        // holding a holder keeps its bitmaps.
        for (holder in BitmapCache.cache.values) {
            holder.items.clear()
        }
        BitmapCache.cache.clear()
        FileHelper.isReleased = true
        // The views are recycled last, after file work has stopped and FileHelper is marked as
        // released.
        pdfView?.recycle()
        getPopupNotePdfView()?.recycle()
    }

    fun isEditingEnded(): Boolean {
        return editEnded
    }

    fun setKeyboardOffset(offset: Float) {
        // A missing current page, or a value of 0 or less, gives an offset of 0. Otherwise the
        // offset cannot go below -(value + editTextLayoutHeight). For example, with value 2 and a
        // height of 100, an offset of -300 becomes -102 and -50 stays -50.
        val finalOffset = dataSource?.getCurrentPage()?.takeIf { it > 0 }?.let {
            max(-(it + DrawingResources.editTextLayoutHeight), offset)
        } ?: 0f

        // The fragment view, the gesture layer and the stored field all receive the same clamped
        // value, so hit testing matches what is drawn.
        view?.y = finalOffset
        gestureConnectorView?.setYOffsetForKeyboard(finalOffset)
        keyboardOffset = finalOffset
    }

    fun onAction(isFirst: Boolean, postEditActionInfo: ReferenceAction) {
        // This branches on the enum's declaration order, so reordering its constants changes the
        // behavior. Ordinal 1 with isFirst applies the changes and ordinal 0 with isFirst applies
        // the references, so each type undoes the other.
        when (postEditActionInfo.type.ordinal) {
            1 -> {
                val list = (postEditActionInfo.payload as? ReferenceList)?.references
                if (list != null) {
                    if (isFirst) {
                        applyReferenceChanges(list)
                    } else {
                        applyReferences(list)
                    }
                }
            }
            0 -> {
                val list = (postEditActionInfo.payload as? ReferenceList)?.references
                if (list != null) {
                    if (isFirst) {
                        applyReferences(list)
                    } else {
                        applyReferenceChanges(list)
                    }
                }
            }
        }
    }

    /**
     * Both the main view and the popup view are checked, and both can match the same key. The
     * result is true if either view shows docKey.
     */
    fun openDocument(docKey: String, page: Int?, reset: Boolean): Boolean {
        val isSameKey = pdfView?.getCurDocumentKey() == docKey
        var found = false

        if (isSameKey) {
            found = true

            val pdfDocument = CacheRegistry.getDocument(docKey)
            if (pdfDocument != null) {
                pdfView?.post(DocumentPageOpener(this, docKey, page, reset))
            } else {
                // 1. RecentDocuments에서 첫 번째 문서 키 가져오기
                val documentKeyRef = Ref.ObjectRef<String?>()
                // A Ref holder is used so the posted task sees the key chosen here, which is
                // either the most recent key or the main document's key.
                documentKeyRef.element = RecentDocuments.recentKeys.firstOrNull()

                // 2. 문서 키가 없을 때 처리
                if (documentKeyRef.element == null) {
                    val activeDocument = DocumentManager.getMainDocumentItem()

                    if (activeDocument == null) {
                        (requireActivity() as? WritingViewActivity)?.showEmptyState()
                        // Returns true here even though nothing is opened, because the key matched
                        // the main view and the empty state is now shown.
                        return true
                    }

                    // 활성 문서의 키 사용
                    documentKeyRef.element = activeDocument.getDocumentKey()
                }
                pdfView?.post(TaskRunnable(this, 8, documentKeyRef))
            }
        }

        // Popup view 처리
        val popupPdfView = getPopupNotePdfView()
        if (popupPdfView?.getCurDocumentKey() == docKey) {
            found = true

            val pdfDocument = CacheRegistry.getDocument(docKey)
            if (pdfDocument != null) {
                popupNoteContainer?.post(androidx.fragment.app.PopupNoteRunnable(4, this, docKey, page))
            } else {
                // 팝업 문서 가져오기, 없으면 활성 문서 사용
                val documentRef = Ref.ObjectRef<FileItem?>()
                // Falls back to the main document when no popup document is set.
                documentRef.element = DocumentManager.getPopupDocumentItem() ?: DocumentManager.getMainDocumentItem()

                val document = documentRef.element
                if (document?.getDocumentKey() != null) {
                    popupNoteContainer?.post(DispatchTask(this, 18, documentRef))
                } else {
                    (requireActivity() as? WritingViewActivity)?.showEmptyState()
                }
            }
        }

        return found
    }

    fun openDocumentByKey(
        originalDocKey: String?,
        page: Int?,
        activeRecordingId: String?,
        reset: Boolean
    ) {
        // A null key does nothing. When reset is set, the document is prepared before it is looked
        // up.
        if (originalDocKey == null) {
            return
        }
        if (reset) {
            DocumentManager.prepareDocument(originalDocKey)
        }

        val file = androidx.activity.ActivityUtils.findFileItem(DocumentManager, originalDocKey, "docKey", originalDocKey)
        file?.getKey()?.let { targetKey ->
            showDocument(targetKey, page, activeRecordingId, false)
        }
    }

    fun getAudioPlayRect(): Rect {
        val rect = Rect()
        getAudioPlayerControl()?.getAudioPlayController()?.getGlobalVisibleRect(rect)
        return rect
    }

    fun getPdfDocument(): PdfDocumentSession? {
        return pdfView?.getPdfDocumentItem()
    }

    fun resetToDefaultState() {
        setGestureMode(false)
    }

    /** Forwarded like the other drag/pinch calls: true while the PDF view is pinch-zooming. */
    override fun isScaling(): Boolean = gestureListener?.isScaling() ?: false

    override fun isOverScroll(pt: PointF): Boolean {
        // Always returns false. The call is used only to update dragPinchActive and clear the
        // canvas, and laser mode skips both.
        if (PenManager.isLaserMode()) return false

        // The drag or pinch state is recomputed only when no object edit is active, so an edit in
        // progress keeps the previous value.
        if (editMode == ObjectEditMode.NONE) {
            // The point is passed as an offset from the last touch, not as an absolute position.
            dragPinchActive = gestureListener?.isOverScroll(PointF(pt.x - lastTouchPoint.x, pt.y - lastTouchPoint.y)) ?: false
        }
        drawingSurface?.clearCanvas("onLongPress")
        return false
    }

    fun onPageSelected(index: Int, identifier: Int) {
        drawingSurface?.clearCanvas("onPageChanged")
        // Caches are cleared before the retain step, which then keeps only the pages prepared for
        // display in the main view and the popup view.
        clearCaches()
        try {
            val currentDocKey = pdfView?.getCurDocumentKey()
            if (currentDocKey != null) {
                val visiblePdfView = pdfView
                val visibleIndices = visiblePdfView?.getPrepareDisplayPageKeys()
                if (visibleIndices != null) {
                    val popupDocKey = getPopupNotePdfView()?.getCurDocumentKey()
                    PageCacheManager.retainVisiblePages(
                        visibleIndices,
                        currentDocKey,
                        getPopupNotePdfView()?.getPrepareDisplayPageKeys(),
                        popupDocKey
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    var activeObjectEditMode = ObjectEditMode.NONE

    override fun isActive(): Boolean = editMode != ObjectEditMode.NONE

    override fun setAdapterListener(resultListener: ActionCallback) {
        onReady(resultListener)
    }

    val dropHereBottomPopup: DropHereBottomPopupContainer? get() {
        return guideContainer?.dropHereBottomPopup
    }

    val dropHereLeftPopup: DropHereBottomPopupContainer? get() {
        return guideContainer?.dropHereLeftPopup
    }

    val dropHereRightPopup: DropHereBottomPopupContainer? get() {
        return guideContainer?.dropHereRightPopup
    }

    fun showAddObjectGuide() {
        val addObjectGuideView = guideContainer?.getAddObjectGuideView()
        // Returns early while the guide is already visible, so the fade-in and the delayed task
        // are not started again.
        if (addObjectGuideView != null && addObjectGuideView.visibility == View.VISIBLE) {
            return
        }

        // The guide is shown only for the four add-object tool modes. The else branch below is
        // therefore reached only for image mode.
        if (PenManager.getCurrentToolMode() != ToolMode.toolMode_addTextbox && PenManager.getCurrentToolMode() != ToolMode.toolMode_addImage &&
            PenManager.getCurrentToolMode() != ToolMode.toolMode_sticker && PenManager.getCurrentToolMode() != ToolMode.toolMode_addStickynote) {
            return
        }

        val textView = view?.findViewById<View?>(R.id.id_addobject_guidetextview) as? TextView
        val format = when (PenManager.getCurrentToolMode()) {
            ToolMode.toolMode_addTextbox -> DrawingResources.addTextBoxGuide
            ToolMode.toolMode_addStickynote -> DrawingResources.addStickyNoteGuide
            ToolMode.toolMode_sticker -> DrawingResources.addStickerGuide
            else -> DrawingResources.addImageGuide
        }
        textView?.text = format

        addObjectGuideView?.let { guideView ->
            guideView.alpha = 0f
            guideView.visibility = View.VISIBLE
            // The guide fades in over 200 ms, and the delayed task for this view is posted 1500 ms
            // after the fade starts.
            guideView.animate()?.alpha(1.0f)?.setDuration(200L)?.let { androidx.activity.ActivityUtils.withAccelerateInterpolator(it) }?.start()

            guideView.postDelayed(UiTaskRunnable(11, guideView), 1500L)
        }
    }

    override fun onEditorAttached(editText: TextBoxEditText?) {
        drawingSurface?.clearCanvas("onInplaceEditingEnd")
        dataSource?.setToolbarVisible(false)
        // The editing-ended flag is set and the keyboard offset is reset before the 300 ms delayed
        // layout task runs.
        editEnded = true
        setKeyboardOffset(0f)

        view?.postDelayed(WritingLayoutRunnable(this, 4), 300L)

        editText?.getParentPDFView()?.let { parentPDFView ->
            parentPDFView.post(PdfViewTask(parentPDFView, 0))
        }
    }

    override fun onTranslateRequested(text: String) {
        // The sender is chosen on each call from the shared setting, so a change to it applies to
        // the next request.
        val handler: StringCallback = if (SharedListHolder.shouldUseHiTouch()) {
            HiTouchSender(requireActivity())
        } else {
            GoogleTranslateSender(requireActivity())
        }
        handler.onResult(text)
    }

    fun invalidateViews() {
        pdfView?.invalidate()

        getPopupNotePdfView()?.invalidate()
    }

	@JvmField
	var gestureState: LongPressHelper? = null

	@JvmField
	var recordingToolbarLayout: RecordingToolbarSetLayout? = null

	// Returns true when a stylus stroke under a word is turned into a temporary text selection on
	// the secondary PDF view. It returns false when that view is absent or nothing matched.
	fun recognizeAnnotationUnderline(trajectory: PointBounds): Boolean
	{
		val cv = this.secondaryPdfView ?: return false
		var recognized = false

		// stylus path to pdf page relative coordinates and node
		val converted = cv.convertToPageCoordinates(trajectory)
		if (converted != null) {
			val pageIndex = converted.first
			val treeResult = cv.getPageResult(pageIndex!!)
			if (treeResult != null) {
				val tree = treeResult.rootNode
				val pageTraj = converted.second!!
				val treeBounds = RectF(tree.bounds)

				val hitRects: MutableList<RenderNode> = mutableListOf()

				// Node bounds are page relative. Every rect is shifted by the trajectory origin so
				// that it can be compared with the stroke points in the same space.
				val origin = PointF(pageTraj.bounds.left, pageTraj.bounds.top)
				val strokeBounds = pageTraj.calculateBounds()
				val points = pageTraj.points
				var sumX = 0f
				var sumY = 0f
				for (point in points) {
					sumX += point.x
					sumY += point.y
				}
				// This is the mean of the stroke points, not the centre of its bounds. With no
				// points it is NaN, and no rectangle will then contain it.
				val centerPoint = PointF(sumX / points.size, sumY / points.size)

				var cln: RenderNode? = null
				var trl: RenderNode? = null

				// annotation underline check: find the word whose underline area holds the stroke
				TopLoop@ for (it in tree.children) {
					val marginX = HitTestConfig.marginX
					val marginY = HitTestConfig.marginY
					val tr = RectF(it.bounds)
					tr.offset(origin.x, origin.y)
					tr.inset(-marginX, -marginY)

					// The edges are normalised so that containment works even if an offset or
					// negative inset flips left/right or top/bottom.
					val blockRect = RectF(min(tr.left, tr.right), min(tr.top, tr.bottom),
						max(tr.left, tr.right), max(tr.top, tr.bottom))
					if (!blockRect.contains(centerPoint.x, centerPoint.y))
						continue

					LineLoop@ for (line in it.children) {
						val tr2 = RectF(line.bounds)
						tr2.offset(origin.x, origin.y)
						tr2.inset(-marginX, -marginY)

						val lineRect = RectF(min(tr2.left, tr2.right), min(tr2.top, tr2.bottom),
							max(tr2.left, tr2.right), max(tr2.top, tr2.bottom))
						if (!lineRect.contains(centerPoint.x, centerPoint.y))
							continue

						LineLoop2@ for (word in line.children) {

							if (!GeometryUtils.intersectsRect(treeBounds, RectF(word.bounds)))
								continue@LineLoop2

							val RIGHT_PADDING = HitTestConfig.underlineMarginX
							val BRUSH_STROKE_THICKNESS = word.bounds.height() * 0.5F

							val highlightRect = RectF(word.bounds)

							highlightRect.offset(origin.x, origin.y)
							highlightRect.inset(-RIGHT_PADDING, 0f)
							// The underline zone starts a quarter of the word height below the
							// word top and extends half the word height further down. For a word
							// of height 40, it is shifted down by 10 and its bottom grows by 20,
							// with the sides widened by the underline margin.
							highlightRect.offset(0f, word.bounds.height() * 0.25F)
							highlightRect.bottom += BRUSH_STROKE_THICKNESS

							if (GeometryUtils.containsPoint(centerPoint, highlightRect)) {
								val tr3 = RectF(strokeBounds)
								// The stroke box is shrunk by 10% of its size on each side before
								// the containment test. This lets the ends of a slightly
								// overshooting stroke fall outside the zone; a 100-wide stroke is
								// checked as 80 wide.
								tr3.inset(strokeBounds.width() * 0.1F, strokeBounds.height() * 0.1F)

								if (GeometryUtils.containsRect(highlightRect, tr3)) {
									trl = word
									cln = line

									// Leaving all three loops keeps the matched word and its line
									// together. Without the labeled break, the line assignment
									// after the inner loop would overwrite the line that was
									// matched.
									break@TopLoop
								}
							}
						}

						cln = line
					}
				}

				// get text nodes covered by the stroke
				val result: SelectionState?
				val wordNode = trl
				if (wordNode != null) {
					var unionBounds: RectF? = null
					var emptyNode: EmptyWrapper? = null
					for (it in wordNode.children) {
						val left = strokeBounds.left
						// Only horizontal extent matters here. Both the stroke and the node are
						// flattened to a band from 0 to 1 on y, so vertical offset never affects
						// the overlap test.
						val RAYf = RectF(left, 0f, strokeBounds.width() + left, 1f)

						val nodeBounds = RectF(it.bounds)
						nodeBounds.offset(origin.x, origin.y)
						val tr3 = RectF(nodeBounds.left, 0f, nodeBounds.width() + nodeBounds.left, 1f)

						// An empty node is remembered but never added to the hits. Any later hit
						// clears it.
						if (it is EmptyWrapper) {
							emptyNode = it
							continue
						}
						if (it !is TextRenderNode || !GeometryUtils.intersectsRect(RAYf, tr3))
							continue

						val RAY3f = RectF()
						RAY3f.setIntersect(tr3, RAYf)

						// at least half of the node width must be covered
						if (abs(tr3.width() / 2) <= abs(RAY3f.width())) {
							if (emptyNode != null)
								emptyNode = null

							hitRects.add(it)

							if (unionBounds == null)
								unionBounds = RectF(nodeBounds)
							else
								unionBounds.union(nodeBounds)
						}
					}

					// create the word selection
					if (hitRects.size > 0)
					{
						result = SelectionState()

						val firstObj = SelectionRange(
							TreeCursor(hitRects.first(), TreeCursor.Location.startOfObject),
							TreeCursor(hitRects.last(), TreeCursor.Location.endOfObject)
						)

						result.style = firstObj

						val lineWrapper = cln as? ConfigWrapperF

						result.bounds = RectF(unionBounds)
					}
					else
					{
						result = null
					}
				} else {
					result = null
				}

				if (result != null)
				{
					result.pageIndex = pageIndex

					// add temp annotation data
					cv.addMultipleWordSelection(TextAnnotation(result.pageIndex, result.style, result.bounds), "recognizeAnnotationUnderline")

					recognized = true
				}
			}
		}

		// The ink stroke that formed the underline is dropped only when a selection was created.
		// Otherwise it stays as a normal drawing.
		if (recognized) {
			drawingSurfaceView?.cancelCurrentStroke("recognizeAnnotationUnderline")
			onAnnotationChanged()
		}
		return recognized
	}

	// In one-page flip within two-page mode, the index comes from the left and right pages.
	// Otherwise it is the first displayed page, or null when no view or page is shown.
	fun getCurrentPageIndex(): Int?
	{
		val currentPdfView = pdfView

		if (currentPdfView?.applyOnePageFlipInTwoPage == true)
			return currentPdfView.toIndex(currentPdfView.leftPage, currentPdfView.rightPage)
		else
			return currentPdfView?.displayPageIndexes?.firstOrNull()
	}

	// Resets scrolling and pushes the current text box style to the data source. The style is null
	// if no editor or style exists. Nothing happens when updateUI is false.
	fun updateJstyleForPage(updateUI: Boolean)
	{
		if (updateUI == false)
			return

		scrollHandle?.reset()

		if (TextBoxEditorManager.isEditing == true)
		{
			val ds = dataSource
			if (ds != null)
			{
				val editor = TextBoxEditorManager.currentEditor.get()
				val jstyle = editor?.jstyle
				val styleInfo = if (editor != null && jstyle != null)
				{
					val pageWidth = editor.pageWidth
					TextBoxEditorManager.EditStyleInfo(jstyle, pageWidth)
					}else null

				ds.setOnClick(styleInfo)
			}
		}
	}

	fun getVisiblePopupNote(): PopupNoteContainerLayout? {
		val container = this.popupNoteContainer
		return when {
			container == null -> null
			container.visibility == View.VISIBLE -> container
			else -> null
		}
	}

	override fun onSelectionRectChanged(editText: TextBoxEditText?, rcFocused: Rect)
	{
		if (editText == null)
		{
			return
		}

		// When the toolbar is absent, the pen toolbar height from the metrics is used instead.
		val toolbarHeight = this.toolbarLayout?.height ?: ViewMetrics.pentoolbarHeight.toInt()
		val lineHeight = editText.lineHeight
		val pdfView = editText.parentPDFView ?: return

		val pageIndex = dataSource?.currentPage ?: return

		// screen rect
		val rc = ViewMetrics.getRootRect(editText)
		val pageRect = ViewMetrics.getRectInWritingView(pdfView)

		val rc2 = Rect(rc.left + rcFocused.left, rc.top + rcFocused.top,
			rc.left + rcFocused.right, rc.top + rcFocused.bottom)

		val bottomToolbarHeight = ViewMetrics.screenSize.height - pageIndex +
			DrawingResources.editTextLayoutHeight

		var tempKeyboardOffset = getViewTopOffset() + (rc2.bottom - bottomToolbarHeight).toInt()
		if( ConfigManager.viewerSettings.isAutoFit || ConfigManager.viewerSettings.isFixedPage){
			tempKeyboardOffset += DrawingResources.editTextLayoutHeight.toInt()
		}

		// Scrolling is skipped if the screen cannot fit the edit box plus two lines above the
		// toolbar. Chasing the caret there would not succeed.
		val availableHeight = ViewMetrics.screenSize.height - toolbarHeight
		if (availableHeight < editText.lineHeight * 2 + editText.height)
		{
			return
		}

		var scrolled: Boolean

		// --- Y scrolling ---
		if (tempKeyboardOffset > 0)
		{
			val scrollResult = pdfView.scrollByY(tempKeyboardOffset)
			scrolled = scrollResult.first == true

			val real = scrollResult.second
			if (real != 0) {
				Log.d("KEYBOARD", "scroll bottom")
				if (pageIndex != 0) {
					// What the view could not scroll is added to the stored keyboard offset, so
					// later layout can undo it. This is skipped on index 0.
					setKeyboardOffset(real + keyboardOffset)
				}
			}
		}
		else
		{
			val pageTop = pageRect.top
			val topEdge = rc2.top - lineHeight
			if (topEdge >= pageTop) {
				scrolled = false
			} else {
				val scrollResult = pdfView.scrollByY(topEdge - pageTop)
				scrolled = scrollResult.first == true

				val real = scrollResult.second
				if (real != 0) {
					Log.d("KEYBOARD", "scroll top")
					if (pageIndex != 0) {
						setKeyboardOffset(real + keyboardOffset)
					}
				}
			}
		}

		// --- X scrolling ---
		val rightEdge = lineHeight * 2 + rc2.right
		val pageLeft = pageRect.left
		val dx = rightEdge - (pageRect.width() + pageLeft)
		if (dx > 0)
		{
			if (pdfView.scrollByX(dx).first == true) scrolled = true
		}
		else
		{
			val leftEdge = rc2.left - lineHeight
			if (leftEdge < pageLeft && pdfView.scrollByX(leftEdge - pageLeft).first == true) scrolled = true
		}
		// The view is redrawn once, after both axes have been handled, and only if either one
		// moved.
		if (scrolled == true)
			pdfView.invalidateView()
	}

	override fun onPressReleased(point: PointF) {
		val longPressHelper = this.gestureState ?: return
		// The relayout is posted only when the long press had reached the vibrating state.
		if (longPressHelper.vibrating) {
			view?.post(WritingLayoutRunnable(this, 1))
		}
	}

	// Returns 0 when the fragment has no view, since the rect then stays empty.
	fun getGlobalLeft(): Int {
		val rect = Rect()
		view?.getGlobalVisibleRect(rect)
		return rect.left
	}

    // The selection popup menus,
    // the toolbar height, the popup note and fullscreen handling, and drawing a bitmap.
    fun showSelectionMenu(type: SelectionType, rect: RectF?, objInfo: MultipleObjectSelectionInfo?, flag: Boolean) {
        // A missing rect gives nothing to place a menu against, and NONE shows no menu.
        if (rect == null || type == SelectionType.NONE) return
        // The rect is on screen; the menus are placed in their container, which lies below the app bar.
        val origin = IntArray(2).also { popupMenuContainer?.getLocationOnScreen(it) }
        rect.offset(-origin[0].toFloat(), -origin[1].toFloat())

        // In split popup mode the PDF view width does not bound the menus, so the screen width is
        // used.
        val containerWidth = if (!isSplitPopupMode() && pdfView != null) {
            pdfView?.width ?: ViewMetrics.screenSize.width
        } else {
            ViewMetrics.screenSize.width
        }
        val containerHeight = pdfView?.height ?: ViewMetrics.screenSize.height
        val dp15 = 15.0f

        when (type) {
            SelectionType.PDFTEXT_OBJECT -> {
                getPdfTextMenu()?.let { pdfMenu ->
                    pdfMenu.textSelectionMenu?.let { preview ->
                        val btnTextCopy = preview.findViewById<ImageButton>(R.id.id_popupmenu_textcopy)
                        val actionListener = preview.actionListener
                        if (actionListener?.isCopyHidden() == true) {
                            btnTextCopy?.visibility = View.GONE
                        } else {
                            btnTextCopy?.visibility = View.VISIBLE
                        }
                    }

                    val penCount = min(7, PenManager.getPenCount())
                    val hMargin = pdfMenu.context?.resources?.getDimension(R.dimen.popupmenu_padding_horz)?.toInt()
                        ?: ViewUtils.dpToPx(pdfMenu.context!!, 5).toInt()
                    val buttonSize = pdfMenu.context?.resources?.getDimension(R.dimen.popup_textmenu_button_size)?.toInt()
                        ?: ViewUtils.dpToPx(pdfMenu.context!!, 24).toInt()
                    val caculateButtonSize = (pdfMenu.context?.resources?.getDimension(R.dimen.popup_textmenu_button_padding_horz)?.toInt()
                        ?: ViewUtils.dpToPx(pdfMenu.context!!, 8).toInt()) * 2 + buttonSize

                    // Highlight row width is sized for up to 7 pen buttons but never less than
                    // one. Example: margin 5, button 24 with padding 8 gives 40 per button; 7 pens
                    // gives 10 + 280 = 290.
                    var newW = max(hMargin * 2 + caculateButtonSize, hMargin * 2 + penCount * caculateButtonSize)
                    pdfMenu.highlightMenuLayout?.let { root ->
                        root.layoutParams?.width = newW
                        pdfMenu.highlightMenuLayout?.requestLayout()
                        pdfMenu.highlightPager?.requestLayout()
                    }

                    pdfMenu.highlightPager?.setActionListener(pdfMenu.highlightActionListener)
                    pdfMenu.highlightPager?.let { pager ->
                        pager.adapter?.notifyDataSetChanged()
                        pager.requestLayout()
                    }

                    pdfMenu.textSelectionMenu?.let { pen ->
                        val recentDrawTool = PenManager.getPenStyle()
                        pen.penPreview?.setPenAppearance(recentDrawTool.penIndex, AnnotationType.annotationBallPen, recentDrawTool.brushType, recentDrawTool.strokeWidth, recentDrawTool.color)
                        val recentDrawToolHighlighter = PenManager.getHighlighterStyle()
                        // The highlighter preview takes its brush type from the pen style, not
                        // from the highlighter style.
                        pen.highlighterPreview?.setPenAppearance(recentDrawToolHighlighter.penIndex, AnnotationType.annotationHighlighter, recentDrawTool.brushType, recentDrawToolHighlighter.strokeWidth, recentDrawToolHighlighter.color)
                    }

                    // Both rows share one x, so the width used for clamping is the wider of the
                    // two rows, with 200 when the text menu is absent.
                    newW = max(newW, pdfMenu.textSelectionMenu?.width ?: 200)
                    // The menu is two rows (highlight row and text row) plus the gap between them
                    // and a 15 margin.
                    val menuHeight = pdfMenu.textMenuHeight * 2 + pdfMenu.textMenuGap + dp15
                    // Left edge follows the selection when the menu fits to the right of rect.left
                    // on screen, else it right-aligns to rect.right; then it is clamped to [15,
                    // containerWidth - newW - 15]. Example: container 1000, newW 400, rect
                    // 700..900 gives 900-400=500, and 500 passes the clamp.
                    var x = min(containerWidth - newW - dp15, max(dp15, if (rect.left + newW < ViewMetrics.screenSize.width) rect.left else (rect.right - newW)))
                    var y = rect.top - menuHeight
                    // Place above the selection when that leaves room below the pen toolbar,
                    // otherwise drop below the selection.
                    y = if (y > ViewMetrics.pentoolbarHeight) (y - dp15) else rect.bottom + dp15
                    // Final clamp keeps the whole two-row menu between the pen toolbar and the
                    // container bottom; the lower bound wins if the container is shorter than
                    // toolbar plus menu.
                    y = min(max(ViewMetrics.pentoolbarHeight, y), containerHeight - menuHeight)

                    pdfMenu.highlightMenuLayout?.x = x
                    pdfMenu.highlightMenuLayout?.y = y
                    pdfMenu.textSelectionMenu?.x = x
                    // The text row sits directly under the highlight row, one row height plus the
                    // gap below it.
                    pdfMenu.textSelectionMenu?.y = y + pdfMenu.textMenuHeight + pdfMenu.textMenuGap

                    // Start from transparent so the fade-in always runs from 0 to 1, even if the
                    // menu was already showing.
                    pdfMenu.alpha = 0.0f
                    pdfMenu.visibility = View.VISIBLE
                    pdfMenu.animate().alpha(1f).setDuration(200).setInterpolator(AccelerateInterpolator()).start()
                }

                getObjectMenu()?.hideWithFade(false)
                getNoneSelectionMenu()?.setAnimatedVisibility(false)
            }

            SelectionType.TEXTBOX_OBJECT, SelectionType.IMAGE_OBJECT, SelectionType.STICKYNOTE_OBJECT -> {
                // While a text box is being edited, its selection shows no object menu, so the
                // other menus are left as they are.
                if (type != SelectionType.TEXTBOX_OBJECT || !TextBoxEditorManager.isEditing()) {
                    getPdfTextMenu()?.fadeOut(false)
                    getObjectMenu()?.showForSelection(rect, containerWidth, type, null, flag)
                    getNoneSelectionMenu()?.setAnimatedVisibility(false)
                }
            }
            SelectionType.IMAGE_CROP -> {
                getPdfTextMenu()?.fadeOut(false)
                getObjectMenu()?.hideWithFade(false)
                getNoneSelectionMenu()?.setAnimatedVisibility(false)
            }
            SelectionType.LONGPRESSED -> {
                getObjectMenu()?.hideWithFade(false)
                getPdfTextMenu()?.fadeOut(false)
                getNoneSelectionMenu()?.let { noneSelectedMenu ->
                    noneSelectedMenu.refreshItems()

                    val textMenuHeight = 42 * ViewMetrics.density * 2
                    val objectMenuHeight = ViewMetrics.density * 44
                    val noneSelectedMenuWidth = noneSelectedMenu.noneSelectionLayout?.width ?: 200
                    // Width reserved is at least twice the doubled text-menu height, so the clamp
                    // holds before the layout has been measured; the left edge sits one text-menu
                    // height left of the touch and never below 0.
                    val x = min(containerWidth - max((2.0f * textMenuHeight).toInt(), noneSelectedMenuWidth) - dp15, max(0.0f, rect.left - textMenuHeight))
                    val y = max(0.0f, rect.top - objectMenuHeight)

                    noneSelectedMenu.noneSelectionLayout?.x = x
                    noneSelectedMenu.noneSelectionLayout?.y = y
                    noneSelectedMenu.alpha = 0.0f
                    noneSelectedMenu.visibility = View.VISIBLE
                    noneSelectedMenu.animate().alpha(1f).setDuration(200).setInterpolator(AccelerateInterpolator()).start()
                }
            }
            SelectionType.SHAPE_OBJECT -> {
                getObjectMenu()?.hideWithFade(false)
                getPdfTextMenu()?.fadeOut(false)
                getObjectMenu()?.showForSelection(rect, containerWidth, type, objInfo, flag)
            }
            SelectionType.MULTIPLE_OBJECT, SelectionType.MULTIPLE_OBJECT_MIXEDTYPE -> {
                getObjectMenu()?.showForSelection(rect, containerWidth, type, objInfo, flag)
                getPdfTextMenu()?.fadeOut(false)
                getNoneSelectionMenu()?.setAnimatedVisibility(false)
            }
            else -> {

            }
        }
    }

    fun getVisibleTitleBar(): PopupNoteTitleBar? {
        // The title bar counts only while shown; a hidden or gone bar gives null.
        return popupNoteTitleBar?.takeIf { it.visibility == View.VISIBLE }
    }

    override fun reset() {
        gestureListener?.reset()
    }

    fun getViewTopOffset():Int
    {
        val rect = android.graphics.Rect()
        // With no view attached the rect stays empty and the offset is 0.
        view?.getGlobalVisibleRect(rect)
        return  rect.top
    }

    fun showPopupNoteContainer() {
        if (!isPopupNoteVisible()) {
            // The canvas is cleared before the popup note opens, and only if it was not already
            // visible.
            drawingSurface?.clearCanvas("showPopupNoteContainer")
            val tool = ConfigManager.toolSettings.getToolType()
            // Compact layouts always use the floating popup and save that as the tool mode, even
            // if split was chosen.
            if (tool == PopupDisplayMode.FLOATING || ViewMetrics.isCompactLayout()) {
                ConfigManager.setToolModeIndex(PopupDisplayMode.FLOATING.value)
                popupNoteContainer?.setVisibleWithAnimation(true)
            } else {
                toggleSplitPopup(tool.ordinal, true, true)
            }
        }
    }

    fun onToolbarUpdate() {
        dataSource?.refresh()
    }

    /**
     * With no gesture listener the fragment counts as ready.
     */
    override fun isReady(): Boolean {
        return gestureListener?.let {
            return it.isReady()
        } ?: return true
    }

    fun getToolbarHeight(): Int {
        var nReturn = 0.0f
        // The toolbar takes space only in FULL view mode; otherwise the height is 0.
        if (context != null && ConfigManager.getLaserMode() == ViewMode.FULL) {
            nReturn = resources.getDimension(R.dimen.writing_pentoolbar_height) //toolbar heigh
            docTabList?.let { docTabList ->
                if (docTabList.itemCount > 1 && !ConfigManager.viewerSettings.isDocTabBarHidden()) {
                    nReturn += resources.getDimension(R.dimen.writing_doctabbar_height)
                }
            }
        }

        return nReturn.toInt()
    }

    fun setWritingViewFullscreen(isFullscreen: Boolean) {
        // Fullscreen is switched only while all annotations are hidden; otherwise the call does
        // nothing.
        if(ConfigManager.isHideAllAnnotations()) {
            (activity as? WritingViewActivity)?.setFullscreenMode(isFullscreen)
            pdfView?.displayState?.isFullScreen = isFullscreen
        }
    }

    override fun drawBitmap(
        image: Bitmap?,
        pt: PointF?,
        pdfPage: Int,
        dropX: Float,
        dropY: Float,
        abort: Boolean
    ) {
        // A null image leaves the drag image unchanged; a null point sets the bitmap but does not
        // show or move it.
        image?.let {
            dragImage?.setImageBitmap(image)
            pt?.let {
                // The point is changed in place, from global screen coordinates to this fragment's
                // view coordinates.
                it.x -= getGlobalLeft()
                it.y -= getViewTopOffset()

                dragImage?.x = it.x
                dragImage?.y = it.y
                dragImage?.visibility = View.VISIBLE
                dragImage?.invalidate()
            }
        }
    }

    // How touches are matched to the floating toolbar, popup note,
    // page history and scroll handles; the three-finger drag of the popup note; the page number guide
    // text; removal of masking annotations; and the fragment lifecycle callbacks.
    var indexInDocument = -1

    /**
     * Returns the first element whose hit area contains the point, so the order of checks decides
     * which one wins where areas overlap. Scroll, ink, page history and gripper handles are tested
     * in raw view coordinates; null is returned when nothing matches.
     */
    override fun findHandlerAt(point: PointF): DrawingGestureSession? {
        if (scrollHandle?.hitTest(point) == true) return scrollHandle
        if (inkController?.hitTest(point) == true) return inkController
        if (pageHistoryHandle?.hitTest(point) == true) return pageHistoryHandle
        if (gripperHandle?.hitTest(point) == true) return gripperHandle
        // The floating toolbar is tested in shifted coordinates, so a copy is offset and the
        // caller's point stays unchanged for the checks after it.
        val localP = PointF(point.x, point.y)
        val toolbarHeight =
            if (toolbarLayout?.visibility == View.VISIBLE) toolbarLayout?.height?.toFloat() ?: 0f else 0f
        // In full view mode the toolbar height is added to the y offset; in other modes only the
        // left and top offsets apply. A hidden toolbar counts as zero height.
        if (ConfigManager.getViewMode() == ViewMode.FULL) localP.y += toolbarHeight
        localP.x += getGlobalLeft().toFloat()
        localP.y += getViewTopOffset().toFloat()

        if (floatingToolContainer?.hitTest(localP) == true && floatingToolContainer?.visibility == View.VISIBLE) {
            // The toolbar height used for the hit is handed to the container so its drag math uses
            // the same offset.
            floatingToolContainer?.setToolbarAreaHeight(toolbarHeight)
            return floatingToolContainer
        }

        // A hit on the popup note only claims the touch where the note is not movable at that
        // point; movable spots fall through to the scale lock checks.
        if (popupNoteContainer?.hitTest(point) == true) {
            if (!isMovableAt(point)) {
                return popupNoteContainer
            }
        }

        // The main view's scale lock is checked before the popup note view's, so it wins where
        // both overlap.
        val scaleLock = pdfView?.scaleLockLayout?.takeIf { it.hitTest(point) }
        if (scaleLock != null) return scaleLock

        val decorationHit =
            getPopupNotePdfView()?.scaleLockLayout?.takeIf { it.hitTest(point) }
        return decorationHit
    }

    var currentPage: Int = 0

    /** The down time of the touch that closed a text box editor in onTouchDown. */
    var editorClosingTouch = 0L

    override fun handleTouch(event: MotionEvent, flag: Boolean): Boolean =
        event.downTime != editorClosingTouch && (gestureListener?.handleTouch(event, flag) ?: false)

    override fun onDown(event: MotionEvent): Boolean =
        gestureListener?.onDown(event) ?: false

    override fun onShowPress(event: MotionEvent) {
        gestureListener?.onShowPress(event)
    }

    override fun onDoubleTap(event: MotionEvent): Boolean =
        gestureListener?.onDoubleTap(event) ?: false

    var dragStartPoint: PointF = PointF()

    /**
     * Resets the drag state on every new three-finger touch; currentPage is reused here as a move
     * counter.
     */
    override fun onThreeFingerBegin(y: Float, x1: Float, x2: Float): Boolean {
        dragStarted = false
        currentPage = 0
        dragStartPoint = PointF((x1 + x2) / 2, y)

        val popup = popupNoteContainer
        val loc = Rect()

        popup?.getGlobalVisibleRect(loc)
        loc.offset(0, 0)
        // Accepts the gesture only when the popup note is visible and both finger x positions at
        // height y lie inside its on-screen rectangle. The run block stores the note position and
        // the touch centroid as drag anchors, and is reached only when every earlier check passes.
        return popup != null
                && popup.visibility == View.VISIBLE
                && loc.contains(x1.toInt(), y.toInt())
                && loc.contains(x2.toInt(), y.toInt())
                && run {
            val originX = popup.x
            val originY = popup.y
            val touchCenter = PopupNoteContainerLayout.computeCentroid(y, x1, x2)
            popup.dragOrigin = PointF(originX, originY)
            popup.dragTouch = touchCenter
            true
        }
    }

    override fun onLayoutReady() {
        view?.post(FragmentStateRunnable(this, 1))
    }

    fun onDragEnd(fromIndex: Int, toIndex: Int, x: Float, y: Float, dropped: Boolean) {
        dragImage?.setImageBitmap(null)
        dragImage?.visibility = View.GONE
    }

    override fun onThreeFingerMove(y: Float, x1: Float, x2: Float) {
        // Movement must exceed 4 dp on both axes before a drag starts; at density 2.0 that is more
        // than 8 px in x and in y.
        val threshold = ViewMetrics.density * 4.0f
        val deltaX = Math.abs(dragStartPoint.x - (x1 + x2) / 2)
        val deltaY = Math.abs(dragStartPoint.y - y)
        // Once more than five move events have arrived, the drag starts even without enough
        // movement. dragStarted stays true until the next begin call.
        if ((deltaX > threshold && deltaY > threshold) || ++currentPage > 5) {
            dragStarted = true
        }
        if (!dragStarted) return
        if (isPopupNoteVisible()) {
            // Any stroke in progress is cancelled so the three-finger move does not also draw.
            drawingSurface?.cancelDrawing("onThreeFingerDraggingMoving")

            val popup = popupNoteContainer
            if (popup != null) {
                val currentTouch = PopupNoteContainerLayout.computeCentroid(y, x1, x2)
                val startPos = popup.dragOrigin
                if (startPos != null) {
                    val tp = popup.dragTouch
                    if (tp != null) {
                        // The new position is the stored note origin plus the centroid's movement
                        // since the drag began. For example, origin (100, 200) with the touch
                        // moved from (300, 300) to (320, 290) gives (120, 190). If either anchor
                        // is missing, the raw centroid is used as is.
                        val deltaX = currentTouch.x - tp.x
                        val deltaY = currentTouch.y - tp.y
                        currentTouch.x = startPos.x + deltaX
                        currentTouch.y = startPos.y + deltaY
                    }
                }
                // The offset is held fixed while the note is laid out again, so the move does not
                // also change its size.
                popup.popupNotePDFView?.setFixOffsetOnSizing(true)
                val sx = currentTouch.x
                val sy = currentTouch.y
                ConfigManager.recordScrollOffset(sx, sy)
                popup.relayout()
            }
        }
    }

    fun createViewConfig(): LayoutOptions {
        return LayoutOptions().apply {
            // Scrolling is turned off unless fit-width is set, and fit-width also turns on
            // two-page mode.
            scrollDisabled = !ConfigManager.viewerSettings.isFitWidth
            layoutMode = getPageLayoutMode()
            twoPage = ConfigManager.viewerSettings.isFitWidth
            horizontal = ConfigManager.viewerSettings.isHorizontal
            vertical = ConfigManager.viewerSettings.isVertical
            enabled = true
        }
    }

    fun runWhenReady(callback: ActionCallback?) {
        val writingActivity = activity as? WritingViewActivity
        // The caller's callback runs only after the toolbar state is refreshed, once the activity
        // reports it is ready. If the activity is not a WritingViewActivity, neither runs.
        writingActivity?.runWhenReady(object : ActionCallback {
            override fun onFinished() {
                refreshToolbarState()
                callback?.onFinished()
            }
        })
    }

    fun getNoneSelectionMenu(): PopupNoneSelectionMenuContainerLayout? {
        return popupMenuContainer?.getNoneSelMenuLayout()
    }

    override fun onFailure(code: Int, error: Throwable?) {
        // A failure drops any pending jump.
        if (pendingJump != null) {
            pendingJump = null
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        isAttached = true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        positionFloatingToolbar()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutId = R.layout.writing_fragment_main
        return inflater.inflate(layoutId, container, false).also {
            // Screen metrics are refreshed before the view is returned, so ViewMetrics.density is
            // current for later gesture thresholds.
            ViewMetrics.updateScreenMetrics(requireContext())
        }
    }

    override fun onDestroy() {
        // The activity's data holder is detached from this fragment before it is destroyed.
        getActivityDataHolder()?.listener = null
        super.onDestroy()
        requireContext()
    }

    override fun onDestroyView() {
        // Detach the UI task runner and drop its pending callbacks
        val taskRunner = TaskRegistry.uiTaskRunner
        // The runner's target is cleared and its queued callbacks are dropped before resources are
        // released, so no queued task runs against a torn-down view.
        taskRunner.targetRef = WeakReference(null)
        taskRunner.handler?.removeCallbacksAndMessages(null)
        taskRunner.handler = null
        releaseResources()
        super.onDestroyView()
        // FileHelper is marked not ready only after the view is destroyed.
        FileHelper.isReady = false
    }

    override fun onDetach() {
        super.onDetach()
        isAttached = false
    }

    override fun onResume() {
        super.onResume()
        Log.d("WritingUIstatus", "Fragment: OnResume")
        setupWritingView()
    }

    override fun onStop() {
        super.onStop()
        Log.d("WritingUIstatus", "Fragment: OnStop")
        requireContext()
    }

    fun showPageSliderGuide(from: Int, to: Int, total: Int) {
        val page = guideContainer?.pageSliderMovingGuideView
        if (page != null) {
            // A single page shows as "5"; a range shows as "5 - 7". The total shows as "/ 12".
            val text = if (from == to) from.toString() else String.format("%d - %d", from, to)
            val numView = page.pageNumView
            if (numView != null) {
                val currentText = numView.text
                // Text is set only when it changes, to avoid needless relayout while the slider
                // moves.
                if (currentText != text) {
                    numView.text = text
                }
            }
            val maxText = String.format("/ %d", total)
            val maxView = page.maxPageNumView
            if (maxView != null) {
                val currentText2 = maxView.text
                if (currentText2 != maxText) {
                    maxView.text = maxText
                }
            }
        }
        // The guide is shown even when its text views are missing.
        val guide = guideContainer?.pageSliderMovingGuideView
        if (guide != null) {
            guide.visibility = View.VISIBLE
        }
    }

    fun getPopupNotePdfView(): AnnotationPDFView? {
        return popupNoteContainer?.popupNotePDFView
    }

    /**
     * With isMasking set, only masking and annotation-masking objects are removed. Otherwise every
     * type except image, text box, masking and hyperlink is removed, plus images and text boxes
     * that exist in the page's image or text box stores.
     */
    fun clearMaskingAnnotations(isMasking: Boolean) {
        pdfView?.let {
            val pagesCount = it.pageCounts
            for (i in 0 until pagesCount) {
                val pageModel = it.getPageModel(i)
                pageModel?.let { model ->
                    val keysToRemove = mutableListOf<String>()
                    val annotations = model.store.queryObjects("getAllMaskingAnnotationKeys")
                    for (annotation in annotations) {
                        var isMatchingType = false
                        if (isMasking) {
                            isMatchingType = annotation.type == AnnotationType.masking.value ||
                                    annotation.type == AnnotationType.annotationMasking.value
                        } else {
                            isMatchingType = annotation.type != AnnotationType.imageFile.value &&
                                    annotation.type != AnnotationType.textbox.value
                                    && annotation.type != AnnotationType.masking.value
                                    && annotation.type != AnnotationType.annotationMasking.value
                                    && annotation.type != AnnotationType.hyperlink.value
                            if (annotation.type == AnnotationType.imageFile.value ||
                                annotation.type == AnnotationType.textbox.value
                            ) {
                                // One key can be added twice if it is found in both stores, and
                                // once more by the type match.
                                if (model.images.getObject(annotation.key) as CroppedImageObject? != null) {
                                    keysToRemove.add(annotation.key)
                                }
                                if (model.textBoxes.getObject(annotation.key) as TextBox? != null) {
                                    keysToRemove.add(annotation.key)
                                }
                            }
                        }
                        if (isMatchingType) {
                            keysToRemove.add(annotation.key)
                        }
                    }
                    // The query results in the store are cleared for every page, whether or not
                    // anything is removed.
                    model.store.clear()
                    if (keysToRemove.isNotEmpty()) {

                        // Removal goes through the undo stack, so one undo restores all removed
                        // objects on that page. Pages with nothing to remove are neither changed
                        // nor redrawn.
                        it.performUndoableAction(
                            RemoveObjectCommand(
                                keysToRemove,
                                it.getCurDocumentKey()!!,
                                model.pageKey
                            )
                        )
                        // Masking-only removal redraws just the masking layer; any other removal
                        // redraws the whole page.
                        it.refreshPageDrawing(
                            i,
                            if (isMasking) RefreshTarget.MASKING else RefreshTarget.ALL,
                            true,
                            true
                        )
                    }
                }
            }
        }
    }

    var popupMenuContainer: PopupMenuViewContainer? = null

    var previousPageButton: ImageButton? = null

    var nextPageButton: ImageButton? = null

    var docTabDragImage: ImageView? = null

    val dragHandleListener = FloatingToolDragListener()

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
        popupNoteContainer?.setPopupNoteContainerListener(PopupNoteFragmentListener())
        popupNoteContainer?.setPDFViewListener(PdfPinchListener())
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
        gripperHandle?.setTouchableGestureObject(GripperDragListener())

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
        penSimplyButton?.setOnClickListener(com.amplifyframework.devmenu.SimplePenClickListener(
            6
        ))
        // The simple pen button is selected for either the fountain or the ball-pen mode.
        penSimplyButton?.isSelected = PenManager.getCurrentToolMode() == ToolMode.toolMode_fountain || PenManager.getCurrentToolMode() == ToolMode.toolMode_ballPen

        val highlightSimplyButton = getView()?.findViewById<ImageButton>(R.id.id_toolbar_btn_highlight_simply)
        highlightSimplyButton?.setOnClickListener(com.amplifyframework.devmenu.SimpleHighlighterClickListener(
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
        toolMoreDoc?.setOnClickListener(r9.SimpleMoreClickListener(this, 8, toolMoreDoc!!))

        val toolMore = getView()?.findViewById<View>(R.id.id_moredoc_btn) as? Button
        // toolMore is a Button, not an ImageButton. If the cast fails, the as? gives null and the
        // listener is skipped.
        toolMore?.setOnClickListener(v1.FullMoreClickListener(this, 7, toolMore!!))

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
                        val isSupported = LowLatencySurfaceView.isSupported()
                        // The front-buffered renderer is attached only when supported. On other
                        // devices currentRenderer keeps a null frontBufferedRenderer, and drawing
                        // has to work without it.
                        if (isSupported) {
                            // The front-buffered renderer is built from both the surface and its
                            // renderer.
                            currentRenderer.frontBufferedRenderer = androidx.graphics.lowlatency.GLFrontBufferedRenderer(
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
            this.docTabDragImage?.setOnDragListener(DragDropListener())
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

    var bitmapState: Bitmap? = null

    fun getCanvasSize(): Size {
        // Falls back to the screen size while the gesture view is not yet attached.
        return if (gestureConnectorView != null) {
            Size(
                gestureConnectorView!!.width,
                gestureConnectorView!!.height
            )
        } else {
            ViewMetrics.screenSize
        }
    }

    fun undoAnnotation() {
        // Move the latest action from the undo stack to the redo stack
        val history = actionHistory
        val undoStack = history.undoStack
        // An empty undo stack gives no action and an annotation index of -1, but applyUndo is
        // still called for the current page.
        val undoAction: UndoAction?
        if (undoStack.isEmpty()) {
            undoAction = null
        } else {
            // The popped action is pushed onto the redo stack before the view is updated, so a
            // redo can restore it.
            undoAction = undoStack.pop()
            history.redoStack.push(undoAction)
        }
        val annoIndex = undoAction?.annotationIndex ?: -1

        // Get the page index for the action
        val pageIndex = actionHistory.getPageIndex()

        pdfView?.applyUndo(pageIndex, annoIndex, true)
    }

    override fun addPoint(
        point: PointF?,
        pageIndex: Int,
        zoomLevel: Float,
        scaleFactor: Float,
        drawOverlay: Boolean
    ) {
        // The point object is shifted in place into writing-view coordinates, so the caller's
        // PointF is changed too.
        val pointFFromNoteViewToWritingView = point?: return;
        // Without a drag image there is nothing to move, and the point is left untouched.
        if(dragImage==null){
            return
        }
        pointFFromNoteViewToWritingView.x -= getGlobalLeft().toFloat()
        pointFFromNoteViewToWritingView.y -= getViewTopOffset().toFloat()

        dragImage?.x = pointFFromNoteViewToWritingView.x
        dragImage?.y = pointFFromNoteViewToWritingView.y
        dragImage?.invalidate()
    }

    fun updatePopupMenus(hidden: Boolean) {
        val container = popupMenuContainer ?: return
        // The menus are only queried after the container has been inflated.
        if (!container.isInflated) {
            return
        }

        getPdfTextMenu()?.let { layout ->
            if (layout.visibility == View.VISIBLE) {
                layout.fadeOut(hidden)
            }
        }

        getObjectMenu()?.let { menu ->
            if (menu.visibility == View.VISIBLE) {
                menu.hideWithFade(hidden)
            }
        }

        getNoneSelectionMenu()?.let { menu ->
            if (menu.visibility == View.VISIBLE) {
                menu.setAnimatedVisibility(hidden)
            }
        }
    }

    override fun tapPointFor(touchEvent: MotionEvent?): TapPointData? {
        val recipientInfo = touchEvent?.let {
            val coordinates = PointF(it.x, it.y)
            findPdfViewAt(
                coordinates
            )
        }
        // A touch that falls outside every PDF view, or a null event, yields null instead of
        // viewport data.
        val targetPdfView = recipientInfo?.first ?: return null
        return TapPointData().apply {
            this.weight = targetPdfView.zoom
            position = PointF(
                targetPdfView.currentXOffset.toFloat(),
                targetPdfView.currentYOffset.toFloat()
            )
        }
    }

    fun requestLayoutRefresh() {
        view?.post(
            WritingFragmentTask(
                this,
                1,
            )
        )
    }

    fun onGestureTrajectory(gesture: GestureClassifier.GestureType, trajectory: PointBounds): Boolean {
        val pdfView = secondaryPdfView ?: return false
        val handled = pdfView.handleGestureTrajectory(trajectory)
        // The canvas is cleared only when the gesture was handled.
        if (handled) {
            drawingSurface?.clearCanvas("onGestureCornerBracket")
        }
        return handled
    }

    fun getObjectMenu(): PopupObjectMenuContainerLayout? =
        popupMenuContainer?.getObjectMenuLayout()

    /**
     * StrokeSampler found the pen resting at the end of a stroke: the pen view redraws, so the
     * stroke shows as the straight line the shape tool now builds from it.
     */
    override fun onStrokeDetected(dt: Float, pt: PointF) {
        penPdfView?.invalidate()
    }

    /** A later point of the held stroke moved the line's end: the pen view redraws it. */
    override fun onPointUpdate(pt: PointF) {
        penPdfView?.invalidate()
    }

    /** Reloads the sticker container's list, so a newly added sticker pack shows in it. */
    fun refreshStickerList() {
        (activity as? WritingViewActivity)?.stickerContainerLayout?.settingLayout?.refreshRecentStickers()
    }

    fun clearSelections() {
        // Only one selection is cleared: the main view's if it has one, otherwise the popup
        // note's.
        if (pdfView?.hasSelection() == true) {
            pdfView?.refreshView("unselection", false)
        } else if (popupNoteContainer?.popupNotePDFView?.hasSelection() == true) {
            popupNoteContainer?.popupNotePDFView?.refreshView("unselection", false)
        }
        showSelectionPopup()
    }

    override fun isMovableAt(point: PointF): Boolean {
        // An open audio item list makes every point movable, whether or not the player is visible.
        val audioPlayerControl = getAudioPlayerControl()
        if (audioPlayerControl?.isAudioItemListShowing() == true) {
            return true
        }
        val playerControl = getAudioPlayerControl() ?: return false
        if (playerControl.visibility != View.VISIBLE) {
            return false
        }
        val localRect = ViewMetrics.getRectInWritingView(playerControl.audioPlayController)
        // Otherwise only the player controller's rectangle, plus the settings list when it is
        // showing, counts as movable.
        return localRect.contains(point.x.toInt(), point.y.toInt()) || (
                playerControl.isAudioItemListShowing() &&
                        ViewMetrics.getRectInWritingView(playerControl.audioItemSettingList).contains(point.x.toInt(), point.y.toInt())
                )
    }

    override fun onTouchCancel(event: MotionEvent) {
        // Every release ends a drag or pinch and restores full toolbar opacity.
        dragPinchActive = false
        toolbarLayout?.alpha = 1.0f
        val pdfView = secondaryPdfView
        if (pdfView != null) {
            val AnnotationView = pdfView.getPageAnnotationView(pdfView.currentPageIndex)
            if (AnnotationView != null) {
                if (AnnotationView.lassoMode) {
                    // The lasso is reopened, its points are emptied, and it gets a fresh path with
                    // the current pen stroke scale, so the next lasso starts clean.
                    val selector = AnnotationView.lassoSelector.apply {
                        closed = false
                        points.clear()
                    }
                    val strokeWidth = PenManager.getPenStrokeScale()
                    selector.pathBuilder.path = Path()
                    selector.pathBuilder.strokeWidth = strokeWidth
                    AnnotationView.splitEraserOverdrawPaths.clear()
                    AnnotationView.invalidate()
                }
                pdfView.invalidate()
                AnnotationView.clearSurfaceCache()
            }
            // Resetting the page index to -1 marks that no page is being touched until the next
            // press.
            pdfView.currentPageIndex = -1
        }
    }

    fun getPdfTextMenu(): PopupPdfTextMenuContainerLayout? =
        popupMenuContainer?.getPdfTextMenuLayout()

    fun clearAnnotationCaches() {
        resetAnnotationCache(pdfView)
        resetAnnotationCache(getPopupNotePdfView())
    }

    fun onCancelRequested() {
        cancelCurrentAction()
    }

    fun onUriLinkClicked(uriLink: String) {
        openHyperlink(uriLink)
    }

    fun getActivityDataHolder(): PageAnnotationManager? {
            val activity = context as? WritingViewActivity

            return activity?.documentState
        }

    fun onPerformAction() {
        dataSource?.performAction()
    }

    override fun getDefaultScale(): Float {
        return 1.0f
    }

    fun hideAudioPlayerControl() {
        // The player control is looked up only after inflation, so hiding never inflates it.
        if (audioPlayerContainer?.isInflated == true) {
            getAudioPlayerControl()?.visibility = View.GONE
        }
    }

    fun syncPlaybackPosition(isPlaying: Boolean, scrollToPage: Boolean) {
        // Nothing is synced when no audio item is current.
        val key = AudioPlayer.currentKey ?: return
        val seekPosition = AudioPlayer.seekPosition
        // A pending seek position takes precedence over the live playback position.
        val position = seekPosition ?: AudioPlayer.position
        pdfView?.updatePlaybackPosition(key, position, isPlaying, scrollToPage)
        getPopupNotePdfView()?.updatePlaybackPosition(key, position, isPlaying, scrollToPage)
    }

    fun toggleAnnotationMode() {
        drawingSurface?.clearCanvas("changeLaserMode")
        pdfView?.refreshView("hideAllAnno", true)
        pdfView?.invalidate()
        getPopupNotePdfView()?.refreshView("hideAllAnno", true)
        getPopupNotePdfView()?.invalidate()

        // Hiding annotations switches to the laser tool. Showing them reselects the current tool,
        // and a second reselect follows when lasso mode is active.
        if (ConfigManager.isHideAllAnnotations()) {
            PenManager.selectLaserTool(true)
            Toast.makeText(context, R.string.msg_hide_annotation_mode, Toast.LENGTH_SHORT).show()
        } else {
            PenManager.reselectCurrentTool()
            if (PenManager.isLassoMode()) {
                PenManager.reselectCurrentTool()
            }
            Toast.makeText(context, R.string.msg_show_annotation_mode, Toast.LENGTH_SHORT).show()
        }

        floatingToolContainer?.updatePenToolWidth(true)
        refreshToolbarLayout(true)
        updateNavigationButtons()
    }

    fun positionFloatingToolbar() {

        val root: View? = floatingToolContainer
        val toolbarWidth = root?.width ?: 0
        val toolbarHeight = root?.height ?: 0
        val toolbarSize = Size(toolbarWidth, toolbarHeight)
        // Settings are loaded on demand, because the relative offset below is read from them.
        if (!ConfigManager.toolSettings.isLoaded()) {
            ConfigManager.toolSettings.load()
        }
        val maxLeft = ConfigManager.getNegativeMargin()
        // Calculate initial position from settings, screen bounds, and toolbar size
        val initialPos = PointF(
            ViewMetrics.screenSize.width * ConfigManager.toolSettings.getRelativeOffset().x,
            ViewMetrics.screenSize.height * ConfigManager.toolSettings.getRelativeOffset().y
        )

        // Calculate actual toolbar dimensions in pixels
        val toolbarDimensionPx = toolbarSize.width.coerceAtMost(toolbarSize.height).toFloat()
        // Only the smaller of the toolbar's width and height is used, so the box is treated as
        // square whatever its orientation. Example: a 60x400 toolbar with margin 8 gives 68 for
        // both extents.
        val actualToolbarWidth = toolbarDimensionPx + ConfigManager.getNegativeMargin()
        val actualToolbarHeight = toolbarDimensionPx + ConfigManager.getNegativeMargin()

        // Constrain to screen bounds
        val screenWidth = ViewMetrics.screenSize.width
        val screenHeight = ViewMetrics.screenSize.height
        val statusBarHeight = if (ConfigManager.viewerSettings.isStatusBarShown()) ViewMetrics.statusBarHeight else 0
        val bottomSystemChrome =
            if (ConfigManager.viewerSettings.isImmersive() || ConfigManager.viewerSettings.isFullScreen) 0 else ViewMetrics.navigationBarHeight

        val minTop = ViewMetrics.pentoolbarHeight.toFloat()
        val maxRight = screenWidth
        // The bottom limit adds the navigation bar height unless the viewer is immersive or full
        // screen, and subtracts the status bar height when the status bar is shown.
        val maxBottom = screenHeight + bottomSystemChrome - statusBarHeight

        when {
            // The right edge is checked first. The left clamp to maxLeft applies only when the
            // toolbar does not overflow the right side. If the toolbar is wider than the screen,
            // it is pushed right and can end up left of maxLeft.
            initialPos.x + actualToolbarWidth > maxRight -> {
                initialPos.x = maxRight - actualToolbarWidth
            }
            else -> {
                if (initialPos.x < maxLeft) {
                    initialPos.x = maxLeft
                }
            }
        }

        when {
            // Same rule vertically: the bottom overflow wins over the minTop clamp. Example:
            // screen height 2000, no bars, extent 68 and relative y 0.99 gives 1980, which is
            // pulled back to 1932.
            initialPos.y + actualToolbarHeight > maxBottom -> {
                initialPos.y = maxBottom - actualToolbarHeight
            }
            else -> {
                if (initialPos.y < minTop) {
                    initialPos.y = minTop
                }
            }
        }

        val initialLeft = initialPos.x
        val initialTop = initialPos.y

        // Store absolute pixel position
        floatingToolContainer?.x = initialLeft
        floatingToolContainer?.y = initialTop

        // Check folding state
        val foldState = ConfigManager.isStylusReady()
        floatingToolContainer?.let {
            // toggleRotation is called only when the folded state differs from isStylusReady.
            // Repeated calls therefore leave an already matching toolbar alone.
            if (it.folded != foldState) {
                it.toggleRotation(false)
            }
        }

        // Update pen tool width
        floatingToolContainer?.updatePenToolWidth(false)
    }

    override fun isHitAt(point: PointF): Boolean {
        val helper = gestureState
        // The first call only creates the helper at the press point and reports no long press.
        // Later calls in the same gesture then measure movement against that start point.
        if (helper == null) {
            gestureState = LongPressHelper(requireContext(), point)
            return false
        }
        val layout = popupNoteContainer ?: return false
        // Before the long press fires, only touches on the title bar count. Once it has fired, the
        // drag continues anywhere.
        if (!ViewMetrics.getRectInWritingView(layout.titleBar).contains(point.x.toInt(), point.y.toInt()) && !helper.isLongPressed) {
            return false
        }
        if (!helper.isLongPressed) {
            // Keep the long-press timer running only while the touch stays near the press point
            val startPoint = helper.startPoint
            val touchSlop = 18f
            // This is a square 18 px slop around the start point, not a circle, so a diagonal
            // drift of up to about 25 px still counts as staying put.
            val withinSlop = point.x >= startPoint.x - touchSlop && point.x <= startPoint.x + touchSlop &&
                    point.y >= startPoint.y - touchSlop && point.y <= startPoint.y + touchSlop
            val handler = helper.handler
            val longPressRunnable = helper.longPressRunnable
            if (withinSlop) {
                // The runnable is posted again on every move event inside the slop. Moving outside
                // cancels it and clears the long-press flag.
                handler.postDelayed(longPressRunnable, helper.longPressDelay)
            } else {
                handler.removeCallbacks(longPressRunnable)
                helper.isLongPressed = false
            }
        }
        if (helper.isLongPressed) {
            layout.titleBar?.setBtnVisible(false)
            dropHereBottomPopup?.show()
            val dragResult = Ref.BooleanRef()
            // The drag image starts at the popup note's position only when no bitmap is cached
            // yet.
            if (bitmapState == null) {
                docTabDragImage?.x = layout.x
                docTabDragImage?.y = layout.y
            }
            // The drag work is posted to the view so it runs after this touch event returns. While
            // the press is active it returns true to claim the gesture.
            view?.post(PopupLongPressTask(this, layout, helper, dragResult, point))
            return true
        }
        return false
    }

    fun hidePopupNoteContainer() {
        if (isPopupNoteVisible()) {
            drawingSurface?.clearCanvas("hidePopupNoteContainer")
            popupNoteContainer?.setVisibleWithAnimation(false)
        }
    }

    fun onPanelClosed() {
        (activity as? WritingViewActivity)?.updateLayout()
        // The toolbar is repositioned after the activity relayout, so the new screen bounds are
        // used.
        positionFloatingToolbar()
    }

    fun onPanelHidden() {
        (activity as? WritingViewActivity)?.updateLayout()
        positionFloatingToolbar()
    }

    fun requestFileDialog(message: String?, selectedKey: String?) {
        dataSource?.showDialog(message, selectedKey, true, object : ModalCallback {
            override fun onOpen() {}

            fun onCancelled() {
                (requireActivity() as? WritingViewActivity)?.onDialogDismissed()
            }

            override fun onResult(fileItemKey: String) {
                openFileItem(fileItemKey, null, null, true)
            }
        })
    }

    /** The touched view under the name the lift and drop code reads; the touch-down sets it as secondaryPdfView. */
    var activePdfView: AnnotationPDFView?
        get() = secondaryPdfView
        set(value) { secondaryPdfView = value }

    var touchCancelled = false

    inner class ItemStateCallback : ItemStateListener {
        override fun onItemAdded(id: String) {
            refreshItemState(false)
        }

        override fun onItemRemoved(id: String) {
            refreshItemState(false)
        }
    }

    inner class AnnotationChangeCallback : AnnotationPDFView.OnAnnotationChangeListener {
        override fun onAnnotationChanged() {
            refreshAnnotationState(false)
        }
    }

    /** Event Handlers  **/

    override fun onTouchUp(v: MotionEvent, nDownCount: Int) {
        val bFingerHena = ConfigManager.viewerSettings.getInputMode()
        val bStrokeActive = if (bFingerHena) {
            val bRet = StrokeSampler.isStrokeActive
            strokeSampler.reset()
            bRet
        } else false

        val ptInView = PointF(v.x, v.y)
        var toolType = this.getInputMode()

        if (dragPinchActive) { // drag-pinch gesture ended
            dragPinchActive = false
            toolType = DrawingToolType.NONE

            val sourcePdfView = activePdfView
            sourcePdfView?.let {
                if (!ConfigManager.isHideAllAnnotations() && it.currentTrajectory != null) {
                    val pageIndexInPDF = it.findPageIndexAt(ptInView)

                    val pageRect = it.getPageRect(pageIndexInPDF)
                    val pageRotation = it.getPageRotation(pageIndexInPDF)

                    val robotPenOffset = PageGeometry.toPagePoint(ptInView, pageRect, pageRotation)

                    it.currentTrajectory?.points?.add(robotPenOffset)
                    it.commitTrajectory()

                    it.pdfViewListener?.onPageChanged(it, false)
                }
                it.currentTrajectory = null
            }
        }

        toolbarLayout?.alpha = 1.0f  // restore normal alpha

        when (this.editMode) {
            ObjectEditMode.DRAG_OBJECT_SELECTION -> {
                this.editMode = ObjectEditMode.NONE
                if (draggingSurface?.canDrop == true) {
                    val (dropPdfView, pdfViewOffset) = findPdfViewAt(PointF(ptInView.x, ptInView.y))
                    if (dropPdfView != null && activePdfView != null) {
                        val dropX = ptInView.x - pdfViewOffset.x
                        val dropY = ptInView.y - pdfViewOffset.y
                        val targetPageIndex = dropPdfView.findPageIndexAt(PointF(dropX, dropY))
                        val targetPageRect = dropPdfView.getPageRect(targetPageIndex)
                        val sourcePdfView = activePdfView!!
                        val pageWidth = targetPageRect.width()

                        // Build the dragged object and its scrap source from the current selection
                        val dragItem: android.util.Pair<PageObject?, ScrapItem?>? = run buildDragItem@{
                            // Returns null (nothing to drop) when there is no selection, when a
                            // negative page index has no group primary to fall back on, or when
                            // the page has no key.
                            val selection = sourcePdfView.selectedAnnotation ?: return@buildDragItem null
                            var pageIndex = selection.pageIndex
                            // A negative page index means the selection spans objects; the group's
                            // primary selection supplies the page instead.
                            if (pageIndex < 0) {
                                val groupSelection = selection as? GroupSelection ?: return@buildDragItem null
                                val primarySelection = groupSelection.primarySelection ?: return@buildDragItem null
                                pageIndex = primarySelection.pageIndex
                            }
                            val pageKey = sourcePdfView.pdfDocumentItem?.getPageKey(pageIndex)
                                ?: return@buildDragItem null

                            // The scrap source is identified by document key then page key, joined
                            // with "/" after the scheme and host, e.g. ".../docKey/pageKey".
                            val keys = ArrayList<String?>()
                            keys.add(sourcePdfView.pdfDocumentItem!!.getDocumentKey())
                            keys.add(pageKey)
                            val sourceUri = String.format(
                                "%s://%s/%s",
                                "noteappRS",
                                "noteapp.example",
                                keys.joinToString("/")
                            )
                            val documentTitle = sourcePdfView.pdfDocumentItem?.documentInfo?.getTitle() ?: ""
                            val pageSize = sourcePdfView.getPageSize(pageIndex)
                            val currentSelection = sourcePdfView.selectedAnnotation
                            val textSelection = currentSelection as? TextSelection
                            val textBoxEditor = sourcePdfView.textBoxEditor

                            // Text selections are checked first, so a text selection never reaches
                            // the group or image branches below.
                            if (textSelection != null) {
                                val pageRect = sourcePdfView.getPageRect(pageIndex)
                                // Page text is loaded before line rectangles are requested, since
                                // the rectangles come from that page's text layout.
                                sourcePdfView.loadPageText(pageIndex)
                                val rotation = sourcePdfView.getPageRotation(pageIndex).toInt()
                                val lineRects = textSelection.getLineRects(
                                    pageSize,
                                    PageGeometry.toPageTransform(
                                        sourcePdfView.getPageRect(pageIndex),
                                        sourcePdfView.getPageRotation(pageIndex)
                                    ),
                                    rotation
                                )
                                val unitSize = UIConstants.unitSize
                                val selectionRect = textSelection.getBoundingRect(
                                    true, pageSize, SizeF(unitSize, unitSize), 0, 0f
                                )
                                val textBounds = RectF()
                                val lines = GeometryUtils.toLines(lineRects, false, 0f)
                                // textBounds stays empty unless there are no line rectangles; then
                                // the selection bounds, scaled by the page rect width, are used
                                // instead.
                                if (lineRects.isEmpty()) {
                                    val rect = GeometryUtils.scaleRect(textSelection.getBounds(), pageRect.width())
                                    if (textBounds.isEmpty) {
                                        textBounds.set(rect)
                                    } else {
                                        textBounds.union(rect)
                                    }
                                }
                                val scrapItem = ScrapItem(
                                    sourceUri,
                                    documentTitle,
                                    pageIndex,
                                    ScrapItem.ItemType.text,
                                    RectData(selectionRect),
                                    RectData(textBounds),
                                    lines,
                                    textSelection.getText()
                                )
                                val textObject = textBoxEditor.createTextObject(
                                    pageSize, pageWidth, sourcePdfView.zoom
                                )?.first as TextBoxObject?
                                return@buildDragItem android.util.Pair<PageObject?, ScrapItem?>(textObject, scrapItem)
                            }

                            // A group falls back to its first text selection when it has no
                            // primary; if neither exists, control continues to the image branch.
                            val groupSelection = currentSelection as? GroupSelection
                            if (groupSelection != null) {
                                val primarySelection = groupSelection.primarySelection
                                    ?: groupSelection.textSelections.firstOrNull() as TextSelection?
                                if (primarySelection != null) {
                                    val rotation = sourcePdfView.getPageRotation(pageIndex).toInt()
                                    val lineRect = primarySelection.getLineRects(
                                        pageSize,
                                        PageGeometry.toPageTransform(
                                            sourcePdfView.getPageRect(pageIndex),
                                            sourcePdfView.getPageRotation(pageIndex)
                                        ),
                                        rotation
                                    ).firstOrNull() as RectF? ?: RectF()
                                    val unitSize = UIConstants.unitSize
                                    val selectionRect = primarySelection.getBoundingRect(
                                        true, pageSize, SizeF(unitSize, unitSize), 0, 0f
                                    )
                                    // A single line through the middle of the text rectangle
                                    val lines = ArrayList<LineData>()
                                    val lineThickness = lineRect.height().toDouble()
                                    val centerY = lineRect.centerY()
                                    val linePoints = ArrayList<PointData>()
                                    linePoints.add(PointData(lineRect.left, centerY))
                                    linePoints.add(PointData(lineRect.right, centerY))
                                    lines.add(LineData(linePoints, lineThickness))
                                    val scrapItem = ScrapItem(
                                        sourceUri,
                                        documentTitle,
                                        pageIndex,
                                        ScrapItem.ItemType.text,
                                        RectData(selectionRect),
                                        RectData(lineRect),
                                        lines,
                                        primarySelection.getText()
                                    )
                                    val textObject = textBoxEditor.createTextObject(
                                        pageSize, pageWidth, sourcePdfView.zoom
                                    )?.first as TextBoxObject?
                                    return@buildDragItem android.util.Pair<PageObject?, ScrapItem?>(textObject, scrapItem)
                                }
                            }

                            // Reaching here means the selection is neither usable text nor a group
                            // with text; only an image selection that has a bitmap can be dragged.
                            val imageSelection = sourcePdfView.selectedAnnotation as? ImageSelection
                            if (imageSelection?.bitmap == null) {
                                return@buildDragItem null
                            }
                            val imageRect = imageSelection.getBounds()
                            var referenceWidth = pageSize.width
                            // A zero page width is replaced by 1 so the division below cannot
                            // yield infinity or NaN.
                            if (referenceWidth == 0f) {
                                referenceWidth = 1f
                            }
                            // All four edges are divided by the page width, so both x and y are in
                            // width units; e.g. on a 600-wide page, top 300 becomes 0.5.
                            val normalizedRect = RectF(
                                imageRect.left / referenceWidth,
                                imageRect.top / referenceWidth,
                                imageRect.right / referenceWidth,
                                imageRect.bottom / referenceWidth
                            )
                            val objectRect = UIConstants.defaultObjectRect(
                                PointF(normalizedRect.left, normalizedRect.top),
                                false,
                                ReferenceMode.ref
                            )
                            val scrapItem = ScrapItem(
                                sourceUri,
                                documentTitle,
                                pageIndex,
                                ScrapItem.ItemType.image,
                                RectData(objectRect),
                                RectData(normalizedRect),
                                null,
                                null
                            )
                            // The object size is the bitmap's pixel size over the target page
                            // width, so a 300-px-wide bitmap on a 600-wide page becomes 0.5 wide.
                            val objectWidth = imageSelection.bitmap!!.width / pageWidth
                            val objectHeight = imageSelection.bitmap!!.height / pageWidth
                            val imageBounds = RectF(0f, 0f, objectWidth, objectHeight)
                            val copyrightSource = sourcePdfView.pdfDocumentItem?.documentInfo?.getCopyrightSource()
                            val imageObject = ImageObject(imageBounds, copyrightSource)
                            imageObject.bitmap = imageSelection.bitmap!!
                            android.util.Pair<PageObject?, ScrapItem?>(imageObject, scrapItem)
                        }

                        if (dragItem != null) {
                            val first = dragItem.first
                            val second = dragItem.second
                            // When either half of the pair is null, nothing is dropped and only
                            // the dragging surface is cleared below.
                            if (second != null && first != null) {
                                // A scrap source is attached only when the drop lands on another
                                // document or another page; a drop on the same page passes null
                                // for it.
                                if (activePdfView?.curDocumentKey != dropPdfView.curDocumentKey ||
                                    second.getPageIndex() != targetPageIndex
                                ) {
                                    val copyrightSource =
                                        activePdfView?.pdfDocumentItem?.documentInfo?.getCopyrightSource()
                                    if (copyrightSource != null) {
                                        if (activePdfView?.curDocumentKey != dropPdfView.curDocumentKey) {
                                            val action = CopyrightAction.SCRAP_FOR_COPYRIGHT_SOURCE
                                            // A scrap must both be allowed for the source and not
                                            // be restricted by the content policy for its type;
                                            // other types are allowed.
                                            val isAllowed = if (CopyrightManager.isScrapAllowed(copyrightSource)) {
                                                when (second.type) {
                                                    ScrapItem.ItemType.text ->
                                                        activePdfView?.copyrightContentPolicy?.restrictText != true
                                                    ScrapItem.ItemType.image ->
                                                        activePdfView?.copyrightContentPolicy?.restrictImage != true
                                                    else -> true
                                                }
                                            } else {
                                                false
                                            }
                                            // A refused drop clears the drag surface and returns
                                            // without dropping anything.
                                            if (!isAllowed) {
                                                Toast.makeText(
                                                    context,
                                                    com.belvirix.flexcilnote.edu.R.string.copyright_msg_notallow_scrap_to_other,
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                                draggingSurface?.clear()
                                                return
                                            }
                                            val notice = CopyrightManager.getNotice(copyrightSource, action)
                                            when (notice) {
                                                // Any other notice value drops nothing, yet still
                                                // returns without clearing the dragging surface.
                                                CopyrightNotice.TOAST_ONCE, CopyrightNotice.TOAST, CopyrightNotice.NONE -> {
                                                    if (notice != CopyrightNotice.NONE) {
                                                        Toast.makeText(
                                                            context,
                                                            com.belvirix.flexcilnote.edu.R.string.caustion_msg_copyright_toast,
                                                            Toast.LENGTH_SHORT
                                                        ).show()
                                                    }
                                                    dropPdfView.dropObject(PointF(dropX, dropY), first, second)
                                                    dropPdfView.invalidate()
                                                    draggingSurface?.clear()
                                                }
                                                else -> {}
                                            }
                                            return
                                        }
                                    }
                                    dropPdfView.dropObject(PointF(dropX, dropY), first, second)
                                    dropPdfView.invalidate()
                                    draggingSurface?.clear()
                                    return
                                }
                                // Dropped on the same page of the same document
                                dropPdfView.dropObject(PointF(dropX, dropY), first, null)
                                dropPdfView.invalidate()
                            }
                        }
                    }
                }
                // Reached when the drop target was invalid or nothing could be built; the drag
                // preview is always cleared.
                draggingSurface?.clear()
                return
            }
            ObjectEditMode.MOVING_OBJECT -> activePdfView?.finishMove(editMode, ptInView)
            ObjectEditMode.LINE_START, ObjectEditMode.LINE_END,
            ObjectEditMode.RESIZING_LT, ObjectEditMode.RESIZING_RT, ObjectEditMode.RESIZING_LB, ObjectEditMode.RESIZING_RB,
            ObjectEditMode.RESIZING_L, ObjectEditMode.RESIZING_T, ObjectEditMode.RESIZING_R, ObjectEditMode.RESIZING_B -> {
                activePdfView?.let { pdfView ->
                    val pdfViewerAnnotation = pdfView.selectedAnnotation

                    // Locked or non-transforming selections skip finalisation but still reset the
                    // edit mode and selection below.
                    if (pdfViewerAnnotation != null && pdfViewerAnnotation.isTransforming() && pdfViewerAnnotation.isLocked().not()) {
                        pdfView.selectedAnnotation?.dragState = ObjectEditMode.NONE.ordinal

                        // Snap guides are shared state, so they are cleared here or they would
                        // persist into the next drag.
                        SnapGuide.horizontalGuide = null
                        SnapGuide.horizontalOffset = 0f
                        SnapGuide.verticalGuide = null
                        SnapGuide.verticalOffset = 0f

                        when (pdfViewerAnnotation) {
                            is ObjectSelection -> {
                                val annotation = pdfViewerAnnotation.target
                                if (annotation is TextBoxObject) {
                                    var pageIndex: Int? = null
                                    var textBound: RectF? = null

                                    if (pdfViewerAnnotation is ObjectSelection) {
                                        pageIndex = pdfViewerAnnotation.pageIndex
                                        val scale = pdfView.getScale(pdfViewerAnnotation.pageIndex)
                                        val bounds = pdfViewerAnnotation.getBounds()

                                        // Bounds are scaled by the page scale; right and bottom
                                        // are width and height added to the scaled origin.
                                        val left = bounds.left * scale
                                        val top = bounds.top * scale
                                        val right = bounds.width() * scale + left
                                        val bottom = bounds.height() * scale + top
                                        textBound = RectF(left, top, right, bottom)
                                    }

                                    // A multi-object selection overrides the page and bounds
                                    // derived above, using the page width as the scale.
                                    val groupSelection = pdfView.selectedAnnotation as? MultiObjectSelection
                                    if (groupSelection != null) {
                                        pageIndex = groupSelection.pageIndex
                                        val textRect = annotation.getRect()
                                        val scale = pdfView.getPageSizeInfo(pageIndex).width.toFloat()
                                        val rect = textRect.toRectF()

                                        val left = rect.left * scale
                                        val top = rect.top * scale
                                        val right = rect.width() * scale + left
                                        val bottom = rect.height() * scale + top
                                        textBound = RectF(left, top, right, bottom)
                                    }

                                    if (pageIndex != null && textBound != null) {
                                        val pageSizeInfo = pdfView.getPageSizeInfo(pageIndex)
                                        val pdfPageSize = pdfView.getPageSize(pageIndex)

                                        val hozMargin =
                                            (pageSizeInfo.width * UIConstants.textBoxPaddingRatio).toInt()
                                        val verMargin =
                                            UIConstants.textBoxPaddingVertical.toInt()
                                        // One pixel is added to the width, likely so rounding down
                                        // with toInt does not make the popup narrower than the
                                        // text box.
                                        val width = textBound.width().toInt() + 1

                                        val pdfViewerPopup = pdfView.textBoxPopup
                                        pdfViewerPopup.setWidth(width)
                                        pdfViewerPopup.setPadding(
                                            hozMargin,
                                            verMargin,
                                            hozMargin,
                                            verMargin
                                        )
                                        pdfViewerPopup.layoutParams =
                                            FrameLayout.LayoutParams(
                                                width,
                                                FrameLayout.LayoutParams.WRAP_CONTENT
                                            )
                                        pdfView.textBoxPopup.bind(
                                            pdfView.curDocumentKey,
                                            pageIndex,
                                            annotation,
                                            pdfPageSize.width,
                                            pageSizeInfo.width
                                        )

                                        // The popup stays invisible until the posted layout pass
                                        // places it, which avoids a flash at a stale position.
                                        pdfViewerPopup.visibility = View.INVISIBLE
                                        pdfViewerPopup.requestLayout()

                                        // Posting runs the layout after requestLayout has been
                                        // measured.
                                        pdfView.post {
                                            pdfView.layoutTextBoxPopup(annotation)
                                        }
                                    }
                                } else if (annotation is ImageObject) {
                                    annotation.isResizing = false

                                    pdfView.pdfDocumentItem?.let { pdfDocumentItem ->
                                        val pdfPage =
                                            pdfDocumentItem.getPageKey(pdfViewerAnnotation.pageIndex)
                                        if (pdfPage != null) {
                                            val imageAnnotation =
                                                pdfViewerAnnotation.target as? ImageObject
                                            val transformAnnotation =
                                                pdfViewerAnnotation.startState as? ImageTransformState

                                            if (imageAnnotation != null && transformAnnotation != null) {
                                                val transformItem = ImageTransformUndoItem(
                                                    pdfView.curDocumentKey!!,
                                                    pdfPage,
                                                    transformAnnotation.objectId,
                                                    transformAnnotation.startFrame,
                                                    imageAnnotation.getFrame(),
                                                    transformAnnotation.startContentRect,
                                                    imageAnnotation.getContentRect(),
                                                    transformAnnotation.startRotation,
                                                    imageAnnotation.getRotation()
                                                )
                                                pdfView.addUndoItem(transformItem)
                                                // The resized or cropped image is saved, as a finished group resize saves its objects.
                                                pdfView.getPageModel(pdfViewerAnnotation.pageIndex)
                                                    ?.saveObjects(setOf(pdfViewerAnnotation.annotationData.type), true, false)
                                                // The page and its thumbnail are drawn again, as other object changes do.
                                                pdfView.refreshPageDrawing(pdfViewerAnnotation.pageIndex, DrawingLayer.ALL, true, true)
                                            }
                                        }
                                    }
                                }
                            }

                            is MultiObjectSelection -> {
                                pdfView.pdfDocumentItem?.let { pdfDocumentItem ->
                                    val pdfPageIndex =
                                        pdfDocumentItem.getPageKey(pdfViewerAnnotation.pageIndex)
                                    if (pdfPageIndex != null) {
                                        val currentState = pdfViewerAnnotation.getCurrentState()
                                        val initialState = pdfViewerAnnotation.initialState
                                        // Without an initial state there is nothing to undo back
                                        // to, so no undo item is recorded.
                                        if (initialState != null) {
                                            val movingItem =
                                                GroupTransformUndoItem(
                                                    pdfView.curDocumentKey!!,
                                                    pdfPageIndex,
                                                    currentState,
                                                    initialState
                                                )
                                            pdfView.addUndoItem(movingItem)
                                            // The resized objects are saved, as a finished move saves them (onDragFinished).
                                            pdfView.getPageModel(pdfViewerAnnotation.pageIndex)
                                                ?.saveObjects(pdfViewerAnnotation.getObjects().map { it.type }.toSet(), true, false)

                                            // reset annotation state
                                            for (obj in pdfViewerAnnotation.getObjects()) {
                                                pdfViewerAnnotation.applyTransform()
                                                pdfViewerAnnotation.appliedTransform =
                                                    pdfViewerAnnotation.transform
                                            }
                                        }
                                    }
                                }
                            }
                            else -> {}
                        }
                    }
                }
                editMode = ObjectEditMode.NONE

                // A finger stroke still in progress keeps the selection and resets only the
                // editing state.
                if (!bStrokeActive)
                    resetSelection()
                else
                    this.resetEditing()
                return
            }
            ObjectEditMode.SIDES_CONTROL, ObjectEditMode.LINE_CONTROL -> {
                activePdfView?.let { pdfView ->
                    val pdfViewerAnnotation = pdfView.selectedAnnotation

                    if (pdfViewerAnnotation != null && pdfViewerAnnotation.isTransforming() && pdfViewerAnnotation.isLocked().not()) {
                        pdfView.selectedAnnotation?.dragState = ObjectEditMode.NONE.ordinal

                        val groupSelection = pdfView.selectedAnnotation as? MultiObjectSelection
                        if (groupSelection != null) {
                            pdfView.pdfDocumentItem?.let { pdfDocumentItem ->
                                val pdfPageIndex = pdfDocumentItem.getPageKey(groupSelection.pageIndex)
                                if (pdfPageIndex != null) {
                                    val currentState = groupSelection.getCurrentState()
                                    val initialState = groupSelection.initialState
                                    if (initialState != null) {
                                        pdfView.addUndoItem(
                                            GroupTransformUndoItem(
                                                pdfView.curDocumentKey!!,
                                                pdfPageIndex,
                                                currentState,
                                                initialState
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                editMode = ObjectEditMode.NONE

                if (!bStrokeActive)
                    resetSelection()
                else
                    this.resetEditing()
                return
            }
            ObjectEditMode.ROTATE_OBJECT -> run rotate@{
                // onTouch finished
                val pdfViewerView = activePdfView ?: return@rotate
                val selectedAnno = pdfViewerView.selectedAnnotation ?: return@rotate
                val pageIndexInPdf = selectedAnno.pageIndex

                when (selectedAnno) {
                    is ObjectSelection -> {
                        val pdfPge = pdfViewerView.pdfDocumentItem?.getPageKey(pageIndexInPdf) ?: return@rotate
                        val currentAnnot = selectedAnno.target
                        val objectType = currentAnnot.getObjectType()
                        val transformableItem: UndoItem
                        if (objectType == ObjectType.imageFile.value) {
                            val imageAnnotation = currentAnnot as? ImageObject ?: return@rotate
                            val transformAnnotation = selectedAnno.startState as? ImageTransformState ?: return@rotate
                            selectedAnno.angle = imageAnnotation.getRotation().toFloat()
                            transformableItem = ImageTransformUndoItem(
                                pdfViewerView.curDocumentKey!!,
                                pdfPge,
                                transformAnnotation.objectId,
                                transformAnnotation.startFrame,
                                imageAnnotation.getFrame(),
                                transformAnnotation.startContentRect,
                                imageAnnotation.getContentRect(),
                                transformAnnotation.startRotation,
                                imageAnnotation.getRotation()
                            )
                        } else {
                            // Only image and text box rotations are recorded; a text box being
                            // edited (textEditCount above zero) is left unrecorded.
                            if (objectType != ObjectType.textbox.value || pdfViewerView.textEditCount > 0) {
                                return@rotate
                            }
                            val tt = currentAnnot as? TextBoxObject ?: return@rotate
                            selectedAnno.angle = tt.getRotation().toFloat()
                            val textboxAnnotation = selectedAnno.startState as? TextBoxTransformState ?: return@rotate
                            transformableItem = TextBoxTransformUndoItem(
                                pdfViewerView.curDocumentKey!!,
                                pdfPge,
                                textboxAnnotation.objectId,
                                textboxAnnotation.startRect,
                                tt.getRect(),
                                textboxAnnotation.startRuns,
                                tt.getTextRuns(),
                                textboxAnnotation.startText,
                                tt.getText(),
                                textboxAnnotation.startRotation,
                                tt.getRotation()
                            )
                        }
                        pdfViewerView.addUndoItem(transformableItem)
                    }
                    is MultiObjectSelection -> {
                        val pdfPage = pdfViewerView.getPageRect(pageIndexInPdf)
                        val width = pdfPage.width()
                        // The box is in page-width units: scaled by the page width, as the bounds below divide it.
                        val referCoord = width
                        // update transforms in all objects of the current group
                        for (annot in selectedAnno.getObjects()) {
                            // Strokes rotate when unlocked or when they allow rotation; highlights
                            // and shapes check only their own permission flags.
                            if (annot is StrokeObject && (!annot.isLocked() || annot.allowsRotation())) {
                                val points = annot.getPoints()
                                val matrix = selectedAnno.getRotation()
                                val boundRect: RectF = selectedAnno.getTransformedBounds(referCoord)
                                // The transformed bounds are divided by the page rect width,
                                // giving page-width units; e.g. left 150 on a 600-wide page
                                // becomes 0.25.
                                val relative = 1 / width
                                val left = boundRect.left * relative
                                val top = boundRect.top * relative
                                annot.applyRotation(
                                    points,
                                    matrix,
                                    RectF(left, top, boundRect.width() * relative + left, boundRect.height() * relative + top)
                                )
                            }
                            if (annot is HighlightObject) {
                                if (annot.allowsRotation()) {
                                    val matrix = selectedAnno.getRotation()
                                    val boundRect: RectF = selectedAnno.getTransformedBounds(referCoord)
                                    val relative = 1 / width
                                    val left = boundRect.left * relative
                                    val top = boundRect.top * relative
                                    annot.applyRotation(
                                        matrix,
                                        RectF(left, top, boundRect.width() * relative + left, boundRect.height() * relative + top)
                                    )
                                }
                            }
                            if (annot is DrawingShape) {
                                if (annot.isRotatable() || annot.isLine()) {
                                    val matrix = selectedAnno.getRotation()
                                    val boundRect: RectF = selectedAnno.getTransformedBounds(referCoord)
                                    val relative = 1 / width
                                    val left = boundRect.left * relative
                                    val top = boundRect.top * relative
                                    annot.applyRotation(
                                        matrix,
                                        RectF(left, top, boundRect.width() * relative + left, boundRect.height() * relative + top)
                                    )
                                }
                            }
                        }

                        // update references
                        selectedAnno.dragState = ObjectEditMode.NONE.ordinal
                        // startAngle is set to the final angle so the next rotation starts from
                        // where this one ended.
                        selectedAnno.startAngle = selectedAnno.angle
                        // The page's ink is drawn again with the turned objects, as a move's lift does.
                        pdfViewerView.invalidatePages(true)

                        // Add undo item after finishing rotation
                        pdfViewerView.pdfDocumentItem?.let { pdfDocItem ->
                            val pdfPageIndex =
                                pdfDocItem.getPageKey(selectedAnno.pageIndex) ?: return@rotate
                            val currentState = selectedAnno.getCurrentState()
                            val initialState = selectedAnno.initialState ?: return@rotate
                            val transItem =
                                GroupTransformUndoItem(
                                    pdfViewerView.curDocumentKey!!,
                                    pdfPageIndex,
                                    currentState,
                                    initialState
                                )
                            pdfViewerView.addUndoItem(transItem)
                            // The turned objects are saved, as a finished resize saves them, and
                            // the next gesture measures from here.
                            pdfViewerView.getPageModel(pageIndexInPdf)
                                ?.saveObjects(selectedAnno.getObjects().map { it.type }.toSet(), true, false)
                            selectedAnno.applyTransform()
                        }
                    }
                    else -> {}
                }
            }
            else -> {
                // all other possibilities
                this.editMode = ObjectEditMode.NONE
                // A pending tool action takes this touch-up as its trigger, and the touch goes no
                // further.
                if (ToolState.isPendingAction()) {
                    ToolState.clearPendingAction()
                    return
                }
                // Despite the name, a stylus event or a four-finger count lets the touch-up be
                // handled; any other touch is ignored.
                var isPalmRejection = isStylusEvent(v)
                if (isPalmRejection == false) {
                    isPalmRejection = (nDownCount == 4)
                }

                if (isPalmRejection) {
                    when (toolType) {
                        DrawingToolType.HENA -> { // Finalize drawing using Hena
                            drawingSurface?.endStroke(v.pressure, ptInView)

                            if (!ToolState.isGestureDisabled()) {
                                // The lift point is added so the trajectory includes the final
                                // position before it is recognised.
                                drawingHelper.trajectory?.points?.add(ptInView)

                                val groupedTouchData = drawingHelper.trajectory
                                if (groupedTouchData != null) {
                                    if (groupedTouchData.points.size > 0) {
                                        val listener = drawingHelper.listener
                                        // The default screen size is used when there is no
                                        // listener, so recognition still has a scale.
                                        val windowSize = listener?.getScreenSize() ?: UIConstants.defaultScreenSize
                                        val viewWidth = windowSize.width.toFloat()
                                        val viewHeight = windowSize.height.toFloat()
                                        val shapeGesture = GestureClassifier.classify(groupedTouchData, SizeF(viewWidth, viewHeight), true)
                                        Log.d("gesture", String.format("Gesture decision: %s", shapeGesture.value))

                                        // ZigZag and Rectangle bypass selection and shape
                                        // handling; other gestures try selection, then shape, then
                                        // bracket callbacks.
                                        if (shapeGesture == GestureClassifier.GestureType.ZigZag) {
                                            listener?.onZigZag(shapeGesture, groupedTouchData)
                                        } else if (shapeGesture != GestureClassifier.GestureType.Rectangle) {
                                            if (listener?.tryHandleAsSelection(groupedTouchData) != true &&
                                                listener?.tryHandleAsShape(groupedTouchData) != true) {
                                                if (shapeGesture == GestureClassifier.GestureType.LeftUpperCornerBracket ||
                                                    shapeGesture == GestureClassifier.GestureType.LeftLowerCornerBracket ||
                                                    shapeGesture == GestureClassifier.GestureType.RightUpperCornerBracket ||
                                                    shapeGesture == GestureClassifier.GestureType.RightLowerCornerBracket
                                                ) {
                                                    listener?.onCornerBracket(shapeGesture, groupedTouchData)
                                                } else if (shapeGesture == GestureClassifier.GestureType.Bracket ||
                                                    shapeGesture == GestureClassifier.GestureType.ClosedCurve
                                                ) {
                                                    val used = drawingHelper.trajectory!!

                                                    when (shapeGesture) {
                                                        GestureClassifier.GestureType.Bracket -> listener?.onBracket(shapeGesture, used)
                                                        GestureClassifier.GestureType.ClosedCurve -> listener?.onClosedCurve(shapeGesture, used)
                                                        else -> {}
                                                    }
                                                }
                                            }
                                        } else {
                                            listener?.onRectangle(shapeGesture, groupedTouchData)
                                        }
                                    }
                                    // start collecting a new trajectory
                                    drawingHelper.trajectory = PointBounds()
                                }
                            }
                        }
                        DrawingToolType.PEN -> {
                            val newOffset: PointF
                            if (PenManager.getCurrentToolMode() == ToolMode.toolMode_masking) {
                                // Points are moved back by the pen offset so the lift lands in the
                                // same coordinates the pen view received earlier.
                                ptInView.offset(-1 * this.penOffset.x, -1 * this.penOffset.y)

                                this.penPdfView?.onPenUp(v.pressure, ptInView)

                                this.penPdfView = null
                                newOffset = PointF(0f, 0f)
                            } else {
                                ptInView.offset(-1 * this.penOffset.x, -1 * this.penOffset.y)

                                this.penPdfView?.onPenUp(v.pressure, ptInView)

                                this.penPdfView = null
                                newOffset = PointF(0f, 0f)
                            }
                            // The pen view and offset are cleared so the next stroke starts fresh.
                            this.penOffset = newOffset
                        }
                        else -> {
                            // do nothing
                        }
                    }
                }
                this.consumeNextTouch = false
                return
            }
        }
        // Only MOVING_OBJECT and ROTATE_OBJECT reach this point; every other branch returns
        // earlier.
        this.editMode = ObjectEditMode.NONE
        resetSelection()
    }

    /**
     * Updates the toolbar's more button, its icon and the bottom bar to match the current tool
     * mode. When performLayout is true, the floating toolbar is laid out again afterwards.
     */
    fun updateToolbarMoreButton(performLayout: Boolean) {
        var moreBtnMode: MoreButtonMode
        moreBtnMode = MoreButtonMode.NONE
        // The bar starts hidden and the mode starts NONE, so a tool mode that is
        // on the toolbar (not one of the hidden tools) ends up with no bar and no more button.
        this.bottomBarLayout?.visibility = View.GONE
        // A branch changes the mode or icon only when the matching PenManager check also holds;
        // otherwise the mode stays VISIBLE.
        if (ConfigManager.toolModeSettings.getVisibleToolModes().contains(PenManager.getCurrentToolMode().value)) {
            moreBtnMode = MoreButtonMode.VISIBLE
            this.bottomBarLayout?.visibility = View.VISIBLE
            when (PenManager.getCurrentToolMode().value) {
                ToolMode.toolMode_eraser.value -> {
                    if (PenManager.isEraserMode()) {
                        this.actionButton?.setImageResource(R.drawable.ic_toolbar_more_eraser)
                        moreBtnMode = MoreButtonMode.GONE
                        this.redDotLayout?.bindRedDot("reddot_pentoolbar_erase")
                    }
                }
                ToolMode.toolMode_shape.value -> {
                    if (PenManager.isShapeMode()) {
                        moreBtnMode = MoreButtonMode.GONE
                        DrawingResources.updateShapeIcon(this.actionButton, true, true)
                    }
                }
                ToolMode.toolMode_addTextbox.value -> {
                    if (PenManager.isTextBoxMode()) {
                        moreBtnMode = MoreButtonMode.GONE
                        this.bottomBarLayout?.visibility = View.VISIBLE
                        this.actionButton?.setImageResource(R.drawable.ic_toolbar_more_textbox)
                        this.redDotLayout?.reset()
                    }
                }
                ToolMode.toolMode_addImage.value -> {
                    if (PenManager.isAddImageMode()) {
                        moreBtnMode = MoreButtonMode.GONE
                        this.bottomBarLayout?.visibility = View.VISIBLE
                        this.actionButton?.setImageResource(R.drawable.ic_toolbar_more_addimage)
                        this.redDotLayout?.reset()
                    }
                }
                ToolMode.toolMode_laso.value -> {
                    if (PenManager.isLasoMode()) {
                        moreBtnMode = MoreButtonMode.GONE
                        this.bottomBarLayout?.visibility = View.VISIBLE
                        this.actionButton?.setImageResource(R.drawable.ic_toolbar_more_lasso)
                    }
                }
                ToolMode.toolMode_laser.value -> {
                    if (PenManager.isLaserMode()) {
                        if (ConfigManager.documentSettings.isLaserLineEnabled()) {
                            this.actionButton?.setImageResource(R.drawable.ic_toolbar_more_laserpoint_line)
                        } else {
                            this.actionButton?.setImageResource(R.drawable.ic_toolbar_more_laserpoint_dot)
                        }
                        moreBtnMode = MoreButtonMode.GONE
                        this.redDotLayout?.reset()
                    }
                }
                ToolMode.toolMode_sticker.value -> {
                    if (PenManager.isStickerMode()) {
                        this.bottomBarLayout?.visibility = View.VISIBLE
                        this.actionButton?.setImageResource(R.drawable.ic_toolbar_more_sticker)
                        this.redDotLayout?.reset()
                    }
                }
                ToolMode.toolMode_addStickynote.value -> {
                    if (PenManager.isStickyNoteMode()) {
                        this.actionButton?.setImageResource(R.drawable.ic_toolbar_more_stickynote)
                        moreBtnMode = MoreButtonMode.GONE
                        this.redDotLayout?.reset()
                    }
                }
            }
        }
        // Only the GONE outcome keeps the bar visible; for NONE or VISIBLE this overrides the
        // visibility set inside the branches, including the sticker branch, which leaves the mode
        // VISIBLE.
        this.bottomBarLayout?.visibility = if (moreBtnMode == MoreButtonMode.GONE) View.VISIBLE else View.GONE
        this.toolButtonList?.setMoreBtnVisible(moreBtnMode)
        if (performLayout) {
            layoutFloatingToolbar(false)
        }
    }

    override fun onSelectionReset() {
        // Clears what is drawn on the surface and shows the toolbar again after the selection
        // ends.
        this.drawingSurfaceView?.clearCanvas("onInplaceEditingFocus")
        this.dataSource?.setToolbarVisible(true)
    }

    override fun onPressEnd() {
        // Dropping the gesture state means the next press begins from a fresh state.
        this.gestureState = null
    }

    fun postRefresh(delay: Int) {
        // The delay argument is not used; the runnable is posted to run as soon as possible.
        // Nothing is posted while the fragment has no view.
        view?.post(WritingTaskRunnable(this, 3))
    }

    fun updateDropHereActivation() {
        val guideRectTop = dropHereBottomPopup?.getGuideDisplayRect()
        val guideRectRight = dropHereRightPopup?.getGuideDisplayRect()
        val guideRectLeft = dropHereLeftPopup?.getGuideDisplayRect()
        val fragmentRect = Rect()
        this.docTabDragImage?.getGlobalVisibleRect(fragmentRect)
        // The drag image's rect is trimmed by 70 px on one side for each side test, so a drop
        // guide must overlap the image by more than that margin to activate.
        val leftRect = Rect(fragmentRect.left, fragmentRect.top, fragmentRect.right - 70, fragmentRect.bottom)
        val rightRect = Rect(fragmentRect.left + 70, fragmentRect.top, fragmentRect.right, fragmentRect.bottom)
        // The checks run in order bottom, right, left, and the first match returns, so only one
        // guide is activated. Rect.intersect also shrinks the guide rect it is called on, but that
        // rect is a local value.
        if (guideRectTop != null && guideRectTop.contains(fragmentRect.centerX(), fragmentRect.centerY())) {
            dropHereBottomPopup?.setActivateUI(true)
            return
        }
        if (guideRectRight != null && guideRectRight.intersect(leftRect)) {
            dropHereRightPopup?.setActivateUI(true)
            return
        }
        // When no guide matches, all three are turned off together; when the left guide matches,
        // the others are left in whatever state they already had.
        if (guideRectLeft == null || !guideRectLeft.intersect(rightRect)) {
            dropHereBottomPopup?.setActivateUI(false)
            dropHereRightPopup?.setActivateUI(false)
            dropHereLeftPopup?.setActivateUI(false)
            return
        }
        dropHereLeftPopup?.setActivateUI(true)
    }

    fun updateAnnotationView(annoState: Int?) {
        val viewConfig = createViewConfig()
        // Passes the margins, spacing and page size from a newly built config, so the layout
        // always follows the current settings.
        this.pdfView?.applyLayoutOptions(viewConfig.marginStart, viewConfig.marginEnd, viewConfig.spacing, viewConfig.pageHeight, viewConfig.pageWidth, annoState)
    }

    fun isPopupNoteHidden(): Boolean {
        val popupLayout = this.popupNoteContainer
        // A missing container counts as hidden, as does any visibility other than 0
        // (View.VISIBLE).
        return popupLayout == null || popupLayout.visibility != View.VISIBLE
    }

    /**
     * Returns the view under the point and that view's origin. A point inside the popup note rect
     * maps to the popup's PDF view, and any other point maps to the main pdfView.
     */
    fun getPdfViewAndOffset(point: PointF): Pair<AnnotationPDFView?, PointF> {
        this.popupNoteContainer?.getPopupNoteViewRect()?.let { popupRect ->
            if (popupRect.contains(point.x, point.y)) {
                val pdf = getPopupNotePdfView()
                return Pair(pdf, PointF(popupRect.left, popupRect.top))
            }
        }
        // With no pdfView, the offset falls back to (0, 0).
        return Pair(this.pdfView, PointF(this.pdfView?.x ?: 0f, this.pdfView?.y ?: 0f))
    }

    // endregion

    fun onGestureBracket(gesture: GestureClassifier.GestureType, trajectory: PointBounds): Boolean {
        // Bracket gestures are resolved only against the secondary PDF view; without one the
        // gesture is not consumed and false is returned.
        val pdfView = secondaryPdfView ?: return false

        // Becomes true only when a commit leaves the view with a selection, which is also what
        // clears the drawn stroke at the end.
        var selected = false

        val bracketRect = pdfView.convertToPageCoordinates(trajectory)
        if (bracketRect != null) {
            val pageIndex = bracketRect.first as Int
            val pointBounds = bracketRect.second as PointBounds
            val pageHolder = pdfView.getPageHolder(pageIndex)
            if (pageHolder != null) {
                val root = pageHolder.root

                val grid = GestureClassifier.buildGrid(pointBounds.points)
                // A stray cell in the stroke grid means the shape is not a clean bracket, so no
                // side is assigned and no text is selected.
                val side = if (GestureClassifier.hasStrayCell(grid.gridData)) {
                    GestureClassifier.SideHint.none
                } else {
                    GestureClassifier.classifySide(grid.gridScore)
                }

                var tempSelection: SelectionState? = null
                if (side == GestureClassifier.SideHint.none) {
                    Log.d("Gesture", "bracket Direction none")
                } else {
                    val brushSize = CryptoHelper.initialSpacing
                    // A perfectly vertical stroke would give zero width, so the width falls back
                    // to the x position plus one; otherwise it is the signed horizontal span,
                    // which the swaps below may flip.
                    val bracketW = if (pointBounds.firstPoint().x == pointBounds.lastPoint().x) pointBounds.firstPoint().x + 1 else pointBounds.lastPoint().x - pointBounds.firstPoint().x

                    var left = pointBounds.firstPoint().x
                    var top = pointBounds.firstPoint().y
                    var right = pointBounds.firstPoint().x + bracketW
                    // This reduces to the last point's y, so top and bottom span the stroke from
                    // its first to its last point.
                    var bottom = pointBounds.firstPoint().y + pointBounds.lastPoint().y - pointBounds.firstPoint().y

                    // A bracket drawn bottom to top gives top greater than bottom; the swap
                    // restores a positive height before the rect is built.
                    if (top > bottom) {
                        val temp = pointBounds.firstPoint().y
                        top = bottom
                        bottom = temp
                    }

                    if (left > right) {
                        val temp2 = pointBounds.firstPoint().x
                        left = right
                        right = temp2
                    }

                    val expandedRect = RectF(left, top, right, bottom)

                    // The rect is widened by the brush spacing toward the side the bracket opens,
                    // so text just beside a thin vertical stroke still overlaps it.
                    if (side == GestureClassifier.SideHint.left) {
                        Log.d("Gesture", "### 2nd gesture: left bracket")
                        expandedRect.right += brushSize
                    } else if (side == GestureClassifier.SideHint.right) {
                        Log.d("Gesture", "### 2nd gesture: right bracket")
                        expandedRect.left -= brushSize
                    }

                    var bestCollection: SelectionBounds? = null
                    var bestOverlap = 0.0f

                    // Children are walked in reverse and only a strictly greater ratio replaces
                    // the best, so on a tie the last child in the list wins.
                    for (node in root.children.reversed()) {
                        val child = node as? SelectionBounds ?: continue

                        val previous = bestCollection
                        if (previous != null) {
                            // This intersect result is discarded and does not change the rect or
                            // the choice below.
                            val r = RectF(previous.bounds)
                            r.inset(0.0f, 0.0f)
                            GeometryUtils.normalizeRect(r).intersect(GeometryUtils.normalizeRect(expandedRect))
                        }

                        val t = RectF(child.bounds)
                        t.inset(0.0f, 0.0f)
                        val overlapRatio = if (GeometryUtils.intersectsRect(t, expandedRect)) {
                            // The area here is the whole candidate rect, not the intersection, so
                            // any overlapping child scores 1.0; for example a 100 by 20 child
                            // yields 2000 / 2000.
                            val intersectedArea = Math.abs(t.width()) * Math.abs(t.height())
                            val candidateArea = Math.abs(child.bounds.width()) * Math.abs(child.bounds.height())
                            intersectedArea / candidateArea
                        } else {
                            0.0f
                        }

                        // bestOverlap starts at 0, so a child with no overlap is never chosen and
                        // bestCollection can stay null.
                        if (bestOverlap < overlapRatio) {
                            bestOverlap = overlapRatio
                            bestCollection = child
                        }
                    }

                    val collection = bestCollection
                    Log.d("gesture bracket", if (collection != null) "Find Collumn" else "not Found Collumn")

                    if (collection != null) {
                        val pdfPage = root.bounds
                        val brushSpacing = CryptoHelper.initialSpacing
                        var normalizedRect: ConfigWrapperF? = null
                        var targetRow: ConfigWrapperF? = null
                        var startIndex = -1
                        var endIndex = -1

                        for (columnRect in collection.children) {
                            // The probe line sits on the bracket's open side: its right edge for a
                            // left bracket and its left edge for a right bracket.
                            val startX = if (side == GestureClassifier.SideHint.left) {
                                pointBounds.bounds().right
                            } else if (side == GestureClassifier.SideHint.right) {
                                pointBounds.bounds().left
                            } else {
                                0.0f
                            }

                            val startY = pointBounds.bounds().top
                            val endY = pointBounds.bounds().height() + pointBounds.bounds().top

                            // A zero-width vertical line covering the stroke's height, widened by
                            // the brush spacing on both sides, so rows are matched by horizontal
                            // proximity.
                            val halfSpacing = RectF(startX, startY, startX, endY)
                            val negativeSpacing = -brushSpacing
                            halfSpacing.inset(negativeSpacing, 0.0f)

                            val size = columnRect.children.size
                            for (i in 0 until size) {
                                val rowItem = columnRect.children[i]
                                val itemBounds = rowItem.bounds
                                // Rows lying wholly outside the page bounds are skipped and can
                                // never start or end the selection.
                                if (!pdfPage.intersects(
                                        itemBounds.left,
                                        itemBounds.top,
                                        itemBounds.right,
                                        itemBounds.bottom
                                    )
                                ) {
                                    continue
                                }

                                // A row narrower than its column is widened to the column width,
                                // so short lines still reach the column's far edge.
                                var rowRect = if (rowItem.bounds.width() < columnRect.bounds.width()) {
                                    RectF(
                                        rowItem.bounds.left,
                                        rowItem.bounds.top,
                                        rowItem.bounds.left + columnRect.bounds.width(),
                                        rowItem.bounds.top + rowItem.bounds.height()
                                    )
                                } else {
                                    RectF(rowItem.bounds)
                                }

                                // For a left bracket only the row's left edge, padded by the
                                // spacing, is tested; for a right bracket only the right edge.
                                if (side == GestureClassifier.SideHint.left) {
                                    rowRect = RectF(rowRect.left, rowRect.top, rowRect.left, rowRect.bottom)
                                    rowRect.inset(negativeSpacing, 0.0f)
                                } else if (side == GestureClassifier.SideHint.right) {
                                    // The right-bracket case uses the row's bottom as both top and
                                    // bottom, so only a point at its lower right is tested.
                                    rowRect = RectF(rowRect.right, rowRect.bottom, rowRect.right, rowRect.bottom)
                                    rowRect.inset(negativeSpacing, 0.0f)
                                }

                                if (rowRect.intersects(
                                        halfSpacing.left,
                                        halfSpacing.top,
                                        halfSpacing.right,
                                        halfSpacing.bottom
                                    )
                                ) {
                                    // The first matching row fixes the start column and index;
                                    // later matches only move the end, so the range runs from the
                                    // first hit to the last hit in iteration order.
                                    if (normalizedRect == null) {
                                        normalizedRect = columnRect as? ConfigWrapperF
                                        targetRow = columnRect as? ConfigWrapperF
                                        startIndex = i
                                        endIndex = startIndex
                                    } else {
                                        targetRow = columnRect as? ConfigWrapperF
                                        endIndex = i
                                    }
                                }
                            }
                        }

                        if (normalizedRect != null && targetRow != null) {
                            // The indices are clamped so the lookups stay in range, covering a
                            // stale -1 or an end index past the last column's size.
                            val firstTextNode = normalizedRect.children[Math.max(startIndex, 0)]
                            val lastChildren = targetRow.children
                            val lastTextNode = lastChildren[Math.min(endIndex, lastChildren.size - 1)]

                            var selectionRect = RectF()

                            // Start bounds from the first text node of the first row
                            var gridStartRect: TextRenderNode? = null
                            // Only the first text node of the start row is used; non-text children
                            // are skipped.
                            for (child in firstTextNode.children) {
                                val textNode = child as? TextRenderNode ?: continue
                                gridStartRect = textNode
                                selectionRect = RectF(textNode.bounds)
                                break
                            }

                            // End bounds from the last text node of the last row
                            var gridEndRect: TextRenderNode? = null
                            // Walking the last row in reverse picks its final text node, and the
                            // union extends the rect to reach it.
                            for (child in lastTextNode.children.reversed()) {
                                val textNode = child as? TextRenderNode ?: continue
                                gridEndRect = textNode
                                val rect = textNode.bounds
                                selectionRect = RectF(selectionRect)
                                selectionRect.union(rect.left, rect.top)
                                selectionRect.union(rect.right, rect.bottom)
                                break
                            }

                            if (gridStartRect != null && gridEndRect != null) {
                                // If a union of the two nodes can be computed it replaces the rect
                                // built from the corner points.
                                val bounds = SelectionBounds.unionBounds(gridStartRect, gridEndRect)
                                if (bounds != null) {
                                    selectionRect = bounds
                                }

                                val newSelection = SelectionState()
                                // The selection covers the whole first node through the whole last
                                // node, not a partial character range.
                                val startTreeCursor = TreeCursor(gridStartRect, TreeCursor.Location.startOfObject)
                                val endTreeCursor = TreeCursor(gridEndRect, TreeCursor.Location.endOfObject)
                                val selectionRange = SelectionRange(startTreeCursor, endTreeCursor)
                                newSelection.style = selectionRange
                                newSelection.bounds = selectionRect
                                tempSelection = newSelection
                            }
                        }
                    }
                }

                if (tempSelection != null) {
                    tempSelection.pageIndex = pageIndex
                }

                val annotation = if (tempSelection != null) ResultHolder(tempSelection) else null

                val selectionState = if (annotation != null) {
                    val state = annotation.result
                    TextAnnotation(state.pageIndex, state.style, state.bounds)
                } else {
                    null
                }

                // With nothing found, a committed null clears any selection, except when the
                // current selection came from a long press, which is left alone.
                if (selectionState == null) {
                    val selectedAnnotation = pdfView.selectedAnnotation
                    if (selectedAnnotation?.selectionType == ShapeObject.SelectionType.LONGPRESSED) {
                        selected = false
                    } else {
                        pdfView.commitObject(selectionState, true, true, "onGestureBracket")
                        selected = pdfView.hasSelection()
                    }
                } else {
                    pdfView.commitObject(selectionState, true, true, "onGestureBracket")
                    selected = pdfView.hasSelection()
                }
            }
        }

        if (selected) {
            // The bracket stroke is removed from the canvas only when it produced a selection;
            // otherwise it stays as drawn.
            drawingSurface?.clearCanvas("onGestureActionBracket")
        }
        return selected
    }

    /**
     * Called repeatedly; each step runs only when its piece is missing, so the thread, the handler
     * and the registry entry are created once.
     */
    fun ensureFileIoThread() {
        if (handlerThread == null) {
            val thread = HandlerThread("FileIo Access").also { handlerThread = it }
            // A freshly created HandlerThread is never alive, so it is always started here; its
            // looper is needed before the handler is built.
            if (!thread.isAlive) {
                handlerThread!!.start()
            }
        }
        if (fileIoHandler == null) {
            fileIoHandler = FileTaskHandler(handlerThread!!.looper).apply { this.active = true }.also {
                FileTaskRegistry.handler = it
            }
        }
        // The registry may have been cleared separately, so it is pointed back at the existing
        // handler.
        if (FileTaskRegistry.handler == null) {
            FileTaskRegistry.handler = fileIoHandler
        }
    }

    fun updatePenToolbarVisibility() {
        val addPenContainer = view?.findViewById<View>(R.id.id_toolbar_btn_addpen_container)
        val separator = view?.findViewById<View>(R.id.id_toolbar_pen_separator1)
        val visibility: Int
        // In gesture mode the pen list, the add-pen button
        // and the separator are hidden.
        if (ConfigManager.isGestureMode()) {
            visibility = View.GONE
            penButtonList?.visibility = View.GONE
            addPenContainer?.visibility = View.GONE
            if (separator == null) return
        } else {
            visibility = View.VISIBLE
            penButtonList?.visibility = View.VISIBLE
            addPenContainer?.visibility = View.VISIBLE
            if (separator == null) return
        }
        separator.visibility = visibility
    }

    /**
     * While an object is being moved, resized or rotated, or while a touch falls inside the open
     * text box editor, the gesture is not treated as a page drag or pinch.
     */
    override fun computeOffset(dx: Float, dy: Float, pt1: PointF, pt2: PointF): Boolean {
        if (this.editMode != ObjectEditMode.NONE) {
            return false
        }
        if (TextBoxEditorManager.isVisible()) {
            val pdfViewAndOffset = this.getPdfViewAndOffset(pt1)
            val annotationEditorRect = pdfViewAndOffset.first?.getAnnotationEditorRect() ?: RectF()
            val offset = pdfViewAndOffset.second
            // The editor rect is in page-view coordinates and is shifted by that view's offset to
            // compare it with the touch point.
            annotationEditorRect.offset(offset.x, offset.y)
            if (annotationEditorRect.contains(pt1.x, pt1.y)) {
                return false
            }
        }

        // The listener is the one captured on the last ACTION_DOWN in isTap.
        return this.gestureListener?.computeOffset(dx, dy, pt1, pt2) ?: false
    }

    fun onScrollPage(delta: Int): Boolean {
        val pdfView = pdfView ?: return false
        val curDocumentKey = pdfView.curDocumentKey ?: return false

        // When this flag is set, paging goes ahead only for a note or planner still below the page
        // limit; anything else is handed to runWhenReady and the scroll is refused.
        if (u_2.g) {
            val session = DocumentManager.openSession(curDocumentKey)
            val applyCommand = session?.fileItem?.isNote ?: false

            val isPlanner = !applyCommand && (session?.fileItem?.isPlanner ?: false)

            val isAlreadySent = if ((applyCommand || isPlanner).not()) {
                true
            } else {
                // The not-null assertion is reached only when the session's file item is a note or
                // planner, so the session is not null here.
                session!!.pageCount >= DocumentManager.pageLimit
            }

            if (isAlreadySent) {
                runWhenReady(null)
                return false
            }
        }

        // A delta of zero counts as the previous direction.
        val isPrevious = delta <= 0
        val createSettingKey = DocumentManager.createSettingKey(
            delta,
            context ?: requireContext(),
            curDocumentKey
        )
        val openDocumentTask = OpenDocumentTask(
            curDocumentKey,
            createSettingKey,
            this,
            delta
        )
        pdfView.post(openDocumentTask)

        val popupPdfView = getPopupNotePdfView()
        // A popup showing the same document is refreshed too, so both views stay in step.
        if (popupPdfView?.curDocumentKey == curDocumentKey) {
            val popupPdfView2 = getPopupNotePdfView()
            val popupDocumentTask = PopupDocumentTask(
                this,
                curDocumentKey,
                0
            )
            popupPdfView2?.post(popupDocumentTask)
        }

        // Cache clearing is done only when moving back.
        if (isPrevious) {
            clearDocumentCache(curDocumentKey)
        }

        return true
    }

    override fun isTap(event: MotionEvent): Boolean {
        // The page view and gesture listener are resolved only on ACTION_DOWN, so later events of
        // the same gesture keep going to the view first touched.
        if (event.action == MotionEvent.ACTION_DOWN) {
            val pdfOffset = getPdfViewAndOffset(PointF(event.x, event.y))
            val view = pdfOffset.first
            gestureListener = view?.getDragPinchGestureListener()
            lastTouchPoint = pdfOffset.second
        }

        val listener = gestureListener
        return listener?.isTap(event) ?: false
    }

    val touchListener = FloatingToolDragListener()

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
        gestureListener?.setAxisValue(key, value)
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
                // Any other action, such as a cancel, changes nothing but is
                // still reported as consumed.
                when (event!!.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // On press the container is hidden and resized for the drag. The toolbar
                        // height is passed so the container knows the area covered by a visible
                        // toolbar. The drag is then marked as under way; the input mode stays.
                        floatingToolContainer?.visibility = View.INVISIBLE
                        floatingToolContainer?.updatePenToolWidth(false)
                        floatingToolContainer?.penButtonListView?.itemListAdapter?.updateSelectionOffsets(false)
                        floatingToolContainer?.requestLayout()
                        val layout = toolbarLayout
                        val toolbarVisible = layout?.visibility == View.VISIBLE
                        val offset = if (toolbarVisible) (toolbarLayout?.height?.toFloat() ?: 0f) else 0f
                        floatingToolContainer?.setToolbarAreaHeight(offset)
                        this@WritingFragment.setGestureMode(true)
                        // The toolbar's side scroll would otherwise take a slanted drag as its own.
                        v.parent?.requestDisallowInterceptTouchEvent(true)
                    }

                    MotionEvent.ACTION_UP -> {
                        floatingToolContainer?.animateArrows(false)
                        // A release above the limit dismisses the floating toolbar instead of
                        // placing it.
                        if (maxX > offsetPoint.y) {
                            val container = floatingToolContainer
                            if (container != null) {
                                container.visibility = View.GONE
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
                            val container = floatingToolContainer
                            if (container != null) {
                                container.alpha = 1.0f
                            }
                            floatingToolContainer?.visibility = View.VISIBLE
                            // The clamped position is stored, not the raw touch point.
                            ConfigManager.recordTouchPoint(offsetPoint.x, offsetPoint.y)
                        }
                        bottomBar?.alpha = 1.0f
                    }

                    MotionEvent.ACTION_MOVE -> {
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
                                val container = floatingToolContainer
                                if (container != null) {
                                    container.post(WritingFragmentTask(this@WritingFragment, 6))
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

    /**
     * Handles the selection menu for the PDF views and sends each action to whichever view
     * currently holds a selection.
     */
    inner class PdfSelectionActionListener : NoneSelectionMenuListener {
        override fun onSelectionMenuOpened() {
            // A null page index, for example when there is no secondary view, makes the default
            // title null as well.
            val pageIndex = this@WritingFragment.secondaryPdfView?.longPressedSelectionPageIndex
            val isInCompletedArea = this@WritingFragment.secondaryPdfView?.isInCompletedArea ?: false
            // The title is formatted only when a page index exists, using the shared outline title
            // format.
            val defaultTitle = pageIndex?.let { String.format(DrawingResources.outlineDefaultTitleFormat, it) }
            val context = this@WritingFragment.context
            // If the context is not a WritingViewActivity, the dialog is silently not shown.
            val activity = context as? WritingViewActivity
            activity?.showOutlineDialog(null, defaultTitle, pageIndex, isInCompletedArea, false, SelectionPageCallback(this@WritingFragment))
        }

        override fun onSelectionDialogRequested() {
            val context = this@WritingFragment.context
            // If the context is not a WritingViewActivity, the selection dialog is silently not
            // shown.
            val activity = context as? WritingViewActivity
            activity?.showSelectionDialog(SelectionDialogCallback(this@WritingFragment), null)
        }

        /**
         * Each action goes to the main PDF view when it has a selection and returns there, so the
         * popup note view is used only when the main view has no selection; with no selection in
         * either, nothing happens.
         */
        override fun performPdfAction1() {
            // The menu closes as the text box opens: left open, it lies over the box being typed.
            getNoneSelectionMenu()?.setAnimatedVisibility(false)
            pdfView?.let { view ->
                if (view.hasSelection()) {
                    pdfView?.onLongPressTextBox()
                    return
                }
            }
            val popupNote = getPopupNotePdfView()
            if (popupNote != null && popupNote.hasSelection()) {
                getPopupNotePdfView()?.onLongPressTextBox()
            }
        }

        /**
         * Uses the same precedence as performPdfAction1: the main view first, then the popup note
         * view. The paste happens only where a selection exists.
         */
        override fun performPdfAction2() {
            // The menu closes once pasted: left open, it lies over the pasted copies.
            getNoneSelectionMenu()?.setAnimatedVisibility(false)
            pdfView?.let { view ->
                if (view.hasSelection()) {
                    pdfView?.pasteFromClipboard()
                    return
                }
            }
            val popupNote = getPopupNotePdfView()
            if (popupNote != null && popupNote.hasSelection()) {
                getPopupNotePdfView()?.pasteFromClipboard()
            }
        }

        /**
         * Uses the same precedence as performPdfAction1; zooming applies to the view that holds
         * the selection.
         */
        override fun performPdfAction3() {
            pdfView?.let { view ->
                if (view.hasSelection()) {
                    pdfView?.zoomAroundAnnotation()
                    return
                }
            }
            val popupNote = getPopupNotePdfView()
            if (popupNote != null && popupNote.hasSelection()) {
                getPopupNotePdfView()?.zoomAroundAnnotation()
            }
        }

        /**
         * Uses the same precedence as performPdfAction1; the popup is anchored to the given
         * button.
         */
        override fun performPdfButtonAction(button: ImageButton) {
            pdfView?.let { view ->
                if (view.hasSelection()) {
                    pdfView?.showAnnotationPopup(button)
                    return
                }
            }
            val popupNote = getPopupNotePdfView()
            if (popupNote != null && popupNote.hasSelection()) {
                getPopupNotePdfView()?.showAnnotationPopup(button)
            }
        }
    }

    /**
     * Sends floating toolbar events to the fragment, including the drag-to-dock preview and the
     * docking decision.
     */
    inner class ToolbarActionListener : FloatingToolCallbacks {
        override fun showSettingsPanel(resultListener: ActionCallback) {
            this@WritingFragment.runWhenReady(resultListener)
        }

        override fun attachToolView(view: View?) {
            this@WritingFragment.activateShapeMode(view, false)
        }

        override fun hideToolbar() {
            this@WritingFragment.updateToolMode()
        }

        override fun setOverlayLayout(layout: RelativeLayout?) {
            this@WritingFragment.handleViewAction(layout)
        }

        override fun expandToolbar() {
            // With pen input disabled the whole floating toolbar is laid out again, and the
            // container resize below is skipped.
            if (!ConfigManager.isPenInputEnabled) {
                this@WritingFragment.layoutFloatingToolbar(false)
                return
            }
            val container = floatingToolContainer
            if (container != null) {
                container.updateLayoutSize(false)
            }
        }

        // Previews docking: dims the floating toolbar and shows the bottom bar while it is dragged past the attach offset.
        override fun setScale(offset: Float) {
            val container = this@WritingFragment.floatingToolContainer
            // Without a container the attach offset is 0.0, so the preview shows only for a
            // negative offset.
            val attachOffset = container?.floatingToolbarAttachOffset ?: 0.0f
            if (ViewMetrics.isLargeScreen && !ViewMetrics.isCompactLayout() && attachOffset > offset) {
                // Shows the bottom bar at 0.3 alpha and dims the toolbar to 0.5, giving a faint
                // preview of the docked position.
                this@WritingFragment.bottomBar?.let { it.visibility = View.VISIBLE }
                this@WritingFragment.bottomBar?.let { it.alpha = 0.3f }
                this@WritingFragment.floatingToolContainer?.let { it.alpha = 0.5f }
            } else {
                // Outside the preview range both views return to their normal state: the bottom
                // bar is gone and the toolbar is fully opaque and visible.
                this@WritingFragment.bottomBar?.let { it.visibility = View.GONE }
                this@WritingFragment.floatingToolContainer?.let { it.alpha = 1.0f }
                this@WritingFragment.floatingToolContainer?.let { it.visibility = View.VISIBLE }
            }
        }

        override fun collapseToolbar() {
            if (ConfigManager.isGestureMode) {
                if (!ConfigManager.isGestureMode) {
                    this@WritingFragment.toggleGestureMode()
                } else {
                    this@WritingFragment.updateToolMode()
                }
            } else {
                this@WritingFragment.updateToolMode()
            }
        }

        // Returns true when the floating toolbar was docked into the bottom bar.
        override fun isBeyondThreshold(threshold: Float): Boolean {
            val container = this@WritingFragment.floatingToolContainer
            val offset = container?.floatingToolbarAttachOffset ?: 0.0f
            // Docking applies only on a large screen in a non-compact layout, and only when the
            // attach offset has passed the threshold. Every other case falls through and keeps the
            // floating toolbar.
            if (ViewMetrics.isLargeScreen && !ViewMetrics.isCompactLayout() && offset > threshold) {
                this@WritingFragment.penButtonList?.itemListAdapter?.updateSelectionOffsets(false)
                // Shown here too: a quick straight drag docks before any move reached setScale's preview.
                this@WritingFragment.bottomBar?.let { it.visibility = View.VISIBLE; it.alpha = 1.0f }
                this@WritingFragment.floatingToolContainer?.let { it.visibility = View.GONE }
                this@WritingFragment.floatingToolContainer?.let { it.alpha = 1.0f }
                // Stores the docked state in the tool settings, so the toolbar stays hidden and
                // does not just disappear for this drag.
                ConfigManager.toolSettings.setFloatingToolbarVisible(false)
                // The docked bar is set from the current mode, as the floating one is when shown:
                // its mode button's look, its pen row and its pen and tool lists.
                this@WritingFragment.updateToolMode(false)
                return true
            }
            this@WritingFragment.bottomBar?.let { it.visibility = View.GONE }
            this@WritingFragment.floatingToolContainer?.let { it.alpha = 1.0f }
            // The arrow animation and the deferred task run only when the container is not
            // visible. A missing container also counts as not visible, and then nothing is posted
            // because both calls are null-safe.
            if (this@WritingFragment.floatingToolContainer?.let { it.visibility == View.VISIBLE } != true) {
                this@WritingFragment.floatingToolContainer?.animateArrows(true)
                // Posting runs the task after the current message queue work, not inside this drag
                // callback.
                this@WritingFragment.floatingToolContainer?.post(WritingFragmentTask(this@WritingFragment, 3))
            }
            return false
        }

        override fun dismissPanel() {
            this@WritingFragment.handleDismissAction()
        }

        override fun showView(view: View?) {
            this@WritingFragment.showMenuAt(view)
        }

        override fun hideView(view: View?) {
            this@WritingFragment.refreshToolbarRect(view, false)
        }

        override fun highlightView(view: View?) {
            this@WritingFragment.refreshLaserToolRect(view, false)
        }

        override fun resetView(view: View?) {
            this@WritingFragment.enableStickerMode(view)
        }

        override fun onPanelOpened() {
            this@WritingFragment.handleBackAction()
        }

        /**
         * If the container or its add-pen button rect is missing, the writing rect is left
         * unchanged.
         */
        override fun refreshTools() {
            val rect = this@WritingFragment.floatingToolContainer?.addPenButtonGlobalRect
            if (rect != null) {
                this@WritingFragment.updateWritingRect(rect)
            }
        }

        override fun removeView(view: View?) {
            this@WritingFragment.applyViewVisibility(view, false)
        }

        override fun updateLayout() {
            // A press on the floating toolbar marks a toolbar drag as under way, only outside the
            // compact layout; the input mode stays (the lift's tap switches it).
            if (!ViewMetrics.isCompactLayout()) {
                this@WritingFragment.setGestureMode(true)
            }
        }
    }

    var isPendingLayout = false

    var isViewReady = false

    inner class PopupNoteFragmentListener : PopupNoteContainerListener {
        // The title bar's split button: a floating note splits, a split one floats again.
        override fun onCloseRequested() {
            this@WritingFragment.view?.post(FragmentStateRunnable(this@WritingFragment, 4))
        }

        override fun onPopupDisplayModeChanged() {
            val toolType = ConfigManager.toolSettings.getToolType()
            // The tool type from the settings decides the mode. A floating mode only re-shows the
            // container, while any other mode reopens the split popup using the mode's value.
            if (toolType == PopupDisplayMode.FLOATING) {
                this@WritingFragment.popupNoteContainer?.setVisibleWithAnimation(true)
            } else {
                this@WritingFragment.toggleSplitPopup(toolType.value, true, false)
            }
        }

        // Shown, as when hidden: the toolbar's popup note button follows.
        override fun onPopupVisible() {
            this@WritingFragment.updatePopupNoteIcon()
        }

        // The title's button (its text's bounds): the documents to show in the note.
        override fun onPopupBoundsChanged(rect: Rect, documentKey: String?) = onTextPopupRequested(rect, documentKey)

        // Put away: the main view redraws a page the note showed with it.
        override fun onPopupHidden() {
            this@WritingFragment.updatePopupNoteIcon()
            val displayIdx = this@WritingFragment.pdfView?.getDisplayPageIndexes()

            // A relayout is posted only if at least one page index reported by the main view
            // passes isPageDisplayed. An empty or null index list leaves the layout untouched.
            val isHitInDisplayRect = displayIdx?.any { index ->
                this@WritingFragment.isPageDisplayed(index)
            } ?: false

            if (isHitInDisplayRect) {
                this@WritingFragment.pdfView?.post(WritingLayoutRunnable(this@WritingFragment, 7))
            }
        }

        /**
         * The writing area's height (below the toolbar); the available screen height while it is null.
         */
        override fun getHostHeight(): Int {
            return this@WritingFragment.contentView?.getHeight()
                ?: ViewMetrics.getAvailableHeight()
        }

        fun isEditable(): Boolean {
            // Any null along the way, including a missing dataSource, counts as not editable.
            val isEditable = dataSource?.isEditable() == true

            return isEditable
        }

        fun onTextPopupRequested(rect: Rect, text: String?) {
            // A visible text box editor is detached and selections are cleared before the note's
            // document selector is shown, so it never opens over an active edit or selection.
            if (TextBoxEditorManager.isVisible()) {
                TextBoxEditorManager.detachEditor()
            }
            this@WritingFragment.clearSelections()
            this@WritingFragment.dataSource?.showTextPopup(rect, text)
        }

        override fun onSplitModeChanged() {
            this@WritingFragment.updatePopupNoteIcon()
        }

        override fun onHideAnimationEnd() {
            // The cache clear is delayed rather than run immediately, so it happens after the
            // dismissal has been handled.
            this@WritingFragment.view?.postDelayed(CacheClearRunnable(0), 250L)
        }

        override fun onPageChanged(fileKey: String?, bookMark: String?) {
            // The same teardown runs before opening the file, so no editor or selection carries
            // over into the newly opened document.
            if (TextBoxEditorManager.isVisible()) {
                TextBoxEditorManager.detachEditor()
            }
            this@WritingFragment.clearSelections()
            this@WritingFragment.dataSource?.openFile(fileKey, bookMark, true)
        }

        override fun onFullscreenRequested() {
            // Returns without reopening anything when there is no popup PDF view or it has no
            // current document key.
            val pdfViewInstance = this@WritingFragment.popupNoteContainer?.getPopupNotePDFView() ?: return
            val curDocumentKey = pdfViewInstance.getCurDocumentKey() ?: return
            val currentPage = this@WritingFragment.popupNoteContainer?.getPopupNotePDFView()?.getCurrentPage()

            val viewState = ViewStateCache.findState(curDocumentKey, false)
            // The cached primary state for this document is dropped only when its page differs
            // from the popup's current page. This lets the reopen below use currentPage instead of
            // the stale cached page.
            if (viewState != null && currentPage != null && viewState.pageIndex != currentPage) {
                ViewStateCache.primaryStates.firstOrNull { state -> state.documentKey == curDocumentKey }?.let { state -> ViewStateCache.primaryStates.remove(state) }
            }

            this@WritingFragment.openDocumentByKey(curDocumentKey, currentPage, null, false)
        }

        override fun onPopupFirstShow() {
            this@WritingFragment.popupNoteContainer?.setListener(SidePageDragListener(null))
        }

        /** Docked means shown as a split pane beside the main view. */
        override fun isDocked(): Boolean = this@WritingFragment.isSplitPopupMode()
    }

    inner class PdfPinchListener : PdfView.Listener, PdfView.PDFViewListener {
        override fun onScaleAroundPivot(scaleFactor: Float, pivot: PointF) {
            // Pinch resizing applies only to the floating popup. In split mode the gesture is
            // ignored, so neither zoomScale nor the stored page size changes.
            if (this@WritingFragment.isSplitPopupMode()) return

            // The running zoom product is kept even though the page size below is computed from
            // the clamped size times this single step's factor.
            this@WritingFragment.zoomScale *= scaleFactor

            // The width is clamped to between a third of the screen width and the full screen
            // width, and the height follows the unclamped aspect ratio. For example, on a
            // 1200-wide screen, a 300×400 page pinched by 1.2 gives 360×480, which is below the
            // 400 minimum and so becomes 400×533.33.
            val clampedPageSize = ConfigManager.getClampedPageSize()
            val newWidth = clampedPageSize.width * scaleFactor
            val newHeight = clampedPageSize.height * scaleFactor
            val aspectRatio = newHeight / newWidth

            val minWidth = ViewMetrics.screenSize.width / 3f
            val maxWidth = ViewMetrics.screenSize.width.toFloat()

            var clampedWidth = newWidth
            var clampedHeight = newHeight

            if (clampedWidth < minWidth) {
                clampedWidth = minWidth
                clampedHeight = minWidth * aspectRatio
            } else if (clampedWidth > maxWidth) {
                clampedWidth = maxWidth
                clampedHeight = maxWidth * aspectRatio
            }

            // Offset fixing is turned off before the new size is stored so that refreshLayout
            // resizes the popup page without pinning its previous offset.
            this@WritingFragment.popupNoteContainer?.getPopupNotePDFView()?.setFixOffsetOnSizing(false)
            ConfigManager.toolSettings.setPageSize(SizeF(clampedWidth, clampedHeight))
            this@WritingFragment.popupNoteContainer?.refreshLayout()
        }

        override fun onRangeChanged(min: Int, max: Int, step: Int) {
            this@WritingFragment.showPageSliderGuide(min, max, step)
        }

        override fun showAlert(title: String?, message: String?) {
        }

        override fun selectPage(index: Int) {
            dataSource?.selectPage(index)
        }

        override fun getDefaultRect(): Rect {
            return Rect()
        }

        override fun onDocumentPageSelected(documentKey: String, pageKey: String) {
            if (pdfView?.curDocumentKey == documentKey) {
                val pageIndex = pdfView?.pdfDocumentItem?.getPageIndex(pageKey)
                if (pageIndex != null) {
                    pdfView?.scheduleRedraw(DrawingLayer.ALL, false)
                    // Only the first page selection scrolls with an animation. hasPendingScroll is
                    // set to true below on every call, so later selections jump without animating.
                    val needsMovingAnimation = !hasPendingScroll
                    pdfView?.post(MultiTaskRunnable(this@WritingFragment, pageIndex, needsMovingAnimation, 1))
                }
            }

            // This is set even when the document key does not match the main view, so a selection
            // in another document still turns off the animation for later ones.
            hasPendingScroll = true
        }

        override fun onPageScrolled(pageIndex: Int, pageSize: Int) {
        }

        override fun getDefaultScale(): Float {
            // On a compact layout the zoom is ignored and the scale is fixed at 1.
            if (ViewMetrics.isCompactLayout()) {
                return 1f
            }
            return zoomScale
        }

        override fun hasEditingContent(): Boolean {
            return this@WritingFragment.hasEditingContent()
        }

        override fun showPopupLoading() {
            popupNoteContainer?.progressLayout?.updateCaptureImage(null)
            popupNoteContainer?.progressLayout?.isVisible = true
        }

        override fun hidePageSliderGuide() {
            guideContainer?.pageSliderMovingGuideView?.isVisible = false
        }

        override fun clearCaches() {
            this@WritingFragment.clearCaches()
        }

        override fun onPageLayoutChanged(type: Int) {
        }

        override fun isPopupNoteHidden(): Boolean {
            // A missing container counts as hidden.
            return popupNoteContainer?.isVisible != true
        }

        override fun onPageChanged(newIndex: Int, oldIndex: Int) {
            this@WritingFragment.onPageChanged(newIndex, oldIndex)
        }

        override fun isAudioPlayerVisible(): Boolean {
            return false
        }

        override fun onLayoutReady() {
            // Posted with a 250 ms delay rather than run at once.
            popupNoteContainer?.run { postDelayed(ViewTaskRunnable(8, this), 250L) }
        }

        override fun onIdle() {
        }

        override fun onSelectionRectMasked(selectRect: RectF, maskingKey: String, pageIndex: Int) {
            if (ConfigManager.viewerSettings.isMaskingPopup()) {
                val popupNoteRect = Rect()
                getPopupNotePdfView()?.getGlobalVisibleRect(popupNoteRect)

                // The selection rect is widened by half the balloon check width on each side. With
                // a width of 40, 20 is added to the left and 20 to the right.
                val rc = RectF(
                    selectRect.left - DrawingResources.ballonMaskingCheckSize.width.toFloat() / 2f,
                    selectRect.top,
                    selectRect.right + DrawingResources.ballonMaskingCheckSize.width.toFloat() / 2f,
                    selectRect.bottom,
                )
                // This shifts the rect from popup-view coordinates to global ones and lifts it by
                // the check height, so the name popup sits above the selection.
                rc.offset(
                    popupNoteRect.left.toFloat(),
                    popupNoteRect.top - DrawingResources.ballonMaskingCheckSize.height.toFloat()
                )

                // roundOut rounds outward, so the integer rect always covers the whole float rect.
                val winId = Rect()
                rc.roundOut(winId)
                dataSource?.showNamePopup(pageIndex, winId, maskingKey)
            }
        }

        override fun canGoToPage(pageIndex: Int): Boolean {
            return this@WritingFragment.isPageMovable(pageIndex)
        }

        override fun onPopupDismissed() {
            dataSource?.dismissPopup()
        }

        override fun getVisibleTitleBar(): PopupNoteTitleBar? {
            return popupNoteTitleBar?.takeIf { it.isVisible }
        }

        override fun getLowLatencyView(): LowLatencySurfaceView? {
            return this@WritingFragment.lowLatencySurface
        }

        override fun isEditEnded(): Boolean {
            return editEnded
        }

        override fun getVisiblePopupNote(): PopupNoteContainerLayout? {
            return popupNoteContainer?.takeIf { it.isVisible }
        }

        override fun onAddObject(rcGlobal: Rect, onAddedObject: AnnotationPDFView.StickyNoteCreator) {
            (requireActivity() as? WritingViewActivity)?.showAddObjectPopup(rcGlobal, null, true, onAddedObject, NoOpStringCallback)
        }

        override fun isAudioAreaVisible(): Boolean {
            return getAudioPlayerControl()?.isVisible == true
        }

        override fun onStickerEditCancelled() {
            val activity = requireActivity()
            if (activity is WritingViewActivity) {
                if (activity.isBelraDexOpen) {
                    activity.sideContainerLayout?.stickerContainer?.cancelEdit()
                } else {
                    activity.stickerContainerLayout?.cancelEdit()
                }
            }
        }

        override fun onCleared() {
            // Clearing the view resets the zoom to 1 and resets the per-document settings.
            zoomScale = 1.0f
            ConfigManager.documentSettings.resetForDocumentChange()
        }

        override fun onScrollPage(direction: Int): Boolean {
            val pdfDocumentId = getPopupNotePdfView()?.curDocumentKey ?: return false
            // When this flag is set, moving on is blocked if there is no document item, if the
            // document is not a note or planner, or if it has reached the page limit.
            if (u_2.g) {
                val docItem = DocumentManager.getDocumentItem(pdfDocumentId)
                val fileItem = docItem?.fileItem
                // Only note or planner documents below the page limit may go on
                val isRestricted = if (docItem != null && (fileItem?.isNote() == true || fileItem?.isPlanner() == true)) {
                    docItem.getPageCount() >= DocumentManager.pageLimit
                } else {
                    true
                }
                if (isRestricted) {
                    showPageLimitPopup(null)
                    return false
                }
            }
            // A direction of zero counts as the first direction, the same as a negative one.
            val isFirst = (direction <= 0)
            // requireContext throws if the fragment is detached, so this path expects an attached
            // fragment.
            val ctx = context ?: requireContext()
            val annotationKey = DocumentManager.getAnnotationKey(direction, ctx, pdfDocumentId)

            val popupNotePdfView = getPopupNotePdfView()
            popupNotePdfView?.post(
                PopupNoteUpdater(
                    pdfDocumentId,
                    annotationKey,
                    this@WritingFragment,
                    direction
                )
            )

            // The main view is reopened only when it shows the same document as the popup note, so
            // both show the new page state.
            if (pdfView?.curDocumentKey == pdfDocumentId) {
                openDocumentKey(pdfDocumentId, null, false)
            }
            // The cache is cleared last, after the update is posted and the main view is reopened.
            if (isFirst) {
                clearDocumentCache(pdfDocumentId)
            }
            return true
        }

        override fun onDocumentOpened(oldFileKey: String?, docKey: String) {
            dataSource?.showToast(docKey)

            val title = DocumentManager.getDocumentTitle(docKey)

            popupNoteContainer?.setTitle(title)
            popupNoteContainer?.run { postDelayed(ViewTaskRunnable(8, this), 250L) }

            val context = requireContext()
            // Each opened document gets a new scroll controller for the popup note view.
            popupNoteScrollHandle = ScrollController(context, true)
            popupNoteContainer?.let { popupContainer ->
                popupContainer.popupNotePDFView?.setScrollHandle(popupNoteScrollHandle)
            }

            // A fragment task is posted 200 ms later, after the view state above has been set.
            view?.postDelayed(WritingFragmentTask(this@WritingFragment, 4), 200L)
            updatePopupNoteLayout()
        }

        override fun onScrollHandleClicked(pdfView: PdfView) {
            val pageCounts = pdfView.pageCounts

            dataSource?.setPageListener(pageCounts, PageSelectionListener(this@WritingFragment, pdfView))
        }

        override fun onFailure(requestCode: Int, throwable: Throwable?) {
            this@WritingFragment.onFailure(requestCode, throwable)
        }

        override fun onTapEmpty() {
        }

        override fun postRefresh(delayMillis: Int) {
            this@WritingFragment.postRefresh(delayMillis)
        }

        override fun isTextEditing(): Boolean {
            return false
        }

        override fun pauseOtherDocuments() {
        }

        override fun onButtonLongPress(button: ImageButton?, launchPadClearBuffer: PdfViewLongPressListener) {
            val rcButton = Rect()
            // A null button leaves the rect empty, at all zeros.
            button?.getGlobalVisibleRect(rcButton)

            dataSource?.showTagPopup(rcButton, WritingTouchListener(this@WritingFragment, launchPadClearBuffer))
        }

        override fun cancelPendingMessages() {
        }

        override fun onUriLinkClicked(uriLink: String) {
            this@WritingFragment.openHyperlink(uriLink)
        }

        override fun onPdfViewChanged(view: PdfView, enabled: Boolean) {
            this@WritingFragment.onPdfViewChanged(view, enabled)
        }

        override fun onDocumentClosed(documentKey: String) {
            popupNoteContainer?.reset()

            if (pdfView?.curDocumentKey == documentKey) {
                this@WritingFragment.updateNavigationButtons()
            }
        }

        override fun onPostEditAction(isFirst: Boolean, postEditActionInfo: ReferenceAction) {
            // The ordinal is used as the operation type. Operation 0 applies references on the
            // first pass and changes on the second, and operation 1 does the reverse. Other
            // ordinals are ignored, and so is a payload that is not a ReferenceList.
            when (postEditActionInfo.operation.ordinal) {
                0 -> {
                    val references = (postEditActionInfo.payload as? ReferenceList)?.refs ?: return
                    if (isFirst) applyReferences(references) else applyReferenceChanges(references)
                }
                1 -> {
                    val references = (postEditActionInfo.payload as? ReferenceList)?.refs ?: return
                    if (isFirst) applyReferenceChanges(references) else applyReferences(references)
                }
            }
        }
    }

    inner class TextSelectionActions : PopupActionListener {
        override fun addHighlight(color: Int) {
            val fragment = this@WritingFragment
            // The main view's selection wins. The popup note view is used only when the main view
            // has no selection. If neither has one, the call does nothing.
            val targetView = if (fragment.pdfView?.hasSelection() == true) {
                fragment.pdfView ?: return
            } else {
                if (fragment.getPopupNotePdfView()?.hasSelection() != true) return
                fragment.getPopupNotePdfView() ?: return
            }
            targetView.addHighlightFromSelection(color)
        }

        override fun addMasking(colorId: Int) {
            val fragment = this@WritingFragment
            val targetView = if (fragment.pdfView?.hasSelection() == true) {
                fragment.pdfView ?: return
            } else {
                if (fragment.getPopupNotePdfView()?.hasSelection() != true) return
                fragment.getPopupNotePdfView() ?: return
            }
            targetView.addMaskingFromSelection(colorId)
        }

        override fun applyHighlight(alpha: Float, color: Int, tag: Int) {
            val fragment = this@WritingFragment
            val targetView = if (fragment.pdfView?.hasSelection() == true) {
                fragment.pdfView ?: return
            } else {
                if (fragment.getPopupNotePdfView()?.hasSelection() != true) return
                fragment.getPopupNotePdfView() ?: return
            }
            targetView.applySelectionHighlight(alpha, color, tag)
        }

        override fun addOutline() {
            val pdfViewInstance = this@WritingFragment.secondaryPdfView

            // Uses the first text of a selected text annotation, otherwise the selected text.
            val anchor: DocumentAnchor? = run {
                if (pdfViewInstance == null) return@run null
                val textItem = pdfViewInstance.selectedAnnotation as? AnnotationTextItem
                if (textItem != null) {
                    val firstText = textItem.textItems.firstOrNull() as TextAnnotation?
                    if (firstText != null) {
                        val id = firstText.pageIndex
                        var annotationText = firstText.getContentText()
                        // Text longer than 128 characters keeps only its first 127 characters. For
                        // example, 200 characters become 127. An empty result adds no outline.
                        if (annotationText.length > 128) {
                            annotationText = annotationText.substring(0, 127)
                        }
                        if (annotationText.isNotEmpty()) {
                            // A text annotation that yields text returns here with its own page
                            // index. If its text is empty, the code falls through to the plain
                            // selection path.
                            return@run pdfViewInstance.getPdfDocumentItem()?.addOutline(annotationText, id)
                        }
                    }
                }
                // The selection path still needs a selected annotation, because its page index is
                // the page the outline points to.
                val selected = pdfViewInstance.selectedAnnotation ?: return@run null
                val pageIndex = selected.pageIndex
                val textInSelection = pdfViewInstance.getTextInSelection()

                if (textInSelection != null && textInSelection.isNotEmpty()) {
                    val finalText = if (textInSelection.length > 128) textInSelection.substring(0, 127) else textInSelection
                    if (finalText.isNotEmpty()) {
                        pdfViewInstance.getPdfDocumentItem()?.addOutline(finalText, pageIndex)
                    } else null
                } else null
            }

            if (anchor != null) {
                // The activity is notified only when the acting view is the main document view,
                // not the popup one.
                if (this@WritingFragment.secondaryPdfView == this@WritingFragment.pdfView) {
                    val activity = this@WritingFragment.activity as? WritingViewActivity
                    activity?.onOutlineAdded()
                }

                // The side panel is refreshed only when the acting view shows the document the
                // activity holds. An existing outline with the same key is selected. Otherwise, or
                // when the outlines are unavailable, the list is reloaded.
                if (this@WritingFragment.getActivityDataHolder()?.getDocumentId() == this@WritingFragment.secondaryPdfView?.getCurDocumentKey()) {
                    val dataHolder = this@WritingFragment.getActivityDataHolder()
                    if (dataHolder != null) {
                        val key = anchor.key()
                        if (key != null) {
                            val outlines = dataHolder.documentItemRef?.get()?.outlines
                            if (outlines != null) {
                                val id = outlines.indexOfFirst { pdfOutlineItem -> pdfOutlineItem?.key() == key }
                                if (id >= 0) {
                                    dataHolder.outlineListener?.selectOutline(key)
                                } else {
                                    dataHolder.outlineListener?.reloadOutlines()
                                }
                            } else {
                                dataHolder.outlineListener?.reloadOutlines()
                            }
                        }
                    }
                }
                Toast.makeText(this@WritingFragment.context, com.belvirix.flexcilnote.edu.R.string.msg_outline_added, Toast.LENGTH_SHORT).show()
            }

            // Selections are cleared on every path, including when nothing was added.
            this@WritingFragment.clearSelections()
        }

        override fun addBookmark() {
            val item = this@WritingFragment.secondaryPdfView

            // Uses the first text of a selected text annotation, otherwise the selected text.
            val anchor: DocumentAnchor? = run {
                if (item == null) return@run null
                val textItem = item.selectedAnnotation as? AnnotationTextItem
                if (textItem != null) {
                    val firstText = textItem.textItems.firstOrNull() as TextAnnotation?
                    if (firstText != null) {
                        val a = firstText.pageIndex
                        val annotationText = firstText.getContentText()
                        // This uses the same limit as outlines: more than 128 characters keeps the
                        // first 127.
                        val finalText = if (annotationText.length > 128) annotationText.substring(0, 127) else annotationText
                        if (finalText.isNotEmpty()) {
                            return@run item.addBookmark(finalText, a)
                        }
                    }
                }
                val selected = item.selectedAnnotation ?: return@run null
                val a = selected.pageIndex
                val textInSelection = item.getTextInSelection()

                if (textInSelection != null && textInSelection.isNotEmpty()) {
                    val finalText = if (textInSelection.length > 128) textInSelection.substring(0, 127) else textInSelection
                    if (finalText.isNotEmpty()) {
                        item.addBookmark(finalText, a)
                    } else null
                } else null
            }

            if (anchor != null) {
                if (this@WritingFragment.secondaryPdfView == this@WritingFragment.pdfView) {
                    val activity = this@WritingFragment.activity as? WritingViewActivity
                    activity?.onBookmarkAdded()
                }

                // The bookmark is selected in the activity only when the acting view shows the
                // activity's document.
                if (this@WritingFragment.getActivityDataHolder()?.getDocumentId() == this@WritingFragment.secondaryPdfView?.getCurDocumentKey()) {
                    this@WritingFragment.getActivityDataHolder()?.selectByUri(anchor.key())
                }
                Toast.makeText(this@WritingFragment.context, com.belvirix.flexcilnote.edu.R.string.msg_bookmark_added, Toast.LENGTH_SHORT).show()
            }

            this@WritingFragment.clearSelections()
        }

        override fun sendToActivity() {
            val pdfViewInstance = this@WritingFragment.secondaryPdfView
            var textInSelection = pdfViewInstance?.getTextInSelection()
            // Only restricted content is shortened. More than 128 characters keeps the first 127.
            // Unrestricted text is forwarded whole, and it may be null.
            val isContentRestricted = this@WritingFragment.secondaryPdfView?.getCopyrightContentPolicy()?.restricted == true

            // The text is read before clearSelections runs, since clearing would otherwise drop
            // the selection being forwarded.
            if (isContentRestricted && textInSelection != null && textInSelection.length > 128) {
                textInSelection = textInSelection.substring(0, 127)
            }
            this@WritingFragment.clearSelections()
            WritingFragment.forwardToActivity(this@WritingFragment, textInSelection)
        }

        override fun isCopyrighted(): Boolean {
            return this@WritingFragment.secondaryPdfView?.getCopyrightContentPolicy()?.restricted == true
        }

        override fun shareText() {
            val pdfViewInstance = this@WritingFragment.secondaryPdfView
            // A missing view or selection is sent as an empty string, not skipped.
            val textInSelection = pdfViewInstance?.getTextInSelection() ?: ""

            // The sender is chosen on each call from the shared setting.
            val activeSender = if (SharedListHolder.isHiTouchEnabled()) {
                HiTouchSender(this@WritingFragment.requireActivity())
            } else {
                GoogleTranslateSender(this@WritingFragment.requireActivity())
            }

            activeSender.onResult(textInSelection)
            this@WritingFragment.clearSelections()
        }

        override fun copyText() {
            val pdfViewInstance = this@WritingFragment.secondaryPdfView
            val isContentRestricted = pdfViewInstance?.getCopyrightContentPolicy()?.restricted == true

            // Restricted content is never copied. In that case only the selection is cleared, with
            // no toast or log.
            if (!isContentRestricted) {
                val textInSelection = this@WritingFragment.secondaryPdfView?.getTextInSelection()
                // Null or empty selections log a warning instead of touching the clipboard.
                if (textInSelection != null && textInSelection.isNotEmpty()) {
                    val clipboardObject = this@WritingFragment.context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    if (clipboardObject != null) {
                        val clip = ClipData.newPlainText("Text", textInSelection)
                        clipboardObject.setPrimaryClip(clip)
                        Toast.makeText(this@WritingFragment.context, com.belvirix.flexcilnote.edu.R.string.msg_copied_text, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Log.w("warning", "selection text is empty")
                }
            }
            this@WritingFragment.clearSelections()
        }
    }

    var initialized = false

    val writingTouchListener = WritingTouchListener(this, null)

    var popupNoteScrollHandle: ScrollController? = null

    inner class DeleteSelectionAction : ObjectMenuListener {
        override fun onCopyClicked() { copySelection(this@WritingFragment) }
        override fun deleteSelection() {
            // The main view's selection takes precedence. The popup note view is used only when
            // the main view has no selection.
            val view = if (pdfView?.hasSelection() == true) pdfView
            else getPopupNotePdfView()?.takeIf { it.hasSelection() }
            if (view != null) {
                // Any open text box edit is finished before its object can be removed.
                if (TextBoxEditorManager.isEditing()) {
                    TextBoxEditorManager.finishEditing()
                }
                val selection = view.currentSelection
                val singleSelection = selection as? SingleObjectSelection
                if (singleSelection != null) {
                    val pdfDocumentItem = view.pdfDocumentItem ?: return
                    val pageKey = pdfDocumentItem.getPageKey(singleSelection.pageIndex) ?: return
                    // The key is copied into a new String, so the command does not hold the
                    // selection's own key instance.
                    val objectKey = String(singleSelection.selectedObject!!.key.toCharArray())
                    val curDocumentKey = view.curDocumentKey ?: return
                    view.executeCommand(RemoveObjectCommand(listOf(objectKey), curDocumentKey, pageKey))
                } else {
                    // A selection that is neither single nor multi deletes nothing.
                    val multiSelection = selection as? MultiObjectSelection ?: return
                    val pdfDocumentItem = view.pdfDocumentItem ?: return
                    val pageKey = pdfDocumentItem.getPageKey(multiSelection.pageIndex) ?: return
                    // All selected objects are removed by one command on the selection's page, so
                    // they undo together.
                    val objectKeys = ArrayList<String>()
                    for (selectedObject in multiSelection.selectedObjects) {
                        objectKeys.add(String(selectedObject.key.toCharArray()))
                    }
                    val curDocumentKey = view.curDocumentKey ?: return
                    view.executeCommand(RemoveObjectCommand(objectKeys, curDocumentKey, pageKey))
                }
                // Redraws only after a command has run. Each early return above skips this. The
                // page's annotation layer is saved again, so its thumbnails lose what was deleted.
                view.refreshPageDrawing(selection!!.pageIndex, DrawingLayer.ALL, true, true)
                view.refreshView("doDeleteSelection", true)
            }
        }

        override fun copyAndDelete() {
            // The copy must come first, because deleteSelection drops the selection it copies
            // from.
            copySelection(this@WritingFragment)
            deleteSelection()
        }

        override fun onCut() {
            // pdfView 또는 getPopupNotePdfView()에 선택 영역이 있는지 확인하여
            // startEditingTextbox 호출
            val targetView = when {
                // The main view is checked before the popup note view, so if both hold a
                // selection, the main view wins. The other handlers below follow the same order.
                pdfView != null && pdfView!!.hasSelection() -> pdfView!!
                getPopupNotePdfView() != null && getPopupNotePdfView()!!.hasSelection() -> getPopupNotePdfView()!!
                else -> return // 선택된 뷰가 없으면 종료
            }
            targetView.startEditingTextbox()
            updatePopupMenus(true)
        }

        override fun onStyleApplied() {
            val targetView = when {
                pdfView?.hasSelection() == true -> pdfView
                getPopupNotePdfView()?.hasSelection() == true -> getPopupNotePdfView()
                else -> return
            }
            targetView?.editSelectedTextbox()
            updatePopupMenus(true)
        }

        override fun onShapeTypeChanged(type: AnnotationType) {
            val target = pdfView?.takeIf { it.hasSelection() }
                ?: getPopupNotePdfView()?.takeIf { it.hasSelection() }
                ?: return
            target.toggleSelectionFilter(type)
        }

        override fun onColorChanged(color: Int, pickerY: Int?) {
            val target = pdfView?.takeIf { it.hasSelection() }
                ?: getPopupNotePdfView()?.takeIf { it.hasSelection() }
            // With no selected view, the color change is dropped without any effect.
            target?.applyAnnotationStyle(true, null, color, pickerY, null, null, true)
        }

        override fun onStrokeWidthChanged(width: Int) {
            val target = pdfView?.takeIf { it.hasSelection() }
                ?: getPopupNotePdfView()?.takeIf { it.hasSelection() }
            target?.applyAnnotationStyle(true, null, null, null, null, width.toFloat(), true)
        }

        override fun onResetTransform() {
            // The popup menus are updated before cropping starts on the selected view.
            updatePopupMenus(true)
            val target = pdfView?.takeIf { it.hasSelection() }
                ?: getPopupNotePdfView()?.takeIf { it.hasSelection() }
            target?.startCropInSelection()
        }

        override fun requestTypeChange(onChangeType: (Boolean) -> Unit) {
            // If neither view has a selection, no callback is registered and onChangeType is never
            // invoked.
            if (pdfView?.hasSelection() == true) {
                pdfView?.setTypeChangeCallback { changed -> onChangeType(changed) }
            } else if (popupNoteContainer?.getPopupNotePDFView()?.hasSelection() == true) {
                popupNoteContainer?.getPopupNotePDFView()?.setTypeChangeCallback { changed -> onChangeType(changed) }
            }
        }

        override fun onDragEvent(dragEventType: Int, pt: PointF) {
            when (dragEventType) {
                MotionEvent.ACTION_DOWN -> {
                    // The strip moves the selection its menu shows: that view is the touched one, which a
                    // long press or a picked image leaves unset.
                    secondaryPdfView = getPopupNotePdfView()?.takeIf { it.hasSelection() } ?: pdfView?.takeIf { it.hasSelection() }
                    val view = secondaryPdfView
                    val offset: PointF? = if (view != null) {
                        var result = android.util.Pair(ManipulationAction.NONE, PointF())
                        // Only an unlocked custom shape gets a real offset. Any other selection
                        // keeps the initial (0, 0) offset, so the move starts from the touch point
                        // itself.
                        if (view.selectedAnnotation?.isCustomShape() == true && !view.selectedAnnotation!!.isLocked()) {
                            // 선택된 객체의 좌상단 기준 터치 오프셋 계산
                            val rect = ViewMetrics.getGlobalRect(view)
                            val scale = view.getObjectScale(view.selectedAnnotation!!.objectId)
                            val pageOffset = view.getObjectOffset(view.selectedAnnotation!!.objectId, view.getZoom())
                            // getObjectOffset gives the page's top-left with the scroll in it; the lines below take the scroll off themselves.
                            pageOffset.offset(-view.getCurrentXOffset(), -view.getCurrentYOffset())
                            val bounds: RectF = view.selectedAnnotation!!.getBoundsClone()
                            val left = bounds.left * scale
                            val top = bounds.top * scale
                            val scaledBounds = RectF(left, top, bounds.width() * scale + left, bounds.height() * scale + top)
                            val touchPoint = PointF(pt.x, pt.y)
                            touchPoint.offset(-rect.left.toFloat(), -rect.top.toFloat())
                            touchPoint.offset(-pageOffset.x, -pageOffset.y)
                            touchPoint.offset(-view.getCurrentXOffset(), -view.getCurrentYOffset())
                            result = android.util.Pair(
                                ManipulationAction.MOVING,
                                PointF(touchPoint.x - scaledBounds.left, touchPoint.y - scaledBounds.top)
                            )
                        }
                        result.second
                    } else {
                        null
                    }
                    // The offset is the touch point's distance from the top-left of the selected
                    // shape, in the view's zoomed page space. The touch is moved from screen space
                    // into page space by subtracting, in turn, the view's global origin, the page
                    // offset at the current zoom, and the current scroll offsets. For example,
                    // with a touch at (500, 400), a view origin of (100, 50), a page offset of (0,
                    // 100), zero scroll, bounds with left/top (50, 40) and scale 2, the touch
                    // becomes (400, 250), the scaled corner is (100, 80), and the offset is (300,
                    // 170).
                    dragOffset = offset!!
                    // Editing is cancelled only after the offset has been taken from the current
                    // selection bounds.
                    secondaryPdfView?.cancelEditing()
                }
                MotionEvent.ACTION_MOVE -> {
                    // The action mode is kept while the drag runs and is dismissed only by the
                    // other menu actions.
                    updatePopupMenus(false)
                    // moveSelection reads a point of the writing view: the raw point is taken off the view's
                    // place on screen, as for the offset, and put at its place in the writing view.
                    val onScreen = ViewMetrics.getGlobalRect(secondaryPdfView)
                    val inWriting = ViewMetrics.getRectInWritingView(secondaryPdfView)
                    secondaryPdfView?.moveSelection(dragOffset, PointF(pt.x - onScreen.left + inWriting.left, pt.y - onScreen.top + inWriting.top))
                }
                else -> {
                    // Every event other than DOWN and MOVE, including UP and CANCEL, ends the drag
                    // as a whole-object move at the last point and shows the selection popup
                    // again.
                    showSelectionPopup()
                    secondaryPdfView?.onDragFinished(
                        ObjectEditMode.MOVING_OBJECT,
                        pt
                    )
                }
            }

        }

        override fun onBringToFront() {
            // After reordering, the selection is cleared in every ordering action.
            sendObjOdrDirection(this@WritingFragment, Edge.BOTTOM)
            clearSelections()
        }

        override fun onSendToBack() {

            sendObjOdrDirection(this@WritingFragment, Edge.TOP)
            clearSelections()
        }

        override fun onSendBackward() {

            sendSelectionBackward(this@WritingFragment)
            clearSelections()
        }

        override fun showPopupMenu(
            rc: Rect,
            color: Int,
            hasFill: Boolean,
            hasErase: Boolean,
            listener: CustomColorChangeLayout.ChangeListener?
        ) {
            // The view chosen when the menu opens is passed to the callback inside this holder.
            // That view is not looked up again when the callback fires.
            val targetRef = Ref.ObjectRef<AnnotationPDFView?>()
            targetRef.element = when {
                pdfView != null && pdfView!!.hasSelection() -> pdfView!!
                getPopupNotePdfView() != null && getPopupNotePdfView()!!.hasSelection() -> getPopupNotePdfView()!!
                else -> null
            }
            val targetPdfView = targetRef.element
            val (finalRect, initialWidth, initialAlpha) = if (targetPdfView != null) {
                val globalRect = targetPdfView.getSelectionGlobalRectForPopupMenu()?.let { selectionRect ->
                    Rect().also { selectionRect.roundOut(it) }
                } ?: rc
                // A null stroke width from the selection falls back to 2.
                Triple(globalRect, targetPdfView.getSelectedPenStrokeWidth() ?: 2f, targetPdfView.getSelectionAlphaValue())
            } else {
                // With no selected view, the menu opens at the given rect with width 2 and full
                // alpha 255.
                Triple(rc, 2f, 255)
            }
            // The alpha of the incoming color is replaced by the selection's alpha. For example,
            // 0x80FF0000 with an alpha of 255 becomes 0xFFFF0000.
            val drawingColor = Color.argb(initialAlpha, Color.red(color), Color.green(color), Color.blue(color))
            dataSource?.showPenPopup(
                finalRect,
                drawingColor,
                true,
                initialWidth,
                hasFill,
                hasErase,
                null,
                PenStrokeCallback(targetRef, listener)
            )
        }

        override fun showShapeMenu(
            rc: Rect,
            initialFillColor: Int,
            initialPenColor: Int,
            showColorPicker: Boolean,
            initialLineColor: Int,
            showOpacitySlider: Boolean,
            showLineWidthSlider: Boolean,
            showLineTypeButtons: Boolean,
            listener: CustomShapeColorChangeLayout.ShapeEditingListener?
        ) {
            val targetRef = Ref.ObjectRef<AnnotationPDFView?>()
            targetRef.element = when {
                pdfView != null && pdfView!!.hasSelection() -> pdfView!!
                getPopupNotePdfView() != null && getPopupNotePdfView()!!.hasSelection() -> getPopupNotePdfView()!!
                else -> null
            }
            val targetPdfView = targetRef.element

            // Opacity here defaults to 100, while the pen menu uses an alpha of 255, so the two
            // menus use different ranges.
            val (finalRect, initialWidth, initialOpacity) = if (targetPdfView != null) {
                val globalRect = targetPdfView.getSelectionGlobalRectForPopupMenu()?.let { selectionRect ->
                    Rect().also { selectionRect.roundOut(it) }
                } ?: rc
                Triple(
                    globalRect,
                    targetPdfView.getSelectedPenStrokeWidth() ?: 2f,
                    targetPdfView.getSelectedShapeOpacity() ?: 100
                )
            } else {
                Triple(rc, 2f, 100)
            }
            // 0. 현재 선택된 오브젝트의 색상 값 가져오기
            val currentShapeColor = targetPdfView?.getShapeSelectionColor()

            // 1. 기본값 설정 (선택된 색상이 없거나 해당 색상이 null이면 초기값(initial...) 사용)
            val finalFillColor = currentShapeColor?.fillColor ?: initialFillColor
            val finalLineColor = currentShapeColor?.lineColor ?: initialPenColor

            // 2. 투명도(Alpha) 적용
            val fillAlpha = ViewMetrics.getEffectiveAlpha(finalFillColor)
            // The text color falls back to initialLineColor, while the line color above falls back
            // to initialPenColor.
            val finalTextColor = currentShapeColor?.textColor ?: initialLineColor

            // 채우기 색상: 설정된 투명도를 강제로 적용
            val displayFillColor = Color.argb(fillAlpha, Color.red(finalFillColor), Color.green(finalFillColor), Color.blue(finalFillColor))

            // 선 색상: showOpacitySlider가 true일 때만 설정된 투명도로 적용, 아니면 0
            val displayLineColor =
                if (showOpacitySlider) Color.argb(fillAlpha, Color.red(finalLineColor), Color.green(finalLineColor), Color.blue(finalLineColor))
                else 0

            // 3. dataSource를 통해 메뉴 표시
            dataSource?.showShapePopup(
                finalRect,
                fillAlpha,
                displayFillColor,
                displayLineColor,
                showOpacitySlider,
                showLineWidthSlider,
                showLineTypeButtons,
                showColorPicker,
                initialWidth,
                initialOpacity,
                finalTextColor,
                ColorPickerOption(targetRef, listener)
            )
        }
    }

    var extraImageButton: ImageButton? = null

    var overlayImage: ImageView? = null

    /**
     * Any item added or removed triggers the same non-forced item-state refresh; the id itself is
     * not used.
     */
    inner class ItemListener : ItemStateListener {
        override fun onItemAdded(id: String) {
            refreshItemState(false)
        }

        override fun onItemRemoved(id: String) {
            refreshItemState(false)
        }
    }

    /**
     * Every PDF redraw request becomes a non-forced refresh of the PDF state.
     */
    inner class PdfRedrawListener : AnnotationPDFView.RedrawListener {
        override fun onRedraw() {
            refreshPdfState(false)
        }
    }

    /**
     * Builds a sticker bitmap from the current selection on the secondary PDF view and offers it
     * through the sticker popup.
     */
    inner class StickerListener : StickerMenuListener {

        override fun onAddSticker(view: View?) {
            val fragment = this@WritingFragment
            val rect = Rect()
            if (view != null) {
                // The rect stays empty when no anchor view is given, so the popup then has no
                // on-screen anchor area.
                view.getGlobalVisibleRect(rect)
            }
            val copyrightNoticeShown = Ref.BooleanRef()
            // Filled only after the sticker is built, so the callbacks created before that read
            // the final result through this ref.
            val stickerRef = Ref.ObjectRef<SelectionStickerResult?>()
            val pdfView = fragment.secondaryPdfView
            val result: SelectionStickerResult? = run buildSticker@{
                if (pdfView == null) {
                    return@buildSticker null
                }
                val onCopyrightObject = StickerBitmapCallback(copyrightNoticeShown, fragment, rect, stickerRef)
                val selectionBox = pdfView.selectedAnnotation as? SelectionBox
                // Upper bound, in pixels, for the longer side of the sticker bitmap.
                val maxStickerSize = androidx.activity.ActivityUtils.createStickerItem().maxWidth
                // Multi-object selection: measure the union bounds in unscaled page space, render
                // every object into a bitmap fitted to the size limit, and return it with a rect
                // normalized to page width.
                if (selectionBox != null) {
                    val pageRect = pdfView.getPageRect(selectionBox.pageIndex)
                    var width = pageRect.width()
                    val height = pageRect.height()
                    val pageScale = pdfView.getPageScale(selectionBox.pageIndex)
                    val pageSize = SizeF(width, height)
                    val highlightWidth = selectionBox.highlightLineWidth
                    var hasShapeInfo = false
                    var bounds: RectF? = null
                    var maxStrokeWidth = 0.0f
                    // Collect the page-space bounds of every selected object
                    for (obj in selectionBox.getSelectedObjects()) {
                        val highlight = obj as? Shape
                        if (highlight != null) {
                            val scaledHighlight = Shape(highlight, pageSize, false)
                            if (highlightWidth != null) {
                                // Rescales the highlight line width relative to a 768-unit
                                // reference page width, so the stored width tracks the current
                                // page width and PDF scale.
                                scaledHighlight.applyWidthScale(
                                    pageSize.width * highlightWidth * ViewMetrics.pdfScale / 768.0f / scaledHighlight.getLineWidth()
                                )
                            }
                            maxStrokeWidth = Math.max(maxStrokeWidth, scaledHighlight.getStrokeWidth())
                            val highlightBounds = GeometryUtils.boundsOf(scaledHighlight.getPoints())
                            val angle = GeometryUtils.toDegrees(highlight.getRotation()).toDouble()
                            var rotatedBounds: RectF
                            // Rotated highlights are measured by rotating the four corners about
                            // the center and taking their bounds, so the union covers the whole
                            // rotated box and not just the unrotated one.
                            if (angle != 0.0 && highlight.isRotated()) {
                                var topLeft = PointF(highlightBounds.left, highlightBounds.top)
                                var topRight = PointF(highlightBounds.right, highlightBounds.top)
                                var bottomLeft = PointF(highlightBounds.left, highlightBounds.bottom)
                                var bottomRight = PointF(highlightBounds.right, highlightBounds.bottom)
                                val center = PointF(highlightBounds.centerX(), highlightBounds.centerY())
                                // If a rotation returns null, the unrotated corner is kept rather
                                // than dropping the point.
                                topLeft = GeometryUtils.rotatePoint(topLeft, center, angle) ?: topLeft
                                topRight = GeometryUtils.rotatePoint(topRight, center, angle) ?: topRight
                                bottomLeft = GeometryUtils.rotatePoint(bottomLeft, center, angle) ?: bottomLeft
                                bottomRight = GeometryUtils.rotatePoint(bottomRight, center, angle) ?: bottomRight
                                rotatedBounds = GeometryUtils.scaleRect(
                                    GeometryUtils.boundsOfPoints(PointLists.of(arrayOf(topLeft, topRight, bottomLeft, bottomRight))),
                                    1 / pageScale
                                )
                                if (bounds != null) {
                                    rotatedBounds = GeometryUtils.union(bounds, rotatedBounds)
                                }
                            } else {
                                rotatedBounds = GeometryUtils.scaleRect(highlightBounds, 1 / pageScale)
                                if (bounds != null) {
                                    rotatedBounds = GeometryUtils.union(bounds, rotatedBounds)
                                }
                            }
                            bounds = rotatedBounds
                        } else {
                            val drawing = obj as? DrawingShape
                            val merged: RectF
                            if (drawing == null) {
                                val textBox = obj as? TextBox
                                if (textBox != null) {
                                    // A text box frame is converted to page coordinates using the
                                    // unscaled page width.
                                    merged = GeometryUtils.toPageRect(textBox.getFrame(), width / pageScale)
                                    if (bounds != null) {
                                        bounds = GeometryUtils.union(bounds, merged)
                                        // When no bounds exist yet, the loop falls through and the
                                        // text frame becomes the first bounds through the shared
                                        // assignment at the end of the branch.
                                        continue
                                    }
                                } else {
                                    val image = obj as? CroppedImageObject
                                    // An image that is not selected is treated as possible shape
                                    // information; anything else is skipped by the continue that
                                    // follows.
                                    if (image == null || !image.selected) {
                                        val shapeInfo = obj as? ShapeInformation
                                        if (shapeInfo != null) {
                                            val scaledInfo = ShapeInformation(shapeInfo, pageSize)
                                            var infoBounds = GeometryUtils.boundsOf(scaledInfo.getPoints())
                                            val angle = GeometryUtils.toDegrees(scaledInfo.getRotation()).toDouble()
                                            // Fixed shape information is measured without rotation
                                            // even when it has an angle.
                                            if (angle != 0.0 && !scaledInfo.isFixed()) {
                                                var topLeft = PointF(infoBounds.left, infoBounds.top)
                                                var topRight = PointF(infoBounds.right, infoBounds.top)
                                                var bottomLeft = PointF(infoBounds.left, infoBounds.bottom)
                                                var bottomRight = PointF(infoBounds.right, infoBounds.bottom)
                                                val center = PointF(infoBounds.centerX(), infoBounds.centerY())
                                                topLeft = GeometryUtils.rotatePoint(topLeft, center, angle) ?: topLeft
                                                topRight = GeometryUtils.rotatePoint(topRight, center, angle) ?: topRight
                                                bottomLeft = GeometryUtils.rotatePoint(bottomLeft, center, angle) ?: bottomLeft
                                                bottomRight = GeometryUtils.rotatePoint(bottomRight, center, angle) ?: bottomRight
                                                infoBounds = GeometryUtils.scaleRect(
                                                    GeometryUtils.boundsOfPoints(PointLists.of(arrayOf(topLeft, topRight, bottomLeft, bottomRight))),
                                                    1 / pageScale
                                                )
                                                if (bounds != null) {
                                                    bounds = GeometryUtils.union(bounds, infoBounds)
                                                } else {
                                                    bounds = infoBounds
                                                }
                                            } else {
                                                val scaledBounds = GeometryUtils.scaleRect(infoBounds, 1 / pageScale)
                                                if (bounds != null) {
                                                    bounds = GeometryUtils.union(bounds, scaledBounds)
                                                } else {
                                                    bounds = scaledBounds
                                                }
                                            }
                                            // Marks that a shape was included, which later
                                            // enlarges the vertical inset by pageScale.
                                            hasShapeInfo = true
                                        }
                                        continue
                                    }
                                    // An image without a cached bitmap cannot be measured and does
                                    // not add to the bounds.
                                    val cachedBitmap = ImageCache.getCachedBitmap(pdfView.getCurDocumentKey(), image.getImageId())
                                        ?: continue
                                    val imageRect = image.computeDrawRects(
                                        width,
                                        android.util.Size(cachedBitmap.width, cachedBitmap.height)
                                    ).second
                                    // Rotation is compared exactly with 0.0; any other value goes
                                    // through the matrix path, which maps the rect to its rotated
                                    // bounding box.
                                    if (image.getRotation() == 0.0) {
                                        val scale = 1 / pageScale
                                        val left = imageRect.left * scale
                                        val top = imageRect.top * scale
                                        val scaledWidth = imageRect.width() * scale
                                        val scaledHeight = imageRect.height() * scale
                                        val scaledRect = RectF(left, top, scaledWidth + left, scaledHeight + top)
                                        if (bounds == null) {
                                            bounds = scaledRect
                                            continue
                                        }
                                        merged = RectF(bounds)
                                        // Union with two corners gives the same result as a full
                                        // rect union.
                                        merged.union(scaledRect.left, scaledRect.top)
                                        merged.union(scaledRect.right, scaledRect.bottom)
                                    } else {
                                        val matrix = Matrix()
                                        matrix.setRotate(
                                            GeometryUtils.toDegrees(image.getRotation()),
                                            imageRect.centerX(),
                                            imageRect.centerY()
                                        )
                                        val rotatedRect = RectF(imageRect)
                                        matrix.mapRect(rotatedRect)
                                        // When no bounds exist yet, this rect becomes the first
                                        // bounds through the shared assignment below.
                                        merged = GeometryUtils.scaleRect(rotatedRect, 1 / pageScale)
                                        if (bounds != null) {
                                            bounds = GeometryUtils.union(bounds, merged)
                                            continue
                                        }
                                    }
                                }
                            } else {
                                val scaledDrawing = DrawingShape(drawing, pageSize, false)
                                val drawingBounds: RectF
                                // Shapes with sides use the selection box's shape bounds; lines
                                // and curves use their point bounds.
                                if (drawing.hasSides()) {
                                    val shapeBounds = SelectionBox.getShapeBounds(scaledDrawing)
                                    val scale = 1 / pageScale
                                    val left = shapeBounds.left * scale
                                    val top = shapeBounds.top * scale
                                    val scaledWidth = shapeBounds.width() * scale
                                    val scaledHeight = shapeBounds.height() * scale
                                    drawingBounds = RectF(left, top, scaledWidth + left, scaledHeight + top)
                                } else {
                                    val points = if (drawing.getShapeType() == ShapeType.curve.value) {
                                        // A curve with no curve points adds nothing to the bounds.
                                        val curvePoints = scaledDrawing.getCurvePoints() ?: continue
                                        GeometryUtils.scalePoints(1 / pageScale, curvePoints, false)
                                    } else {
                                        GeometryUtils.scalePoints(1 / pageScale, scaledDrawing.getPoints(), true)
                                    }
                                    drawingBounds = GeometryUtils.boundsOf(points)
                                }
                                if (bounds == null) {
                                    bounds = drawingBounds
                                    continue
                                }
                                merged = RectF(bounds)
                                merged.union(drawingBounds.left, drawingBounds.top)
                                merged.union(drawingBounds.right, drawingBounds.bottom)
                            }
                            bounds = merged
                        }
                    }
                    // Nothing measurable was selected.
                    if (bounds == null) {
                        return@buildSticker null
                    }
                    val halfBorder = selectionBox.borderWidth / 2
                    val borderSize = SizeF(halfBorder, halfBorder)
                    val insetX = -borderSize.width
                    val insetY = -borderSize.height
                    // Negative insets grow the bounds by half the border width on each side, so
                    // the border is not clipped; shape info adds pageScale more vertically.
                    bounds.inset(insetX, if (hasShapeInfo) insetY - pageScale else insetY)
                    // Fits the longer side to maxStickerSize. Example: bounds 200x100 with a limit
                    // of 512 gives fitScale 2.56 and a 512x256 bitmap.
                    val fitScale = maxStickerSize / (if (bounds.width() > bounds.height()) bounds.width() else bounds.height())
                    val scaledLeft = bounds.left * fitScale
                    val scaledTop = bounds.top * fitScale
                    val scaledWidth = bounds.width() * fitScale
                    val scaledHeight = bounds.height() * fitScale
                    val stickerRect = RectF(scaledLeft, scaledTop, scaledWidth + scaledLeft, scaledHeight + scaledTop)
                    // Zero-size, NaN or infinite bounds would make createBitmap fail, so they
                    // yield no sticker.
                    if (stickerRect.width().isNaN() || stickerRect.width().isInfinite() || stickerRect.width() <= 0.0f ||
                        stickerRect.height().isNaN() || stickerRect.height().isInfinite() || stickerRect.height() <= 0.0f
                    ) {
                        return@buildSticker null
                    }
                    val bitmap = Bitmap.createBitmap(
                        stickerRect.width().toInt(),
                        stickerRect.height().toInt(),
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(bitmap)
                    // Moves the fitted bounds origin to the bitmap origin so page-space drawing
                    // lands inside the bitmap.
                    canvas.translate(-stickerRect.left, -stickerRect.top)
                    // Override colors, fill and dash apply only when the selection contains
                    // ball-pen drawings.
                    val matchesBallPen = if (selectionBox.useTypeValues) {
                        selectionBox.selectedTypeValues.contains(AnnotationType.drawingBallPen.value)
                    } else {
                        selectionBox.selectedObjectTypes.contains(AnnotationType.drawingBallPen)
                    }
                    // first: a copyrighted image was skipped, second: something was drawn
                    var drawFlags: android.util.Pair<Boolean, Boolean>? = null
                    if (selectionBox.getSelectedObjects().isNotEmpty()) {
                        val paint = Paint()
                        paint.isAntiAlias = true
                        if (pdfView.getCurCaptureMode() == PdfView.CaptureMode.NONE) {
                            // The document's color filter is applied only outside capture mode.
                            paint.colorFilter = ColorBlend.getColorFilter(pdfView.getPDFColorFilterMode())
                        }
                        val pageIndex = selectionBox.pageIndex
                        // Objects are drawn against the whole page scaled by fitScale, and the
                        // translation crops the bitmap to the selection.
                        val drawWidth = pdfView.getPageSizeInfo(pageIndex).width * fitScale
                        val drawHeight = pdfView.getPageSizeInfo(pageIndex).height * fitScale
                        if (!drawWidth.isNaN() && !drawWidth.isInfinite() && !(drawWidth <= 0.0f) &&
                            !drawHeight.isNaN() && !drawHeight.isInfinite() && !(drawHeight <= 0.0f)
                        ) {
                            val drawSize = SizeF(drawWidth, drawHeight)
                            var hasCopyrightImage = false
                            var drewAny = false
                            for (obj in selectionBox.getSelectedObjects()) {
                                val highlight = obj as? Shape
                                if (highlight != null) {
                                    val scaledHighlight = Shape(highlight, drawSize, false)
                                    HighlightRenderer.drawHighlightInfo(scaledHighlight, canvas, paint, scaledHighlight.getStrokeColor())
                                } else {
                                    val textBox = obj as? TextBox
                                    if (textBox != null) {
                                        // Drawn with the selected flag cleared so the selection
                                        // styling is left out of the sticker, and the flag is
                                        // restored right after.
                                        if (textBox.selected && !textBox.temporary) {
                                            textBox.selected = false
                                            TextDrawer.drawTextLines(
                                                paint,
                                                textBox,
                                                canvas,
                                                SizeF(drawWidth, drawHeight),
                                                false,
                                                pdfView.getPageRotation(pageIndex)
                                            )
                                            textBox.selected = true
                                        }
                                    } else {
                                        val image = obj as? CroppedImageObject
                                        if (image != null && image.selected) {
                                            val copyright = image.getCopyright()
                                            if (!copyright.isNullOrEmpty()) {
                                                hasCopyrightImage = true
                                            } else {
                                                val cachedBitmap = ImageCache.getCachedBitmap(pdfView.getCurDocumentKey(), image.getImageId())
                                                if (cachedBitmap != null) {
                                                    val imageSize = android.util.Size(cachedBitmap.width, cachedBitmap.height)
                                                    // Resets the alpha, which earlier drawing may have
                                                    // changed on the shared paint.
                                                    paint.alpha = 255
                                                    ImageCache.drawCachedImage(
                                                        canvas,
                                                        paint,
                                                        cachedBitmap,
                                                        imageSize,
                                                        ViewMetrics.imageScale,
                                                        drawWidth,
                                                        pdfView.getCurDocumentKey(),
                                                        image
                                                    )
                                                    drewAny = true
                                                }
                                            }
                                        }
                                        val shapeInfo = obj as? ShapeInformation
                                        if (shapeInfo != null) {
                                            val infoSize = SizeF(drawWidth, drawHeight)
                                            val scaledInfo = ShapeInformation(shapeInfo, infoSize)
                                            val infoPaint = Paint()
                                            infoPaint.color = shapeInfo.getStrokeColor()
                                            infoPaint.alpha = 255
                                            val curvePath: Path = CurvedLinePainter().buildPath(scaledInfo)
                                            CurvedLinePainter().drawShape(
                                                canvas,
                                                scaledInfo,
                                                curvePath,
                                                infoPaint,
                                                scaledInfo.getLineWidth(),
                                                shapeInfo.mirrored,
                                                pdfView.getZoom()
                                            )
                                            drewAny = true
                                        }
                                        // Objects that are not drawing shapes stop here; text
                                        // boxes and highlights reach the drewAny update below.
                                        val drawing = obj as? DrawingShape ?: continue
                                        val scaledDrawing = DrawingShape(drawing, drawSize, false)
                                        var strokeColor: Int? = selectionBox.overrideColor
                                        if (strokeColor != null && matchesBallPen) {
                                            val alpha = ViewMetrics.getEffectiveAlpha(drawing.getStrokeColor())
                                            // Keeps the original stroke's effective alpha and uses
                                            // only the RGB of the override color.
                                            strokeColor = Color.argb(
                                                alpha,
                                                Color.red(selectionBox.overrideColor!!),
                                                Color.green(selectionBox.overrideColor!!),
                                                Color.blue(selectionBox.overrideColor!!)
                                            )
                                        }
                                        if (selectionBox.overrideFillColor != null && matchesBallPen) {
                                            val alpha = ViewMetrics.getEffectiveAlpha(drawing.getStrokeColor())
                                            scaledDrawing.setFillColor(
                                                Color.argb(
                                                    alpha,
                                                    Color.red(selectionBox.overrideFillColor!!),
                                                    Color.green(selectionBox.overrideFillColor!!),
                                                    Color.blue(selectionBox.overrideFillColor!!)
                                                )
                                            )
                                        }
                                        val dashType = selectionBox.overrideDashType
                                        if (dashType != null && matchesBallPen) {
                                            scaledDrawing.setDashType(dashType)
                                        }
                                        ShapeTool().drawPathInfoWithPaint(
                                            scaledDrawing,
                                            canvas,
                                            paint,
                                            strokeColor ?: scaledDrawing.getStrokeColor()
                                        )
                                    }
                                }
                                // Set for every object type that reaches this point, including
                                // text boxes that were skipped because they were not selected.
                                drewAny = true
                            }
                            // drawFlags stays null when the scaled page size is invalid; that case
                            // is not treated as a failure.
                            drawFlags = android.util.Pair(hasCopyrightImage, drewAny)
                        }
                    }
                    val isCopyrighted: Boolean
                    if (drawFlags != null) {
                        // Nothing was drawn, so no sticker is returned.
                        if (!drawFlags.second) {
                            return@buildSticker null
                        }
                        if (drawFlags.first) {
                            onCopyrightObject.invoke(bitmap)
                            isCopyrighted = true
                        } else {
                            isCopyrighted = false
                        }
                    } else {
                        isCopyrighted = false
                    }
                    // Undoes the earlier translation.
                    canvas.translate(stickerRect.left, stickerRect.top)
                    val selectionRect = selectionBox.getUnionBounds(pageScale) ?: selectionBox.getScaledBounds(pageScale)
                    // Guards the page-width division below against zero.
                    if (width == 0.0f) {
                        width = 1.0f
                    }
                    // Normalize to page width
                    val normalizedRect = RectF(
                        selectionRect.left / width,
                        selectionRect.top / width,
                        selectionRect.right / width,
                        selectionRect.bottom / width
                    )
                    return@buildSticker SelectionStickerResult(bitmap, PageRect(normalizedRect), isCopyrighted)
                }

                // Single-annotation selection: only cropped images and text boxes produce a
                // sticker.
                val annotationSelection = pdfView.selectedAnnotation as? AnnotationSelectionView
                    ?: return@buildSticker null
                val pageIndex = annotationSelection.pageIndex
                val pageScale = pdfView.getPageScale(pageIndex)
                val pageRect = pdfView.getPageRect(pageIndex)
                val width = pageRect.width()
                val annotation = annotationSelection.annotationData
                val image = annotation as? CroppedImageObject
                if (image != null) {
                    val copyright = image.getCopyright()
                    if (!copyright.isNullOrEmpty()) {
                        return@buildSticker null
                    }
                    val cachedBitmap = ImageCache.getCachedBitmap(pdfView.getCurDocumentKey(), image.getImageId())
                    if (cachedBitmap != null) {
                        val imageSize = android.util.Size(cachedBitmap.width, cachedBitmap.height)
                        var imageRect = image.computeDrawRects(
                            width,
                            android.util.Size(cachedBitmap.width, cachedBitmap.height)
                        ).second
                        if (image.getRotation() != 0.0) {
                            val matrix = Matrix()
                            // Converts radians to degrees inline, matching toDegrees used
                            // elsewhere.
                            matrix.setRotate(
                                (image.getRotation() / 3.141592653589793 * 180.0f).toFloat(),
                                imageRect.centerX(),
                                imageRect.centerY()
                            )
                            imageRect = RectF(imageRect)
                            matrix.mapRect(imageRect)
                        }
                        val targetSide: Float
                        val rectSide: Float
                        if (imageRect.width() > imageRect.height()) {
                            // Both branches cap the target at the smaller of the size limit and
                            // the source image's longer side, so the sticker is never upscaled
                            // beyond the bitmap's resolution. Only the side measured differs.
                            targetSide = Math.min(maxStickerSize, Math.max(imageSize.width.toFloat(), imageSize.height.toFloat()))
                            rectSide = imageRect.width()
                        } else {
                            targetSide = Math.min(maxStickerSize, Math.max(imageSize.width.toFloat(), imageSize.height.toFloat()))
                            rectSide = imageRect.height()
                        }
                        val scale = targetSide / rectSide
                        val stickerRect = GeometryUtils.scaleRect(imageRect, scale)
                        val stickerBitmap = Bitmap.createBitmap(
                            stickerRect.width().toInt(),
                            stickerRect.height().toInt(),
                            Bitmap.Config.ARGB_8888
                        )
                        val canvas = Canvas(stickerBitmap)
                        canvas.translate(-stickerRect.left, -stickerRect.top)
                        val paint = Paint()
                        paint.isAntiAlias = true
                        if (pdfView.getCurCaptureMode() == PdfView.CaptureMode.NONE) {
                            paint.colorFilter = ColorBlend.getColorFilter(pdfView.getPDFColorFilterMode())
                        }
                        // The page width is scaled by the same factor so the image is drawn at the
                        // sticker scale.
                        ImageCache.drawCachedImage(
                            canvas,
                            paint,
                            cachedBitmap,
                            imageSize,
                            ViewMetrics.imageScale,
                            width * scale,
                            pdfView.getCurDocumentKey(),
                            image
                        )
                        canvas.translate(stickerRect.left, stickerRect.top)
                        // The frame is rotated the same way as the image, so the returned rect
                        // covers the visible rotated area.
                        val frame = GeometryUtils.scaleRect(annotationSelection.getAnnotationRect(), pageScale)
                        val rotateMatrix = Matrix()
                        rotateMatrix.setRotate(GeometryUtils.toDegrees(image.getRotation()), frame.centerX(), frame.centerY())
                        val rotatedFrame = RectF(frame)
                        rotateMatrix.mapRect(rotatedFrame)
                        val normalizedRect = GeometryUtils.normalizeRect(rotatedFrame, width)
                        return@buildSticker SelectionStickerResult(stickerBitmap, PageRect(normalizedRect), false)
                    }
                }
                val textBox = annotation as? TextBox
                if (textBox != null) {
                    val textRect = GeometryUtils.toPageRect(textBox.getFrame(), width)
                    // Same fit rule as the multi-object case; a zero-size frame gives an infinite
                    // scale.
                    val scale = maxStickerSize / (if (textRect.width() > textRect.height()) textRect.width() else textRect.height())
                    val stickerRect = GeometryUtils.scaleRect(textRect, scale)
                    val stickerBitmap = Bitmap.createBitmap(
                        stickerRect.width().toInt(),
                        stickerRect.height().toInt(),
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(stickerBitmap)
                    val paint = Paint()
                    paint.isAntiAlias = true
                    if (pdfView.getCurCaptureMode() == PdfView.CaptureMode.NONE) {
                        paint.colorFilter = ColorBlend.getColorFilter(pdfView.getPDFColorFilterMode())
                    }
                    canvas.translate(-stickerRect.left, -stickerRect.top)
                    // An unselected or temporary text box leaves the bitmap transparent.
                    if (textBox.selected && !textBox.temporary) {
                        val textWidth = pageRect.width() * scale
                        val textHeight = pageRect.height() * scale
                        TextDrawer.drawTextLines(
                            paint,
                            textBox,
                            canvas,
                            SizeF(textWidth, textHeight),
                            true,
                            pdfView.getPageRotation(pageIndex)
                        )
                    }
                    canvas.translate(stickerRect.left, stickerRect.top)
                    // The frame is returned as is, not normalized like the other branches.
                    SelectionStickerResult(stickerBitmap, textBox.getFrame(), false)
                } else {
                    null
                }
            }
            // Must be set before the popup callback can use the stored result.
            stickerRef.element = result
            if (result != null) {
                if (!result.isCopyrighted) {
                    val callbacks = fragment.dataSource
                    if (callbacks != null) {
                        callbacks.showStickerPopup(rect, result.bitmap, StickerRestoreCallback(fragment, stickerRef))
                    }
                }
            } else {
                if (!copyrightNoticeShown.element) {
                    Toast.makeText(
                        fragment.context,
                        fragment.getString(com.belvirix.flexcilnote.edu.R.string.add_selection_sticker_copyright_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    var stateFlag: Boolean = false

    data class SideNavigationPageMoveItem (
        val docKey: String,
        val pageIndex: Int,
        val pos: PointF
    ) { }

    inner class SidePageDragListener(val docKey: String?) : DragCallback {
        var isDragged: Boolean = false
        override fun onDragStart(pos: PointF) {
            isDragged = true
            docTabDragImage?.x = pos.x
            docTabDragImage?.y = pos.y
            docTabDragImage?.invalidate()

            if (this@WritingFragment.isPopupNoteVisible()) {
                dropHereBottomPopup?.setActivateUI(false)
                dropHereRightPopup?.setActivateUI(false)
                dropHereLeftPopup?.setActivateUI(false)
                popupNoteContainer?.updateDropGuide(true)
            } else {
                // Update Dim Overlay Guidelines
                val pt = PointF(pos.x, pos.y)
                // The minOf / Float.MIN_VALUE bounds collapse to the point itself for any
                // non-negative coordinate, which gives a zero-size rect at the touch point.
                // roundOut then turns it into an integer Rect that contains that point.
                val rectF = RectF(
                    minOf(Float.MAX_VALUE, pt.x),
                    minOf(Float.MAX_VALUE, pt.y),
                    if (Float.MIN_VALUE < pt.x) pt.x else Float.MIN_VALUE,
                    if (Float.MIN_VALUE < pt.y) pt.y else Float.MIN_VALUE
                )
                val currentSplitSize = Rect()
                rectF.roundOut(currentSplitSize)
                val fragment = this@WritingFragment
                updateDropHereGuides(fragment, currentSplitSize)
            }
        }

        override fun onDragMove(pos: PointF) {
            // Both the main and the popup PDF views drop their side navigation as soon as a drag
            // moves, so neither one keeps showing it during the drop.
            getPopupNotePdfView()?.setSideNavigationViewType(NavigationViewType.NONE)
            pdfView?.setSideNavigationViewType(NavigationViewType.NONE)
            // A move with no preceding start does nothing beyond clearing the drop guide. This
            // keeps a stray move from opening a page in the popup note.
            if (!isDragged) {
                popupNoteContainer?.clearDropGuide()
                isDragged = false
                return
            }

            // Analytics failures are caught so that a logging error never aborts the drag
            // handling.
            try {
                val event = Bundle()
                event.putString("stringValue", "dev_SidePageDrag_OpenPopupnote")
                event.putString("osValue", "android")
                AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", event)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // A pending side-navigation move takes precedence over the listener's own docKey.
            // Without a pending move the target page defaults to 0.
            val pdfDocKey = pendingPageMove?.docKey ?: docKey
            val pageIndex = pendingPageMove?.pageIndex ?: 0
            var isCopyright = false
            if (pdfDocKey != null) {
                val item = DocumentManager.obtainSession(pdfDocKey)
                val isPdf = item?.isPdf() == true || item?.isPlanner() == true
                val copyright = item?.document?.copyright
                isCopyright = copyright != null && !DocumentRegistry.isRegistered(copyright)
            }
            val isOpenSplitMode = popupNoteContainer?.getSplitPopupMode() ?: false

            val toolType = ConfigManager.toolSettings.getToolType().ordinal
            dropHereBottomPopup?.visibility = View.GONE
            dropHereRightPopup?.visibility = View.GONE
            dropHereLeftPopup?.visibility = View.GONE
            if (isCopyright) {
                view?.post(WritingLayoutRunnable(this@WritingFragment, 8))
            } else if (pdfDocKey != null) {
                // A different document is loaded first, and the page action is delayed by 300 ms
                // so it runs after the scroll runnable has posted. The same document only needs a
                // page move when the page differs.
                if (pdfDocKey != popupNoteContainer?.getCurrentDocKey()) {
                    popupNoteContainer?.post(PageScrollRunnable(pdfDocKey, pageIndex, 2, this@WritingFragment))
                    popupNoteContainer?.postDelayed(PageActionRunnable(this@WritingFragment, pageIndex), 300)
                } else if (popupNoteContainer?.getCurrentPage() != pageIndex) {
                    getPopupNotePdfView()?.prepareForPageMove()
                    getPopupNotePdfView()?.moveToPage(pageIndex, false)
                    if (isOpenSplitMode) {
                        // When split mode is already open, it is toggled again after the page jump
                        // using the current tool type.
                        toggleSplitPopup(toolType, true, true)
                    }
                }
            }
            // The drag state is reset after every handled move, so the next move without a new
            // start clears the drop guide and returns early.
            isDragged = false
            popupNoteContainer?.clearDropGuide()
        }

        override fun onDragEnd() {
            isDragged = false
        }
    }

    inner class SidePopupDragListener(val pageNumber: Int?, var lastPos: PointF?) : DragCallback {
        override fun onDragStart(pos: PointF) {
            lastPos = pos
            docTabDragImage?.x = pos.x
            docTabDragImage?.y = pos.y
            docTabDragImage?.invalidate()

            // Update Dim Overlay Guidelines
            val pt = PointF(pos.x, pos.y)
            val rectF = RectF(
                minOf(Float.MAX_VALUE, pt.x),
                minOf(Float.MAX_VALUE, pt.y),
                if (Float.MIN_VALUE < pt.x) pt.x else Float.MIN_VALUE,
                if (Float.MIN_VALUE < pt.y) pt.y else Float.MIN_VALUE
            )
            val currentSplitSize = Rect()
            rectF.roundOut(currentSplitSize)
            if (this@WritingFragment.isPopupNoteVisible() || this@WritingFragment.isSplitPopupMode()) {
                popupNoteContainer?.updateDropGuide(false)
            } else {
                // Lock the bottom drop area for PDF and planner documents, or when no document is open
                val curDocumentKey = pdfView?.getCurDocumentKey()
                if (curDocumentKey != null) {
                    val item = DocumentManager.obtainSession(curDocumentKey)
                    if (item?.isPdf() == true || item?.isPlanner() == true) {
                        dropHereBottomPopup?.setLockUi(true)
                    } else {
                        dropHereBottomPopup?.setLockUi(false)
                    }
                } else {
                    dropHereBottomPopup?.setLockUi(true)
                }
                dropHereRightPopup?.setLockUi(false)
                dropHereLeftPopup?.setLockUi(false)
                dropHereBottomPopup?.visibility = View.VISIBLE
                // In compact layouts only the bottom drop target is offered, and the side targets
                // stay hidden.
                dropHereRightPopup?.visibility = if (ViewMetrics.isCompactLayout()) View.GONE else View.VISIBLE
                dropHereLeftPopup?.visibility = if (ViewMetrics.isCompactLayout()) View.GONE else View.VISIBLE
                updateDropHereGuides(this@WritingFragment, currentSplitSize)
            }
        }

        override fun onDragMove(pos: PointF) {
            getPopupNotePdfView()?.setSideNavigationViewType(NavigationViewType.NONE)
            pdfView?.setSideNavigationViewType(NavigationViewType.NONE)
            // The popup-open task is dispatched only when no popup or split popup is showing and a
            // start position was recorded. Otherwise the move just hides the drop targets.
            if (!isPopupNoteVisible() && !isSplitPopupMode() && lastPos != null) {
                try {
                    val event = Bundle()
                    event.putString("stringValue", "dev_SidePageDrag_OpenPopupnote")
                    event.putString("osValue", "android")
                    AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", event)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Task 19 is posted to the view queue with this listener, so the popup opens after
                // the current touch handling finishes.
                view?.post(DispatchTask(this@WritingFragment, 19, this))
                popupNoteContainer?.clearDropGuide()
            } else {
                dropHereBottomPopup?.visibility = View.GONE
                dropHereRightPopup?.visibility = View.GONE
                dropHereLeftPopup?.visibility = View.GONE
            }
        }

        override fun onDragEnd() {
            dropHereBottomPopup?.visibility = View.GONE
            dropHereRightPopup?.visibility = View.GONE
            dropHereLeftPopup?.visibility = View.GONE
            popupNoteContainer?.clearDropGuide()
        }
    }

    inner class GripperDragListener : DrawingGestureSession {
        override fun onStart(toolType: Int, point: PointF, pointRaw: PointF) {
            lastGripperX = pointRaw.x.toInt()
            gripperHandle?.getGripperLine()?.visibility = View.GONE
        }

        override fun onMove(point: PointF, pointRaw: PointF) {
            // The delta is measured against the gripper start position, not the previous move
            // event, so each move applies the total drag distance to the current split size.
            val deltaX = lastGripperX - pointRaw.x.toInt()
            if (this@WritingFragment.isSplitPopupMode()) {
                // Adjust split popup width
                try {
                    gripperHandle?.let { handle ->
                        // Half of the gripper width
                        val gripperWidth = resources.getDimension(R.dimen.writing_split_popupnote_gripper_width) / 2

                        // Get the current split size
                        val currentSplitSize = popupNoteContainer?.getSplitPopupSize() ?: return

                        // Check if the gripper is left/right
                        val isLeftPopup = dividerView?.visibility == View.VISIBLE

                        // Calculate new width
                        val newWidth = if (isLeftPopup) {
                            currentSplitSize.width + deltaX
                        } else {
                            currentSplitSize.width - deltaX
                        }
                        val maxPopupWidth = ViewMetrics.getMaxPopupWidth()
                        val parentWidth = this@WritingFragment.requireView().width
                        val minimumWidth = maxPopupWidth.toFloat()
                        // Clamp order: the minimum-width check runs first, so a popup narrower
                        // than getMaxPopupWidth() plus half the gripper snaps to that minimum.
                        // Only after that is the remaining parent width checked. For example, with
                        // a max popup width of 400, parent 1600 and newWidth 1300, the remaining
                        // 300 is under 400, so the width becomes max(1600 - 400, 400) = 1200.
                        val clampedWidth: Float = if (newWidth - gripperWidth < minimumWidth) {
                            minimumWidth
                        } else if (parentWidth - newWidth < minimumWidth) {
                            maxOf((parentWidth - maxPopupWidth).toFloat(),
                                  minimumWidth)
                        } else {
                            newWidth
                        }

                        // Move gripper with final width
                        val bottomDividerX: Float
                        // For a left popup the bottom divider is anchored at parentWidth - width,
                        // and the handle is centred on that edge. For a right popup the divider
                        // starts at 0 and the handle is centred at the popup's width.
                        if (isLeftPopup) {
                            bottomDividerX = parentWidth - clampedWidth
                            handle.x = bottomDividerX - gripperWidth
                        } else {
                            handle.x = clampedWidth - gripperWidth
                            bottomDividerX = 0f
                        }

                        // This cast throws if bottomDividerView is null or not in a FrameLayout.
                        // The surrounding catch swallows that, so the move is skipped silently.
                        val params = bottomDividerView?.layoutParams as FrameLayout.LayoutParams
                        params.width = clampedWidth.toInt()
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT

                        // set position of bottom divider
                        bottomDividerView!!.x = bottomDividerX

                        // A fresh LayoutParams holding only width and height replaces the old one,
                        // so any margins or gravity on the bottom divider are dropped.
                        bottomDividerView!!.layoutParams = FrameLayout.LayoutParams(params.width, params.height)
                        bottomDividerView!!.requestLayout()
                        if (bottomDividerView!!.visibility != View.VISIBLE) {
                            bottomDividerView!!.visibility = View.VISIBLE
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }

        override fun onEnd(point: PointF, pointRaw: PointF) {
            // Task 5 runs 250 ms after release, which gives the last gripper layout request time
            // to apply.
            view?.postDelayed(WritingTaskRunnable(this@WritingFragment, 5), 250)
        }
        override fun cancel() { }

        override val touchStartToolType = 0
    }

    // Names the editor's pieces call for members written above under another name.

    fun getAudioPlayerControl(): AudioPlayerControlLayout? = audioPlayerControl()

    // Property form of getPdfDocument() for callers that read it as a value.
    val pdfDocument: PdfDocumentSession?
        @JvmName("pdfDocumentNow") get() = getPdfDocument()

    @JvmName("popupNotePdfViewOf")
    fun popupNotePdfView(): AnnotationPDFView? = getPopupNotePdfView()

    fun showSelectionPopup() = updateSelectionPopupMenu()

    fun showSelectionPopupMenu(type: SelectionType, rect: RectF?, objInfo: MultipleObjectSelectionInfo?, flag: Boolean) =
        showSelectionMenu(type, rect, objInfo, flag)

    fun hideSelectionPopupMenu(hidden: Boolean) = updatePopupMenus(hidden)

    fun isSplitPopupNote(): Boolean = isSplitPopupMode()

    // Method forms of the drop-guide properties, for callers that use getter calls.
    @JvmName("dropHereBottomPopupOf")
    fun getDropHereBottomPopup(): DropHereBottomPopupContainer? = dropHereBottomPopup

    @JvmName("dropHereLeftPopupOf")
    fun getDropHereLeftPopup(): DropHereBottomPopupContainer? = dropHereLeftPopup

    @JvmName("dropHereRightPopupOf")
    fun getDropHereRightPopup(): DropHereBottomPopupContainer? = dropHereRightPopup

    /** Leaves object editing: the edit mode goes back to none, the selection stays. */
    fun resetEditing() {
        editMode = ObjectEditMode.NONE
        activeObjectEditMode = ObjectEditMode.NONE
    }

    /** A gesture changed the selection: its popup menu follows it. */
    fun onAnnotationChanged() = showSelectionPopup()

    /**
     * Moves the selection back in the page's drawing order. Pages order objects only to an edge
     * (PageModel.Edge), so one step back sends the selection to the back.
     */
    fun sendSelectionBackward(fragment: WritingFragment) = sendObjOdrDirection(fragment, Edge.TOP)

    /** A dragged pen or tool button was let go: the drag image goes away. */
    override fun drawPoint(fromIndex: Int, toIndex: Int, x: Float, y: Float, isPenArea: Boolean) =
        onDragEnd(fromIndex, toIndex, x, y, isPenArea)

    fun getPageLayoutMode(): PageLayoutMode = pageLayoutMode()

    /** A drag of the selection ended: its menu, hidden while it moved, shows where it now is (as after the menu's drag). */
    fun resetSelection() = showSelectionPopup()

    fun hideAudioPlayer() = hideAudioPlayerControl()

    fun findPdfViewAt(point: PointF): Pair<AnnotationPDFView?, PointF> = getPdfViewAndOffset(point)

    fun currentToolKind(): ToolKind = currentTouchTarget()

    /** The route of the touch under way; worked out again on each event from the tool state. */
    fun getInputMode(): ToolKind = currentTouchTarget()

    fun recordPageAction(pageIndex: Int) = recordPageMove(pageIndex)

    fun clearCaches() = clearAnnotationCaches()

    /** Opens a document by key, as [openDocument] with the document key, page, path and first-open flag. */
    fun showDocument(documentKey: String?, pageIndex: Int?, path: String?, isFirst: Boolean): Boolean =
        openDocument(documentKey, pageIndex, path, isFirst)

    fun openFileItem(documentKey: String?, pageIndex: Int?, path: String?, isFirst: Boolean): Boolean =
        openDocument(documentKey, pageIndex, path, isFirst)

    fun openDocumentKey(docKey: String, page: Int?, reset: Boolean): Boolean = openDocument(docKey, page, reset)

    fun applySelectionUpdate(animated: Boolean, screenshot: Boolean) = syncPlaybackPosition(animated, screenshot)

    /** Audio playing mode on the pages: true lays the views out again first (see the companion's form). */
    fun updateAudioPlayingMode(deferred: Boolean) = updateAudioPlayingMode(this, deferred)

    /**
     * The action button tapped again while the text box tool is on: any open text box editor is
     * closed and selections are cleared (no text style popup class is in the tree).
     */
    fun handleDismissAction() {
        // The first tap picks the text box tool, as the other tools' buttons pick theirs.
        if (!PenManager.isTextBoxMode()) {
            PenManager.selectTextBoxTool()
            return
        }
        if (TextBoxEditorManager.isVisible()) {
            TextBoxEditorManager.detachEditor()
        }
        clearSelections()
    }

    /**
     * Jumps to an object an audio recording synced near the playback time: to its page when docKey
     * is the open document, else opens that document at the page. False when the document is not
     * loaded or no longer holds the page, so the caller tries its next candidate.
     */
    fun moveToSyncObject(docKey: String, pageKey: String, objectKey: String): Boolean {
        val session = CacheRegistry.getDocument(docKey) ?: return false
        val pageIndex = session.getPageIndex(pageKey)
        if (pageIndex < 0) return false
        if (pdfView?.getCurDocumentKey() == docKey) {
            goToPageWithSelection(pageIndex, true, false)
        } else {
            openDocumentByKey(docKey, pageIndex, null, false)
        }
        return true
    }

    fun applyIndexChange(index: Int?) = updateAnnotationView(index)

    // Item, annotation and redraw events all end in the same toolbar refresh.
    fun refreshItemState(isForceRefresh: Boolean) = refreshToolbarLayout(isForceRefresh)

    fun updateItemState(isForceRefresh: Boolean) = refreshToolbarLayout(isForceRefresh)

    fun updateAnnotationState(isForceRefresh: Boolean) = refreshToolbarLayout(isForceRefresh)

    fun refreshAnnotationState(isForceRefresh: Boolean) = refreshToolbarLayout(isForceRefresh)

    fun refreshPdfState(isForceRefresh: Boolean) = refreshToolbarLayout(isForceRefresh)

    fun updateToolbarButtons(isForceRefresh: Boolean) = refreshToolbarLayout(isForceRefresh)

    fun updateToolbarStatus() = refreshToolbarState()

    fun showToast(resId: Int) {
        Toast.makeText(context ?: return, resId, Toast.LENGTH_SHORT).show()
    }

    /** A stylus (pen tip or eraser end) counts for palm rejection; fingers do not. */
    fun isStylusEvent(event: MotionEvent): Boolean {
        val toolType = event.getToolType(0)
        return toolType == MotionEvent.TOOL_TYPE_STYLUS || toolType == MotionEvent.TOOL_TYPE_ERASER
    }

    /** Closes the balloon popup and the fragment's own popups before the split gripper moves. */
    fun dismissOverlays() {
        dataSource?.dismissPopup()
        dismissPopup()
    }

    /** Cancelling drops the selection and whatever object edit was under way. */
    fun cancelCurrentAction() {
        editMode = ObjectEditMode.NONE
        clearSelections()
    }

    /** Re-lays out the popup note pane once a document is opened in it. */
    fun updatePopupNoteLayout() {
        if (isSplitPopupMode()) {
            layoutSplitPopupNote(false)
        } else {
            popupNoteContainer?.refreshLayout()
        }
    }

    /** A dropped tool button has been taken in: the toolbar is refreshed and the caller's adapter told. */
    fun onReady(resultListener: ActionCallback) {
        refreshToolbarLayout(false)
        resultListener.onFinished()
    }

    /**
     * Marks a toolbar drag as held (a press on the docked bar's handle or the floating toolbar) or
     * over. It is no input-mode switch: the mode button's tap switches the mode on its lift.
     */
    fun setGestureMode(enabled: Boolean) {
        isToolbarDragging = enabled
    }

    /** Tells the user that a note or planner reached the page limit, so no page is added. */
    fun showPageLimitPopup(anchor: Rect?) {
        val ctx = context ?: return
        Toast.makeText(ctx, ctx.getString(R.string.msg_page_limit_reached, DocumentManager.pageLimit), Toast.LENGTH_SHORT).show()
    }

    /** Drops each view's drawn annotation caches, so the pages are drawn again from their models. */
    fun resetAnnotationCache(view: AnnotationPDFView?) {
        view?.clearAnnotationCaches()
    }

    /** Whether the main view can go to [pageIndex]: one of the open document's pages. */
    fun isPageMovable(pageIndex: Int): Boolean {
        val count = pdfView?.getPageCount() ?: return false
        return pageIndex in 0 until count
    }

    @get:JvmName("audioPlayerControlNow")
    val audioPlayerControl: AudioPlayerControlLayout? get() = audioPlayerControl()
}
