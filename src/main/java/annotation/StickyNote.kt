/*
 * Models a sticky note annotation: a page frame, a text and optional color and icon values, with
 * its fields mapped to JSON names through Gson annotations. The copying constructor rebuilds
 * another note with its frame rescaled by the page width, while copy() makes a fresh duplicate
 * through the plain constructor. Bounds, hit tests and drags all work from the frame, and
 * rotateInPage swaps the frame for the bounds of its rotated corners.
 */
package annotation

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import drawing.Drawable2
import geometry.GeometryUtils
import app.drawing2.PageRect
import app.drawing.model.AnnotationType

class StickyNote : TypedAnnotation {
    /**
     * The accessors get JVM names of their own because getFrame and setFrame are also written by
     * hand below, and their signatures would otherwise clash; text, color and icon rename only the
     * accessors that have such a twin.
     */
    @Expose
    @SerializedName("frame")
    @get:JvmName("frameValue")
    @set:JvmName("frameValue")
    var frame: PageRect = PageRect()

    @Expose
    @SerializedName("text")
    @get:JvmName("textValue")
    @set:JvmName("textValue")
    var text: String = ""

    @Expose
    @SerializedName("color")
    @get:JvmName("colorValue")
    var color: Int? = null

    @Expose
    @SerializedName("icon")
    @get:JvmName("iconValue")
    var icon: Int? = null

    constructor(rawObject: StickyNote, size: SizeF, normalize: Boolean) : super(AnnotationType.stickyNote) {
        val cs = rawObject.text.toCharArray()
        this.text = String(cs)

        // Scales the frame by the page width: divides when normalizing, multiplies otherwise
        val scaledFrame: PageRect
        // With a page width of 600, an x of 300 becomes 0.5 when normalizing and 0.5 becomes 300
        // otherwise; a zero width leaves the frame as it is when normalizing but shrinks it to
        // zero otherwise.
        if (normalize) {
            val rect = rawObject.frame
            val width = size.width
            scaledFrame = PageRect(
                rect.x / (if (width == 0.0f) 1.0f else width),
                rect.y / (if (width == 0.0f) 1.0f else width),
                rect.width / (if (width == 0.0f) 1.0f else width),
                rect.height / (if (width == 0.0f) 1.0f else width)
            )
        } else {
            val rect = rawObject.frame
            val width = size.width
            scaledFrame = PageRect(
                rect.x * width,
                rect.y * width,
                rect.width * width,
                rect.height * width
            )
        }
        frame = scaledFrame

        text = rawObject.text

        color = rawObject.color
        icon = rawObject.icon
    }

    constructor(frame: PageRect, text: String?, color: Int?, icon: Int?) : super(AnnotationType.stickyNote) {
        this.text = ""
        this.frame = frame
        if (text != null) {
            this.text = text
        }
        this.color = color
        this.icon = icon
    }

    @Override
    override fun copy(): Drawable2 {
        val rect = PageRect(this.frame)
        return StickyNote(rect, String(this.text.toCharArray()), this.color, this.icon)
    }

    @Override
    override fun getBounds(scale: Float): RectF {
        val rect = frame.toRectF()
        val left = rect.left * scale
        val top = rect.top * scale
        val width = rect.width() * scale
        val height = rect.height() * scale
        return RectF(left, top, width + left, height + top)
    }

    /** Checks whether the point lies within the frame.  */
    @Override
    override fun hitTest(analysisPoint: PointF): Boolean {
        // RectF.contains counts the left and top edges as inside but not the right and bottom
        // ones, and an empty frame contains no point at all.
        return frame.toRectF().contains(analysisPoint.x, analysisPoint.y)
    }

    /** Sticky notes are page objects. */
    @Override
    override fun isPageObject(): Boolean {
        return true
    }

    /** Translates the note's frame by the given offset. */
    @Override
    override fun onDrag(dx: Float, dy: Float) {
        frame.translate(dx, dy)
    }

    fun getColor(): Int? {
        return color
    }

    fun getFrame(): PageRect {
        return frame
    }

    fun getIcon(): Int? {
        return icon
    }

    fun getText(): String {
        return text
    }

    fun setFrame(newFrame: RectF) {
        frame = PageRect(newFrame)
    }

    /**
     * Rotates the sticky note's frame by [angle] inside [drawingRect].
     * Like [TextBox.rotateInPage] but without updating a stored rotation.
     */
    fun rotateInPage(drawingRect: RectF, orgPageSize: SizeF, angle: Float) {
        val rect = RectF(frame.toRectF())
        val topLeft = PointF(rect.left, rect.top)
        val bottomRight = PointF(rect.right, rect.bottom)

        // Only two opposite corners are rotated, so the new frame is the box they span after
        // rotation.
        val pointInRect = GeometryUtils.rotatePointInRect(topLeft, drawingRect, angle)
        val transformPoint2 = GeometryUtils.rotatePointInRect(bottomRight, drawingRect, angle)

        // For an 800 by 1000 page the ratio is 0.8, so a rotated corner at (100, 200) becomes (80,
        // 160).
        val scale = orgPageSize.width / orgPageSize.height
        val pointInPage = PointF(pointInRect.x * scale, pointInRect.y * scale)
        val pointInPage2 = PointF(transformPoint2.x * scale, transformPoint2.y * scale)

        val newFrame = GeometryUtils.boundsOfPointFs(listOf(pointInPage, pointInPage2))

        val transform = Matrix()
        // mapRect replaces newFrame with the axis-aligned bounds of the box turned about its own
        // center, so a quarter turn of a 40 by 20 box gives 20 by 40.
        transform.setRotate(angle, newFrame.centerX(), newFrame.centerY())
        transform.mapRect(newFrame)

        frame = PageRect(newFrame)
    }

    fun setText(text: String) {
        this.text = String(text.toCharArray())
    }

    /**
     * Stores the caller's object itself, unlike the RectF overload, so later changes to that
     * object move the note.
     */
    fun setFrame(frame: PageRect) {
        this.frame = frame
    }
}
