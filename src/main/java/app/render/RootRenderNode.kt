/*
 * Lays out the root of a page's render tree and maps a point to the text node under it. hitTest
 * descends four levels below the root. It filters the first two levels by padded hit boxes around
 * the point and the next two by overlap with the root's own bounds. It returns the first text node
 * whose padded box holds the point.
 */
package app.render

import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF
import app.config.PageNode
import app.config.SelectionRange
import geometry.GeometryUtils
import kotlin.math.max
import kotlin.math.min

class RootRenderNode(source: PageNode?): RenderNode(source) {
    init {
        var slf = SizeF(0.0f, 0.0f)
        var slp = PointF()
        var container = ArrayList<RenderNode>()

        var caret = SelectionRange()
    }

    override fun layout(scale: Float, offset: PointF) {
        super.layout(scale, offset)

        // Layout stops here unless the source is a PageNode.
        val page = source as? PageNode ?: return
        for(node in page.nodes)
        {
        }
    }

    fun hitTest(point: PointF): TextRenderNode? {
        var tag: TextRenderNode? = null
        val location = PointF(point.x, point.y)
        // A negative inset grows each rectangle, so hit boxes reach 12 units beyond every edge.
        val boundsInset = -12f
        val viewBounds = RectF(bounds)
        for(child in children) {
            // broad scan
            val boundsOfMine = RectF(child.bounds)
            boundsOfMine.inset(boundsInset, boundsInset)
            // min and max rebuild a well-ordered rectangle, so contains still works if a bounds
            // rectangle has flipped edges.
            if(!RectF(
                min(boundsOfMine.left, boundsOfMine.right),
                min(boundsOfMine.top, boundsOfMine.bottom),
                max(boundsOfMine.left, boundsOfMine.right),
                max(boundsOfMine.top, boundsOfMine.bottom)
            ).contains(location.x, location.y)) {
                continue
            }
            for(grandar in child.children) {
                // tighter scan
                var grandarBounds = RectF(grandar.bounds)
                grandarBounds.inset(boundsInset, boundsInset)
                if(!RectF(
                    min(grandarBounds.left, grandarBounds.right),
                    min(grandarBounds.top, grandarBounds.bottom),
                    max(grandarBounds.left, grandarBounds.right),
                    max(grandarBounds.top, grandarBounds.bottom)
                ).contains(location.x, location.y)) {
                    continue
                }
                // only consider nodes that intersect the view bounds
                for(InnerGrandar in grandar.children) {
                    // viewBounds is a copy of the root's bounds, taken once before the scan.
                    if(!GeometryUtils.intersectsRect(viewBounds, InnerGrandar.bounds)) {
                        continue
                    }
                    for (textBlock in InnerGrandar.children) {
                        if (!GeometryUtils.intersectsRect(viewBounds, textBlock.bounds)) {
                            continue
                        }
                        var inset = RectF(textBlock.bounds)
                        // Widens the box by 12 on each side and grows it by half its height above
                        // and below, so a block 20 tall becomes a box 40 tall.
                        inset.inset(boundsInset, -(inset.height() / 2f))

                        // if the point falls within ->
                        if (GeometryUtils.containsPoint(
                                PointF(
                                    location.x,
                                    location.y
                                ), inset
                            )
                        ) {
                            // return the text display object
                            (textBlock as? TextRenderNode)?.let { tag = it }
                        }
                        // The first match in child order wins, and later siblings are never
                        // tested.
                        if(tag != null) { return tag }
                    }
                    if(tag != null) { return tag }
                }
                if(tag != null) { return tag }
            }
            if(tag != null) { return tag }
        }

        // No text node's box holds the point.
        return null
    }
}
