/*
 * Drives the outline edit/delete balloon menu. After inflation, the edit and delete rows pass taps
 * to the listener. When the popup closes, the rows get empty handlers and then onDismissed is
 * sent. Every callback is dropped while no listener is set.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sidemenu

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.belvirix.flexcilnote.edu.R
import app.popup3.AudioOptionsView

/**
 * - 아웃라인 편집/삭제 팝업 메뉴
 */
class OutlinePopupMenuLayout(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs), AudioOptionsView {

    interface OnItemClickListener {
        fun onEditRequested()
        fun onDeleteRequested()
        fun onDismissed()
    }

    /**
     * Can be set directly or through setOnItemClickListener; null turns every callback into a
     * no-op.
     */
    var itemClickListener: OnItemClickListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Edit 클릭 시
        (findViewById<View>(R.id.id_outline_edit) as? LinearLayout)?.setOnClickListener {
            itemClickListener?.onEditRequested()
        }

        // Delete 클릭 시
        (findViewById<View>(R.id.id_outline_delete) as? LinearLayout)?.setOnClickListener {
            itemClickListener?.onDeleteRequested()
        }
    }

    override fun onPopupClosed() {
        // Reset the item click handlers before notifying the listener
        (findViewById<View>(R.id.id_outline_edit) as? LinearLayout)?.setOnClickListener { }
        (findViewById<View>(R.id.id_outline_delete) as? LinearLayout)?.setOnClickListener { }
        // The dismissal is still reported after the rows are emptied, so the listener hears about
        // the close while later row taps are ignored.
        itemClickListener?.onDismissed()
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.itemClickListener = listener
    }
}
