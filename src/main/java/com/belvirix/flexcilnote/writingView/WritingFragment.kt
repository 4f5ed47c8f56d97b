package com.belvirix.flexcilnote.writingView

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
import action.ActionListener
import app.audio.PlaybackControls
import app.writing.listeners.WritingViewCallbacks
import clipboard.ClipHolder
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerPackManager
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerProvider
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
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy.LowLatencySurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteGripperHandle
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteTitleBar
import com.belvirix.flexcilnote.writingView.writingContent.scroll.PDFPageHistoryLayoutHandle
import app.content.ContentInfo
import app.control.ViewMetrics
import document.DocumentController
import app.input.DrawingGestureHandler
import drawing.DrawingModeManager
import app.input.ModeChangeListener
import drawing.ToolSelectionHost
import app.writing.listeners.ActivityFlagUpdater
import app.writing.listeners.ToolListener
import editor.WritingSession
import guide.GuideController
import ink.InkRenderer
import app.drawing.model.CopyrightPolicy
import app.drawing.model.StoragePaths
import app.drawing.model.ToolMode
import pdf.gesture.GestureListener
import pagelayout.PageLayoutHelper
import app.drawing2.PageRect
import pageview.ScrollController
import pageview.UndoStack
import pdfview.PdfView
import writing.pen.PenManager
import recorder.RecordingController
import app.shape.ShapeObject
import annotation.RecentSticker
import annotation.StickerPackage
import app.sticker.StickerProviderHolder
import geometry.FileStorage
import app.drawing3.StrokeRenderer
import app.editing.TextBoxEditorManager
import app.document.core.TextCallback
import java.io.File

class WritingFragment() : Fragment(), DrawingGestureHandler, ToolSelectionHost.ToolSelectionListener, GestureConnectorView.MovableHitTester, GestureConnectorView.ThreeFingerListener, GestureConnectorView.LongpressHitTester, GestureListener, TextBoxEditorManager.EditorCallbacks, ActionListener, ModeChangeListener, PdfView.Callback, StrokeRenderer, ToolListener {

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

