/*
 * Builds and runs a page-history bar with a previous and a next side inside a PdfView. setupLayout
 * inflates the bar into the given PdfView and keeps its child views. refreshPages then sizes and
 * orients those views, either as a strip along the bottom edge or as a column along the right
 * edge, and reapplies the stored page numbers. setPrevText and setNextText store 1-based page
 * numbers, where -1 means none, and show or hide each side to match. Only hitTest refreshes the
 * hit rects that onStart and onEnd test, so it has to run before them for a touch to land; onEnd
 * then asks pdfView's listener to move through the history.
 */
package com.belvirix.flexcilnote.writingView.writingContent.scroll

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.control.ViewMetrics
import app.input.DrawingGestureSession
import app.pagenav.PageNavigator
import androidx.core.content.ContextCompat
import com.belvirix.flexcilnote.edu.R
import pdfview.PdfView

class PDFPageHistoryLayoutHandle : RelativeLayout, PageNavigator, DrawingGestureSession {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Records the tool type passed to the latest onStart; only this class can change it.
     */
    override var touchStartToolType: Int = 0
        private set

    var pdfView: PdfView? = null

    /**
     * Extra top margin for the vertical bar, applied only by the next refreshPages.
     */
    var topOffset: Float = 0f

    private var rootLayout: RelativeLayout? = null
    private var historyLayout: LinearLayout? = null
    private var prevLayout: LinearLayout? = null
    private var prevButton: ImageButton? = null
    private var prevText: TextView? = null
    private var divider: View? = null
    private var nextLayout: LinearLayout? = null
    private var nextButton: ImageButton? = null
    private var nextText: TextView? = null
    /**
     * Copied from pdfView's layoutConfig on each refreshPages, and picks both the layout and the
     * icon set in onStart and onEnd.
     */
    private var isHorizontal: Boolean = true
    /**
     * Both rects stay empty until hitTest fills them, and an empty Rect contains no point.
     */
    private var prevHitRect = Rect()
    private var nextHitRect = Rect()
    /**
     * 1-based page numbers shown on each side, with -1 meaning that side has no page; refreshPages
     * re-sends them so a new layout keeps them.
     */
    private var prevPage = -1
    private var nextPage = -1
    private var buttonSize = 0
    private var textSize = 0
    private var toScrollMargin = 0
    private var sliderHeight = 0
    private var bottomMargin = 0
    private var horizontalMargin = 0

    /**
     * The bar uses INVISIBLE rather than GONE here, while setupLayout starts it GONE, so it stays
     * hidden until the first onPageShown.
     */
    override fun onPageShown() {
        rootLayout?.visibility = View.VISIBLE
    }

    override fun onPageHidden() {
        rootLayout?.visibility = View.INVISIBLE
    }

    override fun refreshPages() {
        // Needs setupLayout to have run first; before that pdfView is null and nothing is laid
        // out.
        val view = pdfView ?: return

        isHorizontal = view.layoutConfig.isHorizontal
        buttonSize = resources.getDimension(R.dimen.pdfview_pagehistory_button_size).toInt()
        toScrollMargin = resources.getDimension(R.dimen.pdfview_pagehistory_toScroll_margin).toInt()
        sliderHeight = resources.getDimension(R.dimen.mainslider_height).toInt()
        horizontalMargin = resources.getDimension(R.dimen.pdfview_pagenumber_info_marginHorizontal).toInt()

        // For example, at density 2 a horizontal bar gets 86 px of text width and a 20 px bottom
        // margin. A vertical bar gets 58 px of text height and 12 px plus the slider margin, or 11
        // px in the compact layout.
        if (isHorizontal) {
            textSize = (43 * ViewMetrics.density).toInt()
            bottomMargin = (ViewMetrics.density * 10).toInt()
        } else {
            textSize = (29 * ViewMetrics.density).toInt()
            bottomMargin = (ViewMetrics.density * 6).toInt()
            bottomMargin += if (ViewMetrics.isCompactLayout())
                -1
            else
                resources.getDimension(R.dimen.slider_vertical_right_margin).toInt()
        }

        // Horizontal: a full-width strip of sliderHeight, aligned to the bottom and inset by
        // horizontalMargin on both sides. Its order is button, number, divider, number, button.
        if (isHorizontal) {
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                sliderHeight).apply {
                addRule(ALIGN_PARENT_BOTTOM)
                setMargins(horizontalMargin, 0,
                    horizontalMargin, bottomMargin)
            }.run {
                historyLayout?.layoutParams = this
                historyLayout?.orientation = LinearLayout.HORIZONTAL
            }

            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT).run {
                prevLayout?.layoutParams = this
                prevLayout?.orientation = LinearLayout.HORIZONTAL
            }

