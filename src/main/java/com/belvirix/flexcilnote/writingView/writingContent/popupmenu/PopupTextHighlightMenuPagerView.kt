/*
 * A ViewPager for the text highlight popup. It reports every page scroll to a single
 * ScrollListener and hands one PopupActionListener to each child page that is a PenToolPageLayout.
 */
package com.belvirix.flexcilnote.writingView.writingContent.popupmenu

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager
import androidx.core.view.children
import app.popup.PenToolPageLayout
import app.popup.PopupActionListener

class PopupTextHighlightMenuPagerView(context: Context, attrs: AttributeSet?) :
    ViewPager(context, attrs) {

    interface ScrollListener {
        // on scrolled pager
        fun onScrolled()
    }

    private var uiListener: ScrollListener? = null

    fun setUIListener(listener: ScrollListener?) {
        uiListener = listener
    }

    // passes the listener on to every page of the pager
    var actionListener: PopupActionListener? = null
    set(value) {
        field = value
        // Only pages already attached when the property is set receive the listener. Pages added
        // later are not updated by this setter, so set it after the pages exist.
        for (page in this.children) {
            (page as? PenToolPageLayout)?.apply {
                actionListener = value
            }
        }
    }
    /**
     * The explicit JVM name keeps this method from clashing with the property's own generated
     * setter.
     */
    @JvmName("assignActionListener")
    fun setActionListener(listener: PopupActionListener?) {
        actionListener = listener
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels)

        // The ViewPager calls onPageScrolled repeatedly while a scroll is in progress, so the
        // listener fires many times per swipe, not once per page change.
        this.uiListener?.onScrolled()
    }
}
