/*
 * Builds a layout tree and a matching render tree for one PDF page from the words and the path and
 * image objects read through PdfDocumentHolder. extractTextPage reads text lines in batches of at
 * most 150 and turns each word into a FontEntry whose bounds are scaled by the page width on both
 * axes. It keeps words, lines, union bounds and a height sum in the shared state. When a call
 * reaches the last line, or no text page is available, it calls buildLayout. buildLayout splits
 * lines into row groups and turns rows into blocks. It then attaches clustered objects to the
 * nearest block as figures and emits page, column, paragraph and figure nodes.
 */
package model.result

import android.graphics.PointF
import android.graphics.RectF
import android.util.ArrayMap
import android.util.Log
import android.util.SizeF
import app.config.ColumnNode
import app.config.FigureElementNode
import app.config.FigureNode
import app.config.PageNode
import app.config.ParagraphNode
import app.config.TextSpan
import app.control.SortOrderComparator
import app.gesture.SelectionFlags
import app.pdf.session.FileHelper
import app.render.ConfigWrapperC
import app.render.ConfigWrapperF
import app.render.DefaultWrapper
import app.render.EmptyRenderNode
import app.render.RootRenderNode
import app.render.SelectionBounds
import app.render.TextRenderNode
import com.belvirix.androidpdfium.util.PDFObjectItem
import geometry.normalizeRect
import geometry.unionRects
import java.lang.ref.WeakReference
import le.AuthErrorMessages
import le.BaseShape
import le.BlockFigure
import le.BlockGrouper
import le.CategoryLevel
import le.DocKeyRunnable
import le.FloatPoint
import le.FontEntry
import le.LineGrouper
import le.ObjectRegion
import le.TextBlock
import app.pdf.document.PdfDocumentHolder

/**
 * Holds extraction state between calls. Only the constructor empties the state, so words and lines
 * from every extractTextPage call on one instance pile up in the same lists.
 */
class PdfPageLayoutExtractor {
    /**
     * Shared word, line, bounds and height data. extractTextPage fills it batch by batch, and
     * buildLayout reads lines, normalizedHeight and bounds from it.
     */
    @JvmField
    val state = EmailLoginPagerAdapter()
    /**
     * Replaced in buildLayout by the block grouper's own layout object, so after a build it and
     * blockGrouper.layout refer to the same instance.
     */
    @JvmField
    var layout = PageLayout()
    /**
     * Only its shapes list is used here, as the list of row groups that buildLayout clears and
     * refills.
     */
    @JvmField
    val lineGrouper = LineGrouper()
    /**
     * Its layout's block list is cleared and rebuilt from the row groups on each buildLayout call,
     * and figures are attached to those blocks.
     */
    @JvmField
    val blockGrouper = BlockGrouper()
    
    /**
     * Starts from an empty state: no union bounds, a zero height sum, zero points so the first
     * word can become the anchor, and empty word and line lists.
     */
    init {
        state.unionBounds = null
        state.heightSum = 0.0f
        state.lastPoint = PointF()
        state.anchor = PointF()
        state.lastWord = null
        state.wordCounter = 0
        state.words.clear()
        state.lines.clear()
    }
    
    /**
     * Outcome of one call. page is set only when buildLayout ran, while a null page with nextLine
     * at zero or above asks the caller to resume extraction from that line.
     */
    class Result {
        @JvmField
        var page: EmailLoginCoroutine? = null
        @JvmField
        var nextLine: Int = -1
    }
    
