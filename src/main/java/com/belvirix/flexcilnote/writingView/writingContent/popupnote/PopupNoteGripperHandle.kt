/*
 * Handle view that keeps nothing of a gesture but the starting tool type, and passes each start,
 * move, end and cancel to the session set through setTouchableGestureObject. Until one is set,
 * touches are dropped. Its two child views are bound by id after inflation, and hitTest checks a
 * writing-view point against the handle's bounds in that view.
 */
package com.belvirix.flexcilnote.writingView.writingContent.popupnote

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import com.belvirix.flexcilnote.edu.R

import app.input.DrawingGestureSession

class PopupNoteGripperHandle(context: Context, attrs: AttributeSet?) :
    RelativeLayout(context, attrs), DrawingGestureSession {
    private var gestureListener: DrawingGestureSession? = null
    var gripper: View? = null
    var gripperLineView: View? = null
    private var toolTypeAtTouchStart: Int = 0

    override fun onFinishInflate() {
        super.onFinishInflate()
        gripper = findViewById(R.id.split_popupnote_gripper)
        gripperLineView = findViewById(R.id.split_popupnote_gripper_line)
    }

    /**
     * Replaces any earlier target; later gesture calls go only to the new one.
     */
    fun setTouchableGestureObject(listener: DrawingGestureSession) {
        gestureListener = listener
    }

    override fun onStart(toolType: Int, point: PointF, pointRaw: PointF) {
        toolTypeAtTouchStart = toolType
        gestureListener?.onStart(toolType, point, pointRaw)
    }

    fun getGripperLine(): View? = gripperLineView

    override val touchStartToolType: Int get() = toolTypeAtTouchStart

    override fun onMove(point: PointF, pointRaw: PointF) {
        gestureListener?.onMove(point, pointRaw)
    }

    override fun cancel() {
        gestureListener?.cancel()
    }

    override fun onEnd(point: PointF, pointRaw: PointF) {
        gestureListener?.onEnd(point, pointRaw)
    }

    /** Whether a point of the writing view lies on this shown handle. */
    fun hitTest(point: android.graphics.PointF): Boolean =
        visibility == android.view.View.VISIBLE &&
            app.control.ViewMetrics.getRectInWritingView(this).contains(point.x.toInt(), point.y.toInt())
}
