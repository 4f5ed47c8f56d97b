/*
 * Holds one pen's settings as fields exposed to Gson under fixed JSON names: type code, color,
 * width, straight-line flag, dash type and last-used time. Equality and hashCode compare those six
 * fields and leave out key, while copy and copyItem carry the key over to the new instance. The
 * same fields can be reached both through property-style getX members and through getX()
 * functions. The pen type is stored as an Int and converted through PenType on every read and
 * write.
 */
package drawing

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import app.drawing.model.PenType
import java.util.Locale
import java.util.UUID

public class PenItem(
    @Expose @SerializedName("type") private var type: Int,
    @Expose @SerializedName("color") private var color: Int,
    @Expose @SerializedName("width") private var width: Float,
    @Expose @SerializedName("straight") private var straightLine: Boolean,
    @Expose @SerializedName("dashtype") private var dashType: Int,
    @Expose @SerializedName("usedTime") private var usedTime: Long,
) {
    /**
     * A fresh random upper-case UUID for each instance; because it is outside equals and hashCode,
     * two pens with different keys can still be equal.
     */
    public var key: String = UUID.randomUUID().toString().uppercase(Locale.ROOT)

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PenItem) return false

        if (this.type != other.type) return false
        if (this.color != other.color) return false
        // compareTo is used instead of == so that NaN equals NaN and 0.0f differs from -0.0f,
        // which matches Float.hashCode below.
        if (this.width.compareTo(other.width) != 0) return false
        if (this.straightLine != other.straightLine) return false
        if (this.dashType != other.dashType) return false
        if (this.usedTime != other.usedTime) return false
        return true
    }

    /**
     * Unlike a data-class copy, this keeps the original key, so the copy identifies the same pen.
     */
    public fun copy(): PenItem = PenItem(
        type = this.type,
        color = this.color,
        width = this.width,
        straightLine = this.straightLine,
        dashType = this.dashType,
        usedTime = this.usedTime,

    ).also { it.key = this.key }

    public var getColor: Int
        get() = color
        set(value) {
            color = value
        }

    public var getDashType: Int
        get() = dashType
        set(value) {
            dashType = value
        }

    public var isStraightLine: Boolean
        get() = straightLine
        set(value) {
            straightLine = value
        }

    /**
     * Reads decode the stored code through PenType.fromValue, and writes store the enum's value.
     */
    public var getType: PenType
        get() = PenType.fromValue(type)
        set(_type) {
            type = _type.value
        }

    public val getUsedTime: Long
        get() = usedTime

    public var getWidth: Float
        get() = width
        set(value) {
            width = value
        }

    // The accessor forms the pen manager, the toolbars and the settings file use.
    public fun getPenType(): PenType = PenType.fromValue(type)

    public fun setPenType(value: PenType) {
        type = value.value
    }

    /** The pen kind, as the toolbar names it. */
    public fun getMode(): PenType = getPenType()

    public fun getColor(): Int = color

    public fun getWidth(): Float = width

    public fun getPenWidth(): Float = width

    public fun getDashType(): Int = dashType

    public fun getLineStyle(): Int = dashType

    public fun getUsedTime(): Long = usedTime

    /** Whether the pen draws straight lines (the ruler); the pen manager calls it fill. */
    public fun getFillEnabled(): Boolean = straightLine

    /**
     * Returns the straight-line flag, the same value as isStraightLine and getFillEnabled.
     */
    public fun getIsActive(): Boolean = straightLine

    public fun copyItem(): PenItem = copy()

    public override fun hashCode(): Int {
        // Folds in the same six fields as equals with multiplier 31, so equal pens hash alike.
        var result: Int = type
        result = 31 * result + color
        result = 31 * result + width.hashCode()
        result = 31 * result + straightLine.hashCode()
        result = 31 * result + dashType
        result = 31 * result + usedTime.hashCode()
        return result
    }

    /**
     * The text labels the fields strokeColor and strokeWidth rather than the JSON names color and
     * width.
     */
    public override fun toString(): String = "JPenItem(type=$type, strokeColor=$color, strokeWidth=$width, straightLine=$straightLine, dashType=$dashType, usedTime=$usedTime)"
}
