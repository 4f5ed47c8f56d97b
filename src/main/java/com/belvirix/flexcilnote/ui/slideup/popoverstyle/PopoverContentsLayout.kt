/*
 * Holds a popover's content and passes selection events up to its parent container. The parent is
 * set by PopoverContainer.onFinishInflate. Until then, onSelect does nothing and controller
 * returns null.
 */
package com.belvirix.flexcilnote.ui.slideup.popoverstyle

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import app.document.popup.BallonCallback
import app.popup3.PopupCallback

class PopoverContentsLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), PopupCallback {
    /**
     * This field is typed as PopupCallback, so the controller getter yields null unless the parent
     * is actually a PopoverContainer.
     */
    private var parentContainerController: PopupCallback? = null

    fun setParentContainerController(container: PopupCallback?) {
        parentContainerController = container
    }

    /** The slide-up controller of the popover container this content sits in, which dismisses it. */
    val controller: com.belvirix.flexcilnote.ui.slideup.SlideActionController?
        get() = (parentContainerController as? PopoverContainer)?.slideUpActionController

    public override fun onDismiss() {
    }

    public override fun onSelect(callback: BallonCallback?) {
        // This layout takes no action on selection itself; it only forwards the event to the
        // parent.
        parentContainerController?.onSelect(callback)
    }

}
