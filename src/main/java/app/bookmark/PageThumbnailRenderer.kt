/*
 * Draws, into an off-screen bitmap, the annotations of one page whose audio-sync time falls after
 * a playback position, and records a Snapshot of those inputs; any key in the lock list is
 * skipped. collectKeysAt turns the audio's sync data into the list of keys to draw.
 * renderThumbnail draws those keys by annotation type and returns the bitmap with a new Snapshot.
 * hasChanged rebuilds the same inputs and compares them with the snapshot field. renderThumbnail
 * never writes the bitmap or snapshot fields, so hasChanged only sees a render once the returned
 * snapshot has been assigned to the field.
 */
package app.bookmark

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.Size
import android.util.SizeF
import androidx.appcompat.app.u_2
import app.drawing.CurvedLinePainter
import app.drawing.ShapeTool
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import app.control.ViewMetrics
import app.drawing.model.LineStyle
import annotation.DrawingShape
import annotation.InkAnnotation
import annotation.QuizAnnotation
import annotation.Shape
import annotation.ShapeInformation
import annotation.TextBox
import app.drawing2.PageRect
import geometry.FileStorage
import app.pagestore.PageModel as PageCache
import app.pagestore.PageCacheManager
import app.pagestore.PageModel
import app.audio.AudioPlayer
import draw.HighlightDrawer
import tordadex.ImageCache

