/*
 * Lays out the pages of a document for a scrolling viewer. It takes each page's original size and
 * the view size and works out a scaled size, a padding offset and an absolute position for every
 * page, plus the total scroll length, for one-page, two-page and four-page grids that scroll
 * horizontally or vertically. calculateViewSize records the original sizes and the largest pages,
 * then calls layoutPages. layoutPages fills scaledPageSizes, then pageOffsets from those sizes,
 * then calls computePagePositions (which reads both) and computeContentLength (which reads all
 * three), and finally marks the layout complete. The query methods turn a scroll offset and zoom
 * back into a page index, or give a page row's start, length and cross extent in zoomed units, all
 * from those three lists. Each layout pass creates a new FitCalculator; it derives the shared
 * scale factors from the largest pages and writes the scaled maximum sizes back into the outer
 * object.
 */
package se

import android.graphics.PointF
import android.util.Log
import layout.FitMode
import app.viewmode.PageLayoutMode
import com.belvirix.androidpdfium.util.Size
import layout.LayoutOptions
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * spacing is the gap between pages that sit side by side in one row, and it is also the gap
 * between the two rows inside a four-page group. rowGap is the gap added between successive rows
 * or groups along the scroll direction. Both are integers and are widened to Float wherever they
 * are added to sizes.
 */
class PdfLayoutInfo(val layoutOptions: LayoutOptions, val spacing: Int, val rowGap: Int) {

    /**
     * Set from originalPageSizes.size in calculateViewSize. Every layout loop and index check
     * below runs over 0 until pageCount, so it must match the size lists before any query is made.
     */
    var pageCount: Int = 0
    /**
     * Total scroll length at zoom 1, along the scroll axis, written by computeContentLength.
     * findPageIndex multiplies it by the zoom to detect that the view has reached the end.
     */
    var contentLength: Float = 0f
    /**
     * Starts as NONE and is set to COMPLETE as the last step of layoutPages, after sizes, offsets,
     * positions and content length have all been rebuilt.
     */
    var layoutState = LayoutState.NONE
    /**
     * Replaced at the start of every layoutPages call. FitCalculator's init reads it, so it has to
     * be current before a calculator is built.
     */
    var viewSize: Size = Size(0f, 0f)

    /**
     * Unscaled page sizes indexed by page number. All scale computations read from here, and
     * layoutPages treats each index below pageCount as valid.
     */
    var originalPageSizes: List<Size> = arrayListOf()

    /**
     * One entry per page after a layout pass, at zoom 1. It is cleared and rebuilt in page order,
     * so index i is always page i.
     */
    val scaledPageSizes: ArrayList<Size> = arrayListOf()
    /**
     * Top-left corner of each page in content coordinates at zoom 1. getScaledPagePosition
     * multiplies these by the zoom for callers.
     */
    val pagePositions = ArrayList<PointF>()
    /**
     * Per-page padding whose meaning depends on the mode. With fitPages it is the alignment slack
     * inside a row, the difference from the row's largest member. Without fitPages it is the space
     * left over against the view. Positions usually place a page after half or all of its offset,
     * and the searches treat position minus half the offset as the start of the page's slot.
     */
    val pageOffsets: ArrayList<Float> = arrayListOf()

    /**
     * The whole Size of the widest page seen, so its height belongs to that same page. It starts
     * at zero and calculateViewSize only replaces it with a strictly wider page.
     */
    var maxWidthPageSize: Size = Size(0f, 0f)
    /**
     * The whole Size of the tallest page seen. It is updated the same way as maxWidthPageSize, and
     * it is the reference page for the vertical scale.
     */
    var maxHeightPageSize: Size = Size(0f, 0f)

    /**
     * Tallest page after fitting, written by FitCalculator's init in every fit mode. getFitWidth
     * and getFitHeight dereference it with !!, which works here because it starts non-null.
     */
    var scaledMaxHeightPageSize: Size? = Size(0f, 0f)
    /**
     * Widest page after fitting, also written by FitCalculator's init. In fitPages mode it becomes
     * the fit extent for vertical scrolling.
     */
    var scaledMaxWidthPageSize: Size? = Size(0f, 0f)

    /**
     * Two states are enough for callers to tell whether at least one full layoutPages pass has
     * completed.
     */
    enum class LayoutState {
        NONE,
        COMPLETE
    }