    /**
     * Reads lines from startLine onward and stores their words in state. A call that handles 150
     * lines and still has lines left returns only nextLine. Otherwise the Result from buildLayout
     * is returned, whose nextLine stays at -1. Example: a page of 400 lines takes calls starting
     * at 0, 150 and 300, and only the third call builds the layout.
     */
    fun extractTextPage(
        pdfiumFileItem: PdfDocumentHolder?,
        pageIndex: Int,
        pageNumber: Int,
        startLine: Int,
        devicePageSize: SizeF
    ): Result {
        val result = Result()
        // Without a document holder nothing is read, and the caller gets a null page with nextLine
        // -1.
        if (pdfiumFileItem == null) return result
        
        val state = this.state
        var finished = true
        // Each native page access first checks FileHelper.isCancelled and runs under
        // PdfDocumentHolder.lock. When cancelled or without a text page, finished stays true and
        // the layout is built from whatever state already holds.
        val page = if (!FileHelper.isCancelled) pdfiumFileItem.getPage(pageIndex) else null
        val textPage = page?.let { synchronized(PdfDocumentHolder.lock) { it.textPage } }
        
        if (textPage != null) {
            val pageWidth = devicePageSize.width
            val lineCount = textPage.getLineCount()
            var lineCounter = 0
            
            for (lineIdx in startLine until lineCount) {
                lineCounter++
                state.nextLine = lineIdx
                // Lines are read in batches; the caller resumes from nextLine
                if (lineCounter > 150) {
                    // At the 151st line of this call, nextLine already points at that unread line,
                    // so the next call starts exactly there.
                    finished = false
                    break
                }
                
                // Collects this line's stored words. It goes into state.lines only if the word
                // loop is not cancelled partway through.
                val line = AuthErrorMessages()
                val wordCount = textPage.getWordCountInLine(lineIdx)
                // Sum of raw device-pixel word heights, used below for this line's mean height.
                var lineHeightSum = 0f
                
                for (wordIdx in 0 until wordCount) {
                    if (FileHelper.isCancelled) break
                    // The text page pointer and the page are fetched again for every word, each
                    // time behind the cancellation check.
                    val pdfLibHandler = textPage.getPtr()
                    val docView = if (!FileHelper.isCancelled) pdfiumFileItem.getPage(pageIndex) else null
                    val pdPageItem = docView?.let {
                        synchronized(PdfDocumentHolder.lock) {
                            it.getLineWord(
                                pdfLibHandler, lineIdx, wordIdx,
                                devicePageSize.width.toInt(), devicePageSize.height.toInt()
                            )
                        }
                    }
                    
                    if (pdPageItem != null) {
                        // A space right after a word that is linked to the next line is dropped:
                        // it is not stored, not added to the line and not counted. The last entry
                        // of state.words is read with a safe cast, so an entry that is not a
                        // FontEntry lets the space through.
                        if (pdPageItem.space) {
                            val lastWord = state.words.lastOrNull() as? FontEntry
                            if (lastWord != null && lastWord.linked) continue
                        }
                        
                        val wordBounds = pdPageItem.bounds
                        val fontEntry = FontEntry()
                        
                        // Both axes are divided by the page width, so x and y share one unit.
                        // Example: with a 600-pixel width, a word at x 120, y 300, 60 wide and 12
                        // high gets bounds 0.2, 0.5, 0.3, 0.52.
                        val newLeft = wordBounds.x / pageWidth
                        val newTop = wordBounds.y / pageWidth
                        val entryBounds = RectF(
                            newLeft, newTop,
                            (wordBounds.width / pageWidth) + newLeft,
                            (wordBounds.height / pageWidth) + newTop
                        )
                        // normalizeRect is applied to both the scaled and the raw bounds before
                        // they are stored.
                        fontEntry.bounds = normalizeRect(entryBounds)
                        fontEntry.index = wordIdx
                        fontEntry.type = DocKeyRunnable.TEXT.value
                        // The pen position is scaled by the page width, like the box.
                        fontEntry.position = PointF(pdPageItem.posx / pageWidth, pdPageItem.posy / pageWidth)
                        // The pen position as a fraction of the word box. A zero-width or
                        // zero-height box gives an offset of zero on that axis.
                        fontEntry.offset.x = if (wordBounds.width != 0f) (pdPageItem.posx - wordBounds.x) / wordBounds.width else 0f
                        fontEntry.offset.y = if (wordBounds.height != 0f) (pdPageItem.posy - wordBounds.y) / wordBounds.height else 0f
                        // This overwrites the index set above with the running count of stored
                        // words across all lines and batches.
                        fontEntry.index = state.wordCounter
                        
                        // origBounds keeps the same box in unscaled device pixels.
                        val origBounds = RectF(
                            wordBounds.x,
                            wordBounds.y,
                            wordBounds.width + wordBounds.x,
                            wordBounds.height + wordBounds.y
                        )
                        fontEntry.origBounds = normalizeRect(origBounds)
                        fontEntry.space = pdPageItem.space
                        fontEntry.linked = pdPageItem.linkedWordBetweenLine
                        
                        val isLinked = fontEntry.linked
                        // When the last word of a line is linked to the next line, its reported
                        // text length is cut by one before the length check below.
                        if (wordIdx == wordCount - 1 && isLinked) {
                            val textLength = pdPageItem.textLength - 1
                            pdPageItem.textLength = textLength
                        }
                        
                        // Text is copied only for a positive length, and the whole unicodesPtr
                        // string is taken rather than a textLength prefix. A length of zero leaves
                        // text as FontEntry sets it.
                        if (pdPageItem.textLength > 0) {
                            fontEntry.text = pdPageItem.unicodesPtr ?: ""
                        }
                        
                        // Font names and style are read only for non-space words; spaces keep
                        // FontEntry's own values for them.
                        if (!pdPageItem.space) {
                            fontEntry.baseFontName = 
                                if (pdPageItem.baseFontName != null) {
                                    String(pdPageItem.baseFontName!!, Charsets.UTF_8)
                                } else {
                                    ""
                                }
                            fontEntry.fontFaceName = 
                                if (pdPageItem.fontFaceName != null) {
                                    String(pdPageItem.fontFaceName!!, Charsets.UTF_8)
                                } else {
                                    ""
                                }
                            fontEntry.bold = pdPageItem.fontStyle.isBold != 0
                            fontEntry.italic = pdPageItem.fontStyle.isItalic != 0
                            
                            // The bold and italic flags from the font style are widened by a
                            // case-sensitive search of both font names. For example, a base font
                            // name ending in -BoldItalic sets both flags.
                            if (!fontEntry.bold && 
                                (fontEntry.baseFontName.contains("Bold") || 
                                 fontEntry.fontFaceName.contains("Bold"))) {
                                fontEntry.bold = true
                            }
                            
                            if (!fontEntry.italic && 
                                (fontEntry.baseFontName.contains("Italic") || 
                                 fontEntry.fontFaceName.contains("Italic"))) {
                                fontEntry.italic = true
                            }
                            
                            fontEntry.fillColor = pdPageItem.fontStyle.fill_argb.toInt()
                        }
                        
                        // Running union of every stored word's scaled bounds, spaces included. It
                        // becomes state.bounds once all lines are read.
                        state.unionBounds = state.unionBounds?.let {
                            unionRects(it, fontEntry.bounds)
                        } ?: fontEntry.bounds
                        
                        if (!pdPageItem.space) {
                            val offsetPrev = if (state.lastPoint.x == 0f) {
                                PointF()
                            } else {
                                PointF(
                                    fontEntry.position.x,
                                    fontEntry.position.y - state.lastPoint.y
                                )
                            }
                            
                            // The anchor takes the position of the first non-space word. While its
                            // x is zero, each later non-space word replaces it.
                            if (state.anchor.x == 0f) {
                                state.anchor = fontEntry.position
                            }
                            state.lastWord = fontEntry
                        }
                        
                        // lastPoint marks where this word ends: the scaled start x plus the scaled
                        // box width, at the word's position y.
                        state.lastPoint = PointF(
                            fontEntry.position.x + fontEntry.bounds.width(),
                            fontEntry.position.y
                        )
                        lineHeightSum += wordBounds.height
                        
                        state.words.add(fontEntry)
                        line.add(fontEntry)
                        // The counter rises only for stored words, so skipped spaces and missing
                        // items leave no gap in the indexes.
                        state.wordCounter++
                    }
                }
                
                // A cancel during the word loop stops line reading too. The partly read line is
                // not added, and since finished stays true, buildLayout still runs.
                if (FileHelper.isCancelled) {
                    Log.d("##T Pdfium", "quit Thread forced and quit")
                    break
                }
                
                // Every line read in full is kept, even one with no stored words. For the height
                // sum below, three words 10, 12 and 14 pixels high add 12. The divisor is the
                // reported word count, so skipped words still count in it.
                state.lines.add(line)
                // Adds this line's mean word height. A line with no words adds nothing to the
                // sum.
                state.heightSum = if (wordCount > 0) lineHeightSum / wordCount + state.heightSum else state.heightSum
            }
            
            if (finished) {
                // Mean line height in page-width units: heightSum divided by lineCount, then by
                // the width. Example: 1200 summed pixels over 100 lines on a 600-pixel page gives
                // 0.02, which is the lineHeight that buildLayout compares gaps against.
                state.normalizedHeight = state.heightSum / lineCount / pageWidth
                state.unionBounds?.let {
                    state.bounds = RectF(it)
                }
            }
        }
        
        // When finished, this Result is discarded in favour of the one from buildLayout.
        result.nextLine = state.nextLine
        
        return if (finished) {
            buildLayout(pdfiumFileItem, pageIndex, pageNumber, devicePageSize)
        } else {
            result
        }
    }
    