            LinearLayout.LayoutParams(buttonSize, ViewGroup.LayoutParams.MATCH_PARENT).apply { gravity = Gravity.CENTER_HORIZONTAL }.run {
                prevButton?.layoutParams = this
                prevButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pagehistory_prev))
            }

            LinearLayout.LayoutParams(textSize, ViewGroup.LayoutParams.MATCH_PARENT).run {
                prevText?.layoutParams = this
                prevText?.gravity = Gravity.CENTER_VERTICAL
            }

            // The divider is a line one density step thick, truncated (2.75 gives 2 px). Weight 1
            // stretches it over the space left between the two sides, kept toScrollMargin away
            // from each.
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewMetrics.density.toInt()).apply {
                setMargins(toScrollMargin, 0, toScrollMargin, 0)
                weight = 1.0F
                gravity = Gravity.CENTER
            }.run {
                divider?.layoutParams = this
            }
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT).run {
                nextLayout?.layoutParams = this
                nextLayout?.orientation = LinearLayout.HORIZONTAL
            }

            LinearLayout.LayoutParams(textSize, ViewGroup.LayoutParams.MATCH_PARENT).run {
                nextText?.layoutParams = this
                nextText?.gravity = Gravity.CENTER_VERTICAL
            }

            LinearLayout.LayoutParams(buttonSize, ViewGroup.LayoutParams.MATCH_PARENT).apply { gravity = Gravity.CENTER_HORIZONTAL }.run {
                nextButton?.layoutParams = this
                nextButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pagehistory_next))
            }

        } else {
            // Vertical: a column sliderHeight wide, aligned right, with bottomMargin used as the
            // right inset.
            RelativeLayout.LayoutParams(sliderHeight, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                addRule(ALIGN_PARENT_RIGHT)
                // Top margin adds topOffset to 10 dp and bottom margin is 74 dp; at density 2 with
                // topOffset 100 that gives 120 px and 148 px.
                setMargins(0, (10 * ViewMetrics.density + topOffset).toInt(), bottomMargin, (ViewMetrics.density * 74).toInt())
            }.run {
                historyLayout?.layoutParams = this
                historyLayout?.orientation = LinearLayout.VERTICAL
            }
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).run {
                prevLayout?.layoutParams = this
                prevLayout?.orientation = LinearLayout.VERTICAL
            }

            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonSize).run {
                prevButton?.layoutParams = this
                prevButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pagehistory_prev_horizontal))
            }

            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, textSize).run {
                prevText?.layoutParams = this
                prevText?.gravity = Gravity.CENTER_VERTICAL
            }

            // The same stretched divider turned on its side: one density step wide, filling the
            // height between the sides.
            LinearLayout.LayoutParams(ViewMetrics.density.toInt(), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                setMargins(0, toScrollMargin, 0, toScrollMargin)
                weight = 1.0F
                gravity = Gravity.CENTER
            }.run {
                divider?.layoutParams = this
            }

            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).run {
                nextLayout?.layoutParams = this
                nextLayout?.orientation = LinearLayout.VERTICAL
            }

            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, textSize).run {
                nextText?.layoutParams = this
                nextText?.gravity = Gravity.CENTER_VERTICAL
            }

            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonSize).run {
                nextButton?.layoutParams = this
                nextButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pagehistory_next_horizontal))
            }
        }

        // Reapplies the stored pages, so visibility and text match the new layout.
        setPrevText(prevPage)
        setNextText(nextPage)
    }

    /**
     * Only detaches the inflated bar from pdfView; the child view fields and stored pages are
     * kept.
     */
    override fun clearPages() {
        rootLayout?.let {
            pdfView?.removeView(it)
        }
    }

    /**
     * Shows index + 1 on the previous side (index 4 shows 5) and clears the next side.
     */
    override fun setCurrentPage(index: Int) {
        setPrevText(index + 1)
        setNextText(-1)
    }

    /**
     * Only highlights the touched side; navigation waits for onEnd.
     */
    override fun onStart(toolType: Int, point: PointF, pointRaw: PointF) {
        touchStartToolType = toolType
        // point is in writing-view coordinates, like the rects hitTest builds.
        if (prevHitRect.contains(point.x.toInt(), point.y.toInt())) {
            // A side with no page gets no pressed look.
            if (prevPage == -1)
                return
            prevLayout?.background = ContextCompat.getDrawable(context, R.drawable.bg_pagehistory_s)
            prevText?.setTextColor(ContextCompat.getColor(context, R.color.color_pagehistory_text_s))
            if (isHorizontal) {
                prevButton?.setImageDrawable(ContextCompat.getDrawable( context, R.drawable.ic_pagehistory_prev_s))
            } else {
                prevButton?.setImageDrawable(ContextCompat.getDrawable( context, R.drawable.ic_pagehistory_prev_horizontal_s))
            }
        } else if (nextHitRect.contains(point.x.toInt(), point.y.toInt())) {
            if (nextPage == -1)
                return
            nextLayout?.background = ContextCompat.getDrawable( context, R.drawable.bg_pagehistory_s)
            nextText?.setTextColor(ContextCompat.getColor(context, R.color.color_pagehistory_text_s))
            if (isHorizontal) {
                nextButton?.setImageDrawable(ContextCompat.getDrawable( context, R.drawable.ic_pagehistory_next_s))
            } else {
                nextButton?.setImageDrawable(ContextCompat.getDrawable( context, R.drawable.ic_pagehistory_next_horizontal_s))
            }
        }
    }

    override fun onMove(point: PointF, pointRaw: PointF) {
    }

    override fun cancel() {
    }

    /**
     * Resets both sides to the normal look whatever was pressed, so a drag that ends elsewhere
     * still clears the highlight.
     */
    override fun onEnd(point: PointF, pointRaw: PointF) {
        nextLayout?.background = ContextCompat.getDrawable(context, R.drawable.bg_pagehistory)
        nextText?.setTextColor(ContextCompat.getColor(context, R.color.color_pagehistory_text))
        prevLayout?.background = ContextCompat.getDrawable(context, R.drawable.bg_pagehistory)
        prevText?.setTextColor(ContextCompat.getColor(context, R.color.color_pagehistory_text))
        if (isHorizontal) {
            prevButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pagehistory_prev))
            nextButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pagehistory_next))
        } else {
            prevButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pagehistory_prev_horizontal))
            nextButton?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pagehistory_next_horizontal))
        }

        // Navigation follows where the touch ends, not where it began. A side left INVISIBLE by a
        // -1 page is not shown, so hitTest gives it an empty rect and it can't match.
        if (nextHitRect.contains(point.x.toInt(), point.y.toInt())) {
            pdfView?.listener?.goToNextHistoryPage()
        } else if (prevHitRect.contains(point.x.toInt(), point.y.toInt())) {
            pdfView?.listener?.goToPrevHistoryPage()
        }
    }

    /**
     * Keeps the layout INVISIBLE rather than GONE for -1, so the other side and the divider keep
     * their places.
     */
    override fun setNextText(page: Int) {
        nextPage = page
        if (nextPage != -1) {
            nextLayout?.visibility = View.VISIBLE
        } else {
            nextLayout?.visibility = View.INVISIBLE
        }

        // In the compact layout only the button is shown, the page number is hidden
        if (ViewMetrics.isCompactLayout()) {
            // In the compact layout the number keeps its old text; a shown number is set to GONE
            // once and otherwise left as it is.
            nextText?.run {
                if (visibility == View.VISIBLE) {
                    nextText?.visibility = View.GONE
                } else {
                    return
                }
            }
        } else {
            // Outside compact layout, -1 shows "-" instead of a number.
            if (nextPage != -1) {
                nextText?.text = nextPage.toString()
            } else {
                nextText?.text = "-"
            }

            // Touches visibility only when the number is not already shown, which also brings back
            // one hidden by the compact branch.
            nextText?.run {
                if (visibility == View.VISIBLE)
                    return
            }

            nextText?.run {
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * Same rules as setNextText, applied to the previous side.
     */
    override fun setPrevText(page: Int) {
        prevPage = page
        if (prevPage != -1) {
            prevLayout?.visibility = View.VISIBLE
        } else {
            prevLayout?.visibility = View.INVISIBLE
        }

        // In the compact layout only the button is shown, the page number is hidden
        if (ViewMetrics.isCompactLayout()) {
            prevText?.run {
                if (visibility == View.VISIBLE) {
                    prevText?.visibility = View.GONE
                } else {
                    return
                }
            }
        } else {
            if (prevPage != -1) {
                prevText?.text = prevPage.toString()
            } else {
                prevText?.text = "-"
            }

            prevText?.run {
                if (visibility == View.VISIBLE)
                    return
            }

            prevText?.run {
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * Must run before refreshPages and hitTest, since they work on the views and pdfView set here.
     */
    override fun setupLayout(pdfView: PdfView) {
        val inflater = LayoutInflater.from(context)
        // Inflated without a parent, so the root's own layout sizes are not applied.
        rootLayout = inflater.inflate(R.layout.pdfview_pagehistory_layout, null, false) as RelativeLayout?

        historyLayout = rootLayout?.findViewById(R.id.id_ll_page_history_layout)
        prevLayout = rootLayout?.findViewById<View>(R.id.ll_page_history_prev) as? LinearLayout
        prevButton = rootLayout?.findViewById<View>(R.id.id_page_history_prev_btn) as? ImageButton
        prevText = rootLayout?.findViewById<View>(R.id.id_page_history_prev_text) as? TextView
        divider = rootLayout?.findViewById(R.id.id_page_history_line)
        nextLayout = rootLayout?.findViewById<View>(R.id.ll_page_history_next) as? LinearLayout
        nextButton = rootLayout?.findViewById<View>(R.id.id_page_history_next_btn) as? ImageButton
        nextText = rootLayout?.findViewById<View>(R.id.id_page_history_next_text) as? TextView

        // Starts GONE; onPageShown makes it visible.
        rootLayout?.visibility = View.GONE
        // The layout fills pdfView, so refreshPages' bottom and right alignments place the bar
        // along pdfView's edge (inflated without a parent it kept none of its own sizes).
        pdfView.addView(rootLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        this.pdfView = pdfView
    }

    /**
     * Turns the stored 1-based page into a 0-based index, passing -1 through: page 5 gives 4, and
     * none stays -1.
     */
    override fun getPrevIndex() : Int {
        return if (prevPage != -1) {
            prevPage - 1
        } else {
            prevPage
        }
    }

    /**
     * Same conversion as getPrevIndex for the next side.
     */
    override fun getNextIndex() : Int {
        return if (nextPage != -1) {
            nextPage - 1
        } else {
            nextPage
        }
    }

    /** Whether the page view shows without the app bars (then no toolbar offset applies). */
    val isFullScreen: Boolean get() = pdfView?.displayState?.isFullScreen == true

    /**
     * Whether a point of the writing view lies on a shown side of the bar. The bar is the inflated
     * layout in pdfView (this handle is not in the view tree); its sides' places are the hit rects
     * onStart and onEnd test.
     */
    fun hitTest(point: android.graphics.PointF): Boolean {
        // Rebuilds both rects on each call; a side that is not shown, or is missing, gets an empty
        // rect.
        prevHitRect = prevLayout?.takeIf { it.isShown }?.let { ViewMetrics.getRectInWritingView(it) } ?: Rect()
        nextHitRect = nextLayout?.takeIf { it.isShown }?.let { ViewMetrics.getRectInWritingView(it) } ?: Rect()
        return prevHitRect.contains(point.x.toInt(), point.y.toInt()) || nextHitRect.contains(point.x.toInt(), point.y.toInt())
    }
}
