/*
 * Models an image placed on a page as a Gson-serialized annotation: frame is the full uncropped
 * image rectangle, cropBox picks a 0–1 ratio window inside it, and rotation holds radians. The
 * constructors build one fresh, rescale a stored one by the page width, or restore one from saved
 * fields, and copy() clones it under a new key. Gestures either move the frame step by step
 * (onDrag) or place it relative to a start frame and start rotation kept in referenceFrame and
 * rotationDelta, which fall back to the current frame and 0.0 when null. Bounds, hit testing and
 * drawing all find the visible area as frame scaled by cropBox, through CropUtils.
 */
package com.belvirix.flexciljsonmodel.jsonmodel.objects.page

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import android.util.SizeF
import app.drawing.model.AnnotationType
import app.drawing2.PageRect
import annotation.TypedAnnotation
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import geometry.GeometryUtils
import drawing.Drawable2
import java.util.Locale
import java.util.UUID

class CroppedImageObject : TypedAnnotation {
    @Expose(deserialize = false, serialize = false)
    var isPlaceholder: Boolean = false

    @Expose(deserialize = false, serialize = false)
    var cachedBitmap: Bitmap? = null

    // translate() 이동 기준 프레임 (null이면 frame 기준)
    var referenceFrame: PageRect? = null

    // adjustRotation()의 기준 회전값 (radians)
    var rotationDelta: Double? = null

    var isModified: Boolean = false

    // The group-rotate gesture's names for the two fields above: the frame and rotation at its start.
    var originalFrame: PageRect?
        get() = referenceFrame
        set(value) { referenceFrame = value }
    var originalRotation: Double?
        get() = rotationDelta
        set(value) { rotationDelta = value }

    @Expose
    @SerializedName("frame")
    @get:JvmName("frameValue")
    @set:JvmName("frameValue")
    var frame: PageRect = PageRect()

    /**
     * Has no initializer, so every constructor must assign it; its values are ratios of frame, and
     * (0, 0, 1, 1) means the whole image is shown.
     */
    @Expose
    @SerializedName("cropBox")
    @get:JvmName("cropBoxValue")
    @set:JvmName("cropBoxValue")
    var cropBox: PageRect

    @Expose
    @SerializedName("copyright")
    @get:JvmName("copyrightValue")
    var copyright: String? = null

    @Expose
    @SerializedName("rotate")
    @get:JvmName("rotationValue")
    @set:JvmName("rotationValue")
    var rotation: Double = 0.0

    /**
     * A new image starts uncropped, with cropBox covering the full frame, and rotation stays 0.0.
     */
    constructor(frame: RectF, copyright: String?) : super(AnnotationType.imageFile) {
        this.frame = PageRect(frame)
        this.cropBox = PageRect(0f, 0f, 1f, 1f)
        this.copyright = copyright?.let { String(it.toCharArray()) }
    }

    constructor(rawObject: CroppedImageObject, size: SizeF, isForLegacyCompatibility: Boolean) : super(
        AnnotationType.imageFile
    ) {
        this.setKey(String(rawObject.getKey().toCharArray()))
        // Legacy mode divides and the other mode multiplies; with width 800, a frame (400, 200,
        // 160, 80) becomes (0.5, 0.25, 0.2, 0.1), and multiplying by 800 turns it back.
        if (isForLegacyCompatibility) {
            val old = rawObject.frame
            // A zero page width divides by 1, which leaves the frame values unchanged.
            val divider = if (size.width != 0.0f) size.width else 1.0f
            val newX = old.getX() / divider
            val newY = old.getY() / divider
            val newWidth = old.getWidth() / divider
            val newHeight = old.getHeight() / divider
            this.frame = PageRect(newX, newY, newWidth, newHeight)
        } else {
            val old = rawObject.frame
            val multipler = size.width
            val newX = old.getX() * multipler
            val newY = old.getY() * multipler
            val newWidth = old.getWidth() * multipler
            val newHeight = old.getHeight() * multipler
            this.frame = PageRect(newX, newY, newWidth, newHeight)
        }
        this.rotation = rawObject.rotation
        this.cropBox = PageRect(rawObject.cropBox)
        this.copyright = rawObject.copyright?.let { String(it.toCharArray()) }
    }

