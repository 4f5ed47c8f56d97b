/*
 * Shows a bottom drop-here guide for popup notes. After inflation it looks up the guide group and
 * its icon. show() resizes the guide to fit between the two vertical guides, then makes the
 * container visible. Callers then toggle the guide's selected state, swap the lock icon and read
 * its on-screen rectangle.
 */
package com.belvirix.flexcilnote.writingView.writingContent.popupnote

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.belvirix.flexcilnote.edu.R

import app.control.ViewMetrics

class DropHereBottomPopupContainer(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    companion object {
        @JvmField
        val defaultState = 0
    }

    var guideView: ViewGroup? = null
    var activateImage: ImageView? = null

    // True when the given width still leaves room for both vertical drop guides.
    fun fitsVerticalPopup(width: Int): Boolean {
        return !(width > ViewMetrics.screenSize.width - context.resources.getDimension(R.dimen.doctab_drophere_verticalpopup_guide_width) * 2)
    }

    fun updateGuideLayout() {
        val bottomWidth =
                context.resources.getDimension(R.dimen.doctab_drophere_bottompopup_guide_width).toInt()
        // Needs guideView found by onFinishInflate; only the width and height of its existing
        // params are changed.
        val guideLayoutParams = guideView?.layoutParams as LayoutParams

        // Outside compact layout an oversized guide shrinks: a 1000 px screen, 200 px vertical
        // guides and density 2 give 1000 - 400 - 60 = 540 px wide, at 75 percent height.
        if (!ViewMetrics.isCompactLayout() && !fitsVerticalPopup(bottomWidth)) {
            val shortGuide =
                    ViewMetrics.screenSize.width - context.resources.getDimension(R.dimen.doctab_drophere_verticalpopup_guide_width) * 2 - 30 * ViewMetrics.density
            guideLayoutParams.width = shortGuide.toInt()
            val baseGuideHeight = context.resources.getDimension(R.dimen.doctab_drophere_bottompopup_guide_height)
            guideLayoutParams.height = (baseGuideHeight * 0.75f).toInt()
            guideView?.layoutParams = guideLayoutParams
            return
        }
        // In compact layout an oversized guide keeps its current size.
        if (!fitsVerticalPopup(bottomWidth)) {
            return
        }

        // Setting the full size here undoes any earlier shrink.
        guideLayoutParams.width = context.resources.getDimension(R.dimen.doctab_drophere_bottompopup_guide_width).toInt()
        guideLayoutParams.height = context.resources.getDimension(R.dimen.doctab_drophere_bottompopup_guide_height).toInt()
        guideView?.layoutParams = guideLayoutParams
    }

    val guideDisplayRect: Rect
        get() {
            val rect = Rect()
            guideView?.getGlobalVisibleRect(rect)
            return rect
        }

    /**
     * Renamed because the property getter already takes the JVM name getGuideDisplayRect.
     */
    @JvmName("guideDisplayRectOf")
    fun getGuideDisplayRect(): Rect = guideDisplayRect

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Safe casts leave missing views null, which makes later calls no-ops.
        guideView = findViewById<View>(R.id.id_drophere_guide) as? ViewGroup
        activateImage = findViewById<View>(R.id.id_activate_drophere_img) as? ImageView
    }

    fun setActivateUI(activate: Boolean) {
        guideView?.isSelected = activate
    }

    fun setLockUi(lock: Boolean) {
        activateImage?.setImageResource(if (lock) R.drawable.ic_popupnote_drop_here_lock else R.drawable.ic_popupnote_drop_here)
    }

    /** Shows the drop guide, laid out for the current size. */
    fun show() {
        // Sized first so the guide appears at the current screen size.
        updateGuideLayout()
        visibility = VISIBLE
    }
}
