/*
 * Builds a text annotation shape from a selection range and answers text and geometry questions
 * about it. The constructor copies the selected words out of the paragraph tree into a column of
 * paragraph copies, then turns each copy into a styled ParagraphBlock stored in lines. The text
 * getters and measureWidth read only those blocks. getTextRects and computeMarkerBounds instead
 * walk the render nodes from the range's start cursor to its end cursor. getTextRects merges them
 * into line rectangles, and computeMarkerBounds places a marker beside the paragraph column
 * according to page rotation. The remaining methods adapt other size types to these two.
 */
package app.shape

import android.graphics.Paint
import android.graphics.RectF
import android.util.SizeF
import app.config.ColumnNode
import app.config.LayoutNode
import app.config.ParagraphNode
import app.config.SelectionRange
import app.config.TextSpan
import app.control.ViewMetrics
import app.drawing2.Paragraph
import app.drawing2.ParagraphBlock
import app.drawing2.StyledText
import app.drawing2.TextStyle
import app.render.ConfigWrapperC
import app.render.EmptyRenderNode
import app.render.RenderNode
import app.render.TextRenderNode
import app.selection.IoCloser
import geometry.Geometry
import geometry.computeMarkerRect
import geometry.divideRect
import geometry.intLapHorIzontally
import geometry.intLapVertIcally
import kotlin.math.max
import kotlin.math.min

/**
 * bounds gets its own copy of boundary, so later changes to the caller's RectF do not move this
 * shape.
 */
class TextAnnotation(objectId:Int, range:IoCloser, boundary:RectF): ShapeObject() {

    override fun getSelectionType(): SelectionType {
        return SelectionType.PDFTEXT_OBJECT
    }

    override fun isCustomShape(): Boolean = true

    /**
     * The constructor replaces this default with its argument, and both geometry methods read
     * their start and end cursors from it.
     */
    var range: IoCloser = IoCloser()
    /**
     * Filled only in init, with one block per paragraph copied from the selection. It stays empty
     * when the range is not a SelectionRange or when the copy is discarded.
     */
    val lines = ArrayList<ParagraphBlock>()

