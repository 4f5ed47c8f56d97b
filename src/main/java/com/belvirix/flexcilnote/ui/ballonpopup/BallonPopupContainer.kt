/*
 * Shows a dimmed full-screen balloon: a content view placed beside an anchor rectangle, with an
 * arrow pointing at it, plus an inner container for a nested colour picker. Callers first inflate
 * a layout through inflateContent, inflateWithExclusion or prepareColorChange, which reset the
 * backdrop and record the available size. They then pass the inflated view to a show method, which
 * picks a side, computes arrow and content coordinates in positionContent or showColorChange,
 * attaches the content and fades it in through animatePopup. Closing goes through
 * animatePopup(false), reached from taps outside the content, from the content's own controller or
 * from hidePopup. inflateWithExclusion also uses a one-shot layout listener and dispatchDraw to
 * draw a bitmap of one view over the dim.
 */
package com.belvirix.flexcilnote.ui.ballonpopup

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Size
import android.util.SizeF
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.fragment.app.ViewPostRunnable

import app.popup3.PopupCallback
import app.control.DrawingResources
import app.control.ViewMetrics
import app.dispatch2.DispatchTask
import app.menu.ViewIterable
import app.popup3.AudioOptionsView
import app.document.popup.BallonCallback

import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorChangeLayout
import com.belvirix.flexcilnote.ui.ballonpopup.pentools.PenEditingLayout

/**
 * The container is its own gesture listener: touches reaching it go to gestureDetector, and those
 * callbacks decide whether a tap closes the popup. The arrow, content and inner-container fields
 * are looked up by id in onFinishInflate, so they stay null unless the inflated layout holds views
 * with those ids.
 */
class BallonPopupContainer(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), GestureDetector.OnGestureListener {

    /** Listener type of the editor's pen popup (WritingViewCallbacks.showPenPopup); its only caller passes null. */
    interface PopupListener
    /**
     * Side of the anchor the content is placed on; the arrow sits between the anchor and the
     * content on that side.
     */
    enum class Direction {
        TOP, BOTTOM, LEFT, RIGHT
    }

    companion object {
        /**
         * Used as a literal zero for coordinates, measure specs, elevation and arrow offsets.
         */
        const val DEFAULT_VALUE = 0

        @JvmStatic
        fun prepareColorChange(container: BallonPopupContainer, availableSize: Size): ViewGroup? {
            val inner = container.innerContainer ?: return null
            inner.setBackgroundColor(inner.context.getColor(R.color.color_dimmed_ballon_bg))
            inner.contentLayout?.setBackgroundResource(R.drawable.ballon_roundrect_bg)
            inner.contentLayout?.setAlpha(1f)
            inner.arrowHorz?.setAlpha(1f)
            inner.arrowVert?.setAlpha(1f)
            inner.contentLayout?.elevation = DEFAULT_VALUE.toFloat()
            inner.useFilledStyle = true
            // The inner container uses this size for its own side choice and clamping, not this
            // container's size.
            inner.screenSize = Size(availableSize.width, availableSize.height)
            return LayoutInflater.from(inner.context).inflate(R.layout.ballon_shape_custom_color_change_layout, inner.contentLayout, false) as? ViewGroup
        }
    }

