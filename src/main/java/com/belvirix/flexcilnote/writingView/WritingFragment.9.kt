package com.belvirix.flexcilnote.writingView

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF
import android.view.MotionEvent
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import annotation.DrawingShape
import annotation.Shape
import annotation.ShapeInformation
import annotation.TextBox
import app.annotation.selection.AnnotationSelectionView
import app.annotation.selection.SelectionBox
import app.annotation.selection.SnapGuides
import app.control.ShapeOutlines
import app.control.ViewMetrics
import app.document.core.TextCallback
import app.drawing.model.ShapeType
import app.drawing2.PageRect
import app.drawing3.StrokeRenderer
import app.editing.TextBoxEditorManager
import app.input.DrawingGestureHandler
import app.input.DrawingHelper
import app.input.ModeChangeListener
import app.input.StrokeSampler
import app.input.ToolKind
import app.ink.InkController
import app.pdf.PdfView
import app.settings.ConfigManager
import app.ui.callbacks.ActionListener
import app.util.ListUtils
import app.view.ViewMode
import app.writing.listeners.ToolListener
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.WritingToolbarLayout
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.AudioPlayerUIContainer
import com.belvirix.flexcilnote.writingView.writingContent.DraggingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import tordadex.ImageCache
import geometry.GeometryUtils
import pdf.gesture.GestureListener
import writing.pen.PenManager

class WritingFragment : Fragment(), DrawingGestureHandler, DrawingHelper.ToolSelectionListener, GestureConnectorView.MovableHitTester,
    GestureConnectorView.ThreeFingerListener, GestureConnectorView.LongpressHitTester, GestureListener, TextBoxEditorManager.EditorCallbacks, ActionListener,
    ModeChangeListener, PdfView.PDFViewListener, StrokeRenderer, ToolListener {
    var drawingSurface: HenaDrawingSurfaceView? = null
    val drawingHelper = DrawingHelper(this)
    lateinit var penOffset: PointF
    val dropHereHelper = StrokeSampler
    var activeIndex = 0
    lateinit var dragOffset: PointF
    lateinit var lastTouchPoint: PointF
    var dragPinchActive = false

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
    lateinit var editMode: ObjectEditMode

    var inkController: InkController? = null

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

    var penPdfView: AnnotationPDFView? = null
    var secondaryPdfView: AnnotationPDFView? = null
    var bottomBarLayout: RelativeLayout? = null
    var toolbarLayout: WritingToolbarLayout? = null
    var audioPlayerContainer: AudioPlayerUIContainer? = null
    var draggingSurface: DraggingSurfaceView? = null
    /**
     * Routes one pen move event according to editMode. A long-press text selection in the
     * secondary view consumes the event first; any other move then fades the toolbar if the pen is
     * over it before dispatching on the edit mode.
     */
    override fun onPenTouch(event: MotionEvent) {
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
                            val pt = ShapeOutlines.computeRotationOffset(delta, pageRect, rotation)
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
                                // index records which handle is active as the ordinal of
                                // ROTATE_OBJECT.
                                selectedAnnotation.index = ObjectEditMode.ROTATE_OBJECT.ordinal
                            }
                            // The touch is converted step by step from writing-view coordinates to
                            // viewport, then page, then scrolled page. It is finally made relative
                            // to dragOffset, which is the pivot saved when the rotate handle was
                            // grabbed.
                            val pageOffset =
                                pdf.getPageOffset(pdf.selectedAnnotation!!.pageIndex, pdf.zoom)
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
                            var rotRad = GeometryUtils.degreesToRadians(angleDeg)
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
                                    // scaledBounds is the selection in rendered page units. Each
                                    // branch divides it by the page width to get page-normalised
                                    // coordinates.
                                    val scaledBounds = selBox.getScaledBounds(pdf.getPageScale(pdf.selectedAnnotation!!.pageIndex))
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
                                            val lastPt = ListUtils.lastOrNull(renderPts) ?: continue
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
                                            val lastRegion = ListUtils.lastOrNull(obj.regions) ?: continue
                                            val resolvedFrameOrigin = AnnotationPDFView.computeFrameFromResolvedPoints(
                                                selBox,
                                                lastRegion.toPointF(),
                                                rectStroke,
                                                frameParm,
                                                angleDegF,
                                                obj.visible
                                            ) ?: continue
                                            val shapeRegionList = mutableListOf<PointF>()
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
                                            val lastDP = ListUtils.lastOrNull(obj.pathPoints) ?: continue
                                            val frame4 = AnnotationPDFView.computeFrameFromResolvedPoints(
                                                selBox,
                                                lastDP.toPointF(),
                                                rectStroke,
                                                frameT,
                                                angleDegF,
                                                obj.locked
                                            ) ?: continue
                                            val drawList = mutableListOf<PointF>()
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
                                    selBox.scaleY = angleDegF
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
                                selectedAnnotation.index = ObjectEditMode.SIDES_CONTROL.ordinal
                            }
                            val pageOffset =
                                pdf.getPageOffset(pdf.selectedAnnotation!!.pageIndex, pdf.zoom)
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
                                selectedAnnotation.index = ObjectEditMode.LINE_CONTROL.ordinal
                            }
                            val pageOffset =
                                pdf.getPageOffset(pdf.selectedAnnotation!!.pageIndex, pdf.zoom)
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
                                            val anchor = ListUtils.getOrNull(savedPointIndex, shape.getControlPoints()) ?: PointF()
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
                                            val anchorPoint = ListUtils.getOrNull(savedPointIndex, shape.getPoints())?.toPointF() ?: PointF()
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
                                                    val unitAnchor = ListUtils.getOrNull(savedPointIndex - 1, shape.getPoints())?.toPointF() ?: PointF()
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
                    this.inkController?.handleTouch(event)

                    when (inputMode) {
                        ToolKind.PEN -> {
                            val pending = this.inkController?.pendingEvent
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
                            this.drawingSurface?.updateStroke(event.pressure, touchPoint, null)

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

}
