/*
 * Copies a page's bounds and parent, then adds a copy of each paragraph child; other child kinds
 * are skipped.
 */
package app.config

class ColumnNode : LayoutNode {
    constructor() : super(null) {}

    constructor(top: PageNode): super(top) {
        top.children.forEach { child ->
            when(child) {
                is ParagraphNode -> {
                    super.addChild(ParagraphNode(child))
                }
            }
        }
    }
}
