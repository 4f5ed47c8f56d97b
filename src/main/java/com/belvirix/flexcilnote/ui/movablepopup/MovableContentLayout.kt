/*
 * Holds at most one content child, replacing any earlier one when a new one is set. It exposes
 * that child as a Dismissable only when the child implements that interface.
 */
package com.belvirix.flexcilnote.ui.movablepopup

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import app.popup2.Dismissable

class MovableContentLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var contentView: ViewGroup? = null

    fun setContentLayout(contentView: ViewGroup?) {
        if (this.contentView != null) {
            removeView(this.contentView)
        }
        this.contentView = contentView
        if (contentView != null) {
            addView(contentView)
        }
    }

    val modalPopupStatusListener: Dismissable?
        get() {
            // This is null when no content is set or when the content does not implement
            // Dismissable.
            return contentView as? Dismissable
        }
}
