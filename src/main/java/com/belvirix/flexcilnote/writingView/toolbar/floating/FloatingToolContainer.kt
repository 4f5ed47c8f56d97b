/*
 * Sizes, folds and drags a floating toolbar made of a pen strip, a tool strip and a standalone
 * more control, and relays previews dragged out of those strips. updateLayoutSize fits the pen and
 * tool shares into the screen extent the bar lies along and stores them in sizePair;
 * updatePenToolWidth and the animation listeners then apply sizePair plus extraWidth to the pen
 * layout and to this view. toggleRotation folds the bar in steps: a width animation, then on its
 * end the rotation and a chained pen-area animation, with isAnimating shared to block overlapping
 * runs. Dragging arrives through onStart, onMove and onEnd in that order, since the later calls
 * read the touch-down point onStart stores. While folded, PenToolDragRelay turns drag points and
 * bitmaps into screen orientation before forwarding them.
 */
package com.belvirix.flexcilnote.writingView.toolbar.floating

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.reddot.RedDotLayout
import com.belvirix.flexcilnote.writingView.toolbar.pentool.FloatingPenButtonListView
import com.belvirix.flexcilnote.writingView.toolbar.pentool.FloatingToolButtonListView
import com.belvirix.flexcilnote.writingView.toolbar.pentool.ToolButtonListView.MoreButtonMode
import app.control.DrawingResources
import app.control.ViewMetrics
import writing.pen.PenManager
import app.ui.actions.FloatingToolCallbacks
import app.ui.actions.FloatingToolContainerListener
import app.ui.actions.SwitchingClickListener
import app.drawing3.StrokeRenderer
import app.input.DrawingGestureSession
import app.drawing.model.ToolMode
import app.settings.ConfigManager
import app.editor.keyboard.ClickDispatcher
import app.template.ViewClickDispatcher
import app.click2.DelayedClickAction
import common.ActionCallback
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Implements DrawingGestureSession so an outside gesture dispatcher can drive the bar's dragging
 * through onStart, onMove, onEnd and cancel; onTouchEvent itself never consumes a real event.
 */
class FloatingToolContainer(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs), DrawingGestureSession {

    /**
     * Child view references are looked up once in onFinishInflate and stay null when the layout
     * lacks the id or the view has another type, so every use goes through a safe call.
     */
    private var arrowsLayout: FrameLayout? = null
    private var penToolLayout: LinearLayout? = null
    @JvmField var penButtonListView: FloatingPenButtonListView? = null
    @JvmField var toolListView: FloatingToolButtonListView? = null
    private var subToolLayout: LinearLayout? = null
    var moreToolLayout: RelativeLayout? = null
    private var redDotLayout: RedDotLayout? = null
    private var moreToolIcon: ImageButton? = null
    private var rotateButton: ImageButton? = null
    private var addPenButton: ImageButton? = null
    private var modeButton: ImageView? = null

    private var innerContainer: FloatingToolInnerContainer? = null
    /**
     * Set by the width and expand animation listeners on each frame and cleared on end or cancel;
     * while true, toggleRotation and updatePenToolWidth return at once and onEnd does no tap
     * handling.
     */
    private var isAnimating: Boolean = false
    /**
     * True once toggleRotation has turned the bar; it flips right after an animator is started, so
     * callbacks at that animation's end already see the new state.
     */
    var folded: Boolean = false
    private var foldAnimator: ValueAnimator? = null
    private var rotationAnimator: ValueAnimator? = null
    /**
     * Becomes true in onMove when the arrows are first shown for a real drag; it suppresses the
     * tap action in onEnd.
     */
    private var dragStarted: Boolean = false
    /**
     * Container width captured at the start of updatePenToolWidth, 0 when there are no layout
     * params yet; WidthAnimationListener reads it in folded gesture mode.
     */
    private var savedWidth: Int = 0
    /**
     * Counts small moves ignored after touch-down; once it reaches dragSlop, moves are applied
     * even when below movedSlopAmount.
     */
    private var slopCount = 0
    private val dragSlop = 20
    /**
     * Scales with density: 10 px at density 2.0. Before a drag starts, both axes must reach it for
     * a move to be applied early.
     */
    private val movedSlopAmount: Float
        // 스와이프로 구분하기 위한 최소 이동 길이
        get() = 5.0f * ViewMetrics.getDensity()
    /**
     * 18 px at density 2.0; onEnd treats a release within it on both axes as a tap.
     */
    private val buttonTapSlop: Float
        get() = 9.0f * ViewMetrics.getDensity()

    /**
     * Tool type of the pointer that began the current gesture, stored by onStart.
     */
    override var touchStartToolType: Int = 0
    /**
     * Global touch-down position; every delta in onMove and onEnd is measured from it, and both
     * read it with !!, so they need a prior onStart.
     */
    private var touchDownPoint: PointF? = null
    /**
     * The view's x and y at the first applied move; cleared in onEnd so the next drag starts from
     * wherever the bar then is.
     */
    private var startPosition: PointF? = null

    /**
     * Sum of the left, rotate, select-more and padding widths that sit beside the two strips; set
     * in onFinishInflate and refilled wherever sizing finds it still 0.
     */
    private var extraWidth: Float = 0f // 기본값
    /**
     * first is the pen share and second the tool share of the bar width in px; an all-zero pair
     * makes the non-animated updatePenToolWidth return without touching layout.
     */
    private var sizePair: Pair<Float, Float> = Pair(0f, 0f)
    /**
     * Final receiver of drag previews after PenToolDragRelay has adjusted them for the fold.
     */
    private var penToolDraggingListener: StrokeRenderer? = null

    var floatingToolbarListener: FloatingToolCallbacks? = null
        private set
    /**
     * minYOffset starts from this height, so it sets how high onMove may place the bar.
     */
    private var toolbarAreaHeight: Float = 0.0f

    fun setToolbarAreaHeight(float: Float) {
        this.toolbarAreaHeight = float
    }

    /**
     * Returns the tool strip width in px for items cells; gone picks the narrowed variant. With
     * cell size C = 40 and no gone items, narrowed is max(items - 1, 2) * C - C / 2, so 5 items
     * give 140, and expanded is items * C, so 200. With gone items, a visible moreToolLayout adds
     * nothing, otherwise C is added when expanded and taken off when narrowed: 5 items narrowed
     * without the more layout give 6 * 40 - 20 - 40 = 180.
     */
    private fun calcToolsWidth(items: Int, gone: Boolean): Float {
        val hasMoreButton = moreToolLayout?.visibility == VISIBLE
        val moreButtonWidth = if (hasMoreButton) {
            0f
        } else {
            DrawingResources.getFloatingToolbarContainerSize()
        }

        // With an empty gone list the more-button width plays no part, and the result comes only
        // from the item count.
        if (ConfigManager.getToolModeSettings().filteredGoneToolItems.isEmpty()) {
            return if (gone) {
                (kotlin.math.max(items - 1, 2) * DrawingResources.getFloatingToolbarContainerSize()) - (DrawingResources.getFloatingToolbarContainerSize() / 2)
            } else {
                (items * DrawingResources.getFloatingToolbarContainerSize()).toFloat()
            }
        }

        val totalWidth = if (items > 0) {
            if (gone) { // 접기일 경우
                // A single narrowed item returns early, 1.5 cells without the more layout and one
                // cell with it, so the subtraction at the end is skipped.
                if (items == 1) {
                    return if (!hasMoreButton) {
                        2 * DrawingResources.getFloatingToolbarContainerSize() - (DrawingResources.getFloatingToolbarContainerSize() / 2)
                    } else {
                        DrawingResources.getFloatingToolbarContainerSize()
                    }
                } else {
                    (items + 1) * DrawingResources.getFloatingToolbarContainerSize() - (DrawingResources.getFloatingToolbarContainerSize() / 2)
                }
            } else { // 펼치기일 경우
                // Expanded widths return here with the more-button width added, so only narrowed
                // and empty cases reach the final subtraction.
                return items * DrawingResources.getFloatingToolbarContainerSize() + moreButtonWidth // more 버튼 추가
            }
        } else {
            // With no items two cells are reserved before the final subtraction: 40 px without the
            // more layout and 80 px with it at C = 40.
            2 * DrawingResources.getFloatingToolbarContainerSize()
        }

        return totalWidth - moreButtonWidth
    }

