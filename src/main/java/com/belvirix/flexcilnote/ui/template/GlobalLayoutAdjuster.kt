/*
 * Runs as a global layout listener that TemplateCreateCustomLayout registers. It reads the preview
 * through that layout's previewImage field and unregisters itself after its first pass with a
 * non-zero height.
 */
package com.belvirix.flexcilnote.ui.template

import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline

// Once the layout has a height, limits the preview image to the space between the two guidelines.
class GlobalLayoutAdjuster(
    private val layout: ConstraintLayout,
    private val startGuideline: Guideline,
    private val endGuideline: Guideline,
    private val templateLayout: TemplateCreateCustomLayout
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val layoutHeight = layout.height
        // A zero height means layout has not finished; returning before removal keeps the listener
        // for the next pass.
        if (layoutHeight <= 0) return
        val guideline3Param = startGuideline.layoutParams as ConstraintLayout.LayoutParams
        val guideline4Param = endGuideline.layoutParams as ConstraintLayout.LayoutParams

        val guide1Percent = guideline3Param.guidePercent
        val guide2Percent = guideline4Param.guidePercent

        val diff = guide2Percent - guide1Percent
        // For example, a 1000 px layout with guides at 0.2 and 0.7 gives a diff of 0.5, so the cap
        // is 500 px.
        val maxImageHeight = (layoutHeight * diff).toInt()

        templateLayout.previewImage?.let { img ->
            img.maxHeight = maxImageHeight

            // Only an image already taller than the cap, say 640 px against 500 px, has its layout
            // height cut to it; shorter images keep their height.
            if (img.height > maxImageHeight) {
                img.layoutParams?.height = maxImageHeight
                img.requestLayout()
            }
        }

        layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
