/*
 * A RelativeLayout that finds its title, message and cancel button by id after inflation and fills
 * them through setters. Every touch is consumed, so views behind it get none. The cancel button
 * shows only once a listener is set; reset() brings back the empty title, the default message and
 * a hidden button, so the view can be reused.
 */
package com.belvirix.flexcilnote.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import app.callbacks2.ClickListenerWrapper
import com.amplifyframework.devmenu.ConsumingClickListener
import com.belvirix.flexcilnote.edu.R

class DefaultProcessingProgressLayout : RelativeLayout {

    /**
     * Null if an id is missing, in which case the matching setters do nothing.
     */
    private var titleView: TextView? = null
    private var messageView: TextView? = null
    private var cancelButton: Button? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Public constants for callers; nothing in this class reads them.
     */
    val dimAlpha = 0.6f
    val showDuration = 100L
    val hideDuration = 250L

    override fun onFinishInflate() {
        super.onFinishInflate()

        titleView = findViewById<View>(R.id.id_progress_title_textview) as? TextView
        messageView = findViewById<View>(R.id.id_progress_msg_textview) as? TextView
        cancelButton = findViewById<View>(R.id.id_cancel_btn) as? Button
    }

    fun setTitle(res: Int) {
        titleView?.setText(res)

    }

    fun setTitle(text: String) {
        titleView?.apply {
            this.text = String(text.toCharArray())
        }
    }

    fun setMessage(res: Int) {
        messageView?.setText(res)
    }

    fun setMessage(text: String) {
        messageView?.apply {
            this.text = text
        }
    }

    /** An optional [subMessage] goes on a second line under [text]. */
    fun setMessage(text: String, subMessage: String?) {
        // Example: ("Saving", "2/5") shows "Saving\n2/5"; a null or empty subMessage shows only
        // "Saving".
        setMessage(if (subMessage.isNullOrEmpty()) text else "$text\n$subMessage")
    }

    fun setMessageTextColor(color: Int) {
        messageView?.setTextColor(color)
    }

    /**
     * A null listener leaves the button as it is, so hiding it again takes reset().
     */
    fun setCancelActionListener(listener: View.OnClickListener?) {
        if (listener == null) return
        cancelButton?.visibility = View.VISIBLE
        cancelButton?.setOnClickListener(ClickListenerWrapper(listener, 0))
    }

    fun reset() {
        titleView?.text = ""
        messageView?.text = resources.getString(R.string.default_progress_msg)
        cancelButton?.visibility = GONE
        // Replacing the listener drops the previous cancel action along with hiding the button.
        cancelButton?.setOnClickListener(ConsumingClickListener(5))
    }

    /**
     * Always returns true, so touches never pass through to views behind the progress layout.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        super.onTouchEvent(event)

        return true
    }
}