    /**
     * Filled in by onFinishInflate. Every use goes through ?., so a missing view just skips that
     * step.
     */
    var arrowVert: ImageView? = null
    var arrowHorz: ImageView? = null
    var innerContainer: BallonInnerPopupContainer? = null
    var contentLayout: BallonContentLayout? = null
    private val gestureDetector = GestureDetector(context, this)
    /**
     * When true, the next resetBackground leaves the backdrop, content background, alphas,
     * elevation and dismissOnTouch as they are. Both inflate methods clear it right after that
     * reset, so it protects a single inflate.
     */
    public var keepState: Boolean = false
    /**
     * When true, any touch-down that reaches this container starts the fade-out. resetBackground
     * turns it off.
     */
    var dismissOnTouch: Boolean = false
    /**
     * Area used for side choice and clamping; it is replaced by the size passed to each inflate
     * call.
     */
    private var screenSize: Size = Size(ViewMetrics.screenSize.width, ViewMetrics.screenSize.height)
    /**
     * Set on each placement; animatePopup swaps in the horizontal no-padding background when it is
     * true.
     */
    private var useHorzBackground: Boolean = false
    /**
     * Filled style uses solid arrow drawables with no arrow shift. Stroke style, chosen by
     * useFilled false in inflateContent, uses outline arrows shifted by the offsets below.
     */
    private var useFilledStyle: Boolean = true
    /**
     * Pixel shifts for outline arrows: positionContent moves a side arrow by arrowOffsetHorz
     * toward the content, and an up or down arrow by arrowOffsetVert toward the content.
     */
    private val arrowOffsetHorz = 2.5f * ViewMetrics.density
    private val arrowOffsetVert = 2.1f * ViewMetrics.density
    /**
     * Snapshot state is filled by inflateWithExclusion's layout listener and drawn and cleared by
     * dispatchDraw; snapshotPending marks that a bitmap is waiting to be drawn.
     */
    private var snapshotRect: Rect = Rect()
    private var snapshotBitmap: Bitmap? = null
    private var snapshotPending = false
    /**
     * Smallest gap, 10dp, kept between a top- or bottom-placed balloon and the left and right
     * screen edges.
     */
    public var minScreenMarginHorz: Float = ViewMetrics.density * 10.0f
    /**
     * screenHeight subtracts this from the stored height, so bottom placement and vertical
     * clamping stay above it.
     */
    var navbarSize: Int = 0
    /**
     * Set by positionContent to the shown view when it is an AudioOptionsView, else null;
     * animatePopup notifies it on close.
     */
    public var currentContent: AudioOptionsView? = null

    /**
     * Example: a stored height of 2000 with navbarSize 120 leaves 1880 for the balloon.
     */
    val screenHeight: Int
        get() = screenSize.height - navbarSize

    /**
     * Returns this container to the dimmed, filled look and turns off dismissOnTouch, unless
     * keepState asks to keep the current state.
     */
    private fun resetBackground() {
        if (!keepState) {
            setBackgroundColor(context.getColor(R.color.color_dimmed_ballon_bg))
            contentLayout?.setBackgroundResource(R.drawable.ballon_roundrect_bg)
            contentLayout?.setAlpha(1f)
            arrowHorz?.setAlpha(1f)
            arrowVert?.setAlpha(1f)
            contentLayout?.elevation = DEFAULT_VALUE.toFloat()
            dismissOnTouch = false
        }
    }