    init {
        this.objectId = objectId
        this.range = range
        bounds = RectF(boundary)
        val range = range as? SelectionRange
        // fragment collects the copied paragraphs, and setting it to null anywhere below throws
        // away the whole copy. If either anchor source is not a ParagraphNode, fragment stays an
        // empty column and no lines are produced.
        range?.let { range ->
            var fragment = ColumnNode() as LayoutNode?
            var startContentNode = range.start.anchor.source as? ParagraphNode
            var endContentNode = range.end.anchor.source as? ParagraphNode
            if (startContentNode != null && endContentNode != null) {
                if (startContentNode==endContentNode) {
                    // selection within a single paragraph
                    val contentNode = startContentNode
                    // Depths are word positions counted across all spans of the paragraph, and the
                    // end position is inclusive.
                    val beginBound = range.start.depth
                    var endBound = range.end.depth

                    val paragraphCopy = contentNode.let {
                        val copyNode = ParagraphNode()
                        var beginSpanIndex = -1
                        var endSpanIndex = -1
                        var totalCount = 0
                        // totalCount is the number of words before this span; after the increment
                        // it is the count through this span, and beginIndex and endIndex are the
                        // bounds relative to this span. Example with span sizes 3 and 4, begin 2
                        // and end 5: span 0 gets beginSpanIndex 0 and contributes word 2, then
                        // span 1 reaches 7 ≥ 6, gets endSpanIndex 1 and contributes words 0..2,
                        // giving global words 2..5.
                        contentNode.spans.forEachIndexed { index, span ->
                            val beginIndex = beginBound - totalCount
                            val endIndex = endBound - totalCount
                            totalCount += span.words.size
                            if (beginSpanIndex == -1 && totalCount >= beginBound) {
                                beginSpanIndex = index
                            }
                            if (endSpanIndex == -1 && totalCount >= endBound+1) {
                                endSpanIndex = index
                            }
                            // These spans lie between the start and the end span. Only the span
                            // holding the start position has beginIndex ≥ 0 and is cut; later
                            // spans are added as the original span objects.
                            if (beginSpanIndex >= 0 && endSpanIndex < 0) {
                                if (beginIndex >= 0) {
                                    val spanCopy = TextSpan(span.style)
                                    // The copy runs from beginIndex to the span's last word, and
                                    // it is added only when beginIndex is at or below that last
                                    // index.
                                    if ((beginIndex <= (span.words.size - 1))) {
                                        spanCopy.words =
                                            ParagraphNode.collectWords(
                                                span,
                                                beginIndex,
                                                span.words.size - 1
                                            )
                                        copyNode.addSpan(spanCopy)
                                    }
                                } else {
                                    copyNode.addSpan(span)
                                }
                            } else if (endSpanIndex >= 0 && (beginSpanIndex == endSpanIndex)) {
                                val spanCopy = TextSpan(span.style)
                                spanCopy.words = ParagraphNode.collectWords(span, beginIndex, endIndex)
                                copyNode.addSpan(spanCopy)
                            } else if (endSpanIndex >= 0) {
                                val spanCopy = TextSpan(span.style)
                                spanCopy.words = ParagraphNode.collectWords(span, 0, endIndex)
                                copyNode.addSpan(spanCopy)
                            }
                        }
                        // A null result here clears fragment below, so a selection that gathers no
                        // spans yields no lines.
                        if (copyNode.spans.size == 0) {
                            null
                        } else {
                            copyNode
                        }
                    }
                    if (paragraphCopy == null) {
                        fragment = null
                    } else {
                        fragment?.addChild(paragraphCopy)
                    }
                } else {
                    val beginBound = range.start.depth
                    var endBound = range.end.depth
                    // The part splitAt returns for the start position becomes the first child; a
                    // null result discards the whole fragment.
                    val beginTailNode = startContentNode.splitAt(beginBound)
                    if (beginTailNode != null) {
                        fragment?.addChild(beginTailNode)
                        // Walks the sibling paragraphs after the start paragraph until it meets
                        // the end paragraph.
                        var walkContentNode: ParagraphNode? = startContentNode.nextSibling() as? ParagraphNode
                        var reachedEnd = false
                        // add the middle paragraphs, continuing into the next container when a container runs out
                        while (walkContentNode != null) {
                            if (walkContentNode == endContentNode) {
                                reachedEnd = true
                                break
                            }
                            // Each middle paragraph is taken through splitAt(0), and a null there
                            // discards everything gathered so far.
                            val tailNode = walkContentNode.splitAt(0)
                            if (tailNode != null) {
                                fragment?.addChild(tailNode)
                            } else {
                                fragment = null
                                break
                            }
                            // With no next sibling paragraph, the walk continues at the first
                            // child of the parent's next sibling. If that is not a ParagraphNode,
                            // the walk ends with reachedEnd false, so the end paragraph is left
                            // out but the earlier parts are kept.
                            val nextNode = walkContentNode.nextSibling() as? ParagraphNode
                            walkContentNode = nextNode
                                ?: walkContentNode.parent?.get()?.nextSibling()?.children?.firstOrNull() as? ParagraphNode
                        }
                        if (reachedEnd) {
                            // copy the last paragraph up to the end position
                            val endCopy = endContentNode.let {
                                val copyNode = ParagraphNode()
                                // endBound is lowered by each whole span's word count until it
                                // falls inside a span. Example with sizes 3 and 4 and endBound 5:
                                // span 0 leaves 2, then span 1 copies words 0..2 and all of span
                                // 0. An endBound at or past the total word count matches no span,
                                // so the result is null.
                                endContentNode.spans.forEachIndexed { index, span ->
                                    val idx = (endBound - span.words.size)
                                    if (idx >= 0) {
                                        endBound = idx
                                    } else {
                                        val spanCopy = TextSpan(span.style)
                                        spanCopy.words = ParagraphNode.collectWords(span, 0, endBound)
                                        // The spans before the cut span are copied whole and added
                                        // first, which keeps the paragraph's word order.
                                        for (i in 0..<index) {
                                            val sourceSpan = endContentNode.spans[i]
                                            val sourceCopy = TextSpan(sourceSpan.style)
                                            sourceCopy.words = ParagraphNode.collectWords(sourceSpan, 0, sourceSpan.words.size - 1)
                                            copyNode.addSpan(sourceCopy)
                                        }
                                        copyNode.addSpan(spanCopy)
                                        // Leaves the let at once with the finished copy, so later
                                        // spans are never visited.
                                        return@let copyNode
                                    }
                                }
                                if (copyNode.spans.size == 0) {
                                    null
                                } else {
                                    copyNode
                                }
                            }
                            if (endCopy == null) {
                                fragment = null
                            } else {
                                fragment?.addChild(endCopy)
                            }
                        }
                    } else {
                        fragment = null
                    }
                }
            }
            // Each child's index is its position in the fragment, and that index is used for
            // numbering the paragraph.
            fragment?.run {
                children.forEachIndexed { index, layoutNode ->
                    if (layoutNode is ParagraphNode) {
                        val textSpans = ArrayList<StyledText>()
                        // Spans without a style are skipped. For the others, title and text form
                        // the font string, visible maps to bold, locked to italic, and a nonzero
                        // mode becomes a hex string.
                        layoutNode.spans.forEach { span ->
                            span.style?.let { style->
                                val font = TextStyle(0.0234375,
                                    String.format("%s, %s",style.title,style.text),
                                    if (style.visible) "bold" else null,
                                    if (style.locked) "italic" else null,
                                    if (style.mode!=0) {
                                        // %06X pads to six uppercase hex digits, so a mode of 255
                                        // gives "#0000FF".
                                        String.format("#%06X", style.mode)
                                    } else {
                                        null
                                    })

                                var text = ""
                                // Words that compare lower than a single space, such as control
                                // characters, are dropped; the rest are joined with no separator.
                                span.words.forEach { word ->
                                    if (word < " ") {
                                        return@forEach
                                    }
                                    text+=word
                                }
                                textSpans.add(StyledText(text,font))
                            }
                        }
                        // Paragraphs are numbered from 1 in fragment order.
                        val paragraph = Paragraph(index + 1, textSpans, arrayListOf())
                        lines.add(ParagraphBlock(paragraph))
                    }
                }
            }
        }
    }

