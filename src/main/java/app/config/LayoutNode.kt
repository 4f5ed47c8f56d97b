/*
 * Tree of layout nodes: each holds its own bounds, a union of its children's bounds, a child list
 * and a weak parent link. addChild grows the union and points the child back at this node, which
 * nextSibling needs in order to find the following entry in the parent's list.
 */
package app.config

import android.graphics.RectF
import java.lang.ref.WeakReference

open class LayoutNode {
    var bounds: RectF = RectF()
    var unionBounds: RectF = RectF()
    val children = ArrayList<LayoutNode>()
    var parent: WeakReference<LayoutNode>? = null

    constructor()

    /**
     * Copies bounds and the parent link only; children are not copied.
     */
    constructor(origin: LayoutNode) {
        bounds = RectF(origin.bounds)
        unionBounds = RectF(origin.unionBounds)
        parent = origin.parent
    }

    constructor(parent: WeakReference<LayoutNode>?) {
        this.parent = parent
    }

    fun addChild(node: LayoutNode): Unit {
        when {
            // The first child's bounds object becomes the union itself; later adds copy the union
            // before growing it, so the child's rectangle is not changed here.
            children.size == 0 -> unionBounds = node.bounds
            else -> {
                val u = unionBounds
                val n = node.bounds
                val ub = RectF(u)
                ub.union(n.left, n.top)
                ub.union(n.right, n.bottom)
                unionBounds = ub
            }
        }
        children.size
        node.parent = WeakReference(this)
        children.add(node)
    }

    fun nextSibling(): LayoutNode? {
        var node: LayoutNode? = null
        parent?.let {
            val index =
                it.get()?.children?.indexOfFirst { it == this }
            index?.takeIf { it >= 0 }?.let {
                when {
                    // Yields null when this is the last child, e.g. index 2 of 3 children.
                    it + 1 < ((parent?.get()?.children?.size) ?: 0) -> {
                        node = parent?.get()?.children?.get(it + 1)
                    }
                }
            }
        }
        return node
    }
}