    inner class ItemChangeListener : TextCallback {

        override fun onFirst(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onSecond(id: String) {
            refreshToolbarLayout(false)
        }

    }

    inner class PdfViewListener : AnnotationPDFView.Callback {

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
    var pageHistoryHandle: PDFPageHistoryLayoutHandle? = null
    var guideController: GuideController? = null
    var pageLayoutHelper: PageLayoutHelper? = null
    var snapshotBitmap: Bitmap? = null
    var gestureConnectorView: GestureConnectorView? = null
    var popupNoteGripperHandle: PopupNoteGripperHandle? = null
    var henaDrawingSurfaceView: HenaDrawingSurfaceView? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null
    var popupNoteCloseButton: ImageButton? = null
    var popupNoteTitleBar: PopupNoteTitleBar? = null
    var popupNoteLayout: RelativeLayout? = null
    var draggableToolbarButton: DraggableToobarImageButton? = null
    var writingToolbarLayout: WritingToolbarLayout? = null
    var redDotLayout: RedDotLayout? = null
    var penButtonListView: PenButtonListView? = null
    var toolbarDragStartX: Float = 0.0f
    var toolButtonListView: ToolButtonListView? = null
    var isToolbarDragging: Boolean = false
    var toolbarButtonsLayout: LinearLayout? = null
    var renderThread: HandlerThread? = null
    var inkRenderer: InkRenderer? = null
    var undoButton: ImageButton? = null
    var playbackControls: PlaybackControls? = null
    var redoButton: ImageButton? = null
    var recordingController: RecordingController? = null
    var bookmarkButton: ImageButton? = null
    var isFirstLayout: Boolean = false
    var moreMenuButton: ImageButton? = null
    var pendingPageMove: SideNavigationPageMoveItem? = null
    var pageListButton: ImageButton? = null
    var isPopupNoteVisible: Boolean = false
    var docTabListView: DocTabListViewLayout? = null
    var toolbarLogoImage: ImageView? = null
    var isRecordingMode: Boolean = false
    var syncStatusImage: ImageView? = null
    var gestureListener: GestureListener? = null
    var isLoaded: Boolean = false
    var guideViewContainer: GuideViewContainer? = null
    var writingSession: WritingSession? = null
    var leftToolbarLayout: LinearLayout? = null
    var documentController: DocumentController? = null
    var centerToolbarLayout: LinearLayout? = null
    var recordingToolbarSetLayout: RecordingToolbarSetLayout? = null
    var rightToolbarLayout: LinearLayout? = null
    var audioPlayerUIContainer: AudioPlayerUIContainer? = null
    var contentLayoutView: View? = null
    var rootLayoutView: View? = null
    var lowLatencySurfaceView: LowLatencySurfaceView? = null
    var popupNotePdfView: AnnotationPDFView? = null
    var draggingSurfaceView: DraggingSurfaceView? = null
    var popupMenuViewContainer: PopupMenuViewContainer? = null
    var secondaryPdfView: AnnotationPDFView? = null
    var isSplitMode: Boolean = false
    var lassoButton: ImageButton? = null
    var floatingToolContainer: FloatingToolContainer? = null
    var blinkAnnotationView: BlinkAnnotationView? = null
    var touchCount: Int = 0
    var isScrolling: Boolean = false
    var isZooming: Boolean = false
    var isLongPressed: Boolean = false
    var syncAnimatingView: SyncAnimatingView? = null
    var zoomScale: Float = 1.0f
    val contentTouchListener: ContentTouchListener = ContentTouchListener()
    val toolSelectionHost: ToolSelectionHost = ToolSelectionHost(this)
    var touchDownPoint: PointF = PointF(0.0f, 0.0f)
    val drawingModeManager: DrawingModeManager = DrawingModeManager
    var objectEditMode: ObjectEditMode = ObjectEditMode.NONE
    var lastTouchPoint: PointF = PointF()
    var selectedIndex: Int = -1
    var dragOffset: PointF = PointF(0.0f, 0.0f)
    var undoStack: UndoStack = UndoStack()
    var toolbarDragOffset: Pair<Float, Float> = Pair(0.0f, 0.0f)

    val callbackHandler: WritingViewCallbacks = object : WritingViewCallbacks {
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
                    val decode = FileStorage.BitmapDecoder.decode(file)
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
            val bottomRect: Rect? = fragment.dropHereBottomPopup()?.getGuideDisplayRect()
            val rightRect: Rect? = fragment.dropHereRightPopup()?.getGuideDisplayRect()
            val leftRect: Rect? = fragment.dropHereLeftPopup()?.getGuideDisplayRect()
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
                (fragment.dropHereBottomPopup() ?: return).setActivateUI(true)
            } else if (rightRect != null && rightRect.intersect(rightGuideRegion)) {
                (fragment.dropHereRightPopup() ?: return).setActivateUI(true)
            } else if (leftRect != null && leftRect.intersect(leftGuideRegion)) {
                (fragment.dropHereLeftPopup() ?: return).setActivateUI(true)
            } else {
                fragment.dropHereBottomPopup()?.setActivateUI(false)
                fragment.dropHereRightPopup()?.setActivateUI(false)
                fragment.dropHereLeftPopup()?.setActivateUI(false)
            }
        }

        // Adds a sticker made from the bitmap to the pack at the given index in the adapter's
        // list. Nothing happens when the index is negative, when it is past the end of the list,
        // or when createSticker returns null.
        fun addStickerFromBitmap(fragment: WritingFragment, bitmap: Bitmap?, pageRect: PageRect, index: Int, addToCollection: Boolean) {
            if (index < 0) {
                return
            }
            val stickerPackIdentifier: String? = StickerProviderHolder().getStickerAdapter().getStickerList().getOrNull(index) as String?
            if (stickerPackIdentifier != null) {
                val stickerPack: StickerPackage? = StickerProviderHolder().getStickerAdapter().findStickerPack(stickerPackIdentifier)
                val toast: Toast
                if (stickerPack != null) {
                    val stickerList: MutableList<RecentSticker> = stickerPack.getStickers()
                    // Once the pack holds maxPremiumCount stickers or more, the new sticker is not
                    // created and only the limit toast is shown.
                    if (stickerList.size >= StickerProvider().maxPremiumCount) {
                        // The duration argument 0 is Toast.LENGTH_SHORT.
                        toast = Toast.makeText(fragment.context, String.format(fragment.getString(R.string.stickerpack_limit_count), *arrayOf<Any>(StickerProviderHolder().getStickerAdapter().maxPremiumCount)), 0)
                    } else {
                        val recentSticker: RecentSticker? = StickerProviderHolder().getStickerAdapter().createSticker(bitmap, pageRect, stickerPackIdentifier)
                        if (recentSticker == null) {
                            return
                        }
                        stickerList.add(recentSticker)
                        // The pack is stored again as a new StickerPackage carrying the grown
                        // list. The title and content code are asserted non-null here, so a pack
                        // missing either throws at this point.
                        StickerProviderHolder().getStickerAdapter().addStickerToPack(StickerPackage(stickerPackIdentifier, stickerPack.getTitle()!!, stickerPack.getContentCode()!!, stickerPack.getCopyright(), stickerPack.getPassword(), stickerList), stickerPackIdentifier)
                        if (addToCollection) {
                            StickerPackManager.addToCollections(ContentInfo(stickerPackIdentifier, "", "", stickerPackIdentifier, System.currentTimeMillis()))
                        }
                        fragment.refreshStickerList()
                        // The activity flag update runs 250 ms later, after refreshStickerList has
                        // been called. It is skipped when the fragment has no view.
                        fragment.view?.postDelayed(ActivityFlagUpdater(fragment, addToCollection), 250L)
                        toast = Toast.makeText(fragment.context, fragment.getString(R.string.add_selection_sticker_complete), 0)
                    }
                } else {
                    toast = Toast.makeText(fragment.context, fragment.getString(R.string.add_selection_sticker_complete), 0)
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
                            Toast.makeText(fragment.context, R.string.msg_copied_image, 0).show()
                            return
                        }
                        return
                    }
                    ShapeObject.SelectionType.STICKYNOTE_OBJECT, ShapeObject.SelectionType.MULTIPLE_OBJECT, ShapeObject.SelectionType.MULTIPLE_OBJECT_MIXEDTYPE -> {
                        if (fragment.copyObjectsToClipboard()) {
                            Toast.makeText(fragment.context, R.string.msg_copied_annotations, 0).show()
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
                        Toast.makeText(fragment.context, R.string.msg_copied_text, 0).show()
                    }
                }
            }
        }
    }
}
