/*
 * Progress overlay that shows a message and an optional cancel button. Child views are looked up
 * by id after inflation, so calls made before then have no effect. The overlay consumes every
 * touch, so the screen beneath cannot be used while it is shown.
 */
package com.belvirix.flexcilnote.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.belvirix.flexcilnote.edu.R
import sync.PointPickerB

class PackageUpdateProcessingProgressLayout(
    context: Context,
    attrs: AttributeSet?
) : RelativeLayout(
    context, attrs
) {
    var defaultProgressLayout: ViewGroup? = null
    var purchaseProgressLayout: ViewGroup? = null
    var messageView: TextView? = null
    var cancelButton: Button? = null

    /**
     * Takes a string resource id.
     */
    fun setMessage(message: Int) {
        messageView?.setText(message)
    }

    fun setMessage(message: String) {
        messageView?.text = message
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        purchaseProgressLayout = findViewById(R.id.id_check_purchase_progress)
        messageView = findViewById<View>(R.id.id_progress_msg_textview) as? TextView
        cancelButton = findViewById<View>(R.id.id_cancel_btn) as? Button
        defaultProgressLayout = findViewById(R.id.id_default_progress)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        super.onTouchEvent(event)
        // Returning true whatever super returns keeps all touch events from reaching views behind
        // the overlay.
        return true
    }

    fun setCancelActionListener(listener: View.OnClickListener?) {
        // A null listener leaves the button's visibility and click handler unchanged, so this call
        // never hides the button.
        listener?.let {
            cancelButton?.visibility = View.VISIBLE
            cancelButton?.setOnClickListener(listener)
        }

    }

    fun setSyncAction(action: PointPickerB) {
    }
}
