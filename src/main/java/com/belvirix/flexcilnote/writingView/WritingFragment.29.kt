package com.belvirix.flexcilnote.writingView

import app.ui.callbacks.ActionListener
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.SizeF
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import capture.PdfView
import colorfilter.ColorBlend
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.WritingToolbarLayout
import com.belvirix.flexcilnote.writingView.toolbar.pentool.PenButtonListView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.AudioPlayerUIContainer
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.annotation.PDFLoadingProgressLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.scroll.PDFPageHistoryLayoutHandle
import geometry.GeometryUtils
import highlight.HighlightRenderer
import com.belvirix.flexcilnote.writingView.gesture.MovableHitTester
import tordadex.ImageCache
import app.input.DrawingGestureHandler
import input.GestureRecognizer
import com.belvirix.flexcilnote.writingView.gesture.ThreeFingerListener
import items.ItemIdListener
import kotlin.jvm.internal.Ref
import lists.PointLists
import app.control.ViewMetrics
import annotation.DrawingShape
import annotation.Shape
import annotation.ShapeInformation
import annotation.TextBox
import app.drawing2.PageRect
import app.drawing.CurvedLinePainter
import app.drawing.ShapeTool
import panels.SidePanel
import app.audio.PlaybackControls
import popupmenu.StickerMenuListener
import app.annotation.selection.AnnotationSelectionView
import app.annotation.selection.SelectionBox
import app.sticker.SelectionStickerResult
import draw.TextDrawer
import tools.ToolPicker
import app.drawing.model.AnnotationType
import app.drawing.model.ShapeType
import viewer.PDFViewListener
import viewstate.ViewStateHolder
import app.writing.listeners.StickerBitmapCallback
import app.writing.listeners.StickerRestoreCallback
import app.drawing3.StrokeRenderer
import app.writing.listeners.WritingViewCallbacks

/**
 * Fragment that hosts the writing view and implements its gesture, tool, PDF-view and
 * stroke-rendering callbacks; most view references stay null until the views are attached.
 */
class WritingFragment :
    Fragment(),
    DrawingGestureHandler,
    GestureRecognizer.GestureListener,
    GestureConnectorView.ToolSelectionListener,
    GestureConnectorView.ModeChangeListener,
    GestureConnectorView.EditorCallbacks,
    PDFViewListener,
    ToolPicker.ToolListener,
    MovableHitTester,
    ThreeFingerListener,
    PdfView.LongpressHitTester,
    ActionListener,
    StrokeRenderer {

    var pdfView: AnnotationPDFView? = null
    var loadingProgressLayout: PDFLoadingProgressLayout? = null
    var firstPanel: SidePanel? = null
    var secondPanel: SidePanel? = null
    var pageHistoryHandle: PDFPageHistoryLayoutHandle? = null
    var viewStateHolder: ViewStateHolder? = null
    var drawingSurfaceView: HenaDrawingSurfaceView? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null
    var extraImageButton: ImageButton? = null
    var toolbarLayout: WritingToolbarLayout? = null
    var penButtonList: PenButtonListView? = null
    var contentLayout: LinearLayout? = null
    var imageButton: ImageButton? = null
    var dragImage: ImageView? = null
    var overlayImage: ImageView? = null
    var isReady: Boolean = false
    var dataSource: WritingViewCallbacks? = null
    var toolbarController: PlaybackControls? = null
    var recordingToolbar: RecordingToolbarSetLayout? = null
    var audioPlayerContainer: AudioPlayerUIContainer? = null
    var contentView: View? = null
    var secondaryPdfView: AnnotationPDFView? = null
    val touchListener = TouchListener()

    /**
     * Any item added or removed triggers the same non-forced item-state refresh; the id itself is
     * not used.
     */
    inner class ItemListener : ItemIdListener {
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
                val maxStickerSize = androidx.activity.i_2.d().a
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
                        val drawWidth = pdfView.getPageSize(pageIndex).width * fitScale
                        val drawHeight = pdfView.getPageSize(pageIndex).height * fitScale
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
}
