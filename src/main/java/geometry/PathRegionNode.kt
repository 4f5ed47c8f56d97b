/*
 * Decides whether one path segment meets a given rectangle and region, and can cut the segment
 * into up to 24 child nodes so that hits are recorded piece by piece. intersectsSegment filters
 * first by rects, then by region overlap and bounds. Only with withRegion does it build children
 * through generateSegmentsBySize, caching them in children and setting clipped on each child it
 * hits. Because clipped flags build up across calls, splitSegments must run after the checks: it
 * reads those flags and returns the unclipped runs before, between and after the clipped children.
 * When exhausted has been set, splitSegments returns null.
 */
package geometry

import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import app.drawing2.StrokePoint
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * 路径段节点
 * segment 为此节点对应的路径段, rects / region / bounds 用于相交检测; children 为按需生成的子段
 */
class PathRegionNode {
    /**
     * The path piece this node covers. generateSegmentsBySize reads its scaled and raw end points,
     * and splitSegments reuses its scaleSize for the pieces it returns.
     */
    var segment: PathRegionSegment? = null
    /**
     * Set by a parent's intersectsSegment when this child was hit. Clipped children are skipped on
     * later checks and act as cut points in splitSegments.
     */
    var clipped = false
    /**
     * Set when a subdividing check finds no unclipped child left, or when no children could be
     * built.
     */
    var exhausted = false
    /**
     * Coarse prefilter: when non-null and none of these rectangles meets the test rectangle, the
     * node fails at once. Null skips this test.
     */
    var rects: List<RectF>? = null
    /**
     * Needed for any hit: a null region makes intersectsSegment return false before any other
     * test.
     */
    var region: Region? = null
    /**
     * Optional. When it reaches past the test rectangle on all four sides, the node counts as not
     * hit.
     */
    var bounds: RectF? = null
    /**
     * Built on first need and then reused, so a later call with a different step keeps the first
     * subdivision.
     */
    var children: List<PathRegionNode>? = null

    /**
     * 检查此路径是否与指定区域边框相交
     *
     * @param intersectRect 与之比较的外部边框
     * @param intersectRegion 与之比较的外部区域对象
     * @param withRegion 是否按子段进行更细的比较, 并标记相交的子段为已裁剪
     * @param size 用于子段分割时的步长参考尺寸, 为空时使用 intersectRect 的宽度
     */
    fun intersectsSegment(
        intersectRect: RectF,
        intersectRegion: Region,
        withRegion: Boolean,
        size: Float?
    ): Boolean {
        val ptrs = rects
        if (ptrs != null && !ptrs.any { RectF.intersects(intersectRect, it) }) {
            return false
        }
        val region = region ?: return false
        // The region is copied because op rewrites its receiver. Operating on the field itself
        // would shrink the stored region on every call.
        val tmpRegion = Region(region)
        // quickReject is true when the bounds don't overlap, and op returns false when the
        // intersection is empty; either outcome means no overlap.
        if (tmpRegion.quickReject(intersectRegion) ||
            !tmpRegion.op(intersectRegion, Region.Op.INTERSECT)
        ) {
            // 没有相交, 仅当任一区域为空时仍视为相交
            return region.isEmpty || intersectRegion.isEmpty
        }
        // bounds 在各方向上都越过 intersectRect 时视为不相交
        val bounds = bounds
        if (bounds != null) {
            // Example: bounds 0..100 on both axes and intersectRect 10..20 make every test hold,
            // so the node is rejected even though the regions overlapped.
            if (bounds.left < intersectRect.left &&
                bounds.left < intersectRect.right &&
                bounds.right > intersectRect.left &&
                bounds.right > intersectRect.right &&
                bounds.top < intersectRect.top &&
                bounds.top < intersectRect.bottom &&
                bounds.bottom > intersectRect.top &&
                bounds.bottom > intersectRect.bottom
            ) {
                return false
            }
        }
        if (withRegion) {
            // size wins when given. Otherwise the test rectangle's width sets the subdivision
            // step.
            val step = size ?: intersectRect.width()
            val subList = children ?: generateSegmentsBySize(
                step
            )?.also { children = it }
            if (subList != null) {
                // 能分段就分段, 分段失败再进行全段比较
                var someChildrenChecked = false
                var someChildrenIntersects = false
                // Each still unclipped child gets its own test, and a hit marks it clipped so the
                // same piece is not counted again later. The result is true only if this call
                // clipped something new.
                subList.forEach { subSegment ->
                    if (subSegment.clipped) {
                        // continue
                        return@forEach
                    }
                    val subRects = subSegment.rects
                    val subRegion = subSegment.region
                    // A child without rects passes the rectangle test.
                    val rectIntersects =
                        subRects == null || subRects.any { RectF.intersects(intersectRect, it) }
                    val regionIntersects = if (subRegion == null ||
                        // 对于子段外部区域, 如果自己为空, 也忽略区域比较
                        intersectRegion.isEmpty ||
                        // 对于子段内部区域, 如果自己为空, 也忽略区域比较
                        subRegion.isEmpty
                    ) {
                        true
                    } else {
                        // 针对子段的区域, 再进行一次细致的比较
                        val tmpSubRegion = Region(subRegion)
                        !tmpSubRegion.quickReject(intersectRegion) &&
                                tmpSubRegion.op(intersectRegion, Region.Op.INTERSECT)
                    }
                    if (rectIntersects && regionIntersects) {
                        subSegment.clipped = true
                        someChildrenIntersects = true
                    }
                    someChildrenChecked = true
                }
                if (!someChildrenChecked) {
                    // 所有子段都已被裁剪, 标记为已耗尽
                    exhausted = true
                }
                // 返回本次是否有子段被裁剪
                return someChildrenIntersects
            } else {
                // 无法生成子段
                exhausted = true
            }
        }
        // Reached when withRegion is false or when no children could be built. In both cases,
        // passing the node-level checks counts as a hit.
        return true
    }

