package com.belvirix.flexcilnote.writingView.writingContent.popupmenu

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import app.popup.PenToolPagerAdapter
import app.popup.PopupActionListener
import com.belvirix.flexcilnote.edu.R

/**
 * The popup over selected PDF text: a row of pen pages to highlight, underline or mask with
 * ([highlightPager] inside [highlightMenuLayout]) and below it the text actions row
 * ([textSelectionMenu]). The host places both rows; this view only holds and wires them.
 */
class PopupPdfTextMenuContainerLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    var highlightMenuLayout: View? = null
    var highlightPager: PopupTextHighlightMenuPagerView? = null
    var textSelectionMenu: PopupTextSelectionMenuLayout? = null

    /** The listener both rows report to; the host hands it on to the pager's pages. */
    var highlightActionListener: PopupActionListener? = null
        private set

    /** Height of one row; the host stacks the two rows with [textMenuGap] between them. */
    val textMenuHeight: Float = resources.getDimension(R.dimen.popup_textmenu_height)
    val textMenuGap: Float = resources.getDimension(R.dimen.popup_textmenu_gap)

    override fun onFinishInflate() {
        super.onFinishInflate()
        highlightMenuLayout = findViewById(R.id.id_popup_highlightmenu_layout)
        highlightPager = findViewById<View>(R.id.id_popup_highlightmenu_pager) as? PopupTextHighlightMenuPagerView
        textSelectionMenu = findViewById<View>(R.id.id_popup_textselectionmenu_layout) as? PopupTextSelectionMenuLayout
        highlightPager?.adapter = PenToolPagerAdapter()
        // A listener set before inflation is passed on now.
        setActionListener(highlightActionListener)
    }

    fun setActionListener(listener: PopupActionListener?) {
        highlightActionListener = listener
        highlightPager?.actionListener = listener
        textSelectionMenu?.actionListener = listener
    }

    /** Hides the menu, fading it out over 150 ms when [animated]. */
    fun fadeOut(animated: Boolean) {
        if (animated) {
            animate().alpha(0f).setDuration(150).setInterpolator(AccelerateInterpolator())
                .withEndAction { visibility = View.GONE }.start()
        } else {
            visibility = View.GONE
        }
    }
}
