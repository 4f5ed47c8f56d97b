/*
 * Routes every touch on this view through one pipeline in dispatchTouchEvent. It first works out
 * stylus button and eraser state and publishes it through PenManager.forceEraser. It then gives
 * the event to, in order: a movable-object session, three-finger tracking, the multi-touch,
 * gesture, scale and double-tap detectors, and finally the drawing handler. The detector callbacks
 * below run during that dispatch and mostly forward to dragPinchGestureListener. They share the
 * fingerContentScrolling, threeFingerContentScrolling, usingEraserTool, pointerCountHistory and
 * longPressDelaying flags, which a single-pointer up resets. An attached drag-pinch listener that
 * reports not ready makes every event go unconsumed.
 */
package com.belvirix.flexcilnote.writingView.gesture

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.activity.ValueUtils
import app.control.ViewMetrics
import pdf.gesture.GestureListener
import app.input.DrawingGestureHandler
import app.input.DrawingGestureSession
import app.input.GestureScaleListener
import app.throttle.OperationGuard
import app.filemanager.option.InputMode
import app.filemanager.option.ViewMode
import app.gesture2.DoubleTapDetector
import app.gesture2.DoubleTapListener
import app.gesture2.MultiTouchDetector
import app.gesture2.TapPointData
import writing.pen.PenManager
import app.settings.ConfigManager
import stylus.StylusPenState
import app.editing.TextBoxEditorManager
import app.editing.TextEditMode

/**
 * Implements both platform gesture listener interfaces and the app's multi-touch and double-tap
 * listener interfaces, so the detectors built below with `this` call back into this one object.
 */
class GestureConnectorView : View, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, MultiTouchDetector.MultiTouchListener, DoubleTapListener {
    private val gestureDetector = GestureDetector(context, this)
    /**
     * Session returned by movableHitesterListener on a single-pointer down. While it is set, moves
     * and ups from the same tool type go only to it; a different tool type cancels it.
     */
    private var activeGestureHandler: DrawingGestureSession? = null
    /**
     * Set when onScroll hands a scroll to the drag-pinch listener. It is cleared when a pen or
     * eraser touches or on a single-pointer up. While it is set, single-finger events do not reach
     * the drawing listener unless they count as drawing input.
     */
    var fingerContentScrolling = false
        private set
    /**
     * Opened for 100 ms by a rotating axis change; during that window onFling drops flings slower
     * than 8000 on both axes.
     */
    var ignoreFlingMoment = false
    var longpressHitesterListener: LongpressHitTester? = null
    /**
     * True from onLongPress until its 400 ms delayed action runs. It is cleared early when the
     * first pointer leaves a 5-density-pixel box around ptLongPressedPointF, or on a
     * single-pointer up, which makes the delayed action do nothing.
     */
    var longPressDelaying = false
    var movableHitesterListener: MovableHitTester? = null
    private val scaleGestureDetector = ScaleGestureDetector(context, GestureScaleListener(this))
    var threeFingerContentScrolling = false
        private set
    /**
     * Smallest y of the three fingers at the first qualifying event; null means no three-finger
     * gesture is in progress.
     */
    private var threeFingerStartY: Float? = null
    /**
     * Becomes true when onThreeFingerBegin accepts or the upward drag passes its threshold; after
     * that each qualifying event is sent as onThreeFingerMove.
     */
    private var threeFingerTriggered = false
    /**
     * Finger x positions from the last qualifying three-finger event, reused by onFling for its
     * min and max.
     */
    private val threeFingerXs = mutableListOf(0f, 0f, 0f)
    /**
     * Carries eraser mode across events, whether it came from the eraser tip or a held stylus
     * button; dispatchTouchEvent reads and rewrites it on every call.
     */
    var usingEraserTool = false

    var dragPinchGestureListener: GestureListener? = null
    var multiFingerGestureListener: ThreeFingerListener? = null
    var drawingGestureListener: DrawingGestureHandler? = null