    /**
     * Fits the pen and tool strips into the available extent and stores the result in sizePair,
     * then sizes the pen recycler and tool layout from it; the container's own width is applied by
     * callers. The cases are tried in order: all pens and all tools, all pens with narrowed tools,
     * fewer pens with narrowed tools, and finally one pen with ever fewer tools down to a single
     * cell.
     */
    fun updateLayoutSize(forceFull: Boolean) {
        // With pen input off the layout stays as it is unless forceFull asks for sizing anyway.
        if (!ConfigManager.isPenInputEnabled() && !forceFull) return

        // The search starts at this view, so sizing goes on only when the view found under
        // id_floating_toolbar is a FloatingToolContainer; otherwise nothing changes.
        val container = findViewById<View>(R.id.id_floating_toolbar)
        if (container !is FloatingToolContainer) return

        // Compact portrait screens keep the folded bar measured against the screen width instead
        // of the height.
        val isCompactPortrait = ViewMetrics.isCompactLayout()
                && (ViewMetrics.getScreenSize().width < ViewMetrics.getScreenSize().height)
        val hasCompactCondition = folded && isCompactPortrait

        val toolSettings = ConfigManager.getToolModeSettings()
        if (extraWidth == 0.0f) {
            extraWidth = DrawingResources.getFloatingToolbarLeftAreaWidth() +
                    DrawingResources.getFloatingToolbarRotateAreaWidth() +
                    DrawingResources.getFloatingToolbarSelectMoreWidth() +
                    DrawingResources.getFloatingToolbarContainerPadding()
        }

        // Pens shown can never exceed the pens that exist.
        val penWidth = Math.min(ConfigManager.getToolModeSettings().getVisiblePenCount(), PenManager.getPenCount())
        val addAreaWidth = DrawingResources.getFloatingToolbarAddAreaWidth().toInt()
        // Pen cell width depends on whether the floating pen list was found.
        val maxPenItemWidth = if (penButtonListView != null) {
            DrawingResources.getFloatingToolbarPenAreaWidth()
        } else {
            DrawingResources.getToolbarPenAreaWidth()
        }
        // Gesture mode gives the pen strip no width. Otherwise, when not every pen is shown, 0.45
        // of a floating pen cell is added: 3 of 5 pens at 50 px with a 40 px add area give 150 +
        // 40 + 22.5 = 212.5.
        val maxPenWidth = if (ConfigManager.isGestureMode()) {
            0f
        } else {
            penWidth * maxPenItemWidth + addAreaWidth +
                    if (penWidth != PenManager.getPenCount()) DrawingResources.getFloatingToolbarPenAreaWidth() * 0.45f else 0.0f
        }

        toolListView?.run {
            resetItemState()
            refreshAdapter()
        }

        // 전체 아이템 개수 기준 최대 넓이
        val toolItemCount = toolSettings.filteredVisibleToolItems.size
        // goneToolWidth caps the expanded width at 3.5 cells, so 5 tools at C = 40 give min(200,
        // 140) = 140; with no visible tool it falls back to the width computed from the gone list,
        // or 0 when that is empty too.
        val maxToolWidth = calcToolsWidth(toolItemCount, false)
        val goneToolWidth = if (toolItemCount > 0) {
            kotlin.math.min(
                maxToolWidth.toInt(),
                (DrawingResources.getFloatingToolbarContainerSize() * 3.5).toInt()
            )
        } else {
            if (toolSettings.filteredGoneToolItems.isNotEmpty()) {
                maxToolWidth.toInt()
            } else {
                0
            }
        }

        // The folded bar stands upright, so outside compact portrait it is measured against the
        // screen height less the pen toolbar height.
        val availableWidth = if (folded && !hasCompactCondition) {
            (ViewMetrics.getScreenSize().height - ViewMetrics.getPenToolbarHeight()).toInt()
        } else {
            ViewMetrics.getScreenSize().width
        }

        when {
            // 가로에 penlist 전체와 모든 tools가 보이는 경우
            availableWidth > maxPenWidth + maxToolWidth + extraWidth ->
                sizePair = Pair(maxPenWidth, maxToolWidth)

            // 모든 펜을 보여줄 수 있으나 tools가 모두 표시될 수 없는 경우
            availableWidth > maxPenWidth + goneToolWidth + extraWidth -> {
                // Example: available 700, pens 300, extra 200, all tools 240 needs 740 and fails,
                // capped tools need 640 and pass; the loop then tries 5 narrowed tools at 180, and
                // 680 < 700 keeps 180, which is wider than the 140 cap.
                sizePair = Pair(maxPenWidth, goneToolWidth.toFloat())

                // With fewer than four visible tools the capped width from the line above stays.
                if (toolSettings.filteredVisibleToolItems.size >= 4) {
                    // 접힌 tool 개수를 줄여가며 맞는 넓이를 찾음
                    for (i in toolSettings.filteredVisibleToolItems.size downTo 4) {
                        val subGoneToolWidth = calcToolsWidth(i, true)
                        if (availableWidth > subGoneToolWidth + maxPenWidth + extraWidth) {
                            sizePair = Pair(maxPenWidth, subGoneToolWidth)
                            break
                        }
                    }
                }
            }

            else -> {
                // 펜 개수를 줄여가며 맞는 넓이를 찾음
                for (n in penWidth downTo 1) {
                    // Each step reserves half a pen cell and the collection margin besides n full
                    // cells and the add area, counting n down from the visible pen count; with no
                    // visible pen the loop does not run and sizePair keeps its previous value.
                    val subWidth = maxPenItemWidth / 2 + DrawingResources.getPencollectionMarginHorz() +
                            n * maxPenItemWidth + addAreaWidth

                    if (availableWidth > subWidth + goneToolWidth + extraWidth) {
                        sizePair = Pair(subWidth, goneToolWidth.toFloat())
                        break
                    }

                    // The tool strip is narrowed only after even a single pen fails to fit with
                    // the capped tool width.
                    if (n != 1) {
                        continue
                    }

                    // n == 1 이면 tool 영역을 줄여서 맞춤
                    for (i in toolSettings.filteredVisibleToolItems.size downTo 4) {
                        // The one-pen width keeps the 0.45 partial cell whenever not every pen is
                        // shown; tool counts shrink from all visible down to 4, and fewer than
                        // four visible tools skip this loop, leaving sizePair as before.
                        val updatedPenListViewWidth = maxPenItemWidth + addAreaWidth +
                                if (penWidth != PenManager.getPenCount()) {
                                    (maxPenItemWidth * 0.45f)
                                } else {
                                    0f
                                }

                        val subGoneToolWidth = calcToolsWidth(i, true)

                        if (availableWidth > subGoneToolWidth + updatedPenListViewWidth + extraWidth) {
                            sizePair = Pair(updatedPenListViewWidth, subGoneToolWidth)
                            break
                        }

                        // At four tools with nothing fitting, the width of one narrowed tool cell
                        // is taken even if the total still overflows; this is the floor of the
                        // whole search.
                        if (i == 4) {
                            val mustHaveToolWidth = calcToolsWidth(1, true)
                            sizePair = Pair(
                                updatedPenListViewWidth,
                                mustHaveToolWidth
                            )
                            break
                        }
                    }
                }
            }
        }

        // penList view width 조정
        penButtonListView?.run {
            // The recycler gets the pen share less the add area, e.g. 212 - 40 = 172 px.
            val penListViewWidth = sizePair.first.toInt() - addAreaWidth
            val itemListView = itemRecyclerView
            itemListView?.layoutParams?.width = penListViewWidth
            itemListView?.requestLayout()
        }

        // The tool layout is hidden only when no tool is visible and the standalone more control
        // is showing; it still receives the tool share as its width below.
        if (toolItemCount == 0 && moreToolLayout?.visibility == VISIBLE) {
            subToolLayout?.visibility = GONE
        } else {
            subToolLayout?.visibility = VISIBLE
        }

        subToolLayout?.layoutParams?.width = sizePair.second.toInt()
        subToolLayout?.requestLayout()
        subToolLayout?.invalidate()
    }


