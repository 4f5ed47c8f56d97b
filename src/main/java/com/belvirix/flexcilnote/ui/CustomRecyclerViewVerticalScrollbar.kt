/*
 * Draws a vertical scrollbar beside a RecyclerView that uses a LinearLayoutManager, and lets the
 * user drag its thumb to move the list. Once a ScrollListener is added to the list, it copies the
 * list's scroll range and offset into this view and moves the thumb to match. onTouchEvent moves
 * the thumb under the finger and turns that motion into scrollToPosition calls. The shared
 * isDragging flag stops list scrolls from moving the thumb during a drag. setRecyclerView must run
 * before the first size change, because onSizeChanged reads the list's padding. A self-reposting
 * runnable fades the bar out after about a second with no activity.
 */
package com.belvirix.flexcilnote.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callbacks2.ScrollArea
import app.callbacks2.ScrollDirection
import com.belvirix.flexcilnote.edu.R
import java.lang.ref.WeakReference
import kotlin.math.min

class CustomRecyclerViewVerticalScrollbar(context: Context, attrs: AttributeSet) : View(context, attrs) {

    /**
     * When true, setVisibility keeps alpha at 0 even when the view is made VISIBLE, so the bar
     * takes up space but stays unseen.
     */
    private var scrollForceGone = false

    /** 터치 체크 영역 */
    private var touchOffsetTop = 0f
    /**
     * Both offsets are measured from the finger to the thumb edges on ACTION_DOWN, so during a
     * drag the thumb keeps the same spot under the finger.
     */
    private var touchOffsetBottom = 0f
    /**
     * 스크롤
     * - recyclerView 와 연결
     *
     */
    private var lastTouchY = 0f // 스크롤 방향이 바뀐 시점의 터치 위치
    /**
     * Reset to 0 on UP and CANCEL, so the first MOVE of a drag only records y and scrolls nothing.
     * At the track edges it is set touchSlop inward, which keeps later comparisons scrolling
     * toward that edge.
     */
    private var lastScrollTargetY = 0f // y < lastScrollTargetY : scroll up, y > lastScrollTargetY : scroll down, 0 => 초기 상태
    /**
     * Direction of the current drag, or null between drags. Each change of direction re-anchors
     * lastTouchY and the reference position.
     */
    private var scrollDirection: ScrollDirection? = null
    /**
     * Both reference positions are read from the layout manager only when the direction changes,
     * not on every move.
     */
    private var firstVisiblePosition: Int = 0 // scroll up 기준 위치
    private var lastVisiblePosition: Int = 0 // scroll down 기준 위치

    /**
     * A 0.1 px nudge, used only to place lastScrollTargetY just inside the clamped edge.
     */
    private val touchSlop: Float
    /**
     * True from an ACTION_DOWN on the thumb until UP or CANCEL; while true, list scrolls don't
     * move the thumb and the auto-hide waits.
     */
    private var isDragging = false

    /**
     * Weak references, so get() can return null. The touch handler then skips scrolling, but the
     * !! reads in onSizeChanged would throw.
     */
    private var recyclerViewRef: WeakReference<RecyclerView>? = null
    private var layoutManagerRef: WeakReference<LinearLayoutManager>? = null

    /**
     * 스크롤바 ScrollListener 설정
     */

    private var scrollRangeExtent = 0 // 전체 아이템 보여질 때
    /**
     * Both values are written only by ScrollListener. The range stays 0 until the first
     * onScrolled, and onDraw draws nothing while trackHeight >= range.
     */
    private var scrollOffset = 0 // 보여지는 시작 아이템

    /** 스크롤바 영역 */
    private val trackRange = ScrollArea(0f, 0f) // 가용범위 (상하 여백 제외한 세로범위)
    private val trackRect = RectF() // 트랙
    private val trackPaint = Paint() // 트랙 칠할 브러쉬
    /**
     * Used in onDraw to centre the narrower track under the thumb.
     */
    private val trackWidth: Float

