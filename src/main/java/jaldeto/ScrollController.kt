/*
 * Shows a draggable page-scroll handle laid over a PdfView, sized and placed along the PdfView's
 * scroll axis (x when horizontal, y otherwise). setupLayout adds it to the PdfView and stores the
 * reference that nearly every other method needs. Scroll updates arrive through setScroll and
 * scrollTo, which move the handle and set its page label. Each update shows the handle, and a hide
 * is queued on the main looper 1200 ms after the last one. Drags arrive either as plain
 * MotionEvents in onTouchEvent or as onStart, onMove and onEnd/cancel calls. Both paths share
 * touchOffset, then clamp, place and turn the handle position into a fraction for
 * setScrollProgress.
 */
package jaldeto

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.control.ViewMetrics
import app.input.DrawingGestureSession
import app.pagenav.ScrollControl
import app.writing.listeners.ViewTaskRunnable
import com.belvirix.flexcilnote.edu.R
import kotlin.math.abs
import kotlin.math.min
import pdfview.PdfView

/**
 * reversed picks the edge in horizontal layout: false keeps the handle 5 dp above the bottom, true
 * keeps it 5 dp below the top.
 */
class ScrollController(context: Context, val reversed: Boolean) : RelativeLayout(context), ScrollControl, DrawingGestureSession {

    /**
     * setPadding uses this as raw pixels, while updateDimensions adds 2 * padding * density to the
     * preset sizes (16 px at density 2).
     */
    val padding = 4
    /**
     * Starting values only: init replaces both from text metrics, and updateDimensions replaces
     * them again from dimension resources.
     */
    var sliderWidth = 55
    var sliderHeight = 26
    /**
     * Used only to measure text. Paint sizes are in pixels, so scrollTo's width test uses 11 px
     * text, while popupText draws at 11 dip.
     */
    val textPaint = Paint()

    /**
     * Posted by onScrollEnd with a 1200 ms delay. It is removed when a touch starts and by reset.
     */
    val slideHide: ViewTaskRunnable = ViewTaskRunnable(9, this)
    var pdfView: PdfView? = null
    val hideHandler: Handler
    /**
     * Reset in onStart, incremented in onMove, and checked in onEnd to decide whether the gesture
     * actually scrolled.
     */
    var touchMoveCount: Int = 0

    // Number of move events ignored before a drag starts scrolling
    val moveThreshold = 7

    /**
     * Movement limit for telling a tap from a drag, in pixels: 15 px at density 3.
     */
    val touchSlop = 5f * ViewMetrics.density
    /**
     * Set by onStart and cleared by onEnd and cancel. While it is null, onMove skips the slop
     * check and onEnd skips tap detection.
     */
    var downPoint: PointF? = null
    var isMovedDetected = false
    var touchToolType = 0

    val popupText = TextView(context)

    companion object {
        const val defaultFlag = 0
    }

    init {
        hideHandler = Handler(Looper.getMainLooper())
        val tvlp = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        tvlp.addRule(CENTER_IN_PARENT, TRUE)
        addView(popupText, tvlp)
        // Starting invisible makes canScroll false, so the first setScroll goes through onTop and
        // shows the handle.
        setVisibility(INVISIBLE)
        this.setTextColor(Color.BLACK)
        this.setTextSize(11)
        textPaint.setTextSize(11f)
        // Gives a starting width wide enough for a nine-character range label at 11 px.
        this.sliderWidth = textPaint.measureText("OOO - OOO").toInt()
        this.sliderHeight = ((textPaint.fontMetrics.bottom - textPaint.fontMetrics.top) * 2.5f).toInt()
    }


    /**
     * The preset dimensions describe a horizontal handle; in vertical layout width and height
     * swap. For example, presets of 100x40 px at density 2 become 116x56 horizontally and 56x116
     * vertically. Note mode uses the noteslider presets instead.
     */
    fun updateDimensions(pdf: PdfView) {
        val presetWidth = resources.getDimension(R.dimen.mainslider_width)
        val presetHeight = resources.getDimension(R.dimen.mainslider_height)
        val paddingPx = (2 * padding * ViewMetrics.density)

        var horzWidth = presetWidth + paddingPx
        var horzHeight = presetHeight + paddingPx
        
        val notePresetWidth = resources.getDimension(R.dimen.noteslider_width)
        val notePresetHeight = resources.getDimension(R.dimen.noteslider_height)
        
        var noteHorzW = notePresetWidth + paddingPx
        var noteHorzH = notePresetHeight + paddingPx

        val isHorizontalLayout = pdf.layoutConfig.isHorizontal
        val dynamicW = if (isHorizontalLayout) horzWidth else horzHeight
        val dynamicH = if (isHorizontalLayout) horzHeight else horzWidth

        val noteDynamicW = if (isHorizontalLayout) noteHorzW else noteHorzH
        val noteDynamicH = if (isHorizontalLayout) noteHorzH else noteHorzW

        sliderWidth = if (pdf.isNoteMode) noteDynamicW.toInt() else dynamicW.toInt()
        sliderHeight = if (pdf.isNoteMode) noteDynamicH.toInt() else dynamicH.toInt()

        // Overwrites any value set through topOffset with the toolbar height for this layout.
        this.margin = ViewMetrics.getToolbarHeightForLevel(isHorizontalLayout)
    }

