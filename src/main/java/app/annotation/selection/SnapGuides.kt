package app.annotation.selection

import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import app.control.DrawingResources
import app.pagestore.PageObjectStore
import com.belvirix.flexcilnote.writingView.WritingFragment.ObjectEditMode
import kotlin.math.abs

/**
 * Snapping of a shape being drawn or resized to the edges of the other shapes on its page, and
 * the guide lines shown while it snaps. A corner direction is the ObjectEditMode ordinal of the
 * resize handle at that corner (RESIZING_LT, _RT, _RB, _LB).
 */
object SnapGuides {
    /** Which edge of the moving shape meets which edge of the target. */
    enum class GuideType { LEFT_LEFT, LEFT_RIGHT, RIGHT_LEFT, RIGHT_RIGHT, TOP_TOP, TOP_BOTTOM, BOTTOM_TOP, BOTTOM_BOTTOM }

    /** One active guide: a [GuideType] ordinal and the target's bounds in view coordinates. */
    class Guide(val guideType: Int, val targetRect: RectF)

    /** Distance in view pixels within which an edge snaps; loose snapping allows twice as much. */
    private const val SNAP_DISTANCE = 10f

    /** The page whose shapes are snapped to; null while no snap session runs. */
    var document: PageObjectStore? = null

    /** Page-to-view scale of the page in [document]. */
    var zoomScale: Float = 1f

    /** The corner the current drag snapped first; later guides keep its off-axis coordinate. */
    var anchorPoint: PointF? = null

    /** Guides found for the current move, at most one per axis. */
    val activeGuides = ArrayList<Guide>()

    fun clearGuides() {
        activeGuides.clear()
    }

    /** The corner of the box from [start] to [point] that [point] is. */
    fun getResizeDirection(point: PointF, start: PointF): Int {
        val right = point.x >= start.x
        val bottom = point.y >= start.y
        return when {
            !right && !bottom -> ObjectEditMode.RESIZING_LT.ordinal
            right && !bottom -> ObjectEditMode.RESIZING_RT.ordinal
            right && bottom -> ObjectEditMode.RESIZING_RB.ordinal
            else -> ObjectEditMode.RESIZING_LB.ordinal
        }
    }

    /**
     * A box whose sides differ by less than a tenth becomes a square, grown from the corner
     * opposite the dragged one ([direction]); null when the box stays as drawn, also for a rotated
     * shape.
     */
    fun resizeRectByAspect(rect: RectF, direction: Int, rotation: Double): RectF? {
        if (rotation != 0.0) return null
        val width = rect.width()
        val height = rect.height()
        val side = maxOf(width, height)
        if (side <= 0f || abs(width - height) >= side * 0.1f) return null
        return when (direction) {
            ObjectEditMode.RESIZING_LT.ordinal -> RectF(rect.right - side, rect.bottom - side, rect.right, rect.bottom)
            ObjectEditMode.RESIZING_RT.ordinal -> RectF(rect.left, rect.bottom - side, rect.left + side, rect.bottom)
            ObjectEditMode.RESIZING_RB.ordinal -> RectF(rect.left, rect.top, rect.left + side, rect.top + side)
            else -> RectF(rect.right - side, rect.top, rect.right, rect.top + side)
        }
    }

    /** Adds a guide for each axis on which [point] lies near an edge of [target]. */
    fun snapToRectEdgesLoose(point: PointF, target: RectF) {
        addNearest(point.x, target.left, target.right, GuideType.LEFT_LEFT, GuideType.LEFT_RIGHT, target, SNAP_DISTANCE * 2f, true)
        addNearest(point.y, target.top, target.bottom, GuideType.TOP_TOP, GuideType.TOP_BOTTOM, target, SNAP_DISTANCE * 2f, false)
    }

    /**
     * Adds guides for the edges of [rect] that move when it is resized from corner [direction]
     * and lie near an edge of [target]; the stroke half width counts as part of the box.
     */
    fun collectSnapGuides(rect: RectF, direction: Int, target: RectF, strokeScale: Float, loose: Boolean) {
        val distance = if (loose) SNAP_DISTANCE * 2f else SNAP_DISTANCE
        val half = strokeScale / 2f
        val leftMoves = direction == ObjectEditMode.RESIZING_LT.ordinal || direction == ObjectEditMode.RESIZING_LB.ordinal
        val topMoves = direction == ObjectEditMode.RESIZING_LT.ordinal || direction == ObjectEditMode.RESIZING_RT.ordinal
        if (leftMoves) {
            addNearest(rect.left - half, target.left, target.right, GuideType.LEFT_LEFT, GuideType.LEFT_RIGHT, target, distance, true)
        } else {
            addNearest(rect.right + half, target.left, target.right, GuideType.RIGHT_LEFT, GuideType.RIGHT_RIGHT, target, distance, true)
        }
        if (topMoves) {
            addNearest(rect.top - half, target.top, target.bottom, GuideType.TOP_TOP, GuideType.TOP_BOTTOM, target, distance, false)
        } else {
            addNearest(rect.bottom + half, target.top, target.bottom, GuideType.BOTTOM_TOP, GuideType.BOTTOM_BOTTOM, target, distance, false)
        }
    }