    /**
     * Folds or unfolds the bar, doing nothing while an animation runs. Sizing here is for the
     * state after the toggle, since folded flips only near the end of this method. Animated, the
     * width runs from that computed size to the folding width and ExpandAnimationListener then
     * rotates and chains the pen-area animation; otherwise pivot and rotation are set at once.
     * Either way the new folded state is written to settings.
     */
    fun toggleRotation(animated: Boolean) {
        // 애니메이션 실행 중에는 다시 실행하지 않도록 해줌.
        if (isAnimating) {
            return
        }

        // Unfolded is 0 degrees and folded 90 degrees, both about rotatePivotPointF.
        val nextRotation = if (folded) {
            0f
        } else {
            90f
        }

        val pivotPoint = this.rotatePivotPointF

        if (animated) {
            val hasCompactCondition = !folded && ViewMetrics.isCompactLayout() &&
                    (ViewMetrics.getScreenSize().width < ViewMetrics.getScreenSize().height)

            val toolSettings = ConfigManager.getToolModeSettings()
            if (extraWidth == 0.0f) {
                extraWidth = DrawingResources.getFloatingToolbarLeftAreaWidth() +
                        DrawingResources.getFloatingToolbarRotateAreaWidth() +
                        DrawingResources.getFloatingToolbarSelectMoreWidth() +
                        DrawingResources.getFloatingToolbarContainerPadding()
            }

            val penWidth = Math.min(ConfigManager.getToolModeSettings().getVisiblePenCount(), PenManager.getPenCount())
            val addAreaWidth = DrawingResources.getFloatingToolbarAddAreaWidth().toInt()
            val maxPenItemWidth = if (penButtonListView != null) {
                DrawingResources.getFloatingToolbarPenAreaWidth()
            } else {
                DrawingResources.getToolbarPenAreaWidth()
            }
            val maxPenWidth = penWidth * maxPenItemWidth + addAreaWidth +
                    if (penWidth != PenManager.getPenCount()) DrawingResources.getFloatingToolbarPenAreaWidth() * 0.45f else 0.0f

            toolListView?.run { refreshAdapter() }

            // 전체 아이템 개수 기준 최대 넓이
            val toolItemCount = toolSettings.filteredVisibleToolItems.size
            val maxToolWidth = calcToolsWidth(toolItemCount, false)
            val goneToolWidth = if (toolItemCount > 0) {
                kotlin.math.min(
                    maxToolWidth.toInt(),
                    (DrawingResources.getFloatingToolbarContainerSize() * 3.5).toInt()
                )
            } else {
                if (toolSettings.filteredGoneToolItems.isNotEmpty()) {
                    maxToolWidth.toInt()
                } else {
                    0
                }
            }

            // The test reads the opposite way to updateLayoutSize because folded still holds the
            // old state: true here means the bar is about to lie flat and is measured against the
            // screen width.
            val availableWidth = if (folded || hasCompactCondition) {
                ViewMetrics.getScreenSize().width.toFloat()
            } else {
                (ViewMetrics.getScreenSize().height - ViewMetrics.getPenToolbarHeight())
                    .toInt().toFloat()
            }

            when {
                // 가로에 penlist 전체와 모든 tools가 보이는 경우
                availableWidth > maxPenWidth + maxToolWidth + extraWidth ->
                    sizePair = Pair(maxPenWidth, maxToolWidth)

                // 모든 펜을 보여줄 수 있으나 tools가 모두 표시될 수 없는 경우
                availableWidth > maxPenWidth + goneToolWidth + extraWidth -> {
                    sizePair = Pair(maxPenWidth, goneToolWidth.toFloat())

                    if (toolSettings.filteredVisibleToolItems.size >= 4) {
                        // 접힌 tool 개수를 줄여가며 맞는 넓이를 찾음
                        for (i in toolSettings.filteredVisibleToolItems.size downTo 4) {
                            val subGoneToolWidth = calcToolsWidth(i, true)
                            if (availableWidth > subGoneToolWidth + maxPenWidth + extraWidth) {
                                sizePair = Pair(maxPenWidth, subGoneToolWidth)
                                break
                            }
                        }
                    }
                }

                else -> {
                    // 펜 개수를 줄여가며 맞는 넓이를 찾음
                    for (n in penWidth downTo 1) {
                        val subWidth = maxPenItemWidth / 2 + DrawingResources.getPencollectionMarginHorz() +
                                n * maxPenItemWidth + addAreaWidth

                        if (availableWidth > subWidth + goneToolWidth + extraWidth) {
                            sizePair = Pair(subWidth, goneToolWidth.toFloat())
                            break
                        }

                        if (n != 1) {
                            continue
                        }

                        // n == 1 이면 tool 영역을 줄여서 맞춤
                        for (i in toolSettings.filteredVisibleToolItems.size downTo 4) {
                            val updatedPenListViewWidth = maxPenItemWidth + addAreaWidth +
                                    if (penWidth != PenManager.getPenCount()) {
                                        (maxPenItemWidth * 0.45f)
                                    } else {
                                        0f
                                    }

                            val subGoneToolWidth = calcToolsWidth(i, true)

                            if (availableWidth > subGoneToolWidth +
                                updatedPenListViewWidth + extraWidth
                            ) {
                                sizePair = Pair(
                                    updatedPenListViewWidth,
                                    subGoneToolWidth
                                )
                                break
                            }

                            if (i == 4) {
                                val mustHaveToolWidth = calcToolsWidth(1, true)
                                sizePair = Pair(
                                    updatedPenListViewWidth,
                                    mustHaveToolWidth
                                )
                                break
                            }
                        }
                    }
                }
            }

            // The animator runs from the full width for the new state down to the folding width;
            // endValue is the first of these and is what the cancel handler restores.
            val toValue = intArrayOf(
                (sizePair.first + sizePair.second + extraWidth).toInt(),
                ViewMetrics.getFloatingToolbarFoldingWidth().toInt()
            )

            val endValue = toValue[0]

            rotationAnimator = ValueAnimator.ofInt(*toValue)
            val expandAnimationListener = ExpandAnimationListener(
                pivotPoint.x,
                pivotPoint.y,
                nextRotation,
                endValue
            )
            // One listener takes both frame and lifecycle callbacks; its frame handler sets
            // isAnimating, so further toggles are ignored until the end.
            rotationAnimator!!.apply {
                interpolator = DecelerateInterpolator()
                duration = 300L
                addUpdateListener(expandAnimationListener)
                addListener(expandAnimationListener)
            }.start()
        } else {
            // The non-animated path turns the bar immediately and gives child controls the
            // opposite angle through applyRotation.
            pivotX = pivotPoint.x
            pivotY = pivotPoint.y
            rotation = nextRotation
            applyRotation(-nextRotation)
        }
        // Flipped after the animator has started, so ExpandAnimationListener's end handler and the
        // updateLayoutSize it calls see the new state.
        folded = !folded
        ConfigManager.getToolSettings().setFloatingToolbarFolded(folded) // 방향 바꿀 때 저장함.
    }