    /**
     * Turns the stored lines into row groups, blocks and figures, and finally into a PageNode and
     * RootRenderNode tree. It reads state.lines, state.normalizedHeight and state.bounds; the last
     * two are set only when extractTextPage reaches the final line. It returns a Result whose page
     * is set and whose nextLine is -1.
     */
    fun buildLayout(
        pdfiumFileItem: PdfDocumentHolder,
        pageIndex: Int,
        pageNumber: Int,
        devicePageSize: SizeF
    ): Result {
        val result = Result()
        
        val dittoHandler = lineGrouper
        val lineStorage = state.lines
        val lineHeight = state.normalizedHeight
        
        val gridRows = dittoHandler.shapes
        // Row groups are rebuilt from scratch on each call.
        gridRows.clear()
        
        if (lineStorage.size != 0) {
            val headKeyFm = lineStorage.firstOrNull()
            
            if (headKeyFm != null) {
                // prevLine starts at the first line, so on the first pass the gap is that line's
                // own height, negated.
                var prevLine: FloatPoint = headKeyFm
                // Each BaseShape is a row group holding lines plus a list of vertical intervals,
                // which are trimmed as lines arrive.
                var gridRow = BaseShape()
                gridRows.add(gridRow)
                
                for (current in lineStorage) {
                    val emptyZones = gridRow.intervals
                    var index = 0
                    
                    // Cut the vertical span of the current line out of the free zones
                    for (zone in ArrayList(emptyZones)) {
                        // For each interval this line overlaps vertically, the interval is split,
                        // trimmed or removed. The copy is iterated while index tracks the same
                        // interval in the live list, shifted by inserts and removals.
                        val currentSP = current.bounds
                        
                        if (currentSP.bottom > zone.start && currentSP.top < zone.end) {
                            var intersecting = false
                            
                            // A line strictly inside the interval splits it in two. Example: an
                            // interval 0.10 to 0.30 and a line from 0.15 to 0.18 leave 0.10 to
                            // 0.15 and 0.18 to 0.30.
                            if (currentSP.top > zone.start && currentSP.bottom < zone.end) {
                                emptyZones.removeAt(index)
                                
                                val newZone1 = BaseShape.Interval(zone.start, currentSP.top)
                                val newZone2 = BaseShape.Interval(currentSP.bottom, zone.end)
                                
                                emptyZones.add(index, newZone1)
                                index++
                                emptyZones.add(index, newZone2)
                                intersecting = true
                            } else {
                                // A line over one edge trims the interval. Example: an interval
                                // 0.10 to 0.30 and a line from 0.05 to 0.12 leave 0.12 to 0.30.
                                if (currentSP.bottom > zone.start && currentSP.bottom < zone.end) {
                                    zone.start = currentSP.bottom
                                    intersecting = true
                                }
                                if (currentSP.top < zone.end && currentSP.top > zone.start) {
                                    zone.end = currentSP.top
                                    intersecting = true
                                }
                            }
                            
                            // No split or trim means the line covers the whole interval, edges
                            // included. The interval is removed, and index is held in place for
                            // the next one.
                            if (!intersecting) {
                                emptyZones.removeAt(index)
                                index--
                            }
                        }
                        
                        index++
                    }
                    
                    // A new row group starts when any of three tests holds. lineHeight is in the
                    // same page-width units as the bounds.
                    var isAboveShape = false
                    val prevBottom = prevLine.bounds.bottom
                    val currentTop = current.bounds.top
                    val lineGap = currentTop - prevBottom
                    
                    // The line jumps upward by more than five mean line heights. Example: with
                    // lineHeight 0.02, a previous bottom of 0.80 and a current top of 0.60 give a
                    // gap of -0.20, past the limit of 0.10.
                    if (lineGap < 0.0f && Math.abs(lineGap) > 5 * lineHeight) {
                        isAboveShape = true
                    }
                    // The line lies below the previous one by more than twice the current row's
                    // height.
                    if (lineGap > gridRow.bounds.height() * 2) {
                        isAboveShape = true
                    }
                    
                    // A row of two or more lines, taller than five mean line heights, receives a
                    // line whose horizontal centre falls outside the row's left and right edges.
                    if (gridRow.lines.size >= 2 && 
                        gridRow.bounds.height() > 5 * lineHeight &&
                        !(current.bounds.centerX() >= gridRow.bounds.left && 
                          current.bounds.centerX() <= gridRow.bounds.right)) {
                        isAboveShape = true
                    }
                    
                    if (isAboveShape) {
                        // The closed row gets a one-unit interval starting at its last line's
                        // bottom. If LineGrouper.hasContent then rejects the row, it is removed;
                        // it is the last entry in the list.
                        gridRow.intervals.add(BaseShape.Interval(prevBottom, prevBottom + 1))
                        if (!LineGrouper.hasContent(gridRow)) {
                            gridRows.let { rows ->
                                val lastIndex = rows.size - 1
                                if (lastIndex >= 0) {
                                    rows.removeAt(lastIndex)
                                }
                            }
                        }
                        gridRow = BaseShape()
                        gridRows.add(gridRow)
                    } else {
                        // Within the same row, a positive gap between lines is recorded as an
                        // interval.
                        if (lineGap > 0.0f) {
                            gridRow.intervals.add(BaseShape.Interval(prevBottom, currentTop))
                        }
                    }
                    
                    // The line joins whichever row is current, so the first line of a new row is
                    // the one that triggered the break.
                    gridRow.addLine(current)
                    prevLine = current
                }
                
                val prevBottom = prevLine.bounds.bottom
                // The last row is closed the same way as a row ended by a break.
                gridRow.intervals.add(BaseShape.Interval(prevBottom, prevBottom + 1))
                
                if (!LineGrouper.hasContent(gridRow)) {
                    gridRows.let { rows ->
                        val lastIndex = rows.size - 1
                        if (lastIndex >= 0) {
                            rows.removeAt(lastIndex)
                        }
                    }
                }
                
                // Sorting comes before the split pass, which checks each row only against rows
                // after it in this order.
                gridRows.sortWith(SortOrderComparator(3))
                
                var rowIndex = 0
                
                // Drop empty rows and split rows that overlap a following row
                for (row in ArrayList(gridRows)) {
                    // An empty row is removed. rowIndex is not advanced, since the next row moves
                    // into its slot.
                    if (row.lines.size == 0) {
                        gridRows.removeAt(rowIndex)
                        continue
                    }
                    var j = rowIndex + 1
                    while (j < gridRows.size) {
                        val nearGridRow = gridRows[j]
                        val nearBounds = nearGridRow.bounds
                        // Only the first later row whose bounds intersect is examined. If this row
                        // reaches below that row's top, its lines are divided: those ending above
                        // the other row's top go first, the rest second. Example: line bottoms
                        // 0.10, 0.20 and 0.30 against a top of 0.25 give parts of two lines and
                        // one line.
                        if (row.bounds.intersects(nearBounds.left, nearBounds.top, nearBounds.right, nearBounds.bottom)) {
                            val largestBottom = row.bounds.bottom
                            val smallestTop = nearGridRow.bounds.top
                            
                            if (largestBottom > smallestTop) {
                                val partition1 = BaseShape()
                                val partition2 = BaseShape()
                                
                                for (currentLine in row.lines) {
                                    if (currentLine.bounds.bottom < smallestTop) {
                                        partition1.addLine(currentLine)
                                    } else {
                                        partition2.addLine(currentLine)
                                    }
                                }
                                
                                // The row is replaced in place by its non-empty parts. rowIndex
                                // moves to the last inserted part, so the increment below lands on
                                // the next original row.
                                gridRows.removeAt(rowIndex)
                                rowIndex--
                                
                                if (partition1.lines.size > 0) {
                                    rowIndex++
                                    gridRows.add(rowIndex, partition1)
                                }
                                if (partition2.lines.size > 0) {
                                    rowIndex++
                                    gridRows.add(rowIndex, partition2)
                                }
                            }
                            break
                        }
                        j++
                    }
                    rowIndex++
                }
            }
        }
        
        // One TextBlock is made per surviving row, in the sorted order.
        this.blockGrouper.layout.blocks.clear()
        for (value in gridRows) {
            val newRow = TextBlock()
            newRow.addLines(value.lines)
            this.blockGrouper.layout.blocks.add(newRow)
        }
        
        val allPdObjects = ArrayList<ObjectRegion>()
        ArrayMap<Any, Any>()
        // Union of the kept objects' scaled bounds, filled from x after the loop.
        var objUnionBounds = RectF()
        val objShapes = ArrayList<FloatPoint>()
        
        allPdObjects.clear()
        val pdWidthX = devicePageSize.width
        val pdHeightX = devicePageSize.height
        
        val pageV = if (!FileHelper.isCancelled) pdfiumFileItem.getPage(pageIndex) else null
        var objCount = pageV?.let {
            synchronized(PdfDocumentHolder.lock) { it.objectCount }
        } ?: 0
        
        // The object count is lowered by one to the last index, and the loop reads up to it. An
        // empty page gives -1, and the loop does not run.
        objCount--
        var x: RectF? = null
        
        // Objects are read by index from 0 to the last index. A negative position, including the
        // -1 used when the page is unavailable, skips the object.
        var j = 0
        while (j <= objCount) {
            if (FileHelper.isCancelled) break
            
            val docView = if (!FileHelper.isCancelled) pdfiumFileItem.getPage(pageIndex) else null
            val objectPosition = docView?.let {
                synchronized(PdfDocumentHolder.lock) { it.getObjectPosition(j) }
            }
            val handler = objectPosition ?: -1L
            
            if (handler >= 0) {
                val pageVi = if (!FileHelper.isCancelled) pdfiumFileItem.getPage(pageIndex) else null
                val pdObj: PDFObjectItem? = pageVi?.let {
                    synchronized(PdfDocumentHolder.lock) {
                        it.getObjectForBound(handler, pdWidthX.toInt(), pdHeightX.toInt())
                    }
                }
                
                if (pdObj != null) {
                    // Types that match no DocKeyRunnable value give null. Only images, and paths
                    // with a positive pathCount, are kept; every other type, text objects
                    // included, is ignored.
                    val objType = DocKeyRunnable.values().find { it.value == pdObj.type }
                    var calcBounds = false
                    
                    if (objType == DocKeyRunnable.PATH) {
                        if (pdObj.pathCount > 0) {
                            calcBounds = true
                        }
                    }
                    if (objType == DocKeyRunnable.IMAGE) {
                        calcBounds = true
                    }
                    
                    if (calcBounds) {
                        val objectRegion = ObjectRegion()
                        // Scaled by the page width on both axes, as word bounds are, so objects
                        // and text share one coordinate space.
                        val newLeft = pdObj.bound_x / pdWidthX
                        val newTop = pdObj.bound_y / pdWidthX
                        val widthCalc = pdObj.bound_width / pdWidthX
                        val heightCalc = pdObj.bound_height / pdWidthX
                        
                        val objBounds = RectF(newLeft, newTop, widthCalc + newLeft, heightCalc + newTop)
                        objectRegion.bounds = objBounds
                        objectRegion.type = pdObj.type
                        // index is the object's position in the page's object order.
                        objectRegion.index = j
                        
                        val shapeSPBounds = RectF(
                            pdObj.bound_x,
                            pdObj.bound_y,
                            pdObj.bound_width + pdObj.bound_x,
                            pdObj.bound_height + pdObj.bound_y
                        )
                        objectRegion.origBounds = shapeSPBounds
                        allPdObjects.add(objectRegion)
                        
                        // x grows to cover every kept object and stays null when none is kept.
                        x = if (x == null) {
                            RectF(objectRegion.bounds)
                        } else {
                            val newUnionBounds = objectRegion.bounds
                            val tempBounds = RectF(x)
                            tempBounds.union(newUnionBounds.left, newUnionBounds.top)
                            tempBounds.union(newUnionBounds.right, newUnionBounds.bottom)
                            tempBounds
                        }
                    }
                }
            }
            j++
        }
        
        x?.let {
            objUnionBounds = RectF(it)
        }
        objShapes.clear()
        
        // Group nearby objects; each object joins the first group it touches
        for (aShape in allPdObjects) {
            // Objects for which isEmptyObject returns true take no part. Each object is widened by
            // 20 percent of its size on every side and compared with each group's bounds widened
            // by 10 percent. It joins the first group it touches or starts a new one; groups are
            // not merged with each other afterwards. Example: an object 0.10 wide becomes 0.14
            // wide.
            if (aShape.isEmptyObject()) continue
            val bloatedShape = RectF(aShape.bounds)
            bloatedShape.inset(-aShape.bounds.width() * 0.2f, -aShape.bounds.height() * 0.2f)
            var addToCurrent = false
            
            for (aRect in objShapes) {
                val bloatedAnchor = RectF(aRect.bounds)
                bloatedAnchor.inset(-bloatedAnchor.width() * 0.1f, -bloatedAnchor.height() * 0.1f)
                
                if (bloatedShape.intersects(
                        bloatedAnchor.left, bloatedAnchor.top,
                        bloatedAnchor.right, bloatedAnchor.bottom
                    )) {
                    aRect.add(aShape)
                    addToCurrent = true
                    break
                }
            }
            
            if (!addToCurrent) {
                val newAnchorPt = FloatPoint()
                newAnchorPt.add(aShape)
                objShapes.add(newAnchorPt)
            }
        }
        
        // Each group is attached to one block: the first block its bounds intersect, or else the
        // block at the smallest weighted distance. With no blocks, the group is dropped.
        for (anchor in objShapes) {
            var aRect: TextBlock? = null
            var minimumDistance = 99999.0f
            
            for (b in this.blockGrouper.layout.blocks) {
                if (b.bounds.intersects(
                        anchor.bounds.left, anchor.bounds.top,
                        anchor.bounds.right, anchor.bounds.bottom
                    )) {
                    aRect = b
                    break
                } else {
                    // distY and distX are the gaps between the boxes on each axis, and are zero
                    // where the boxes overlap on that axis.
                    val distY = when {
                        anchor.bounds.bottom < b.bounds.top -> b.bounds.top - anchor.bounds.bottom
                        b.bounds.bottom < anchor.bounds.top -> anchor.bounds.top - b.bounds.bottom
                        else -> 0.0f
                    }
                    
                    val distX = when {
                        anchor.bounds.right < b.bounds.left -> b.bounds.left - anchor.bounds.right
                        b.bounds.right < anchor.bounds.left -> anchor.bounds.left - b.bounds.right
                        else -> 0.0f
                    }
                    
                    var delta = SizeF(distX, distY)
                    // Vertical gaps count half. Example: distX 0.03 and distY 0.08 give the square
                    // root of 0.0009 plus 0.0016, which is 0.05.
                    delta = SizeF(delta.width, delta.height * 0.5f)
                    val distance = Math.sqrt(
                        (delta.height * delta.height + delta.width * delta.width).toDouble()
                    ).toFloat()
                    
                    if (distance < minimumDistance) {
                        aRect = b
                        minimumDistance = distance
                    }
                }
            }
            
            // The group becomes a BlockFigure with the group's bounds and is added to the chosen
            // block.
            aRect?.let { rect ->
                val blk = BlockFigure()
                blk.addLine(anchor)
                blk.bounds = anchor.bounds
                rect.addFigure(blk)
            }
        }
        
        // state.bounds is only set when words were found. Object bounds are added only when
        // objects were found.
        val unionShapesBounds = RectF(this.state.bounds)
        // Words and objects are combined into one page box.
        if (x != null) {
            unionShapesBounds.union(objUnionBounds.left, objUnionBounds.top)
            unionShapesBounds.union(objUnionBounds.right, objUnionBounds.bottom)
        }
        
        // this.layout now refers to the grouper's layout object, so the block clear at the start
        // of the next build empties it as well.
        this.layout = this.blockGrouper.layout
        this.layout.bounds = unionShapesBounds
        
        // Node coordinates are nested. The page node keeps page-width units, and each child stores
        // its box relative to the absolute top-left of its parent, with unionBounds starting at
        // zero and sized to the box.
        val pageNode = PageNode(0).apply {
            bounds = RectF(this@PdfPageLayoutExtractor.layout.bounds)
            unionBounds = RectF(this@PdfPageLayoutExtractor.layout.bounds)
        }
        val pageNodeLeftTop = PointF(pageNode.bounds.left, pageNode.bounds.top)
        
        val topRenderNode = RootRenderNode(
            pageNode
        ).apply {
            localBounds = RectF(pageNode.bounds)
            unionBounds = RectF(pageNode.unionBounds)
        }
        
        for (cBlock in this.layout.blocks) {
            val aColumn = ColumnNode(pageNode)
            aColumn.bounds = RectF(cBlock.bounds)
            // Example: a page left of 0.05 and a block left of 0.12 give a column left of 0.07.
            aColumn.bounds.offset(-pageNodeLeftTop.x, -pageNodeLeftTop.y)
            aColumn.unionBounds = RectF(
                0.0f, 0.0f,
                cBlock.bounds.width(), cBlock.bounds.height()
            )
            
            // Each layout node is paired with a render node: the column with a SelectionBounds, a
            // paragraph with a ConfigWrapperF and a figure with a ConfigWrapperC.
            var renderColumn = SelectionBounds(aColumn)
            renderColumn.localBounds = RectF(aColumn.bounds)
            renderColumn.unionBounds = aColumn.unionBounds
            
            for (cUpperlevelLine in cBlock.items) {
                // The column's absolute top-left, which equals the block's own top-left, is used
                // to place paragraphs and figures.
                val aColumnLeftTop = PointF(
                    aColumn.bounds.left + pageNodeLeftTop.x,
                    aColumn.bounds.top + pageNodeLeftTop.y
                )
                
                // CategoryLevel items become paragraphs and BlockFigure items become figures;
                // other item types are skipped. Both node kinds hold their column through a
                // WeakReference.
                if (cUpperlevelLine is CategoryLevel) {
                    val aParagraph = ParagraphNode(WeakReference(aColumn)).apply {
                        bounds = RectF(cUpperlevelLine.bounds)
                        bounds.offset(-aColumnLeftTop.x, -aColumnLeftTop.y)
                        unionBounds = RectF(
                            0.0f, 0.0f,
                            cUpperlevelLine.bounds.width(), cUpperlevelLine.bounds.height()
                        )
                    }
                    
                    for (cLine in cUpperlevelLine.lines) {
                        for (cFontEntry in cLine.items) {
                            if (cFontEntry is FontEntry) {
                                val word = cFontEntry
                                val origSW = cFontEntry.bounds.width()
                                val origSH = cFontEntry.bounds.height()
                                val enSW = cFontEntry.bounds.width()
                            }
                        }
                    }
                    
                    // Words are gathered into styled spans that may run across the paragraph's
                    // lines. A span carries on until a non-space word's style differs from it.
                    var aSpanString = TextSpan()
                    
                    for (cLine in cUpperlevelLine.lines) {
                        var isThisLineLinked = false
                        
                        for (cFontEntryX in cLine.items) {
                            if (cFontEntryX !is FontEntry) continue
                            val cFontEntry = cFontEntryX
                            
                            // Spaces are added as a single blank word without a style check, so
                            // they stay in the current span.
                            if (cFontEntry.space) {
                                aSpanString.words.add(" ")
                            } else {
                                var isStyleChanged = false
                                val currentSelectionFlag = SelectionFlags().apply {
                                    primaryText = cFontEntry.baseFontName
                                    secondaryText = cFontEntry.fontFaceName
                                    primaryFlag = cFontEntry.bold
                                    secondaryFlag = cFontEntry.italic
                                    value = cFontEntry.fillColor
                                }
                                
                                aSpanString.style?.let {
                                    val aStyle = currentSelectionFlag
                                    // A style change is any difference in either font name, bold,
                                    // italic or fill colour. Example: a bold word after a regular
                                    // one closes the current span and opens a new one.
                                    if (aStyle.secondaryText != it.secondaryText ||
                                        aStyle.value != it.value ||
                                        aStyle.primaryFlag != it.primaryFlag ||
                                        aStyle.secondaryFlag != it.secondaryFlag ||
                                        aStyle.primaryText != it.primaryText) {
                                        isStyleChanged = true
                                    }
                                }
                                
                                if (isStyleChanged) {
                                    aParagraph.addSpan(aSpanString)
                                    aSpanString = TextSpan()
                                }
                                
                                // A new span takes the style of its first non-space word.
                                if (aSpanString.style == null) {
                                    aSpanString.style = currentSelectionFlag
                                }
                                
                                val wordString = cFontEntry.text.toCharArray()
                                aSpanString.words.add(String(wordString))
                            }
                            
                            // A word linked to the next line records, in breaks, the index of the
                            // word last added to the span.
                            if (cFontEntry.linked) {
                                aSpanString.breaks.add(aSpanString.words.size - 1)
                                isThisLineLinked = true
                            }
                        }
                        
                        if (!isThisLineLinked) {
                            val lastWord = aSpanString.words.lastOrNull()
                            lastWord?.replace("\u0000", "")?.firstOrNull()?.let {
                                if (it != '\u0002') {
                                    aSpanString.words.add(" ")
                                }
                            }
                        }
                    }
                    
                    // The final span is kept only when it has a style, so a span holding only
                    // spaces is dropped.
                    if (aSpanString.style != null) {
                        aParagraph.addSpan(aSpanString)
                    }
                    
                    val leftrenderNode = ConfigWrapperF(aParagraph).apply {
                        localBounds = RectF(aParagraph.bounds)
                        unionBounds = RectF(aParagraph.unionBounds)
                    }
                    val aParagraphLeftTop = PointF(
                        aColumnLeftTop.x + aParagraph.bounds.left,
                        aColumnLeftTop.y + aParagraph.bounds.top
                    )
                    
                    // Render nodes are built for each line, with spaces as DefaultWrapper nodes
                    // and words as TextRenderNode nodes, each placed relative to the line's
                    // absolute top-left.
                    for (cLine in cUpperlevelLine.lines) {
                        val lineRenderNode = EmptyRenderNode().apply {
                            localBounds = RectF(cLine.bounds)
                            localBounds.offset(-aParagraphLeftTop.x, -aParagraphLeftTop.y)
                            unionBounds = RectF(
                                0.0f, 0.0f, cLine.bounds.width(), cLine.bounds.height()
                            )
                        }
                        
                        val aLineLeftTop = PointF(
                            aParagraphLeftTop.x + lineRenderNode.localBounds.left,
                            aParagraphLeftTop.y + lineRenderNode.localBounds.top
                        )
                        var lastWord: FontEntry? = null
                        
                        for (cFontEntryy in cLine.items) {
                            if (cFontEntryy !is FontEntry) continue
                            val cFontEntry = cFontEntryy
                            
                            var isLinked = false
                            
                            if (cFontEntry.space) {
                                val aBlankNode = DefaultWrapper().apply {
                                    localBounds = RectF(cFontEntry.bounds)
                                    localBounds.offset(-aLineLeftTop.x, -aLineLeftTop.y)
                                    unionBounds = RectF(
                                        0.0f, 0.0f,
                                        cFontEntry.bounds.width(), cFontEntry.bounds.height()
                                    )
                                }
                                lineRenderNode.addChild(aBlankNode)
                            } else {
                                val charArrayText = cFontEntry.text.replace("\u0000", "")
                                
                                val aWordNode =
                                    TextRenderNode(
                                        charArrayText, cFontEntry.offset
                                    ).apply {
                                        localBounds = RectF(cFontEntry.bounds)
                                        localBounds.offset(-aLineLeftTop.x, -aLineLeftTop.y)
                                        unionBounds = RectF(
                                            0.0f, 0.0f,
                                            cFontEntry.bounds.width(), cFontEntry.bounds.height()
                                        )
                                        val lineText = charArrayText.firstOrNull()
                                        isLinked = lineText?.compareTo('\u0002') == 0
                                        collapsed = cFontEntry.linked || isLinked
                                    }
                                lineRenderNode.addChild(aWordNode)
                            }
                            // lastWord is the last FontEntry of the line, spaces included.
                            lastWord = cFontEntry
                        }
                        
                        // A line with no FontEntry gets no render node. Otherwise an end marker is
                        // added: a zero-width box at the last word's right edge, with that word's
                        // height.
                        if (lineRenderNode.children.size > 0) {
                            lastWord?.let {
                                val endWord = DefaultWrapper()
                                endWord.localBounds = RectF(
                                    it.bounds.right,
                                    it.bounds.top,
                                    it.bounds.right + 0.0f,
                                    it.bounds.top + it.bounds.height()
                                )
                                endWord.localBounds.offset(-aLineLeftTop.x, -aLineLeftTop.y)
                                endWord.unionBounds = RectF(
                                    0.0f, 0.0f,
                                    endWord.localBounds.width(),
                                    endWord.localBounds.height()
                                )
                                lineRenderNode.addChild(endWord)
                            }
                            leftrenderNode.addChild(lineRenderNode)
                        }
                    }
                    
                    // The paragraph is added to its column, and its render node to the column's
                    // render node, after all its lines are built.
                    aColumn.addChild(aParagraph)
                    renderColumn.addChild(leftrenderNode)
                } else {
                    if (cUpperlevelLine is BlockFigure) {
                        val figure = cUpperlevelLine
                        
                        // Hidden figures get no node. Each item of a visible figure becomes a
                        // FigureElementNode placed relative to the figure's absolute top-left.
                        if (!figure.hidden) {
                            val ycLink = FigureNode(WeakReference(aColumn)).apply {
                                bounds = RectF(figure.bounds)
                                bounds.offset(-aColumnLeftTop.x, -aColumnLeftTop.y)
                                unionBounds = RectF(
                                    0.0f, 0.0f,
                                    figure.bounds.width(), figure.bounds.height()
                                )
                            }
                            
                            val YlmLeftTop = PointF(
                                aColumnLeftTop.x + ycLink.bounds.left,
                                aColumnLeftTop.y + ycLink.bounds.top
                            )
                            
                            var lowestIndex: Int? = 999999
                            
                            for (aFont in figure.items) {
                                val YlFontLink = FigureElementNode(WeakReference(ycLink)).apply {
                                    bounds = RectF(aFont.bounds)
                                    bounds.offset(-YlmLeftTop.x, -YlmLeftTop.y)
                                    unionBounds = RectF(
                                        0.0f, 0.0f,
                                        aFont.bounds.width(), aFont.bounds.height()
                                    )
                                }
                                ycLink.addChild(YlFontLink)
                                
                                if (aFont.index < lowestIndex!!) {
                                    lowestIndex = Integer.valueOf(aFont.index)
                                }
                            }
                            
                            aColumn.addChild(ycLink)
                            
                            val ylmRenderNode = ConfigWrapperC(ycLink).apply {
                                localBounds = RectF(ycLink.bounds)
                                unionBounds = RectF(ycLink.unionBounds)
                            }
                            renderColumn.addChild(ylmRenderNode)
                        }
                    }
                }
            }
            
            // Columns are added in block order.
            pageNode.addChild(aColumn)
            topRenderNode.addChild(renderColumn)
        }
        
        // The result page carries the device size, pageNumber and both trees. layout on the root
        // render node is then called with the device width and a zero origin.
        result.page = EmailLoginCoroutine(
            devicePageSize.width, devicePageSize.height, pageNumber
        ).apply {
            this.pageNode = pageNode
            this.rootNode = topRenderNode
        }
        result.page!!.rootNode.layout(devicePageSize.width, PointF())
        
        return result
    }
}