    /**
     * The frame and cropBox passed in are stored as the same instances, so the caller must not
     * change them afterwards; copy() passes in fresh PageRects for this reason.
     */
    constructor(
        key: String,
        frame: PageRect,
        copyrightText: String?,
        rotation: Double,
        cropBox: PageRect
    ) : super(AnnotationType.imageFile) {
        this.setKey(key)
        this.frame = frame
        this.rotation = rotation
        this.cropBox = cropBox
        this.copyright = copyrightText?.let { String(it.toCharArray()) }
    }

    /**
     * Moves the frame itself by dx and dy on each call, so repeated calls add up.
     */
    override fun onDrag(dx: Float, dy: Float) {
        frame.translate(dx, dy)
    }

    /**
     * dx and dy are totals measured from referenceFrame when it is set: with a reference at (10,
     * 20), translate(5, 5) twice leaves the frame at (15, 25) both times. When it is null, each
     * call instead adds to the current position.
     */
    fun translate(dx: Float, dy: Float) {
        val baseX = referenceFrame?.getX() ?: frame.getX()
        val baseY = referenceFrame?.getY() ?: frame.getY()
        frame.setPosition(baseX + dx, baseY + dy)
    }

    fun setFrame(newFrame: RectF) {
        frame = PageRect(newFrame)
    }

    fun setRotation(rotation: Double) {
        // The qualified receiver writes the property, because the parameter has the same name and
        // would otherwise shadow it.
        this@CroppedImageObject.rotation = rotation
    }


    /**
     * Rotates the top-left and bottom-right corners in drawingRect, scales both axes by the page
     * width/height ratio, and takes their bounds. Matrix.setRotate reads angle in degrees, and
     * mapRect then replaces the rect with the axis-aligned bounds of its rotated corners. The
     * stored radians grow by the same angle modulo 360 degrees: for example, 90° plus 300 gives
     * 390 % 360 = 30°, which is π/6.
     */
    fun applyRotation(drawingRect: RectF, orgPageSize: SizeF, angle: Float) {
        val rect = RectF(frame.toRectF())
        val tl = PointF(rect.left, rect.top)
        val br = PointF(rect.right, rect.bottom)
        val rot_tl = GeometryUtils.rotatePointInRect(tl, drawingRect, angle)
        val rot_br = GeometryUtils.rotatePointInRect(br, drawingRect, angle)
        val scaleX = orgPageSize.width / orgPageSize.height
        val scaledX_lf = rot_tl.x * scaleX
        val scaledY_lf = rot_tl.y * scaleX
        val scaledX_rb = rot_br.x * scaleX
        val scaledY_rb = rot_br.y * scaleX
        val parr = listOf(PointF(scaledX_lf, scaledY_lf), PointF(scaledX_rb, scaledY_rb))
        val rt_rect = GeometryUtils.boundsOfPointFs(parr)
        val matrix = Matrix()
        matrix.setRotate(angle, rt_rect.centerX(), rt_rect.centerY())
        matrix.mapRect(rt_rect)
        frame = PageRect(rt_rect)

        // 라디안을 각도로 바꾸고 입력된 값을 더하고 360으로 나눈 나머지를 라디안으로 다시 바꾼다
        rotation =
            GeometryUtils.degreesToRadians((GeometryUtils.radiansToDegrees(rotation) + angle) % 360).toDouble()
    }

    fun setCropBox(cropBox: PageRect) {
        this.cropBox = cropBox
    }


    /**
     * Sets an absolute value measured from the start rotation, not a running sum: with
     * rotationDelta 0.5, adjustRotation(0.2) gives 0.7 however many times it is called.
     */
    fun adjustRotation(delta: Double) {
        val base = rotationDelta ?: 0.0
        rotation = base + delta
    }