    /**
     * Returns the widest line in whole pixels, capped at 70% of pageWidth. Each measurement is
     * truncated and then increased by 1, so a line measuring 812.4 counts as 813; with pageWidth
     * 1000 the result is capped at 700. With no lines the result is 0.
     */
    fun measureWidth(pageWidth:Float):Int {
        val textSize = Geometry.fontDefaultSize * 1.0f
        val paint = Paint().apply {
            isAntiAlias = true
            setTextSize(textSize)
        }
        val result = getLines().map { line ->
            paint.measureText(line, 0, line.length).toInt() + 1
        }.maxByOrNull { it } ?: 0
        return min(result,(pageWidth * 0.7f).toInt())
    }

    fun computeMarkerBounds(addParent: Boolean, orgSize:SizeF, markerSize:SizeF, rotation:Int, mergeWidth: Float): RectF {
        val strokeScale = ViewMetrics.currentStrokeScale
        // If either cursor yields no node, the method returns an empty RectF.
        val beginMarker = range.startCursor()?.findNextNode()
        val endMarker = range.endCursor()?.findNextNode()
        if (beginMarker!=null && endMarker!=null) {
            // use the bounds of the first text node whose parent is an empty render node
            var beginRect = RectF(beginMarker.bounds)
            // Walks in tree order from the start node up to the end node. The first TextRenderNode
            // whose parent is an EmptyRenderNode supplies the parent's bounds as beginRect, and
            // otherwise the start node's own bounds are kept.
            var beginNode: RenderNode? = beginMarker
            while (beginNode != null) {
                if (beginNode is TextRenderNode) {
                    val parentNode = beginNode.parent?.get()
                    if (parentNode is EmptyRenderNode) {
                        beginRect = RectF(parentNode.bounds)
                        break
                    }
                }
                if (beginNode==endMarker) break
                beginNode = beginNode.nextInTreeOrder()
            }
            val range = range as? SelectionRange

            // The pair holds whether the marker sits before the column (true) or after it (false),
            // together with the marker rect. It is null only when range is not a SelectionRange.
            val actualMarker = if (rotation==0 || rotation==180) {
                range?.let {
                    val kind = SelectionRange.NodeKind.annotation
                    val pageBounds = RectF(0f,0f,orgSize.width,orgSize.height)
                    val paragraph = it.start.anchor.parent?.get()
                    val parent = paragraph?.parent?.get()
                    if (paragraph != null && parent != null) {
                        // All sizes scale with page width, and markerSize gives fractions of it.
                        // Example with width 600 and markerSize.width 0.05: paramWidth is 30, mgn
                        // is -1.5625, mapMgn is 28.4375 and mapWidth is 58.4375.
                        val mgn = pageBounds.width() * -0.0026041667f
                        val strokeWidth = pageBounds.width() * strokeScale
                        val paramWidth = pageBounds.width() * markerSize.width
                        val paragraphHeight = pageBounds.width() * markerSize.height
                        var minStart = 999999f
                        var maxEnd = 0f
                        // minStart and maxEnd span the left and right edges of all children of the
                        // paragraph's parent. With no children they stay at 999999 and 0.
                        parent.children.forEach { child ->
                            minStart = min(child.bounds.left, minStart)
                            maxEnd = max(child.bounds.right, maxEnd)
                        }
                        val mapMgn = mgn + paramWidth
                        val mapWidth = mapMgn + paramWidth
                        // keep the marker inside the page
                        if ((minStart - mapWidth) < 0f) {
                            minStart = pageBounds.left + (strokeWidth / 2 + mapWidth)
                        }
                        if ((maxEnd + mapWidth) > pageBounds.width()) {
                            maxEnd = pageBounds.right - (strokeWidth / 2 + mapWidth)
                        }
                        // place the marker on the side nearer to the paragraph
                        val posHorizontal: Boolean
                        val left: Float
                        // A paragraph starting in the left 45% of the page puts the marker before
                        // the column; otherwise the marker goes after it.
                        if (paragraph.bounds.left < pageBounds.width() * 0.45f) {
                            left = if (kind == SelectionRange.NodeKind.annotation) {
                                minStart - paramWidth
                            } else {
                                minStart - mapWidth
                            }
                            posHorizontal = true
                        } else {
                            left = if (kind == SelectionRange.NodeKind.annotation) {
                                strokeWidth / 2f + maxEnd
                            } else {
                                maxEnd + mapMgn
                            }
                            posHorizontal = false
                        }
                        // A fresh RectF has top 0, so top is -strokeWidth. Only the height of this
                        // rect is used later, because the final top comes from beginRect.
                        val top = RectF().top - strokeWidth
                        Pair(posHorizontal, RectF(left, top, paramWidth + left, paragraphHeight + top))
                    } else {
                        Pair(true, RectF())
                    }
                }
            } else {
                // Rotated pages use the same layout along the vertical axis: the children's top
                // and bottom edges, and the paragraph's vertical center against 45% of the page
                // height.
                range?.let {
                    val kind = SelectionRange.NodeKind.annotation
                    val pageBounds = RectF(0f,0f,orgSize.width,orgSize.height)
                    val paragraph = it.start.anchor.parent?.get()
                    val parent = paragraph?.parent?.get()
                    if (paragraph != null && parent != null) {
                        val mgn = pageBounds.width() * -0.0026041667f
                        val strokeWidth = pageBounds.width() * strokeScale
                        val paramWidth = pageBounds.width() * markerSize.width
                        val paragraphHeight = pageBounds.width() * markerSize.height
                        var maxEnd = 0f
                        var minStart = 999999f
                        parent.children.forEach { child ->
                            minStart = min(child.bounds.top, minStart)
                            maxEnd = max(child.bounds.bottom, maxEnd)
                        }
                        val mapMgn = mgn + paramWidth
                        val mapWidth = mapMgn + paramWidth
                        // keep the marker inside the page
                        if ((minStart - mapWidth) < 0f) {
                            minStart = pageBounds.top + (strokeWidth / 2 + mapWidth)
                        }
                        if ((maxEnd + mapWidth) > pageBounds.height()) {
                            maxEnd = pageBounds.bottom - (strokeWidth / 2 + mapWidth)
                        }
                        // place the marker on the side nearer to the paragraph
                        val posHorizontal: Boolean
                        val top: Float
                        if (paragraph.bounds.centerY() < pageBounds.height() * 0.45f) {
                            top = if (kind == SelectionRange.NodeKind.annotation) {
                                minStart - paramWidth
                            } else {
                                minStart - mapWidth
                            }
                            posHorizontal = true
                        } else {
                            top = if (kind == SelectionRange.NodeKind.annotation) {
                                strokeWidth / 2f + maxEnd
                            } else {
                                maxEnd + mapMgn
                            }
                            posHorizontal = false
                        }
                        // A fresh RectF has right 0, so left is -strokeWidth; only the width of
                        // this rect is used later.
                        val left = RectF().right - strokeWidth
                        Pair(posHorizontal, RectF(left, top, paramWidth + left, paragraphHeight + top))
                    } else {
                        Pair(true, RectF())
                    }
                }
            }
            val actualBounds = if (actualMarker!=null) {
                // For upright pages the marker keeps its horizontal extent and starts at
                // beginRect's top; for rotated pages it keeps its vertical extent and starts at
                // beginRect's left.
                if (rotation == 0 || rotation == 180) {
                    var left = actualMarker.second.left
                    var top = beginRect.top
                    var right = actualMarker.second.right
                    var bottom = actualMarker.second.height() + top
                    RectF(left, top, right, bottom)
                } else {
                    var left = beginRect.left
                    var top = actualMarker.second.top
                    var right = actualMarker.second.width() + left
                    var bottom = actualMarker.second.height() + actualMarker.second.top
                    RectF(left, top, right, bottom)
                }.also {
                    // The rect moves one marker width away from the column, to the left when the
                    // marker sits before it and to the right otherwise. It moves along x even on
                    // rotated pages.
                    if (addParent) {
                        val paramWidth = orgSize.width * markerSize.width
                        it.offset(if (actualMarker.first) -paramWidth else paramWidth, 0f)
                    }
                }
            } else {
                // Without a SelectionRange, a marker-sized rect is placed at beginRect's top-left
                // corner.
                var left = beginRect.left
                var top = beginRect.top
                var right = orgSize.width * markerSize.width + beginRect.left
                var bottom = orgSize.width * markerSize.height + beginRect.top
                RectF(left,top,right,bottom)
            }
            // Shifts the rect right so it never starts left of the page edge.
            if (actualBounds.left < 0f) {
                actualBounds.offset(-actualBounds.left,0f)
            }
            return computeMarkerRect(actualBounds,mergeWidth,orgSize,true).divideRect(orgSize.width)
        } else {
            return RectF()
        }
    }