    private val multiTouchDetector = MultiTouchDetector(context, this)
    private val doubleTapDetector = DoubleTapDetector(this)
    /**
     * Pointer count of every event since the last down or up (those two clear it), read by the
     * palm check in onScroll.
     */
    private val pointerCountHistory = arrayListOf<Int>()
    private val palmRejectEnabled = true
    /**
     * Position of the first pointer when the pending long press started, centre of the movement
     * box that cancels it.
     */
    var ptLongPressedPointF = PointF()

    // Setter-call spelling the host fragment uses to register itself for each kind of gesture.
    @JvmName("attachDragPinchGestureListener")
    fun setDragPinchGestureListener(listener: GestureListener?) {
        dragPinchGestureListener = listener
    }

    /**
     * The JvmName annotations give these functions JVM names that differ from the setters Kotlin
     * generates for the public vars of the same name, so the two signatures do not clash.
     */
    @JvmName("attachDrawingGestureListener")
    fun setDrawingGestureListener(listener: DrawingGestureHandler?) {
        drawingGestureListener = listener
    }

    @JvmName("attachMovableHitesterListener")
    fun setMovableHitesterListener(listener: MovableHitTester?) {
        movableHitesterListener = listener
    }

    @JvmName("attachLongpressHitesterListener")
    fun setLongpressHitesterListener(listener: LongpressHitTester?) {
        longpressHitesterListener = listener
    }

    @JvmName("attachMultiFingerGestureListener")
    fun setMultiFingerGestureListener(listener: ThreeFingerListener?) {
        multiFingerGestureListener = listener
    }
    /**
     * Main-looper handler that runs the 400 ms delayed long-press action posted in onLongPress;
     * getDelayedLongpressHandler exposes it.
     */
    private val delayedLongpressHandler = Handler(Looper.getMainLooper())

    /**
     * Action codes matched against event.action in dispatchTouchEvent; each is mapped to the
     * standard down, move or up with the button treated as pressed.
     */
    val SPEN_MOTIONEVENT_ACTIONDOWN_WITH_BUTTON_CODE = 211
    val SPEN_MOTIONEVENT_ACTIONMOVE_WITH_BUTTON_CODE = 213
    val SPEN_MOTIONEVENT_ACTIONUP_WITH_BUTTON_CODE = 212

    /**
     * Consulted while a movable session is active: isHitAt gates whether a move reaches the
     * session, and onPressReleased then onPressEnd run on the up.
     */
    interface LongpressHitTester {
        fun isHitAt(point: PointF): Boolean
        fun onPressEnd()
        fun onPressReleased(point: PointF)
    }

    /**
     * Asked on a single-pointer down: a non-null findHandlerAt starts a session, otherwise a true
     * isMovableAt leaves the event unconsumed.
     */
    interface MovableHitTester {
        fun findHandlerAt(point: PointF): DrawingGestureSession?
        fun isMovableAt(point: PointF): Boolean
    }

    /**
     * onThreeFingerBegin is called once at the first qualifying event. If it returns true, later
     * events call onThreeFingerMove. Otherwise onThreeFingerStart fires once the fingers pass the
     * upward threshold, and Move follows. onThreeFingerFling comes from onFling, and
     * onThreeFingerEnd comes on pen contact or a single-pointer up.
     */
    interface ThreeFingerListener {
        fun onThreeFingerBegin(minY: Float, minX: Float, maxX: Float): Boolean
        fun onThreeFingerFling(minX: Float, maxX: Float, velocityX: Float, velocityY: Float): Boolean
        fun onThreeFingerEnd()
        fun onThreeFingerMove(minY: Float, minX: Float, maxX: Float)
        fun onThreeFingerStart(minY: Float, minX: Float, maxX: Float)
    }

    object PenSourceHelper {
        /**
         * Compares the event source to two fixed values; a null event is never a stylus source.
         */
        fun isStylusSource(event: MotionEvent?): Boolean {
            if (event == null) return false
            return event.source == 12290 || event.source == 1048584
        }
    }