    /**
     * Read only by getMargin, and only in vertical, non-note layout, where it is added to the top
     * margin.
     */
    private var margin = 0f

    /** Toolbar height the handle keeps clear of at the top; the editor sets it on toolbar changes. */
    var topOffset: Float
        get() = margin
        set(value) {
            margin = value
        }


    /**
     * Shows the handle only if it is hidden and the PdfView does not suppress it, telling the page
     * history handle first. It always queues the delayed hide.
     */
    override fun onTop() {
        if (!canScroll()) {
            val pdf = pdfView
            if (!(pdf?.isHandleSuppressed() ?: false)) {
                if (pdfView?.getPageHistoryHandle() != null) {
                    pdfView?.getPageHistoryHandle()?.onPageShown()
                }
                setVisibility(VISIBLE)
            }
        }
        onScrollEnd()
    }

    /**
     * The editor changed size (a panel animation ended, WritingFragment.updateJstyleForPage): a
     * pending hide is dropped and the handle hides now, to be placed anew by the next scroll.
     */
    fun reset() {
        hideHandler.removeCallbacks(slideHide)
        onBottom()
    }

    /** The delayed hide ([slideHide]) after scrolling stops: hides the handle as [onBottom] does. */
    fun endScrolling() = onBottom()

    /**
     * Tells the page history handle before hiding, so the two disappear together.
     */
    override fun onBottom() {
        if (pdfView?.getPageHistoryHandle() != null) {
            pdfView?.getPageHistoryHandle()?.onPageHidden()
        }
        setVisibility(INVISIBLE)
    }

    /**
     * Changes the fields of the existing layoutParams, so setupLayout must already have added the
     * view. It also refreshes the background for the current orientation and mode.
     */
    override fun onScrollStart() {
        val pdf = pdfView ?: return
        updateDimensions(pdf)
        this.layoutParams.width = sliderWidth
        this.layoutParams.height = sliderHeight
        
        val bgRes = if (pdf.layoutConfig.isHorizontal) {
            if (pdf.isNoteMode) R.drawable.ic_slider_note_horz else R.drawable.ic_slider_horz
        } else {
            if (pdf.isNoteMode) R.drawable.ic_slider_note_vert else R.drawable.ic_slider_vert
        }
        setBackground(ContextCompat.getDrawable(context, bgRes))
    }

    /**
     * Removing before posting leaves a single pending hide, so the 1200 ms always counts from the
     * latest call.
     */
    override fun onScrollEnd() {
        hideHandler.removeCallbacks(slideHide);
        hideHandler.postDelayed(slideHide, 1200L);
    }

    /**
     * Detaches from the PdfView but keeps the pdfView reference.
     */
    override fun onScrollReset() {
        if (pdfView != null) {
            (pdfView as ViewGroup).removeView(this)
        }
    }

    /**
     * Visibility doubles as the "handle showing" state that onTop and setScroll branch on.
     */
    override fun canScroll(): Boolean {
        return getVisibility() == VISIBLE
    }


    /**
     * Returns the pixels reserved at the start (first) and end (second) of the handle's travel.
     * Example: density 2, vertical, not compact, margin 100 gives (230, 250). In note mode, or
     * with no PdfView, both are 0.
     */
    private fun getMargin(): Pair<Float, Float> {
        val pdf = pdfView
        if (pdf == null || pdf.isNoteMode) return Pair(0f, 0f)

        // Vertical layout is treated as the case with the toolbar showing, so margin only applies
        // there.
        val isToolbarVisible = !pdf.layoutConfig.isHorizontal

        val topMargin: Float
        val bottomMargin: Float

        if (isToolbarVisible) {
            if (ViewMetrics.isCompactLayout()) {
                topMargin = ViewMetrics.density * 38f + margin
                bottomMargin = ViewMetrics.density * 99f
            } else {
                topMargin = ViewMetrics.density * 65f + margin
                bottomMargin = ViewMetrics.density * 125f
            }
        } else {
            topMargin = if (ViewMetrics.isCompactLayout()) ViewMetrics.density * 38f else ViewMetrics.density * 86f
            bottomMargin = topMargin
        }
        
        return Pair(topMargin, bottomMargin)
    }