    /**
     * Builds one rectangle per run of text nodes between the cursors. The rects are divided by
     * page width and then multiplied by scale, and the list is empty when either cursor has no
     * node.
     */
    fun getTextRects(orgSize: SizeF, scale:SizeF, rotation:Int): ArrayList<RectF> {
        val rects = ArrayList<RectF>()
        val beginMarker = range.startCursor()?.findNextNode()
        val endMarker = range.endCursor()?.findNextNode()
        if (beginMarker!=null && endMarker!=null) {
            var netRect = mutableListOf<RectF>()
            var secRect = mutableListOf<RectF>()
            // prevSec starts as the start node's parent, so the first text node opens a new rect
            // only when it fails the overlap test.
            var prevSec:RenderNode? = beginMarker.parent?.get()
            var beginRect = RectF(beginMarker.bounds)
            var beginNode: RenderNode? = beginMarker
            while (beginNode != null) {
                if (beginNode is TextRenderNode) {
                    val drawRect = RectF(beginNode.bounds)
                    val curSec = beginNode.parent?.get()
                    if (rotation!=0 && rotation!=180) {
                        // A change of parent, or a failed overlap test on the rotation's line
                        // axis, closes the current rect and starts a new one from this node.
                        if (prevSec != curSec || !beginRect.intLapVertIcally(drawRect)) {
                            netRect.add(beginRect)
                            beginRect = drawRect
                        }
                    } else {
                        if (prevSec != curSec || !beginRect.intLapHorIzontally(drawRect)) {
                            netRect.add(beginRect)
                            beginRect = drawRect
                        }
                    }
                    // prevSec is updated only after the comparison, so the next node is compared
                    // with this node's parent.
                    prevSec = beginNode.parent?.get()
                    // The node's rect is stretched to its parent's edge on the side set by
                    // rotation: bottom at 0, top at 180, left at 90 and right at 270.
                    prevSec?.let { body ->
                        when (rotation) {
                            90 -> {
                                drawRect.left = body.bounds.left
                            }
                            180 -> {
                                drawRect.top = body.bounds.top
                            }
                            270 -> {
                                drawRect.right = body.bounds.right
                            }
                            else -> {
                                drawRect.bottom = body.bounds.bottom
                            }
                        }
                    }
                    // The stretched rect is merged into the open run, so each run reaches its
                    // parent's edge.
                    beginRect.union(drawRect)
                } else if (beginNode is ConfigWrapperC) {
                    var hitRect = RectF(beginNode.bounds)
                    hitRect.inset(
                        -(beginNode.bounds.width() * 0.1).toFloat(),
                        -(beginNode.bounds.height() * 0.1).toFloat()
                    )
                    secRect.add(hitRect)
                }
                if (beginNode==endMarker) break
                beginNode = beginNode.nextInTreeOrder()
            }
            // The last open run is added after the loop.
            netRect.add(beginRect)
            netRect.forEach { keep ->
                val x = if (orgSize.width == 0f) 1f else orgSize.width
                var left = keep.left / x
                var top = keep.top / x
                var right = keep.right / x
                var bottom = keep.bottom / x
                val testRect = RectF(left, top, right, bottom)
                rects.add(testRect)
            }
        }
        // Each normalized rect is multiplied by scale, width for x and height for y; getLineRects
        // passes 1 and 1 for both.
        return rects.map {
            RectF(
                it.left * scale.width,
                it.top * scale.height,
                it.right * scale.width,
                it.bottom * scale.height
            )

        }.toCollection(ArrayList())
    }

