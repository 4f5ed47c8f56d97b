/*
 * Turns one PDFium annotation into the app's drawable annotation objects by choosing a path from
 * the annotation subtype. Circle, polygon, line, polyline, link, underline, highlight, text and
 * stamp annotations go to separate converters. Square, free-text and ink annotations are built
 * here. Coordinates are mapped from PDF space to view space with TransformationHelper and then
 * divided by the page width, so stored points, stroke widths and font sizes are fractions of the
 * page width. Dictionary keys such as BelvirixType, BelvirixShapeType and belvirix_dashtype
 * override the values taken from the standard PDF color, line width and path objects.
 */
package annotation2

import android.graphics.PointF
import android.graphics.RectF
import annotation.DrawingShape
import annotation.PathCodec
import annotation.Shape
import annotation.TextBox
import annotation.TypedAnnotation
import com.belvirix.androidpdfium.PdfAnnotation
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfFillModes
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.PdfPathObject
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.Rect
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import app.drawing2.PageRect
import app.drawing2.ParagraphBlock.ParagraphFactory
import app.drawing2.StrokePoint
import app.drawing2.TextStyle
import app.drawing2.Paragraph.WordSplitter
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import app.drawing.model.AnnotationType
import app.drawing.model.FigureType
import app.drawing.model.LineStyle
import app.drawing.model.PenType
import app.drawing.model.ShapeType