    /**
     * Counter-rotates the mode, add-pen and more controls by the given angle, which callers pass
     * as minus the container's rotation, so those controls keep screen orientation. Any non-zero
     * angle flips the pen text and the pen layout by 180 degrees about X: a bar at 90 passes -90
     * here and gets rotationX 180. The rotate icon follows folded as it stands when this runs.
     */
    private fun applyRotation(rotation: Float) {
        modeButton?.rotation = rotation
        addPenButton?.rotation = rotation
        moreToolLayout?.rotation = rotation
        rotateButton?.setImageResource(
            if (folded) {
                R.drawable.ic_floating_rotation_v
            } else {
                R.drawable.ic_floating_rotation
            }
        )
        val rotate = if (rotation == 0f) {
            0f
        } else {
            180f
        }
        penButtonListView?.setTextFlipDegree(rotate)
        penToolLayout?.rotationX = rotate
    }

    /**
     * Clears the slop counter and drag flag and stores the global touch point as the origin for
     * every later delta; the listener is asked to update layout first.
     */
    override fun onStart(toolType: Int, globalPoint: PointF, rawPoint: PointF) {
        touchStartToolType = toolType
        slopCount = 0
        dragStarted = false
        touchDownPoint = PointF(globalPoint.x, globalPoint.y)
        floatingToolbarListener?.updateLayout()
    }

    /**
     * Before a drag starts, a move is ignored and counted while either axis is still under
     * movedSlopAmount, until dragSlop moves have been counted; at 10 px a move of (15, 3) is
     * ignored because Y is under it. After that, or once dragging, each move is applied.
     */
    override fun onMove(globalPoint: PointF, rawPoint: PointF) {
        // 이동 거리가 작으면 이동 횟수만 쌓기
        if (slopCount < dragSlop && !dragStarted) {
            val absX = abs(globalPoint.x - touchDownPoint!!.x)
            val absY = abs(globalPoint.y - touchDownPoint!!.y)
            if (absX < movedSlopAmount || absY < movedSlopAmount) {
                slopCount++
                return
            }
        }

        // The bar follows the finger: its position at the first applied move plus the offset from
        // touch-down, clamped to the offset limits; setScale receives the unclamped Y.
        touchDownPoint?.let {
            if (startPosition == null) {
                startPosition = PointF(x, y)
            }

            val deltaX = globalPoint.x - it.x
            val deltaY = globalPoint.y - it.y

            val limitMinX = minXOffset
            val limitMinY = minYOffset
            val limitMaxX = maxXOffset
            val limitMaxY = maxYOffset
            val newX = startPosition!!.x + deltaX
            val newY = startPosition!!.y + deltaY

            floatingToolbarListener?.setScale(newY)
            setX(max(limitMinX, min(limitMaxX, newX)))
            setY(max(limitMinY, min(limitMaxY, newY)))

            // 화살표 레이아웃 보여주기
            val arrowLayoutVisible = arrowsLayout?.visibility == View.VISIBLE
            // The arrows are shown only while hidden and once the offset passes movedSlopAmount on
            // either axis, and that same step marks the gesture as a drag.
            if (!arrowLayoutVisible) {
                if (abs(deltaX) > movedSlopAmount || abs(deltaY) > movedSlopAmount) {
                    dragStarted = true
                    animateArrows(true)
                }
            }
        }
    }

    /**
     * If no move was applied, startPosition is taken from the current position so the threshold
     * test still has a base.
     */
    override fun onEnd(globalPoint: PointF, rawPoint: PointF) {
        if (startPosition == null) {
            startPosition = PointF(x, y)
        }
        // 툴바 바운더리 안으로 들어 왔는지 확인
        val deltaY = globalPoint.y - touchDownPoint!!.y
        val newY = startPosition!!.y + deltaY

        // When the listener reports the release Y past its threshold, the gesture ends here
        // without saving the position, hiding the arrows or tap handling; slopCount is left for
        // the next onStart to clear.
        if (floatingToolbarListener?.isBeyondThreshold(newY) == true) {
            touchDownPoint = null
            startPosition = null
            return
        }

        // The bar's final x and y are recorded in settings.
        ConfigManager.recordTouchPoint(x, y)
        if (arrowsLayout?.visibility == View.VISIBLE) {
            animateArrows(false)
        }

        // A tap is a release within buttonTapSlop of touch-down on both axes with no drag and no
        // running animation; it hides the toolbar in gesture mode and collapses it otherwise.
        if (!isAnimating && !dragStarted) {
            val absX = abs(globalPoint.x - touchDownPoint!!.x)
            val absY = abs(globalPoint.y - touchDownPoint!!.y)

            if (absX < buttonTapSlop && absY < buttonTapSlop) {
                if (ConfigManager.isGestureMode()) {
                    floatingToolbarListener?.hideToolbar()
                } else {
                    floatingToolbarListener?.collapseToolbar()
                }
            }
        }
        touchDownPoint = null
        startPosition = null
        slopCount = 0
    }

    override fun cancel() {}

    /**
     * Fades the arrow overlay in or out over 200 ms. The alpha saved before the reset is what a
     * cancel restores; showing starts from 0 and hiding from 1, and only the hiding run makes the
     * overlay INVISIBLE at its end.
     */
    fun animateArrows(isShow: Boolean) {
        val startAlpha: Float
        val alphaListener: AlphaAnimationListener
        val animator: ValueAnimator
        if (isShow) {
            startAlpha = arrowsLayout?.alpha ?: 1f
            arrowsLayout?.alpha = 0f
            arrowsLayout?.visibility = VISIBLE
            animator = ValueAnimator.ofFloat(0f, 1f)
            alphaListener = AlphaAnimationListener(startAlpha, false)
        } else {
            startAlpha = arrowsLayout?.alpha ?: 0f
            arrowsLayout?.alpha = 1f
            arrowsLayout?.visibility = VISIBLE
            animator = ValueAnimator.ofFloat(1f, 0f)
            alphaListener = AlphaAnimationListener(startAlpha, true)
        }

        animator.apply {
            addUpdateListener(alphaListener)
            addListener(alphaListener)
            duration = 200L
        }.start()
    }

