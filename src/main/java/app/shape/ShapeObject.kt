package app.shape

import android.graphics.PointF
import android.graphics.RectF
import app.drawing2.StrokePoint
import app.annotation.selection.AnnotationSelectionView

open class ShapeObject {
    /**
     * Returns a copy; editing it does not move the shape.
     */
    open fun getBoundary(): RectF = RectF(bounds)

    fun getIndex(): Int = index

    open fun getPoints(): MutableList<PointF>? = vertices

    open fun getStrokePoints(): MutableList<StrokePoint>? = strokePoints

    open fun getSelectionType(): ShapeObject.SelectionType {
        return SelectionType.NONE
    }

    open fun isCustomShape(): Boolean {
        return this is AnnotationSelectionView
    }

    open fun isLocked(): Boolean {
        return false
    }

    /**
     * A new shape has objectId -1, so it matches only -1 until an id is assigned.
     */
    open fun matchesId(id: Int): Boolean = id == objectId

    open fun getBoundsCopy(): RectF = RectF(bounds)

    // Replaces the stroke point at the index, keeping the width of the first stroke point.
    open fun setPointPosition(pointIndex: Int, point: PointF) {
        // Does nothing with no stroke points, an empty list, or an index at or past the end.
        val list = strokePoints ?: return
        val firstPt: StrokePoint = list.firstOrNull() ?: return
        val width = firstPt.getWidth()
        if (list.size > pointIndex) {
            // Every replaced point takes the first point's width, so a varying width is lost at
            // that index.
            val sp = StrokePoint(point.x, point.y, width)
            list.set(pointIndex, sp)
        }
    }

    open fun isSelectable(): Boolean {
        return false
    }

    @JvmField
    var index = 0

    /** The page the object is on; the same as [index]. */
    val pageIndex: Int get() = index
    @JvmField
    var objectId = -1
    @JvmField
    var label = ""
    @JvmField
    var bounds: RectF = RectF()
    @JvmField
    var initialBounds: RectF = RectF()
    @JvmField
    var vertices: MutableList<PointF>? = null
    @JvmField
    var strokePoints: MutableList<StrokePoint>? = null
    @JvmField
    var rotation = 0.0f
    @JvmField
    var skew = 0.0f

    enum class SelectionType {
        NONE,
        IMAGE_CROP,
        PDFTEXT_OBJECT,
        IMAGE_OBJECT,
        TEXTBOX_OBJECT,
        STICKYNOTE_OBJECT,
        SHAPE_OBJECT,
        OBJECTS,
        LASSO,
        LONGPRESSED,
        MULTIPLE_OBJECT,
        MULTIPLE_OBJECT_MIXEDTYPE
    }

    fun setBounds(bounds: RectF) {
        // Stored as a copy, so later changes to the caller's rect do not reach the shape.
        this.bounds = RectF(bounds)
    }

    open fun getBoundsClone(): RectF {
        return RectF(this.bounds)
    }

    /**
     * The writing fragment's drag mode on this selection (an ObjectEditMode ordinal); 0, its
     * NONE, while no handle is dragged.
     */
    var dragState = 0

    /** Whether a handle drag on this selection is under way. */
    fun isTransforming(): Boolean = dragState != 0

    /** The angle the selection shows, in radians: its [rotation]. */
    var angle: Float
        get() = rotation
        set(value) {
            rotation = value
        }

    /** The angle the next rotation starts from, in radians. */
    var startAngle = 0.0f

    fun boundsClone(): RectF = getBoundsClone()

    @get:JvmName("selectionTypeNow")
    val selectionType: SelectionType get() = getSelectionType()
}