    /**
     * The new key is an uppercase random UUID; frame and cropBox are copied so the clone can be
     * edited on its own.
     */
    override fun copy(): Drawable2 =
        CroppedImageObject(
            UUID.randomUUID().toString().uppercase(Locale.ROOT),
            PageRect(frame), copyright, rotation, PageRect(cropBox)
        )

    /**
     * Rotation is ignored here. For frame (100, 100, 200, 100) and cropBox (0.25, 0, 0.5, 1) the
     * cropped rect is (150, 100, 250, 200), and scale 2 returns (300, 200, 500, 400).
     */
    override fun getBounds(normalizedScale: Float): RectF {
        if (isCropped()) {
            val cropped = CropUtils.computeCroppedRect(frame, cropBox)
            val x = cropped.left * normalizedScale
            val y = cropped.top * normalizedScale
            val width = cropped.width() * normalizedScale
            val height = cropped.height() * normalizedScale
            return RectF(x, y, x + width, y + height)
        } else {
            val rect = frame.toRectF()
            val x = rect.left * normalizedScale
            val y = rect.top * normalizedScale
            val width = rect.width() * normalizedScale
            val height = rect.height() * normalizedScale
            return RectF(x, y, x + width, y + height)
        }
    }

    /**
     * Tests the point against the axis-aligned bounds of the rotated cropped frame, so points near
     * its corners but outside the tilted image still count as hits; the point is in frame units
     * with no normalizedScale applied.
     */
    override fun hitTest(analysisPoint: PointF): Boolean {
        val cropFrame = getCroppedFrame()
        // This is the same object as cropFrame, so the in-place mapRect below also changes the
        // rect that contains() checks.
        val rt_rect: RectF = cropFrame
        val degrees = (rotation / Math.PI * 180.0f).toFloat()
        val matrix = Matrix()
        matrix.setRotate(degrees, cropFrame.centerX(), cropFrame.centerY())
        matrix.mapRect(cropFrame)
        if (rt_rect.contains(analysisPoint.x, analysisPoint.y)) {
            return true
        }
        return false
    }

    /**
     * The target is the cropped area of the frame, rotated about its own centre, so it lines up
     * with getBounds for cropped images.
     */
    fun draw(
        canvas: Canvas, paint: Paint, bitmap: Bitmap, bitmapSize: Size, normalizedScale: Float
    ) {
        // A recycled bitmap cannot be drawn, so the call returns without drawing.
        if (bitmap.isRecycled) {
            return
        }

        try {
            val (cropRect, targetRect) = computeDrawRects(normalizedScale, bitmapSize)
            val rotDegree = (rotation / Math.PI * 180).toFloat()
            // Skipping save/rotate/restore when the angle is zero avoids changing the canvas state
            // at all.
            val rotationIsZero = rotDegree == 0f
            if (rotationIsZero) {
                canvas.drawBitmap(
                    bitmap, cropRect, targetRect, paint
                )
            } else {
                // restore in the finally block undoes the rotation even if drawBitmap throws, so
                // later drawing on this canvas is not left rotated.
                canvas.save()
                canvas.rotate(rotDegree, targetRect.centerX(), targetRect.centerY())
                try {
                    canvas.drawBitmap(
                        bitmap, cropRect, targetRect, paint
                    )
                } finally {
                    canvas.restore()
                }
            }
        } catch (e: Exception) {
            // 그리기 실패 시 무시
        }
    }

    /**
     * cropBox를 비율 좌표의 RectF로 반환
     */
    fun getCropRect(): RectF {
        val left = cropBox.getX()
        val top = cropBox.getY()
        val right = cropBox.getX() + cropBox.getWidth()
        val bottom = cropBox.getY() + cropBox.getHeight()
        return RectF(left, top, right, bottom)
    }

