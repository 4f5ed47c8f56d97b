/*
 * Holds a popover's content area and close button and lets the popover dim the screen through a
 * slide-up controller. After inflation, onFinishInflate finds both child views and gives the
 * content area a link back to this container. Selection events from the content area then reach
 * onSelect here, which dims through slideUpActionController. That controller has to be set before
 * a selection for any dimming to happen.
 */
package com.belvirix.flexcilnote.ui.slideup.popoverstyle

import android.view.ViewGroup
import app.click2.DelayedClickAction
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import app.document.popup.BallonCallback
import app.popup3.PopupCallback
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.SlideActionController
import app.editor.keyboard.ClickDispatcher

class PopoverContainer(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs), PopupCallback {
    var contentArea: PopoverContentsLayout? = null
        private set
    var closeButton: Button? = null
    @JvmField var slideUpActionController: SlideActionController? = null

    companion object {
        const val DEFAULT_VALUE = 0
    }

    public override fun onFinishInflate() {
        super.onFinishInflate()
        // The safe cast gives null when the view is missing or has another type, and then no
        // back-link is set.
        contentArea = findViewById<View>(R.id.id_contents_area) as? PopoverContentsLayout
        if (contentArea != null) {
            // This back-link is what lets the content area forward onSelect here and read
            // slideUpActionController through its controller getter.
            contentArea!!.setParentContainerController(this)
        }
        val closeButton = findViewById<View>(R.id.id_default_closebtn) as? Button
        this.closeButton = closeButton
        if (closeButton != null) {
            // If no close button is found, no listener is attached to it.
            closeButton.setOnClickListener(ClickDispatcher(22, this))
        }
        // The container itself also gets a click listener, separate from the close button's.
        setOnClickListener(DelayedClickAction(18, this))
    }

    public override fun onDismiss() {
    }

    public override fun onSelect(callback: BallonCallback?) {
        // If no controller has been set, selection does nothing.
        slideUpActionController?.setDimmed(true)
    }

    fun setSlideUpActionController(controller: SlideActionController?) {
        slideUpActionController = controller
    }

    /**
     * The content area fills this container in both
     * directions; it takes effect on the next layout pass.
     */
    fun matchContentSize() {
        // If contentArea is null or has no layout params yet, both assignments are skipped.
        contentArea?.getLayoutParams()?.width = ViewGroup.LayoutParams.MATCH_PARENT
        contentArea?.getLayoutParams()?.height = ViewGroup.LayoutParams.MATCH_PARENT
    }

}
