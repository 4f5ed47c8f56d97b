/*
 * Models a text box annotation: a page frame, its text, its paragraph columns, optional stroke
 * styles and a rotation, with the persisted fields mapped to JSON names through Gson annotations.
 * The copying constructor rescales another box's frame by the page width and duplicates its
 * columns, and copy() builds a fresh box through the plain constructor. A gesture can store a
 * start frame and base rotation in snapFrame and offset, after which translate and addRotation
 * measure from them rather than from the current state. locked is read back under two names,
 * fixedSize and isModified.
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
import app.drawing2.ParagraphBlock
import app.drawing2.StrokeStyle
import app.drawing2.TextStyle
import app.drawing.model.AnnotationType

class TextBox : TypedAnnotation {
    /** When set, [translate] measures the new position from this frame. */
    var snapFrame: PageRect? = null

    /** Base rotation that [addRotation] adds to. */
    var offset: Double? = null

    // The group-rotate gesture's names for the two fields above: the frame and rotation at its start.
    var originalFrame: PageRect?
        get() = snapFrame
        set(value) { snapFrame = value }
    /**
     * Both alias pairs write the same backing fields, so setting adjustRotation changes what
     * addRotation adds to and setting originalFrame changes where translate measures from.
     */
    var adjustRotation: Double?
        get() = offset
        set(value) { offset = value }

    /**
     * Only read here, through fixedSize and isModified; nothing in this class sets it.
     */
    var locked: Boolean = false

    /** A locked box keeps the size it was given, so its text is not clipped to the text width. */
    val fixedSize: Boolean get() = locked

    /** Excluded from serialization. */
    @Expose(deserialize = false, serialize = false)
    var temporary: Boolean = false

    /**
     * Getter and setter are renamed on the JVM to avoid clashing with the hand-written getFrame
     * and setFrame; text and rotation rename only the accessors that have such a twin.
     */
    @Expose
    @SerializedName("frame")
    @get:JvmName("frameValue")
    @set:JvmName("frameValue")
    var frame: PageRect = PageRect()

    @Expose
    @SerializedName("text")
    @get:JvmName("textValue")
    var text: String = ""

    /**
     * The copying constructor and copy() copy each block, but the plain constructor and setContent
     * keep the caller's list itself.
     */
    @Expose
    @SerializedName("columns")
    private var columns: List<ParagraphBlock> = ArrayList()

    /**
     * Null means no styles, and copy() keeps it null.
     */
    @Expose
    @SerializedName("annotations")
    private var annotations: List<StrokeStyle>? = null

    @Expose
    @SerializedName("rotate")
    @get:JvmName("rotationValue")
    @set:JvmName("rotationValue")
    var rotation: Double = 0.0

    constructor(rawObject: TextBox, size: SizeF, normalize: Boolean) : super(AnnotationType.textbox) {
        this.text = String(rawObject.text.toCharArray())

        // Scales the frame by the page width: divides when normalizing, multiplies otherwise
        val scaledFrame: PageRect
        // A width of 600 turns an x of 300 into 0.5 when normalizing and 0.5 back into 300
        // otherwise; a zero width divides by 1 instead.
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

        val copiedColumns = ArrayList<ParagraphBlock>()
        for (column in rawObject.columns) {
            copiedColumns.add(column.copy())
        }
        columns = copiedColumns

        // The style list itself is shared with rawObject, unlike the columns above.
        annotations = rawObject.annotations
        rotation = rawObject.rotation
    }

    constructor(
        frame: PageRect,
        columns: ArrayList<ParagraphBlock>,
        text: String?,
        annotations: ArrayList<StrokeStyle>?,
        rotation: Double
    ) : super(AnnotationType.textbox) {
        this.frame = frame
        this.columns = columns
        if (text != null) {
            this.text = text
        }
        this.annotations = annotations
        this.rotation = rotation
    }

    fun setContent(frame: PageRect, columns: List<ParagraphBlock>, text: String, rotation: Double) {
        this.frame = frame
        this.columns = columns
        this.text = text
        this.rotation = rotation
    }

    /**
     * With offset 0.5 and r 0.25 the rotation becomes 0.75; repeated calls replace rather than
     * accumulate, and without an offset the rotation is just r.
     */
    fun addRotation(r: Double) {
        rotation = (offset ?: 0.0) + r
    }

    @Override
    override fun copy(): Drawable2 {
        val copiedColumns = ArrayList<ParagraphBlock>()
        for (column in columns) {
            copiedColumns.add(column.copy())
        }

        // A new list is built, but it holds the same StrokeStyle objects, whereas the columns each
        // get their own copy.
        var copiedAnnotations: ArrayList<StrokeStyle>? = null
        val currentAnnotations = annotations
        if (currentAnnotations != null) {
            val annotationList = ArrayList<StrokeStyle>()
            for (style in currentAnnotations) {
                annotationList.add(style)
            }
            copiedAnnotations = annotationList
        }

        val rect = PageRect(this.frame)
        return TextBox(rect, copiedColumns, String(this.text.toCharArray()), copiedAnnotations, this.rotation)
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
        return frame.toRectF().contains(analysisPoint.x, analysisPoint.y)
    }

    /** Text boxes are page objects. */
    @Override
    override fun isPageObject(): Boolean {
        return true
    }

    /** Translates the text box's frame by the given offset. */
    @Override
    override fun onDrag(dx: Float, dy: Float) {
        frame.translate(dx, dy)
    }

    fun getColumns(): List<ParagraphBlock> {
        return columns
    }

    fun getFirstStyle(): TextStyle {
        val column = columns.firstOrNull()
        val span = column?.paragraph?.spans?.firstOrNull()
        if (span != null) {
            return span.style
        }
        // Without a first column or a first span the default style is used, just as
        // getFirstFontSize falls back to a fixed size.
        return TextStyle.TextStyleFactory.getDefault()
    }

    fun getFirstFontSize(): Float {
        val column = columns.firstOrNull()
        val span = column?.paragraph?.spans?.firstOrNull()
        return if (span != null) {
            span.style.fontSize.toFloat()
        } else 0.029947916f
    }

    fun getFrame(): PageRect {
        return frame
    }

    fun getRotation(): Double {
        return rotation
    }

    fun getText(): String {
        return text
    }

    fun getLines(verticalTextSupported: Boolean): ArrayList<String> {
        val lines = ArrayList<String>()
        val size = columns.size
        for (i in 0 until size) {
            val column = columns.getOrNull(i)
            if (column != null) {
                for (line in column.paragraph.getReflowedLines()) {
                    var s = line
                    if (s.length > 0) {
                        // Empty lines are dropped; with vertical text, any line lacking a newline
                        // gets one appended at its end, while a line that already contains one
                        // stays as it is.
                        if (verticalTextSupported && !s.contains("\n", false)) {
                            s = s + "\n"
                        }
                        lines.add(s)
                    }
                }
            }
        }
        return lines
    }

    /**
     * While snapFrame is set the position is start plus offset, so dx and dy must be totals since
     * the gesture began: with a start x of 10, two calls with dx 5 both leave x at 15. Without it
     * the offsets add to the current position. setPosition is called on the current frame object
     * either way.
     */
    fun translate(dx: Float, dy: Float) {
        val current = frame
        val start = snapFrame
        val x = start?.x ?: current.x
        val startAgain = snapFrame
        current.setPosition(x + dx, (startAgain ?: frame).y + dy)
    }

    fun setFrame(newFrame: RectF) {
        frame = PageRect(newFrame)
    }

    fun setRotation(rotation: Double) {
        this.rotation = rotation
    }

    fun rotateInPage(drawingRect: RectF, orgPageSize: SizeF, angle: Float) {
        val rect = RectF(frame.toRectF())
        val topLeft = PointF(rect.left, rect.top)
        val bottomRight = PointF(rect.right, rect.bottom)

        val pointInRect = GeometryUtils.rotatePointInRect(topLeft, drawingRect, angle)
        val transformPoint2 = GeometryUtils.rotatePointInRect(bottomRight, drawingRect, angle)

        val scale = orgPageSize.width / orgPageSize.height
        val pointInPage = PointF(pointInRect.x * scale, pointInRect.y * scale)
        val pointInPage2 = PointF(transformPoint2.x * scale, transformPoint2.y * scale)

        val newFrame = GeometryUtils.boundsOfPointFs(listOf(pointInPage, pointInPage2))

        val transform = Matrix()
        transform.setRotate(angle, newFrame.centerX(), newFrame.centerY())
        transform.mapRect(newFrame)

        frame = PageRect(newFrame)
        // The stored rotation goes through radiansToDegrees, has angle added, is reduced with %
        // 360 and comes back through degreesToRadians; if the degrees come to 90 and angle is 300,
        // 390 % 360 leaves 30. Kotlin's % keeps the sign, so a sum of -30 stays -30.
        rotation = GeometryUtils.degreesToRadians((GeometryUtils.radiansToDegrees(rotation) + angle) % 360).toDouble()
    }

    /**
     * The flag the selection's clearPoints sets on a text box ([locked]), as isModified on an
     * image; the writing fragment's group rotate hands it on under this name.
     */
    val isModified: Boolean get() = locked
}
