/*
 * Provides a full-screen progress overlay for sync work with a title, a message and an optional
 * cancel button. onFinishInflate looks up the three child views, and until then every setter does
 * nothing because the fields are still null. Callers fill it through the setters and may show the
 * cancel button by passing a click listener. resetViews returns it to a blank state with the
 * button hidden.
 */
package com.belvirix.flexcilnote.ui.sync

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.belvirix.flexcilnote.edu.R
import sync.PointPickerB

class SyncProcessingProgressLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    private var cancelButton: Button? = null
    private var titleView: TextView? = null
    private var messageView: TextView? = null

    fun setTitle(resId: Int) {
        titleView?.setText(resId)
    }

    fun setTitle(text: String) {
        titleView?.setText(String(text.toCharArray()))
    }

    fun setMessage(resId: Int) {
        messageView?.setText(resId)
    }

    fun setMessage(text: String) {
        messageView?.setText(String(text.toCharArray()))
    }

    fun setCancelActionListener(listener: OnClickListener?) {
        // A null listener changes nothing, so a button shown by an earlier call stays visible with
        // its old handler.
        listener?.let {
            cancelButton?.visibility = VISIBLE
            cancelButton?.setOnClickListener { v -> it.onClick(v) }
        }
    }

    fun resetViews() {
        titleView?.text = ""
        messageView?.text = resources.getString(R.string.default_progress_msg)
        cancelButton?.visibility = GONE
        // A no-op handler replaces the old one, so a stale cancel action cannot fire if the button
        // is shown again.
        cancelButton?.setOnClickListener { }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        titleView = findViewById<View>(R.id.id_progress_title_textview) as? TextView
        messageView = findViewById<View>(R.id.id_progress_msg_textview) as? TextView
        cancelButton = findViewById<View>(R.id.id_cancel_btn) as? Button
    }

    // Consumes every touch so that views underneath the progress overlay do not receive it.
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        super.onTouchEvent(event)
        return true
    }

    fun setSyncAction(action: PointPickerB) {
    }

}