class PageThumbnailRenderer(
    docKey: String,
    pageKey: String
) {

    /**
     * A cheap fingerprint of one render: the first key, last key and size of both the lock list
     * and the filtered key list, compared instead of the whole lists.
     */
    class Snapshot {
        var firstKey: String? = null
        var lastKey: String? = null
        var keyCount: Int = 0
        var firstPageKey: String? = null
        var lastPageKey: String? = null
        /**
         * Starts at -1, while any real count is 0 or more, so a fresh Snapshot always makes
         * hasChanged return true. For example, null locks pass the first three checks (null ==
         * null, 0 == 0), but 0 != -1.
         */
        var pageCount: Int = -1
    }

    /**
     * Copies each key into a new String instance with the same characters.
     */
    val docKey: String = String(docKey.toCharArray())
    val pageKey: String = String(pageKey.toCharArray())

    var bitmap: Bitmap? = null
    var snapshot: Snapshot = Snapshot()

    /**
     * Returns the keys of the page objects whose synced audio time
     * comes after the given time
     **/
    fun collectKeysAt(
        checkTimeMs: Long,
        audioKey: String
    ): ArrayList<String>? {

        // Each of the three lookups below returns null when its data is missing, so null means no
        // sync data for this page. An empty list means the data exists but no key lies after
        // checkTimeMs.
        val audiobook: AudioBookmarkSync?
        audiobook = AudioPlayer.findAudio(audioKey) ?: return null

        val syncData: DocumentMap?
        syncData = audiobook.syncData
        if (syncData == null) {
            return null
        }

        val objectMap: ObjectValueMap? = syncData.getObjects(docKey, pageKey)
        if (objectMap == null) {
            return null
        }

        val keyList: ArrayList<String>?
        keyList = ArrayList()

        for ((key, value) in objectMap.objects) {
            // Sync values are seconds; subtracting the audio's timestamp and scaling by 1000 gives
            // a millisecond offset, truncated by toInt. For example, value 12.5 with timestamp
            // 10.0 gives 2500, which is kept for checkTimeMs 2000 and skipped for 2500 or 3000. A
            // non-numeric value throws ClassCastException.
            val ms: Int = (((value as Number).toDouble() - audiobook.timestamp) * 1000.0).toInt()
            if (checkTimeMs >= ms) {
                continue
            }
            // The list keeps the iteration order of objectMap.objects, which fixes both the first
            // and last keys stored in Snapshot and the drawing order.
            keyList.add(key as String)
        }

        return keyList
    }

    fun hasChanged(
        audioKey: String,
        checkTimeMs: Long,
        locks: List<String>?
    ): Boolean {

        // A null lock list counts as empty: no first or last key and a size of 0.
        if (snapshot.firstKey != locks?.firstOrNull() ) {
            return true
        }
        if (snapshot.lastKey != locks?.lastOrNull() ) {
            return true
        }
        if ((locks?.size ?: 0) != snapshot.keyCount) {
            return true
        }

        // A null result and an empty result both give size 0 and null first and last keys, so the
        // two are not told apart, matching how renderThumbnail fills the snapshot.
        val filters = collectKeysAt(
            checkTimeMs, audioKey)
        val firstFilterKey = filters?.firstOrNull()
        val lastFilterKey = filters?.lastOrNull()
        if ((filters?.size ?: 0) != snapshot.pageCount) {
            return true
        }
        if (firstFilterKey != snapshot.firstPageKey) {
            return true
        }
        if (lastFilterKey != snapshot.lastPageKey) {
            return true
        }

        // hasn't changed since last rendering
        return false
    }

    fun renderThumbnail(
        audioKey: String,
        checkTimeMs: Long,
        thumbSize: SizeF,
        locks: List<String>?
    ): Pair<Bitmap, Snapshot>? {

        // baking size: the larger screen side, but at least 640
        val deviceMaxSize = maxOf(ViewMetrics.screenSize.width, ViewMetrics.screenSize.height)
        // For a 1080 x 2400 screen the bound is 2400, and for a 480 x 800 screen it is 800; only
        // screens whose longer side is under 640 are raised to 640.
        val bakingMaxSize = maxOf(640, deviceMaxSize)

        val packer: Size = FileStorage.BitmapDecoder.fitSize(
            Size(thumbSize.width.toInt(), thumbSize.height.toInt()),
            Size(bakingMaxSize, bakingMaxSize),
            bakingMaxSize)

        // RGBA_F16 takes 8 bytes per pixel, so a 2400 x 2400 bitmap needs about 46 MB.
        val bitmap = Bitmap.createBitmap(packer.width, packer.height, Bitmap.Config.RGBA_F16)
        val canvas = Canvas(bitmap)

        val canvasSize: SizeF = SizeF(
            bitmap.width.toFloat(),
            bitmap.height.toFloat())

        val filters: ArrayList<String>? =
            collectKeysAt(checkTimeMs, audioKey)

        // One Paint is shared by the shape, text box and image branches, so a color and style set
        // by a text box or image stay on it for later keys.
        val paint = Paint()
        paint.isAntiAlias = true

        // Returns null without drawing when the page is not cached; by then the bitmap above is
        // already allocated.
        val pageCache: PageCache = PageCacheManager
            .getPageCache(docKey, pageKey)
            ?: return null

        val snapshot = Snapshot()
        snapshot.firstKey = locks?.firstOrNull()
        snapshot.lastKey = locks?.lastOrNull()
        snapshot.keyCount = locks?.size ?: 0
        // Filled with the same null-as-empty rules that hasChanged uses, so unchanged inputs
        // compare equal.
        snapshot.pageCount = filters?.size ?: 0
        if (filters != null) {
            snapshot.firstPageKey = filters.firstOrNull()
            snapshot.lastPageKey = filters.lastOrNull()
        }

        // Each key is drawn by the first type check it passes, and return@forEach moves on to the
        // next key.
        filters?.forEach { key ->
            if (locks?.contains(key) == true) {
                return@forEach
            }
            val annot = pageCache.findAnnotation(key)
                ?: return@forEach

            val shape = annot as? Shape
            if (shape != null) {
                // Drawn from a copy built with canvasSize rather than from the cached annotation;
                // solid-line shapes are also scaled to 0.85.
                val drawingBandShape = Shape(shape, canvasSize, false)
                if (shape.dashType == LineStyle.LINE.value) {
                    drawingBandShape.scalePoints(0.85f)
                }
                PageModel.AnnotationDrawer.drawHighlightInfo(
                    drawingBandShape, canvas, paint, DEFAULT_COLOR)
                return@forEach
            }

            val ink = annot as? InkAnnotation
            if (ink != null) {
                // Highlighter ink uses the 0.5-alpha color, and all other ink uses the 0.9-alpha
                // color.
                val color = if (ink.isHighlighter2()) SELECTED_COLOR else DEFAULT_COLOR
                HighlightDrawer.drawHighlightColor(ink, canvas, canvasSize.width, color, 0f)
                return@forEach
            }

            val box = annot as? TextBox
            if (box != null) {
                paint.color = FILL_COLOR
                paint.style = Paint.Style.FILL
                val rc = box.frame
                val width = canvasSize.width
                // All four frame values are scaled by the canvas width, so the frame is in units
                // of page width. With a width of 1000, frame (0.1, 0.2, 0.3, 0.05) fills a 300 x
                // 50 rectangle at (100, 200).
                val drawRect = PageRect(rc.x * width, rc.y * width, rc.width * width, rc.height * width)
                    .toRectF()
                canvas.drawRect(drawRect, paint)
                return@forEach
            }

            val cropped = annot as? CroppedImageObject
            if (cropped != null) {
                val bitmapKey = cropped.imageKey
                // The image is loaded only for its pixel size; what gets drawn is a filled
                // rectangle over its destination area, not the image itself. A missing or recycled
                // bitmap skips the key.
                val bitmap = ImageCache.loadBitmap(
                    docKey, bitmapKey)
                    ?: return@forEach
                if (bitmap.isRecycled) {
                    return@forEach
                }
                paint.color = FILL_COLOR
                paint.style = Paint.Style.FILL
                val imageSize = Size(bitmap.width, bitmap.height)
                val frameSize = canvasSize
                val (_, dstRC) = cropped.computeDrawRects(frameSize.width, imageSize)
                canvas.drawRect(dstRC, paint)
                return@forEach
            }

            val squeeze = annot as? ShapeInformation
            if (squeeze != null) {
                val squeezeCopy = ShapeInformation(squeeze, canvasSize)
                // A separate Paint shadows the shared one. Setting alpha to 255 after the color
                // overrides STROKE_COLOR's 0.5 alpha, so this outline is fully opaque.
                val paint = Paint()
                paint.color = STROKE_COLOR
                paint.alpha = 255
                val path = CurvedLinePainter().buildDenormalizedPath(squeezeCopy)
                CurvedLinePainter.drawMaskedPath(canvas, squeezeCopy, path, paint,
                    squeeze.getStrokeWidth(), squeeze.mirrored, u_2.b)
                return@forEach
            }
            val quiz = annot as? QuizAnnotation
            if (quiz != null) {
                val quizCopy = QuizAnnotation(quiz, canvasSize)
                val path = Path()
                // outline every segment rectangle with a zigzag border
                for (segment in quizCopy.path) {
                    val rect = segment.getBounds()
                    // The multiplications by 1F only convert to Float. Right and bottom are left
                    // plus width and top plus height, giving the segment's own bounds.
                    val zigzagRect = RectF(
                        rect.left * 1F,
                        rect.top * 1F,
                        rect.left * 1F + rect.width() * 1F,
                        rect.top * 1F + rect.height() * 1F
                    )
                    CurvedLinePainter.addZigzagRect(path, zigzagRect, 0F)
                }
                val paint = Paint()
                paint.color = STROKE_COLOR
                // Drawn with a stroke width of 20 in the coordinates of the canvas-sized copy.
                CurvedLinePainter.drawPathWithStyle(canvas, path, paint, 20F, quiz.dirty, u_2.b)
                return@forEach
            }
            val drawingShape = annot as? DrawingShape
            if (drawingShape != null) {
                // Handled like the Shape branch, including the 0.85 scale for solid lines, but
                // drawn through ShapeTool in the default color.
                val drawingBandShape = DrawingShape(drawingShape, canvasSize, false)
                if (drawingShape.dashType == LineStyle.LINE.value) {
                    drawingBandShape.scalePoints(0.85f)
                }
                ShapeTool().drawPathInfoWithColor(drawingBandShape, canvas, DEFAULT_COLOR)
                return@forEach
            }
        }

        return Pair(bitmap, snapshot)
    }

    companion object {
        /**
         * All four colors share the same light gray (0.9 per channel) and differ only in alpha:
         * 0.9, 0.5, 0.7 and 0.5.
         */
        val DEFAULT_COLOR = Color.argb(0.9f, 0.9f, 0.9f, 0.9f)
        val SELECTED_COLOR = Color.argb(0.5f, 0.9f, 0.9f, 0.9f)
        val FILL_COLOR = Color.argb(0.7f, 0.9f, 0.9f, 0.9f)
        val STROKE_COLOR = Color.argb(0.5f, 0.9f, 0.9f, 0.9f)
    }
}