object AnnotationConverter {
    /**
     * Returns the converted objects, or null when the subtype is not handled or nothing could be
     * built. pageKeys is passed on only to the link converter.
     */
    fun buildObjectsFromAnnotation(
        pageKeys: ArrayList<String>,
        page: DocumentPage,
        pageInfo: PdfPageInfo,
        viewBounds: Rect,
        annotation: PdfAnnotation
    ): ArrayList<TypedAnnotation>? {
        // Each branch yields a list or null. Any subtype not listed falls to the else branch and
        // gives null.
        val result: ArrayList<TypedAnnotation>? = when (annotation.getSubtype()) {
            PdfAnnotationSubTypes.CIRCLE -> {
                val annots = ShapeAnnotationConverter.toShape(pageInfo, viewBounds, annotation)
                annots?.let { arrayListOf(it) }
            }
            PdfAnnotationSubTypes.SQUARE -> {
                // getRect fills bounds in PDF coordinates. A null view rect leaves annots null, so
                // the square is dropped.
                val bounds = Rect(0f, 0f, 0f, 0f)
                annotation.getRect(bounds)
                val viewRect = TransformationHelper.convertPDFRectToViewRect(bounds, pageInfo, viewBounds)

                var annots: DrawingShape? = null
                if (viewRect != null) {
                    // A zero page width is replaced by 1 so the divisions below cannot divide by
                    // zero. With width 600, a view x of 300 is stored as 0.5.
                    val width = pageInfo.width.let { if (it == 0f) 1f else it }
                    var lineWidth = annotation.getLineWidth()
                    val annotationType = AnnotationType.shape
                    var shapeType = ShapeType.rectangle.value
                    var isWorkInBelvirix = false
                    // When BelvirixShapeType is missing or unreadable, the shape keeps the
                    // rectangle default but is still marked as app-written.
                    if (annotation.hasKey("BelvirixType")) {
                        try {
                            shapeType = annotation.getIntValue("BelvirixShapeType")
                        } catch (e: Exception) {
                        }
                        isWorkInBelvirix = true
                    }

                    // Opaque black is the default for both stroke and fill when the annotation
                    // gives no color.
                    var strokeColor = android.graphics.Color.argb(255, 0, 0, 0)
                    var fillColor = android.graphics.Color.argb(255, 0, 0, 0)
                    // The annotation's main color sets both stroke and fill. A present interior
                    // color then replaces only the fill.
                    val color = annotation.getColor(PdfAnnotationColorTypes.Color)
                    val interiorColor = annotation.getColor(PdfAnnotationColorTypes.InteriorColor)
                    if (color != null) {
                        strokeColor = android.graphics.Color.argb(color.a, color.r, color.g, color.b)
                        fillColor = android.graphics.Color.argb(color.a, color.r, color.g, color.b)
                    }
                    if (interiorColor != null) {
                        fillColor = android.graphics.Color.argb(interiorColor.a, interiorColor.r, interiorColor.g, interiorColor.b)
                    }

                    val rectPoints = ArrayList<PointF>()
                    // The rectangle is built only when the annotation has at least one page
                    // object. With zero objects annots stays null and the square yields null.
                    if (annotation.getObjectCount() > 0) {
                        val obj = annotation.getObject(0) as? PdfPathObject
                        if (obj != null) {
                            // A winding-filled path object supplies the line width and colors,
                            // overriding the dictionary values. Any other fill mode sets fillColor
                            // to 0, which as an Android color int is fully transparent.
                            if (obj.getFillMode() == PdfFillModes.WINDING) {
                                lineWidth = obj.strokeWidth
                                val objStrokeColor = obj.strokeColor
                                if (objStrokeColor != null) {
                                    strokeColor = android.graphics.Color.argb(objStrokeColor.a, objStrokeColor.r, objStrokeColor.g, objStrokeColor.b)
                                }
                                val objFillColor = obj.fillColor
                                if (objFillColor != null) {
                                    fillColor = android.graphics.Color.argb(objFillColor.a, objFillColor.r, objFillColor.g, objFillColor.b)
                                }
                            } else {
                                fillColor = 0
                            }
                        }

                        // annotationType was set to AnnotationType.shape above, so both branches
                        // give the shape type.
                        val shapeAnnotationType = if (!isWorkInBelvirix) AnnotationType.shape else annotationType
                        // Inset the frame by half the line width so the stroke stays inside the annotation rect
                        val halfLineWidth = lineWidth / 2f
                        // min/max order the edges whatever the view rect's orientation. Example:
                        // left 100, right 300, lineWidth 4 gives 102 and 298.
                        val left = min(viewRect.left, viewRect.right) + halfLineWidth
                        val right = max(viewRect.left, viewRect.right) - halfLineWidth
                        val top = min(viewRect.top, viewRect.bottom) + halfLineWidth
                        val bottom = max(viewRect.top, viewRect.bottom) - halfLineWidth
                        // Both axes are divided by the page width, not the height, so the aspect
                        // ratio is kept. Continuing the example with width 600: x values 0.17 and
                        // 0.4967.
                        rectPoints.add(PointF(left / width, top / width))
                        rectPoints.add(PointF(right / width, bottom / width))
                        // The stroke width uses the same page-width scale as the points.
                        val strokeWidth = lineWidth / width

                        if (rectPoints.size == 2) {
                            val drawingShapeResult = DrawingShape(shapeAnnotationType, ShapeType.fromValue(shapeType), strokeColor, fillColor, 0.0)
                            annots = drawingShapeResult
                            // points is cleared so the shape holds exactly the two corner points,
                            // top-left then bottom-right.
                            drawingShapeResult.points.clear()
                            for (point in rectPoints) {
                                drawingShapeResult.points.add(StrokePoint(point.x, point.y, strokeWidth))
                            }

                            // The dash type is optional. A failed read is swallowed and the
                            // constructor's default dash type stays.
                            try {
                                if (annotation.hasKey("belvirix_dashtype")) {
                                    drawingShapeResult.dashType = annotation.getIntValue("belvirix_dashtype")
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                }

                annots?.let { arrayListOf<TypedAnnotation>(it) }
            }
            PdfAnnotationSubTypes.LINE -> {
                val annots = toDrawingItem(pageInfo, viewBounds, annotation)
                annots?.let { arrayListOf(it) }
            }
            PdfAnnotationSubTypes.POLYLINE -> {
                val annots = PolylineConverter.createInkAnnotation(pageInfo, viewBounds, annotation)
                annots?.let { arrayListOf(it) }
            }
            PdfAnnotationSubTypes.POLYGON -> {
                val annots = ShapeAnnotationConverter.toShape(pageInfo, viewBounds, annotation)
                annots?.let { arrayListOf(it) }
            }

            PdfAnnotationSubTypes.LINK -> {
                val annots = LinkConverter.createLinkAnnotation(pageKeys, pageInfo, viewBounds, annotation)
                annots?.let { arrayListOf(it) }
            }
            PdfAnnotationSubTypes.UNDERLINE -> {
                val annots = HighlightConverter.createHighlightAnnotation(pageInfo, viewBounds, annotation, AnnotationType.annotationBallPen)
                annots?.let { arrayListOf(it) }
            }
            PdfAnnotationSubTypes.HIGHLIGHT -> {
                val annots = HighlightConverter.createHighlightAnnotation(pageInfo, viewBounds, annotation)
                annots?.let { arrayListOf(it) }
            }

            PdfAnnotationSubTypes.FREETEXT -> {
                val bounds = Rect(0f, 0f, 0f, 0f)
                annotation.getRect(bounds)

                val viewRect = TransformationHelper.convertPDFRectToViewRect(bounds, pageInfo, viewBounds)

                // An empty list is returned when no text box is built; the check at the end of the
                // function turns it into null.
                val newAnnots = ArrayList<TypedAnnotation>()
                var annots: TextBox? = null

                if (viewRect != null) {
                    val pageWidth = pageInfo.width
                    val pageRectRef = RectF()
                    var applied = false

                    // A stored BelvirixFrame is already in page-relative units and takes priority.
                    // The view rectangle is used only if the frame is absent or cannot be parsed.
                    if (annotation.hasKey("BelvirixFrame")) {
                        // A missing string or a parse failure leaves applied false, so the
                        // view-rect path below is used.
                        annotation.getStringValue("BelvirixFrame")?.let { rectStr ->
                            PageRect.RectParser.parse(rectStr)?.toRectF()?.let { frame ->
                                pageRectRef.set(frame)
                                applied = true
                            }
                        }
                    }

                    if (!applied) {
                        // A zero or negative page width falls back to 1024.
                        val width = if (pageWidth > 0) pageWidth else 1024f
                        // The view rect is divided by the width on every edge, giving
                        // page-width-relative coordinates like the other shapes.
                        pageRectRef.set(
                            viewRect.left / width,
                            viewRect.top / width,
                            viewRect.right / width,
                            viewRect.bottom / width
                        )
                        // A negative dx widens the frame by 0.02 of the page width on each side.
                        // Example: left 0.10, right 0.50 becomes 0.08 to 0.52, with top and bottom
                        // unchanged.
                        pageRectRef.inset(-0.02f, 0f)
                    }

                    val textContent = annotation.getContents().orEmpty()
                    // The default font size is stored relative to the page width, like the other
                    // sizes.
                    val defaultFontSize = TextMetrics.defaultFontSize / pageWidth.toDouble()
                    val textSize = annotation.textFontSize
                    // A font size of 0 means none was read, so the default is used. Otherwise, for
                    // example, 12 on a 600-wide page becomes 0.02.
                    val pageFontSize = if (textSize == 0f) defaultFontSize else (textSize / pageWidth).toDouble()

                    val fontColor = annotation.textColor
                    // Without a text color the text is black.
                    val textColor = fontColor?.let {
                        android.graphics.Color.argb(it.a, it.r, it.g, it.b)
                    } ?: android.graphics.Color.BLACK

                    val textStyle = TextStyle.TextStyleFactory.getDefault().apply {
                        setColor(textColor)
                        setFontSize(pageFontSize.toFloat())
                    }

                    val pageRectObj = PageRect(pageRectRef)
                    // Empty contents produce no TextBox, so a free-text annotation without text
                    // ends up as null.
                    if (textContent.isNotEmpty()) {
                        val paragraphs = ArrayList<String>()
                        val paint = TextMetrics.paint
                        // The relative font size is turned back into absolute units so measureText
                        // returns widths in the same units as maxLineWidth.
                        paint.textSize = (textStyle.fontSize * pageWidth.toDouble()).toFloat()
                        // The frame width (a page fraction) times the page width gives the wrap
                        // limit in absolute units.
                        val maxLineWidth = pageRectObj.width * pageWidth
                        // Hard line breaks split the text first. Each resulting line is then
                        // soft-wrapped on its own.
                        val lines = textContent.split("\n")

                        lines.forEachIndexed { index, line ->
                            if (line.isEmpty()) {
                                // An empty line is kept as a single newline paragraph, so blank
                                // lines survive.
                                paragraphs.add("\n")
                            } else {
                                var lineWidth = 0f
                                var sb = StringBuilder()
                                var isLastWord = false
                                // Greedy wrap: tokens are added while the running width fits, and
                                // an overflowing token starts a new paragraph.
                                for (word in WordSplitter.split(line)) {
                                    // isLastWord holds whether the current token is blank
                                    // (whitespace). After the loop it tells whether the line ended
                                    // on whitespace.
                                    isLastWord = word.isBlank()
                                    val newWidth = lineWidth + paint.measureText(word)
                                    if (newWidth <= maxLineWidth) {
                                        lineWidth = newWidth
                                        sb.append(word)
                                    } else {
                                        // An overflowing blank token stays at the end of the
                                        // current line and the next line starts empty at width 0.
                                        // Example with limit 100: "hello"(60) plus " "(10) is 70,
                                        // then "world"(50) reaches 120, so "hello " is emitted and
                                        // "world" starts the next line at width 50.
                                        if (isLastWord) sb.append(word)
                                        paragraphs.add(sb.toString())
                                        sb = StringBuilder()
                                        lineWidth = if (isLastWord) 0f else paint.measureText(word)
                                        if (!isLastWord) sb.append(word)
                                    }
                                }
                                if (sb.isNotEmpty()) {
                                    // The last piece of a line gets a trailing newline only if
                                    // more source lines follow and it did not end on whitespace.
                                    // Soft-wrapped pieces never get one.
                                    if (index < lines.size - 1 && !isLastWord) {
                                        paragraphs.add(sb.toString() + "\n")
                                    } else {
                                        paragraphs.add(sb.toString())
                                    }
                                }
                            }
                        }

                        // Every paragraph shares the same text style (color and relative font
                        // size).
                        val paragraphObjs = ParagraphFactory.buildParagraphs(textStyle, paragraphs)
                        // The TextBox keeps the frame, the wrapped paragraphs and the unwrapped
                        // original text.
                        annots = TextBox(pageRectObj, paragraphObjs, textContent, null, 0.0)
                    }
                }

                annots?.let { newAnnots.add(it) }
                newAnnots
            }
            PdfAnnotationSubTypes.TEXT -> {
                val annots = convert(pageInfo, viewBounds, annotation)
                annots?.let { arrayListOf(it) }
            }
            PdfAnnotationSubTypes.STAMP -> {
                val annots = StampConverter.createImageAnnotation(pageInfo, viewBounds, annotation)
                annots?.let { arrayListOf(it) }
            }
            // The label lets the checks below leave only this branch, with null or with a finished
            // list.
            PdfAnnotationSubTypes.INK -> run ink@{
                val bounds = Rect(0f, 0f, 0f, 0f)
                annotation.getRect(bounds)
                // The view rect is only checked for null here; its value is not used.
                TransformationHelper.convertPDFRectToViewRect(bounds, pageInfo, viewBounds) ?: return@ink null

                // A zero page width becomes 1 so the later divisions are defined.
                val width = pageInfo.width.let { if (it == 0f) 1f else it }
                val rotate = 0.0

                // Defaults apply to ink without BelvirixType: ball pen, curve shape type, and no
                // decoded vector points.
                var annotationType = AnnotationType.drawingBallPen
                var penType = PenType.ballPen
                var shapeType = ShapeType.curve.value
                var isWorkInBelvirix = false
                var pageVectorPoints: ArrayList<StrokePoint>? = null

                if (annotation.hasKey("BelvirixType")) {
                    // BelvirixType marks annotations written by this app. The shape type takes its
                    // own branch, and every other value is treated as a pen stroke.
                    val belvirixType = annotation.getNumberValue("BelvirixType").toInt()
                    if (belvirixType != AnnotationType.shape.value) {
                        val belvirixAnnotationType = try { AnnotationType.fromValue(belvirixType) } catch (e: Exception) { null }
                        // Only the highlighter is taken over; any other type stays a ball pen
                        if (belvirixAnnotationType == AnnotationType.drawingHighlighter) {
                            annotationType = AnnotationType.drawingHighlighter
                        }
                        // By this point annotationType is either ball pen or highlighter, and each
                        // gets its own optional encoded point list.
                        if (annotationType == AnnotationType.drawingBallPen) {
                            penType = PenType.ballPen
                            // A non-empty BelvirixVectorPoints string is decoded into
                            // pageVectorPoints and switches the pen to fountain.
                            if (annotation.hasKey("BelvirixVectorPoints")) {
                                val encodedPoints = annotation.getStringValue("BelvirixVectorPoints")
                                if (encodedPoints != null && encodedPoints.isNotEmpty()) {
                                    val decodedPoints = ArrayList<StrokePoint>()
                                    pageVectorPoints = decodedPoints
                                    // pageVectorPoints already refers to decodedPoints, so the
                                    // decoder fills the list that is checked later.
                                    PathCodec.decodePoints(encodedPoints, decodedPoints)
                                    penType = PenType.fountain
                                }
                            }
                        } else {
                            penType = PenType.highlighter
                            if (annotation.hasKey("BelvirixSquareCapPoints")) {
                                val encodedPoints = annotation.getStringValue("BelvirixSquareCapPoints")
                                if (encodedPoints != null && encodedPoints.isNotEmpty()) {
                                    val decodedPoints = ArrayList<StrokePoint>()
                                    pageVectorPoints = decodedPoints
                                    PathCodec.decodePoints(encodedPoints, decodedPoints)
                                    penType = PenType.highlighter_squre
                                }
                            }
                        }
                        // An explicit BelvirixDrawingMode overrides the pen type chosen above. If
                        // the value cannot be read or mapped, the earlier pen type stays.
                        if (annotation.hasKey("BelvirixDrawingMode")) {
                            try {
                                val mode = annotation.getIntValue("BelvirixDrawingMode")
                                penType = PenType.fromValue(mode)
                            } catch (e: Exception) {}
                        }
                    } else {
                        // Shape annotations require BelvirixShapeType. This read is not guarded,
                        // unlike the other optional keys, so a missing value makes the whole
                        // conversion throw.
                        shapeType = annotation.getIntValue("BelvirixShapeType")
                        try {
                            // If the mapping throws, annotationType stays drawingBallPen.
                            annotationType = AnnotationType.fromValue(belvirixType)
                        } catch (e: Exception) {}
                        penType = PenType.shape
                    }
                    isWorkInBelvirix = true
                }

                var rotateAngle = rotate
                // BelvirixRotate alone also marks the ink as app-written, so the alpha-based pen
                // choice below is skipped.
                if (annotation.hasKey("BelvirixRotate")) {
                    rotateAngle = annotation.getNumberValue("BelvirixRotate").toDouble()
                    isWorkInBelvirix = true
                }

                // The annotation line width is a page-width fraction. Path objects that stroke
                // replace it later.
                var lineWidth = annotation.getLineWidth() / width
                var strokeAlpha = 255
                var strokeColor = android.graphics.Color.argb(255, 0, 0, 0)

                // strokeAlpha follows the alpha of the main color and decides ball pen or
                // highlighter for ink without the app keys.
                val color = annotation.getColor(PdfAnnotationColorTypes.Color)
                color?.let {
                    strokeColor = android.graphics.Color.argb(it.a, it.r, it.g, it.b)
                    strokeAlpha = it.a
                }

                val objCount = annotation.getObjectCount()

                // Ink with no page objects converts to null.
                if (objCount > 0) {
                    val newAnnots = ArrayList<TypedAnnotation>()
                    // The dash type defaults to a solid line, and the optional key below may
                    // replace it.
                    var valueType = LineStyle.LINE.value

                    // Check dash type
                    try {
                        if (annotation.hasKey("belvirix_dashtype")) {
                            valueType = annotation.getIntValue("belvirix_dashtype")
                        }
                    } catch (e: Exception) {
                    }

                    // The vector points are set only for a Belvirix ball pen with
                    // BelvirixVectorPoints, or a highlighter with BelvirixSquareCapPoints. In those
                    // two cases the pen type has already been switched to fountain or square-cap
                    // highlighter.
                    if (pageVectorPoints != null) {
                        // The decoded points are used only if the ink list has exactly one stroke
                        // with the same number of points. Its first and last points must also lie
                        // within 1 unit of the decoded ones in PDF coordinates. Example: decoded
                        // (100.2, 50.0) against raw (100.9, 50.5) differs by 0.7 and 0.5, so it is
                        // accepted. Otherwise the code falls through and rebuilds the shape from
                        // the ink list.
                        val inkList = annotation.getInkList()
                        if (inkList != null && inkList.size == 1) {
                            val rawInkPoints = inkList.first()
                            val rawFirst = rawInkPoints.firstOrNull()
                            val rawLast = rawInkPoints.lastOrNull()
                            val sameStroke = rawInkPoints.size == pageVectorPoints.size
                            if (sameStroke && rawFirst != null && rawLast != null && pageVectorPoints.isNotEmpty()) {
                                val firstPoint = pageVectorPoints.first()
                                val lastPoint = pageVectorPoints.last()
                                val firstRaw = rawFirst
                                val lastRaw = rawLast
                                if (abs(firstPoint.x - firstRaw.x) < 1f && abs(firstPoint.y - firstRaw.y) < 1f && abs(lastPoint.x - lastRaw.x) < 1f && abs(lastPoint.y - lastRaw.y) < 1f) {
                                    val shapeObject = Shape(annotationType, FigureType.none, strokeColor)
                                    shapeObject.mode = penType.value
                                    shapeObject.fillColor = strokeColor

                                    // Decoded points are in PDF space and are mapped like ink
                                    // points. Each point's own width is divided by the page width,
                                    // and points that fail to map are skipped.
                                    pageVectorPoints.forEach { point ->
                                        val viewPoint = TransformationHelper.convertPDFPointToViewPoint(
                                            Point(point.x, point.y),
                                            pageInfo,
                                            viewBounds
                                        ) ?: return@forEach
                                        shapeObject.points.add(
                                            StrokePoint(
                                                viewPoint.x / width,
                                                viewPoint.y / width,
                                                point.width / width
                                            )
                                        )
                                    }
                                    // Rotation is applied only to highlighter strokes with more
                                    // than two points.
                                    if (annotationType == AnnotationType.drawingHighlighter && shapeObject.points.size > 2) {
                                        shapeObject.rotate = rotateAngle
                                    }
                                    newAnnots.add(shapeObject)
                                    return@ink newAnnots
                                }
                            }
                        }
                    }

                    // byPDFSetting
                    if (!isWorkInBelvirix) {
                        // Ink not written by this app picks its pen from alpha alone. Fully opaque
                        // (255) gives a ball pen; any lower value, for example 128, gives a
                        // highlighter.
                        if (strokeAlpha == 255) {
                            annotationType = AnnotationType.drawingBallPen
                            penType = PenType.ballPen
                        } else {
                            annotationType = AnnotationType.drawingHighlighter
                            penType = PenType.highlighter
                        }
                    }

                    // Only the first path object that has bounds, a view rect and an ink list is
                    // used. The non-shape branch returns after it and every shape branch breaks
                    // out of the loop.
                    for (objIdx in 0 until objCount) {
                        val obj = annotation.getObject(objIdx) as? PdfPathObject ?: continue
                        // A stroking object supplies the line width. Both branches take the
                        // object's stroke color and alpha when it has one.
                        if (obj.getStroke()) {
                            lineWidth = obj.strokeWidth / width
                            obj.strokeColor?.let {
                                strokeAlpha = it.a
                                strokeColor = android.graphics.Color.argb(it.a, it.r, it.g, it.b)
                            }
                        } else {
                            obj.strokeColor?.let {
                                strokeAlpha = it.a
                                strokeColor = android.graphics.Color.argb(it.a, it.r, it.g, it.b)
                            }
                        }
                        // Stroke and fill end up as the same color with the current strokeAlpha.
                        strokeColor = android.graphics.Color.argb(strokeAlpha, android.graphics.Color.red(strokeColor), android.graphics.Color.green(strokeColor), android.graphics.Color.blue(strokeColor))
                        val fillColor = android.graphics.Color.argb(strokeAlpha, android.graphics.Color.red(strokeColor), android.graphics.Color.green(strokeColor), android.graphics.Color.blue(strokeColor))

                        val pathBounds = obj.bounds ?: continue
                        TransformationHelper.convertPDFRectToViewRect(pathBounds, pageInfo, viewBounds) ?: continue

                        val inkList = annotation.getInkList() ?: continue

                        // Non-shape ink: each ink stroke becomes one Shape, unless it has 3 or 4
                        // points after de-duplication, in which case it becomes a DrawingShape.
                        if (annotationType != AnnotationType.shape) {
                            for (pdfPoints in inkList) {
                                if (pdfPoints.isEmpty()) continue

                                // A mutable copy is used so removing the first and last points
                                // does not change the ink list.
                                val points = pdfPoints.toMutableList()
                                val allPoints = ArrayList<PointF>()
                                val pointCount = points.size
                                if (pointCount == 0) continue

                                var startPoint: PointF? = null
                                val firstPdfPoint = points.firstOrNull()
                                if (firstPdfPoint != null) {
                                    val viewPoint = TransformationHelper.convertPDFPointToViewPoint(Point(firstPdfPoint.x, firstPdfPoint.y), pageInfo, viewBounds)
                                    if (viewPoint != null) {
                                        val pagePoint = PointF(viewPoint.x, viewPoint.y)
                                        startPoint = pagePoint
                                        allPoints.add(pagePoint)
                                    }
                                    // The first point is removed by value, and the middle points
                                    // are read from what remains.
                                    points.remove(firstPdfPoint)
                                }

                                if (pointCount > 0) {
                                    // The middle points are mapped in order. The end point is
                                    // appended only if it differs from the start, so a closed
                                    // stroke is not doubled. Example: A,B,C,A gives A,B,C. A
                                    // single-point stroke keeps only A.
                                    val lastPdfPoint = points.lastOrNull()
                                    if (lastPdfPoint != null) {
                                        points.remove(lastPdfPoint)
                                        val viewPoint = TransformationHelper.convertPDFPointToViewPoint(Point(lastPdfPoint.x, lastPdfPoint.y), pageInfo, viewBounds)
                                        if (viewPoint != null) {
                                            val endPoint = PointF(viewPoint.x, viewPoint.y)
                                            val isEnd = startPoint != null && startPoint.x == endPoint.x && startPoint.y == endPoint.y
                                            for (point in points) {
                                                TransformationHelper.convertPDFPointToViewPoint(Point(point.x, point.y), pageInfo, viewBounds)?.let {
                                                    allPoints.add(PointF(it.x, it.y))
                                                }
                                            }
                                            if (!isEnd) {
                                                allPoints.add(PointF(endPoint.x, endPoint.y))
                                            }
                                        }
                                    }
                                }

                                // Three or four points (for example a closed triangle or
                                // quadrilateral) are treated as a shape. Any other count stays a
                                // freehand stroke.
                                if (allPoints.size != 3 && allPoints.size != 4) {
                                    val frame = getFrame(allPoints)
                                    val shape = Shape(annotationType, FigureType.none, strokeColor)
                                    shape.mode = penType.value
                                    shape.fillColor = fillColor
                                    shape.dashType = valueType

                                    for (point in allPoints) {
                                        shape.points.add(
                                            StrokePoint(point.x / width, point.y / width, lineWidth)
                                        )
                                    }

                                    if (annotationType == AnnotationType.drawingHighlighter && allPoints.size > 2) {
                                        shape.rotate = rotateAngle
                                    }

                                    newAnnots.add(shape)
                                } else {
                                    // This DrawingShape always uses AnnotationType.shape and the
                                    // shapeType read earlier (curve when BelvirixShapeType was not
                                    // read).
                                    val drawingShapeResult = DrawingShape(AnnotationType.shape, ShapeType.fromValue(shapeType), strokeColor, fillColor, 0.0)
                                    drawingShapeResult.points.clear()
                                    for (point in allPoints) {
                                        drawingShapeResult.points.add(StrokePoint(point.x / width, point.y / width, lineWidth))
                                    }

                                    try {
                                        if (annotation.hasKey("belvirix_dashtype")) {
                                            val dashType = annotation.getIntValue("belvirix_dashtype")
                                            drawingShapeResult.dashType = dashType
                                        }
                                    } catch (e: Exception) {}

                                    newAnnots.add(drawingShapeResult)
                                }
                            }
                            // The ink list was fully converted, so the list is returned without
                            // looking at further objects.
                            return@ink newAnnots
                        } else {
                            // A curve takes all ink points flattened across strokes: the first and
                            // last points become the ends and the second point becomes the control
                            // point. Example: P0..P5 gives points P0, P5 and control P1. A missing
                            // point falls back to the origin.
                            if (shapeType == ShapeType.curve.value) {
                                val drawingShapeResult = DrawingShape(annotationType, ShapeType.curve, strokeColor, fillColor, 0.0)
                                drawingShapeResult.dashType = valueType

                                val viewPoints = ArrayList<PointF>()
                                for (pdfPoints in inkList) {
                                    for (point in pdfPoints.toMutableList()) {
                                        TransformationHelper.convertPDFPointToViewPoint(Point(point.x, point.y), pageInfo, viewBounds)?.let {
                                            viewPoints.add(PointF(it.x, it.y))
                                        }
                                    }
                                }

                                val startPoint = viewPoints.firstOrNull() ?: PointF()
                                val endPoint = viewPoints.lastOrNull() ?: PointF()
                                val secondPoint = viewPoints.getOrNull(1) ?: PointF()

                                drawingShapeResult.points.add(
                                    StrokePoint(
                                        startPoint.x / width,
                                        startPoint.y / width,
                                        lineWidth
                                    )
                                )
                                drawingShapeResult.points.add(
                                    StrokePoint(
                                        endPoint.x / width,
                                        endPoint.y / width,
                                        lineWidth
                                    )
                                )
                                drawingShapeResult.controlPoints.add(
                                    PointF(
                                        secondPoint.x / width,
                                        secondPoint.y / width
                                    )
                                )
                                newAnnots.add(drawingShapeResult)
                                break
                            } else if (shapeType == ShapeType.arrow.value) {
                                // An arrow keeps only the first and last flattened points as its
                                // two ends.
                                val drawingShapeResult = DrawingShape(annotationType, ShapeType.arrow, strokeColor, fillColor, 0.0)
                                drawingShapeResult.dashType = valueType

                                val viewPoints = ArrayList<PointF>()
                                for (pdfPoints in inkList) {
                                    for (point in pdfPoints.toMutableList()) {
                                        TransformationHelper.convertPDFPointToViewPoint(Point(point.x, point.y), pageInfo, viewBounds)?.let {
                                            viewPoints.add(PointF(it.x, it.y))
                                        }
                                    }
                                }

                                val startPoint = viewPoints.firstOrNull() ?: PointF()
                                val endPoint = viewPoints.lastOrNull() ?: PointF()

                                drawingShapeResult.points.add(
                                    StrokePoint(
                                        startPoint.x / width,
                                        startPoint.y / width,
                                        lineWidth
                                    )
                                )
                                drawingShapeResult.points.add(
                                    StrokePoint(
                                        endPoint.x / width,
                                        endPoint.y / width,
                                        lineWidth
                                    )
                                )
                                newAnnots.add(drawingShapeResult)
                                break
                            } else {
                                // Other shape types are handled per stroke, as in the non-shape
                                // branch. The difference is that polylinecurve strokes with a
                                // point count other than 3 or 4 become a DrawingShape instead of a
                                // freehand Shape.
                                for (pdfPoints in inkList) {
                                    if (pdfPoints.isEmpty()) continue

                                    val points = pdfPoints.toMutableList()
                                    val allPoints = ArrayList<PointF>()
                                    val pointCount = points.size
                                    if (pointCount == 0) continue

                                    var startPoint: PointF? = null
                                    val firstPdfPoint = points.firstOrNull()
                                    if (firstPdfPoint != null) {
                                        val viewPoint = TransformationHelper.convertPDFPointToViewPoint(Point(firstPdfPoint.x, firstPdfPoint.y), pageInfo, viewBounds)
                                        if (viewPoint != null) {
                                            val pagePoint = PointF(viewPoint.x, viewPoint.y)
                                            startPoint = pagePoint
                                            allPoints.add(pagePoint)
                                        }
                                        points.remove(firstPdfPoint)
                                    }

                                    if (pointCount > 0) {
                                        val lastPdfPoint = points.lastOrNull()
                                        if (lastPdfPoint != null) {
                                            points.remove(lastPdfPoint)
                                            val viewPoint = TransformationHelper.convertPDFPointToViewPoint(Point(lastPdfPoint.x, lastPdfPoint.y), pageInfo, viewBounds)
                                            if (viewPoint != null) {
                                                val endPoint = PointF(viewPoint.x, viewPoint.y)
                                                val isEnd = startPoint != null && startPoint.x == endPoint.x && startPoint.y == endPoint.y
                                                for (point in points) {
                                                    TransformationHelper.convertPDFPointToViewPoint(Point(point.x, point.y), pageInfo, viewBounds)?.let {
                                                        allPoints.add(PointF(it.x, it.y))
                                                    }
                                                }
                                                if (!isEnd) {
                                                    allPoints.add(PointF(endPoint.x, endPoint.y))
                                                }
                                            }
                                        }
                                    }

                                    if (allPoints.size != 3 && allPoints.size != 4) {
                                        if (shapeType == ShapeType.polylinecurve.value) {
                                            val drawingShapeResult = DrawingShape(AnnotationType.shape, ShapeType.fromValue(shapeType), strokeColor, fillColor, 0.0)
                                            drawingShapeResult.points.clear()
                                            for (point in allPoints) {
                                                drawingShapeResult.points.add(StrokePoint(point.x / width, point.y / width, lineWidth))
                                            }

                                            try {
                                                if (annotation.hasKey("belvirix_dashtype")) {
                                                    val dashType = annotation.getIntValue("belvirix_dashtype")
                                                    drawingShapeResult.dashType = dashType
                                                }
                                            } catch (e: Exception) {}

                                            newAnnots.add(drawingShapeResult)
                                        } else {
                                            val frame = getFrame(allPoints)
                                            val shape = Shape(annotationType, FigureType.none, strokeColor)
                                            shape.mode = penType.value
                                            shape.fillColor = fillColor
                                            shape.dashType = valueType

                                            for (point in allPoints) {
                                                shape.points.add(
                                                    StrokePoint(point.x / width, point.y / width, lineWidth)
                                                )
                                            }
                                            if (annotationType == AnnotationType.drawingHighlighter && allPoints.size > 2) {
                                                shape.rotate = rotateAngle
                                            }
                                            newAnnots.add(shape)
                                        }
                                    } else {
                                        val drawingShapeResult = DrawingShape(AnnotationType.shape, ShapeType.fromValue(shapeType), strokeColor, fillColor, 0.0)
                                        drawingShapeResult.points.clear()
                                        for (point in allPoints) {
                                            drawingShapeResult.points.add(StrokePoint(point.x / width, point.y / width, lineWidth))
                                        }

                                        try {
                                            if (annotation.hasKey("belvirix_dashtype")) {
                                                val dashType = annotation.getIntValue("belvirix_dashtype")
                                                drawingShapeResult.dashType = dashType
                                            }
                                        } catch (e: Exception) {}

                                        newAnnots.add(drawingShapeResult)
                                    }
                                }
                                break
                            }
                        }
                    }
                    // The list can be empty when no object qualified; the final check then turns
                    // it into null.
                    newAnnots
                } else null
            }
            else -> null
        }
        // Null and empty results are both reported as null, so callers only need to check for
        // null.
        return if (result.isNullOrEmpty()) null else result
    }

    // Bounding box of the given points.
    private fun getFrame(points: List<PointF>): RectF {
        var left = Float.MAX_VALUE
        var top = Float.MAX_VALUE
        var right = Float.MIN_VALUE
        var bottom = Float.MIN_VALUE
        // Each point can widen the box in both axes. With an empty list the four values keep their
        // starting extremes.
        for (point in points) {
            val x = point.x
            if (left > x) left = x
            if (right < x) right = x
            val y = point.y
            if (top > y) top = y
            if (bottom < y) bottom = y
        }
        return RectF(left, top, right, bottom)
    }
}
