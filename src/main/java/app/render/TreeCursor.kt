/*
 * Stores a position inside a block as the block plus a count of glyph-consuming nodes, and turns
 * that count back into a node. The constructor and findNextNode both start at the first child of
 * the block's first child and walk with previousInTreeOrder. Both count uncollapsed text nodes and
 * ConfigWrapper or DefaultWrapper nodes, so a count taken by one is resolved by the other.
 */
package app.render

class TreeCursor {
    var anchor: BlockRenderNode
    var depth: Int
    var location: Location

    constructor() {
        anchor = BlockRenderNode(null)
        depth = -1
        location = Location.none
    }

    constructor(renderObject: RenderNode, location: Location)
    {
        anchor = BlockRenderNode(null)
        depth = -1
        this.location = Location.none

        // The anchor is the grandparent of renderObject. If that is not a BlockRenderNode, the
        // cursor keeps its default values.
        var cur = renderObject.parent?.get()?.parent?.get() as? BlockRenderNode
        if(cur != null) {
            var myLineLeader = cur.children.firstOrNull()
            var anchorWrapper = myLineLeader?.let { it.children.firstOrNull() }
            var cursor = anchorWrapper
            // The walk stops on renderObject only for startOfObject or endOfObject. With
            // Location.none it runs until the walk returns null.
            var cursorIndex = 0

            // count the glyph-consuming nodes until the requested boundary of renderObject
            while(cursor != null && ((cursor != renderObject) || (location != Location.startOfObject)) &&
                ((cursor != renderObject) || (location != Location.endOfObject))) {

                if (cursor is TextRenderNode) {
                    if (!cursor.collapsed)
                    {
                        cursorIndex++
                    }
                } else if (cursor is ConfigWrapper || cursor is DefaultWrapper) {
                    cursorIndex++
                }

                cursor = cursor?.previousInTreeOrder()
            }

            anchor = cur
            depth = cursorIndex
            this.location = location
        }
    }

    fun findNextNode(): RenderNode? {
        var anchorMatch = anchor
        var myLineToProcess = anchorMatch.children.firstOrNull()
        var glyphIndexWas = depth

        var nextEntry = myLineToProcess?.let { it.children.firstOrNull() }
        while(nextEntry != null)
        {
            var nxtParent = nextEntry?.parent?.get()
            var parents1: RenderNode? = nxtParent?.parent?.get()
            // Leaving the anchor's grandchildren ends the search with null.
            if(parents1 != anchorMatch) { return null }
            if(nextEntry is EmptyWrapper) {
                nextEntry = nextEntry.previousInTreeOrder()
                continue
            }
            // Example: depth 2 counts down on the first two consuming nodes and stops on the
            // third, the same node at which the constructor had counted 2.
            if(glyphIndexWas <= 0 && ((location == Location.startOfObject) || (location == Location.endOfObject)))
            {
                break
            }
            if (if (nextEntry is TextRenderNode) !nextEntry.collapsed
                else (nextEntry is DefaultWrapper) || (nextEntry is ConfigWrapper))
            {
                glyphIndexWas = glyphIndexWas - 1
            }
            nextEntry = nextEntry.previousInTreeOrder()
        }

        return nextEntry
    }

    enum class Location {
        none,
        startOfObject, endOfObject
    }
}
