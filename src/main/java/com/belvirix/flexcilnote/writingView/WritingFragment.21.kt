package com.belvirix.flexcilnote.writingView

import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import android.util.SizeF
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.WritingToolbarLayout
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.AudioPlayerUIContainer
import com.belvirix.flexcilnote.writingView.writingContent.DraggingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import com.belvirix.flexciljsonmodel.jsonmodel.document.ScrapItem
import app.annotation.selection.ImageObject
import common.PageGeometry
import common.UIConstants
import app.settings.ConfigManager
import controller.WritingController
import editor.EditorListener
import geometry.LineData
import geometry.PointData
import geometry.RectData
import hena.DrawingToolType
import hena.HenaGestureDetector
import hena.HenaStateListener
import hena.HenaSurfaceListener
import app.input.StrokeSampler
import history.UndoItem
import input.TouchEventHandler
import items.ItemStateListener
import media.MediaListener
import objects.HighlightObject
import objects.PageObject
import app.shape.ShapeObject
import objects.StrokeObject
import app.annotation.selection.TextBoxObject
import panel.PanelListener
import pdfview.BasePdfView
import recognizer.ShapeRecognizer
import recognizer.Trajectory
import scrap.ReferenceMode
import selection.GroupSelection
import selection.ImageSelection
import selection.TextSelection
import textbox.TextBoxController
import tools.ToolState
import touch.TouchEventListener
import transform.ImageTransformState
import transform.MultiObjectSelection
import transform.ObjectSelection
import transform.SnapGuide
import transform.TextBoxTransformState
import types.CopyrightAction
import types.CopyrightManager
import types.CopyrightNotice
import types.ObjectType
import app.drawing.model.ToolMode
import undo.GroupTransformUndoItem
import undo.ImageTransformUndoItem
import undo.TextBoxTransformUndoItem
import geometry.GeometryUtils

