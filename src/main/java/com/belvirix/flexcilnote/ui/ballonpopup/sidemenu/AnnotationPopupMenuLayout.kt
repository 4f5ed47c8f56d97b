/*
 * Backs the side-menu annotation delete balloon: a tap on the delete row and the popup closing are
 * forwarded to the current OnItemClickListener, and both are dropped while it is null.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sidemenu

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.belvirix.flexcilnote.edu.R
import app.popup3.AudioOptionsView

/**
 * - 사이드메뉴 annotation 삭제 메뉴용 팝업
 */
class AnnotationPopupMenuLayout(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs), AudioOptionsView {

    interface OnItemClickListener {
        fun onDeleteRequested()
        fun onDismissed()
    }

    var itemClickListener: OnItemClickListener? = null

    /**
     * If the delete id is missing or is not a LinearLayout, no handler is attached and taps never
     * reach the listener.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        (findViewById<View>(R.id.id_annotation_delete) as? LinearLayout)?.setOnClickListener {
            itemClickListener?.onDeleteRequested()
        }
    }

    override fun onPopupClosed() {
        itemClickListener?.onDismissed()
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
    }
}