    /**
     * Only the inflation constructor with attributes is declared, so the view is built from a
     * layout.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Never calls super, so the view's own onTouchEvent and touch listeners are skipped. Returning
     * false on a down leaves the rest of that gesture with other views, which happens for a null
     * event, a touch inside the edited text box, an unready drag-pinch listener, or a movable area
     * with no session.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return false

        // 편집 중인 텍스트박스 영역 터치면 무시
        if (TextBoxEditorManager.isEditing() &&
            TextBoxEditorManager.getEditorRect().contains(event.x.toInt(), event.y.toInt())
        ) {
            return false
        }

        // Only pointer 0's tool type is read. It is a var because closing an eraser stroke below
        // rewrites it. stylusTool is true for the eraser tip and penTool for the stylus tip.
        var tool = event.getToolType(0)
        val stylusTool = tool == MotionEvent.TOOL_TYPE_ERASER
        val penTool = tool == MotionEvent.TOOL_TYPE_STYLUS
        val isStylusEvent = PenSourceHelper.isStylusSource(event)

        // A pen or eraser touching down during a finger scroll ends any three-finger gesture and
        // the scroll, and resets the drag-pinch listener before drawing proceeds.
        if (fingerContentScrolling && (penTool || stylusTool)) {
            if (threeFingerContentScrolling) {
                threeFingerContentScrolling = false
                multiFingerGestureListener?.onThreeFingerEnd()
            }
            fingerContentScrolling = false
            dragPinchGestureListener?.reset()
        }

        // Working copy that later steps rewrite; the detectors still get the unmodified event, and
        // the `when` below still switches on the raw action.
        var eventAction = event.action
        var isButtonPressed = (event.buttonState and MotionEvent.BUTTON_STYLUS_PRIMARY) != 0

        // S-Pen 버튼 상태를 수정 (가상의 지우개 모드 등)
        val sPenButtonStatus = StylusPenState.enabled
        // With StylusPenState.enabled and the stylus tip, either stylus button counts as held only
        // on moves 40 to 1000 ms after the last down. For example, a move at 500 ms with a button
        // down is held, while moves at 30 ms or 1500 ms are not. Because an up resets the time to
        // 0, a move after an up is far past 1000 ms and not held.
        if (sPenButtonStatus && penTool) {
            val isPressed = (event.buttonState and MotionEvent.BUTTON_STYLUS_PRIMARY) != 0
            val status = ((event.buttonState and MotionEvent.BUTTON_STYLUS_SECONDARY) != 0) or isPressed

            val buttonHeld: Boolean
            val currentTime = System.currentTimeMillis()
            // A down restarts
            // the timing window and an up clears it to 0.
            if (event.action == MotionEvent.ACTION_DOWN) {
                StylusPenState.lastTimeMillis = currentTime
                buttonHeld = false
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                val eventTime = currentTime - StylusPenState.lastTimeMillis
                buttonHeld = status && eventTime > 40L && eventTime < 1000L
            } else {
                if (event.action == MotionEvent.ACTION_UP) {
                    StylusPenState.lastTimeMillis = 0L
                }
                buttonHeld = false
            }

            // The first held move while not erasing is turned into a down, so an eraser stroke
            // starts at that point.
            if (buttonHeld) {
                if (!usingEraserTool) {
                    usingEraserTool = true
                    eventAction = MotionEvent.ACTION_DOWN
                }
                isButtonPressed = true
            }
        }

        // A standard down or move with the button begins an OperationGuard micro event, and an up
        // with it ends one. The three custom codes do the same unconditionally and are mapped onto
        // standard actions.
        when (event.action) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_MOVE -> {
                if (isButtonPressed) OperationGuard.beginMicroEvent()
            }
            MotionEvent.ACTION_UP -> {
                if (isButtonPressed) OperationGuard.endMicroEvent(true)
            }
            SPEN_MOTIONEVENT_ACTIONDOWN_WITH_BUTTON_CODE -> {
                OperationGuard.beginMicroEvent()
                isButtonPressed = true
                eventAction = MotionEvent.ACTION_DOWN
            }
            SPEN_MOTIONEVENT_ACTIONMOVE_WITH_BUTTON_CODE -> {
                OperationGuard.beginMicroEvent()
                isButtonPressed = true
                eventAction = MotionEvent.ACTION_MOVE
            }
            SPEN_MOTIONEVENT_ACTIONUP_WITH_BUTTON_CODE -> {
                OperationGuard.endMicroEvent(true)
                isButtonPressed = true
                eventAction = MotionEvent.ACTION_UP
            }
        }

        // 지우개 사용 상태 갱신
        var isEraser = stylusTool
        // If the eraser flag is still set when a new down or a cancel arrives, the event is turned
        // into an eraser up, so the earlier eraser stroke is closed before anything
        // else happens.
        if (!isButtonPressed) {
            when (eventAction) {
                MotionEvent.ACTION_DOWN -> {
                    if (!usingEraserTool) {
                        usingEraserTool = isEraser
                    } else {
                        usingEraserTool = false
                        isEraser = true
                        eventAction = MotionEvent.ACTION_UP
                        tool = MotionEvent.TOOL_TYPE_ERASER
                    }
                }
                // An up always leaves eraser mode; a move follows whether the tip is the eraser.
                MotionEvent.ACTION_UP -> {
                    usingEraserTool = false
                }
                MotionEvent.ACTION_MOVE -> {
                    usingEraserTool = isEraser
                }
                // Inside this branch isButtonPressed is false, so a cancel with no eraser stroke
                // open, and every other action, leave isEraser false.
                MotionEvent.ACTION_CANCEL -> {
                    if (!usingEraserTool) {
                        isEraser = isButtonPressed
                    } else {
                        usingEraserTool = false
                        isEraser = true
                        eventAction = MotionEvent.ACTION_UP
                        tool = MotionEvent.TOOL_TYPE_ERASER
                    }
                }
                else -> isEraser = isButtonPressed
            }
        } else {
            // With the button pressed, eraser mode follows the button regardless of which tip
            // touches.
            isEraser = isButtonPressed
        }

        // Set for the rest of this dispatch so handlers called below see it, then cleared just
        // before returning.
        PenManager.forceEraser = isEraser

        // Uses the rewritten action. For example, down, move with 2 pointers, move with 2
        // pointers, up leaves the history holding [2, 2] until the up clears it.
        if (palmRejectEnabled) {
            if (eventAction == MotionEvent.ACTION_DOWN || eventAction == MotionEvent.ACTION_UP) {
                pointerCountHistory.clear()
            } else {
                pointerCountHistory.add(event.pointerCount)
            }
        }

        // --- 드래그/핀치 리스너에 이벤트 전달 ---
        dragPinchGestureListener?.let {
            // isTap receives every event and its result is ignored; only isReady can stop the
            // dispatch here.
            if (!it.isReady()) return false
            it.isTap(event)
        }

        // --- 액션별 처리 (드래그/핀치 등) ---
        if (event.pointerCount == 1) {
            val currentHandler = activeGestureHandler
            if (currentHandler != null) {
                if (currentHandler.touchStartToolType == tool) {
                    // The move is consumed either way, but reaches the session only when a
                    // long-press tester is attached and reports no hit at that point.
                    if (eventAction == MotionEvent.ACTION_MOVE) {
                        if (longpressHitesterListener?.isHitAt(PointF(event.x, event.y)) == false) {
                            activeGestureHandler?.onMove(PointF(event.x, event.y), PointF(event.rawX, event.rawY))
                        }
                        return true
                    }
                    // The session's onEnd runs only when a long-press tester is attached; the
                    // session is then dropped and the up is consumed.
                    if (eventAction == MotionEvent.ACTION_UP) {
                        if (longpressHitesterListener != null) {
                            longpressHitesterListener!!.onPressReleased(PointF(event.x, event.y))
                            activeGestureHandler?.onEnd(PointF(event.x, event.y), PointF(event.rawX, event.rawY))
                        }
                        longpressHitesterListener?.onPressEnd()
                        activeGestureHandler = null
                        return true
                    }
                } else {
                    // A different tool type cancels the session, and the event continues through
                    // normal handling.
                    currentHandler.cancel()
                    activeGestureHandler = null
                }
            } else if (eventAction == MotionEvent.ACTION_DOWN) {
                val session = movableHitesterListener?.findHandlerAt(PointF(event.x, event.y))
                activeGestureHandler = session
                if (session != null) {
                    session.onStart(tool, PointF(event.x, event.y), PointF(event.rawX, event.rawY))
                    return true
                }
                // Over a movable area with no session, the down is left unconsumed.
                if (movableHitesterListener?.isMovableAt(PointF(event.x, event.y)) == true) return false
            }
        }

        // --- 손가락 스크롤/3본 제스처 ---
        if (!penTool && !stylusTool && event.pointerCount == 3) {
            val x0 = event.getX(0)
            val x1 = event.getX(1)
            val x2 = event.getX(2)

            val diff01 = Math.abs(x0 - x1)
            val diff02 = Math.abs(x0 - x2)
            val diff12 = Math.abs(x1 - x2)

            if (diff01 > (ViewMetrics.density * 15) && diff02 > (ViewMetrics.density * 15) && diff12 > (ViewMetrics.density * 15)) {
                threeFingerXs[0] = event.getX(0)
                threeFingerXs[1] = event.getX(1)
                threeFingerXs[2] = event.getX(2)
                var minX = Float.MAX_VALUE
                var maxX = Float.MIN_VALUE
                for (x in threeFingerXs) {
                    if (minX > x) minX = x
                    if (maxX < x) maxX = x
                }
                val minY = minOf(event.getY(0), event.getY(1), event.getY(2))
                // The drag needs minY to rise above startY by this many density pixels. At density
                // 2 that is 200 px, so with a start of 800 Start fires once minY drops below 600.
                val dragThreshold = if (ViewMetrics.isLargeScreen) 150 else 100

                val startY = threeFingerStartY
                val listener = multiFingerGestureListener
                if (startY == null) {
                    threeFingerStartY = minY
                    if (listener?.onThreeFingerBegin(minY, minX, maxX) == true) {
                        threeFingerTriggered = true
                    }
                } else if (threeFingerTriggered) {
                    listener?.onThreeFingerMove(minY, minX, maxX)
                } else if (startY > minY + (ViewMetrics.density * dragThreshold)) {
                    threeFingerTriggered = true
                    listener?.onThreeFingerStart(minY, minX, maxX)
                }
                // Set on every qualifying event even if the listener never triggered, which makes
                // onScroll refuse and onFling route to the three-finger fling.
                threeFingerContentScrolling = true
            }
        }

        multiTouchDetector.onTouchEvent(event)

        // The scale detector only sees stylus-source events with two or more pointers. For all
        // other events scaleHandled is true, so the event is reported consumed. Both detectors run
        // because scaleHandled is computed before the `||`.
        val isStylusMultiTouch = isStylusEvent && event.pointerCount >= 2
        val scaleHandled = if (isStylusMultiTouch) scaleGestureDetector.onTouchEvent(event) else true
        val gestureHandled = gestureDetector.onTouchEvent(event) || scaleHandled

        // --- 멀티 핑거 탭 처리 ---
        val tapHandled = doubleTapDetector.onTouchEvent(event)
        val consumedTouch = tapHandled || gestureHandled

        if (longPressDelaying) {
            // At density 3 the box is 30 by 30 px around the long-press point.
            val threshold = ViewMetrics.density * 5
            val touchRect = RectF(ptLongPressedPointF.x - threshold, ptLongPressedPointF.y - threshold, ptLongPressedPointF.x + threshold, ptLongPressedPointF.y + threshold)
            if (!touchRect.contains(event.getX(0), event.getY(0))) {
                longPressDelaying = false
            }
        }

        val isDrawingInput = penTool || stylusTool || drawingGestureListener?.isActive() == true

        // Down, move and up go to the drawing listener, with the rewritten action and tool, for
        // single-finger input with no scroll in progress or for any drawing input. Any other up
        // becomes onTouchCancel, so the drawing listener still sees the gesture end.
        if (!isStylusMultiTouch) {
            if ((!fingerContentScrolling && !threeFingerContentScrolling && event.pointerCount == 1) || isDrawingInput) {
                when (eventAction) {
                    MotionEvent.ACTION_DOWN -> drawingGestureListener?.onTouchDown(event)
                    MotionEvent.ACTION_MOVE -> drawingGestureListener?.onTouchMove(event)
                    MotionEvent.ACTION_UP -> drawingGestureListener?.onTouchUp(event, tool)
                }
            } else if (eventAction == MotionEvent.ACTION_UP) {
                drawingGestureListener?.onTouchCancel(event)
            }
        }
        // A single-pointer up ends any three-finger gesture and clears all scroll and long-press
        // state, so the next three-finger touch starts again with onThreeFingerBegin.
        if (eventAction == MotionEvent.ACTION_UP && event.pointerCount == 1) {
            if (threeFingerContentScrolling) multiFingerGestureListener?.onThreeFingerEnd()
            fingerContentScrolling = false
            threeFingerContentScrolling = false
            threeFingerStartY = null
            threeFingerTriggered = false
            longPressDelaying = false
        }
        if (PenManager.forceEraser) PenManager.forceEraser = false
        return consumedTouch
    }

    override fun onZoom(axis: Int, scrollView: MultiTouchDetector): Boolean {
        // Without a drag-pinch listener zooming is allowed.
        return dragPinchGestureListener?.canZoom(scrollView.axisValue(), scrollView.focusX, scrollView.focusY, axis) ?: true
    }

    override fun onTouchBegin(event: MotionEvent?) {
        // Runs only with the multi-finger tap setting on, and aborts if any pointer is not a
        // finger.
        if (event == null || event.pointerCount == 0 || !ConfigManager.viewerSettings.isMultiFingerTapEnabled()) return
        var centerX = 0f
        var centerY = 0f
        for (i in 0 until event.pointerCount) {
            if (event.getToolType(i) != MotionEvent.TOOL_TYPE_FINGER) return
            centerX += event.getX(i)
            centerY += event.getY(i)
        }
        // Centroid of all pointers: fingers at (100, 200) and (300, 400) give (200, 300), passed
        // as all three points.
        val center = PointF(centerX / event.pointerCount, centerY / event.pointerCount)
        dragPinchGestureListener?.isWithinBounds(center, center, center)
    }

    override fun onTouchEnd(event: MotionEvent?) {
        // Same finger-only centroid as onTouchBegin, passed to canFling.
        if (event == null || event.pointerCount == 0 || !ConfigManager.viewerSettings.isMultiFingerTapEnabled()) return
        var centerX = 0f
        var centerY = 0f
        for (i in 0 until event.pointerCount) {
            if (event.getToolType(i) != MotionEvent.TOOL_TYPE_FINGER) return
            centerX += event.getX(i)
            centerY += event.getY(i)
        }
        val center = PointF(centerX / event.pointerCount, centerY / event.pointerCount)
        dragPinchGestureListener?.canFling(center, center)
    }

    override fun onAxisChanged(axis: Int, scrollView: MultiTouchDetector, rotation: Boolean) {
        dragPinchGestureListener?.setAxisValue(axis, scrollView.axisValue())
        if (rotation) {
            ignoreFlingMoment = true
            // Posted on this view, so the 100 ms window closes on the UI thread.
            postDelayed({ ignoreFlingMoment = false }, 100L)
        }
    }

    override fun tapPointData(event: MotionEvent?): TapPointData? {
        // Null when no drawing listener is attached.
        return drawingGestureListener?.tapPointFor(event)
    }

    override fun onAxisBegin(axis: Int, scrollView: MultiTouchDetector): Boolean {
        return dragPinchGestureListener?.onAxisMove(axis, scrollView.axisValue()) ?: true
    }

    fun getDelayedLongpressHandler(): Handler {
        return delayedLongpressHandler
    }

    override fun onDoubleTap(event: MotionEvent): Boolean {
        // Both double-tap callbacks go to the listener's onDoubleTap; without a listener this one
        // returns true and onDoubleTapEvent returns false.
        return dragPinchGestureListener?.onDoubleTap(event) ?: true
    }

    override fun onDoubleTapEvent(event: MotionEvent): Boolean {
        return dragPinchGestureListener?.onDoubleTap(event) ?: false
    }

    override fun onDown(event: MotionEvent): Boolean {
        return dragPinchGestureListener?.onDown(event) ?: true
    }

    /**
     * Three-finger gestures take the fling first, then the rotation window, and only in READING
     * mode or during a finger scroll does the listener get it. With no first event the end point
     * is used as the start.
     */
    override fun onFling(event1: MotionEvent?, event2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        val start = if (event1 != null) PointF(event1.x, event1.y) else null
        val end = PointF(event2.x, event2.y)

        if (threeFingerContentScrolling) {
            val minX = threeFingerXs.min()
            val maxX = threeFingerXs.max()
            multiFingerGestureListener?.onThreeFingerFling(minX, maxX, velocityX, velocityY)
            return true
        }

        // Inside the window, a fling of (5000, -3000) is dropped, while (9000, 0) passes on.
        val tooSlow = Math.abs(velocityX) < 8000.0f && Math.abs(velocityY) < 8000.0f
        if (ignoreFlingMoment && tooSlow) {
            ValueUtils.logFormatted(
                arrayOf<Any>(velocityX, velocityY), 2, "due to scaling end, %f, %f", "format(...)", "ignore Fling")
            return true
        }

        val listener = dragPinchGestureListener
        if (listener != null && (ConfigManager.toolSettings.getMode() == InputMode.READING || fingerContentScrolling)) {
            return listener.canScroll(velocityX, velocityY, start ?: end, end)
        }
        return true
    }