class WritingFragment : Fragment(),
    TouchEventListener,
    HenaSurfaceListener,
    HenaGestureDetector.Listener,
    GestureConnectorView.TouchListener,
    GestureConnectorView.ScrollListener,
    GestureConnectorView.ZoomListener,
    EditorListener,
    TextBoxController.Listener,
    MediaListener,
    HenaStateListener,
    BasePdfView.PdfViewListener,
    PanelListener {

    var touchHandler: TouchEventHandler? = null
    var drawingSurface: HenaDrawingSurfaceView? = null
    var toolbarLayout: WritingToolbarLayout? = null
    var writingController: WritingController? = null
    var audioPlayerContainer: AudioPlayerUIContainer? = null
    var contentView: View? = null
    var penPdfView: AnnotationPDFView? = null
    var draggingSurface: DraggingSurfaceView? = null
    var activePdfView: AnnotationPDFView? = null
    var dragPinchActive = false
    var touchCancelled = false
    var consumeNextTouch = false
    val drawingHelper = HenaGestureDetector(this)
    var penOffset = PointF()
    val strokeSampler = StrokeSampler()
    var editMode = DragState.NONE
    var lastTouchPoint = PointF()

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

    enum class DragState {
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
            DragState.DRAG_OBJECT_SELECTION -> {
                this.editMode = DragState.NONE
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
                                    ScrapItem.Type.text,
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
                                        ScrapItem.Type.text,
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
                                ScrapItem.Type.image,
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
                                                when (second.getType()) {
                                                    ScrapItem.Type.text ->
                                                        activePdfView?.copyrightContentPolicy?.restrictText != true
                                                    ScrapItem.Type.image ->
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
            DragState.MOVING_OBJECT -> activePdfView?.finishMove(editMode, ptInView)
            DragState.LINE_START, DragState.LINE_END,
            DragState.RESIZING_LT, DragState.RESIZING_RT, DragState.RESIZING_LB, DragState.RESIZING_RB,
            DragState.RESIZING_L, DragState.RESIZING_T, DragState.RESIZING_R, DragState.RESIZING_B -> {
                activePdfView?.let { pdfView ->
                    val pdfViewerAnnotation = pdfView.selectedAnnotation

                    // Locked or non-transforming selections skip finalisation but still reset the
                    // edit mode and selection below.
                    if (pdfViewerAnnotation != null && pdfViewerAnnotation.isTransforming() && pdfViewerAnnotation.isLocked().not()) {
                        pdfView.selectedAnnotation?.dragState = DragState.NONE.ordinal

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
                                                    pdfView.curDocumentKey,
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
                                                    pdfView.curDocumentKey,
                                                    pdfPageIndex,
                                                    currentState,
                                                    initialState
                                                )
                                            pdfView.addUndoItem(movingItem)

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
                editMode = DragState.NONE

                // A finger stroke still in progress keeps the selection and resets only the
                // editing state.
                if (!bStrokeActive)
                    resetSelection()
                else
                    this.resetEditing()
                return
            }
            DragState.SIDES_CONTROL, DragState.LINE_CONTROL -> {
                activePdfView?.let { pdfView ->
                    val pdfViewerAnnotation = pdfView.selectedAnnotation

                    if (pdfViewerAnnotation != null && pdfViewerAnnotation.isTransforming() && pdfViewerAnnotation.isLocked().not()) {
                        pdfView.selectedAnnotation?.dragState = DragState.NONE.ordinal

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
                                                pdfView.curDocumentKey,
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
                editMode = DragState.NONE

                if (!bStrokeActive)
                    resetSelection()
                else
                    this.resetEditing()
                return
            }
            DragState.ROTATE_OBJECT -> run rotate@{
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
                                pdfViewerView.curDocumentKey,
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
                                pdfViewerView.curDocumentKey,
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
                        val referCoord = pdfViewerView.getScale(pageIndexInPdf)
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
                            if (annot is ShapeObject) {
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
                        selectedAnno.dragState = DragState.NONE.ordinal
                        // startAngle is set to the final angle so the next rotation starts from
                        // where this one ended.
                        selectedAnno.startAngle = selectedAnno.angle

                        // Add undo item after finishing rotation
                        pdfViewerView.pdfDocumentItem?.let { pdfDocItem ->
                            val pdfPageIndex =
                                pdfDocItem.getPageKey(selectedAnno.pageIndex) ?: return@rotate
                            val currentState = selectedAnno.getCurrentState()
                            val initialState = selectedAnno.initialState ?: return@rotate
                            val transItem =
                                GroupTransformUndoItem(
                                    pdfViewerView.curDocumentKey,
                                    pdfPageIndex,
                                    currentState,
                                    initialState
                                )
                            pdfViewerView.addUndoItem(transItem)
                        }
                    }
                    else -> {}
                }
            }
            else -> {
                // all other possibilities
                this.editMode = DragState.NONE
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
                    touchHandler?.onTouchEnd(v)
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
                                        val shapeGesture = ShapeRecognizer.recognize(groupedTouchData, SizeF(viewWidth, viewHeight), true)
                                        Log.d("gesture", String.format("Gesture decision: %s", shapeGesture.value))

                                        // ZigZag and Rectangle bypass selection and shape
                                        // handling; other gestures try selection, then shape, then
                                        // bracket callbacks.
                                        if (shapeGesture == ShapeRecognizer.Gesture.ZigZag) {
                                            listener?.onZigZag(shapeGesture, groupedTouchData)
                                        } else if (shapeGesture != ShapeRecognizer.Gesture.Rectangle) {
                                            if (listener?.tryHandleAsSelection(groupedTouchData) != true &&
                                                listener?.tryHandleAsShape(groupedTouchData) != true) {
                                                if (shapeGesture == ShapeRecognizer.Gesture.LeftUpperCornerBracket ||
                                                    shapeGesture == ShapeRecognizer.Gesture.LeftLowerCornerBracket ||
                                                    shapeGesture == ShapeRecognizer.Gesture.RightUpperCornerBracket ||
                                                    shapeGesture == ShapeRecognizer.Gesture.RightLowerCornerBracket
                                                ) {
                                                    listener?.onCornerBracket(shapeGesture, groupedTouchData)
                                                } else if (shapeGesture == ShapeRecognizer.Gesture.Bracket ||
                                                    shapeGesture == ShapeRecognizer.Gesture.ClosedCurve
                                                ) {
                                                    val used = drawingHelper.trajectory!!

                                                    when (shapeGesture) {
                                                        ShapeRecognizer.Gesture.Bracket -> listener?.onBracket(shapeGesture, used)
                                                        ShapeRecognizer.Gesture.ClosedCurve -> listener?.onClosedCurve(shapeGesture, used)
                                                        else -> {}
                                                    }
                                                }
                                            }
                                        } else {
                                            listener?.onRectangle(shapeGesture, groupedTouchData)
                                        }
                                    }
                                    // start collecting a new trajectory
                                    drawingHelper.trajectory = Trajectory()
                                }
                            }
                        }
                        DrawingToolType.PEN -> {
                            val newOffset: PointF
                            if (ToolState.getToolMode() == ToolMode.toolMode_masking) {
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
        this.editMode = DragState.NONE
        resetSelection()
    }

}
