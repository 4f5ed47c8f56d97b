/*
 * Holds the writing view's guide overlays: the add-object guide, three drop-here popups for the
 * bottom, right and left, and the page slider move guide. All five are inflated together the first
 * time any of them is read. Each is added to this container in that order, so later ones draw
 * above earlier ones. A layout whose root is not the expected type is not added, and its property
 * stays null.
 */
package com.belvirix.flexcilnote.writingView.writingContent

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.PageSliderMovingGuide
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.DropHereBottomPopupContainer

class GuideViewContainer(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    private var inflated = false

    fun inflateViews() {
        // Returns at once after the first call, so each getter can call it freely. Each inflate
        // passes this container with attachToRoot false, which gives the root this container's
        // layout params before addView.
        if (inflated) return
        (LayoutInflater.from(context).inflate(R.layout.writingview_inputobject_guideview, this, false) as? RelativeLayout)
            ?.also { addView(it) }?.also {
                addObjectGuideView = it
            }
        (LayoutInflater.from(context).inflate(R.layout.doctab_drophere_bottom_container, this, false) as? DropHereBottomPopupContainer)
            ?.also { addView(it) }?.also {
                dropHereBottomPopup = it
            }
        (LayoutInflater.from(context).inflate(R.layout.doctab_drophere_right_container, this, false) as? DropHereBottomPopupContainer)
            ?.also { addView(it) }?.also {
                dropHereRightPopup = it
            }
        (LayoutInflater.from(context).inflate(R.layout.doctab_drophere_left_container, this, false) as? DropHereBottomPopupContainer)
            ?.also { addView(it) }?.also {
                dropHereLeftPopup = it
            }
        (LayoutInflater.from(context).inflate(R.layout.slider_pagemove_guide_layout, this, false) as? PageSliderMovingGuide)
            ?.also { addView(it) }?.also {
                pageSliderMovingGuideView = it
            }
        // This is set even when a cast failed, so the missing view is never inflated again.
        inflated = true
    }

    /**
     * Reading any one of these properties inflates all five views.
     */
    var addObjectGuideView: RelativeLayout? = null
        private set
        get() { inflateViews(); return field }
    var dropHereBottomPopup: DropHereBottomPopupContainer? = null
        private set
        get() { inflateViews(); return field }
    var dropHereRightPopup: DropHereBottomPopupContainer? = null
        private set
        get() { inflateViews(); return field }
    var dropHereLeftPopup: DropHereBottomPopupContainer? = null
        private set
        get() { inflateViews(); return field }
    var pageSliderMovingGuideView: PageSliderMovingGuide? = null
        private set
        get() { inflateViews(); return field }

    @JvmName("addObjectGuideViewNow")
    fun getAddObjectGuideView(): RelativeLayout? = addObjectGuideView
}
