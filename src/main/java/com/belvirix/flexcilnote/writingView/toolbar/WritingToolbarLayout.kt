/*
 * Relays pen tool events to a replaceable StateListener while the toolbar is attached to a window.
 * The pen listener is registered on attach and removed on detach. Each event calls one listener
 * method and does nothing while no listener is set. Each size change posts a task to the view
 * thread.
 */
package com.belvirix.flexcilnote.writingView.toolbar

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import writing.pen.PenManager
import writing.pen.PenToolListener
import app.state.StateListener
import app.writing.listeners.ViewTaskRunnable

class WritingToolbarLayout(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs)  {

    var toolbarListener: StateListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registered with this view as the key, which is what removeViewListener uses on detach.
        PenManager.addViewListener(this, object : PenToolListener {
            override fun onPenSizeChanged(id: Int) {
                toolbarListener?.onSelect(id)
            }

            override fun onUndo() {
                toolbarListener?.onClose()
            }

            override fun onDashTypeChanged(id: Int) {
                toolbarListener?.onProgress(id)
            }

            override fun onRedo() {
                toolbarListener?.onPause()
            }

            override fun onClear() {
                toolbarListener?.onResume()
            }

            override fun onDismiss() {
                toolbarListener?.onFinish()
            }

            override fun onStrokeModeChanged(id: Int) {
                toolbarListener?.onReset()
            }
        })
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val toolbar = this
        // Posted rather than run at once, so it runs after this callback returns.
        toolbar.post(
            ViewTaskRunnable(4, toolbar)
        )
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        PenManager.removeViewListener(this)
    }

    @JvmName("assignToolbarListener")
    fun setToolbarListener(listener: StateListener?) {
        toolbarListener = listener
    }
}
