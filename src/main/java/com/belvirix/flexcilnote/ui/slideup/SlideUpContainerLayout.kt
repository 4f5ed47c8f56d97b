/*
 * Hosts one content view in a SlideUpContentContainer and shows or hides it with slide-up or
 * slide-right animations, each launched as a coroutine on the main dispatcher. Pages are stacked:
 * getSlideUpEntry and findViewGroup lazily inflate an inner SlideUpContainerLayout, put it in the
 * SlideUpInnerSlideContainer and inflate the requested layout there. showContent then passes that
 * view to the inner container's showContentAnimated or showContentDirect. Those call
 * setContentView, which swaps in the view, rewires cancel, confirm and prerequisite handling, and
 * tells the content it opened. Cancel, confirm, back and dismiss all end in hideWithCallback. Back
 * presses are resolved from the innermost container outward. onFinishInflate must run first, since
 * every other method relies on the child views it resolves.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.LayoutTaskRunnable
import androidx.appcompat.app.AppCompatActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.popoverstyle.PopoverContainer
import com.belvirix.flexcilnote.ui.slideup.popoverstyle.PopoverContentsLayout
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.listener.SlideRightAnimation
import app.listener.SlideStatusListener
import app.listener.SlideUpAnimation
import app.listener.Toggleable
import app.callbacks2.ProcessingResultListener

class SlideUpContainerLayout(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs), SlideActionController {
    /**
     * Resolved from id_content_layout. When it is missing or of another type, the content methods
     * here do nothing.
     */
    var contentContainer: SlideUpContentContainer? = null

    // True while the content was shown with the slide-right animation, so hiding uses the same one.
    var isShowing: Boolean = false

    /**
     * Consulted in consumeBackPress after the inner container. Cleared by inflatePopoverContent
     * and inflateContentView, so a previous page's handler does not carry over to the next page.
     */
    private var interceptBackPressListener: Toggleable? = null
    /**
     * Told onHidden when a back press closes this container. showContent installs a one-shot
     * listener on the inner container, and inflateContentView clears it.
     */
    var slideUpStatusListener: SlideStatusListener? = null
    /**
     * Created lazily on the first getSlideUpEntry or findViewGroup call. It is inflated with
     * attachToRoot false and then handed to innerSlideContainer, which holds it.
     */
    var innerSlideUpContainer: SlideUpContainerLayout? = null
    var innerSlideContainer: SlideUpInnerSlideContainer? = null

    var defaultToolbarStatusbarArea: View? = null
    var topStatusbarArea: View? = null
    @JvmField
    var ownerActivity: AppCompatActivity? = null

    fun setOwnerActivity(activity: AppCompatActivity?) {
        ownerActivity = activity
    }

    /**
     * The popover frame plus the inflated page. contentView is null when the frame has no content
     * area or the page root is not a ViewGroup.
     */
    class PopoverHolder(
        val popoverContainer: PopoverContainer, val contentView: ViewGroup?
    )

    /**
     * Used only on confirm. Only onComplete acts: it posts a LayoutTaskRunnable carrying the
     * content's listener to this layout's queue.
     */
    class ContainerCallbackImpl(
        private val layout: SlideUpContainerLayout,
        private val listener: SlideUpContentContainer.ContainerListener?
    ) : ProcessingResultListener {
        override fun onStart() {}

        override fun onComplete() {
            layout.post(LayoutTaskRunnable(29, listener))
        }

        override fun onDismiss() {}
    }

    override fun getSlideUpEntry(typeId: Int, isPopoverStyle: Boolean):
            PopoverHolder? {
        // Without an inner slide container there is nowhere to stack a page, so nothing is
        // inflated.
        innerSlideContainer ?: return null

        if (innerSlideUpContainer == null) {
            innerSlideUpContainer =
                LayoutInflater.from(context)
                    .inflate(R.layout.slideup_container_layout, this, false)
                        as? SlideUpContainerLayout
            innerSlideContainer?.setInnerSlideUpContainerLayout(innerSlideUpContainer)
        }

        // Inflation happens in the inner container, so the popover is wired to the inner container
        // as its action controller, not to this one.
        return innerSlideUpContainer?.inflatePopoverContent(typeId, isPopoverStyle)
    }

    override fun getInnerSlideupLayout(): SlideUpContainerLayout? {
        return innerSlideUpContainer
    }

    override fun findViewGroup(typeId: Int): ViewGroup? {
        innerSlideContainer ?: return null

        if (innerSlideUpContainer == null) {
            innerSlideUpContainer =
                LayoutInflater.from(context)
                    .inflate(R.layout.slideup_container_layout, this, false)
                        as? SlideUpContainerLayout
            innerSlideContainer?.setInnerSlideUpContainerLayout(innerSlideUpContainer)
        }

        return innerSlideUpContainer?.inflateContentView(typeId)
    }

    /**
     * Replaced on every setContentView. Cancel starts the hide before notifying the content.
     * Confirm checks the prerequisite first, and when canProceed is false the content stays open
     * and containerListener gets no call.
     */
    private fun initListeners(containerListener: SlideUpContentContainer.ContainerListener?) {
        contentContainer?.setListener(object : SlideUpContentContainer.ContainerListener {
            override fun onCancel() {
                hideWithCallback(null)
                containerListener?.onCancel()
            }

            override fun onConfirm() {
                if (contentContainer?.getContentPrerequisiteListener() != null) {
                    val prereq = contentContainer?.getContentPrerequisiteListener()
                    if (prereq != null && !prereq.canProceed()) {
                        return
                    }
                }
                // On confirm, the content's listener is reached only through
                // ContainerCallbackImpl.onComplete, which the hide animation receives.
                hideWithCallback(ContainerCallbackImpl(this@SlideUpContainerLayout, containerListener))
            }
        })
    }

    /**
     * Wraps the content's own prerequisite. When the content does not implement
     * PrerequisiteListener, the wrapped listener is null and canProceed returns true, so confirm
     * always goes ahead.
     */
    class PrerequisiteDelegate(private val listener: SlideUpContentContainer.PrerequisiteListener?) :
        SlideUpContentContainer.PrerequisiteListener {
        override fun canProceed(): Boolean {
            return listener?.canProceed() ?: true
        }
    }

    fun getCurrentContentViewGroup(): WeakReference<ViewGroup?>? {
        return contentContainer?.getContentViewGroup()
    }

    fun setContentContainerBackgroundResource(resId: Int) {
        contentContainer?.setBackgroundResource(resId)
    }

    fun setDoneBtnDisable(isDisable: Boolean) {
        contentContainer?.setDoneBtnDisable(isDisable)
    }

    fun setOnInterceptBackPressListener(listener: Toggleable?) {
        interceptBackPressListener = listener
    }

    fun setSlideUpUIStatusListener(listener: SlideStatusListener?) {
        slideUpStatusListener = listener
    }

    /**
     * Resolved innermost first: the inner container, then the intercept listener, then the
     * content's requestSlideDown. If none of them handles it, this container reports onHidden and
     * hides itself. Example: with a page stacked in the inner container, one back press closes
     * only that page and the outer container stays up. Returns false only while not visible.
     */
    fun consumeBackPress(): Boolean {
        if (visibility != VISIBLE) {
            return false
        }
        if (innerSlideUpContainer != null && innerSlideUpContainer!!.consumeBackPress()) {
            return true
        }
        if (interceptBackPressListener?.interceptBackPress() == true) {
            return true
        }
        if (currentContainerListener()?.requestSlideDown() == true) {
            return true
        }
        // onHidden is reported before the hide animation is launched.
        slideUpStatusListener?.onHidden()
        hideWithCallback(null)
        return true
    }

    /**
     * typeId is a layout resource. The popover frame and the page are inflated with parents for
     * layout params only, since attaching happens later in setContentView. Returns null when the
     * frame root is not a PopoverContainer.
     */
    fun inflatePopoverContent(typeId: Int, isPopover: Boolean): PopoverHolder? {
        interceptBackPressListener = null
        val contentView: View =
            LayoutInflater.from(context).inflate(R.layout.slideup_popover_container, contentContainer, false)
        val container = contentView as? PopoverContainer ?: return null

        val contentArea: PopoverContentsLayout? = container.contentArea
        var contentViewGroup: ViewGroup? = null

        contentArea?.let { contentLayout ->
            contentLayout.setBackgroundResource(R.drawable.bg_round_cornered_light_container)

            val contentView = LayoutInflater.from(container.context).inflate(typeId, contentLayout, false) as? ViewGroup
            contentView?.let {
                contentLayout.addView(it)

                val popoverContentContainer =
                    container.findViewById<View>(R.id.id_popupover_content_container) as? ViewGroup

                // Both branches use the same top padding. A popover uses the default bottom margin
                // and shows its close button. Otherwise the no-default-button bottom margin is
                // used and the close button is GONE.
                if (isPopover) {
                    val marginTop = container.context.resources.getDimension(R.dimen.slideup_popover_margin_top).toInt()
                    val marginBottom = container.context.resources.getDimension(R.dimen.slideup_popover_margin_bottom).toInt()
                    popoverContentContainer?.run {
                        setPadding(0, marginTop, 0, marginBottom)
                    }
                    container.closeButton?.visibility = VISIBLE
                } else {
                    val marginTop =
                        container.context.resources.getDimension(R.dimen.slideup_popover_margin_top).toInt()
                    val marginBottom = container.context.resources.getDimension(R.dimen.slideup_popover_margin_bottom_for_nodefaultbtn).toInt()
                    popoverContentContainer?.run {
                        setPadding(0, marginTop, 0, marginBottom)
                    }
                    container.closeButton?.visibility = GONE
                }
                contentViewGroup = it
            }
        }

        container.setSlideUpActionController(this)
        return PopoverHolder(container, contentViewGroup)
    }

    /**
     * Clears both listeners so the new page starts without the previous page's hooks. Returns null
     * when the inflated root is not a ViewGroup.
     */
    fun inflateContentView(typeId: Int): ViewGroup? {
        slideUpStatusListener = null
        interceptBackPressListener = null
        return LayoutInflater.from(context).inflate(typeId, contentContainer, false) as? ViewGroup
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        topStatusbarArea = findViewById(R.id.id_contents_statusbar_area)
        defaultToolbarStatusbarArea = findViewById(R.id.id_default_toolbar_statusbar_area)
        contentContainer = findViewById<View>(R.id.id_content_layout) as? SlideUpContentContainer
        innerSlideContainer = findViewById<View>(R.id.id_inner_slideup_container) as? SlideUpInnerSlideContainer
    }

    /**
     * The content must come from getSlideUpEntry or findViewGroup so that the inner container
     * exists; without it, the show calls below do nothing. statusbarHeight is the top area's
     * layout height, or 0 when it has none.
     */
    override fun showContent(contentView: ViewGroup, isPopover: Boolean, showAnimation: Boolean) {
        val statusbarHeight = topStatusbarArea?.layoutParams?.height ?: 0
        innerSlideContainer?.visibility = VISIBLE
        // Opened from outside this container (the editor's settings balloon), the container comes
        // up with the page and goes when the page has slid away.
        if (visibility != VISIBLE) {
            visibility = VISIBLE
            innerSlideUpContainer?.slideUpStatusListener = object : SlideStatusListener {
                override fun onSlideStart() {}
                override fun onShown() {}
                override fun onHidden() {}
                override fun onDimmed() {}
                // Told at the end of both slides: the page is gone only after the slide away.
                override fun onSlideEnd() {
                    // onSlideEnd also arrives after the slide in. The inner container is still
                    // visible then, so that call is ignored.
                    if (innerSlideUpContainer?.visibility == VISIBLE) return
                    // Dropping the listener makes it one-shot. The next showContent from a hidden
                    // state installs a fresh one.
                    innerSlideUpContainer?.slideUpStatusListener = null
                    visibility = GONE
                }
            }
        }
        if (showAnimation) {
            innerSlideUpContainer?.showContentAnimated(contentView, statusbarHeight, isPopover)
        } else {
            innerSlideUpContainer?.showContentDirect(contentView, statusbarHeight, isPopover)
        }
    }

    /**
     * true hides with the matching animation. false skips animation and sets GONE at once,
     * bracketed by onSlideStart and onShown calls to the status listener.
     */
    override fun setDimmed(isDimmed: Boolean) {
        if (isDimmed) {
            hideWithCallback(null)
        } else {
            slideUpStatusListener?.onSlideStart()
            visibility = GONE
            slideUpStatusListener?.onShown()
        }
    }

    override fun dismiss() {
        hideWithCallback(null)
    }

    /** The shown content, when it takes part in the container's show and hide cycle. */
    private fun currentContainerListener(): SlideUpContentContainer.ContainerListener? =
        contentContainer?.getContentViewGroup()?.get() as? SlideUpContentContainer.ContainerListener

    fun hideWithCallback(callback: ContainerCallbackImpl?) {
        // isShowing records which animation showed the content so hiding reverses the same one;
        // either hide passes the callback on, so a confirm callback is delivered after both.
        if (isShowing) {
            // The animation object is the coroutine body. Its false flag marks a hide, while the
            // show methods pass true. Each call launches in a new main-dispatcher scope.
            CoroutineScope(Dispatchers.Main).launch(
                block = SlideRightAnimation(false, this, callback)
            )
        } else {
            CoroutineScope(Dispatchers.Main).launch(
                block = SlideUpAnimation(false, this, callback)
            )
        }
    }

    // Shows the content with the slide-up animation.
    fun showContentDirect(contentViewGroup: ViewGroup, statusBarHeight: Int, isPopover: Boolean) {
        // The view is put in place before the animation starts.
        setContentView(contentViewGroup, statusBarHeight, isPopover)
        // Makes a later hideWithCallback reverse with SlideUpAnimation.
        isShowing = false
        CoroutineScope(Dispatchers.Main).launch(
            block = SlideUpAnimation(true, this, null)
        )
    }

    // Shows the content sliding in from the right.
    /** Same as [showContentAnimated], under the name the account panel uses. */
    fun showLayout(contentViewGroup: ViewGroup, statusBarHeight: Int, isPopover: Boolean) =
        showContentAnimated(contentViewGroup, statusBarHeight, isPopover)

    /**
     * Reached from showContent when showAnimation is true. Setting isShowing makes the later hide
     * use SlideRightAnimation.
     */
    fun showContentAnimated(contentViewGroup: ViewGroup, statusBarHeight: Int, isPopover: Boolean) {
        setContentView(contentViewGroup, statusBarHeight, isPopover)
        isShowing = true
        CoroutineScope(Dispatchers.Main).launch(
            block = SlideRightAnimation(true, this, null)
        )
    }

    /**
     * Hides innermost first, recursively, then this container through setDimmed(true), which runs
     * the animated hide.
     */
    fun hideAll() {
        innerSlideUpContainer?.hideAll()
        setDimmed(true)
    }

    /**
     * Removes the previous content view, records the new one and adds it to the content layout.
     * Close and done are shown only for popovers; for example, isPopover false leaves both GONE.
     * The prerequisite and cancel/confirm listeners are then rewired for the new view, and a view
     * implementing ContainerListener is told onSlideUpOpened last.
     */
    private fun setContentView(contentView: ViewGroup?, statusBarHeight: Int, isPopover: Boolean) {
        topStatusbarArea?.layoutParams?.height = statusBarHeight
        defaultToolbarStatusbarArea?.layoutParams?.height = statusBarHeight

        contentContainer?.run {
            getContentViewGroup()?.get()?.let { existingView ->
                getContentLayout()?.removeView(existingView)
            }
            setContentViewGroup(contentView)
            contentView?.let { view ->
                getContentLayout()?.addView(view)
            }
            val visibility = if (isPopover) VISIBLE else GONE
            closeButton?.visibility = visibility
            doneButton?.visibility = visibility
        }

        // Always a delegate, so a content view without its own prerequisite never blocks confirm.
        contentContainer?.setPrerequisiteListener(PrerequisiteDelegate(contentView as? SlideUpContentContainer.PrerequisiteListener))

        val containerListener = contentView as? SlideUpContentContainer.ContainerListener
        initListeners(containerListener)
        containerListener?.onSlideUpOpened()
    }

    /**
     * Claims every touch, so events never reach views behind the container.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        super.onTouchEvent(event)
        return true
    }
}