    /**
     * Renders view into a new bitmap over the long-select colour. A view with no size yet is first
     * measured unconstrained and laid out at its measured size. Any exception, such as
     * createBitmap rejecting a zero width or height, gives null.
     */
    fun captureView(view: View): Bitmap? {
        return try {
            if (view.width <= 0 || view.height <= 0) {
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(DEFAULT_VALUE, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(DEFAULT_VALUE, View.MeasureSpec.UNSPECIFIED)
                )
                view.layout(DEFAULT_VALUE, DEFAULT_VALUE, view.measuredWidth, view.measuredHeight)
            }
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(context.getColor(R.color.color_side_item_long_select))
            canvas.save()
            view.draw(canvas)
            canvas.restore()
            bitmap
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Fades out without a callback; close() leads here too.
     */
    fun hidePopup() {
        animatePopup(false, null)
    }

    /**
     * Set while a side list item is dragged from under its menu: the backdrop turns clear so the
     * list shows undimmed, and the menu stays up.
     */
    var hideDim: Boolean = false
        set(value) {
            field = value
            setBackgroundColor(context.getColor(if (value) R.color.colorTransparent else R.color.color_dimmed_ballon_bg))
        }

    fun close() = hidePopup()

    /** Hides (or shows) the popup with its animation; [callback] hears when it ends. */
    fun hidePopup(show: Boolean, callback: BallonCallback?) = animatePopup(show, callback)

    fun show(anchorRect: Rect, contentView: ViewGroup, size: SizeF, isHorizontalBg: Boolean) =
        showContent(anchorRect, contentView, size, isHorizontalBg)

    /**
     * Children are drawn first, so the snapshot lands above both the dimmed backdrop and the
     * balloon.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (snapshotPending) {
            // Draws the captured excluded view once on top of the dimmed background, then releases it
            try {
                val bitmap = snapshotBitmap
                if (bitmap != null && !snapshotRect.isEmpty) {
                    val visibleWidth = bitmap.width
                    val visibleHeight = bitmap.height
                    // Extra height of the bitmap beyond the excluded rect. Example: a 120px bitmap
                    // for a 100px rect gives 20.
                    val clippedOffset = visibleHeight - snapshotRect.height()
                    // True when the content's top is above the snapshot's bottom, so the content
                    // could overlap a taller bitmap.
                    val isPopupAboveSnapshot = contentLayout != null && contentLayout!!.y < snapshotRect.bottom

                    if (visibleWidth > 0 && visibleHeight > 0) {
                        val finalRect = Rect()
                        finalRect.left = snapshotRect.left
                        finalRect.top = snapshotRect.top
                        finalRect.right = snapshotRect.right
                        finalRect.bottom = snapshotRect.top + visibleHeight

                        // Moves the content up by the arrow height plus the extra bitmap height,
                        // then re-seats the vertical arrow at the content's bottom edge, so the
                        // balloon clears the taller snapshot.
                        if (isPopupAboveSnapshot && clippedOffset != 0) {
                            val arrow = arrowVert
                            if (arrow != null) {
                                val offsetAdjust = arrow.height + clippedOffset
                                contentLayout?.let { content ->
                                    content.y -= offsetAdjust
                                    arrow.y = content.y + content.height
                                }
                            }
                        }

                        // Shifts the bitmap by the extra height so its bottom meets the rect's
                        // bottom, but never above y 0. Example: rect top 500 with an extra 20
                        // draws the bitmap from 480 to 600.
                        finalRect.top = maxOf(DEFAULT_VALUE, snapshotRect.top - clippedOffset)
                        finalRect.bottom = finalRect.top + visibleHeight

                        // Source and destination have the same size, so the bitmap is drawn
                        // unscaled.
                        canvas.drawBitmap(bitmap, Rect(DEFAULT_VALUE, DEFAULT_VALUE, visibleWidth, visibleHeight), finalRect, Paint())
                    }
                    // Clearing and recycling here makes the snapshot draw once; later frames show
                    // only the live views.
                    snapshotRect = Rect()
                    bitmap.recycle()
                    snapshotBitmap = null
                    snapshotPending = false
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Returning true on down keeps the detector receiving the rest of the gesture, so
     * onSingleTapUp can fire. It also consumes the touch, so it does not reach views behind the
     * dim.
     */
    override fun onDown(e: MotionEvent): Boolean {
        if (dismissOnTouch) {
            animatePopup(false, null)
        }
        return true
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Wires the content's controller: onDismiss hides the container at once with no fade,
        // while onSelect fades out and passes its callback on to the end action.
        contentLayout = findViewById<BallonContentLayout>(R.id.id_ballon_contents_wrapper)
        contentLayout?.ballonContainerController = object : PopupCallback {
            override fun onDismiss() {
                visibility = View.GONE
            }

            override fun onSelect(callback: BallonCallback?) {
                animatePopup(false, callback)
            }
        }
        arrowHorz = findViewById<ImageView>(R.id.id_ballon_arrow_horz)
        arrowVert = findViewById<ImageView>(R.id.id_ballon_arrow_vert)
        innerContainer = findViewById<BallonInnerPopupContainer>(R.id.id_inner_ballon_popup_container)
    }

    /**
     * Flings and scrolls do nothing. Only taps, and touch-downs when dismissOnTouch is set, close
     * the popup.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return true
    }

    override fun onLongPress(e: MotionEvent) {
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return true
    }

    override fun onShowPress(e: MotionEvent) {
    }

    /**
     * Closes on a tap outside the content's hit rect. With no content layout the rect stays empty,
     * so every tap closes. Failures are ignored and the tap is still consumed.
     */
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        try {
            val touch = PointF(e.x, e.y)
            val touchRect = Rect()
            contentLayout?.getHitRect(touchRect)
            if (!touchRect.contains(touch.x.toInt(), touch.y.toInt())) {
                animatePopup(false, null)
            }
        } catch (e: Exception) {
        }
        return true
    }

    /**
     * Every touch reaching the container goes to the detector, and the detector's result is what
     * the container reports as handled.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    /**
     * Resets the look, applies the filled or stroke style and records availableSize. It then
     * inflates the layout with contentLayout supplying only layout params; a show method attaches
     * the result later. Stroke style makes the backdrop transparent, so nothing is dimmed.
     */
    fun inflateContent(layoutToInflate: Int, availableSize: Size, useFilled: Boolean): ViewGroup? {
        resetBackground()
        useFilledStyle = useFilled
        if (!useFilledStyle) {
            setBackgroundColor(context.getColor(R.color.colorTransparent))
            contentLayout?.setBackgroundResource(R.drawable.ballon_roundrect_stroke_bg)
            arrowHorz?.setAlpha(1f)
            arrowVert?.setAlpha(1f)
        }
        keepState = false
        screenSize = Size(availableSize.width, availableSize.height)
        return LayoutInflater.from(context)
            .inflate(layoutToInflate, contentLayout, false) as? ViewGroup
    }

    /**
     * Like inflateContent in filled style, plus a snapshot of excludedView drawn at excludedRect
     * over the dim, so that view stays visible above the backdrop. The capture waits for the next
     * global layout pass, and the listener removes itself first so it runs once.
     */
    fun inflateWithExclusion(excludedView: View, excludedRect: Rect, layoutToInflate: Int, availableSize: Size): ViewGroup? {
        resetBackground()
        useFilledStyle = true

        val observer = getViewTreeObserver()
        val exclusionLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                observer.removeOnGlobalLayoutListener(this)
                try {
                    // The rect is copied, so later changes to the caller's Rect do not move the
                    // snapshot. The old bitmap is recycled before it is replaced.
                    snapshotRect = Rect(excludedRect)
                    snapshotBitmap?.recycle()
                    snapshotBitmap = captureView(excludedView)
                    snapshotPending = true
                    invalidate()
                } catch (e: IllegalStateException) {
                    snapshotBitmap = null
                }
            }
        }
        observer.addOnGlobalLayoutListener(exclusionLayoutListener)

