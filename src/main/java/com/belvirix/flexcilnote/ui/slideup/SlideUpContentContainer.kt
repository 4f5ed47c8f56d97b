/*
 * Hosts slide-up content in a FrameLayout with a content area, a close button and a done button,
 * which it finds after inflation and wires to click handlers. Owners register a ContainerListener
 * and can also register a PrerequisiteListener. As a PopupCallback, it forwards a select event to
 * the listener's onConfirm, and dismiss does nothing.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import app.document.popup.BallonCallback
import app.popup2.DeleteClickListener
import app.popup3.PopupCallback
import app.ui.callbacks.ClickDispatcher
import com.belvirix.flexcilnote.edu.R
import java.lang.ref.WeakReference

class SlideUpContentContainer(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), PopupCallback {
    @JvmField
    var contentViewGroup: ViewGroup? = null
    @JvmField
    var contentLayout: LinearLayout? = null
    @JvmField
    var closeButton: ImageButton? = null
    @JvmField
    var doneButton: Button? = null

    companion object {
        const val DEFAULT_STATE: Int = 0
    }

    /**
     * Each call wraps the current view group in a new weak reference, so the caller does not keep
     * it alive; the reference holds null if none was set.
     */
    fun getContentViewGroup(): WeakReference<ViewGroup?> {
        return WeakReference<ViewGroup?>(this.contentViewGroup)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The as? casts give null when an id is missing or names a view of another type, and the
        // ?. calls below then skip wiring that button.
        this.contentLayout = findViewById<View?>(R.id.id_content) as? LinearLayout
        this.closeButton = findViewById<View?>(R.id.id_close) as? ImageButton
        this.doneButton = findViewById<View?>(R.id.id_done) as? Button

        this.closeButton?.setOnClickListener(DeleteClickListener(this, 27))
        this.doneButton?.setOnClickListener(ClickDispatcher(23, this))
    }

    interface PrerequisiteListener {
        fun canProceed(): Boolean
    }

    /**
     * Implementers must supply onConfirm and onCancel; the other hooks default to no-ops, except
     * onSlideUpOpened, which calls onSlideShown, so overriding onSlideShown covers both names.
     */
    interface ContainerListener {
        fun onConfirm()
        fun onCancel()

        /** The container has just shown this content. */
        fun onSlideShown() {}

        /** Same moment as [onSlideShown], under the name the search panel uses. */
        fun onSlideUpOpened() = onSlideShown()

        /** The container is hiding this content. */
        fun onSlideUpClosed() {}

        /**
         * Asked on a back press before the container hides; true means the content takes over the
         * close (for example to ask first) and the container stays up.
         */
        fun requestSlideDown(): Boolean = false
    }

    @JvmField
    var prerequisiteListener: PrerequisiteListener? = null
    @JvmField
    var listener: ContainerListener? = null

    fun getContentLayout(): LinearLayout? {
        return this.contentLayout
    }

    fun setContentViewGroup(viewGroup: ViewGroup?) {
        this.contentViewGroup = viewGroup
    }

    fun getContentPrerequisiteListener(): PrerequisiteListener? {
        return this.prerequisiteListener
    }

    fun setPrerequisiteListener(listener: PrerequisiteListener?) {
        this.prerequisiteListener = listener
    }

    fun setListener(listener: ContainerListener?) {
        this.listener = listener
    }

    fun setDoneBtnDisable(disable: Boolean) {
        this.doneButton?.isEnabled = disable;
    }


    override fun onSelect(callback: BallonCallback?) {
        listener?.onConfirm()
    }

    override fun onDismiss() {
    }
}
