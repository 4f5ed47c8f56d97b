/*
 * Builds a render tree whose nodes own their children in a list but reach their parent and next
 * sibling only through weak references set by addChild. layout turns each node's localBounds into
 * bounds by scaling and offsetting them, and passes its own top-left corner down to its children.
 * indexPath and the tree-order walks move only through the weak links.
 */
package app.render

import app.config.LayoutNode
import android.graphics.PointF
import android.graphics.RectF
import java.lang.ref.WeakReference

open class RenderNode(
    source: LayoutNode? = null
) {
    var source: LayoutNode?
    var localBounds = RectF(0f, 0f, 0f, 0f)
    /**
     * Output of layout: localBounds scaled, then moved by the parent's top-left corner.
     */
    var bounds = RectF(0f, 0f, 0f, 0f)
    /** The bounds of this node and all below it, in this node's space. */
    var unionBounds = RectF(0f, 0f, 0f, 0f)
    val children = ArrayList<RenderNode>()
    var parent: WeakReference<RenderNode>? = null
    var nextSibling: WeakReference<RenderNode>? = null

    init {
        this.source = source
    }

    fun addChild(child: RenderNode) {
        child.parent = WeakReference(this)
        var lastChild = children.lastOrNull()

        if(lastChild != null) {
            // Chaining the old last child to the new one makes sibling walks follow insertion
            // order.
            lastChild.nextSibling = WeakReference(child)
        }
        children.add(child)
    }

    /**
     * Records this node's index in each parent from this node up to the root, innermost first. The
     * second child of the root's first child gives [1, 0], and the root itself gives an empty
     * list.
     */
    fun indexPath(): List<Int> {
        var path = ArrayList<Int>()
        var walkCurrentNode: RenderNode? = this
        var parentOfMine = parent?.get()
        while(parentOfMine != null) {
            var indexInParent = parentOfMine.children.indexOf(walkCurrentNode)
            path.add(indexInParent)
            walkCurrentNode = parentOfMine
            parentOfMine = walkCurrentNode.parent?.get()
        }
        return path.toList()
    }


    open fun layout(scale: Float, offset: PointF) {
        // Scale the local bounds
        val sx = localBounds.left * scale
        val sy = localBounds.top * scale
        val sw = localBounds.width() * scale
        val sh = localBounds.height() * scale

        // Example: localBounds (10, 20, 30, 40) at scale 2 gives (20, 40, 60, 80), then offset (5,
        // 5) moves it to (25, 45, 65, 85).
        bounds = RectF(sx, sy, sx + sw, sy + sh)
        bounds.offset(offset.x, offset.y)


        // Lay out the children relative to this node's top-left corner
        for (child in children) {
            child.layout(scale, PointF(bounds.left, bounds.top))
        }
    }

    /**
     * Pre-order successor: first child, else next sibling, else the next sibling of the nearest
     * ancestor that has one. It returns null at the end of the tree or once a weak link is
     * cleared.
     */
    fun nextInTreeOrder(): RenderNode? {
        val firstKid = children.firstOrNull()
        if (firstKid != null) return firstKid
        val nxtRef = nextSibling
        if (nxtRef != null) { return nxtRef.get() }

        // climb until an ancestor with a next sibling is found
        var curParent = parent
        while(curParent != null) {
            val caliperNode = curParent.get() ?: return null
            val nxtNum_ps = caliperNode.nextSibling
            if (nxtNum_ps != null) {
                return nxtNum_ps.get()
            }
            curParent = caliperNode.parent
        }
        return null
    }

    fun previousInTreeOrder(): RenderNode? {
        val nextRef = nextSibling
        if (nextRef != null) { return nextRef.get() }

        var curParent: WeakReference<RenderNode>? = parent
        while(true) {
            if (curParent == null) { break }
            var first_scan = curParent.get()
            var nextForTraversal = first_scan?.nextSibling

            if(nextForTraversal != null) {
                curParent = nextForTraversal
                break
            } else {
                curParent = first_scan?.parent
            }
        }
        if(curParent != null) {
            // descend to the deepest first child of the found sibling
            var child_it = curParent.get()?.let { it.children.firstOrNull() ?: it }
            while (child_it != null && child_it.children.size > 0) {
                child_it = child_it.children.firstOrNull()
            }
            return child_it
        }

        return null
    }
}
