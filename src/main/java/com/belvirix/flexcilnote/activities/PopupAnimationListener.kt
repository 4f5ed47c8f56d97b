/*
 * Drives the activity's dimming overlay from slide-up panel state changes for a sticky-note
 * property popup. Dimming fades the overlay in, and starting a slide fades it out; hidden and
 * slide-end events do nothing.
 */
package com.belvirix.flexcilnote.activities

import android.view.View

import androidx.activity.ActivityUtils

import app.share.FadeOutEndRunnable

import app.listener.SlideStatusListener

import com.belvirix.flexcilnote.ui.movablepopup.stickynote.StickynotePropertyPopupLayout
import app.popup3.AudioOptionsView

class PopupAnimationListener(
    private val activity: WritingViewActivity,
    private val popupLayout: StickynotePropertyPopupLayout
) : SlideStatusListener {

    /**
     * The slide-up sends this when it closes (SlideUpContainerLayout.setDimmed(false)): the popup,
     * an AudioOptionsView, hides the keyboard and keeps the text being edited.
     */
    override fun onShown() {
        val layout = this.popupLayout
        if (layout is AudioOptionsView) {
            layout.onPopupClosed()
        }
    }

    override fun onHidden() {
    }

    override fun onDimmed() {
        // Alpha is set to 0 before the view is made visible, so the overlay appears without a
        // flash and then rises to full opacity over 200 ms with an accelerating curve.
        val overlay = this.activity.overlayView
        if (overlay != null) {
            overlay.alpha = 0.0f
            overlay.visibility = View.VISIBLE
            val alphaAnim = overlay.animate()
            val accelerator = alphaAnim.alpha(1.0f).setDuration(200)
            val withInterpolator = ActivityUtils.withAccelerateInterpolator(accelerator)
            withInterpolator.start()
        }
    }

    override fun onSlideStart() {
        val overlay = this.activity.overlayView
        if (overlay != null) {
            val anim = overlay.animate()
            val durationAnim = anim.alpha(0.0f).setDuration(200)
            // Fades out over 200 ms from the current alpha; the overlay is not hidden here, and
            // FadeOutEndRunnable runs only once the fade completes.
            val endAction = durationAnim.withEndAction(
                FadeOutEndRunnable(this.activity, 7)
            )
            var result = endAction

            result = ActivityUtils.withAccelerateInterpolator(result)

            result.start()
        }
    }

    override fun onSlideEnd() {
    }
}
