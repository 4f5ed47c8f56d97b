/*
 * A layout node subclass adding nothing; its constructor only stores the weak parent.
 */
package app.config

import java.lang.ref.WeakReference

class FigureElementNode: LayoutNode {
    constructor(parent: WeakReference<LayoutNode>?) : super(parent)
}