    /**
     * Reloads pen buttons and tool item state, then re-sizes without animation; the sizing step is
     * skipped while penToolLayout is null or an animation runs, because updatePenToolWidth returns
     * then.
     */
    fun refreshToolViews() {
        penButtonListView?.invalidateAdapter()
        toolListView?.resetItemState()

        updatePenToolWidth(false)
    }

    // 모드에 따른 모드 버튼에 아이콘 설정
    fun updateModeIcon(isGestureMode: Boolean) {
        // No-op when the mode button was not found.
        val modeBtn = modeButton ?: return
        val modeRsid = if (isGestureMode) {
            R.drawable.ic_floatingtb_gesturemode
        } else {
            R.drawable.ic_floatingtb_penmode
        }
        modeBtn.setImageResource(modeRsid)
    }

    // more button 업데이트
    fun updateMoreButton() {
        // The state ends as NONE when the current tool is not in the gone list, VISIBLE when it is
        // but its mode flag is off, and GONE when that flag is on or the tool is not one of those
        // matched below. GONE shows the standalone more control with the current tool's icon; NONE
        // and VISIBLE hide it, and the tool list receives the same state.
        var shouldShowMoreToolBtn: MoreButtonMode = MoreButtonMode.NONE
        val moreItemVisible = ConfigManager.getToolModeSettings().filteredGoneToolItems
            .contains(PenManager.getCurrentToolMode().value)
        if (moreItemVisible) {
            shouldShowMoreToolBtn = MoreButtonMode.VISIBLE
            val currentToolMode = PenManager.getCurrentToolMode().value
            // Each branch checks PenManager's flag for its mode; only when the flag is set does
            // the state become GONE and the icon change, and some branches also rebind or reset
            // the red dot.
            if (currentToolMode == ToolMode.toolMode_eraser.value) {
                val isEraser = PenManager.isEraserMode()
                if (isEraser) {
                    shouldShowMoreToolBtn = MoreButtonMode.GONE
                    moreToolIcon?.setImageResource(R.drawable.ic_floatingtb_more_eraser)
                    redDotLayout?.bindRedDot("reddot_pentoolbar_erase")
                }
            } else if (currentToolMode == ToolMode.toolMode_shape.value) {
                val isShape = PenManager.isShapeMode()
                if (isShape) {
                    shouldShowMoreToolBtn = MoreButtonMode.GONE
                    DrawingResources.updateShapeIcon(moreToolIcon, true, false)
                }
            } else if (currentToolMode == ToolMode.toolMode_addTextbox.value) {
                val isTexbox = PenManager.isTextBoxMode()
                if (isTexbox) {
                    shouldShowMoreToolBtn = MoreButtonMode.GONE
                    moreToolIcon?.setImageResource(R.drawable.ic_floatingtb_more_textbox)
                    redDotLayout?.reset()
                }
            } else if (currentToolMode == ToolMode.toolMode_addImage.value) {
                val isImage = PenManager.isAddImageMode()
                if (isImage) {
                    shouldShowMoreToolBtn = MoreButtonMode.GONE
                    moreToolIcon?.setImageResource(R.drawable.ic_floatingtb_more_addimage)
                    redDotLayout?.reset()
                }
            } else if (currentToolMode == ToolMode.toolMode_laso.value) {
                val isLasso = PenManager.isLasoMode()
                if (isLasso) {
                    shouldShowMoreToolBtn = MoreButtonMode.GONE
                    moreToolIcon?.setImageResource(R.drawable.ic_floatingtb_more_lasso)
                }
            } else if (currentToolMode == ToolMode.toolMode_laser.value) {
                val isLaser = PenManager.isLaserMode()
                if (isLaser) {
                    shouldShowMoreToolBtn = MoreButtonMode.GONE
                    val laserPageSettings = ConfigManager.getDocumentSettings()
                    // The laser icon follows the document setting: dot unless line pointer
                    // selection is on.
                    if (!laserPageSettings.getSelectingLaserLinePointer()) {
                        moreToolIcon?.setImageResource(R.drawable.ic_floatingtb_more_laserpoint_dot)
                    } else {
                        moreToolIcon?.setImageResource(R.drawable.ic_floatingtb_more_laserpoint_line)
                    }
                    redDotLayout?.reset()
                }
            } else if (currentToolMode == ToolMode.toolMode_sticker.value) {
                val isSticker = PenManager.isStickerMode()
                if (isSticker) {
                    shouldShowMoreToolBtn = MoreButtonMode.GONE
                    moreToolIcon?.setImageResource(R.drawable.ic_floatingtb_more_sticker)
                    redDotLayout?.reset()
                }
            } else if (currentToolMode == ToolMode.toolMode_addStickynote.value) {
                val isStickynote = PenManager.isStickyNoteMode()
                if (isStickynote) {
                    shouldShowMoreToolBtn = MoreButtonMode.GONE
                    moreToolIcon?.setImageResource(R.drawable.ic_floatingtb_more_stickynote)
                    redDotLayout?.reset()
                }
            } else {
                // A gone-list tool not matched above still gets GONE, but the icon and red dot
                // keep whatever they showed before.
                shouldShowMoreToolBtn = MoreButtonMode.GONE
            }
        }

        // tool list의 more 버튼이 GONE일 때만 more 레이아웃을 보여줌
        moreToolLayout?.visibility = if (shouldShowMoreToolBtn != MoreButtonMode.GONE) GONE else VISIBLE

        toolListView?.setMoreBtnVisible(shouldShowMoreToolBtn)
    }