    /**
     * A long press inside a visible text editor does nothing. Outside it, the editor is detached
     * before the long press is handled.
     */
    override fun onLongPress(event: MotionEvent) {
        if (TextBoxEditorManager.isVisible()) {
            if (TextBoxEditorManager.getEditorRect().contains(event.x.toInt(), event.y.toInt())) return
            TextBoxEditorManager.detachEditor()
        }

        dragPinchGestureListener?.let {
            if (!ConfigManager.isPenMode || ConfigManager.viewerSettings.isLongPressInPenModeEnabled()) {
                // In gesture mode the press is delayed only in lasso mode; in every other mode it
                // is always delayed.
                longPressDelaying = if (ConfigManager.isGestureMode()) PenManager.isLasoMode() else true
                if (longPressDelaying) {
                    ptLongPressedPointF = PointF(event.getX(0), event.getY(0))
                    // Each long press posts a new runnable. After 400 ms it acts only if the press
                    // was neither lifted nor moved beyond the box, and then uses the long-press
                    // event's position.
                    delayedLongpressHandler.postDelayed({
                        if (longPressDelaying) {
                            longPressDelaying = false
                            dragPinchGestureListener?.isOverScroll(PointF(event.x, event.y))
                        }
                    }, 400L)
                } else {
                    it.isOverScroll(PointF(event.x, event.y))
                }
            }
        }
    }