    /**
     * Returns the bitmap's source pixels and the page-space destination for the same cropBox
     * ratios. For a 1000×500 bitmap, cropBox (0.1, 0.2, 0.5, 0.5), frame (10, 10, 200, 100) and
     * scale 2, this gives cropRect (100, 100, 600, 350) and targetRect (60, 60, 260, 160).
     */
    fun computeDrawRects(normalizedScale: Float, bitmapSize: Size): Pair<Rect, RectF> {
        val bitmapWidth = bitmapSize.width
        val bitmapHeight = bitmapSize.height

        val imageRect = frame.toRectF().let { rect ->
            val left = rect.left * normalizedScale
            val top = rect.top * normalizedScale
            val width = rect.width() * normalizedScale
            val height = rect.height() * normalizedScale
            RectF(left, top, left + width, top + height)
        }

        val imageWidth = imageRect.width()
        val imageHeight = imageRect.height()

        // cropBox 좌표 = 이미지 frame 내 비율(0~1)
        val cropLeft = cropBox.getX()
        val cropTop = cropBox.getY()
        val cropRight = cropBox.getX() + cropBox.getWidth()
        val cropBottom = cropBox.getY() + cropBox.getHeight()

        // cropRect는 비트맵에서 crop할 영역 (ratio -> pixel)
        val cropRect = Rect()
        // toInt truncates toward zero, so fractional pixel edges drop the partial pixel.
        cropRect.left = (bitmapWidth * cropBox.getX()).toInt()
        cropRect.top = (bitmapHeight * cropBox.getY()).toInt()
        cropRect.right = (bitmapWidth * cropRight).toInt()
        cropRect.bottom = (bitmapHeight * cropBottom).toInt()

        // targetRect는 이미지 frame 내에서 cropBox 비율만큼의 영역을 산출
        val targetRect = RectF()
        // The target is placed inside the full frame, not stretched over it, so the uncropped
        // parts of the frame stay empty.
        targetRect.left = (imageWidth * cropLeft)
        targetRect.top = (imageHeight * cropTop)
        targetRect.right = (imageWidth * cropRight)
        targetRect.bottom = (imageHeight * cropBottom)

        // 이미지 frame의 left, top만큼 offset
        targetRect.offset(imageRect.left, imageRect.top)

        return Pair(cropRect, targetRect)
    }

    /**
     * referenceFrame 기준 그리기 Rect 계산 (referenceFrame이 없으면 frame 사용)
     */
    /**
     * [computeReferenceDrawRects] under the name the group-rotate gesture calls it by: each move
     * places the image from its frame at the gesture's start, as [translate] does.
     */
    fun computeObjectRects(normalizedScale: Float, bitmapSize: Size): Pair<Rect, RectF> = computeReferenceDrawRects(normalizedScale, bitmapSize)

    /**
     * Works like computeDrawRects, but the frame comes from referenceFrame when it is set; cropBox
     * is always the current one, so only the position and size come from the start frame.
     */
    fun computeReferenceDrawRects(normalizedScale: Float, bitmapSize: Size): Pair<Rect, RectF> {
        val bitmapWidth = bitmapSize.width
        val bitmapHeight = bitmapSize.height

        val refFrame = referenceFrame ?: frame
        val refImageRect = refFrame.toRectF().let { rect ->
            val left = rect.left * normalizedScale
            val top = rect.top * normalizedScale
            val width = rect.width() * normalizedScale
            val height = rect.height() * normalizedScale
            RectF(left, top, left + width, top + height)
        }

        val refImageWidth = refImageRect.width()
        val refImageHeight = refImageRect.height()

        val cropLeft = cropBox.getX()
        val cropTop = cropBox.getY()
        val cropRight = cropBox.getX() + cropBox.getWidth()
        val cropBottom = cropBox.getY() + cropBox.getHeight()

        val cropRect = Rect()
        cropRect.left = (bitmapWidth * cropBox.getX()).toInt()
        cropRect.top = (bitmapHeight * cropBox.getY()).toInt()
        cropRect.right = (bitmapWidth * cropRight).toInt()
        cropRect.bottom = (bitmapHeight * cropBottom).toInt()

        val targetRect = RectF()
        targetRect.left = (refImageWidth * cropLeft)
        targetRect.top = (refImageHeight * cropTop)
        targetRect.right = (refImageWidth * cropRight)
        targetRect.bottom = (refImageHeight * cropBottom)

        targetRect.offset(refImageRect.left, refImageRect.top)

        return Pair(cropRect, targetRect)
    }

