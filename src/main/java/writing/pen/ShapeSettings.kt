/*
 * Holds the shape tool's one stored shape and the last shape mode, under the JSON keys given by
 * SerializedName. Both setters are private, so changes go through addShape and setLastShapeMode.
 * PenManager.selectShapeTool reads this shape into the drawing values.
 */
package writing.pen

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import app.drawing.model.LineStyle
import app.drawing.model.ShapeType
import drawing.ShapeItem

public class ShapeSettings {
    // opaque black stroke, transparent fill
    @SerializedName("shapes")
    @Expose
    public var shapeItem: ShapeItem = ShapeItem(
            ShapeType.freeformpolygon.value,
            -16777216,
            0,
            1.0f,
            LineStyle.LINE.value,
            System.currentTimeMillis()
    )
        private set

    @SerializedName("shapeLastMode")
    @Expose
    public var lastShapeMode: Int = ShapeType.shape.value
        private set

    /**
     * Updates the existing shapeItem in place through copyFrom instead of replacing the reference.
     */
    public fun addShape(item: ShapeItem) {
        this.shapeItem.copyFrom(item)
    }

    public fun setLastShapeMode(v: Int, saveToStore: Boolean) {
        this.lastShapeMode = v
        if (saveToStore) {
            PenManager.savePens()
        }
    }
}