    /**
     * A scroll with no start event, or during a three-finger gesture, is refused.
     */
    override fun onScroll(event1: MotionEvent?, event2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        if (event1 == null) return false
        if (threeFingerContentScrolling) return false

        val isStylusEvent = PenSourceHelper.isStylusSource(event1) || PenSourceHelper.isStylusSource(event2)

        // Stylus-source scrolls go straight to computeOffset, bypassing the settings, edge and
        // palm checks.
        if (isStylusEvent && dragPinchGestureListener != null) {
            fingerContentScrolling = true
            return dragPinchGestureListener?.computeOffset(distanceX, distanceY, PointF(event1.x, event1.y), PointF(event2.x, event2.y)) ?: false
        }

        // With one-finger scroll off and outside READING mode, only two-pointer scrolls continue.
        if (!ConfigManager.viewerSettings.isOneFingerScrollEnabled() && ConfigManager.toolSettings.getMode() != InputMode.READING && event2.pointerCount != 2) return false

        val startPoint = PointF(event1.x, event1.y)
        // Starts within this width of the left or right edge are ignored. At density 2 on a small
        // screen that is 36 px, so on a width of 1080 the start x must lie between 36 and 1044.
        // The bottom band of the same height applies only in ViewMode.FULL.
        val scrollThreshold = ViewMetrics.density * (if (ViewMetrics.isLargeScreen) 54 else 18)
        val extraHeight = if (ConfigManager.getLaserMode() == ViewMode.FULL) scrollThreshold else 0f

        // When the screen size is still 0, the edge checks are skipped.
        if (ViewMetrics.screenSize.width != 0 && ViewMetrics.screenSize.height != 0) {
            if (startPoint.x < scrollThreshold || startPoint.x > ViewMetrics.screenSize.width - scrollThreshold) return false
            if (startPoint.y > ViewMetrics.screenSize.height - extraHeight) return false
        } else {
            Log.w("onScroll", "invalide ScreenSize")
        }

        val listener = dragPinchGestureListener
        if (listener == null) return false

        val tool = event1.getToolType(0)
        // Both counts are 1 with one-finger scroll on and 2 otherwise.
        val pointers = if (ConfigManager.viewerSettings.isOneFingerScrollEnabled()) 1 else 2
        val palmCheckCount = if (ConfigManager.viewerSettings.isOneFingerScrollEnabled()) 1 else 2

        var isPalmRejected = false
        // Finds the first entry from index 1 equal to 2, then rejects if any later entry except
        // the last differs. [1, 2, 2, 3, 2] is rejected at the 3, and [2, 2, 2, 2] scrolls. If no
        // 2 is found, the scan starts at index 0, so [1, 1, 1, 1] is rejected.
        if (palmRejectEnabled && palmCheckCount == 2 && pointerCountHistory.size > 3) {
            var secondIndex = 0
            for (i in 1 until pointerCountHistory.size) {
                if (palmCheckCount == pointerCountHistory[i]) {
                    secondIndex = i
                    break
                }
            }

            for (i in secondIndex until pointerCountHistory.size - 1) {
                if (palmCheckCount != pointerCountHistory[i]) {
                    ValueUtils.logFormatted(arrayOf<Any>("onScroll"), 1, "%s - will reject in scroll", "format(...)", "palm")
                    if (palmCheckCount == 1 && (pointerCountHistory.getOrNull(2) ?: 2) == 2) {
                        ValueUtils.logFormatted(arrayOf<Any>("onScroll"), 1, "%s - will scroll", "format(...)", "palm")
                        continue
                    }
                    ValueUtils.logFormatted(arrayOf<Any>("onScroll"), 1, "%s - rejected in scroll", "format(...)", "palm")
                    isPalmRejected = true
                    break
                }
            }
        }

        if (isPalmRejected) return false

        // Needs a finger on the first event and the required pointer count on either event. In
        // one-finger mode, an ongoing scale blocks scrolling.
        return if (tool == MotionEvent.TOOL_TYPE_FINGER && (event1.pointerCount == pointers || event2.pointerCount == pointers)) {
            if (pointers == 1 && listener.isScaling()) return false
            fingerContentScrolling = true
            listener.computeOffset(distanceX, distanceY, PointF(event1.x, event1.y), PointF(event2.x, event2.y))
        } else {
            false
        }
    }