    /** Draws a dashed line along each active guide, across the moving box and its target. */
    fun drawResizeGuides(canvas: Canvas, bounds: RectF) {
        for (guide in activeGuides) {
            val target = guide.targetRect
            val top = minOf(bounds.top, target.top)
            val bottom = maxOf(bounds.bottom, target.bottom)
            val left = minOf(bounds.left, target.left)
            val right = maxOf(bounds.right, target.right)
            when (guide.guideType) {
                GuideType.LEFT_LEFT.ordinal, GuideType.RIGHT_LEFT.ordinal ->
                    DrawingResources.drawDashedGuideLine(canvas, PointF(target.left, top), PointF(target.left, bottom))
                GuideType.LEFT_RIGHT.ordinal, GuideType.RIGHT_RIGHT.ordinal ->
                    DrawingResources.drawDashedGuideLine(canvas, PointF(target.right, top), PointF(target.right, bottom))
                GuideType.TOP_TOP.ordinal, GuideType.BOTTOM_TOP.ordinal ->
                    DrawingResources.drawDashedGuideLine(canvas, PointF(left, target.top), PointF(right, target.top))
                else ->
                    DrawingResources.drawDashedGuideLine(canvas, PointF(left, target.bottom), PointF(right, target.bottom))
            }
        }
    }

    /**
     * Adds the guide for whichever of the two target edges [value] is nearer to, when within
     * [distance] and no guide holds this axis yet.
     */
    private fun addNearest(
        value: Float, firstEdge: Float, secondEdge: Float,
        firstType: GuideType, secondType: GuideType,
        target: RectF, distance: Float, horizontal: Boolean
    ) {
        val axisTaken = activeGuides.any { isHorizontalAxis(it.guideType) == horizontal }
        if (axisTaken) return
        val toFirst = abs(value - firstEdge)
        val toSecond = abs(value - secondEdge)
        if (toFirst <= toSecond && toFirst < distance) {
            activeGuides.add(Guide(firstType.ordinal, RectF(target)))
        } else if (toSecond < distance) {
            activeGuides.add(Guide(secondType.ordinal, RectF(target)))
        }
    }

    /** True for the guides that fix an x coordinate. */
    private fun isHorizontalAxis(guideType: Int): Boolean = guideType <= GuideType.RIGHT_RIGHT.ordinal

    /** The active guide that fixes an x coordinate; setting null drops it. */
    var horizontalGuide: Guide?
        get() = activeGuides.firstOrNull { isHorizontalAxis(it.guideType) }
        set(value) {
            activeGuides.removeAll { isHorizontalAxis(it.guideType) }
            if (value != null) activeGuides.add(value)
        }

    /** The active guide that fixes a y coordinate; setting null drops it. */
    var verticalGuide: Guide?
        get() = activeGuides.firstOrNull { !isHorizontalAxis(it.guideType) }
        set(value) {
            activeGuides.removeAll { !isHorizontalAxis(it.guideType) }
            if (value != null) activeGuides.add(value)
        }

    /** How far the dragged edge was shifted onto each guide; cleared with the guides. */
    var horizontalOffset = 0f
    var verticalOffset = 0f

    /**
     * Starts snapping a drag on one page: the page's objects become the snap targets, at the
     * page's width as its scale; guides and the anchor of the last drag are dropped.
     */
    fun beginSnapSession(point: PointF, documentKey: String?, pageKey: String, pageWidth: Float) {
        clearGuides()
        anchorPoint = null
        zoomScale = pageWidth
        document = if (documentKey == null) null else app.pagestore.PageCacheManager.getPageCache(documentKey, pageKey)
    }

    /**
     * A dragged end point ([point], in view pixels of a page [pageWidth] wide) snapped onto the
     * horizontal or vertical through [anchor] (page-width units) when it lies within 5 degrees of
     * it; the result is in page-width units. Null when no snap applies.
     */
    fun snapPoint(pageWidth: Float, point: PointF, anchor: PointF): PointF? {
        val width = if (pageWidth == 0f) 1f else pageWidth
        val p = PointF(point.x / width, point.y / width)
        val dx = abs(p.x - anchor.x)
        val dy = abs(p.y - anchor.y)
        val slope = Math.tan(Math.toRadians(5.0)).toFloat()
        return when {
            dy <= dx * slope -> PointF(p.x, anchor.y)
            dx <= dy * slope -> PointF(anchor.x, p.y)
            else -> null
        }
    }
}
