/*
 * Flashes a highlight over annotations or document items on a PDF page by working out their
 * rectangles in the blink view's coordinates and starting an animator on a BlinkAnnotationView.
 * Each instance comes from one of three constructors: one takes a document item reference, one a
 * tool type and one an annotation id, and perform picks its branch from whichever of these is set.
 * Drawing tools collect the bounds of every drawing and shape on the page as rect and rotation
 * pairs. Otherwise a reference item, or one annotation looked up by id, gives page-space rects.
 * Both branches then widen the rects by a margin tied to the vertical gaps between them, set the
 * view's paths, colors and paint, and run a 0 to 2 ValueAnimator driven by the view's own
 * AnimationUpdateListener.
 */
package writing.blink

import android.animation.ValueAnimator
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.SizeF
import android.view.View
import app.control.ViewMetrics
import app.drawing.CurvedLinePainter
import app.drawing.model.AnnotationType
import app.drawing2.PointData
import app.drawing2.Stroke
import app.pdf.session.CacheRegistry
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentItem
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.annotation.BlinkAnnotationView
import annotation.DrawingShape
import annotation.InkAnnotation
import annotation.QuizAnnotation
import annotation.Shape
import annotation.ShapeInformation
import annotation.TextBox
import annotation.TypedAnnotation
import geometry.GeometryUtils
import action.ActionListener
import kotlin.math.abs

/**
 * All work happens in perform; the fields set by the chosen constructor decide which rects are
 * blinked and how.
 */
class AnnotationBlink : ActionListener {
    /**
     * Both views are nullable, and perform returns without doing anything when either is null.
     */
    val pdfView: AnnotationPDFView?
    val blinkView: BlinkAnnotationView?
    val pageIndex: Int
    /**
     * Only the document item constructor sets this, and a non-null value selects the reference
     * branch of perform.
     */
    val sourceRef: DocumentItem?

    enum class BlinkType {
        // perform stores the chosen value in blinkView.annotationMode. DRAWING takes the rect and
        // rotation pair path, MASKING and MASKING_ANNOTATION build an extra annoPath, and TEXT and
        // TEXT_ANNOTATION shrink the outline margin.
        DRAWING, MASKING, IMAGE, TEXT, SHAPE, TEXT_ANNOTATION, MASKING_ANNOTATION, REFERENCE, REFERENCE_TEXT, OTHER
    }
    enum class ItemKind {
        annotation,
        scrap
    }

    /**
     * Id looked up on the page model when there is no sourceRef and the tool is not a drawing
     * tool.
     */
    var annoName: String? = null
    /**
     * Defaults to the none value, so only the tool type constructor can send perform into the
     * drawing branch.
     */
    var toolType: Int = AnnotationType.none.value

    constructor(
        pdfView: AnnotationPDFView?,
        blinkView: BlinkAnnotationView?,
        srcRef: DocumentItem
    ) {
        this.pdfView = pdfView
        this.blinkView = blinkView
        // The page index is read from the item itself rather than passed in.
        pageIndex = srcRef.pageIndex()
        sourceRef = srcRef
    }

    constructor(
        pdfView: AnnotationPDFView?,
        blinkView: BlinkAnnotationView?,
        pageIndex: Int,
        _pageKey: String,
        toolType: Int
    ) {
        this.pdfView = pdfView
        this.blinkView = blinkView
        this.pageIndex = pageIndex
        // A ball pen, highlighter or shape tool type makes perform blink every drawing and shape
        // on the page.
        this.toolType = toolType
        this.sourceRef = null
    }

    /**
     * Result for a single looked-up annotation: its page-space rect, the type found, its rotation
     * in radians (turned into degrees later) and whether it is a Shape.
     */
    data class BlinkAnnotationData(val annotationRect: RectF, val blinkType: BlinkType, val rotate: Double, val isDrawing: Boolean)