    ///////////////////////////////////////////////////////////////////////////
    // Find Page
    ///////////////////////////////////////////////////////////////////////////
    fun findPageIndex(screenX: Float, screenY: Float, zoom: Float): Int {
        // screenX and screenY are the content translation, which is zero at the start and grows
        // more negative as the user scrolls. Only the component along the scroll axis matters
        // here, and it is compared with the view length on that same axis.
        val isHorizontal = layoutOptions.isHorizontal

        val offsetInScroll = if (isHorizontal) {
            screenX
        } else {
            screenY
        }

        val visibleLength = if (isHorizontal) {
            viewSize.width
        } else {
            viewSize.height
        }

        // A translation within one pixel of zero means the start, so page 0 is returned. A
        // translation past the point where the zoomed content end meets the view end gives the
        // first page of the last row. Example: contentLength 3000, zoom 1 and view length 1000
        // give a threshold of -1999, so an offset of -2000 returns getLastPageStart().
        if (offsetInScroll > -1f) return 0
        else if (offsetInScroll < -(contentLength * zoom) + visibleLength + 1) {
            return getLastPageStart()
        } else if (layoutOptions.isCentered()) {
            // Negating the translation and adding half the view length gives the content
            // coordinate, already zoomed, under the view's centre. Example: an offset of -500 with
            // a view length of 1000 gives 1000. In centered mode this coordinate is matched
            // against page ends by searchClosestCenterPage.
            val scrollOffsetCenter = -((offsetInScroll) - visibleLength / 2f)
            return when {
                layoutOptions.isCentered() || layoutOptions.hasCover() -> searchClosestCenterPage(
                    scrollOffsetCenter,
                    zoom
                )
                else -> searchPageIndex(scrollOffsetCenter, zoom)
            }
        } else {
            // The same centre coordinate is used for the other modes. searchPageIndex returns the
            // first page of the row whose slot begins at or before it.
            val scrollOffset = -((offsetInScroll) - visibleLength / 2f)
            return searchPageIndex(scrollOffset, zoom)
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Calculate View Size
    ///////////////////////////////////////////////////////////////////////////
    fun calculateViewSize(viewSize: Size, originalPageSizes: ArrayList<Size>): Boolean {
        Log.d("Calcu", "Calculate View Size")

        // Stores the caller's list itself rather than a copy, and the counts and maximum sizes are
        // derived from it immediately afterwards.
        this.originalPageSizes = originalPageSizes
        pageCount = originalPageSizes.size

        // The widest and tallest pages are tracked separately and may be different pages. Both
        // feed FitCalculator, which scales every page relative to them.
        for (i in 0 until pageCount) {
            val pageSize = originalPageSizes[i]
            if (pageSize.width > this.maxWidthPageSize.width) {
                this.maxWidthPageSize = pageSize
            }

            if (pageSize.height > this.maxHeightPageSize.height) {
                this.maxHeightPageSize = pageSize
            }
        }

        // Layout runs even when the view has a zero dimension. The Boolean result tells the caller
        // whether the view had both dimensions non-zero and therefore whether the layout is
        // meaningful.
        this.layoutPages(viewSize)
        return viewSize.width != 0f && viewSize.height != 0f
    }

    ///////////////////////////////////////////////////////////////////////////
    // Layout Page
    ///////////////////////////////////////////////////////////////////////////

    fun layoutPages(viewSize: Size) {
        // Must come before the FitCalculator below is constructed, because its init reads viewSize
        // to derive the scales.
        this.viewSize = viewSize
        when {
            // Without fitPages, every page or pair gets its own scale to fill the view. The else
            // branch computes a single scale for the whole document: the smallest scale any row
            // needs, applied to every page, so relative page sizes are kept.
            !layoutOptions.fitPages -> {
                scaledPageSizes.clear()
                // A new calculator per pass, so its init picks up the current viewSize and the
                // maximum page sizes. Building it also refreshes scaledMaxHeightPageSize and
                // scaledMaxWidthPageSize.
                val fitData = FitCalculator()
                when (layoutOptions.pageLayoutMode) {
                    // Each page is fitted on its own against the full view through
                    // getScaledPageSize, following the current fit mode.
                    PageLayoutMode.ONE_PAGE -> {
                        for (i in 0 until this.pageCount) {
                            scaledPageSizes.add(fitData.getScaledPageSize(i))
                        }
                    }

                    PageLayoutMode.TWO_PAGE -> {
                        when {
                            // In centered two-page mode, a one-page document keeps the full view.
                            // Otherwise every page is fitted into half the width minus spacing by
                            // the full height. Example: view 1000x800 and spacing 10 give maxWidth
                            // 490. A 600x800 page gets computeScale 490/600 ≈ 0.817 and becomes
                            // 490x653.
                            layoutOptions.isCentered() -> {

                                if (pageCount <= 1) {
                                    for (i in 0 until pageCount) {
                                        scaledPageSizes.add(fitData.getScaledPageSize(i))
                                    }

                                } else {
                                    val maxWidth = viewSize.width / 2f - spacing
                                    for (i in 0 until pageCount) {
                                        val scale = fitData.computeScale(
                                            originalPageSizes[i].width,
                                            originalPageSizes[i].height,
                                            maxWidth,
                                            viewSize.height
                                        )
                                        scaledPageSizes.add(
                                            Size(
                                                originalPageSizes[i].width * scale,
                                                originalPageSizes[i].height * scale
                                            )
                                        )
                                    }
                                }
                            }

                            // With a cover, page 0 is fitted alone against the full view. Pages
                            // from 1 on sit in pairs, each fitted into half the width minus
                            // spacing, except a final page that isEndOfRow reports as alone, which
                            // is fitted against the full view.
                            layoutOptions.hasCover() -> {
                                if (pageCount <= 1) {
                                    for (i in 0 until pageCount) {
                                        scaledPageSizes.add(fitData.getScaledPageSize(i))
                                    }
                                } else {
                                    val cover = fitData.getScaledPageSize(0)
                                    scaledPageSizes.add(cover)
                                    val maxWidth = viewSize.width / 2f - spacing
                                    for (i in 1 until pageCount) {
                                        // With a cover, isEndOfRow is true only for the last page
                                        // when its index is odd, meaning it has no partner.
                                        // Example: with 4 pages, page 3 follows the pair 1–2 and
                                        // is sized like a single page.
                                        if (isEndOfRow(i)) {
                                            scaledPageSizes.add(fitData.getScaledPageSize(i))
                                        } else {
                                            val scale = fitData.computeScale(
                                                originalPageSizes[i].width,
                                                originalPageSizes[i].height,
                                                maxWidth,
                                                viewSize.height
                                            )
                                            scaledPageSizes.add(
                                                Size(
                                                    originalPageSizes[i].width * scale,
                                                    originalPageSizes[i].height * scale
                                                )
                                            )
                                        }
                                    }
                                }

                            }

                            else -> {
                                // Without centering or a cover, pages pair as (0,1), (2,3) and so
                                // on. Both pages of a pair share one getPairScale so they fit side
                                // by side together. An odd final page is fitted alone.
                                for (i in 0 until pageCount step 2) {
                                    if (isEndOfRow(i)) {
                                        scaledPageSizes.add(fitData.getScaledPageSize(i))
                                    } else {
                                        val scale: Float
                                        // The pair's combined width is bounded by the view width
                                        // minus spacing, and its taller height by the view height.
                                        // Example: two 600x800 pages in a 1000x800 view with
                                        // spacing 10 give 990/1200 = 0.825, so each becomes
                                        // 495x660.
                                        scale = fitData.getPairScale(
                                            viewSize.width,
                                            viewSize.height,
                                            i
                                        )
                                        val scaledSize1 = Size(
                                            originalPageSizes[i].width * scale,
                                            originalPageSizes[i].height * scale
                                        )
                                        val scaledSize2 = Size(
                                            originalPageSizes[i + 1].width * scale,
                                            originalPageSizes[i + 1].height * scale
                                        )
                                        scaledPageSizes.add(scaledSize1)
                                        scaledPageSizes.add(scaledSize2)
                                    }
                                }
                            }
                        }
                    }

                    // Four-page mode works in groups of two rows of two. With a cover, page 0 is
                    // fitted alone first and the groups start at index 1.
                    PageLayoutMode.FOUR_PAGE -> {
                        var step = 0

                        if (layoutOptions.hasCover()) {
                            scaledPageSizes.add(fitData.getScaledPageSize(0))
                            step = 1
                        }
                        for (i in step until pageCount step 4) {
                            // isLastGroupStart is true when fewer than four pages remain from i,
                            // and then getGridPosition(pageCount) equals that remainder, 1 to 3.
                            // Example: 7 pages without a cover have groups at 0 and 4. At i = 4
                            // the remainder is 7 % 4 = 3, so the three-page branch runs.
                            if (isLastGroupStart(i)) {
                                when (getGridPosition(pageCount)) {
                                    1 -> {
                                        scaledPageSizes.add(fitData.getScaledPageSize(i))
                                    }
                                    2 -> {
                                        val pairScale =
                                            fitData.getPairScale(viewSize.width, viewSize.height, i)
                                        scaledPageSizes.add(
                                            Size(
                                                originalPageSizes[i].width * pairScale,
                                                originalPageSizes[i].height * pairScale
                                            )
                                        )
                                        scaledPageSizes.add(
                                            Size(
                                                originalPageSizes[i + 1].width * pairScale,
                                                originalPageSizes[i + 1].height * pairScale
                                            )
                                        )
                                    }
                                    else -> {
                                        // Three remaining pages are laid out as two on top and one
                                        // below. getTwoPageScale fits that block into the view
                                        // minus spacing, and all three pages share the result.
                                        val twoPageScale = fitData.getTwoPageScale(
                                            viewSize.width,
                                            viewSize.height,
                                            i
                                        )
                                        for (j in (i) until (i + 3)) {
                                            scaledPageSizes.add(
                                                Size(
                                                    originalPageSizes[j].width * twoPageScale,
                                                    originalPageSizes[j].height * twoPageScale
                                                )
                                            )
                                        }
                                    }
                                }
                            } else {
                                // A full group is fitted as a 2x2 block by getFourPageScale, and
                                // the four pages share the scale, so rows and columns line up.
                                val fourPageScale =
                                    fitData.getFourPageScale(viewSize.width, viewSize.height, i)
                                for (j in (i) until (i + 4)) {
                                    scaledPageSizes.add(
                                        Size(
                                            originalPageSizes[j].width * fourPageScale,
                                            originalPageSizes[j].height * fourPageScale
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }

            else -> {
                // Whole-document fit: the loops below collect the scale each row or group would
                // need on its own, keep the smallest, and then apply it to every page.
                this.scaledPageSizes.clear()
                val fitData = FitCalculator()
                when (layoutOptions.pageLayoutMode) {
                    PageLayoutMode.ONE_PAGE -> {
                        for (i in 0 until this.pageCount) {
                            scaledPageSizes.add(fitData.getScaledPageSize(i))
                        }
                    }

                    PageLayoutMode.TWO_PAGE -> {

                        // A large starting value makes the first real scale replace it, because
                        // only smaller scales are kept.
                        var upperFitScale = 99999f
                        // With more than one page, single pages such as the cover or an unpaired
                        // last page are bounded by half the view width, so they match the width of
                        // a page inside a pair.
                        val maxPageWidth =
                            if (pageCount <= 1) viewSize.width else viewSize.width / 2f
                        // The cover's own scale seeds the minimum, so the cover never ends up
                        // larger than its half-width slot allows.
                        if (layoutOptions.hasCover() && pageCount >= 1) {
                            upperFitScale = fitData.computeScale(
                                originalPageSizes[0].width,
                                originalPageSizes[0].height,
                                maxPageWidth,
                                viewSize.height
                            )
                        }

                        // With a cover the pairs start at index 1, after the cover fitted above;
                        // only the minimum scale is kept.
                        for (i in (if (layoutOptions.hasCover()) 1 else 0) until pageCount step 2) {
                            // A page that isEndOfRow reports as alone is scaled into the
                            // half-width slot, and pairs use getPairScale over the full view width
                            // minus spacing.
                            val scale =
                                when {
                                    isEndOfRow(i) ->
                                        fitData.computeScale(
                                            originalPageSizes[i].width,
                                            originalPageSizes[i].height,
                                            maxPageWidth,
                                            viewSize.height
                                        )
                                    else ->
                                        fitData.getPairScale(viewSize.width, viewSize.height, i)
                                }
                            // Example: rows that need 0.8, 0.7 and 0.75 leave 0.7, which is then
                            // applied to every page, so all rows fit the view at once.
                            if (scale < upperFitScale) {
                                upperFitScale = scale
                            }
                        }

                        // Every page, cover included, is scaled by the same factor, which keeps
                        // their original proportions to one another.
                        for (i in 0 until pageCount) {
                            val scaledSize =
                                Size(
                                    originalPageSizes[i].width * upperFitScale,
                                    originalPageSizes[i].height * upperFitScale
                                )
                            scaledPageSizes.add(scaledSize)
                        }
                    }

                    // Same minimum-scale approach as in the two-page case, but with groups of
                    // four. A partial last group is scored by its actual shape: a single page, a
                    // pair, or a 2+1 block.
                    PageLayoutMode.FOUR_PAGE -> {
                        var upperFitScale = 99999f
                        val maxPageWidth =
                            if (pageCount <= 1) viewSize.width else viewSize.width / 2f
                        var step = 0

                        // With a cover, its half-width scale seeds the minimum and the groups
                        // start at page 1. This path reads originalPageSizes[0] directly.
                        if (layoutOptions.hasCover()) {
                            upperFitScale = fitData.computeScale(
                                originalPageSizes[0].width,
                                originalPageSizes[0].height,
                                maxPageWidth,
                                viewSize.height
                            )
                            step = 1
                        }

                        // Example: a cover with 9 pages visits i = 1 and i = 5. Both are full
                        // groups, since 5 + 4 > 9 is false, so both use getFourPageScale.
                        for (i in step until pageCount step 4) {
                            val scale =
                                when {
                                    isLastGroupStart(i) -> {
                                        when (getGridPosition(pageCount)) {
                                            1 ->
                                                fitData.computeScale(
                                                    originalPageSizes[i].width,
                                                    originalPageSizes[i].height,
                                                    maxPageWidth,
                                                    viewSize.height
                                                )
                                            2 ->
                                                fitData.getPairScale(
                                                    viewSize.width,
                                                    viewSize.height,
                                                    i
                                                )
                                            else ->
                                                fitData.getTwoPageScale(
                                                    viewSize.width,
                                                    viewSize.height,
                                                    i
                                                )
                                        }
                                    }
                                    else -> {
                                        fitData.getFourPageScale(viewSize.width, viewSize.height, i)
                                    }
                                }
                            if (scale < upperFitScale) {
                                upperFitScale = scale
                            }
                        }

                        // Applies the final shared scale to all pages, exactly as in the two-page
                        // branch.
                        for (i in 0 until pageCount) {
                            val scaledSize =
                                Size(
                                    originalPageSizes[i].width * upperFitScale,
                                    originalPageSizes[i].height * upperFitScale
                                )
                            scaledPageSizes.add(scaledSize)
                        }
                    }
                }
            }
        }

        // Offsets are rebuilt only after all scaled sizes exist, because each offset is derived
        // from the scaled sizes of the page and its neighbours.
        pageOffsets.clear()
        when {
            // In fitPages mode the offsets only align pages inside a row or group. In the other
            // mode they measure empty view space around a page.
            layoutOptions.fitPages -> {
                when (layoutOptions.pageLayoutMode) {
                    // One-page fit mode needs no alignment, so every page gets zero.
                    PageLayoutMode.ONE_PAGE -> {
                        for (i in 0 until pageCount) {
                            pageOffsets.add(0f)
                        }
                    }
                    PageLayoutMode.TWO_PAGE -> {
                        when {
                            // Horizontal two-page fit mode uses zero offsets; vertical centring of
                            // each page is done later from the view height in
                            // computePagePositions.
                            layoutOptions.isHorizontal -> {
                                for (i in 0 until pageCount) {
                                    pageOffsets.add(0f)
                                }
                            }
                            // Vertical with a cover: the cover gets zero. In each pair the taller
                            // page gets zero and the shorter gets the height difference, so height
                            // plus offset equals the row height for both. Example: heights 800 and
                            // 700 give offsets 0 and 100. A final lone page gets a single zero.
                            layoutOptions.hasCover() -> {
                                pageOffsets.add(0f)
                                for (i in 1 until pageCount step 2) {
                                    val heightOffset: Float

                                    // Appending the first offset here and the second after the if
                                    // keeps exactly one entry per page in page order.
                                    if (!isEndOfRow(i)) {
                                        val currentSize = scaledPageSizes[i]
                                        val nextSize = scaledPageSizes[i + 1]
                                        if (currentSize.height > nextSize.height) {
                                            pageOffsets.add(0f)
                                            heightOffset = currentSize.height - nextSize.height
                                        } else {
                                            pageOffsets.add(nextSize.height - currentSize.height)
                                            heightOffset = 0f
                                        }
                                    } else {
                                        heightOffset = 0f
                                    }
                                    pageOffsets.add(heightOffset)
                                }
                            }
                            else -> {
                                // Same pairing rule without a cover, with pairs starting at page
                                // 0. An unpaired last page adds one zero, so the list length stays
                                // equal to pageCount.
                                for (i in 0 until pageCount step 2) {
                                    val heightOffset: Float

                                    if (!isEndOfRow(i)) {
                                        val currentSize = scaledPageSizes[i]
                                        val nextSize = scaledPageSizes[i + 1]
                                        if (currentSize.height > nextSize.height) {
                                            pageOffsets.add(0f)
                                            heightOffset = currentSize.height - nextSize.height
                                        } else {
                                            pageOffsets.add(nextSize.height - currentSize.height)
                                            heightOffset = 0f
                                        }
                                    } else {
                                        heightOffset = 0f
                                    }
                                    pageOffsets.add(heightOffset)
                                }
                            }
                        }


                    }
                    // Horizontal four-page fit: the narrower row of a full group gets its slack
                    // split into two halves on its two pages, and the wider row gets zeros.
                    // Example: rows of 400+10+450 = 860 and 500+10+500 = 1010 give 75 and 75 for
                    // the first row, and 0 and 0 for the second.
                    PageLayoutMode.FOUR_PAGE -> {
                        if (layoutOptions.isHorizontal) {
                            // Pages of a partial last group get zero offsets, one per remaining
                            // page, as counted by getGridPosition(pageCount).
                            var start = 0
                            if (layoutOptions.hasCover()) {
                                pageOffsets.add(0f)
                                start = 1
                            }
                            for (i in start until pageCount step 4) {
                                if (isLastGroupStart(i)) {

                                    val gridPos =
                                        getGridPosition(pageCount)
                                    for (x in 0 until gridPos) {
                                        pageOffsets.add(0f)
                                    }
                                } else {
                                    val rowWidth1 =
                                        scaledPageSizes[i].width + spacing + scaledPageSizes[i + 1].width
                                    val rowWidth2 =
                                        scaledPageSizes[i + 2].width + spacing + scaledPageSizes[i + 3].width
                                    val rowMaxWidth =
                                        if (rowWidth1 > rowWidth2) rowWidth1 else rowWidth2

                                    // The second half is computed as the remainder rather than as
                                    // another division by two, so the two offsets always add up to
                                    // the full slack of the row.
                                    val page1Offset = (rowMaxWidth - rowWidth1) / 2
                                    val page2Offset = rowMaxWidth - rowWidth1 - page1Offset

                                    val page3Offset = (rowMaxWidth - rowWidth2) / 2
                                    val page4Offset = rowMaxWidth - rowWidth2 - page3Offset

                                    pageOffsets.add(page1Offset)
                                    pageOffsets.add(page2Offset)
                                    pageOffsets.add(page3Offset)
                                    pageOffsets.add(page4Offset)
                                }
                            }
                        } else if (layoutOptions.hasCover()) {
                            pageOffsets.add(0f)
                            for (i in 1 until pageCount step 4) {
                                if (isLastGroupStart(i)) {
                                    val gridPos = getGridPosition(pageCount)
                                    for (x in 0 until gridPos) {
                                        pageOffsets.add(0f)
                                    }
                                } else {
                                    val rowHeight1 =
                                        if (scaledPageSizes[i].height > scaledPageSizes[i + 1].height) scaledPageSizes[i].height else scaledPageSizes[i + 1].height
                                    val rowHeight2 =
                                        if (scaledPageSizes[i + 2].height > scaledPageSizes[i + 3].height) scaledPageSizes[i + 2].height else scaledPageSizes[i + 3].height

                                    // Example: a row of heights 800 and 760 gives offsets 0 and
                                    // 40, so the second page starts 40 lower and ends level with
                                    // the first.
                                    val page1Offset = rowHeight1 - scaledPageSizes[i].height
                                    val page2Offset = rowHeight1 - scaledPageSizes[i + 1].height

                                    val page3Offset = rowHeight2 - scaledPageSizes[i + 2].height
                                    val page4Offset = rowHeight2 - scaledPageSizes[i + 3].height

                                    pageOffsets.add(page1Offset)
                                    pageOffsets.add(page2Offset)
                                    pageOffsets.add(page3Offset)
                                    pageOffsets.add(page4Offset)
                                }
                            }
                        } else {
                            // The same bottom-alignment rule without a cover, with groups starting
                            // at page 0. Partial groups get zeros.
                            for (i in 0 until pageCount step 4) {
                                if (isLastGroupStart(i)) {
                                    val gridPos = getGridPosition(pageCount)
                                    for (x in 0 until gridPos) {
                                        pageOffsets.add(0f)
                                    }
                                } else {
                                    val rowHeight1 =
                                        if (scaledPageSizes[i].height > scaledPageSizes[i + 1].height) scaledPageSizes[i].height else scaledPageSizes[i + 1].height
                                    val rowHeight2 =
                                        if (scaledPageSizes[i + 2].height > scaledPageSizes[i + 3].height) scaledPageSizes[i + 2].height else scaledPageSizes[i + 3].height

                                    val page1Offset = rowHeight1 - scaledPageSizes[i].height
                                    val page2Offset = rowHeight1 - scaledPageSizes[i + 1].height

                                    val page3Offset = rowHeight2 - scaledPageSizes[i + 2].height
                                    val page4Offset = rowHeight2 - scaledPageSizes[i + 3].height

                                    pageOffsets.add(page1Offset)
                                    pageOffsets.add(page2Offset)
                                    pageOffsets.add(page3Offset)
                                    pageOffsets.add(page4Offset)
                                }
                            }
                        }
                    }
                }
            }
            else -> {
                // Not-fit mode: offsets are the view space not covered by the page or row. They
                // are clamped at zero where content overflows, except in the vertical four-page
                // branch, which can go negative.
                pageOffsets.clear()
                when (layoutOptions.pageLayoutMode) {
                    // One page per row: the free space along the scroll axis. Example: a vertical
                    // view 1000 high and a page 800 high give 200, and computePagePositions puts
                    // 100 of it before the page.
                    PageLayoutMode.ONE_PAGE -> {
                        for (i in 0 until pageCount) {
                            val offset: Float
                            offset = if (layoutOptions.isHorizontal) {
                                // The inner max already clamps, so the outer max(0f, offset) when
                                // appending leaves the value unchanged.
                                max(0f, viewSize.width - scaledPageSizes[i].width)
                            } else {
                                max(0f, viewSize.height - scaledPageSizes[i].height)
                            }

                            pageOffsets.add(max(0f, offset))
                        }
                    }
                    PageLayoutMode.TWO_PAGE -> {
                        when {
                            layoutOptions.isHorizontal -> {
                                when {
                                    // Centered horizontal: the widths of all pages plus the
                                    // spacing between them are summed. If they fit the view, the
                                    // spare width is split evenly per page; otherwise each page
                                    // gets spacing. Example: two 400-wide pages with spacing 10 in
                                    // a 1000 view sum to 810, and each gets 95.
                                    layoutOptions.isCentered() -> {
                                        var rowWidthSum = 0f
                                        for (i in 0 until pageCount) {
                                            rowWidthSum += scaledPageSizes[i].width
                                            if (i != 0) {
                                                rowWidthSum += (spacing)
                                            }
                                        }

                                        // Uses the same fit test as computePagePositions, so both
                                        // agree on whether the pages form a single centred block.
                                        if (rowWidthSum <= viewSize.width) {

                                            val offset =
                                                (viewSize.width - (rowWidthSum)) / pageCount

                                            for (i in 0 until pageCount) {
                                                pageOffsets.add(max(0f, offset))
                                            }
                                        } else {
                                            for (i in 0 until pageCount) {
                                                pageOffsets.add((spacing).toFloat())
                                            }
                                        }
                                    }
                                    // Horizontal with a cover: the cover gets the full spare
                                    // width. Each pair gets half of the row's spare width on both
                                    // of its pages, so the row can be centred. Example: view 1000,
                                    // pages 450 and 450, spacing 10 give 45 each. A final lone
                                    // page gets its full spare width once.
                                    layoutOptions.hasCover() -> {
                                        var offset =
                                            viewSize.width - scaledPageSizes[0].width
                                        pageOffsets.add(max(0f, offset))

                                        for (i in 1 until pageCount step 2) {

                                            if (isEndOfRow(i)) {
                                                offset = viewSize.width - scaledPageSizes[i].width
                                            } else {
                                                // In the pair case the value is added once here for
                                                // page i and again after the if for page i+1. In the
                                                // lone-page case only the later add runs, so the
                                                // count stays at one entry per page.
                                                offset = (viewSize.width -
                                                        (scaledPageSizes[i].width + scaledPageSizes[i + 1].width + spacing)) / 2
                                                pageOffsets.add(max(0f, offset))
                                            }

                                            pageOffsets.add(max(0f, offset))
                                        }
                                    }
                                    else -> {
                                        // Same rule without a cover: pairs (0,1), (2,3) get equal
                                        // half-slack offsets, and an odd last page gets its full
                                        // spare width.
                                        for (i in 0 until pageCount step 2) {
                                            val offset: Float
                                            if (isEndOfRow(i)) {
                                                offset = max(0f, viewSize.width - scaledPageSizes[i].width)
                                            } else {
                                                offset = (viewSize.width -
                                                        (scaledPageSizes[i].width + scaledPageSizes[i + 1].width + spacing)) / 2
                                                pageOffsets.add(max(0f, offset))
                                            }
                                            pageOffsets.add(max(0f, offset))
                                        }
                                    }
                                }
                            }
                            else -> {
                                // Vertical two-page: each page gets its own spare view height,
                                // independent of its partner.
                                for (i in 0 until pageCount) {
                                    pageOffsets.add(
                                        max(
                                            0f,
                                            max(0f, (viewSize.height - scaledPageSizes[i].height))
                                        )
                                    )
                                }
                            }
                        }
                    }
                    // Horizontal four-page, not fit: each page gets space relative to the view
                    // width, based on whether it shares a row and with which neighbour.
                    PageLayoutMode.FOUR_PAGE -> {
                        when {
                            layoutOptions.isHorizontal -> {
                                when {
                                    // With a cover, the cover gets the full spare width. The
                                    // remaining pages are numbered from 1, so a final group of
                                    // three is recognised by (pageCount - 1) % 4 == 3.
                                    layoutOptions.hasCover() -> {
                                        pageOffsets.add(
                                            max(
                                                0f,
                                                viewSize.width - scaledPageSizes[0].width
                                            )
                                        )

                                        for (i in 1 until pageCount) {
                                            pageOffsets.add(
                                                when {
                                                    ((pageCount - 1) % 4 == 3) && i + 1 == pageCount -> {
                                                        // The last page of a three-page final group sits
                                                        // alone in the second row. Its value is half the
                                                        // view width (less spacing) minus its width, clamped
                                                        // at zero.
                                                        max(
                                                            0f,
                                                            (viewSize.width - spacing) / 2 - scaledPageSizes[i].width
                                                        )
                                                    }
                                                    // A last page that begins its own group gets the
                                                    // full spare width of the view.
                                                    isEndOfRow(i) -> {
                                                        max(
                                                            0f,
                                                            viewSize.width - scaledPageSizes[i].width
                                                        )
                                                    }
                                                    else -> {

                                                        // With a cover, rows start at odd indices, so an odd
                                                        // page pairs with the next page and an even page
                                                        // with the previous one. Example: page 1 pairs with
                                                        // 2, and page 2 with 1.
                                                        val neighbourIndex =
                                                            if ((i - 1) % 2 == 0) i + 1 else i - 1

                                                        max(
                                                            0f,
                                                            (viewSize.width -
                                                                    (scaledPageSizes[i].width + scaledPageSizes[neighbourIndex].width + spacing)) / 2
                                                        )
                                                    }
                                                }
                                            )
                                        }
                                    }
                                    else -> {
                                        for (i in 0 until pageCount) {
                                            pageOffsets.add(
                                                when {
                                                    ((pageCount) % 4 == 3) && i + 1 == pageCount -> {
                                                        // Without a cover a three-page final group is
                                                        // recognised by pageCount % 4 == 3, and its last
                                                        // page is treated the same way as in the cover
                                                        // branch.
                                                        max(
                                                            0f,
                                                            (viewSize.width - spacing) / 2 - scaledPageSizes[i].width
                                                        )
                                                    }
                                                    isEndOfRow(i) -> {
                                                        max(
                                                            0f,
                                                            viewSize.width - scaledPageSizes[i].width
                                                        )
                                                    }
                                                    else -> {
                                                        // Without a cover, rows start at even indices: page
                                                        // 4 pairs with 5, and page 5 with 4. Both get half
                                                        // of the spare width of their shared row.
                                                        val neighbourWidth =
                                                            if (i % 2 == 0) {
                                                                scaledPageSizes[i + 1]
                                                            } else {
                                                                scaledPageSizes[i - 1]
                                                            }.width

                                                        max(
                                                            0f,
                                                            (viewSize.width -
                                                                    (scaledPageSizes[i].width + neighbourWidth + spacing)) / 2
                                                        )
                                                    }
                                                }
                                            )
                                        }
                                    }
                                }
                            }

                            else -> {

                                // Vertical four-page, not fit: the cover gets its spare height.
                                // Each group's two rows are centred vertically as a block, and
                                // each offset is that page's top within the view-high slot. These
                                // values are not clamped and can be negative when the block is
                                // taller than the view.
                                var start = 0
                                if (layoutOptions.hasCover()) {
                                    pageOffsets.add(max(0f, viewSize.height - scaledPageSizes[0].height))
                                    start = 1
                                }
                                for (i in start until pageCount step 4) {

                                    if (isLastGroupStart(i)) {

                                        when (getGridPosition(pageCount)) {
                                            // A final group of one page or two pages: each page
                                            // gets its own spare height, as if it stood alone.
                                            1 -> {
                                                val offset =
                                                    viewSize.height - scaledPageSizes[i].height

                                                pageOffsets.add(offset)
                                            }
                                            2 -> {
                                                val offset =
                                                    viewSize.height - scaledPageSizes[i].height
                                                pageOffsets.add(offset)
                                                val offset2 =
                                                    viewSize.height - scaledPageSizes[i + 1].height
                                                pageOffsets.add(offset2)
                                            }
                                            // A final group of three: the top row is as tall as
                                            // its taller page, the bottom row is the third page.
                                            // The two rows plus spacing are centred, and top-row
                                            // pages get a bottom-aligned offset.
                                            3 -> {
                                                val maxVertical1 =
                                                    if (scaledPageSizes[i].height > scaledPageSizes[i + 1].height) {
                                                        scaledPageSizes[i].height
                                                    } else {
                                                        scaledPageSizes[i + 1].height
                                                    }

                                                val maxVertical2 = scaledPageSizes[i + 2].height

                                                // Example: view height 1000, spacing 10, top row
                                                // pages 400 and 380, bottom page 450. The block is
                                                // 860, so the top gap is 70, the top-row offsets are
                                                // 70 and 90, and the third page's offset is 70.
                                                val offset =
                                                    (viewSize.height - (maxVertical1 + spacing + maxVertical2)) / 2

                                                val pageOffset1 =
                                                    maxVertical1 + offset - scaledPageSizes[i].height
                                                val pageOffset2 =
                                                    maxVertical1 + offset - scaledPageSizes[i + 1].height
                                                val pageOffset3 =
                                                    offset + maxVertical2 - scaledPageSizes[i + 2].height

                                                pageOffsets.add(pageOffset1)
                                                pageOffsets.add(pageOffset2)
                                                pageOffsets.add(pageOffset3)
                                            }
                                        }
                                    } else {

                                        val maxVertical1 =
                                            if (scaledPageSizes[i].height > scaledPageSizes[i + 1].height) {
                                                scaledPageSizes[i].height
                                            } else {
                                                scaledPageSizes[i + 1].height
                                            }
                                        val maxVertical2 =
                                            if (scaledPageSizes[i + 2].height > scaledPageSizes[i + 3].height) {
                                                scaledPageSizes[i + 2].height
                                            } else {
                                                scaledPageSizes[i + 3].height
                                            }

                                        // For a full group, half of the vertical slack goes above
                                        // the block. Each page offset adds how far that page sits
                                        // below the top of its row, so pages within each row end
                                        // level at the bottom.
                                        val offset =
                                            (viewSize.height - (maxVertical1 + spacing + maxVertical2)) / 2

                                        val pageOffset1 =
                                            maxVertical1 + offset - scaledPageSizes[i].height
                                        val pageOffset2 =
                                            maxVertical1 + offset - scaledPageSizes[i + 1].height
                                        val pageOffset3 =
                                            offset + maxVertical2 - scaledPageSizes[i + 2].height
                                        val pageOffset4 =
                                            offset + maxVertical2 - scaledPageSizes[i + 3].height

                                        pageOffsets.add(pageOffset1)
                                        pageOffsets.add(pageOffset2)
                                        pageOffsets.add(pageOffset3)
                                        pageOffsets.add(pageOffset4)
                                    }


                                }
                            }
                        }
                    }
                }
            }
        }

        // Positions need both scaledPageSizes and pageOffsets to be complete, and content length
        // reads positions, so these two calls must stay in this order and after the offset pass.
        computePagePositions()
        computeContentLength()
        // Marked complete only after every list and contentLength have been rebuilt for the new
        // view size.
        layoutState = LayoutState.COMPLETE
    }

    /**
     * Adds up each row's length along the scroll axis at zoom 1. When the lists are non-empty it
     * returns the larger of that sum and the far edge of the last page measured from the stored
     * positions.
     */
    fun computeContentLength() {

        val count = pageCount

        val pageLayout = layoutOptions.pageLayoutMode
        val isHorizontal = layoutOptions.isHorizontal
        val positions = pagePositions
        val offsets = pageOffsets
        val pageSizes = scaledPageSizes

        var summedPageLength = 0f

        when (pageLayout) {
            // Page length plus its offset, with rowGap between pages. Example, vertical: three
            // pages 800 high with offsets of 200 and rowGap 20 give 3 × 1000 + 2 × 20 = 3040.
            PageLayoutMode.ONE_PAGE -> {
                for (i in 0 until count) {
                    if (i != 0) {
                        summedPageLength += rowGap
                    }

                    summedPageLength += if (isHorizontal) {
                        pageSizes[i].width
                    } else {
                        pageSizes[i].height
                    }

                    summedPageLength += offsets[i]
                }
            }
            PageLayoutMode.TWO_PAGE -> {
                if (isHorizontal) {
                    // Centered horizontal with more than two pages: the length is taken from where
                    // the last page actually ends, plus half of the spare width left beside the
                    // last two pages.
                    if (layoutOptions.isCentered() && pageCount > 2) {
                        val lastIndex = (pageCount - 1)
                        // Despite its name, lastHeight is the combined width of the last two pages
                        // plus spacing, measured across the scroll direction.
                        val lastHeight = (
                                pageSizes[lastIndex - 1].width
                                        + spacing
                                        + pageSizes[lastIndex].width
                                )
                        val offset = max(0f, viewSize.width - ((lastHeight))) / 2f

                        summedPageLength = positions[lastIndex].x + pageSizes[lastIndex].width + offset
                    } else {

                        // Horizontal pairs: each row adds both widths, spacing and both offsets,
                        // or one width and one offset for a lone last page. rowGap separates the
                        // rows.
                        for (i in 0 until count step 2) {
                            if (i != 0) {
                                summedPageLength += rowGap
                            }

                            if (isEndOfRow(i) || i + 1 >= count) {
                                summedPageLength += pageSizes[i].width
                                summedPageLength += offsets[i]
                            } else {
                                summedPageLength += pageSizes[i].width + spacing + pageSizes[i + 1].width
                                summedPageLength += offsets[i]
                                summedPageLength += offsets[i + 1]
                            }
                        }
                    }

                } else {
                    // Vertical two-page adds only the height and offset of the page at each even
                    // index. In fit mode that sum equals the row height. Not fit, it equals the
                    // view height unless the page is taller than the view.
                    for (i in 0 until count step 2) {
                        if (i != 0) {
                            summedPageLength += rowGap
                        }

                        summedPageLength += pageSizes[i].height
                        summedPageLength += offsets[i]
                    }
                }
            }
            // Horizontal four-page: the cover adds its width and offset. Each group adds the width
            // of its first row, which in fit mode, together with both offsets, equals the wider
            // row's width.
            PageLayoutMode.FOUR_PAGE -> {
                var startPage = 0
                if (isHorizontal) {

                    if (layoutOptions.hasCover()) {
                        summedPageLength += (pageSizes[0].width + offsets[0])

                        startPage = 1
                    }

                    for (i in startPage until count step 4) {
                        // The gap before a group is rowGap when the group's index is a multiple of
                        // four and spacing otherwise. With a cover the groups start at 1, 5 and so
                        // on, so spacing is used.
                        if (i != 0) {
                            summedPageLength += if (i % 4 == 0) {
                                rowGap
                            } else {
                                spacing
                            }
                        }

                        // For a partial final group only its first row is counted: one page alone,
                        // or two pages plus spacing, with offsets.
                        if (isLastGroupStart(i)) {
                            when (getGridPosition(pageCount)) {
                                1 -> {
                                    summedPageLength += pageSizes[i].width + offsets[i]
                                }
                                else -> {
                                    summedPageLength += pageSizes[i].width + offsets[i] + pageSizes[i + 1].width + offsets[i + 1] + spacing
                                }
                            }

                        } else {
                            summedPageLength += pageSizes[i].width + pageSizes[i + 1].width + spacing
                            summedPageLength += offsets[i]
                            summedPageLength += offsets[i + 1]
                        }
                    }
                } else {
                    // Vertical four-page walks every row of two (even indices), adding the first
                    // page's height and offset. rowGap comes before a row that starts a group and
                    // spacing before the second row inside a group.
                    for (i in 0 until count step 2) {
                        if (i != 0) {
                            summedPageLength += if (i % 4 == 0) {
                                rowGap
                            } else {
                                spacing
                            }
                        }

                        summedPageLength += pageSizes[i].height + offsets[i]
                    }
                }
            }
        }

        // Falls back to the summed length while any list is empty. Otherwise the result is the
        // larger of the sum and the measured end of the last page, so trailing padding is not
        // lost.
        contentLength = if (positions.isEmpty() || offsets.isEmpty() || pageSizes.isEmpty()) {
            summedPageLength
        } else {
            val pageLength = if (isHorizontal) {
                // A lone last page, or any page in one-page mode, was placed after half of its
                // offset, so only the other half remains after it. In a pair the page's full
                // trailing offset follows it.
                val lastOffset = if (pageLayout == PageLayoutMode.ONE_PAGE ||
                    isEndOfRow(pageCount - 1) ||
                    isSingleRow(pageCount - 1)
                ) {
                    offsets.last() / 2f
                } else {
                    offsets.last()
                }
                pageSizes.last().width + positions.last().x + lastOffset
            } else {
                // Vertically, the end is the start of the last page's row plus that row's length,
                // both at zoom 1.
                val lastPageOffset = getPageOffset(pageCount - 1, 1f)
                val lastPageEndOffset =
                    getPageEndOffset(
                        1f,
                        pageCount - 1,
                        layoutOptions.isHorizontal
                    )
                lastPageOffset + lastPageEndOffset
            }
            maxOf(summedPageLength, pageLength)
        }
    }

    /**
     * Builds each page's top-left corner at zoom 1 from scaledPageSizes and pageOffsets, walking a
     * running offset along the scroll axis. Every mode clears the list first, so one pass always
     * replaces the previous positions.
     */
    fun computePagePositions() {
        val pageLayout = layoutOptions.pageLayoutMode
        val isHorizontal = layoutOptions.isHorizontal
        val pageSizes = scaledPageSizes
        val offsets = pageOffsets
        val positions = pagePositions

        var currentPageOffset = 0f

        when (pageLayout) {
            PageLayoutMode.ONE_PAGE -> {
                // Horizontal one-page: each page sits in a slot of its width plus its offset, with
                // half the offset before it. Example: view 1000 wide, page 800, offset 200: the
                // page is at x = 100 and the next slot starts at 1000 + rowGap.
                positions.clear()

                if (isHorizontal) {
                    for (i in 0 until pageCount) {
                        // With FitMode.WIDTH a page taller than the view starts at the top (y =
                        // 0). Other modes centre it even when that makes y negative.
                        val yOffset = if (layoutOptions.fitMode == FitMode.WIDTH) {
                            max(0f, (viewSize.height - pageSizes[i].height) / 2)
                        } else {
                            (viewSize.height - pageSizes[i].height) / 2
                        }
                        positions.add(
                            PointF(
                                offsets[i] / 2f + currentPageOffset,
                                yOffset
                            )
                        )

                        currentPageOffset += offsets[i] + pageSizes[i].width + rowGap
                    }

                } else {
                    // Vertical one-page: each page is centred horizontally and placed after half
                    // of its offset. The running offset then moves past the page, its full offset
                    // and rowGap.
                    for (i in 0 until pageCount) {
                        val xOffset =
                            (viewSize.width - pageSizes[i].width) / 2f
                        val yOffset = offsets[i] / 2f

                        positions.add(
                            PointF(
                                xOffset,
                                currentPageOffset + yOffset
                            )
                        )


                        currentPageOffset += pageSizes[i].height + offsets[i] + rowGap
                    }
                }
            }
            PageLayoutMode.TWO_PAGE -> {

                positions.clear()

                if (isHorizontal) {

                    when {
                        // Centered horizontal: if all pages fit the view together, they are laid
                        // out as one block centred in the view, with spacing between them and
                        // their offsets ignored. Otherwise each page is placed after half of its
                        // offset and followed by the other half.
                        layoutOptions.isCentered() -> {

                            var rowWidthSum = 0f
                            for (i in 0 until pageCount) {
                                rowWidthSum += pageSizes[i].width

                                if (i != 0) {
                                    rowWidthSum += (spacing)
                                }
                            }

                            if (rowWidthSum <= viewSize.width) {

                                // Example: two 400-wide pages with spacing 10 in a 1000 view start
                                // at 95 and 505, leaving 95 on each side.
                                val offset =
                                    (viewSize.width - (rowWidthSum)) / 2f

                                currentPageOffset += offset

                                for (i in 0 until pageCount) {
                                    val yOffset =
                                        (viewSize.height - pageSizes[i].height) / 2

                                    positions.add(
                                        PointF(
                                            currentPageOffset,
                                            yOffset
                                        )
                                    )

                                    currentPageOffset = currentPageOffset + spacing + pageSizes[i].width
                                }
                            } else {
                                for (i in 0 until pageCount) {
                                    val yOffset =
                                        (viewSize.height - pageSizes[i].height) / 2

                                    // In the overflow case each offset equals spacing, so
                                    // consecutive pages end up exactly spacing apart, with half a
                                    // spacing before the first page.
                                    currentPageOffset += offsets[i] / 2f
                                    positions.add(
                                        PointF(
                                            currentPageOffset,
                                            yOffset
                                        )
                                    )

                                    currentPageOffset += offsets[i] / 2f
                                    currentPageOffset += pageSizes[i].width
                                }
                            }
                        }
                        // Horizontal with a cover: the cover fills a slot of its width plus
                        // offset, centred by splitting the offset. Pairs then follow, each page
                        // centred vertically in the view.
                        layoutOptions.hasCover() -> {

                            var offsetY =
                                (viewSize.height - pageSizes[0].height) / 2f

                            // The cover slot takes half its offset before and half after the page,
                            // with no rowGap added before the first pair.
                            currentPageOffset += offsets[0] / 2f
                            positions.add(
                                PointF(
                                    currentPageOffset,
                                    offsetY
                                )
                            )
                            currentPageOffset += pageSizes[0].width
                            currentPageOffset += offsets[0] / 2f

                            for (i in 1 until pageCount step 2) {
                                if (isEndOfRow(i)) {
                                    offsetY =
                                        (viewSize.height - pageSizes[i].height) / 2f

                                    // A lone last page is placed after half of its offset,
                                    // matching the half-offset rule used in computeContentLength.
                                    currentPageOffset += offsets[i] / 2f
                                    positions.add(
                                        PointF(
                                            currentPageOffset,
                                            offsetY
                                        )
                                    )
                                } else {
                                    offsetY =
                                        (viewSize.height - pageSizes[i].height) / 2f
                                    val offsetY2 =
                                        (viewSize.height - pageSizes[i + 1].height) / 2f

                                    // Pair offsets are half of the row's spare width, so the full
                                    // offset before the first page and after the second centres
                                    // the pair. Example: view 1000, pages 450, spacing 10: pages
                                    // at 45 and 505, and the slot ends at 1000 before rowGap.
                                    currentPageOffset += offsets[i]
                                    positions.add(
                                        PointF(
                                            currentPageOffset,
                                            offsetY
                                        )
                                    )

                                    currentPageOffset += pageSizes[i].width
                                    currentPageOffset += spacing

                                    positions.add(
                                        PointF(
                                            currentPageOffset,
                                            offsetY2
                                        )
                                    )

                                    currentPageOffset += pageSizes[i + 1].width
                                    currentPageOffset += offsets[i + 1]
                                    currentPageOffset += rowGap
                                }
                            }

                        }
                        else -> {
                            // Same pair placement without a cover, starting from page 0.
                            for (i in 0 until pageCount step 2) {
                                if (isEndOfRow(i)) {
                                    val offsetY =
                                        (viewSize.height - pageSizes[i].height) / 2f

                                    currentPageOffset += offsets[i] / 2f
                                    positions.add(
                                        PointF(
                                            currentPageOffset,
                                            offsetY
                                        )
                                    )
                                } else {
                                    val offsetY =
                                        (viewSize.height - pageSizes[i].height) / 2f
                                    val offsetY2 =
                                        (viewSize.height - pageSizes[i + 1].height) / 2f

                                    currentPageOffset += offsets[i]
                                    positions.add(
                                        PointF(
                                            currentPageOffset,
                                            offsetY
                                        )
                                    )

                                    currentPageOffset += pageSizes[i].width
                                    currentPageOffset += spacing

                                    positions.add(
                                        PointF(
                                            currentPageOffset,
                                            offsetY2
                                        )
                                    )

                                    currentPageOffset += pageSizes[i + 1].width
                                    currentPageOffset += offsets[i + 1]
                                    currentPageOffset += rowGap
                                }
                            }
                        }
                    }
                } else {

                    // Vertical two-page: rowHeightOffset accumulates the row tops while
                    // currentPageOffset stays zero. Pages are centred across getFitWidth(), not
                    // always the raw view width.
                    var rowHeightOffset = 0f

                    if (layoutOptions.hasCover()) {
                        val offsetX =
                            (viewSize.width - pageSizes[0].width) / 2f

                        positions.add(
                            PointF(
                                offsetX,
                                currentPageOffset + offsets[0] / 2
                            )
                        )

                        // The first pair starts right at the cover's height; the cover's offset
                        // and rowGap are not added here.
                        rowHeightOffset += pageSizes[0].height

                        for (i in 1 until pageCount step 2) {
                            if (isEndOfRow(i)) {
                                val offsetX =
                                    (viewSize.width - pageSizes[i].width) / 2f
                                val offsetY = offsets[i] / 2f
                                positions.add(
                                    PointF(
                                        offsetX,
                                        currentPageOffset + rowHeightOffset + offsetY
                                    )
                                )
                            } else {
                                val page0Width = pageSizes[i].width
                                val page1Width = pageSizes[i + 1].width

                                // The pair plus spacing is centred across the fit width. Example:
                                // fit width 1000 and two 450-wide pages with spacing 10 give x =
                                // 45 and x = 505.
                                val widthSum = (getFitWidth() - (page0Width) - (page1Width))
                                val rowOffset = (widthSum - (spacing).toFloat()) / 2

                                val offsetX = rowOffset + page0Width + spacing

                                val page1OffsetX = rowOffset

                                positions.add(
                                    PointF(
                                        page1OffsetX,
                                        currentPageOffset + rowHeightOffset + offsets[i] / 2
                                    )
                                )
                                positions.add(
                                    PointF(
                                        offsetX,
                                        currentPageOffset + rowHeightOffset + offsets[i + 1] / 2
                                    )
                                )
                                // The row advances by the taller page plus that page's own offset.
                                // In fit mode the taller page's offset is zero, so this is the row
                                // height.
                                val rowHeight = if (pageSizes[i].height > pageSizes[i + 1].height) {
                                    pageSizes[i].height + offsets[i]
                                } else {
                                    pageSizes[i + 1].height + offsets[i + 1]
                                }

                                rowHeightOffset += (rowHeight)
                                rowHeightOffset += rowGap
                            }
                        }
                    } else {
                        // Same row placement without a cover, with pairs starting at page 0.
                        for (i in 0 until pageCount step 2) {
                            if (isEndOfRow(i)) {
                                val offsetX =
                                    (viewSize.width - pageSizes[i].width) / 2f
                                val offsetY = offsets[i] / 2f
                                positions.add(
                                    PointF(
                                        offsetX,
                                        currentPageOffset + rowHeightOffset + offsetY
                                    )
                                )
                            } else {
                                val page0Width = pageSizes[i].width
                                val page1Width = pageSizes[i + 1].width

                                val widthSum = (getFitWidth() - (page0Width) - (page1Width))
                                val rowOffset = (widthSum - (spacing).toFloat()) / 2

                                val offsetX = rowOffset + page0Width + spacing

                                val page1OffsetX = rowOffset

                                positions.add(
                                    PointF(
                                        page1OffsetX,
                                        currentPageOffset + rowHeightOffset + offsets[i] / 2
                                    )
                                )
                                positions.add(
                                    PointF(
                                        offsetX,
                                        currentPageOffset + rowHeightOffset + offsets[i + 1] / 2
                                    )
                                )
                                val rowHeight = if (pageSizes[i].height > pageSizes[i + 1].height) {
                                    pageSizes[i].height + offsets[i]
                                } else {
                                    pageSizes[i + 1].height + offsets[i + 1]
                                }

                                rowHeightOffset += (rowHeight)
                                rowHeightOffset += rowGap
                            }
                        }
                    }
                }
            }
            // Horizontal four-page: groups advance left to right. Inside a group the two rows
            // stack vertically and are centred in the view height.
            PageLayoutMode.FOUR_PAGE -> {

                positions.clear()

                if (isHorizontal) {

                    var start = 0

                    if (layoutOptions.hasCover()) {
                        // Despite its name, widthOffset is the cover's y coordinate, which centres
                        // the cover vertically.
                        val widthOffset =
                            (viewSize.height - pageSizes[0].height) / 2f

                        currentPageOffset += offsets[0] / 2f
                        positions.add(
                            PointF(
                                currentPageOffset,
                                widthOffset
                            )
                        )

                        currentPageOffset += pageSizes[0].width
                        currentPageOffset += offsets[0] / 2f
                        start = 1
                    }

                    for (i in start until pageCount step 4) {

                        if (isLastGroupStart(i)) {
                            when (getGridPosition(pageCount)) {
                                // A single page in the last group is placed after half of its
                                // offset and centred vertically.
                                1 -> {
                                    currentPageOffset += offsets[i] / 2f
                                    val offsetY =
                                        (viewSize.height - pageSizes[i].height) / 2f

                                    positions.add(
                                        PointF(
                                            currentPageOffset,
                                            offsetY
                                        )
                                    )
                                }

                                // Two pages in the last group: each is centred vertically on its
                                // own, with the second page spacing after the first.
                                2 -> {
                                    val offsetX = offsets[i] + currentPageOffset

                                    positions.add(
                                        PointF(
                                            offsetX,
                                            (viewSize.height - pageSizes[i].height) / 2f
                                        )
                                    )

                                    currentPageOffset = pageSizes[i].width + offsetX + spacing

                                    positions.add(
                                        PointF(
                                            currentPageOffset,
                                            (viewSize.height - pageSizes[i + 1].height) / 2f
                                        )
                                    )
                                }

                                // Three pages: the top pair is bottom-aligned within the taller
                                // page's height, the third page is one spacing below that row, and
                                // the whole block is centred vertically.
                                3 -> {
                                    val maxVertical1 =
                                        if (pageSizes[i].height > pageSizes[i + 1].height) {
                                            pageSizes[i].height
                                        } else pageSizes[i + 1].height

                                    val maxVertical2 = pageSizes[i + 2].height

                                    val offset =
                                        (viewSize.height - (spacing + maxVertical1 + maxVertical2)) / 2

                                    val widthOffset1 = offsets[i] + currentPageOffset

                                    positions.add(
                                        PointF(
                                            widthOffset1,
                                            maxVertical1 - pageSizes[i].height + offset
                                        )
                                    )

                                    val widthOffset2 = pageSizes[i].width + spacing + widthOffset1

                                    positions.add(
                                        PointF(
                                            widthOffset2,
                                            maxVertical1 - pageSizes[i + 1].height + offset
                                        )
                                    )

                                    // The third page's x is the group start plus its own offset,
                                    // so it lines up with the left side of the group rather than
                                    // the view centre.
                                    positions.add(
                                        PointF(
                                            offsets[i + 2] + currentPageOffset,
                                            offset + maxVertical1 + spacing
                                        )
                                    )
                                }

                                else -> Log.w("PdfLayoutInfo", "wrong Page Offset")
                            }
                        } else {

                            // Full group: each row is as tall as its taller page. Top-row pages
                            // are bottom-aligned inside that height; bottom-row pages share one
                            // top edge.
                            val maxVertical1 =
                                if (pageSizes[i].height > pageSizes[i + 1].height) {
                                    pageSizes[i].height
                                } else pageSizes[i + 1].height
                            val maxVertical2 =
                                if (pageSizes[i + 2].height > pageSizes[i + 3].height) {
                                    pageSizes[i + 2].height
                                } else pageSizes[i + 3].height

                            val row1Bottom = spacing + maxVertical1
                            // Example: view height 1000, spacing 10, row heights 400 and 450. The
                            // block is 860, so it starts at 70, the bottom row starts at 480, and
                            // a 380-high top page starts at 90.
                            val offset =
                                (viewSize.height - (row1Bottom + maxVertical2)) / 2

                            // Each row begins at the group start plus the offset of its first
                            // page, which in fit mode centres the narrower row under the wider
                            // one.
                            val widthOffset1 = offsets[i] + currentPageOffset

                            positions.add(
                                PointF(
                                    widthOffset1,
                                    maxVertical1 - pageSizes[i].height + offset
                                )
                            )

                            val widthOffset2 = pageSizes[i].width + spacing + widthOffset1

                            positions.add(
                                PointF(
                                    widthOffset2,
                                    maxVertical1 - pageSizes[i + 1].height + offset
                                )
                            )

                            val row1End = pageSizes[i + 1].width + offsets[i + 1] + widthOffset2
                            val row2Offset = row1Bottom + offset

                            val widthOffset3 = currentPageOffset + offsets[i + 2]

                            positions.add(
                                PointF(
                                    widthOffset3,
                                    row2Offset
                                )
                            )

                            val widthOffset4 = pageSizes[i + 2].width + spacing + widthOffset3

                            positions.add(
                                PointF(
                                    widthOffset4,
                                    row2Offset
                                )
                            )
                            // The next group starts after whichever row reaches further right,
                            // including trailing offsets, plus rowGap.
                            currentPageOffset =
                                max(row1End, pageSizes[i + 3].width + offsets[i + 3] + widthOffset4) + rowGap
                        }
                    }
                } else {

                    // Vertical four-page: rowHeightOffset walks down group by group. Each row of
                    // two is centred horizontally in the view.
                    var rowHeightOffset = 0f
                    var start = 0

                    // The cover is only placed when the size and offset lists are non-empty. It
                    // advances by its height, its offset and rowGap.
                    if (layoutOptions.hasCover() && pageSizes.isNotEmpty() && offsets.isNotEmpty()) {
                        val offsetX =
                            (viewSize.width - pageSizes[0].width) / 2f

                        positions.add(
                            PointF(
                                offsetX,
                                currentPageOffset + offsets[0] / 2
                            )
                        )

                        rowHeightOffset += offsets[0] + pageSizes[0].height + rowGap
                        start = 1
                    }
                    for (i in start until pageCount step 4) {

                        if (isLastGroupStart(i)) {
                            when (getGridPosition(pageCount)) {
                                // A lone last page is centred horizontally and starts half its
                                // offset below the current group top.
                                1 -> {
                                    rowHeightOffset += offsets[i] / 2f
                                    val offsetX =
                                        (viewSize.width - pageSizes[i].width) / 2f
                                    positions.add(
                                        PointF(
                                            offsetX,
                                            rowHeightOffset
                                        )
                                    )
                                }
                                // Two last pages are centred as a pair, each starting half of its
                                // own offset below the group top.
                                2 -> {
                                    val offsetX =
                                        (viewSize.width - (pageSizes[i].width + pageSizes[i + 1].width + spacing)) / 2f

                                    positions.add(
                                        PointF(
                                            offsetX,
                                            offsets[i] / 2f + rowHeightOffset
                                        )
                                    )

                                    val offsetX2 = pageSizes[i].width + offsetX + spacing

                                    positions.add(
                                        PointF(
                                            offsetX2,
                                            offsets[i + 1] / 2f + rowHeightOffset
                                        )
                                    )
                                }
                                // Three last pages: the top pair is centred and the third page
                                // goes below the first page's height, offset and spacing.
                                3 -> {
                                    val rowWidth =
                                        pageSizes[i + 1].width + (pageSizes[i].width + spacing)
                                    val offsetX = (viewSize.width - rowWidth) / 2f

                                    positions.add(
                                        PointF(
                                            offsetX,
                                            rowHeightOffset + offsets[i]
                                        )
                                    )

                                    positions.add(
                                        PointF(
                                            pageSizes[i].width + offsetX + spacing,
                                            offsets[i + 1] + rowHeightOffset
                                        )
                                    )

                                    rowHeightOffset =
                                        pageSizes[i].height + offsets[i] + spacing + rowHeightOffset

                                    // The third page's right edge lies half a spacing left of the
                                    // view centre. Example: view 1000, spacing 10, page 450 gives
                                    // x = 45.
                                    val offsetX3 =
                                        (viewSize.width - spacing) / 2f - pageSizes[i + 2].width

                                    positions.add(
                                        PointF(
                                            offsetX3,
                                            rowHeightOffset
                                        )
                                    )
                                }
                                else -> Log.w("PdfLayoutInfo", "wrong Page Offset")
                            }
                        } else {

                            // Full group: each row is centred horizontally, and the top row's
                            // pages are pushed down by their own offsets, which in fit mode aligns
                            // their bottoms.
                            val row1Width =
                                pageSizes[i + 1].width + (pageSizes[i].width + spacing)
                            val row2Width =
                                pageSizes[i + 3].width + (pageSizes[i + 2].width + spacing)

                            val offsetX1 = (viewSize.width - row1Width) / 2f

                            positions.add(
                                PointF(
                                    offsetX1,
                                    rowHeightOffset + offsets[i]
                                )
                            )

                            positions.add(
                                PointF(
                                    pageSizes[i].width + offsetX1 + spacing,
                                    offsets[i + 1] + rowHeightOffset
                                )
                            )

                            // The second row starts one spacing below the first page's height plus
                            // its offset. In fit mode that is the height of the first row.
                            val rowHeightOffset2 =
                                pageSizes[i].height + offsets[i] + spacing + rowHeightOffset

                            val offsetX2 = (viewSize.width - row2Width) / 2f

                            positions.add(
                                PointF(
                                    offsetX2,
                                    rowHeightOffset2
                                )
                            )

                            positions.add(
                                PointF(
                                    pageSizes[i + 2].width + offsetX2 + spacing,
                                    rowHeightOffset2
                                )
                            )

                            // The next group starts below the second row, measured by page i+2's
                            // height and offset, plus rowGap.
                            rowHeightOffset =
                                pageSizes[i + 2].height + offsets[i + 2] + rowHeightOffset2 + rowGap
                        }
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Searching for Page offsets
    ///////////////////////////////////////////////////////////////////////////
    fun getPagePosition(pageNumber: Int, zoom: Float): PointF = getScaledPagePosition(pageNumber, zoom)

    /**
     * Any page index outside the scaled size list yields the origin instead of throwing. Otherwise
     * the stored zoom-1 position is multiplied by the zoom.
     */
    fun getScaledPagePosition(pageNumber: Int, zoom: Float): PointF {
        return if (pageNumber < 0 || this.scaledPageSizes.size <= pageNumber) PointF(
            0f,
            0f
        )
        else PointF(
            pagePositions[pageNumber].x * zoom,
            pagePositions[pageNumber].y * zoom
        )
    }

    /**
     * Gives a page's slot within its group of four, shifted by one when there is a cover. Called
     * with pageCount, it gives how many pages the last group holds (0 if full). Example: 10 pages
     * without a cover give 2. Kotlin's % keeps the sign, so page 0 with a cover gives -1.
     */
    fun getGridPosition(pageNumber: Int): Int =
        if (layoutOptions.hasCover()) (pageNumber - 1) % 4 else pageNumber % 4

    fun getRowStartIndex(pageNumber: Int): Int {
        // Page 0 is handled first because, with a cover, its grid position would be -1 and the
        // subtraction would give 1.
        if (pageNumber == 0) {
            return 0
        }

        val pos = getGridPosition(pageNumber)
        // Example with a cover: page 7 has grid position 6 % 4 = 2, so its group starts at page 5.
        return pageNumber - pos
    }

    /**
     * Finds the first page of the last row or group. findPageIndex uses it when the view has
     * reached the end of the content.
     */
    fun getLastPageStart(): Int {
        var lastPage = pageCount - 1

        when (layoutOptions.pageLayoutMode) {
            PageLayoutMode.FOUR_PAGE -> {
                val gridPosition = getGridPosition(pageCount)
                // Example: 10 pages without a cover leave 2 in the last group, so it starts at 8.
                // With a cover (9 % 4 = 1) it starts at 9. When the last group is full it starts
                // at pageCount - 4.
                lastPage = if ((gridPosition == 0)) {
                    pageCount - 4
                } else {
                    pageCount - gridPosition
                }
            }
            PageLayoutMode.TWO_PAGE -> {
                // Centered mode with more than one page returns the second-to-last page.
                if (layoutOptions.isCentered()) {
                    if (pageCount > 1) {
                        lastPage--
                    }
                } else if (layoutOptions.hasCover()) {
                    if (pageCount > 1 && pageCount % 2 == 1) {
                        lastPage--
                    }
                } else {
                    // Without a cover, an even count ends on a pair starting at pageCount - 2, and
                    // an odd count ends on a lone last page.
                    if (pageCount % 2 == 0) {
                        lastPage--
                    }
                }
            }
            PageLayoutMode.ONE_PAGE -> {
            }
        }

        return lastPage
    }

    fun getPageOffset(pageNumber: Int, zoom: Float): Float {
        return getPageStartOffset(zoom, pageNumber, layoutOptions.isHorizontal)
    }

    /**
     * Returns where the page's row starts along the given scroll axis, at the given zoom.
     * Horizontal branches return an x value early; vertical branches fall through to return the y
     * of the chosen page.
     */
    fun getPageStartOffset(zoom: Float, pageNumber: Int, isHorizontal: Boolean): Float {
        val layout = layoutOptions
        val pageLayout = layout.pageLayoutMode
        var selectedPage = pageNumber

        val pagePoint = when (pageLayout) {
            // Two-page: horizontally the row starts at whichever of the page and its partner is
            // further left. Vertically it uses the taller of the two, and a tie picks the partner.
            PageLayoutMode.TWO_PAGE -> {
                val pairedPage = getPairedPageIndex(selectedPage)

                when {
                    isHorizontal -> {
                        val leftPage = getScaledPagePosition(selectedPage, zoom).x
                        val rightPage = getScaledPagePosition(pairedPage, zoom).x

                        return if (leftPage < rightPage) leftPage else rightPage
                    }
                    else -> {
                        val selectedSize = getPageViewSize(selectedPage)
                        val pairedSize = getPageViewSize(pairedPage)

                        if (selectedSize.height > pairedSize.height) {
                            getScaledPagePosition(selectedPage, zoom)
                        } else {
                            selectedPage = pairedPage
                            getScaledPagePosition(selectedPage, zoom)
                        }
                    }
                }
            }
            // Four-page: the cover is its own row. Any other page is first mapped to its group's
            // first page.
            PageLayoutMode.FOUR_PAGE -> {
                if (layout.hasCover() && selectedPage == 0) {
                    val startPoint = getScaledPagePosition(0, zoom)
                    if (isHorizontal) {
                        return startPoint.x
                    }
                    startPoint
                } else {
                    selectedPage = getRowStartIndex(selectedPage)

                    when {
                        isHorizontal -> {
                            // Horizontally the group starts at the smaller x of its first page and
                            // the page below it, falling back to the first page alone when there
                            // is no third page.
                            var selectedRight = selectedPage + 2
                            if (selectedRight >= pageCount) {
                                selectedRight = selectedPage
                            }
                            val leftPage = getScaledPagePosition(selectedPage, zoom).x
                            val rightPage = getScaledPagePosition(selectedRight, zoom).x

                            return if (leftPage < rightPage) leftPage else rightPage
                        }
                        else -> {
                            // Vertically the y of the taller page in the group's top pair is used.
                            val pairedPage = getPairedPageIndex(selectedPage)

                            val selectedSize = getPageViewSize(selectedPage)
                            val pairedSize = getPageViewSize(pairedPage)

                            if (selectedSize.height > pairedSize.height) {
                                getScaledPagePosition(selectedPage, zoom)
                            } else {
                                selectedPage = pairedPage
                                getScaledPagePosition(selectedPage, zoom)
                            }
                        }
                    }
                }
            }
            PageLayoutMode.ONE_PAGE -> {
                if (isHorizontal) {
                    return getScaledPagePosition(selectedPage, zoom).x
                }
                getScaledPagePosition(selectedPage, zoom)
            }
        }

        // Only the vertical branches of the two- and four-page cases, the vertical cover case and
        // vertical one-page mode reach this line.
        return pagePoint.y
    }

    /**
     * Out-of-range indices give a zero size. Callers rely on this when they ask about partner
     * pages that may not exist.
     */
    fun getPageViewSize(num: Int): Size {
        return if (num < 0 || scaledPageSizes.size <= num) Size(0f, 0f) else scaledPageSizes[num]
    }

    // Extent of the page's row across the scroll direction (height when scrolling horizontally)
    fun getRowCrossLength(zoom: Float, pageNumber: Int, isHorizontal: Boolean): Float {
        return when (layoutOptions.pageLayoutMode) {
            // Two-page: a page flagged by isEndOfRow is measured alone by zeroing its partner.
            // Horizontally the row's cross extent is the taller page height; vertically it is both
            // widths plus spacing, unless the page is alone or isSingleRow holds.
            PageLayoutMode.TWO_PAGE -> {
                val pageSize = getPageViewSize(pageNumber)
                var pairedSize = getPageViewSize(getPairedPageIndex(pageNumber))
                if (isEndOfRow(pageNumber)) {
                    pairedSize = Size(0f, 0f)
                }

                val length = if (isHorizontal) {
                    if (pageSize.height > pairedSize.height) pageSize.height else pairedSize.height
                } else if (!isEndOfRow(pageNumber) && !isSingleRow(pageNumber)) {
                    pageSize.width + spacing + pairedSize.width
                } else {
                    pageSize.width
                }
                length * zoom
            }
            // Four-page: works from the group's first page. A single-row group uses the page's own
            // size; a partial group uses its actual shape; a full group spans two rows.
            PageLayoutMode.FOUR_PAGE -> {
                val startIndex = getRowStartIndex(pageNumber)
                if (isSingleRow(startIndex)) {
                    val pageSize = getPageViewSize(pageNumber)
                    (if (isHorizontal) pageSize.height else pageSize.width) * zoom
                } else if (isLastGroupStart(startIndex)) {
                    // Partial group shapes: 1 is one page, 2 is a pair, and anything else is a
                    // pair over one page, with spacing between the rows.
                    val length = when (getGridPosition(pageCount)) {
                        1 -> {
                            val pageSize = getPageViewSize(startIndex)
                            if (isHorizontal) pageSize.height else pageSize.width
                        }
                        2 -> {
                            val size1 = getPageViewSize(startIndex)
                            val size2 = getPageViewSize(startIndex + 1)
                            if (isHorizontal) {
                                if (size1.height > size2.height) size1.height else size2.height
                            } else {
                                size1.width + spacing + size2.width
                            }
                        }
                        else -> {
                            val size1 = getPageViewSize(startIndex)
                            val size2 = getPageViewSize(startIndex + 1)
                            val size3 = getPageViewSize(startIndex + 2)
                            if (isHorizontal) {
                                val rowHeight =
                                    if (size1.height > size2.height) size1.height else size2.height
                                rowHeight + spacing + size3.height
                            } else {
                                val rowWidth = size1.width + spacing + size2.width
                                if (rowWidth > size3.width) rowWidth else size3.width
                            }
                        }
                    }
                    length * zoom
                } else {
                    val size1 = getPageViewSize(startIndex)
                    val size2 = getPageViewSize(startIndex + 1)
                    val size3 = getPageViewSize(startIndex + 2)
                    val size4 = getPageViewSize(startIndex + 3)
                    // Full group: horizontally, two row heights plus spacing; vertically, the
                    // wider of the two rows.
                    val length = if (isHorizontal) {
                        (if (size1.height > size2.height) size1.height else size2.height) + spacing +
                                (if (size3.height > size4.height) size3.height else size4.height)
                    } else {
                        val rowWidth1 = size1.width + spacing + size2.width
                        val rowWidth2 = size3.width + spacing + size4.width
                        if (rowWidth1 > rowWidth2) rowWidth1 else rowWidth2
                    }
                    length * zoom
                }
            }
            // One-page mode: the page's own height or width across the scroll axis, scaled by the
            // zoom.
            PageLayoutMode.ONE_PAGE -> {
                val pageSize = getPageViewSize(pageNumber)
                (if (isHorizontal) pageSize.height else pageSize.width) * zoom
            }
        }
    }

    /**
     * Returns the length of the page's row or group along the scroll axis at the zoom, not an
     * absolute position. computeContentLength adds it to the start from getPageOffset.
     */
    fun getPageEndOffset(zoom: Float, pageNumber: Int, isHorizontal: Boolean): Float {
        val pageLayoutOptions = layoutOptions
        val pageLayout = pageLayoutOptions.pageLayoutMode

        return when (pageLayout) {
            PageLayoutMode.TWO_PAGE -> {
                val currentPage = pageNumber
                val pairedPage = getPairedPageIndex(currentPage)

                when {
                    isHorizontal -> {

                        val currentWidth = getPageViewSize(currentPage).width
                        val pairPageWidth = getPageViewSize(pairedPage).width

                        // Horizontal two-page: a page with a partner counts both widths plus
                        // spacing. A lone last page or a single row counts only its own width,
                        // except in centered mode with more than one page, which always counts the
                        // pair.
                        val width = if (!isEndOfRow(currentPage) && !isSingleRow(currentPage) ||
                            layoutOptions.isCentered() && pageCount > 1
                        ) {
                            //if not last page apply width of next + spacing
                            currentWidth + pairPageWidth + spacing
                        } else {
                            // apply only width of page
                            currentWidth
                        }

                        width * zoom
                    }
                    else -> {

                        // Vertical two-page: the row is as tall as its taller page.
                        val currentSize = getPageViewSize(currentPage)
                        val pairedSize = getPageViewSize(pairedPage)
                        val viewHeight = if (currentSize.height > pairedSize.height) {
                            currentSize.height
                        } else {
                            pairedSize.height
                        }

                        viewHeight * zoom
                    }
                }

            }
            PageLayoutMode.FOUR_PAGE -> {
                val currentPage = pageNumber
                // The four-page cover is measured on its own along the scroll axis.
                if (pageLayoutOptions.hasCover() && currentPage == 0) {
                    val coverSize = getPageViewSize(currentPage)
                    if (isHorizontal) {
                        coverSize.width * zoom
                    } else {
                        coverSize.height * zoom
                    }
                } else {
                    // Horizontal four-page: the group's length is the wider of its two rows,
                    // counting only pages that exist. Example: widths 400 and 450 over a single
                    // 500 with spacing 10 give max(500, 860) = 860.
                    val startIndex = getRowStartIndex(currentPage)
                    if (isHorizontal) {
                        val pos2 = startIndex + 1
                        if (pos2 >= pageCount) {
                            getPageViewSize(startIndex).width * zoom
                        } else {
                            val width1 = getPageViewSize(startIndex).width + getPageViewSize(
                                pos2
                            ).width + spacing
                            val pos3 = startIndex + 2
                            if (pos3 >= pageCount) {
                                width1 * zoom
                            } else {
                                val width2 = getPageViewSize(pos3).width
                                val pos4 = startIndex + 3
                                val rowWidth = if (pos4 >= pageCount) {
                                    max(width2, width1)
                                } else {
                                    max(width1, getPageViewSize(pos4).width + width2 + spacing)
                                }
                                rowWidth * zoom
                            }
                        }
                    } else {
                        // Vertical four-page: the first row is as tall as its taller page; the
                        // second row is the taller of any pages at start+2 and start+3.
                        val rowIndex2 = getPairedPageIndex(startIndex)
                        val row1Height = max(
                            getPageViewSize(startIndex).height,
                            getPageViewSize(rowIndex2).height
                        )

                        val row2Index1 = startIndex + 2
                        var row2Height = 0f
                        if (row2Index1 < pageCount) {
                            row2Height = getPageViewSize(row2Index1).height
                        }
                        val row2Index2 = startIndex + 3
                        if (row2Index2 < pageCount) {
                            row2Height = max(row2Height, getPageViewSize(row2Index2).height)
                        }

                        var pageLength = row1Height + row2Height

                        // Spacing between the rows is added only when a second row exists, so a
                        // partial group of one or two pages gets no gap.
                        if (row2Height != 0f) {
                            pageLength += spacing
                        }

                        pageLength * zoom
                    }
                }
            }
            // One-page mode measures the page itself along the scroll axis.
            PageLayoutMode.ONE_PAGE -> {
                val pageSize = getPageViewSize(pageNumber)
                val pageLength = when {
                    isHorizontal -> pageSize.width
                    else -> pageSize.height
                }
                pageLength * zoom
            }
        }

    }

    /**
     * Used in centered mode to pick the page whose right edge is nearest to the view-centre
     * coordinate. It works with x positions and widths only.
     */
    private fun searchClosestCenterPage(screenOffset: Float, zoom: Float): Int {
        // check consistency
        if (!this.isDataConsistent()) return 0

        var closestPage = 0

        val positions = pagePositions
        val offsets = pageOffsets

        var closestDistance = Float.MAX_VALUE

        // Half the view width bounds the search: pages ending more than half a view before the
        // centre are not candidates.
        val halfWidth = this.viewSize.width / 2

        for (i in 0 until pageCount) {
            val pageStart = positions[i].x
            val pageOffset = offsets[i]
            // A page's slot starts half its offset before its position. Both ends are scaled by
            // the zoom to match screenOffset.
            val viewPageStart = ((pageStart) - (pageOffset) / 2f) * zoom
            val viewPageEnd = (scaledPageSizes[i].width + pageStart) * zoom

            val distance = abs(screenOffset - viewPageEnd)

            // Example: centre 1500, half width 500, pages at x 0 and 820, each 800 wide. Page 0
            // ends at 800, which is not beyond 1000, so it is skipped. Page 1 ends at 1620 with
            // distance 120 and is taken. An exact hit (distance 0) is never selected.
            if (distance > 0f && viewPageEnd > screenOffset - halfWidth && closestDistance > distance) {
                closestPage = i
                closestDistance = distance
            }

            // The scan stops at the first page whose slot starts at or after the centre, or whose
            // end passes half a view beyond it; later pages are only further away.
            if (viewPageStart >= screenOffset || viewPageEnd >= screenOffset + halfWidth) {
                break
            }
        }

        return closestPage
    }

    /**
     * Returns the first page of the last row or group whose slot starts before screenOffset, both
     * zoomed. Inconsistent list sizes give 0 and negative results are clamped to 0.
     */
    fun searchPageIndex(screenOffset: Float, zoom: Float): Int {

        // check consistency
        if (!this.isDataConsistent()) return 0

        val positions = pagePositions
        val offsets = pageOffsets
        val pageLayout = layoutOptions.pageLayoutMode
        val isHorizontal = layoutOptions.isHorizontal
        val hasCover = layoutOptions.hasCover()

        val index = when (pageLayout) {
            // Counts pages whose slot start, position minus half the offset, lies before the
            // offset, then subtracts one. Example: starts 0, 1020 and 2040 with an offset of 1500
            // count two pages, giving page 1.
            PageLayoutMode.ONE_PAGE -> {
                var pageIndex = 0
                for (i in 0 until pageCount) {
                    val position = if (isHorizontal) {
                        positions[i].x
                    } else {
                        positions[i].y
                    }

                    if ((position - offsets[i] / 2f) * zoom >= screenOffset) {
                        break
                    }
                    pageIndex++
                }
                pageIndex - 1
            }

            // Two-page steps by rows of two. With a cover the rows start at 1, 3, 5 and the
            // counter starts one past; if the cover's slot starts after the offset, page 0 is
            // returned at once.
            PageLayoutMode.TWO_PAGE -> {
                var pageIndex = 1
                if (isHorizontal) {
                    if (hasCover) {
                        if (pageCount > 0 && (positions[0].x - offsets[0] / 2f) * zoom >= screenOffset) {
                            return 0
                        }
                        // Example with a cover: for an offset inside the row 3–4, rows 1 and 3
                        // start before it, so the counter reaches 5 and the result is 5 - 2 = 3.
                        for (i in 1 until pageCount step 2) {
                            val startOffset = (positions[i].x - offsets[i] / 2f) * zoom
                            if (startOffset >= screenOffset) {
                                break
                            }
                            pageIndex += 2
                        }
                    } else {
                        pageIndex = 0
                        for (i in 0 until pageCount step 2) {
                            val startOffset = (positions[i].x - offsets[i] / 2f) * zoom
                            if (startOffset >= screenOffset) {
                                break
                            }
                            pageIndex += 2
                        }
                    }
                } else {
                    // Vertical with a cover and more than one page keeps the counter at 1, so the
                    // scan runs over the rows 1, 3 and so on. Otherwise it starts from 0.
                    if (hasCover && pageCount > 1) {
                        if ((positions[0].y - offsets[0] / 2f) * zoom >= screenOffset) {
                            return 0
                        }
                    } else {
                        pageIndex = 0
                    }

                    for (i in pageIndex until pageCount step 2) {
                        var y = positions[i].y
                        var offset = offsets[i]

                        // For each row, the page with the larger y (the lower one) decides the
                        // row's start, together with its own offset.
                        val pagePos = getPairedPageIndex(i)

                        if (positions[pagePos].y > y) {
                            y = positions[pagePos].y
                            offset = offsets[pagePos]
                        }

                        if ((y - offset / 2f) * zoom >= screenOffset) {
                            break
                        }
                        pageIndex += 2
                    }
                }
                // The counter has gone one row past the last row that started before the offset,
                // so one row is subtracted.
                pageIndex - 2
            }

            // Four-page uses the same scan with steps of four: groups start at 1, 5 and so on with
            // a cover, or 0, 4 and so on without, and the result steps back one group.
            PageLayoutMode.FOUR_PAGE -> {
                var pageIndex = 1
                if (isHorizontal) {
                    if (hasCover) {
                        if ((positions[0].x - offsets[0] / 2f) * zoom >= screenOffset) {
                            return 0
                        }
                        for (i in 1 until pageCount step 4) {
                            val startOffset = (positions[i].x - offsets[i] / 2f) * zoom
                            if (startOffset >= screenOffset) {
                                break
                            }
                            pageIndex += 4
                        }
                    } else {
                        pageIndex = 0
                        for (i in 0 until pageCount step 4) {
                            val startOffset = (positions[i].x - offsets[i] / 2f) * zoom
                            if (startOffset >= screenOffset) {
                                break
                            }
                            pageIndex += 4
                        }
                    }
                } else {
                    if (hasCover) {
                        if ((positions[0].y - offsets[0] / 2f) * zoom >= screenOffset) {
                            return 0
                        }
                    } else {
                        pageIndex = 0
                    }

                    for (i in pageIndex until pageCount step 4) {
                        var y1 = positions[i].y
                        var offset1 = offsets[i]
                        // A group's first page is compared with its right neighbour only when a
                        // neighbour exists, and the lower of the two gives the group's start.
                        if (!isEndOfRow(i)) {
                            val next = i + 1
                            if (positions[next].y > y1) {
                                y1 = positions[next].y
                                offset1 = offsets[next]
                            }
                        }
                        val startOffset = (y1 - offset1 / 2f) * zoom
                        if (startOffset >= screenOffset) {
                            break
                        }
                        pageIndex += 4
                    }
                }
                pageIndex - 4
            }
        }

        // When the very first row already starts after the offset the subtraction goes negative,
        // and this maps it to page 0.
        return if (index >= 0) index else 0
    }

    ///////////////////////////////////////////////////////////////////////////
    // Util
    ///////////////////////////////////////////////////////////////////////////

    fun isDataConsistent(): Boolean {
        // All three per-page lists must have pageCount entries, because the searches index them
        // directly by page number.
        return (pageCount == pagePositions.size
                && pageCount == scaledPageSizes.size
                && pageCount == pageOffsets.size)
    }

    /**
     * With a cover, page 0 is always its own group. Otherwise true when fewer than four pages
     * remain from this page. Example: with 10 pages, page 7 (7 + 4 > 10) is true and page 6 is
     * false.
     */
    fun isLastGroupStart(pageNumber: Int): Boolean {
        return if (layoutOptions.hasCover() && pageNumber == 0) true else pageNumber + 4 > pageCount
    }

    /**
     * True only for the document's last page, and only when that page starts a row of its own with
     * no partner.
     */
    fun isEndOfRow(pageNumber: Int): Boolean {
        if (pageNumber >= pageCount - 1) {
            when (layoutOptions.pageLayoutMode) {
                PageLayoutMode.TWO_PAGE ->
                    when {
                        layoutOptions.hasCover() -> {
                            // With a cover, pairs start at odd indices, so a last page at an odd
                            // index, or a lone cover at 0, is alone.
                            if (pageNumber % 2 == 1 || pageNumber == 0) {
                                return true
                            }
                        }
                        else -> {
                            // Without a cover, pairs start at even indices. Example: with 5 pages,
                            // page 4 is alone; with 6 pages, page 5 is not.
                            if (pageNumber % 2 == 0) return true
                        }
                    }
                // In four-page mode the last page is alone only when it sits at grid position 0,
                // the first slot of a new group.
                PageLayoutMode.FOUR_PAGE ->
                    when (getGridPosition(pageNumber)) {
                        0 -> return true
                    }
                // One-page rows hold a single page by definition, so the flag is always false
                // here.
                PageLayoutMode.ONE_PAGE -> return false
            }

        }

        return false
    }

    /**
     * True for a cover page, for a one-page document, or for every page in one-page mode. Callers
     * use it to measure a page alone.
     */
    fun isSingleRow(pageNumber: Int): Boolean {
        return (layoutOptions.hasCover() && pageNumber == 0) || (pageCount == 1)
                || (layoutOptions.pageLayoutMode == PageLayoutMode.ONE_PAGE)
    }

    /**
     * Number of pages in the row that contains page num. A cover counts as a single page, centered
     * two-page mode returns 1, and four-page groups count as 4.
     */
    fun getPagesPerRow(num: Int): Int {

        val layout = layoutOptions

        return when (layout.pageLayoutMode) {
            PageLayoutMode.ONE_PAGE -> 1
            PageLayoutMode.TWO_PAGE -> {
                when {
                    num == 0 && layout.hasCover() || layout.isCentered() -> 1
                    else -> 2
                }
            }
            PageLayoutMode.FOUR_PAGE -> {
                when {
                    num == 0 && layout.hasCover() -> 1
                    else -> 4
                }
            }
        }
    }

    /**
     * Returns the page that shares a row with the given page, or the page itself when it stands
     * alone. Callers use it to compare heights and widths within a row.
     */
    fun getPairedPageIndex(pageNumber: Int): Int {

        val layout = layoutOptions
        return when (layout.pageLayoutMode) {
            PageLayoutMode.ONE_PAGE -> pageNumber
            PageLayoutMode.TWO_PAGE -> {
                // Centered two-page: a page pairs with the next page, capped at maxPage - 1, and
                // the last page pairs with the one before it. Example with 4 pages: 0 pairs with
                // 1, and 3 pairs with 2.
                if (layout.isCentered()) {
                    val maxPage = pageCount - 1
                    when {
                        pageCount <= 1 -> {
                            pageNumber
                        }
                        maxPage <= pageNumber -> {
                            max(0, pageNumber - 1)
                        }
                        else -> {
                            min(maxPage - 1, pageNumber + 1)
                        }
                    }
                } else if (layout.hasCover()) {
                    // With a cover, rows are (1,2), (3,4) and so on, so odd pages point forward
                    // and even pages point back. The cover and a lone last page return themselves.
                    when {
                        isEndOfRow(pageNumber) || isSingleRow(pageNumber) -> {
                            pageNumber
                        }
                        pageNumber % 2 == 1 -> {
                            pageNumber + 1
                        }
                        else -> {
                            pageNumber - 1
                        }
                    }
                } else {
                    // Without a cover, rows are (0,1), (2,3) and so on, so even pages point
                    // forward and odd pages point back.
                    when {
                        isEndOfRow(pageNumber) -> {
                            pageNumber
                        }
                        pageNumber % 2 == 0 -> {
                            pageNumber + 1
                        }
                        else -> {
                            pageNumber - 1
                        }
                    }
                }
            }
            // Four-page groups pair pages within each row of two by the same parity rules as
            // two-page mode, depending on whether a cover shifts the rows.
            PageLayoutMode.FOUR_PAGE -> {
                when {
                    layout.hasCover() -> {
                        when {
                            isSingleRow(pageNumber) || isEndOfRow(pageNumber) -> {
                                pageNumber
                            }
                            pageNumber % 2 == 1 -> {
                                pageNumber + 1
                            }
                            else -> {
                                pageNumber - 1
                            }
                        }
                    }
                    else -> {
                        when {
                            isEndOfRow(pageNumber) -> {
                                pageNumber
                            }
                            pageNumber % 2 == 0 -> {
                                pageNumber + 1
                            }
                            else -> {
                                pageNumber - 1
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the last page in the row found by searchPageIndex, clamped to the last
     * page. Example: 10 pages in four-page mode with row start 8 give min(9, 11) = 9.
     */
    fun getVisiblePageCount(screenOffset: Float, zoom: Float): Int {

        if (!this.isDataConsistent()) return 0
        val maxPageNum = pageCount - 1

        return min(
            maxPageNum, when (layoutOptions.pageLayoutMode) {
                // The inner return leaves the function directly, so in one-page mode
                // searchPageIndex's result is returned without the min.
                PageLayoutMode.ONE_PAGE ->
                    return searchPageIndex(screenOffset, zoom)
                PageLayoutMode.TWO_PAGE -> searchPageIndex(screenOffset, zoom) + 1
                PageLayoutMode.FOUR_PAGE -> searchPageIndex(screenOffset, zoom) + 3
            }
        )
    }

    /**
     * In fitPages mode with FitMode.WIDTH the fitted extent is a scaled maximum page: the tallest
     * page when scrolling horizontally, the widest otherwise. All other cases use the view height.
     */
    fun getFitHeight(): Float {
        val options = layoutOptions
        val viewSizeHeight = if (options.fitPages && options.fitMode == FitMode.WIDTH) {
            if (options.isHorizontal) {
                scaledMaxHeightPageSize!!
            } else {
                scaledMaxWidthPageSize!!
            }
        } else {
            viewSize
        }
        return viewSizeHeight.height
    }

    /**
     * The width counterpart: in fitPages mode with FitMode.HEIGHT a scaled maximum page gives the
     * fit width. Vertical two-page placement centres rows across this value.
     */
    fun getFitWidth(): Float {
        val options = layoutOptions
        val fitWidth = if (options.fitPages && options.fitMode === FitMode.HEIGHT) {
            if (options.isHorizontal) {
                scaledMaxHeightPageSize!!
            } else {
                scaledMaxWidthPageSize!!
            }
        } else {
            viewSize
        }
        return fitWidth.width
    }

    ///////////////////////////////////////////////////////////////////////////
    // Fit System
    ///////////////////////////////////////////////////////////////////////////

    inner class FitCalculator {
        /**
         * Scale applied to original widths in fitPages mode. Only the BOTH and WIDTH branches set
         * it; the HEIGHT branch leaves it at 0, which is harmless because getScaledPageSize does
         * not read it in that mode.
         */
        var horizontalScale = 0f
        /**
         * Scale applied to original heights. Only the BOTH and HEIGHT branches set it; the WIDTH
         * branch leaves it at 0, which getScaledPageSize never reads.
         */
        var verticalScale = 0f

        /**
         * Runs at construction, reading the outer viewSize and maximum page sizes and writing the
         * scaled maximum sizes back to the outer object. Layout must set viewSize before creating
         * the calculator.
         */
        init {
            when (layoutOptions.fitMode) {
                // HEIGHT: the tallest page is fitted to the view height, and the widest page is
                // scaled by the same ratio. Example: a tallest page of 600x900 in a view 800 high
                // gives 533x800 and a scale of about 0.889.
                FitMode.HEIGHT -> {
                    val size =
                        fitToHeight(maxHeightPageSize, viewSize.height)
                    scaledMaxHeightPageSize = size
                    verticalScale = size.height / maxHeightPageSize.height

                    val maxHeight = maxWidthPageSize.height * verticalScale
                    scaledMaxWidthPageSize =
                        fitToHeight(maxWidthPageSize, maxHeight)
                }
                // BOTH: the widest page is fitted into the page area and the view height. That
                // scale bounds the tallest page's width, the tallest page's fit gives
                // verticalScale, and the widest page is refitted under that height to give
                // horizontalScale.
                FitMode.BOTH -> {
                    val maxWidth: Float = getPageAreaWidth(viewSize.width)
                    // Four-page groups stack two rows, so each row gets half the view height minus
                    // spacing.
                    val maxHeight: Float =
                        if (layoutOptions.pageLayoutMode == PageLayoutMode.FOUR_PAGE) {
                            max(0f, viewSize.height / 2 - spacing)
                        } else {
                            viewSize.height
                        }

                    // Divides the fitted width by the original width, giving the width scale used
                    // to bound the tallest page.
                    val scale = fitBoth(maxWidthPageSize, maxWidth, maxHeight)
                        .width / maxWidthPageSize.width


                    val scaledMaxHeightPageSize = fitBoth(
                        maxHeightPageSize,
                        maxHeightPageSize.width * scale,
                        maxHeight
                    )
                    this@PdfLayoutInfo.scaledMaxHeightPageSize = scaledMaxHeightPageSize
                    verticalScale =
                        scaledMaxHeightPageSize.height / maxHeightPageSize.height

                    val scaledMaxWidthPageSize = fitBoth(
                        maxWidthPageSize,
                        maxWidth,
                        maxWidthPageSize.height * verticalScale
                    )
                    this@PdfLayoutInfo.scaledMaxWidthPageSize = scaledMaxWidthPageSize
                    horizontalScale =
                        scaledMaxWidthPageSize.width / maxWidthPageSize.width
                }
                // WIDTH: multi-page layouts fit the widest page into the per-page area, and
                // one-page mode uses the full view width. The tallest page is then scaled by the
                // same horizontal factor.
                FitMode.WIDTH -> {
                    val maxAreaWidth = if (layoutOptions.pageLayoutMode != PageLayoutMode.ONE_PAGE) {
                        getPageAreaWidth(
                            viewSize.width
                        )
                    } else {
                        viewSize.width
                    }

                    val maxWidthPageScaledSize = fitToWidth(maxWidthPageSize, maxAreaWidth)

                    scaledMaxWidthPageSize = maxWidthPageScaledSize

                    horizontalScale = maxWidthPageScaledSize.width / maxWidthPageSize.width

                    scaledMaxHeightPageSize = fitToWidth(
                        maxHeightPageSize,
                        maxHeightPageSize.width * horizontalScale
                    )
                }
            }
        }

        /**
         * Pages with a non-positive dimension get a zero size. In fitPages mode the target box is
         * the original size times the shared scales; otherwise it is the view. The page is then
         * fitted into that box by fit mode, keeping its aspect ratio.
         */
        fun getScaledPageSize(pageNumber: Int): Size {
            val normalSize = originalPageSizes[pageNumber]

            if (normalSize.width <= 0f || normalSize.height <= 0f) {
                return Size(0f, 0f)
            }

            val options = layoutOptions
            val scaledWidth =
                if (options.fitPages) normalSize.width * horizontalScale else viewSize.width
            val scaledHeight =
                if (options.fitPages) normalSize.height * verticalScale else viewSize.height

            // Example, BOTH without fitPages: a 600x800 page in a 1000x800 view is height-bound,
            // so it becomes 600x800.
            return when (options.fitMode) {
                FitMode.BOTH -> fitBoth(normalSize, scaledWidth, scaledHeight)
                FitMode.HEIGHT -> fitToHeight(normalSize, scaledHeight)
                else -> fitToWidth(normalSize, scaledWidth)
            }
        }

        /**
         * Scales a three-page block, two pages side by side over one page. The block is as tall as
         * the taller top page plus the third page, and as wide as the wider of the top pair and
         * the third page.
         */
        fun getTwoPageScale(viewWidth: Float, viewHeight: Float, pageNumber: Int): Float {

            val normalSizes = originalPageSizes

            val boundHeight = viewHeight - spacing
            val boundWidth = viewWidth - spacing

            val index1 = pageNumber + 1
            val index2 = pageNumber + 2

            // Spacing is subtracted from both bounds to leave room for the gap between the pages
            // and between the rows. Example: three 600x800 pages in a 1000x800 view with spacing
            // 10: block 1200x1600 into 990x790 gives a scale of 0.49375.
            val rowHeight =
                (if ((normalSizes[pageNumber].height > normalSizes[index1].height)) normalSizes[pageNumber] else normalSizes[index1]).height + normalSizes[index2].height
            val rowWidth =
                max(
                    normalSizes[pageNumber].width + normalSizes[index1].width,
                    normalSizes[index2].width
                )

            return computeScale(rowWidth, rowHeight, boundWidth, boundHeight)

        }

        /**
         * Scales a 2x2 block: its width is the wider row's sum of widths and its height is the sum
         * of the two taller row heights. Example: four 600x800 pages in 990x790 give 790/1600 =
         * 0.49375.
         */
        fun getFourPageScale(viewWidth: Float, viewHeight: Float, pageNumber: Int): Float {
            val normalSizes = originalPageSizes

            val boundHeight = viewHeight - spacing
            val boundWidth = viewWidth - spacing

            val index1 = pageNumber + 1
            val index2 = pageNumber + 2
            val index3 = pageNumber + 3

            val totalWidth = max(
                normalSizes[pageNumber].width +
                        normalSizes[index1].width, normalSizes[index2].width +
                        normalSizes[index3].width
            )

            val rowHeight1 =
                if (normalSizes[pageNumber].height > normalSizes[index1].height) normalSizes[pageNumber].height else normalSizes[index1].height
            val rowHeight2 =
                if (normalSizes[index2].height > normalSizes[index3].height) normalSizes[index2].height else normalSizes[index3].height

            val totalHeight = rowHeight1 + rowHeight2

            return computeScale(totalWidth, totalHeight, boundWidth, boundHeight)

        }

        /**
         * A side-by-side pair: the widths are summed and the taller height is used. Spacing is
         * taken only from the width bound, because the pair is a single row.
         */
        fun getPairScale(viewWidth: Float, viewHeight: Float, pageNumber: Int): Float {
            val normalSizes = originalPageSizes
            val boundWidth = viewWidth - spacing

            return computeScale(
                normalSizes[pageNumber].width + normalSizes[pageNumber + 1].width,
                if ((normalSizes[pageNumber].height > normalSizes[pageNumber + 1].height)) normalSizes[pageNumber].height else normalSizes[pageNumber + 1].height,
                boundWidth,
                viewHeight
            )
        }

        /**
         * Two-page and four-page layouts give each page half the width minus spacing, clamped at
         * zero. One-page layouts keep the full width.
         */
        fun getPageAreaWidth(pageWidth: Float): Float {
            return when (layoutOptions.pageLayoutMode) {
                PageLayoutMode.TWO_PAGE -> {
                    max(0f, pageWidth / 2 - spacing)
                }
                PageLayoutMode.FOUR_PAGE -> {
                    max(0f, pageWidth / 2 - spacing)
                }
                else -> {
                    pageWidth
                }
            }
        }

        //supporting functions
        fun fitToWidth(pageSize: Size, maxWidth: Float): Size {
            // Keeps the aspect ratio and rounds the height down. Example: a 600x800 page fitted to
            // a width of 490 becomes 490x653.
            val ratio = pageSize.width / pageSize.height
            return Size(maxWidth, floor(maxWidth.toDouble() / ratio).toFloat())
        }

        fun fitBoth(pageSize: Size, maxWidth: Float, maxHeight: Float): Size {
            val pageWidth = pageSize.width
            val pageHeight = pageSize.height
            val ratio = (pageWidth / pageHeight).toDouble()
            var newWidth = maxWidth
            var newHeight = maxHeight
            // If filling the width would overflow the height, the page is fitted to the height
            // instead and its width is rounded down. Example: 600x800 into 490x600 gives 450x600.
            if (floor(maxWidth.toDouble() / ratio).toFloat() > maxHeight) {
                newWidth = floor(maxHeight * ratio).toFloat()
            } else {
                newHeight = floor(maxWidth.toDouble() / ratio).toFloat()
            }
            return Size(newWidth, newHeight)
        }

        fun fitToHeight(pageSize: Size, maxHeight: Float): Size {
            // Keeps the aspect ratio and rounds the width down. Example: a 600x900 page fitted to
            // a height of 800 becomes 533x800.
            val ratio = pageSize.height / pageSize.width
            return Size(floor(maxHeight.toDouble() / ratio).toFloat(), maxHeight)
        }

        /**
         * Returns a scale factor rather than a size. The factor is width-bound unless the
         * width-fitted height would exceed maxHeight.
         */
        fun computeScale(
            pageWidth: Float,
            pageHeight: Float,
            maxWidth: Float,
            maxHeight: Float
        ): Float {
            val ratio = pageWidth / pageHeight
            val scaledHeight = floor(maxWidth.toDouble() / ratio).toFloat()

            // Example: a 1200x800 pair in a 990x800 box has a width-fitted height of 660, so the
            // scale is 990/1200 = 0.825. A 600x900 page in 1000x800 would be 1500 high, so the
            // scale is 800/900 ≈ 0.889.
            return if (scaledHeight > maxHeight) {
                maxHeight / pageHeight
            } else {
                maxWidth / pageWidth
            }
        }
    }
}
