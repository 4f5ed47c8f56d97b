/*
 * Turns touch gestures into movement, zoom and page changes on a PDF view, driving the view's
 * offsets and the animation manager's scroller and animations. A drag goes through computeOffset,
 * which waits until the summed deltas pass scrollThreshold, then moves the view and records each
 * step's midpoint in touchPoints. The drag ends in finishTouch, reached from isTap on a lift or
 * from the 250 ms runnable that startFling posts; it reads touchPoints to choose a page in paged
 * mode, or snaps. A fling release arrives in canScroll, which starts a bounded scroller fling or a
 * page animation and sets a flag that makes finishTouch skip its snap. Zoom runs from onAxisMove
 * (which sets snapSuppressed) through canZoom to setAxisValue (which clears it).
 */
package pdf.gesture

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.view.MotionEvent
import geometry.HandlerHolder
import pdfviewer.AnimationManager
import pdfview.PdfView
import layout.FitMode
import app.viewmode.PageLayoutMode
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class PdfGestureHandler(private val pdfView: PdfView, private val animationManager: AnimationManager) :
    GestureListener {

    /**
     * While true, a tap inside the content area ends the scroll handle instead of calling
     * onBottom; handleTouch clears it after such a tap.
     */
    var handleLocked = false

    /**
     * In finishTouch, NONE and CURRENT both snap back to the current page; PREV and NEXT move by
     * one page step.
     */
    enum class Direction { NONE, CURRENT, PREV, NEXT }

    /**
     * Read by isReady and isTap; while false, isTap returns false and never ends a drag.
     */
    var enabled = false
    /**
     * Created lazily by startFling and reused, so each new call can cancel the runnable that an
     * earlier call posted.
     */
    private var delayedHandler: HandlerHolder? = null
    /**
     * Pixels that the summed drag on either axis must reach before computeOffset moves anything;
     * at 0 the first move already scrolls.
     */
    var scrollThreshold = 0f
    /**
     * Summed move deltas before a drag is accepted; computeOffset sets both back to zero once it
     * starts scrolling.
     */
    private var totalDx = 0f
    private var totalDy = 0f
    /**
     * True from the first accepted move until finishTouch or reset; isTap only calls finishTouch
     * while it is set.
     */
    private var scrolling = false
    /**
     * Set by onAxisMove and cleared by setAxisValue; while set, computeOffset moves the view but
     * skips onScrolled.
     */
    private var snapSuppressed = false
    /**
     * One midpoint per accepted move, oldest first; computeOffset clears it when a drag starts and
     * finishTouch clears it at the end.
     */
    private val touchPoints = ArrayList<PointF>()
    /**
     * Strip in pixels along the bottom edge (horizontal layout) or the right edge (vertical
     * layout) that handleTouch leaves out of the tap area.
     */
    private val edgeSize:Float = 150.0f

    override fun isReady(): Boolean {
        return enabled
    }

    /**
     * Reports the tap, then toggles the scroll handle and page indicator; it always returns true,
     * so the tap counts as handled.
     */
    override fun handleTouch(e: MotionEvent, isScrollFinished: Boolean):Boolean {
        pdfView.callbacks.onTap(e.x, e.y)
        val scrollHandle = pdfView.scrollHandle
        val scrollMng= pdfView.pageHistoryHandle

        if (scrollHandle != null && scrollMng != null && !pdfView.areHandlesDisabled() && scrollHandle.canScroll()) {
            val bottomArea:RectF
            // Example: horizontal layout on a 1080×1920 view gives the area 0..1080 × 0..1770, so
            // a tap at y = 1800 lies in the strip and ends the scroll handle.
            if (pdfView.layoutOptions.horizontal){
                bottomArea = RectF(.0f, .0f, pdfView.width.toFloat(), (pdfView.height-edgeSize).toFloat())
            }else {
                bottomArea = RectF(.0f, .0f, (pdfView.width-edgeSize).toFloat(), pdfView.height.toFloat())
            }
            if (bottomArea.contains(e.x, e.y) && !handleLocked){
                scrollHandle.onBottom()
            }else {
                scrollHandle.onScrollEnd()
                handleLocked = false
            }
        }

        val pageIndicatorHandle = pdfView.pageNumInfoHandle
        if (pageIndicatorHandle != null && !pdfView.areHandlesDisabled()) {
            // In four-page mode, or while the indicator is active, a tap hides it; otherwise it is
            // shown and reset only after scrolling has finished.
            if (pdfView.curPageViewMode == PageLayoutMode.FOUR_PAGE || pageIndicatorHandle.isActive()) {
                pageIndicatorHandle.onStop()
            } else if (isScrollFinished) {
                pageIndicatorHandle.onStart()
                pageIndicatorHandle.onReset()
            }

        }
        pdfView.performClick()
        return true
    }

    /**
     * Ends an ongoing drag through finishTouch when the last event is an up, cancel or pointer-up;
     * it returns true whenever the handler is enabled.
     */
    override fun isTap(event: MotionEvent): Boolean {
        if (!enabled) return false

        if ((event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_POINTER_UP) && scrolling) {
            finishTouch()
        }
        return true
    }

    /**
     * Applies one pinch step and always returns true; the step is dropped while an animation runs
     * or zoom is blocked.
     */
    override fun canZoom(scale: Float, pivotX: Float, pivotY: Float, pointerCount: Int): Boolean {
        if (animationManager.animating) {
            return true
        }
        if (pdfView.isZoomBlocked()) {
            return true
        }

        // A three-finger pinch is consumed without zooming while three-finger zoom is off.
        if (pointerCount == 3 && !pdfView.isThreeFingerZoomEnabled()) return true
        if (pdfView.isThreeFingerZoomEnabled() && pointerCount == 3) {
            val old = pdfView.threeFingerZoomValue
            var factor =
                // A pinch step is amplified by 1.45 around no change (the shrinker had
                // outlined this arithmetic into a helper).
                ((scale - 1f) * 1.45f + 1f)
            // Example: scale 1.1 gives factor 1.145; with old 2.8, nz 3.206 passes 3.0, so factor
            // becomes 3.0 / 2.8 ≈ 1.071. nz is not stored, and only the factor reaches the
            // listener.
            var nz = old * factor
            val minZ = 0.30f
            val maxZ = 3.0f
            if (nz < minZ) {
                nz = minZ; factor = nz / old
            } else if (nz > maxZ) {
                nz = maxZ; factor = nz / old
            }

            val pivot = PointF(pivotX, pivotY)
            pdfView.threeFingerZoomListener?.onThreeFingerZoom(factor, pivot)
        } else {

            var factor =
                // A pinch step is amplified by 1.45 around no change (the shrinker had
                // outlined this arithmetic into a helper).
                ((scale - 1f) * 1.45f + 1f)
            // Example: zoom 1, minZoom 1, scale 0.9 gives factor 0.855 and nz 0.855, below minZ 1,
            // so factor becomes 1 and the page does not shrink. maxZ never exceeds 10, even when
            // the view's maxZoom is higher.
            var nz = pdfView.zoom * factor
            val minZ = minOf(1f, pdfView.minZoom)
            val maxZ = minOf(10f, pdfView.maxZoom)
            if (nz < minZ) {
                nz = minZ; factor = nz / pdfView.zoom
            } else if (nz > maxZ) {
                nz = maxZ; factor = nz / pdfView.zoom
            }

            val pivot = PointF(pivotX, pivotY)
            // The factor is clamped against pdfView.zoom but multiplies zoomValue; onZoomChanged
            // runs after the new zoom is applied.
            pdfView.zoomCenteredTo(pdfView.zoomValue * factor, pivot)
            pdfView.onZoomChanged()
        }
        return true
    }

    /**
     * Receives a fling release: dx and dy are velocities used for the scroller and compared with
     * the speed thresholds, and e1 and e2 are the gesture's points. It returns false only when
     * swiping is disabled.
     */
    override fun canScroll(
        dx: Float,
        dy: Float,
        e1: PointF?,
        e2: PointF
    ): Boolean {

        if (!pdfView.swipeEnabled) return false

        val layout = pdfView.layoutOptions
        // Continuous layout: one scroller fling bounded by the whole content.
        if (layout.continuous) {
            val curX = pdfView.currentXOffset.toInt()
            val curY = pdfView.currentYOffset.toInt()

            val minX: Float
            val maxY: Float
            var topY = 0f
            if (pdfView.layoutOptions.horizontal) {
                // Example: contentLength 5000 at zoom 1 in a 1080-wide view gives minX −3920, so X
                // may range over −3920..0.
                minX = -(pdfView.pdfLayoutInfo!!.contentLength * pdfView.zoom - pdfView.width)
                // Y takes the range a drag has: the page's laid-out height (a lone page fit to the
                // width is taller than the view and lies centred on it).
                maxY = pdfView.centerCross(-Float.MAX_VALUE, pdfView.height)
                topY = pdfView.centerCross(Float.MAX_VALUE, pdfView.height)
            } else {
                minX = -(pdfView.pdfLayoutInfo!!.getFitWidth() * pdfView.layoutZoom - pdfView.width)
                // Example: contentLength 10000 at zoom 1 and height 1920 gives maxY −8080; an
                // offset already above 0 or below that starts no fling.
                maxY = -(pdfView.pdfLayoutInfo!!.contentLength * pdfView.zoom - pdfView.height)
                if (pdfView.layoutOptions.continuous && (curY > 0 || curY < maxY)) {
                    return true
                }
            }

            // The running scroller and animation stop before the new fling, and flinging stays set
            // so finishTouch skips its snap.
            animationManager.stopScroller()
            animationManager.stopAnimation()
            animationManager.flinging = true
            // Only Y is allowed to move. The X range is pinned to minX..0, and the Y range runs
            // from maxY up to topY, so maxY is the lower bound even though the name suggests
            // otherwise.
            animationManager.scroller.fling(
                curX, curY,
                dx.toInt(),
                dy.toInt(),
                minX.toInt(), 0,
                maxY.toInt(), topY.toInt()
            )
        } else {
            // ---- Single-page paged logic ----
            // Start of the focused page (or its pair), used to tell whether the viewport lies inside it
            val pageStart = when (layout.pageLayoutMode) {
                // Page offsets are negated so they compare directly with offsetX and offsetY,
                // which fall below zero as the content moves on.
                PageLayoutMode.ONE_PAGE -> -pdfView.getPageOffset(pdfView.focusedPage, pdfView.layoutZoom)

                PageLayoutMode.TWO_PAGE -> {
                    val pairedPage = pdfView.layoutInfo!!.getPairedPageIndex(pdfView.focusedPage)
                    val start = -pdfView.getPageOffset(pdfView.focusedPage, pdfView.layoutZoom)
                    val pairedStart = -pdfView.getPageOffset(pairedPage, pdfView.layoutZoom)
                    // Without a cover page this takes the larger of the two negated starts, which
                    // belongs to the page placed first; with a cover page it keeps the focused
                    // page's own start.
                    if (!pdfView.layoutOptions.hasCoverPage() && !(start > pairedStart)) pairedStart else start
                }

                PageLayoutMode.FOUR_PAGE -> {
                    val pairedPage = pdfView.layoutInfo!!.getPairedPageIndex(pdfView.focusedPage)
                    val start = -pdfView.getPageOffset(pdfView.focusedPage, pdfView.layoutZoom)
                    val pairedStart = -pdfView.getPageOffset(pairedPage, pdfView.layoutZoom)
                    if (start > pairedStart) start else pairedStart
                }
            }
            // The end uses only the focused page's length, even when the start came from its
            // paired page.
            val pageEnd = pageStart - pdfView.getPageLength(pdfView.focusedPage, pdfView.layoutZoom)
            val viewportInsidePage = if (pdfView.layoutOptions.horizontal) {
                // Example: pageStart 0 and length 3000 give pageEnd −3000; with offsetY −500 and
                // height 1920, 0 > −500 and −3000 < −2420, so the page covers the view and gets a
                // free fling inside it.
                pageStart > pdfView.offsetX && pageEnd < pdfView.offsetX - pdfView.width
            } else {
                pageStart > pdfView.offsetY && pageEnd < pdfView.offsetY - pdfView.height
            }

            if (viewportInsidePage) {
                flingPage(dx, dy)
                return true
            }

            // With no start point, the drag distance below is measured from the origin.
            val pt2 = e1 ?: PointF()
            val absX = abs(dx)
            val absY = abs(dy)

            val fastEnough = if (pdfView.layoutOptions.horizontal) {
                // The main axis must dominate and pass 4000, or 8000 while zooming, before a fling
                // turns a page.
                absX > absY && (if (pdfView.isZooming()) absX > 8000f else absX > 4000f)
            } else {
                absY > absX && (if (pdfView.isZooming()) absY > 8000f else absY > 4000f)
            }

            if (!fastEnough) {
                // A slow or cross-axis fling still moves inside a fit-width page taller than the
                // view when the vertical speed passes the same threshold.
                if (pdfView.layoutOptions.fitMode == FitMode.WIDTH &&
                    pdfView.getScaledPageHeight(pdfView.currentPage, pdfView.zoom) > pdfView.height) {
                    val absY2 = abs(dy)
                    if (if (pdfView.isZooming()) absY2 > 8000f else absY2 > 4000f) {
                        flingPage(dx, dy)
                    }
                }
            } else {
                // Navigate one page per confirmed fling
                val horizontal = pdfView.layoutOptions.horizontal
                val direction = if (horizontal) {
                    // A positive velocity along the main axis goes back one row (−1); zero or
                    // negative goes forward (+1).
                    if (dx > 0) -1 else 1
                } else {
                    if (dy > 0) -1 else 1
                }

                val deltaAlong = if (horizontal) (e2.x - pt2.x) else (e2.y - pt2.y)

                // Both offsets shift by the same zoomed drag distance, and findPageIndex locates
                // the page from them.
                val currentX = pdfView.currentXOffset - pdfView.zoom * deltaAlong
                val currentY = pdfView.currentYOffset - pdfView.zoom * deltaAlong

                val viewportSize = pdfView.getPageAtOffset(pdfView.offsetX, pdfView.offsetY)

                val layoutInfo = pdfView.layoutInfo!!
                val gridOffset = pdfView.layoutZoom

                val rawTarget = when (layoutInfo.layoutOptions.pageLayoutMode) {
                    PageLayoutMode.ONE_PAGE -> {
                        val currentPage = layoutInfo.findPageIndex(currentX, currentY, gridOffset)
                        // Example: page 0 with one page per row and direction −1 gives −1, which
                        // clamps to 0; the last page clamps the same way.
                        max(0, min(layoutInfo.pageCount - 1, layoutInfo.getPagesPerRow(currentPage) * direction + currentPage))
                    }

                    PageLayoutMode.TWO_PAGE -> {
                        val currentPage = layoutInfo.findPageIndex(currentX, currentY, gridOffset)
                        val candidate = layoutInfo.getPagesPerRow(currentPage) * direction + currentPage
                        val lastPage = layoutInfo.getLastPageStart()

                        // Moving forward from the last group start at the end of a row with a
                        // cover page keeps the current page; otherwise the cap is the last page
                        // start, and min below stops the candidate from passing it.
                        val landingPage =
                            if (layoutInfo.layoutOptions.hasCoverPage() && candidate > currentPage &&
                                layoutInfo.isLastGroupStart(currentPage) &&
                                layoutInfo.isEndOfRow(currentPage)) {
                                // already at the very last 2-page group → stay
                                currentPage
                            } else {
                                lastPage
                            }

                        var target = min(
                            landingPage,
                            candidate
                        )
                        target = max(0, min(layoutInfo.pageCount - 1, target))

                        // In vertical layout the taller page of the pair becomes the target.
                        if (!layoutInfo.layoutOptions.horizontal) {
                            val second = layoutInfo.getPairedPageIndex(target)
                            val size1 = layoutInfo.getPageViewSize(target)
                            val size2 = layoutInfo.getPageViewSize(second)
                            if (size1.height < size2.height) target = second
                        }

                        target
                    }

                    PageLayoutMode.FOUR_PAGE -> {
                        val currentPage = layoutInfo.findPageIndex(currentX, currentY, gridOffset)
                        val candidate = layoutInfo.getPagesPerRow(currentPage) * direction + currentPage
                        var target = min(
                            layoutInfo.getLastPageStart(),
                            candidate
                        )
                        target = max(0, min(layoutInfo.pageCount - 1, target))

                        if (!layoutInfo.layoutOptions.horizontal) {
                            val second = layoutInfo.getPairedPageIndex(target)
                            val size1 = layoutInfo.getPageViewSize(target)
                            val size2 = layoutInfo.getPageViewSize(second)
                            if (size1.height < size2.height) target = second
                        }

                        target
                    }
                }

                // With a cover page, a forward fling from the last group's row end never lands on
                // an earlier page; it stays where the view is.
                val targetPage = if (pdfView.layoutOptions.hasCoverPage()) {
                    if (pdfView.layoutInfo?.isEndOfRow(viewportSize) == true &&
                        (pdfView.layoutInfo?.isLastGroupStart(viewportSize) == true && direction == 1 && rawTarget < viewportSize)) {
                        viewportSize
                    } else {
                        rawTarget
                    }
                } else {
                    rawTarget
                }

                // The animation runs along the main axis only, toward the target's snap offset at
                // its snap zoom; pageFlinging is set so finishTouch does not snap over it.
                val targetOffset = -pdfView.getSnapOffset(targetPage, pdfView.getSnapZoom(targetPage))

                animationManager.stopAnimation()
                val animatedView = animationManager.pdfView
                if (animatedView.layoutOptions.horizontal) {
                    animationManager.startXAnimation(animatedView.currentXOffset, targetOffset, null)
                } else {
                    animationManager.startYAnimation(animatedView.currentYOffset, targetOffset, null)
                }
                animationManager.pageFlinging = true
            }
        }

        return true
    }

    /**
     * Hands both points to the view and always returns false.
     */
    override fun canFling(pt1: PointF, pt2: PointF): Boolean {
        pdfView.handleFling(pt1, pt2)
        return false
    }

    /**
     * Ends a zoom: refreshes pages, hides overlays, ends zooming and lets computeOffset call
     * onScrolled again. Paged layout always snaps and returns; continuous layout snaps only when
     * needsSnap says so. A code of 3 with three-finger zoom off returns at once, as in onAxisMove.
     */
    override fun setAxisValue(code: Int, value: Float) {
        if (code == 3 && !pdfView.isThreeFingerZoomEnabled()) return
        pdfView.refreshPages()
        hideOverlays()
        pdfView.endZooming()
        snapSuppressed = false
        if (pdfView.isThreeFingerZoomEnabled()) {
            pdfView.threeFingerZoomListener?.onThreeFingerZoomEnd()
        } else if (!pdfView.layoutOptions.continuous) {
            pdfView.snapToCurrentPage()
            return
        }
        if (pdfView.needsSnap()) {
            pdfView.snapToCurrentPage()
        }
    }

    /**
     * Always returns true; velocities are ignored and the drag's end is scheduled instead.
     */
    override fun startFling(
        context: Context?,
        pt1: PointF,
        pt2: PointF,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        // The lift's velocity is no move (as one it would jump the content back against the finger
        // by the speed in pixels): the drag's end, finishTouch below, snaps to the page.
        if (delayedHandler == null) {
            delayedHandler = HandlerHolder()
        }
        val holder = delayedHandler
        if (holder != null) {
            val runnable = Runnable { finishTouch() }
            // Replace any pending callback and post on the main looper after 250 ms
            holder.handler?.removeCallbacksAndMessages(null)
            holder.handler = null
            // Only on the main thread with a context does anything get posted; otherwise the
            // holder keeps no handler and no delayed finishTouch runs.
            if (context != null && context.mainLooper.isCurrentThread) {
                val handler = Handler(context.mainLooper)
                holder.handler = handler
                handler.postDelayed(runnable, 250L)
            }
        }

        return true
    }

    /**
     * Example: midZoom 1.75 and maxZoom 3: zoom 1 goes to 1.75, zoom 2 goes to 3, zoom 3 resets.
     * It returns false while double tap is disabled.
     */
    override fun onDoubleTap(e: MotionEvent): Boolean {
        if (!pdfView.doubleTapEnabled) return false

        if (pdfView.zoom < pdfView.midZoom) {
            pdfView.zoomWithAnimation(e.x, e.y, pdfView.midZoom)
        } else if (pdfView.zoom < pdfView.maxZoom) {
            pdfView.zoomWithAnimation(e.x, e.y, pdfView.maxZoom)
        } else {
            pdfView.resetZoomWithAnimation()
        }
        return true
    }

    override fun onDown(e: MotionEvent): Boolean {
        // A new touch halts any running fling or page animation before the gesture is read.
        animationManager.stopAll()
        return true
    }

    /** The editor's long press, at [pt] in the view's pixels (the only caller of this listener member). */
    override fun isOverScroll(pt: PointF): Boolean = pdfView.onPageLongPressed(pt)

    /**
     * Clears only the drag flag; touchPoints and the summed deltas stay as they are.
     */
    override fun reset() {
        scrolling = false
    }

    /**
     * Forwards the three points to the view's bounds check and always returns false.
     */
    override fun isWithinBounds(pt1: PointF, pt2: PointF, pt3: PointF): Boolean {
        pdfView.checkBounds(pt1, pt2, pt3)
        return false
    }

    override fun onShowPress(e: MotionEvent) {
    }

    override fun isAtEdge(pt: PointF): Boolean {
        return pdfView.isAtEdge(pt)
    }

    /**
     * Takes each move's deltas in velocityX and velocityY. Example with threshold 20: moves of 8
     * and 8 sum to 16 and return at once; the next 8 reaches 24, so the totals reset, touchPoints
     * clears and scrolling begins. The view moves against the delta, and only while zooming or
     * swiping is enabled.
     */
    override fun computeOffset(
        velocityX: Float,
        velocityY: Float,
        pt1: PointF,
        pt2: PointF
    ): Boolean {
        if (!scrolling) {
            totalDx += velocityX
            totalDy += velocityY
            if (abs(totalDx) < scrollThreshold && abs(totalDy) < scrollThreshold) return true
            totalDx = 0f
            totalDy = 0f
            touchPoints.clear()
        }
        scrolling = true
        touchPoints.add(PointF((pt1.x + pt2.x) / 2, (pt1.y + pt2.y) / 2))

        pdfView.beginScroll()
        if (pdfView.isZooming() || pdfView.swipeEnabled) {
            pdfView.moveTo(
                pdfView.offsetX + (-velocityX), pdfView.offsetY + (-velocityY), true
            )
        }
        if (!snapSuppressed) {
            pdfView.onScrolled()
        }
        return true
    }

    /**
     * Called from isTap on a lift and from startFling's delayed runnable; both can run for one
     * drag.
     */
    fun finishTouch() {
        scrolling = false
        pdfView.refreshPages()
        hideOverlays()

        // 慣性スクロール中はスナップを実行しない
        val isFling = animationManager.flinging || animationManager.pageFlinging

        if (!isFling) {
            // Only paged layout with no animation running picks a direction; continuous layout, or
            // a running animation, just snaps.
            if (!pdfView.layoutOptions.continuous && !animationManager.animating) {
                val firstVisiblePageIndex = pdfView.currentPage
                val pageOffset = pdfView.getPageStep(firstVisiblePageIndex)

                // Only a horizontal swipe decides a direction
                var direction: Direction? = null
                if (pdfView.layoutOptions.horizontal && !pdfView.layoutOptions.continuous && touchPoints.size >= 2) {
                    val off = -pdfView.currentXOffset
                    val min = pdfView.getPageOffset(pdfView.currentPage, pdfView.zoom)
                    val max = pdfView.getPageWidth(pdfView.currentPage, pdfView.zoom)
                    val w2 = pdfView.width / 2f
                    // Example: width 1080, page width 1080, page offset 1080 and off 1300 give
                    // shift 220; with w2 540, 220 is past 81 (0.15·w2) and within 540, so the
                    // swipe counts and goes NEXT.
                    val shift = (pdfView.width - max) / 2f + off - min
                    val dist = abs(shift)

                    val canSwipe = if (max > pdfView.width) {
                        // A page wider than the view needs a shift past 0.6·w2 plus half its
                        // overflow.
                        !(dist <= w2 * 0.6f + (max - pdfView.width) / 2f)
                    } else {
                        !(dist <= 0.15f * w2) && !(dist > w2)
                    }

                    if (canSwipe) {
                        direction = if (shift < 0) Direction.PREV else Direction.NEXT

                        // 往復を検出したらスワイプなしとして扱う（居座り）
                        var previous: PointF? = null
                        var remaining = 2
                        for (point in touchPoints.reversed()) {
                            if (previous != null) {
                                val sign = if (point.x - previous.x < 0f) Direction.PREV else Direction.NEXT
                                if (sign != direction) {
                                    direction = null
                                    break
                                }
                                if (--remaining < 0) {
                                    break
                                }
                            }
                            previous = point
                        }
                    }
                }

                // A cancelled or undecided direction falls through to CURRENT and snaps.
                when (direction ?: Direction.CURRENT) {
                    Direction.PREV -> {
                        if (!pdfView.isPageChangeLocked()) {
                            // While page changes are locked, neither PREV nor NEXT moves or snaps.
                            pdfView.jumpTo(firstVisiblePageIndex - pageOffset, true)
                        }
                    }
                    Direction.NEXT -> {
                        if (!pdfView.isPageChangeLocked()) {
                            val target = firstVisiblePageIndex + pageOffset
                            // A step past the last page snaps back instead of jumping.
                            if (target < pdfView.pageCounts) {
                                pdfView.jumpTo(target, true)
                            } else {
                                pdfView.snapToCurrentPage()
                            }
                        }
                    }
                    Direction.CURRENT, Direction.NONE -> {
                        // snap back to the current page
                        pdfView.snapToCurrentPage()
                    }
                }
            } else pdfView.snapToCurrentPage()
        }

        // finishScroll waits while an animation runs; touchPoints clears in every case.
        if (!animationManager.animating) pdfView.finishScroll()
        touchPoints.clear()
    }

    /**
     * Resets the page indicator only while it is active and ends the scroll handle only while it
     * can scroll.
     */
    private fun hideOverlays() {
        pdfView.pageNumInfoHandle?.let { handle ->
            if (handle.isActive()) handle.onReset()
        }
        pdfView.scrollHandle?.let { handle ->
            if (handle.canScroll()) handle.onScrollEnd()
        }
    }

    /**
     * Starts a scroller fling kept inside the current page. Horizontal: X runs from the page end
     * plus the view width to the page start; with fit width, maxY is half the page's overflow. For
     * example, pageHeight 2400 and height 1920 give maxY 240 and minY at most −480. Vertical: Y is
     * bounded by the page the same way, and X by the fit width.
     */
    private fun flingPage(velocityX: Float, velocityY: Float) {
        val start = pdfView.currentXOffset.toInt()
        val y = pdfView.currentYOffset.toInt()
        val pageStart = -pdfView.getPageOffset(pdfView.currentPage, pdfView.zoom)
        val pageEnd = pageStart - pdfView.getPageLength(pdfView.currentPage, pdfView.zoom)
        val minX: Float
        val maxX: Float
        val minY: Float
        val maxY: Float
        if (pdfView.layoutOptions.horizontal) {
            minX = pageEnd + pdfView.width
            maxX = pageStart
            if (pdfView.layoutOptions.fitMode == FitMode.WIDTH) {
                val pageHeight = pdfView.getPageHeight(pdfView.currentPage, pdfView.zoom)
                minY = min(-(pdfView.pdfLayoutInfo!!.getFitHeight() * pdfView.layoutZoom - pdfView.height), -(pageHeight - pdfView.height))
                maxY = (pageHeight - pdfView.height) / 2f
            } else {
                minY = -(pdfView.pdfLayoutInfo!!.getFitHeight() * pdfView.layoutZoom - pdfView.height)
                maxY = 0f
            }
        } else {
            minY = pageEnd + pdfView.height
            minX = -(pdfView.pdfLayoutInfo!!.getFitWidth() * pdfView.layoutZoom - pdfView.width)
            maxY = pageStart
            maxX = 0f
        }
        animationManager.stopScroller()
        animationManager.stopAnimation()
        animationManager.flinging = true
        animationManager.scroller.fling(
            start, y, velocityX.toInt(), velocityY.toInt(),
            minX.toInt(), maxX.toInt(),
            minY.toInt(), maxY.toInt()
        )
    }

    override fun isScaling(): Boolean = pdfView.isScaling()

    /**
     * Starts zooming and sets snapSuppressed until setAxisValue ends the zoom; axis 3 is ignored
     * while three-finger zoom is off. It always returns true.
     */
    override fun onAxisMove(axis: Int, value: Float): Boolean {
        if (axis == 3 && !pdfView.isThreeFingerZoomEnabled()) return true
        snapSuppressed = true
        pdfView.startZooming()
        return true
    }
}