    constructor(
        pdfView: AnnotationPDFView?,
        blinkView: BlinkAnnotationView?,
        pageIndex: Int,
        _annoId: String
    ) {
        this.pdfView = pdfView
        this.blinkView = blinkView
        this.pageIndex = pageIndex
        /**
         * Stored so perform can find the annotation with findAnnotation on the page model.
         */
        this.annoName = _annoId
        this.sourceRef = null
    }

    /**
     * Nothing is set up ahead of time.
     */
    override fun prepare() {}

    override fun perform() {
        val pdfView = this.pdfView ?: return
        val blinkView = this.blinkView ?: return

        // Rects start in page view coordinates and are shifted into blink view coordinates just
        // before the non-drawing blink starts.
        var blinkRect: MutableList<RectF> = mutableListOf()
        var blinkType: BlinkType = BlinkType.OTHER
        val pageIndex = pageIndex
        var blinkRotation = 0.0
        // Set only for ShapeInformation annotations; a non-null value turns on blinkView.masking
        // and the denormalized path.
        var maskShape: ShapeInformation? = null
        // Filled only in the drawing branch, as rect and rotation-in-degrees pairs.
        var maskRect: MutableList<Pair<RectF, Double>>? = null

        val parentRect = Rect()
        pdfView.getGlobalVisibleRect(parentRect)
        // When the visible rect starts at 0, left is rebuilt as right minus the full width, so a
        // view clipped at the left edge still yields its unclipped origin.
        if (parentRect.left == 0) {
            parentRect.left = parentRect.right - pdfView.width
        }

        val blinkRectParent = Rect()
        blinkView.getGlobalVisibleRect(blinkRectParent)

        // The pdf view's global rect is kept on the blink view so masking paths can later be moved
        // from page view space to screen space.
        blinkView.annoViewRect = parentRect

        val isDrawing = toolType == AnnotationType.drawingBallPen.value
                || toolType == AnnotationType.drawingHighlighter.value
                || toolType == AnnotationType.shape.value

        if (isDrawing) {
            maskRect = mutableListOf()
            // The pdf origin minus the blink origin moves page view coordinates into blink view
            // coordinates. For example, pdf at (0, 200) and blink at (0, 150) give an offset of
            // (0, 50).
            val offset = PointF(parentRect.left - blinkRectParent.left.toFloat(),
                parentRect.top - blinkRectParent.top.toFloat()
            )
            val pageRect = pdfView.getPageRect(pageIndex)
            val drawingAnnos = pdfView.getPageModel(pageIndex)?.let {
                val list = mutableListOf<TypedAnnotation>()
                // The map's values are copied into a fresh list before clearMap is called on the
                // source.
                list.addAll(it.drawings.getMap("getDrawingAnnotation").values)
                it.drawings.clearMap()
                list
            }

            val pathRects = mutableListOf<Pair<RectF, Double>>()
            drawingAnnos?.forEach { anno ->
                val rect = anno.getBounds(pageRect.width()).let { r ->
                    r.offset(pageRect.left, pageRect.top)
                    // Only a Shape that is a highlighter square and not a line keeps its rotation;
                    // every other drawing is outlined unrotated.
                    var rotation = 0.0
                    val annot = anno as? Shape
                    rotation = if (annot?.isHighlighterSquare() == true && annot?.isLine() == false) {
                        annot.rotate
                    } else {
                        0.0
                    }
                    r.offset(offset.x, offset.y)
                    // Radians become degrees, rounded through Float. For example, π/2 gives 90.0.
                    Pair(r, (rotation / Math.PI * 180).toFloat().toDouble())
                }
                pathRects.add(rect)
            }

            val shapePageRect = pdfView.getPageRect(pageIndex)
            val shapeAnnos = pdfView.getPageModel(pageIndex)?.let {
                val list = mutableListOf<TypedAnnotation>()
                list.addAll(it.shapes.getMap("getDrawingAnnotation").values)
                it.shapes.clearMap()
                list
            }

            val shapeRects = mutableListOf<Pair<RectF, Double>>()
            shapeAnnos?.forEach { anno ->
                val rect = anno.getBounds(shapePageRect.width()).let { r ->
                    r.offset(shapePageRect.left, shapePageRect.top)
                    // Shapes take their rotation from DrawingShape, and anything else gets 0.
                    val rotation = (anno as? DrawingShape)?.rotation ?: 0.0
                    r.offset(offset.x, offset.y)
                    Pair(r, (rotation / Math.PI * 180).toFloat().toDouble())
                }
                shapeRects.add(rect)
            }

            // Drawings come first and shapes after, which sets the order used by the gap scan
            // below.
            maskRect.addAll(pathRects)
            maskRect.addAll(shapeRects)
            blinkType = BlinkType.DRAWING

        } else {
            val scrapRef = sourceRef
            if (scrapRef != null) {
                val pageRect = pdfView.getPageRect(pageIndex)
                val pageWidth = pageRect.width()
                // Text items give one rect per path. Their bounds are normalized to page width on
                // both axes: left 0.1 and width 0.2 on a 1000-wide page give 100 to 300. Null
                // paths leave blinkRect empty, so perform stops at the emptiness check.
                if (scrapRef.type == DocumentItem.ItemType.text) {
                    if (scrapRef.paths != null) {
                        blinkType = BlinkType.REFERENCE_TEXT
                        for (path in scrapRef.paths!!) {
                            val rect = path.bounds
                            val r = RectF(rect.left * pageWidth, rect.top * pageWidth,
                                rect.left * pageWidth + rect.width() * pageWidth,
                                rect.top * pageWidth + rect.height() * pageWidth
                            )
                            r.offset(pageRect.left, pageRect.top)
                            blinkRect.add(r)
                        }
                    }
                } else {
                    // Any other item type is blinked as the single rect of its scrap frame, scaled
                    // the same way.
                    blinkType = BlinkType.REFERENCE
                    val frame = scrapRef.scrapFrame
                    val rect = frame.toRectF()
                    val r = RectF(rect.left * pageWidth,
                        rect.top * pageWidth,
                        rect.left * pageWidth + rect.width() * pageWidth,
                        rect.top * pageWidth + rect.height() * pageWidth
                    )
                    r.offset(pageRect.left, pageRect.top)
                    blinkRect.add(r)
                }
            } else {
                // With neither a reference nor an id there is nothing to blink.
                val uuid = annoName ?: return
                val anno = pdfView.getPageModel(pageIndex)?.findAnnotation(uuid)
                val data = anno?.let { a ->
                    val pageRect = pdfView.getPageRect(pageIndex)
                    val width = pageRect.width()
                    var result : BlinkAnnotationData? = null

                    when (a) {
                        is InkAnnotation -> {
                            blinkType = BlinkType.TEXT_ANNOTATION
                            val paths = mutableListOf<RectF>()
                            a.paths.forEach { path ->
                                val rect = path.getRotatedBounds(a.scale)
                                val r = RectF(rect.left * width, rect.top * width,
                                    rect.left * width + rect.width() * width,
                                    rect.top * width + rect.height() * width
                                )
                                r.offset(pageRect.left, pageRect.top)
                                paths.add(r)
                            }
                            blinkRect = paths
                        }
                        is QuizAnnotation -> {
                            // Quiz annotations are shown as masks, one rect per path, and get a
                            // zigzag outline later.
                            blinkType = BlinkType.MASKING_ANNOTATION
                            val paths = mutableListOf<RectF>()
                            a.path.forEach { path ->
                                val rect = path.bounds
                                val r = RectF(rect.left * width, rect.top * width,
                                    rect.left * width + rect.width() * width,
                                    rect.top * width + rect.height() * width
                                )
                                r.offset(pageRect.left, pageRect.top)
                                paths.add(r)
                            }
                            blinkRect = paths
                        }
                        is ShapeInformation -> {
                            blinkType = BlinkType.MASKING
                            val offset = pdfView.getPageSize(pageIndex)
                            val scale = SizeF(offset.width, offset.height)
                            // A copy scaled to page size and shifted by the page origin is kept as
                            // maskShape for buildDenormalizedPath.
                            val newAnno = ShapeInformation(a, scale, SizeF(pageRect.left, pageRect.top))
                            val points = arrayListOf<PointData>()
                            var lineWidth = 0.0
                            a.points.forEach { pt ->
                                points.add(PointData(pt.x, pt.y))
                                // The stroke width is taken from the last point; with no points it
                                // stays 0.0.
                                lineWidth = pt.width.toDouble()
                            }
                            val r = Stroke(points, lineWidth).bounds
                            val rect = RectF(r.left * width, r.top * width,
                                        r.left * width + r.width() * width,
                                        r.top * width + r.height() * width
                            )
                            rect.offset(pageRect.left, pageRect.top)
                            maskShape = newAnno
                            // The rotation is 0 here because the masking path already carries the
                            // shape's geometry.
                            result = BlinkAnnotationData(rect, blinkType, 0.0, false)
                        }
                        else -> {
                            val rect = a.getBounds(width)
                            rect.offset(pageRect.left, pageRect.top)
                            var rotation = 0.0
                            var isDrawing = false
                            // The type is only recorded in the data; the blink itself keeps the outer type
                            var type = BlinkType.OTHER
                            (a as? TextBox)?.let {
                                type = BlinkType.TEXT
                                rotation = it.rotation
                                // Text boxes grow by 8 density-scaled units on each side so the
                                // outline clears the text.
                                rect.inset(-(8 * ViewMetrics.density), -(8 * ViewMetrics.density))
                            }
                            (a as? Shape)?.let {
                                // If an object matches more than one of these casts, the last
                                // match sets the type and rotation.
                                isDrawing = true
                                type = BlinkType.DRAWING
                                if (it.isHighlighterSquare() && !it.isLine()) {
                                    rotation = it.rotate
                                }
                            }
                            (a as? CroppedImageObject)?.let {
                                type = BlinkType.IMAGE
                                rotation = it.rotation
                            }
                            result = BlinkAnnotationData(rect, type, rotation, isDrawing)
                        }
                    }
                    result
                }
                // Ink and quiz annotations return null data because they set blinkRect directly.
                // Otherwise both the plain rect and its rotated bounding box are added.
                data?.let {
                    blinkRect.add(it.annotationRect)
                    blinkRotation = it.rotate
                    val r = GeometryUtils.rotatedBounds(blinkRotation, it.annotationRect)
                    blinkRect.add(r)
                }
            }
        }

        // The page's rotation comes from the cached session, and any missing document key,
        // session, page key or page falls back to 0.
        val pageRotation: Float = pdfView.getCurDocumentKey()
            ?.let { docKey -> CacheRegistry.getSession(docKey) }
            ?.let { session -> session.getPageKey(pageIndex)?.let { pageKey -> session.getPageByKey(pageKey) } }
            ?.rotation
            ?: 0f

        // If this is a drawing blink, draw the stroke path among rect
        if (blinkType == BlinkType.DRAWING) {
            // Reaching this branch needs blinkType DRAWING, which only the drawing tool branch
            // sets.
            val duration = ViewMetrics.delayMs
            val shape = maskShape
            val rect = maskRect
            // markerSpacing serves as both the stroke width and the base for the outline margin.
            val newX = ViewMetrics.markerSpacing

            blinkView.annotationMode = blinkType
            blinkView.blinkAnimator?.cancel()

            blinkView.rects = null
            // rects is cleared so the view draws from the rect and rotation pair list instead.
            blinkView.rectAlphaPairs = rect
            blinkView.annotationRotation = shape

            // Masking is on only when maskShape was set.
            blinkView.masking = shape != null

            val color = BlinkAnnotationView.randomColor(blinkView.masking)
            blinkView.strokeColor = color

            // draw path element
            if (blinkView.masking) {
                blinkView.annoPath = Path()
                val cCurvedLinePainter = CurvedLinePainter()
                blinkView.annoPath = cCurvedLinePainter.buildDenormalizedPath(blinkView.annotationRotation!!)
                blinkView.annoPath!!.offset(blinkView.annoViewRect.left.toFloat(),
                                            blinkView.annoViewRect.top.toFloat())
                // The path is moved to screen space by the pdf origin, then into view space by the
                // visible rect's origin.
                blinkView.annoPath!!.offset(-blinkView.visibleRect.left.toFloat(),
                                            -blinkView.visibleRect.top.toFloat())
            }


            blinkView.fillColor = color
            blinkView.rotationAngle = pageRotation.toDouble()

            val paint = blinkView.paint

            paint.isAntiAlias = true
            // The drawing margin is 0.75 of the spacing. For example, a spacing of 8 gives 6.
            var markDistance = newX / 2f * 1.5f
            var minDistance = newX

            // minDistance becomes the smallest gap between one rect's bottom and the next rect's
            // top, capped at the spacing.
            blinkView.rectAlphaPairs?.let { r ->
                var prev: RectF? = null
                r.forEach {
                    prev?.let { p ->
                        val distance = abs(p.bottom - it.first.top)
                        if (distance < minDistance) {
                            minDistance = distance
                        }
                    }
                    prev = it.first
                }
            }

            val textDistance = kotlin.math.min(minDistance / 2, markDistance)

            if (blinkView.annotationMode == BlinkType.TEXT || blinkView.annotationMode == BlinkType.TEXT_ANNOTATION) {
                markDistance = textDistance
            }

            blinkView.rectAlphaPairs?.forEach {
                val r = it.first
                // A negative inset enlarges each rect in place, changing the RectF objects in the
                // shared list.
                r.inset(-markDistance, -markDistance)
            }

            blinkView.path = Path()
            blinkView.rectAlphaPairs?.forEach { data ->
                if (RectF(blinkView.annoViewRect).contains(data.first) ||
                    RectF(blinkView.annoViewRect).intersect(data.first)) {
                    // Outline of the rect rotated about its center
                    val r = data.first
                    val degrees = data.second.toFloat().toDouble()
                    val center = PointF(r.centerX(), r.centerY())
                    // rotatePoint may return null, and then the unrotated corner is used.
                    val topLeft = GeometryUtils.rotatePoint(PointF(r.left, r.top), center, degrees) ?: PointF(r.left, r.top)
                    val topRight = GeometryUtils.rotatePoint(PointF(r.right, r.top), center, degrees) ?: PointF(r.right, r.top)
                    val bottomLeft = GeometryUtils.rotatePoint(PointF(r.left, r.bottom), center, degrees) ?: PointF(r.left, r.bottom)
                    val bottomRight = GeometryUtils.rotatePoint(PointF(r.right, r.bottom), center, degrees) ?: PointF(r.right, r.bottom)
                    val path = Path()
                    path.moveTo(topLeft.x, topLeft.y)
                    path.lineTo(topRight.x, topRight.y)
                    path.lineTo(bottomRight.x, bottomRight.y)
                    path.lineTo(bottomLeft.x, bottomLeft.y)
                    path.close()
                    // Each rotated quad becomes a separate closed subpath of one combined path.
                    blinkView.path?.addPath(path)
                }
            }

            paint.strokeWidth = newX

            blinkView.visibility = View.VISIBLE
            // The view becomes visible at alpha 0, and its visible rect is refreshed before the
            // animator starts.
            blinkView.alpha = 0f
            blinkView.getGlobalVisibleRect(blinkView.visibleRect)

            // The animator runs from 0 to 2, and the view's listener gets both value updates and
            // lifecycle events.
            blinkView.blinkAnimator = ValueAnimator.ofFloat(0f, 2f)
            val listener =  blinkView.AnimationUpdateListener()

            blinkView.blinkAnimator?.addUpdateListener(listener)
            blinkView.blinkAnimator?.addListener(listener)

            blinkView.blinkAnimator?.duration = duration
            blinkView.blinkAnimator?.start()

            // Returning here keeps the rect-list setup below from overwriting the drawing setup.
            return
        }

        // With no rects, nothing is shown and any running animation is left as it is.
        if (blinkRect.isEmpty()) return

        for (rect in blinkRect) {
            // Adding the pdf origin and subtracting the blink origin moves the page rects into
            // blink view coordinates.
            rect.offset(parentRect.left.toFloat(), parentRect.top.toFloat())
            rect.offset(-blinkRectParent.left.toFloat(), -blinkRectParent.top.toFloat())
        }

        val rect = blinkRect
        val duration = ViewMetrics.delayMs
        val shape = maskShape

        // A blink that is already running is cancelled before its fields are replaced.
        blinkView.blinkAnimator?.cancel()

        blinkView.rects = rect
        blinkView.annotationRotation = shape
        blinkView.annotationMode = blinkType

        blinkView.masking = shape != null

        val color = BlinkAnnotationView.randomColor(blinkView.masking)
        blinkView.strokeColor = color
        blinkView.fillColor = color
        blinkView.rotationAngle = pageRotation.toDouble()

        val paint = blinkView.paint
        paint.isAntiAlias = true
        // The annotation rotation in radians becomes degrees for the view.
        blinkView.rotationDegrees = (blinkRotation / Math.PI * 180).toFloat()
        val newX = ViewMetrics.markerSpacing
        // Here the margin is half the spacing. With a spacing of 8 and a gap of 4 between two
        // rects, minDistance is 4, so text types use min(2, 4) = 2 and other types use 4.
        var markDistance = newX / 2f
        var minDistance = newX
        var prev: RectF? = null
        blinkView.rects!!.forEach {
            prev?.let { p ->
                val distance = abs(p.bottom - it.top)
                if (distance < minDistance) {
                    minDistance = distance
                }
            }
            prev = it
        }

        val textDistance = kotlin.math.min(minDistance / 2, markDistance)

        if (blinkType == BlinkType.TEXT || blinkType == BlinkType.TEXT_ANNOTATION) {
            markDistance = textDistance
        }

        blinkView.rects!!.forEach {
            it.inset(-markDistance, -markDistance)
        }

        if (blinkType == BlinkType.MASKING_ANNOTATION) {
            // This guard only returns if rects is null, which cannot happen after the assignment
            // above.
            blinkView.rects ?: return
            blinkView.annoPath = Path()
            blinkView.rects?.forEach {
                val cCurvedLinePainter = CurvedLinePainter()
                // Each widened rect adds a zigzag outline to the shared annoPath, rotated by the
                // page rotation.
                cCurvedLinePainter.addZigzagRect(blinkView.annoPath!!, it, blinkView.rotationAngle.toFloat())
            }
        } else if (blinkType == BlinkType.MASKING) {
            blinkView.annoPath = Path()
            val cCurvedLinePainter = CurvedLinePainter()
            // The masking path is built in page view space. It is moved to screen space by the
            // annoViewRect origin, then into blink view space by the blink view's origin.
            blinkView.annoPath = cCurvedLinePainter.buildDenormalizedPath(blinkView.annotationRotation!!)
            blinkView.annoPath!!.offset(blinkView.annoViewRect.left.toFloat(),
                                        blinkView.annoViewRect.top.toFloat())
            blinkView.annoPath!!.offset(-blinkRectParent.left.toFloat(),
                                        -blinkRectParent.top.toFloat())
        }

        // The stroke width uses the same spacing that set the margin.
        paint.strokeWidth = newX

        blinkView.visibility = View.VISIBLE
        blinkView.alpha = 0f
        blinkView.getGlobalVisibleRect(blinkView.visibleRect)

        // The animation is started the same way as in the drawing branch, with the duration from
        // ViewMetrics.delayMs.
        blinkView.blinkAnimator = ValueAnimator.ofFloat(0f, 2f)
        val listener =  blinkView.AnimationUpdateListener()

        blinkView.blinkAnimator?.addUpdateListener(listener)
        blinkView.blinkAnimator?.addListener(listener)

        blinkView.blinkAnimator?.duration = duration
        blinkView.blinkAnimator?.start()
    }
}
