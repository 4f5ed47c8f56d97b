/*
 * Frame that holds two panes, found by id after inflation: the menu contents and an inner slider.
 * It switches between them with slide animations. dismiss slides the contents out to the left and
 * shows the slider; hide slides the slider out to the right and brings the contents back.
 * getContainer inflates a new filter layout and installs it in the slider. Size queries go to the
 * contents pane, and width changes go to both panes.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.menu

import android.content.Context
import android.util.AttributeSet
import android.util.SizeF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import app.control.ViewMetrics
import app.popup3.AudioOptionsView
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.BallonContentLayout
import ui.balloon.BalloonMenuController
import kotlin.math.max

class BallonMenuContainerLayout(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(
    context,
    attrs
), AudioOptionsView, BalloonMenuController {
    var innerSliderContainer: BallonMenuInnerSliderContainerLayout? = null
        private set
    private var contentsContainer: BallonMenuContentLayout? = null

    /** The menu contents' holder, for callers that swap the content view. */
    val contentLayout: BallonMenuContentLayout? get() = contentsContainer

    override fun dismiss() {
        (contentsContainer)?.apply {
            startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_hideview_slideleft))
            visibility = View.GONE
        }

        (innerSliderContainer)?.apply {
            visibility = View.VISIBLE
            startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_showview_slideright))
        }
    }

    /**
     * show asks the enclosing BallonContentLayout to dismiss, passing null. If the parent is any
     * other type, nothing happens.
     */
    override fun show() {
        (parent as? BallonContentLayout)?.dispatchDismiss(null)
    }

    override fun hide() {
        (contentsContainer)?.apply {
            visibility = View.VISIBLE
            startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_showview_slideleft))
        }

        (innerSliderContainer)?.apply {
            startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_hideview_slideright))
            visibility = View.GONE
        }
    }

    override fun getContainer(): ViewGroup? {
        // Inflated with attachToRoot false, so it is not added to this frame. Setting the slider's
        // contents adds it there and removes the earlier one. Each call inflates a fresh view, and
        // the view is returned even when no slider was found.
        return (LayoutInflater.from(context)
            .inflate(
                R.layout.ballon_menu_filem_filefilter_innercontentfilter_layout,
                this,
                false
            ) as? ViewGroup)?.apply {
            innerSliderContainer?.contents = this
        }
    }

    /**
     * Without a contents pane, the current size is used, with each side at least 10 density-scaled
     * pixels. For example, at density 2 a 0-wide view reports 20.
     */
    fun getContentSize(): SizeF {
        return (contentsContainer)?.getContentSize() ?: SizeF(
            max(
                10f * ViewMetrics.density, width.toFloat()
            ), max(10f * ViewMetrics.density, height.toFloat())
        )
    }

    /**
     * Both panes get the same width before this frame asks for a new layout.
     */
    fun setContentWidth(width: Float) {
        (contentsContainer)?.setContentWidth(width)
        (innerSliderContainer)?.setContentWidth(width)
        requestLayout()
    }

    override fun onPopupClosed() {

    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // A safe cast leaves a field null if its id is missing or has another type. Every method
        // above then skips that pane.
        contentsContainer = findViewById<View>(R.id.id_ballon_menu_contents_container) as? BallonMenuContentLayout


        innerSliderContainer = findViewById<View>(R.id.id_ballon_menu_inner_slider_container) as? BallonMenuInnerSliderContainerLayout


    }
}
