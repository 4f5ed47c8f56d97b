/*
 * Computes one rectangle covering a selection by walking the render tree in pre-order from a start
 * text node to an end node. Text nodes are first gathered into lines, and each finished line is
 * merged into the result.
 */
package app.render

import android.graphics.RectF
import app.config.ColumnNode
import geometry.GeometryUtils

class SelectionBounds(source: ColumnNode?) : RenderNode(source) {
    companion object {
        fun unionBounds(start: TextRenderNode?, endNode: TextRenderNode?): RectF? {
            // If either end is missing, there is no selection to measure.
            if(start == null || endNode == null) { return null }
            var currentNode: RenderNode? = start
            var boundsResult = RectF(start.bounds)
            var lineBounds = ArrayList<RectF>()
            var currentParent = start.parent?.get()
            var lineShapeNow = RectF(start.bounds)
            while(currentNode != null)
            {
                // merge text bounds line by line into the result

                if(currentNode is TextRenderNode) {
                    var myBounds = RectF(currentNode.bounds)
                    // A new line begins when the parent changes or the node does not overlap the
                    // current line vertically. The finished line is merged into the result before
                    // the new one starts.
                    if ((currentParent != currentNode.parent?.get()) ||
                        !GeometryUtils.overlapsVertically(lineShapeNow, myBounds)) {
                        boundsResult.union(lineShapeNow)
                        lineShapeNow = myBounds
                    }
                    lineShapeNow.union(myBounds)
                    currentParent = currentNode.parent?.get()
                } else if(currentNode is ConfigWrapper)
                {
                    // pad the bounds by a tenth of their size
                    var middleBounds = RectF(currentNode.bounds)
                    // Negative insets pad each side by a tenth of the size, so a wrapper 50 wide
                    // grows by 5 on both left and right.
                    middleBounds.inset(
                        -(currentNode.bounds.width().toDouble() * 0.1).toFloat(),
                        -(currentNode.bounds.height().toDouble() * 0.1).toFloat()
                    )
                    lineBounds.add(middleBounds)
                    boundsResult.union(middleBounds)
                }
                // If endNode is never reached, the walk runs to the end of the tree.
                if(currentNode == endNode)
                { break }
                currentNode = currentNode.nextInTreeOrder()
            }
            boundsResult.union(lineShapeNow)
            return boundsResult
        }
    }
}