    /**
     * Java callers see this method as getLineTexts. It returns one string per block in lines
     * order.
     */
    @JvmName("getLineTexts")
    fun getLines():ArrayList<String> {
        val result = arrayListOf<String>()
        lines.forEach { block->
            result.add(block.paragraph.text)
        }
        return result
    }

    /** The selected text, under the name the editor reads it by. */
    fun getContentText(): String = getText()

    /**
     * Blocks are joined with a newline between them and none after the last. With no blocks the
     * result is an empty string.
     */
    fun getText():String {
        val strb = StringBuilder()
        lines.forEach { block->
            strb.append(block.paragraph.text)
            if (block != lines.last()) {
                strb.append("\n")
            }
        }
        return strb.toString()
    }

    /**
     * One rectangle per line run of the selection in page-width units (see [getTextRects]), the
     * units of [getBounds]; the page transform the caller passes is not needed for them.
     */
    fun getLineRects(orgSize: com.belvirix.androidpdfium.util.Size, transform: android.graphics.Matrix, rotation: Int): ArrayList<RectF> =
        getTextRects(SizeF(orgSize.width, orgSize.height), SizeF(1f, 1f), rotation)

    /** The selection's outline with its markers: [computeMarkerBounds] under the drag code's name. */
    fun getBoundingRect(addParent: Boolean, orgSize: com.belvirix.androidpdfium.util.Size, markerSize: SizeF, rotation: Int, mergeWidth: Float): RectF =
        computeMarkerBounds(addParent, SizeF(orgSize.width, orgSize.height), markerSize, rotation, mergeWidth)

    /**
     * Returns a copy, so callers cannot change the stored bounds.
     */
    fun getBounds(): RectF = RectF(bounds)
}