    /**
     * Returns null when the segment or any end point is missing, or when the piece count is not
     * above one. The caller then marks the node exhausted.
     */
    private fun generateSegmentsBySize(size: Float): List<PathRegionNode>? {
        val FORCE_SEGMENTS_COUNT = 1f
        val AVG_SEGMENTS_COUNT = 6f
        // sizeUnit is at least 6. Example: size 20 gives a sizeUnit of 20, so a scaled length of
        // 100 yields 5 pieces; size 4 gives 6, so the same length yields 16.
        val sizeUnit = max(AVG_SEGMENTS_COUNT, size / FORCE_SEGMENTS_COUNT)
        val segment = segment ?: return null
        val scaledBezier = segment.scaledBezier
        val scaleSize = segment.scaleSize
        val startBox = segment.start.scaledPoint ?: return null
        val endBox = segment.end.scaledPoint ?: return null
        val startPt = segment.start.rawPoint ?: return null
        val endPt = segment.end.rawPoint ?: return null
        val startPtF = startBox.toPointF()
        val endPtF = endBox.toPointF()
        // The count is the scaled straight-line distance divided by sizeUnit, truncated and capped
        // at 24. A length under twice sizeUnit gives at most 1, and so no children.
        val segmentsCount = min(24, (
                sqrt((endPtF.y.toDouble() - startPtF.y).pow(2.0)
                    + (endPtF.x.toDouble() - startPtF.x).pow(2.0)).toFloat() / sizeUnit).toInt())
        if (segmentsCount > 1) {
            val children = mutableListOf<PathRegionNode>()
            if (scaledBezier != null) {
                // 沿贝塞尔曲线分段
                val splitPoints = bezierLerp(scaledBezier, segmentsCount)
                // splitPoints has segmentsCount entries, so the width grows by an equal share per
                // piece from the start width to the end width.
                val subSegmentBoxEps = (endBox.width - startBox.width) / max(1, splitPoints.size)
                val scaledVx = endBox.x - startBox.x
                val stepX = scaledVx / segmentsCount
                val stepY = (endBox.y - startBox.y) / segmentsCount
                // The first child starts at the curve point nearest the scaled start rather than
                // at the start itself.
                val startOnBez = BezierUtils.nearestPoint(scaledBezier, PointF(startBox.x, startBox.y))
                var prevBox = StrokePoint(startOnBez.x, startOnBez.y, startBox.width)
                var prevPointer = StrokePoint(
                    prevBox.x / scaleSize,
                    prevBox.y / scaleSize,
                    prevBox.width / scaleSize
                )
                repeat(segmentsCount) { index ->
                    val tmpSegment = PathRegionNode()
                    val subStart = SplitBezierMakerPoint(
                        prevPointer,
                        prevBox,
                        PointType.SPLITED_POINT
                    )
                    // Each next point is the curve point nearest to the previous point plus one
                    // even straight-line step. The last is the curve point nearest the scaled end.
                    val nextBox = if (segmentsCount - 1 == index) {
                        BezierUtils.nearestPoint(scaledBezier, PointF(endBox.x, endBox.y)).let { pointOnBez ->
                            StrokePoint(
                                pointOnBez.x,
                                pointOnBez.y,
                                prevBox.width + subSegmentBoxEps
                            )
                        }
                    } else  {
                        BezierUtils.nearestPoint(
                            scaledBezier, PointF(
                                prevBox.x + stepX,
                                prevBox.y + stepY
                            )
                        ).let { pointOnBez ->
                            StrokePoint(
                                pointOnBez.x,
                                pointOnBez.y,
                                prevBox.width + subSegmentBoxEps
                            )
                        }
                    }
                    // The raw-space point is recovered by dividing by scaleSize. Its width uses
                    // the same box width as nextBox.
                    val nextPointer = StrokePoint(nextBox.x / scaleSize, nextBox.y / scaleSize, nextBox.width / scaleSize)
                    val subEnd = SplitBezierMakerPoint(
                        nextPointer,
                        nextBox,
                        PointType.SPLITED_POINT
                    )
                    // Each child's rectangle spans only its two end points, ignoring stroke width
                    // and any curvature between them.
                    val scaledRectF = boundsOf(listOf(PointF(prevBox.x, prevBox.y), PointF(nextBox.x, nextBox.y)))
                    tmpSegment.segment = PathRegionSegment(subStart, subEnd, scaledRectF, scaleSize, null)
                    tmpSegment.rects = listOf(scaledRectF)
                    // Coordinates are truncated to Int. A piece whose truncated x or y values are
                    // equal gives an empty Region, which the child test in intersectsSegment
                    // treats as overlapping.
                    tmpSegment.region = Region().apply {
                        set(Rect(scaledRectF.left.toInt(), scaledRectF.top.toInt(), scaledRectF.right.toInt(), scaledRectF.bottom.toInt()))
                    }
                    children.add(tmpSegment)
                    // Advancing prev this way makes each child start exactly where the previous
                    // one ended, so the pieces stay contiguous.
                    prevBox = StrokePoint(nextBox.x, nextBox.y, nextBox.width)
                    prevPointer = StrokePoint(nextPointer.x, nextPointer.y, nextPointer.width)
                }
            } else {
                // 按直线线性插值分段
                val boxWidthEps = (endBox.width - startBox.width) / segmentsCount.toFloat()
                val ptWidthEps = (endPt.width - startPt.width) / segmentsCount
                val boxStepX = (endBox.x - startBox.x) / segmentsCount
                val boxStepY = (endBox.y - startBox.y) / segmentsCount
                val ptStepX = (endPt.x - startPt.x) / segmentsCount
                val ptStepY = (endPt.y - startPt.y) / segmentsCount
                var prevBox: StrokePoint = StrokePoint(startBox.x, startBox.y, startBox.width)
                var prevPointer: StrokePoint = StrokePoint(startPt.x, startPt.y, startPt.width)
                repeat(segmentsCount) { index ->
                    val tmpSegment = PathRegionNode()
                    val subStart = SplitBezierMakerPoint(
                        prevPointer,
                        prevBox,
                        PointType.SPLITED_POINT
                    )
                    val nextBox: StrokePoint
                    val nextPointer: StrokePoint
                    // The last piece snaps to the exact end points so that rounding from repeated
                    // float additions cannot leave a gap at the end.
                    if (segmentsCount - 1 == index) {
                        nextBox = StrokePoint(endBox.x, endBox.y, endBox.width)
                        nextPointer = StrokePoint(endPt.x, endPt.y, endPt.width)
                    } else  {
                        nextBox = StrokePoint(
                            prevBox.x + boxStepX,
                            prevBox.y + boxStepY,
                            prevBox.width + boxWidthEps
                        )
                        nextPointer = StrokePoint(
                            prevPointer.x + ptStepX,
                            prevPointer.y + ptStepY,
                            prevPointer.width + ptWidthEps
                        )
                    }
                    val subEnd = SplitBezierMakerPoint(
                        nextPointer,
                        nextBox,
                        PointType.SPLITED_POINT
                    )
                    val scaledRectF = boundsOf(listOf(PointF(prevBox.x, prevBox.y), PointF(nextBox.x, nextBox.y)))
                    tmpSegment.segment = PathRegionSegment(subStart, subEnd, scaledRectF, scaleSize, null)
                    tmpSegment.rects = listOf(scaledRectF)
                    tmpSegment.region = Region().apply {
                        set(Rect(scaledRectF.left.toInt(), scaledRectF.top.toInt(), scaledRectF.right.toInt(), scaledRectF.bottom.toInt()))
                    }
                    children.add(tmpSegment)
                    prevBox = StrokePoint(nextBox.x, nextBox.y, nextBox.width)
                    prevPointer = StrokePoint(nextPointer.x, nextPointer.y, nextPointer.width)
                }
            }
            return children.toList()
        }
        return null
    }

