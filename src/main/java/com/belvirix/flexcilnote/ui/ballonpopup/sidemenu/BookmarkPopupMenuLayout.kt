/*
 * Backs the bookmark edit/delete balloon menu. onFinishInflate wires the two rows to the listener,
 * and onPopupClosed empties their handlers before reporting the dismissal. Callbacks arrive only
 * while a listener is set, through either the property or setOnItemClickListener.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sidemenu

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.belvirix.flexcilnote.edu.R
import app.popup3.AudioOptionsView

/**
 * - 책갈피 편집/삭제 팝업 메뉴
 */
class BookmarkPopupMenuLayout(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs), AudioOptionsView {

    interface OnItemClickListener {
        fun onEditRequested()
        fun onDeleteRequested()
        fun onDismissed()
    }

    var itemClickListener: OnItemClickListener? = null

    /**
     * A row whose id is absent or not a LinearLayout gets no handler.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        (findViewById<View>(R.id.id_bookmark_edit) as? LinearLayout)?.setOnClickListener {
            itemClickListener?.onEditRequested()
        }

        (findViewById<View>(R.id.id_bookmark_delete) as? LinearLayout)?.setOnClickListener {
            itemClickListener?.onDeleteRequested()
        }
    }

    override fun onPopupClosed() {
        // Reset the item click handlers before notifying the listener
        (findViewById<View>(R.id.id_bookmark_edit) as? LinearLayout)?.setOnClickListener { }
        (findViewById<View>(R.id.id_bookmark_delete) as? LinearLayout)?.setOnClickListener { }
        // From here on the rows keep empty handlers, so taps on them no longer reach the listener.
        itemClickListener?.onDismissed()
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.itemClickListener = listener
    }
}
