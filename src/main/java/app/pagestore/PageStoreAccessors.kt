package app.pagestore

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import annotation.DrawingShape
import annotation.Shape
import annotation.ShapeInformation
import annotation.TypedAnnotation
import app.drawing.CurvedLinePainter
import app.drawing.DrawingObject
import app.drawing.ShapeTool
import app.drawing.model.DocumentRegistry
import app.drawing.model.StoragePaths
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import geometry.PathBuilder
import save.FileTaskHandler
import save.SaveManager
import screen.ScreenCache
import tordadex.ImageCache

// The page store calls these members of the annotations, tools and caches under other names.

val TypedAnnotation.isHighlighter: Boolean get() = isHighlighter()

val ShapeInformation.strokeWidth: Float get() = getStrokeWidth()

fun ShapeInformation.containsAreaWith(tracker: PathBuilder, rectF: RectF, region: Region, clipRegion: Region, resolution: Float): Boolean =
    intersectsArea(tracker, rectF, region, clipRegion, resolution)

val CroppedImageObject.croppedFrame: RectF get() = getCroppedFrame()

/** The crop box: the shown part of the image as fractions of its frame. */
val CroppedImageObject.cropRect: RectF get() = cropBox.toRectF()

/** An image without a copyright holder is the user's own and never a registered one. */
fun DocumentRegistry.isRegistered(copyright: String?): Boolean = copyright != null && isRegistered(copyright)

fun StoragePaths.getDocumentObjectsPath(documentKey: String): String = documentObjectsPath(documentKey)

/** Stamps the document as modified now: its library item, whose date the tile and the Modified sort read, and its info. */
fun app.pdf.session.PdfDocumentSession.updateModifiedDate() = fileItem.updateModifiedDate()

val SaveManager.taskHandler: FileTaskHandler? get() = handler

internal fun ImageCache.getImage(docKey: String, imageKey: String): Bitmap? = loadBitmap(docKey, imageKey)

internal fun ImageCache.drawCropped(docKey: String, canvas: Canvas, paint: Paint, imageInfo: CroppedImageObject, scale: Float) =
    drawCroppedImage(docKey, canvas, paint, imageInfo, scale)

/** Drops the image's bitmaps from the memory caches, so a deleted image is not drawn again. */
internal fun ImageCache.removeImage(@Suppress("UNUSED_PARAMETER") docKey: String, imageKey: String) {
    synchronized(bitmapCache) {
        bitmapCache.remove(imageKey)?.let { cacheSize -= getBitmapSize(it) }
    }
    synchronized(croppedBitmapCache) {
        croppedBitmapCache.remove(imageKey)?.let { croppedCacheSize -= getBitmapSize(it.croppedBitmap) }
    }
}

fun DrawingObject.drawPath(pathInfo: Shape, canvas: Canvas) = drawOnCanvas(pathInfo, canvas)

fun DrawingObject.drawPathWithPaint(pathInfo: Shape, canvas: Canvas, paint: Paint, color: Int) =
    drawWithPaint(pathInfo, canvas, paint, color)

fun DrawingObject.drawPathToCache(pathInfo: Shape, screenCache: ScreenCache) = drawToScreen(pathInfo, screenCache)

fun DrawingObject.drawShapeToCache(pathInfo: DrawingShape, screenCache: ScreenCache) = drawShapeToScreen(pathInfo, screenCache)

fun ShapeTool.drawShapeWithPaint(pathInfo: DrawingShape, canvas: Canvas, paint: Paint, color: Int) =
    drawPathInfoWithPaint(pathInfo, canvas, paint, color)

fun CurvedLinePainter.drawMaskingWithPaint(pathInfo: ShapeInformation, canvas: Canvas, paint: Paint, color: Int) =
    drawPathInfoWithPaint(pathInfo, canvas, paint, color)

fun CurvedLinePainter.buildMaskingPath(pathInfo: ShapeInformation): Path = buildDenormalizedPath(pathInfo)

fun CurvedLinePainter.drawMasking(
    canvas: Canvas, pathInfo: ShapeInformation, path: Path, paint: Paint,
    strokeScale: Float, useStrokeStyle: Boolean, outlineScale: Float
) = CurvedLinePainter.drawMaskedPath(canvas, pathInfo, path, paint, strokeScale, useStrokeStyle, outlineScale)

fun CurvedLinePainter.drawMaskingPath(
    canvas: Canvas, path: Path, paint: Paint, strokeScale: Float, useStrokeStyle: Boolean, outlineScale: Float
) = CurvedLinePainter.drawPathWithStyle(canvas, path, paint, strokeScale, useStrokeStyle, outlineScale)

/** A quiz mask's box: the rectangle with its zigzag edge. */
fun CurvedLinePainter.addRoundRect(path: Path, rect: RectF, rotate: Float) = CurvedLinePainter.addZigzagRect(path, rect, rotate)

/** Thumbnails draw masks at full opacity. */
fun CurvedLinePainter.applyThumbnailStyle(paint: Paint) = CurvedLinePainter.stripAlpha(paint)

fun <E> app.control.GuardedList<E>.insert(index: Int, item: E) = insertAt(index, item)

/**
 * The lasso outline through [points], closed back to the first point; null with fewer than three
 * points, which enclose nothing.
 */
fun app.drawing.SmoothStrokeTool.buildPath(points: List<android.graphics.PointF>): Path? {
    if (points.size < 3) return null
    val path = Path()
    path.moveTo(points[0].x, points[0].y)
    for (i in 1 until points.size) {
        path.lineTo(points[i].x, points[i].y)
    }
    path.close()
    return path
}

internal fun ImageCache.getBitmap(docKey: String, imageKey: String): Bitmap? = loadBitmap(docKey, imageKey)

/** Keeps a bitmap in the memory cache under [key]. */
internal fun ImageCache.put(bitmap: Bitmap, key: String) = cacheBitmap(bitmap, key)

/** A page model is its own object store. */
val PageModel.pageObjects: PageObjectStore get() = this

fun PageObjectStore.getTextBoxMap(log: String): MutableMap<String, annotation.TextBox> = textBoxes.snapshot(log)

/** Writes every object group of the page to the document's objects folder. */
fun PageObjectStore.flush() {
    (this as? PageModel)?.saveObjects(emptySet(), false, true)
}

fun draw.TextDrawer.measureTextBox(textInfo: annotation.TextBox, pageSize: android.util.SizeF, padding: android.graphics.Rect, normalizedAngle: Float): android.util.SizeF =
    measureTextBox(textInfo, com.belvirix.androidpdfium.util.Size(pageSize.width, pageSize.height), padding, normalizedAngle)

fun app.control.GuardedMap<*, *>.isNotEmpty(): Boolean = toList().isNotEmpty()

fun app.drawing2.PageRect.width(): Float = width

fun app.drawing2.PageRect.height(): Float = height

val app.drawing2.Stroke.bounds: RectF get() = getBounds()
