package com.belvirix.flexcilnote.writingView

import android.graphics.PointF
import android.graphics.RectF
import android.util.Size
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import writing.pen.PenManager
import app.drawing.CurvedLinePainter
import app.gesture.PointBounds
import app.control.DrawingResources
import app.control.ViewMetrics
import pdf.gesture.GestureListener
import app.input.DrawingGestureHandler
import app.input.StrokeSampler
import app.input.ToolKind
import app.writing.listeners.ToolListener
import app.input.ToolSelectionHost
import app.drawing.model.ShapeType
import app.document.core.TextCallback
import app.ui.callbacks.PDFViewListener
import je.PopupController
import l1.InputHandler
import annotation.CurveAnnotation
import annotation.DrawingShape
import annotation.StrokeAnnotation
import app.shape.EditableShape
import app.shape.EditableShape.ControlPoint
import app.shape.ImageCropShape
import app.drawing2.PointHolder
import app.drawing2.StrokePoint
import geometry.GeometryUtils
import app.ui.callbacks.ActionListener
import app.input.ModeChangeListener
import app.editing.TextBoxEditorManager
import app.settings.ConfigManager
import app.annotation.selection.SelectionBox
import app.annotation.selection.SnapGuides
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.WritingToolbarLayout
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView

/**
 * Writing fragment: the touch-down hit testing on annotation objects and the
 * dispatch of a drawing touch to the active tool.
 */
class WritingFragment : Fragment(), DrawingGestureHandler, ToolSelectionHost.Listener,
    GestureConnectorView.MovableHitTester, GestureConnectorView.ThreeFingerListener,
    GestureConnectorView.LongpressHitTester, ModeChangeListener, TextBoxEditorManager.EditorCallbacks,
    PDFViewListener, ToolListener, PopupController.DragCallback, ActionListener, GestureListener {

    var inputHandler: InputHandler? = null
    var drawingSurface: HenaDrawingSurfaceView? = null
    var toolbarLayout: WritingToolbarLayout? = null
    var overlayView2: View? = null

    val contentTouchListener = ContentTouchListener()

    inner class PdfViewListener : AnnotationPDFView.Callback2 {
        override fun onAction() {
            layoutSplitPopupNote(false)
        }
    }

    inner class ItemChangeListener : TextCallback {
        override fun onFirst(id: String) = refreshToolbarLayout(false)
        override fun onSecond(id: String) = refreshToolbarLayout(false)
    }

    enum class ObjectEditMode {
        NONE,
        DRAG_OBJECT_SELECTION,
        MOVING_OBJECT,
        RESIZING_LT, RESIZING_LB, RESIZING_RT, RESIZING_RB,
        ROTATE_OBJECT,
        RESIZING_L, RESIZING_T, RESIZING_R, RESIZING_B,
        SIDES_CONTROL,
        LINE_START, LINE_END, LINE_CONTROL
    }

    val drawingHelper = ToolSelectionHost(this)
    val strokeSampler = StrokeSampler

    var penPdfView: AnnotationPDFView? = null
    var secondaryPdfView: AnnotationPDFView? = null
    var consumeNextTouch = false

    override fun onDrawingTouch(event: MotionEvent) {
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
        // with no drawing or hit testing.
        if (TextBoxEditorManager.isVisible()) {
            TextBoxEditorManager.detachEditor()
            clearSelections()
            return
        }
        // The force-eraser state is captured at touch-down for the next touch.
        consumeNextTouch = PenManager.forceEraser

        val mode = currentToolKind()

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
            val scale = page.pageScaleFor(selectedAnnot.index)
            val matched0 = GeometryUtils.scaleRect(selectedAnnot.boundsClone(), scale)
            val offset = page.pageOffsetFor(selectedAnnot.index, page.zoom)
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
        val m = secondaryPdfView?.findHandleAt(PointF(pt.x, pt.y))
        if (m != null && m.handle != ControlPoint.NONE) {
            if (m.handle == ControlPoint.LINE_CONTROL) {
                editMode = ObjectEditMode.LINE_CONTROL
                dragOffset = m.point
                activeIndex = m.index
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
            if (m.handle == ControlPoint.MOVING && objectHit?.first == ControlPoint.NONE) {
                editMode = ObjectEditMode.MOVING_OBJECT
                dragOffset = m.point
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
            inputHandler?.handleEvent(event)
            // The first stylus touch turns on stylus mode permanently; later finger touches do not
            // turn it off here.
            if (!ConfigManager.viewerSettings.isStylusMode() && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS)
                ConfigManager.viewerSettings.setStylusMode(true)
            when (mode) {
                ToolKind.HENA -> {
                    drawingSurface?.startStroke(event.pressure, pt)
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

    var dragOffset = PointF()
    var penOffset = PointF()
    var activeIndex = 0

    var editMode = ObjectEditMode.NONE
}
