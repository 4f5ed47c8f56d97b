package app.drawing2

import android.graphics.RectF
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * A [PageRect] stores a [RectF] in units relative to the
 * page width rather than in absolute pixels.
 */
class PageRect() {

    /**
     * Values are page-relative, e.g. x 0.5 means halfway across the page width.
     */
    constructor(x: Float, y: Float, width: Float, height: Float) : this() {
        this.x = x
        this.y = y
        this.width = width
        this.height = height
    }

    /**
     * Keeps left and top and turns right and bottom into width and height.
     */
    constructor(rect: RectF) : this() {
        this.x = rect.left
        this.y = rect.top
        this.width = rect.width()
        this.height = rect.height()
    }

    constructor(h: PageRect?) : this() {
        // Without a source, the size defaults to 768 x 1024.
        this.width = 768.0f
        this.height = 1024.0f
        if (h != null) {
            this.x = h.x
            this.y = h.y
            this.width = h.width
            this.height = h.height
        }
    }

    @SerializedName("x")
    @Expose
    @get:JvmName("xValue")
    var x: Float = 0.0f
        private set

    @SerializedName("y")
    @Expose
    @get:JvmName("yValue")
    var y: Float = 0.0f
        private set

    @SerializedName("width")
    @Expose
    @get:JvmName("widthValue")
    var width: Float = 0.0f
        private set

    @SerializedName("height")
    @Expose
    @get:JvmName("heightValue")
    var height: Float = 0.0f
        private set

    // Callers use both the property and the accessor form.
    fun getX(): Float = x

    fun getY(): Float = y

    fun getWidth(): Float = width

    fun getHeight(): Float = height

    fun clampToPage(pageRect: RectF) {
        // Keep x + width <= 1 and y + height <= page height / page width.
        // Clamp the x and y coordinates so that this [PageRect]
        // fits within the horizontal and vertical limits of [pageRect].
        val pageWidth = 1.0f
        // Height is given in page-width units: a 768 x 1024 page gives 1024 / 768 ≈ 1.333.
        val pageHeight = pageRect.height() / pageRect.width()
        // The upper bound comes first and the lower bound of 0 wins, so a rect wider than the page
        // is pinned to x = 0.
        val clampedX = maxOf(0.0f, minOf(pageWidth - this.width, this.x))
        val clampedY = maxOf(0.0f, minOf(pageHeight - this.height, this.y))
        this.x = clampedX
        this.y = clampedY
    }

    fun translate(dx: Float, dy: Float) {
        this.x = (this.x + dx)
        this.y = (this.y + dy)
    }

    fun setPosition(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    // The names the paste and long-press placements use for setPosition and clampToPage.
    fun setOrigin(x: Float, y: Float) = setPosition(x, y)
    fun setFrom(pageRect: RectF) = clampToPage(pageRect)

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    fun toRectString(): String {
        // Output is the "{{x, y}, {w, h}}" form that RectParser.parse reads back, although %f
        // rounds to six decimals and always uses a dot as the decimal separator.
        return String.format(Locale.US, "{{%f, %f}, {%f, %f}}", this.x, this.y, this.width, this.height)
    }

    /** The frame string the annotation writers store; same form as [toRectString]. */
    fun toFrameString(): String = toRectString()

    fun toRectF(): RectF {
        return RectF(this.x, this.y, this.x + this.width, this.y + this.height)
    }

    object RectParser {
        fun parse(strValue: String): PageRect? {
            // Removing all braces leaves four comma-separated numbers; any other count returns
            // null.
            val stripped = strValue
                .replace("{", "")
                .replace("}", "")
            val elements = stripped.split(",")

            when {
                (elements.size != 4) -> {
                    return null
                }
                else -> {
                    try {
                        // toFloatOrNull returns null on bad numbers instead of throwing, so one
                        // bad field makes the result null.
                        val x = elements.getOrElse(0) { null }?.toFloatOrNull()
                        val y = elements.getOrElse(1) { null }?.toFloatOrNull()
                        val width = elements.getOrElse(2) { null }?.toFloatOrNull()
                        val height = elements.getOrElse(3) { null }?.toFloatOrNull()
                        return when {
                            (x == null || y == null || width == null || height == null) -> {
                                null
                            }
                            else -> {
                                PageRect(
                                    x = x,
                                    y = y,
                                    width = width,
                                    height = height
                                )
                            }
                        }
                    } catch (e: Exception) {
                        return null
                    }
                }
            }
        }
    }
}