    fun setTextColor(color: Int) {
        this.popupText.setTextColor(color)
    }

    fun setTextSize(size: Int) {
        this.popupText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size.toFloat())
    }

    /**
     * Travel length along the scroll axis: PdfView extent minus handle extent. A height of 2000
     * with sliderHeight 116 gives 1884.
     */
    private fun getPdfViewSize(): Float {
        val pdf = pdfView ?: return 0f
        return if (pdf.layoutConfig.isHorizontal) (pdf.width - sliderWidth).toFloat() else (pdf.height - sliderHeight).toFloat()
    }

    /**
     * Clamps only the lower bound; callers pass values already clamped by clampPosition. The cross
     * axis is recomputed on every call.
     */
    private fun setPosition(xOrYPos: Float) {
        var xPos = xOrYPos
        if (xPos.isInfinite() || xPos.isNaN()) return
        
        val pdf = pdfView ?: return
        val margins = getMargin()

        if (pdf.layoutConfig.isHorizontal) {
            if (xPos < margins.first) {
                xPos = margins.first
            }
            setX(xPos)
            var y = ViewMetrics.density * 5.0f
            if (!reversed) {
                y = (pdf.height - getHeight()) - y
            }
            setY(y.toFloat())
        } else {
            if (xPos < margins.first) {
                xPos = margins.first
            }
            var width = getWidth()
            // When the laid-out width equals sliderHeight, sliderWidth is used instead for the
            // right-edge alignment.
            if (getWidth() == sliderHeight) {
                width = sliderWidth
            }
            setY(xPos)
            // inverted is a constant false, so the handle sits at the right edge, inset by
            // slider_vertical_right_margin except in compact layout.
            val x = if (inverted) 0f else (pdf.width - width) - (if (ViewMetrics.isCompactLayout()) 0f else getResources().getDimension(R.dimen.slider_vertical_right_margin))
            setX(x)
        }
        invalidate()
    }

    /**
     * Touches are passed to the superclass when there is no PdfView, no pages, or the PdfView is
     * locked.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val pdf = pdfView
        if (pdf == null || (pdf.getPageCounts() <= 0 || pdf.isLocked())) {
            return super.onTouchEvent(event)
        }
        if (event.action == MotionEvent.ACTION_MOVE) {
            // Example: at down the handle y is 500 and rawY is 530, so touchOffset is 30. A move
            // to rawY 630 places the handle at 600, and the grab point stays under the finger.
            val xOrYPos = if(pdf.layoutConfig.isHorizontal) event.rawX - touchOffset else event.rawY - touchOffset
            val constrained = clampPosition(xOrYPos)
            setPosition(constrained)
            pdf.setScrollProgress(toProgress(constrained))

            return true
        }
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_POINTER_DOWN) {
            pdf.scrollAnimator.stop()
            hideHandler.removeCallbacks(slideHide)
            val rawPos = if(pdf.layoutConfig.isHorizontal) event.rawX else event.rawY
            val currentX = if(pdf.layoutConfig.isHorizontal) x else y
            // Because the offset comes from the current position, the position computed next
            // equals that position, so the down only re-clamps it and syncs the scroll.
            touchOffset = rawPos - currentX
            val xOrYPos = if(pdf.layoutConfig.isHorizontal) event.rawX else event.rawY
            
            val constrained = clampPosition(xOrYPos - touchOffset)
            setPosition(constrained)
            pdf.setScrollProgress(toProgress(constrained))
            return true
        }
        // Release queues the hide and lets the PdfView settle. Tap detection exists only in the
        // onEnd path.
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_POINTER_UP) {
            onScrollEnd()
            pdf.settlePosition()
            return true
        }
        return super.onTouchEvent(event)
    }

    /**
     * Shared by onTouchEvent and onStart/onMove. Both compute it in screen coordinates at touch
     * start.
     */
    var touchOffset = 0f

    override fun onMove(pt: PointF, touchScreen: PointF) {
        // onStart resets the count to 0, so the first six calls are ignored and scrolling starts
        // on the seventh.
        touchMoveCount += 1
        if (touchMoveCount < moveThreshold) return

        // Positions use touchScreen coordinates, while the slop check below uses pt, matching
        // downPoint from onStart.
        val pdf = pdfView ?: return

        pdf.onHandleDragged()

        val xOrYPos = if (pdf.layoutConfig.isHorizontal) touchScreen.x else touchScreen.y
        val constrained = clampPosition(xOrYPos - touchOffset)
        setPosition(constrained)
        pdf.setScrollProgress(toProgress(constrained))

        val downPos = downPoint
        if (downPos != null) {
            val delta = if (pdf.layoutConfig.isHorizontal) {
                abs(downPos.x - pt.x)
            } else {
                abs(downPos.y - pt.y)
            }
            if (delta > touchSlop) {
                isMovedDetected = true
            }
        }

        // Reports a 1-based first page and a last page capped at the page count. With currentPage
        // 4, 2 visible pages and 10 pages, it reports (5, 6, 10).
        pdfView?.let {
            val currentPage = it.currentPage + 1
            val pageCount = min(it.getPageCounts(), it.getVisiblePageCount(it.currentPage) + it.currentPage)
            it.listener?.onPageRangeChanged(currentPage, pageCount, it.getPageCounts())
        }
    }

    /**
     * Unlike onEnd, this always settles and refreshes whatever touchMoveCount is, and notifies no
     * listener and sends no jump or click.
     */
    override fun cancel() {
        setPressed(false)
        onScrollEnd()
        isMovedDetected = false
        downPoint = null
        pdfView?.settlePosition()
        pdfView?.refresh("onTouchEnd_scrollhandle")
    }

    /**
     * The release listener and onPageJumped are always called. Settling, refreshing and aligning
     * happen only if onMove got past moveThreshold.
     */
    override fun onEnd(pt: PointF, touchScreen: PointF) {
        setPressed(false)
        val pdf = pdfView ?: return
        pdf.listener?.onScrollHandleReleased()
        if(touchMoveCount >= moveThreshold) {
            onScrollEnd()
            pdfView?.settlePosition()
            pdfView?.refresh("onTouchEnd_scrollhandle")
            pdfView?.alignToPage()
        }

        pdfView?.let {
            val pageAtEnd = it.getCurrentSelectedPage()
            it.listener?.onPageJumped(pageAtEnd, startSelectedPage)
        }

        if (downPoint != null) {
            // It counts as a tap only if no move went beyond touchSlop and the final point is also
            // within it. A tap fires onScrollHandleClicked and requeues the hide.
            if (!isMovedDetected) {
                val delta = if (pdf.layoutConfig.isHorizontal) {
                    abs(downPoint!!.x - pt.x)
                } else {
                    abs(downPoint!!.y - pt.y)
                }
                if (delta < touchSlop) {

                    pdfView?.let { view ->
                        view.listener?.onScrollHandleClicked(view)
                    }
                    onScrollEnd()
                }
            }

            isMovedDetected = false
            downPoint = null
        }
    }
    /**
     * Hidden handles never match. pt must be in the same writing-view coordinates that
     * ViewMetrics.getRectInWritingView returns.
     */
    fun hitTest(pt: PointF): Boolean {
        if (getVisibility() != VISIBLE) return false
        return ViewMetrics.getRectInWritingView(this).contains(pt.x.toInt(), pt.y.toInt())
    }

    /**
     * The animator is stopped and the hide cancelled first, so neither moves nor hides the handle
     * during the drag. The start page is recorded for onEnd's onPageJumped.
     */
    override fun onStart(nEventTouchTool: Int, pt: PointF, touchScreen: PointF) {
        val pdf = pdfView ?: return

        this.touchToolType = nEventTouchTool

        pdf.scrollAnimator.stop()
        hideHandler.removeCallbacks(slideHide)
        val rawPos = if (pdf.layoutConfig.isHorizontal) touchScreen.x else touchScreen.y
        val currentPos = if (pdf.layoutConfig.isHorizontal) x else y
        touchOffset = rawPos - currentPos

        val xOrYPos = if (pdf.layoutConfig.isHorizontal) touchScreen.x else touchScreen.y
        val constrained = clampPosition(xOrYPos - touchOffset)
        setPosition(constrained)
        pdf.setScrollProgress(toProgress(constrained))

        startSelectedPage = pdf.getCurrentSelectedPage()

        downPoint = PointF(pt.x, pt.y)
        isMovedDetected = false
        touchMoveCount = 0
        setPressed(true)
    }

    /**
     * Stays -1 until the first onStart.
     */
    var startSelectedPage = -1

    override val touchStartToolType: Int
        get() = touchToolType

    /**
     * A range wider than sliderWidth at 11 px is split across two lines, for example "120 - 135"
     * becomes " 120 -\n    135". A single page is never split. The text is set only when it
     * differs.
     */
    override fun scrollTo(startPage: Int, endPage: Int) {
        val pageText =  if (startPage == endPage) {
            startPage.toString()
        } else {
            String.format("%d - %d", startPage, endPage)
        }

        var finalText = pageText
        if (textPaint.measureText(pageText) > sliderWidth) {

            if (startPage != endPage) {
                finalText = String.format(" %d -\n    %d", startPage, endPage)
            }
        }

        if (this.popupText.text != finalText) {
            this.popupText.text = finalText
        }
    }

    /**
     * Maps the fraction onto the travel between margins. With travel 1884 and margins (230, 250),
     * 0.5 gives (1884 - 480) * 0.5 = 702, so y = 932. The clamp to [0, travel] is applied before
     * the start margin is added.
     */
    override fun setScroll(percent: Float) {
        if (percent.isInfinite() || percent.isNaN()) return
        // A scroll shows the handle (with the page history bar); it hides 1.2 s after the last one.
        if (!canScroll()) onTop() else onScrollEnd()
        
        val pdf = pdfView ?: return
        val margins = getMargin()
        
        var pos = (getPdfViewSize() - margins.first - margins.second) * percent
        
        if (pos < 0f) pos = 0f
        if (pos > getPdfViewSize()) pos = getPdfViewSize()

        if (pdf.layoutConfig.isHorizontal) {
            setX(pos + margins.first)
            var y = ViewMetrics.density * 5.0f
            if (!reversed) {
                y = (pdf.height - getHeight()) - y
            }
            setY(y.toFloat())
        } else {
            setY(pos + margins.first)
            var width = getWidth()
            if (getWidth() == sliderHeight) {
                width = sliderWidth
            }
            val x = if (inverted) 0f else (pdf.width - width) - (if (ViewMetrics.isCompactLayout()) 0f else getResources().getDimension(R.dimen.slider_vertical_right_margin))
            setX(x)
        }
        invalidate()
    }

    /**
     * Keeps positions within [start margin, travel - end margin]. If the margins overlap, the
     * upper bound wins because it is applied last.
     */
    fun clampPosition(posFromTouch: Float): Float {
        val margins = getMargin()
        var pos = posFromTouch
        if (pos < margins.first) {
            pos = margins.first
        }
        val maxLimit = getPdfViewSize()
        if (pos > maxLimit - margins.second) {
            pos = getPdfViewSize() - margins.second
        }
        return pos
    }

    // Maps a handle position between the margins to a scroll fraction
    fun toProgress(pos: Float): Float {
        val margins = getMargin()
        return (pos - margins.first) / (getPdfViewSize() - margins.first - margins.second)
    }

    val inverted = false
    /**
     * Must run before the other methods, which mostly return early while pdfView is null. It sizes
     * the handle, picks the background, sets padding, and adds the view with one alignment rule.
     */
    override fun setupLayout(pdf: PdfView) {
        updateDimensions(pdf)
        
        val pos: Int
        val bgRes: Int
        
        if (pdf.layoutConfig.isHorizontal) {
            // reversed picks which addRule verb aligns the handle in horizontal layout, matching
            // the y chosen in setScroll and setPosition.
            pos = if (reversed) 10 else 12
            bgRes = if (pdf.isNoteMode) R.drawable.ic_slider_note_horz else R.drawable.ic_slider_horz
        } else {
            pos = if (inverted) 9 else 11
            bgRes = if (pdf.isNoteMode) R.drawable.ic_slider_note_vert else R.drawable.ic_slider_vert
        }
        
        setBackground(ContextCompat.getDrawable(context, bgRes))
        
        val lp = LayoutParams(sliderWidth, sliderHeight)
        lp.setMargins(0, 0, 0, 0)
        setPadding(padding, padding, padding, padding)
        
        lp.addRule(pos)
        pdf.addView(this, lp)
        // Assigned after addView, so the handle is attached before any method starts using the
        // PdfView.
        this.pdfView = pdf
    }

}