    /**
     * Re-sizes through updateLayoutSize, then applies the pen share to the pen layout and the
     * total to this view. Animated, the pen area grows from 0 to the new share when pens are
     * shown, or shrinks from the old share to 0 in gesture or hide-all mode, with
     * WidthAnimationListener sizing the container each frame. Not animated, widths are set
     * directly, and an all-zero sizePair skips that.
     */
    fun updatePenToolWidth(animated: Boolean) {
        if (penToolLayout == null || isAnimating) return

        // savedWidth and fromPenWidth are read before updateLayoutSize overwrites sizePair, so a
        // shrink starts from the old pen share.
        savedWidth = layoutParams?.width ?: 0
        val fromPenWidth = sizePair.first.toInt()
        updateLayoutSize(false)
        val toPenWidth = sizePair.first.toInt()

        // The tool list is turned -90 degrees while folded and back to 0 when not.
        val rotation = if (!folded) 0f else -90f
        toolListView?.setRotate(rotation)

        if (animated) {
            val animationListener: WidthAnimationListener
            if (ConfigManager.isGestureMode().not() && ConfigManager.isHideAllAnnotations().not()) {
                // Zeroed and shown before the animator starts, so growth begins from an empty pen
                // area.
                penToolLayout?.layoutParams?.width = 0
                penToolLayout?.visibility = View.VISIBLE
                foldAnimator = ValueAnimator.ofInt(0, toPenWidth)
                animationListener = WidthAnimationListener(penToolLayout, 0, false)
            } else {
                foldAnimator = ValueAnimator.ofInt(fromPenWidth, 0)
                // isRotationReset makes the end handler hide the pen layout first; that handler
                // then reapplies width and visibility from settings.
                animationListener = WidthAnimationListener(penToolLayout, fromPenWidth, true)
            }
            foldAnimator!!.apply {
                interpolator = DecelerateInterpolator()
                duration = 300L
                addUpdateListener(animationListener)
                addListener(animationListener)
            }.start()
        } else {
            if (sizePair.first == 0f && sizePair.second == 0f) return

            // penlist view 크기 조절
            penToolLayout?.let { penToolLayout ->
                val isHideAllAnnotations = ConfigManager.isHideAllAnnotations()
                // Hide-all keeps the pen layout at zero width but visible, while gesture mode
                // removes it from layout.
                penToolLayout.layoutParams?.width =
                    if (isHideAllAnnotations) 0 else sizePair.first.toInt()
                penToolLayout.visibility = if (ConfigManager.isGestureMode()) GONE else VISIBLE
            }

            // 전체 tool bar 사이즈 조절 (no layout params yet while it is being inflated)
            layoutParams?.let { layoutParams ->
                layoutParams.width = (sizePair.first +
                sizePair.second + extraWidth).toInt()
            }
            requestLayout()
            invalidate()
        }
    }

    /**
     * Pairs with the addViewListener call made in onFinishInflate.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        PenManager.removeViewListener(this)
    }

    /**
     * Looks up child views, wires their click handlers and drag relays, registers with PenManager
     * and runs a first sizing pass without animation.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        arrowsLayout = findViewById<View>(R.id.id_floating_arrows) as? FrameLayout
        penToolLayout = findViewById<View>(R.id.id_floating_pentool_layout) as? LinearLayout
        penButtonListView = findViewById<View>(R.id.id_floating_pentoollistView) as? FloatingPenButtonListView
        toolListView = findViewById<View>(R.id.id_floating_toollistView) as? FloatingToolButtonListView
        // Each list gets its own relay, and both forward to the same penToolDraggingListener.
        penButtonListView?.setPenToolDraggingListener(PenToolDragRelay())
        toolListView?.setPenToolDraggingListener(PenToolDragRelay())
        subToolLayout = findViewById<View>(R.id.id_pen_subtool2_layout) as? LinearLayout
        innerContainer = findViewById<View>(R.id.id_floating_toolbar_inner_container) as? FloatingToolInnerContainer

        modeButton = findViewById<View>(R.id.id_mode_btn) as? ImageView
        addPenButton = findViewById<View>(R.id.id_floating_addpen) as? ImageButton
        addPenButton?.setOnClickListener(SwitchingClickListener(0, this))

        rotateButton = findViewById<View>(R.id.id_rotate_toolbar) as? ImageButton
        rotateButton?.setOnClickListener(ClickDispatcher(28, this))

        moreToolIcon = findViewById<View>(R.id.id_floating_select_more_tool_icon) as? ImageButton
        moreToolIcon?.setOnClickListener(DelayedClickAction(26, this))

        moreToolLayout = findViewById<View>(R.id.id_floating_select_more_tool) as? RelativeLayout
        moreToolLayout?.setOnClickListener(ViewClickDispatcher(9, this))

        findViewById<View>(R.id.id_floating_select_more_tool_dropdown)
        redDotLayout = findViewById(R.id.reddot_pentoolbar_more)
        PenManager.addViewListener(this, FloatingToolContainerListener(this))
        extraWidth = DrawingResources.getFloatingToolbarLeftAreaWidth() +
                DrawingResources.getFloatingToolbarRotateAreaWidth() +
                DrawingResources.getFloatingToolbarSelectMoreWidth() +
                DrawingResources.getFloatingToolbarContainerPadding()

        // The more control and the strip's "…" cell follow the tool in use from the start, so the
        // strip is sized with the "…" cell while a pen is in use.
        updateMoreButton()
        // Runs after updateMoreButton because calcToolsWidth reads the more control's visibility.
        updatePenToolWidth(false)
        penButtonListView?.run {
            refreshAdapterData()
        }
    }

    /**
     * Returns false for every non-null event and hands only a null one to the superclass; dragging
     * comes from the DrawingGestureSession callbacks, not from here.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean = when (event) {
        null -> super.onTouchEvent(event)
        else -> false
    }

    /**
     * The tool list receives the same listener, keeping both in step.
     */
    fun setFloatingToolbarListener(toolbarListener: FloatingToolCallbacks?) {
        floatingToolbarListener = toolbarListener
        toolListView?.setToolbarListener(toolbarListener)
    }

    fun setPenToolDraggingListener(listener: StrokeRenderer?) {
        penToolDraggingListener = listener
    }


    /**
     * Sits between the strips and penToolDraggingListener. While folded, points are mapped by
     * rotatePenPoint or rotateToolPoint as isPenArea selects, and bitmaps are transformed;
     * unfolded, everything passes through. A null point stays null, and a missing list view leaves
     * the point as given.
     */
    private inner class PenToolDragRelay : StrokeRenderer {
        override fun addStroke(fitLayout: FrameLayout?, point: PointF?, strokeWidth: Int, toolType: Int, x: Float, y: Float, isPenArea: Boolean) {
            val point = if (folded) {
                if (isPenArea) {
                    point?.let { point ->
                        penButtonListView?.let { rotatePenPoint(this@FloatingToolContainer, it, point) } ?: point
                    }
                } else {
                    point?.let { point ->
                        toolListView?.let { rotateToolPoint(this@FloatingToolContainer, it, point) } ?: point
                    }
                }
            } else {
                point
            }
            penToolDraggingListener?.addStroke(fitLayout, point, strokeWidth, toolType, x, y, isPenArea)
        }

        override fun drawBitmap(bitmap: Bitmap?, point: PointF?, strokeWidth: Int, x: Float, y: Float, isPenArea: Boolean) {
            val point = if (folded) {
                if (isPenArea) {
                    point?.let { point ->
                        penButtonListView?.let { rotatePenPoint(this@FloatingToolContainer, it, point) } ?: point
                    }
                } else {
                    point?.let { point ->
                        toolListView?.let { rotateToolPoint(this@FloatingToolContainer, it, point) } ?: point
                    }
                }
            } else {
                point
            }

            // For the pen area a 90 degree turn followed by a horizontal mirror about the centre
            // transposes the image, matching the axis swap in rotatePenPoint; the tool area gets
            // two horizontal mirrors. A new bitmap is built on each call while folded.
            val bitmap = if (folded) {
                bitmap?.let {
                    val matrix = Matrix()
                    val centerX = bitmap.width / 2f
                    val centerY = bitmap.height / 2f
                    if (isPenArea) {
                        matrix.postRotate(90f)
                    } else {
                        matrix.postScale(-1f, 1f)
                    }
                    matrix.postScale(-1f, 1f, centerX, centerY)
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                }
            } else {
                bitmap
            }

            penToolDraggingListener?.drawBitmap(bitmap, point, strokeWidth, x, y, isPenArea)
        }

        override fun drawPoint(strokeWidth: Int, toolType: Int, x: Float, y: Float, isPenArea: Boolean) {
            // Coordinates pass through unchanged, folded or not.
            penToolDraggingListener?.drawPoint(strokeWidth, toolType, x, y, isPenArea)
        }

        override fun addPoint(point: PointF?, strokeWidth: Int, x: Float, y: Float, isPenArea: Boolean) {
            val point = if (folded) {
                if (isPenArea) {
                    point?.let { point ->
                        penButtonListView?.let { rotatePenPoint(this@FloatingToolContainer, it, point) } ?: point
                    }
                } else {
                    point?.let { point ->
                        toolListView?.let { toolListView -> rotateToolPoint(this@FloatingToolContainer, toolListView, point) } ?: point
                    }
                }
            } else {
                point
            }
            penToolDraggingListener?.addPoint(point, strokeWidth, x, y, isPenArea)
        }

        override fun setAdapterListener(resultListener: ActionCallback) {
            // Setting an adapter listener opens the settings panel with that callback.
            floatingToolbarListener?.showSettingsPanel(resultListener)
        }
    }

