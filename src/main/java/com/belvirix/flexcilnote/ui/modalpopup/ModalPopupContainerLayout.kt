package com.belvirix.flexcilnote.ui.modalpopup

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.SizeF
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.modal.ModalContent
import app.popup2.Dismissable
import app.popup2.ModalController

/**
 * Full-screen container that hosts modal popups above a screen's content: a dimmed background
 * with one centred content frame. Pages pushed into the frame stack on top of each other; a tap
 * on the background dismisses the popup when its top page allows it.
 */
class ModalPopupContainerLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs),
    ModalController {

    private val contentFrame = FrameLayout(context).apply { isClickable = true }
    private val pages = ArrayList<ViewGroup>()

    /** A second modal layer shown above this one, cached by whoever needs it first. */
    var innerLayout: ModalPopupContainerLayout? = null

    /** Holder of [innerLayout]; it covers this container when made visible. */
    val innerModalContainer: InnerModalContainer = InnerModalContainer(context)

    init {
        setBackgroundColor(DIM_COLOR)
        addView(contentFrame, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        innerModalContainer.visibility = View.GONE
        addView(innerModalContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setOnClickListener { dismissIfAllowed() }
        // Hidden until a page is shown.
        visibility = View.GONE
    }

    /** Inflates a popup page with this container's frame as parent, without attaching it. */
    fun inflateContent(layoutId: Int): ViewGroup? =
        LayoutInflater.from(context).inflate(layoutId, contentFrame, false) as? ViewGroup

    /** Replaces whatever is shown by [content], sized by [size] (wrap content when null), and shows the popup. */
    fun showContent(content: ViewGroup, size: SizeF?) {
        clearPages()
        setFrameSize(size?.width?.toInt() ?: LayoutParams.WRAP_CONTENT, size?.height?.toInt() ?: LayoutParams.WRAP_CONTENT)
        addPage(content)
        if (visibility != View.VISIBLE || fadingOut) animateFade(true)
    }

    fun setContentWithSize(content: ViewGroup, size: SizeF) = showContent(content, size)

    private fun addPage(content: ViewGroup) {
        (content.parent as? ViewGroup)?.removeView(content)
        pages.lastOrNull()?.visibility = View.GONE
        pages += content
        contentFrame.addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        (content as? ModalContent)?.setModalController(this)
    }

    private fun clearPages() {
        pages.clear()
        contentFrame.removeAllViews()
    }

    private fun setFrameSize(width: Int, height: Int) {
        contentFrame.layoutParams = LayoutParams(width, height, Gravity.CENTER)
    }

    /** True while a fade-out runs; its end action would hide a page shown meanwhile. */
    private var fadingOut = false

    /** Fades the popup in, or out; fading out removes its pages once hidden. */
    fun animateFade(show: Boolean) {
        animate().cancel()
        fadingOut = !show
        if (show) {
            alpha = 0f
            visibility = View.VISIBLE
            animate().alpha(1f).setDuration(FADE_DURATION).start()
        } else {
            animate().alpha(0f).setDuration(FADE_DURATION).withEndAction {
                fadingOut = false
                visibility = View.GONE
                alpha = 1f
                clearPages()
            }.start()
        }
    }

    /** Back press or background tap: a top page that refuses dismissal keeps the popup open. */
    fun dismissIfAllowed() {
        val top = pages.lastOrNull()
        if (top is Dismissable) {
            if (!top.canDismiss()) return
            top.dismiss()
        }
        dismiss()
    }

    override fun dismiss() {
        if (visibility == View.VISIBLE) animateFade(false)
    }

    override fun pushAndPresent(content: ViewGroup, fromX: Float) {
        addPage(content)
        content.translationX = fromX
        content.animate().translationX(0f).setDuration(FADE_DURATION).start()
    }

    override fun pop(animated: Boolean) {
        val top = pages.removeLastOrNull() ?: return dismiss()
        contentFrame.removeView(top)
        val previous = pages.lastOrNull() ?: return dismiss()
        previous.visibility = View.VISIBLE
        if (animated) {
            previous.alpha = 0f
            previous.animate().alpha(1f).setDuration(FADE_DURATION).start()
        }
    }

    override fun setModalContentWidth(width: Int) {
        setFrameSize(width, contentFrame.layoutParams.height)
    }

    override fun setModalContentHeight(height: Int) {
        setFrameSize(contentFrame.layoutParams.width, height)
    }

    /** Layer above the container's own page, holding a nested modal container. */
    class InnerModalContainer(context: Context) : FrameLayout(context) {
        fun setInnerModalPopupContainerLayout(layout: ModalPopupContainerLayout?) {
            removeAllViews()
            layout ?: return
            (layout.parent as? ViewGroup)?.removeView(layout)
            addView(layout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    companion object {
        private const val FADE_DURATION = 200L
        private val DIM_COLOR = Color.argb(0x80, 0, 0, 0)

        @JvmStatic
        fun showContent(container: ModalPopupContainerLayout, content: ViewGroup, size: SizeF?) {
            container.showContent(content, size)
        }
    }
}
