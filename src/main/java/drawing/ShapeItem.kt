/*
 * Holds one shape tool's settings as fields exposed to Gson under fixed JSON names: type code,
 * stroke and fill colors, width, dash type and last-used time. Only the two colors can be changed
 * through properties. copyFrom overwrites all six fields from another item, and equals and
 * hashCode compare the same six. The shape type is kept as an Int and decoded through ShapeType on
 * each read.
 */
package drawing

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import app.drawing.model.ShapeType
import java.util.Locale
import java.util.UUID

public class ShapeItem(
    @Expose @SerializedName("type") private var type: Int,
    @Expose @SerializedName("strokeColor") private var strokeColor: Int,
    @Expose @SerializedName("fillColor") private var fillColor: Int,
    @Expose @SerializedName("width") private var width: Float,
    @Expose @SerializedName("dashtype") private var dashType: Int,
    @Expose @SerializedName("usedTime") private var usedTime: Long,
) {
    init {
        UUID.randomUUID().toString().uppercase(Locale.ROOT)
    }

    public val getDashType: Int
        get() = dashType

    public var getFillColor: Int
        get() = fillColor
        set(value) {
            fillColor = value
        }

    public var getStrokeColor: Int
        get() = strokeColor
        set(value) {
            strokeColor = value
        }

    public val getWidth: Float
        get() = width

    public val getType: ShapeType
        get() = ShapeType.fromValue(type)

    public val getUsedTime: Long
        get() = usedTime

    /**
     * Copies field by field into this instance, so existing references to it see the new values;
     * since every field is a primitive, nothing is shared with item.
     */
    public fun copyFrom(item: ShapeItem) {
        type = item.type
        strokeColor = item.strokeColor
        fillColor = item.fillColor
        width = item.width
        dashType = item.dashType
        usedTime = item.usedTime
    }

    // The accessor forms the pen manager and the settings file use.
    public fun getShapeType(): ShapeType = ShapeType.fromValue(type)

    public fun getWidth(): Float = width

    public fun getLineStyle(): Int = dashType

    public fun getDashType(): Int = dashType

    public fun getStrokeColor(): Int = strokeColor

    public fun getFillColor(): Int = fillColor

    public fun getUsedTime(): Long = usedTime

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ShapeItem) return false

        if (this.type != other.type) return false
        if (this.strokeColor != other.strokeColor) return false
        if (this.fillColor != other.fillColor) return false
        // compareTo treats NaN as equal to itself and 0.0f as different from -0.0f, which agrees
        // with Float.hashCode.
        if (this.width.compareTo(other.width) != 0) return false
        if (this.dashType != other.dashType) return false
        if (this.usedTime != other.usedTime) return false
        return true
    }

    /**
     * Uses the same six fields as equals, each folded in with multiplier 31.
     */
    public override fun hashCode(): Int {
        var result: Int = type
        result = 31 * result + strokeColor
        result = 31 * result + fillColor
        result = 31 * result + width.hashCode()
        result = 31 * result + dashType
        result = 31 * result + usedTime.hashCode()
        return result
    }

    /**
     * toString reports width under the label strokeWidth.
     */
    public override fun toString(): String = "JShapeItem(type=$type, strokeColor=$strokeColor, fillColor=$fillColor, strokeWidth=$width, dashType=$dashType, usedTime=$usedTime)"
}