    private val thumbRect = RectF() // 가용길이 내에서 위치 변화
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG) // 스크롤바 칠할 브러쉬
    private val thumbStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG) // 스크롤바 스트로크 칠할 브러쉬
    private val thumbWidth: Float
    /**
     * The thumb has a fixed size from dimens; its height does not depend on how long the list is.
     */
    private val thumbHeight: Float
    private val thumbCornerRadius: Float // 모서리 radius
    /**
     * Added to thumbWidth in getLayoutParams to set the view's width.
     */
    private val paddingLeft: Float
    private val paddingRight: Float

    private val backgroundRect = RectF()
    private val backgroundPaint = Paint()

    /**
     * 스크롤바 hide/visible
     */
    private val fadeDuration = context.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
    /**
     * A System.nanoTime stamp refreshed by list scrolls and thumb moves; hideRunnable measures
     * idle time against it.
     */
    private var lastActivityTime: Long = System.nanoTime()
    /**
     * Checks once every 1000 ms and fades out only when not dragging and at least 1e9 ns (1 s)
     * have passed. So the bar can stay up to about 2 s. Example: a check at t=0, activity at
     * t=0.5, a check at t=1 sees 0.5 s and keeps the bar, and the check at t=2 hides it.
     */
    private val hideRunnable = object : Runnable {
        override fun run() {
            val delay = System.nanoTime() - lastActivityTime
            try {
                // 1초 후 hide
                if (!isDragging && delay >= 1e9) {
                    // The fade ends with INVISIBLE; setVisibility(VISIBLE) cancels this animation
                    // and removes its listener.
                    animate().alpha(0f).setDuration(fadeDuration).setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            visibility = View.INVISIBLE
                        }
                    })
                }
            } finally {
                // Reposts in finally, so the loop goes on even if the fade call throws; only
                // onDetachedFromWindow stops it.
                handler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * A nested class, so it writes straight into the scrollbar's private fields. The caller must
     * add it to the RecyclerView.
     */
    class ScrollListener(
        private val scrollbar: CustomRecyclerViewVerticalScrollbar
    ) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Range and offset are refreshed first, so the thumb position below uses this scroll's
            // values.
            checkScrollRange(recyclerView)
            checkScrollOffset(recyclerView)

            // 드래그 중에는 slider 가 리스트 스크롤에 반응하지 않음
            if (!scrollbar.isDragging) {
                scrollbar.visibility = View.VISIBLE

                val trackSize = scrollbar.trackRange.bottom - scrollbar.trackRange.top
                // Treats the track height as the visible extent. Example: track 0..1000, range
                // 5000, offset 2000, thumbHeight 100 gives pos = 2000/4000*900 = 450. The largest
                // offset, 4000, puts the thumb's bottom at 1000.
                val pos = scrollbar.trackRange.top + scrollbar.scrollOffset / (scrollbar.scrollRangeExtent - trackSize.toFloat()) * (trackSize - scrollbar.thumbHeight)
                scrollbar.thumbRect.set(scrollbar.thumbWidth, pos, 0f, pos + scrollbar.thumbHeight)
                scrollbar.invalidate()
                // A list scroll counts as activity and delays the auto-hide.
                scrollbar.lastActivityTime = System.nanoTime()
            }
        }

        private fun checkScrollRange(recyclerView: RecyclerView) {
            val scrollRange = recyclerView.computeVerticalScrollRange()
            // Negative ranges are ignored, so the last valid range is kept.
            if (scrollRange != scrollbar.scrollRangeExtent && scrollRange >= 0) {
                scrollbar.scrollRangeExtent = scrollRange
            }
        }

        private fun checkScrollOffset(recyclerView: RecyclerView) {
            scrollbar.scrollOffset = recyclerView.computeVerticalScrollOffset()
        }
    }

    /**
     * Forces the width to thumb plus both paddings whenever the params are read, whatever width
     * the layout set.
     */
    override fun getLayoutParams(): ViewGroup.LayoutParams {
        val params = super.getLayoutParams()
        params.width = (thumbWidth + paddingLeft + paddingRight).toInt()
        return params
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        this.visibility = View.VISIBLE
        // Runs once right away; from then on the runnable reposts itself every second.
        hideRunnable.run()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the hide loop, which would otherwise keep reposting itself.
        handler.removeCallbacks(hideRunnable)
    }

    /**
     * Draws the transparent background, then the track centred under the thumb column, then the
     * thumb fill and outline. Example: width 30, thumb 10, track 2, paddingRight 5 puts the track
     * at 19..21 and the thumb at 15..25, both centred on 20.
     */
    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val range = trackRange
        val trackHeight = range.bottom - range.top

        // 세로 스크롤이 필요 없는 경우 - 화면에 모두 보여질 때
        if (trackHeight >= scrollRangeExtent) return

        val saveCount = canvas.save()

        // Draw background
        canvas.drawRect(backgroundRect, backgroundPaint)

        // 트랙
        canvas.translate(canvas.width - thumbWidth / 2f - trackWidth / 2f - paddingRight, 0f)
        canvas.drawRect(trackRect, trackPaint)
        canvas.restoreToCount(saveCount)

        // Draw thumb and outline
        canvas.translate(canvas.width - thumbWidth - paddingRight, 0f)
        //thumb 그려주기
        canvas.drawRoundRect(thumbRect, thumbCornerRadius, thumbCornerRadius, thumbPaint)
        //thumb outline 그려주기
        canvas.drawRoundRect(thumbRect, thumbCornerRadius, thumbCornerRadius, thumbStrokePaint)
        canvas.restoreToCount(saveCount)
    }

    /**
     * The track runs from the list's paddingTop to measuredHeight minus its paddingBottom, so this
     * view is expected to be as tall as the list. Example: height 800 with padding 16 and 24 gives
     * a track of 16..776.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // recyclerView 의 padding 적용
        val paddingTop = recyclerViewRef?.get()?.paddingTop!!
        val paddingBottom = recyclerViewRef?.get()?.paddingBottom!!
        val areaHeight = measuredHeight - paddingTop - paddingBottom
        val trackHeight = trackRange.bottom - trackRange.top

        // The track is rebuilt only when it was never set or its height no longer matches the
        // padded area.
        if (trackHeight == 0f || trackHeight != areaHeight.toFloat()) {
            trackRange.top = recyclerViewRef?.get()?.paddingTop!!.toFloat()
            trackRange.bottom = (measuredHeight - paddingBottom).toFloat()
        }
        val left: Float = trackWidth
        val top: Float = trackRange.top
        val right: Float = 0f
        val bottom: Float = trackRange.bottom
        // The track's local x span is set from trackWidth to 0; onDraw places it with a translate.
        trackRect.set(left, top, right, bottom)

        invalidate() //size changed -> redraw the view
    }

    /**
     * Returns true for DOWN, MOVE, UP and CANCEL, so this view gets the whole gesture even when
     * the press missed the thumb.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A null event gives y 0 and a null action, which falls through to super.
        var y = event?.y ?: 0f

        val action: Int? = event?.action
        val thumbRect = thumbRect

        if (action == MotionEvent.ACTION_DOWN) {
            // Only the thumb's vertical span is checked. A press above or below it is consumed,
            // but no drag starts.
            if (y > thumbRect.bottom || y < thumbRect.top) return true

            isDragging = true
            visibility = View.VISIBLE
            lastTouchY = y
            touchOffsetTop = y - thumbRect.top
            touchOffsetBottom = thumbRect.bottom - y
            return true
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (isDragging) {
                var top = y - touchOffsetTop
                var bottom = y + touchOffsetBottom
                val trackRange = trackRange

                // Clamps the thumb to the track. Example: track 0..1000, thumbHeight 100,
                // touchOffsetBottom 30 and y 990 gives bottom 1000 and top 900.
                if (top <= trackRange.top) {
                    top = trackRange.top
                    bottom = top + thumbHeight
                } else if (y + touchOffsetBottom >= trackRange.bottom) {
                    bottom = trackRange.bottom
                    top = bottom - thumbHeight
                }

                thumbRect[thumbWidth, top, 0f] = bottom
                invalidate()

                // Past the grab-point limits, y is clamped. The target is moved touchSlop inward,
                // so y < target at the top (and y > target at the bottom) keeps scrolling toward
                // that end.
                if (y < trackRange.top + touchOffsetTop) {
                    lastScrollTargetY = trackRange.top + touchOffsetTop + touchSlop
                    y = trackRange.top + touchOffsetTop
                } else if (y > trackRange.bottom - touchOffsetBottom) {
                    lastScrollTargetY = trackRange.bottom - touchOffsetBottom - touchSlop
                    y = trackRange.bottom - touchOffsetBottom
                }
                val recyclerView = recyclerViewRef?.get()
                if (recyclerView != null) {
                    if (lastScrollTargetY != 0f) { // 스크롤 시 가용스크롤 범위내 상대적인 위치 계산의 기준이 될 타겟 위치값이 유효한 경우.
                        if (y < lastScrollTargetY) { // recyclerView 스크롤업 유지
                            // On a turn upward, thumb travel from the turning point to the track
                            // top maps onto positions firstVisiblePosition down to 0.
                            if (scrollDirection != ScrollDirection.SCROLL_UP) {
                                scrollDirection = ScrollDirection.SCROLL_UP
                                lastTouchY = y
                                firstVisiblePosition = layoutManagerRef?.get()?.findFirstVisibleItemPosition() ?: 0
                            }

                            // Example: track top 0, touchOffsetTop 20, a turn at lastTouchY 520
                            // with firstVisiblePosition 40. At y 270 this gives 250/500 = 0.5, so
                            // position 20; at y 20 it gives position 0.
                            val percentUp = (y - this.touchOffsetTop - trackRange.top) / (this.lastTouchY - this.touchOffsetTop - trackRange.top)
                            // NaN comes from 0/0 when the turn happens with the thumb already at
                            // the top.
                            val percentYvalid = if (percentUp <= 0f || percentUp.isNaN()) 0f else min(percentUp, 1f) // 가용범위 내로 제한
                            val newPosition = percentYvalid * firstVisiblePosition

                            recyclerView.scrollToPosition(newPosition.toInt())
                        } else if (y > lastScrollTargetY) { // recyclerView 스크롤다운 유지
                            if (scrollDirection != ScrollDirection.SCROLL_DOWN) {
                                scrollDirection = ScrollDirection.SCROLL_DOWN
                                lastTouchY = y
                                lastVisiblePosition = layoutManagerRef?.get()?.findLastVisibleItemPosition() ?: 0
                            }

                            // The fraction of the travel from the turning point to the lowest grab
                            // point. Example: bottom 1000, touchOffsetBottom 80, lastTouchY 420,
                            // lastVisiblePosition 30, 101 items and y 670 give 250/500 = 0.5, so
                            // position (100-30)*0.5+30 = 65.
                            val percentDown =
                                ((y - lastTouchY) / (trackRange.bottom - this.touchOffsetBottom - lastTouchY))
                            val percentYvalid = if (percentDown <= 0f || percentDown.isNaN()) 0f else min(percentDown, 1f) // 가용범위 내로 제한

                            val itemCount = recyclerView.adapter?.itemCount ?: 0
                            val newPosition =
                                (itemCount - 1 - lastVisiblePosition) * percentYvalid + lastVisiblePosition
                            recyclerView.scrollToPosition(newPosition.toInt())
                        }
                    }
                    // The clamped y becomes the comparison point for the next MOVE.
                    lastScrollTargetY = y
                }

                lastActivityTime = System.nanoTime()
            }
            return true
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // Clears the drag state, so the next drag starts by recording a new reference point.
            isDragging = false
            scrollDirection = null
            lastScrollTargetY = 0f
            invalidate()
            return true
        }

        // Other actions get the default View handling.
        return super.onTouchEvent(event)
    }

    /**
     * A null list is ignored. The cast throws if the layout manager is not a LinearLayoutManager
     * or a subclass of it.
     */
    fun setRecyclerView(recyclerView: RecyclerView?) {
        recyclerView?.let {
            recyclerViewRef = WeakReference(it)
            layoutManagerRef = WeakReference(it.layoutManager as LinearLayoutManager)
        }
    }

    /**
     * Takes effect only at the next setVisibility call.
     */
    fun setScrollForceGone(forceGone: Boolean) {
        this.scrollForceGone = forceGone
    }

    /**
     * VISIBLE cancels any running fade and removes its listener, so a late onAnimationEnd cannot
     * hide the bar again. Alpha goes back to 1, since a fade leaves it at 0, unless force-gone
     * holds it at 0.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == VISIBLE) {
            animate().setListener(null).cancel()
        }
        if (scrollForceGone) {
            if (visibility == VISIBLE) {
                alpha = 0f
            }
            return
        }
        if (visibility == VISIBLE) {
            alpha = 1f
        }
    }

    init {
        // Corner radius and stroke width below are raw pixel values; the sizes come from dimens.
        touchSlop = 0.1f

        // Thumb setup
        thumbWidth = resources.getDimension(R.dimen.custom_recyclerview_scrollbar_thumb_width)
        thumbHeight = resources.getDimension(R.dimen.custom_recyclerview_scrollbar_thumb_height)

        thumbPaint.style = Paint.Style.FILL
        thumbPaint.color = context.getColor(R.color.color_writing_sidemenu_slider_color)
        thumbStrokePaint.style = Paint.Style.STROKE
        thumbStrokePaint.color = context.getColor(R.color.color_writing_sidemenu_slider_stroke_color)
        thumbStrokePaint.strokeWidth = 0.6f
        thumbStrokePaint.strokeCap = Paint.Cap.ROUND

        thumbCornerRadius = 8f
        paddingLeft = resources.getDimension(R.dimen.custom_recyclerview_scrollbar_padding_left)
        paddingRight = resources.getDimension(R.dimen.custom_recyclerview_scrollbar_padding_right)

        // A full-width strip one pixel tall, painted with a transparent colour.
        backgroundRect.set(thumbWidth + paddingLeft + paddingRight, 0f, 0f, 1f)
        backgroundPaint.color = context.getColor(R.color.colorTransparent)

        trackWidth = resources.getDimension(R.dimen.custom_recyclerview_scrollbar_track_width)
        trackPaint.color = context.getColor(R.color.color_writing_sidemenu_slider_track_color)
    }
}