    // 按三次贝塞尔公式在曲线上采样 count 个点
    private fun bezierLerp(cubicBezier: CubicBezier, count: Int): List<PointF> {
        val points = ArrayList<PointF>()
        for (i in 0 until count) {
            // Samples t = i / count for i below count, so t = 1 and the curve end are never
            // included. A count of 4 gives t values 0, 0.25, 0.5 and 0.75.
            val t = i.toFloat() / count
            val t2 = t * t
            val t3 = t2 * t
            val u = 1 - t
            val u2 = u * u
            val u3 = u2 * u
            // Bernstein weights: u³ for start, 3u²t for control1, 3ut² for control2 and t³ for
            // end. At t 0.5 they are 0.125, 0.375, 0.375 and 0.125.
            val control1Factor = u2 * 3 * t
            val control2Factor = 3 * u * t2
            val x = cubicBezier.end.x * t3 +
                    (cubicBezier.control2.x * control2Factor +
                            (cubicBezier.control1.x * control1Factor + cubicBezier.start.x * u3))
            val y = cubicBezier.end.y * t3 +
                    (control2Factor * cubicBezier.control2.y +
                            (control1Factor * cubicBezier.control1.y + cubicBezier.start.y * u3))
            points.add(PointF(x, y))
        }
        return points
    }