    object CropUtils {
        /**
         * crop된 frame과 cropBox 비율로 crop 전 전체 frame을 계산
         */
        fun computeCropFrame(frame: PageRect, cropRatio: PageRect): PageRect {
            // A full-frame ratio returns the same instance that was passed in, not a copy.
            if (cropRatio.getX() == 0f &&
                cropRatio.getY() == 0f &&
                cropRatio.getWidth() == 1f &&
                cropRatio.getHeight() == 1f
            ) {
                return frame
            }

            val result = PageRect()
            // This reverses computeCroppedRect: a cropped frame (150, 100, 100, 100) with ratio
            // (0.25, 0, 0.5, 1) gives full size 200×100 and offset 50, so the result is (100, 100,
            // 200, 100). A zero ratio width or height makes these Float divisions infinite or NaN.
            val widthScale = frame.getWidth() / cropRatio.getWidth()
            val heightScale = frame.getHeight() / cropRatio.getHeight()

            val offsetX = cropRatio.getX() * widthScale
            val offsetY = cropRatio.getY() * heightScale

            result.setSize(widthScale, heightScale)
            result.setPosition(frame.getX() - offsetX, frame.getY() - offsetY)
            return result
        }

        /**
         * frame 기준 cropBox 비율로 cropRect 계산
         */
        fun computeCroppedRect(frame: PageRect, cropBox: PageRect): RectF {
            // Each edge is a ratio position times the frame size, and the result is then shifted
            // by the frame origin: frame (100, 100, 200, 100) with cropBox (0.25, 0, 0.5, 1) gives
            // (150, 100, 250, 200).
            val w = frame.getWidth()
            val h = frame.getHeight()
            val cw = w * cropBox.getX()
            val ch = h * cropBox.getY()
            val chw = w * (cropBox.getX() + cropBox.getWidth())
            val chh = h * (cropBox.getY() + cropBox.getHeight())
            val cropRect = RectF(cw, ch, chw, chh)
            cropRect.offset(frame.getX(), frame.getY())
            return cropRect
        }
    }



    fun getFrame() = frame

    /**
     * Builds a new RectF on each call, so callers such as hitTest can change it in place.
     */
    fun getCroppedFrame(): RectF {
        return CropUtils.computeCroppedRect(frame, cropBox)
    }

    fun getCopyrightText() = copyright

    fun getRotation() = rotation

    fun getCopyright() = copyright

    fun getCropBox() = cropBox

    /** The image file under attachment/image is named by the object's key. */
    val imageKey: String get() = getKey()

    /**
     * Uses a 0.01 tolerance: cropBox (0.005, 0, 0.995, 1) counts as uncropped, so getBounds uses
     * the whole frame even though drawing still applies that exact cropBox.
     */
    fun isCropped(): Boolean {
        if (cropBox.getX() > 0.01f) return true
        if (cropBox.getY() > 0.01f) return true
        if (cropBox.getWidth() < 0.99f) return true
        if (cropBox.getHeight() < 0.99f) return true
        return false
    }

    /** The key the image's file and cached crop go by ([imageKey]). */
    fun getImageId(): String = imageKey

    /**
     * Returns the same key as getImageId.
     */
    fun getCroppedKey(): String = imageKey

    /**
     * The JVM name differs from the isCropped() function, whose signature the generated getter
     * would otherwise share.
     */
    @get:JvmName("isCroppedNow")
    val isCropped: Boolean get() = isCropped()
}