        keepState = false
        screenSize = Size(availableSize.width, availableSize.height)
        return LayoutInflater.from(context)
            .inflate(layoutToInflate, contentLayout, false) as? ViewGroup
    }

    /**
     * Places the arrow and content for the given side, then attaches contentView and fades in.
     * size is taken as the content's size; the view is not measured here.
     */
    fun positionContent(anchorRect: Rect, contentView: ViewGroup, size: SizeF, direction: Direction, isHorizontalBg: Boolean) {
        var arrowOffset = DEFAULT_VALUE.toFloat()
        useHorzBackground = isHorizontalBg
        val topMargin = ViewMetrics.ballonMinTop
        when (direction) {
            Direction.LEFT, Direction.RIGHT -> {
                // Side placements centre the arrow vertically on the anchor.
                val arrowY = anchorRect.centerY().toFloat() - DrawingResources.arrowSize / 2.0f
                val arrowX: Float
                val contentX: Float
                if (Direction.LEFT == direction) {
                    arrowX = anchorRect.left.toFloat() - DrawingResources.arrowGap.toFloat()
                    if (useFilledStyle) {
                        arrowHorz?.setImageDrawable(DrawingResources.ballonArrowRightDrawable)
                    } else {
                        arrowHorz?.setImageDrawable(DrawingResources.ballonArrowRightStrokeDrawable)
                        arrowOffset = -arrowOffsetHorz
                    }
                    // The content's right edge ends at arrowX - arrowGap + 1dp.
                    contentX = arrowX - size.width - DrawingResources.arrowGap + ViewMetrics.density
                } else {
                    arrowX = anchorRect.right.toFloat() + DrawingResources.arrowGap
                    if (useFilledStyle) {
                        arrowHorz?.setImageDrawable(DrawingResources.ballonArrowLeftDrawable)
                    } else {
                        arrowHorz?.setImageDrawable(DrawingResources.ballonArrowLeftStrokeDrawable)
                        arrowOffset = arrowOffsetHorz
                    }
                    contentX = arrowX + DrawingResources.arrowGap
                }
                arrowHorz?.x = arrowX + arrowOffset
                arrowHorz?.y = arrowY
                arrowHorz?.visibility = View.VISIBLE
                arrowVert?.visibility = View.GONE
                contentLayout?.x = contentX
                // Vertical clamp: the centred position, anchor centre minus (height/2 + gap), is
                // raised to at least ballonMinTop and lowered to at most screenHeight - height -
                // gap. It is then kept so the content's bottom is not above the arrow's bottom.
                // Example with screenHeight 1000, height 400, gap 10, arrowSize 20 and anchor
                // centre 900: 690 clamps to 590. The arrow floor, 890 + 20 - 400 = 510, is lower,
                // so y stays 590.
                val maxContentY = screenHeight - size.height - DrawingResources.arrowGap
                val contentY = maxOf(minOf(maxContentY, maxOf(topMargin, anchorRect.centerY() - (size.height / 2 + DrawingResources.arrowGap))), arrowY + DrawingResources.arrowSize - size.height)
                contentLayout?.y = contentY
            }
            Direction.TOP, Direction.BOTTOM -> {
                // Top and bottom placements centre the arrow horizontally on the anchor. Filled
                // arrows get no vertical shift.
                val arrowX = anchorRect.centerX().toFloat() - DrawingResources.arrowSize / 2.0f
                val arrowY: Float
                var arrowOffsetY = arrowOffsetVert
                val contentY: Float
                if (Direction.TOP == direction) {
                    arrowY = anchorRect.top.toFloat() - DrawingResources.arrowGap.toFloat()
                    if (useFilledStyle) {
                        arrowVert?.setImageDrawable(DrawingResources.ballonArrowDownDrawable)
                        arrowOffsetY = DEFAULT_VALUE.toFloat()
                    } else {
                        arrowVert?.setImageDrawable(DrawingResources.ballonArrowDownStrokeDrawable)
                        arrowOffsetY = -arrowOffsetY
                    }
                    contentY = arrowY - size.height - DrawingResources.arrowGap
                } else {
                    // The bottom arrow starts at the anchor's bottom with no gap, while the top
                    // arrow sits one gap above the anchor's top.
                    arrowY = anchorRect.bottom.toFloat()
                    if (useFilledStyle) {
                        arrowVert?.setImageDrawable(DrawingResources.ballonArrowUpDrawable)
                        arrowOffsetY = DEFAULT_VALUE.toFloat()
                    } else {
                        arrowVert?.setImageDrawable(DrawingResources.ballonArrowUpStrokeDrawable)
                    }
                    contentY = arrowY + DrawingResources.arrowGap
                }
                arrowVert?.x = arrowX
                arrowVert?.y = arrowY + arrowOffsetY
                arrowHorz?.visibility = View.GONE
                arrowVert?.visibility = View.VISIBLE
                contentLayout?.y = contentY
                // Horizontal clamp: the centred x, anchor centre minus (width/2 + gap), is kept
                // between minScreenMarginHorz and screenWidth - width - gap - minScreenMarginHorz.
                // Example with screen width 1000, content 300, gap 10, margin 20 and anchor centre
                // 950: 790 clamps to 670.
                val maxContentX = screenSize.width - size.width - DrawingResources.arrowGap
                var contentX = minOf(maxContentX - minScreenMarginHorz, maxOf(minScreenMarginHorz, anchorRect.centerX() - (size.width / 2 + DrawingResources.arrowGap)))
                // Keep the anchor's right edge covered by the content
                if (size.width + contentX < anchorRect.right) {
                    // arrowOffset is only set in the side branch, so it is 0 here. Continuing the
                    // example with anchor right 1000 and arrowSize 20: the right edge 970 falls
                    // short of 1000. The arrow's end, 960, is left of 980, so x becomes 1000 - 300
                    // - 20 = 680.
                    contentX = anchorRect.right - size.width - (if (arrowX + DrawingResources.arrowSize < anchorRect.right - minScreenMarginHorz) minScreenMarginHorz else arrowOffset)
                }
                contentLayout?.x = contentX
            }
        }
        // currentContent becomes null when the new view is not an AudioOptionsView, so an earlier
        // content is not notified on a later close.
        contentLayout?.contentLayout = contentView
        currentContent = contentView as? AudioOptionsView
        animatePopup(true, null)
    }

    /**
     * Prefers below the anchor. Only when the height plus the anchor's bottom passes screenHeight
     * does it try above, which needs room between ballonMinTop and the anchor's top. Failing that
     * it goes left when the right side lacks room, and right otherwise. Example: screenHeight
     * 1880, height 600, anchor bottom 1500 and top 1400, gap 10: 2100 > 1880, and 1400 - 610 =
     * 790, so TOP whenever ballonMinTop is below 790.
     */
    fun showContent(anchorRect: Rect, contentView: ViewGroup, size: SizeF, isHorizontalBg: Boolean) {
        val topMargin = ViewMetrics.ballonMinTop
        var direction = Direction.BOTTOM
        if (size.height + anchorRect.bottom.toFloat() > screenHeight) {
            if (topMargin < (anchorRect.top - (size.height + DrawingResources.arrowGap))) {
                direction = Direction.TOP
            } else if (screenSize.width < size.width + anchorRect.right.toFloat() + DrawingResources.arrowGap) {
                direction = Direction.LEFT
            } else {
                direction = Direction.RIGHT
            }
        }
        positionContent(anchorRect, contentView, size, direction, isHorizontalBg)
    }

    /**
     * Side-only placement: left when the width plus the anchor's right edge and a gap would pass
     * the screen width, otherwise right. The horizontal background is not used.
     */
    fun showBeside(anchorRect: Rect, size: SizeF, contentView: ViewGroup) {
        positionContent(anchorRect, contentView, size,
            if (screenSize.width < size.width + anchorRect.right.toFloat() + DrawingResources.arrowGap) Direction.LEFT
            else Direction.RIGHT, false)
    }

    /**
     * Reports the bottom of a colour picker, searched in this order: a CustomColorChangeLayout in
     * a visible inner container (bottom minus 90dp), then one in this container's content (bottom
     * unchanged), then a PenEditingLayout (bottom plus 30dp). Only the children of
     * BallonContentLayout children are checked. Returns null when none is found.
     */
    fun getContentBottom(): Float? {
        val inner = innerContainer
        if (inner != null && inner.visibility == View.VISIBLE) {
            for (child in ViewIterable(inner)) {
                val ballonContent = child as? BallonContentLayout
                if (ballonContent != null) {
                    for (grandChild in ViewIterable(ballonContent)) {
                        val colorChange = grandChild as? CustomColorChangeLayout
                        if (colorChange != null) {
                            return colorChange.colorPickerLayoutBottom - (90 * ViewMetrics.density)
                        }
                    }
                }
            }
        }

        for (child in ViewIterable(this)) {
            val ballonContent = child as? BallonContentLayout
            if (ballonContent != null) {
                for (grandChild in ViewIterable(ballonContent)) {
                    val colorChange = grandChild as? CustomColorChangeLayout
                    if (colorChange != null) {
                        return colorChange.colorPickerLayoutBottom
                    }
                }
            }
        }

        for (child in ViewIterable(this)) {
            val ballonContent = child as? BallonContentLayout
            if (ballonContent != null) {
                for (grandChild in ViewIterable(ballonContent)) {
                    val penEditing = grandChild as? PenEditingLayout
                    if (penEditing != null) {
                        return penEditing.getColorPickerLayoutBottom() + (30 * ViewMetrics.density)
                    }
                }
            }
        }
        return null
    }

    /** Inflates [layoutToInflate] as the popup's content; see [inflateContent]. */
    fun inflateLayout(layoutToInflate: Int, availableSize: Size, useFilled: Boolean): ViewGroup? =
        inflateContent(layoutToInflate, availableSize, useFilled)

    /** Shows [contentView] on the [direction] side of [anchorRect]; see [showAt]. */
    fun showWithDirection(direction: Direction, anchorRect: Rect, contentView: ViewGroup, size: SizeF) =
        showAt(direction, anchorRect, contentView, size)

    /** Shows [contentView] by [anchorRect] on whichever side fits; see [showContent]. */
    fun show(anchorRect: Rect, size: SizeF, contentView: ViewGroup) = showContent(anchorRect, contentView, size, false)

    /**
     * Uses the caller's side without the fit check. The screen clamps in positionContent still
     * apply, and the horizontal background is off.
     */
    fun showAt(direction: Direction, anchorRect: Rect, contentView: ViewGroup, size: SizeF) {
        positionContent(anchorRect, contentView, size, direction, false)
    }

    /**
     * Fades over 200ms with an accelerating curve. On show, alpha restarts at 0, so each show
     * fades in from invisible, and the horizontal background is applied when the last placement
     * asked for it.
     */
    public fun animatePopup(show: Boolean, callback: BallonCallback?) {
        if (show) {
            if (useHorzBackground) {
                contentLayout?.setBackgroundResource(R.drawable.ballon_roundrect_horz_nopadding_bg)
            }
            alpha = 0f
            visibility = View.VISIBLE
            animate().alpha(1f).setDuration(200).withEndAction(DispatchTask(this, 13, callback)).setInterpolator(AccelerateInterpolator()).start()
        } else {
            // The current content is notified before the fade-out begins, once: it is let go first,
            // as its close handler may hide the popup again (the side page menu's does). The same
            // callback is passed to the end action in both directions.
            val closing = currentContent
            currentContent = null
            closing?.onPopupClosed()
            animate().alpha(0f).setDuration(200).withEndAction(ViewPostRunnable(this, 17, callback)).setInterpolator(AccelerateInterpolator()).start()
        }
    }

    /**
     * The layout for a picker opened from a popup already shown here: it goes in the inner popup,
     * which holds the colour-change layout ([layoutRes] names it).
     */
    fun findPopupLayout(layoutRes: Int): ViewGroup? = prepareColorChange(this, Size(width, height))

    /**
     * Colour-change content goes to the inner container, not to this one.
     */
    fun showPopup(anchorRect: Rect, contentView: CustomColorChangeLayout, size: SizeF) = showColorChange(anchorRect, contentView, size)

    // The first-run landings' names for inflating and showing a balloon.
    fun inflatePopupLayout(layoutRes: Int, availableSize: Size, useFilled: Boolean): ViewGroup? =
        inflateContent(layoutRes, availableSize, useFilled)

    fun showPopup(anchorRect: Rect, contentView: ViewGroup, size: SizeF, isHorizontalBg: Boolean) =
        showContent(anchorRect, contentView, size, isHorizontalBg)

    /** With the pen tools standing vertically (stylus), the balloon goes beside its anchor. */
    fun showStylusPopup(anchorRect: Rect, size: SizeF, contentView: ViewGroup) = showBeside(anchorRect, size, contentView)

    /**
     * Runs the same side choice and placement as showContent and positionContent, but on the inner
     * container, using its screen size, margin and style. Outline arrows shift by the inner
     * container's arrowWidth and arrowHeight instead of the fixed dp offsets, and the horizontal
     * background is turned off. Does nothing when there is no inner container.
     */
    fun showColorChange(anchorRect: Rect, contentView: CustomColorChangeLayout, size: SizeF) {
        val inner = innerContainer ?: return
        val topMargin = ViewMetrics.ballonMinTop
        var direction = BallonInnerPopupContainer.Direction.BOTTOM
        if (size.height + anchorRect.bottom.toFloat() > inner.screenHeight) {
            if (topMargin < (anchorRect.top - (size.height + DrawingResources.arrowGap))) {
                direction = BallonInnerPopupContainer.Direction.TOP
            } else if (inner.screenSize.width < size.width + anchorRect.right.toFloat() + DrawingResources.arrowGap) {
                direction = BallonInnerPopupContainer.Direction.LEFT
            } else {
                direction = BallonInnerPopupContainer.Direction.RIGHT
            }
        }

        inner.useHorzBackground = false
        var arrowOffset = DEFAULT_VALUE.toFloat()

        when (direction) {
            BallonInnerPopupContainer.Direction.LEFT, BallonInnerPopupContainer.Direction.RIGHT -> {
                val arrowY = anchorRect.centerY().toFloat() - DrawingResources.arrowSize / 2.0f
                val arrowX: Float
                val contentX: Float
                if (BallonInnerPopupContainer.Direction.LEFT == direction) {
                    arrowX = anchorRect.left.toFloat() - DrawingResources.arrowGap.toFloat()
                    if (inner.useFilledStyle) {
                        inner.arrowHorz?.setImageDrawable(DrawingResources.ballonArrowRightDrawable)
                    } else {
                        inner.arrowHorz?.setImageDrawable(DrawingResources.ballonArrowRightStrokeDrawable)
                        arrowOffset = -inner.arrowWidth
                    }
                    contentX = arrowX - size.width - DrawingResources.arrowGap + ViewMetrics.density
                } else {
                    arrowX = anchorRect.right.toFloat() + DrawingResources.arrowGap
                    if (inner.useFilledStyle) {
                        inner.arrowHorz?.setImageDrawable(DrawingResources.ballonArrowLeftDrawable)
                    } else {
                        inner.arrowHorz?.setImageDrawable(DrawingResources.ballonArrowLeftStrokeDrawable)
                        arrowOffset = inner.arrowWidth
                    }
                    contentX = arrowX + DrawingResources.arrowGap
                }
                inner.arrowHorz?.x = arrowX + arrowOffset
                inner.arrowHorz?.y = arrowY
                inner.arrowHorz?.visibility = View.VISIBLE
                inner.arrowVert?.visibility = View.GONE
                inner.contentLayout?.x = contentX
                val contentY = maxOf(minOf(inner.screenHeight - size.height - DrawingResources.arrowGap, maxOf(topMargin, anchorRect.centerY() - (size.height / 2 + DrawingResources.arrowGap))), arrowY + DrawingResources.arrowSize - size.height)
                inner.contentLayout?.y = contentY
            }
            BallonInnerPopupContainer.Direction.TOP, BallonInnerPopupContainer.Direction.BOTTOM -> {
                val arrowX = anchorRect.centerX().toFloat() - DrawingResources.arrowSize / 2.0f
                val arrowY: Float
                var arrowOffsetY = inner.arrowHeight
                val contentY: Float
                if (BallonInnerPopupContainer.Direction.TOP == direction) {
                    arrowY = anchorRect.top.toFloat() - DrawingResources.arrowGap.toFloat()
                    if (inner.useFilledStyle) {
                        inner.arrowVert?.setImageDrawable(DrawingResources.ballonArrowDownDrawable)
                        arrowOffsetY = DEFAULT_VALUE.toFloat()
                    } else {
                        inner.arrowVert?.setImageDrawable(DrawingResources.ballonArrowDownStrokeDrawable)
                        arrowOffsetY = -arrowOffsetY
                    }
                    contentY = arrowY - size.height - DrawingResources.arrowGap
                } else {
                    arrowY = anchorRect.bottom.toFloat()
                    if (inner.useFilledStyle) {
                        inner.arrowVert?.setImageDrawable(DrawingResources.ballonArrowUpDrawable)
                        arrowOffsetY = DEFAULT_VALUE.toFloat()
                    } else {
                        inner.arrowVert?.setImageDrawable(DrawingResources.ballonArrowUpStrokeDrawable)
                    }
                    contentY = arrowY + DrawingResources.arrowGap
                }
                inner.arrowVert?.x = arrowX
                inner.arrowVert?.y = arrowY + arrowOffsetY
                inner.arrowHorz?.visibility = View.GONE
                inner.arrowVert?.visibility = View.VISIBLE
                inner.contentLayout?.y = contentY
                val maxContentX = inner.screenSize.width - size.width - DrawingResources.arrowGap
                var contentX = minOf(maxContentX - inner.minScreenMarginHorz, maxOf(inner.minScreenMarginHorz, anchorRect.centerX() - (size.width / 2 + DrawingResources.arrowGap)))
                if (size.width + contentX < anchorRect.right) {
                    // As in positionContent, arrowOffset is still 0 in this branch.
                    contentX = anchorRect.right - size.width - (if (arrowX + DrawingResources.arrowSize < anchorRect.right - inner.minScreenMarginHorz) inner.minScreenMarginHorz else arrowOffset)
                }
                inner.contentLayout?.x = contentX
            }
        }

        // The content also becomes the inner container's close callback. The inner container then
        // fades itself in, leaving this container's content and state unchanged.
        inner.contentLayout?.contentLayout = contentView
        inner.closeCallback = contentView
        inner.animatePopup(true, null)
    }
}