    // 计算点集的边界矩形
    private fun boundsOf(points: List<PointF>): RectF {
        // Starts inverted so the first point sets every edge. An empty list returns that inverted
        // rectangle.
        var left = Float.MAX_VALUE
        var top = Float.MAX_VALUE
        var right = -Float.MAX_VALUE
        var bottom = -Float.MAX_VALUE
        for (i in points) {
            if (left > i.x) {
                left = i.x
            }
            if (right < i.x) {
                right = i.x
            }
            if (top > i.y) {
                top = i.y
            }
            if (bottom < i.y) {
                bottom = i.y
            }
        }
        return RectF(left, top, right, bottom)
    }

    /**
     * 按子段的裁剪状态拆分路径: 返回首个被裁剪子段之前的路径段, 各裁剪子段之间保留的路径段,
     * 以及最后一个裁剪子段之后剩余的路径段. 已耗尽或没有子段时返回 null.
     */
    fun splitSegments(): Triple<
            PathRegionSegment?,
        List<PathRegionSegment>,
                PathRegionSegment?>? {
        // Example: children unclipped, unclipped, clipped, unclipped, clipped, unclipped,
        // unclipped give before from child0 start to child1 end, one kept piece covering child3,
        // and after from child5 start to child6 end.
        return if (exhausted) {
            null
        } else {
            val subList = children
            val root = segment
            if (subList != null && root != null) {
                val scaleSize = root.scaleSize
                var eachStartAnchor: SplitBezierMakerPoint? = null
                var eachEndAnchor: SplitBezierMakerPoint? = null
                val leftList = mutableListOf<PathRegionSegment>()
                var clippedRangeStartAnchor: SplitBezierMakerPoint? = null
                var clippedRangeEndAnchor: SplitBezierMakerPoint? = null
                // Turns on at the first clipped child and never turns off, so every later run goes
                // to the between list or the after piece.
                var clipRange = false
                subList.forEach { subSegment ->
                    if (clipRange) {
                        if (subSegment.clipped) {
                            // A run closed by a clipped child is kept only if its two anchors
                            // differ in type or in any scaled or raw coordinate.
                            if (clippedRangeStartAnchor != null && clippedRangeEndAnchor != null) {
                                val lastAnchor = clippedRangeStartAnchor!!.scaledPoint
                                val currentAnchor = clippedRangeEndAnchor!!.scaledPoint
                                val sameType = clippedRangeStartAnchor!!.type == clippedRangeEndAnchor!!.type
                                val pointerSame = lastAnchor.x == currentAnchor.x && lastAnchor.y == currentAnchor.y && lastAnchor.width == currentAnchor.width && clippedRangeStartAnchor!!.rawPoint.x == clippedRangeEndAnchor!!.rawPoint.x && clippedRangeStartAnchor!!.rawPoint.y == clippedRangeEndAnchor!!.rawPoint.y && clippedRangeStartAnchor!!.rawPoint.width == clippedRangeEndAnchor!!.rawPoint.width
                                if (!sameType || !pointerSame) {
                                    val rectF = boundsOf(
                                        listOf(
                                            PointF(lastAnchor.x, lastAnchor.y),
                                            PointF(currentAnchor.x, currentAnchor.y)
                                        )
                                    )
                                    leftList.add(PathRegionSegment(clippedRangeStartAnchor!!, clippedRangeEndAnchor!!, rectF, scaleSize, null))
                                }
                            }
                            // Clearing the anchors here leaves the after piece null when the last
                            // child is clipped.
                            clippedRangeStartAnchor = null
                            clippedRangeEndAnchor = null
                        } else {
                            // 进入裁剪区后, 记录未被裁剪的连续子段
                            if (clippedRangeStartAnchor == null) {
                                clippedRangeStartAnchor = subSegment.segment?.start
                            }
                            clippedRangeEndAnchor = subSegment.segment?.end
                        }
                    } else {
                        if (subSegment.clipped) {
                            // 遇到首个被裁剪的子段, 进入裁剪区
                            clipRange = true
                        } else {
                            // 在未到达裁剪区前记录此路径
                            if (eachStartAnchor == null) {
                                eachStartAnchor = subSegment.segment?.start
                            }
                            eachEndAnchor = subSegment.segment?.end
                        }
                    }
                }
                // If no child is clipped, before covers every child, the between list is empty and
                // after is null.
                val beforeRect = if (eachStartAnchor != null && eachEndAnchor != null) {
                    val lastAnchor = eachStartAnchor!!.scaledPoint
                    val currentAnchor = eachEndAnchor!!.scaledPoint
                    boundsOf(
                        listOf(
                            PointF(lastAnchor.x, lastAnchor.y),
                            PointF(currentAnchor.x, currentAnchor.y)
                        )
                    ).let { rectF -> PathRegionSegment(eachStartAnchor!!, eachEndAnchor!!, rectF, scaleSize, null) }
                } else null
                val afterRect = if (clippedRangeStartAnchor != null && clippedRangeEndAnchor != null) {
                    val lastAnchor = clippedRangeStartAnchor!!.scaledPoint
                    val currentAnchor = clippedRangeEndAnchor!!.scaledPoint
                    boundsOf(
                        listOf(
                            PointF(lastAnchor.x, lastAnchor.y),
                            PointF(currentAnchor.x, currentAnchor.y)
                        )
                    ).let { rectF -> PathRegionSegment(clippedRangeStartAnchor!!, clippedRangeEndAnchor!!, rectF, scaleSize, null) }
                } else null
                Triple(
                    beforeRect,
                    leftList,
                    afterRect
                )
            } else {
                // Also null when children were never built or the node has no segment.
                null
            }
        }
    }

    /**
     * Node-level test only: it never builds children and never changes clipped or exhausted.
     */
    fun intersects(intersectRect: RectF, intersectRegion: Region): Boolean {
        return intersectsSegment(intersectRect, intersectRegion, false, null)
    }
}