    override fun onShowPress(event: MotionEvent) {
        dragPinchGestureListener?.onShowPress(event)
    }

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        // Passes the current gesture-mode flag with the confirmed tap.
        return dragPinchGestureListener?.handleTouch(event, ConfigManager.isGestureMode()) ?: true
    }

    override fun onSingleTapUp(event: MotionEvent): Boolean {
        // A tap inside a visible editor switches it to text editing; a tap outside detaches it,
        // and then isAtEdge decides the result.
        if (TextBoxEditorManager.isVisible()) {
            if (TextBoxEditorManager.getEditorRect().contains(event.x.toInt(), event.y.toInt())) {
                TextBoxEditorManager.currentEditor.get()?.setEditingMode(TextEditMode.TEXT_EDITING)
            } else {
                TextBoxEditorManager.detachEditor()
            }
        }
        return dragPinchGestureListener?.isAtEdge(PointF(event.x, event.y)) ?: false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Refreshes the metrics behind the density-scaled thresholds and the screen-size edge
        // checks in onScroll.
        ViewMetrics.updateScreenMetrics(context)
    }

    fun setScaleGestureMinSpan(minSpan: Int) {
        // Sets the span on the app's multi-touch detector, not on the platform scale detector.
        multiTouchDetector.minSpan = minSpan
    }

    fun setYOffsetForKeyboard(yOffset: Float) {}

    companion object {
        const val ZERO_VALUE = 0
    }
}