    fun getAddPenButtonGlobalRect(): Rect? {
        // Null only when the add-pen button was not found; the rect comes from
        // getGlobalVisibleRect without checking its result.
        return addPenButton?.let {
            Rect().also { rect -> it.getGlobalVisibleRect(rect) }
        }
    }

    fun getPenListVisibleGlobalRect(): Rect? {
        return penButtonListView?.let {
            Rect().also { rect -> it.getGlobalVisibleRect(rect) }
        }
    }

    fun getToolListVisibleGlobalRect(): Rect? {
        return toolListView?.let {
            Rect().also { rect -> it.getGlobalVisibleRect(rect) }
        }
    }

    /**
     * Drives a pen-area width animation: each frame sets the pen layout to the animated value and
     * this view to tool share plus extraWidth plus that value, and marks isAnimating. finalWidth
     * is what a cancel applies to this view, and isRotationReset hides the target at the end.
     */
    private inner class WidthAnimationListener(
        private val targetView: View?,
        private val finalWidth: Int,
        private val isRotationReset: Boolean
    ) : AnimatorListenerAdapter(), ValueAnimator.AnimatorUpdateListener {
        private val reset: Boolean = false

        override fun onAnimationUpdate(animation: ValueAnimator) {
            val value = animation.animatedValue as Int

            // 애니메이션 시작 시점의 width가 저장되어 있는 경우
            if (ConfigManager.isGestureMode() && folded && savedWidth > 0) {
                // In folded gesture mode, when the width saved before the animation is smaller
                // than the frame width, the saved width is kept less up to two cells for visible
                // eraser or shape items: saved 300 against a frame of 120 + 100 + 90 = 310, with
                // both items at 40 px, gives 220.
                if (savedWidth < (sizePair.second + extraWidth).toInt() + value) {
                    var subtleCount = 0

                    // eraser, shape 개수만큼 뺀다 (최대 2개)
                    for (toolItem in ConfigManager.getToolModeSettings().visibleToolItems) {
                        val toolType = toolItem.toInt()
                        if (subtleCount != 2 && (toolType == ToolMode.toolMode_eraser.value || toolType == ToolMode.toolMode_shape.value)) {
                            subtleCount += 1
                        }
                    }

                    val subtleWidth = (subtleCount * DrawingResources.getFloatingToolbarContainerSize()).toInt()

                    layoutParams?.run {
                        width = if (savedWidth > subtleWidth) {
                            savedWidth - subtleWidth
                        } else {
                            savedWidth
                        }
                    }
                } else {
                    layoutParams?.run {
                        width = (sizePair.second + extraWidth).toInt() + value
                    }
                }
            } else {
                layoutParams?.run {
                    width = (sizePair.second + extraWidth).toInt() + value
                }
            }

            // The pen layout's parent is asked to lay out again for the new width.
            targetView?.run {
                layoutParams?.run {
                    width = value
                }
                parent?.requestLayout()
            }

            isAnimating = true
        }

        /**
         * After the end the pen layout's width and visibility are set from settings as in the
         * non-animated path, whatever the last animated value was.
         */
        override fun onAnimationEnd(animation: Animator) {
            if (isRotationReset) {
                targetView!!.visibility = GONE
            } else if (reset) {
                targetView?.run {
                    layoutParams?.run {
                        width = LayoutParams.WRAP_CONTENT
                    }
                    parent?.requestLayout()
                }
            }

            penToolLayout?.let { penToolLayout ->
                val isHideAllAnnotations = ConfigManager.isHideAllAnnotations()
                penToolLayout.layoutParams?.width =
                    if (isHideAllAnnotations) 0 else sizePair.first.toInt()
                penToolLayout.visibility = if (ConfigManager.isGestureMode()) GONE else VISIBLE
            }
            requestLayout()
            isAnimating = false
        }

        override fun onAnimationCancel(animation: Animator) {
            layoutParams.width = finalWidth
            // Clearing the flag here keeps later updatePenToolWidth and toggleRotation calls from
            // being blocked after a cancel.
            isAnimating = false
        }
    }

    /**
     * Animates this view's width during a fold toggle; at the end it applies pivot and rotation,
     * re-sizes for the state folded already holds, and starts a second animation for the pen area.
     */
    private inner class ExpandAnimationListener(
        private val newPivotX: Float,
        private val newPivotY: Float,
        private val rotation: Float,
        private val endValue: Int
    ) : AnimatorListenerAdapter(), ValueAnimator.AnimatorUpdateListener {

        override fun onAnimationUpdate(animation: ValueAnimator) {
            val value = animation.animatedValue as Int

            layoutParams?.width = value
            parent?.requestLayout()

            isAnimating = true
        }

        override fun onAnimationCancel(animation: Animator) {
            layoutParams.width = endValue
            isAnimating = false
        }

        override fun onAnimationEnd(animation: Animator) {
            isAnimating = false
            pivotX = newPivotX
            pivotY = newPivotY
            // Rotation is applied only here, so the preceding width change runs in the old
            // orientation.
            this@FloatingToolContainer.rotation = rotation
            applyRotation(-rotation)

            // sizePair is recomputed because folded flipped after the first animator started, so
            // fullWidth reads the pen share for the new state.
            updateLayoutSize(false)
            val minWidth = sizePair.second.toInt()
            val fullWidth = sizePair.first.toInt()
            val rotation = if (!folded) 0f else -90f
            toolListView?.setRotate(rotation)
            if (ConfigManager.isGestureMode() || ConfigManager.isHideAllAnnotations()) {
                // In gesture or hide-all mode the pen area stays collapsed: its share runs from the
                // folding width down to 0, so the bar ends at the tool width plus its fixed areas.
                foldAnimator = ValueAnimator.ofInt(ViewMetrics.getFloatingToolbarFoldingWidth().toInt(), 0)
                val widthAnimationListener = WidthAnimationListener(
                    penToolLayout, fullWidth, true
                )
                foldAnimator?.apply {
                    interpolator = DecelerateInterpolator()
                    duration = 300L
                    addUpdateListener(widthAnimationListener)
                    addListener(widthAnimationListener)
                }
            } else {
                // The pen layout starts at zero width and visible; the animator then feeds it
                // values from the folding width up to fullWidth.
                penToolLayout?.layoutParams?.width = 0
                penToolLayout?.visibility = VISIBLE

                foldAnimator = ValueAnimator.ofInt(ViewMetrics.getFloatingToolbarFoldingWidth().toInt(), fullWidth)
                val widthAnimationListener = WidthAnimationListener(
                    penToolLayout, fullWidth, false
                )
                foldAnimator?.apply {
                    interpolator = DecelerateInterpolator()
                    duration = 300L
                    addUpdateListener(widthAnimationListener)
                    addListener(widthAnimationListener)
                }
            }
            // Each branch above assigns foldAnimator, so it is set before this start.
            foldAnimator!!.start()
        }
    }

    /**
     * Copies the animated alpha to the arrow overlay each frame. hideOnEnd marks the fade-out,
     * which leaves the overlay INVISIBLE; a cancel restores startAlpha and leaves visibility as it
     * was.
     */
    private inner class AlphaAnimationListener(
        private val startAlpha: Float,
        private val hideOnEnd: Boolean
    ) : ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

        override fun onAnimationUpdate(animation: ValueAnimator) {
            val value = animation.animatedValue as Float
            arrowsLayout?.run {
                alpha = value
                invalidate()
            }
        }

        override fun onAnimationRepeat(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {
            if (hideOnEnd) {
                arrowsLayout?.visibility = INVISIBLE
            }
        }

        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationCancel(animation: Animator) {
            arrowsLayout?.alpha = startAlpha
        }
    }

    companion object {
        const val defaultState: Int = 0

        // 리스트 뷰 왼쪽 위를 기준으로 회전된 좌표를 구함
        private fun rotatePenPoint(container: FloatingToolContainer, listView: FloatingPenButtonListView, point: PointF): PointF {
            // Rotates the point about the list's global top-left by -90 and +90 degrees, taking X
            // from the first result and Y from the second, which swaps its offsets from that
            // corner: top-left (100, 200) and point (150, 210), offset (50, 10), give (110, 250),
            // offset (10, 50).
            val compare = Rect()
            listView.getGlobalVisibleRect(compare)

            val rotateMatrix = Matrix()
            val reverseRotateMatrix = Matrix()

            rotateMatrix.setRotate(-90f, compare.left.toFloat(), compare.top.toFloat())
            reverseRotateMatrix.setRotate(90f, compare.left.toFloat(), compare.top.toFloat())

            val viewPoint = RectF(point.x, point.y, point.x, point.y)
            val globalPoint = RectF(point.x, point.y, point.x, point.y)
            reverseRotateMatrix.mapRect(viewPoint)
            rotateMatrix.mapRect(globalPoint)

            return PointF(globalPoint.left, viewPoint.top)
        }

        /**
         * Turns the point 90 degrees about the list's global top-left when the container is folded
         * and leaves it in place otherwise; top-left (100, 200) and point (150, 210) folded give
         * (90, 250), offset (-10, 50).
         */
        private fun rotateToolPoint(container: FloatingToolContainer, listView: FloatingToolButtonListView, point: PointF): PointF {
            val compare = Rect()
            listView.getGlobalVisibleRect(compare)

            val degree = if (container.folded) {
                90f
            } else {
                0f
            }

            val rotateMatrix = Matrix()
            rotateMatrix.setRotate(degree, compare.left.toFloat(), compare.top.toFloat())

            val globalPoint = RectF(point.x, point.y, point.x, point.y)
            rotateMatrix.mapRect(globalPoint)

            return PointF(globalPoint.left, globalPoint.top)
        }
    }

    /** Mode button icon for the given input mode. */
    fun setGestureMode(isGestureMode: Boolean) = updateModeIcon(isGestureMode)

    /** Reloads the pen and tool buttons and refits the bar. */
    fun refreshButtons() = refreshToolViews()

    /** Brings the more button in line with the current tool and refits the bar. */
    fun invalidateButtons(animated: Boolean) {
        // More state is brought up to date first, since sizing reads the more control's
        // visibility.
        updateMoreButton()
        updatePenToolWidth(animated)
    }

    /** Whether a point in screen coordinates falls on the bar. */
    fun hitTest(globalPoint: PointF): Boolean {
        // getGlobalVisibleRect returns false when no part of the bar is visible, so a hidden bar
        // never hits; coordinates are truncated to int.
        val rect = Rect()
        if (!getGlobalVisibleRect(rect)) return false
        return rect.contains(globalPoint.x.toInt(), globalPoint.y.toInt())
    }

    /** Folded means turned upright (-90 degrees). */
    val isFolded: Boolean
        get() = folded

    /**
     * The JvmName keeps this getter from clashing on the JVM with the
     * getFloatingToolbarAttachOffset function below; the same holds for addPenButtonGlobalRect.
     */
    @get:JvmName("floatingToolbarAttachOffsetValue")
    val floatingToolbarAttachOffset: Float
        get() = getFloatingToolbarAttachOffset()

    @get:JvmName("addPenButtonGlobalRectValue")
    val addPenButtonGlobalRect: Rect?
        get() = getAddPenButtonGlobalRect()

    /**
     * 30 dp above minYOffset: at density 2.0 with minYOffset 100, the result is 40.
     */
    fun getFloatingToolbarAttachOffset(): Float {
        return minYOffset - (30 * ViewMetrics.getDensity())
    }

    /**
     * Lowest Y that onMove allows: the toolbar area height less the inner container's y and top
     * padding, or the height alone when that container is missing.
     */
    val minYOffset: Float get() = toolbarAreaHeight - (innerContainer?.run { y + paddingTop } ?: 0.0f)
    /**
     * Highest Y: screen height less twice the inner bottom padding and, when shown, the status and
     * navigation bar heights.
     */
    val maxYOffset: Float get() = ViewMetrics.getScreenSize().height - ((innerContainer?.paddingBottom?.toFloat() ?: 0.0f) * 2.0f +
                      (if (ConfigManager.getViewerSettings().isStatusBarVisible()) ViewMetrics.getStatusBarHeight().toFloat() else 0.0f) +
                      (if (ConfigManager.getViewerSettings().isNavigationBarVisible()) ViewMetrics.getNavigationBarHeight(context).toFloat() else 0.0f))
    /**
     * Lowest X lets the outer view move left by the inner container's x plus its left padding: x
     * 10 with padding 12 gives -22.
     */
    val minXOffset: Float get() = innerContainer?.run { -x - paddingLeft } ?: 0.0f
    /**
     * Highest X: screen width minus this view's height, plus 16 dp.
     */
    val maxXOffset: Float get() = ViewMetrics.getScreenSize().width - (height.toFloat() - (ViewMetrics.getDensity() * 16.0f))
    /**
     * 37.5 dp in px on both axes, 75 px at density 2.0; toggleRotation turns the bar about this
     * point.
     */
    val rotatePivotPointF: PointF get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 37.5f,
        context.resources.displayMetrics
    ).let { PointF(it, it) }
    val foldingAnimationDuration: Long get() = if (ConfigManager.isGestureMode()) 300L else 400L
}
