/*
 * Keeps the activity's fade overlay in step with a sliding popup. Dimming fades the overlay in and
 * hides the soft keyboard, a slide start fades it out, and showing refreshes the layout when it is
 * an AudioOptionsView.
 */
package app.share

import android.view.View
import android.view.inputmethod.InputMethodManager
import app.listener.SlideStatusListener
import app.popup3.AudioOptionsView
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.ui.ballonpopup.braronor.NavPagesAddPageMenuBallonPopupLayout

/**
 * Drives the activity's fadeView and focusedView for the given popup layout; the slide-end and
 * hidden callbacks do nothing.
 */
class AddPageMenuAnimator(
    private val activity: WritingViewActivity,
    private val layout: NavPagesAddPageMenuBallonPopupLayout
) : SlideStatusListener {

    override fun onSlideEnd() {
    }

    override fun onHidden() {
    }

    /**
     * Alpha is set to 0 before the view is made visible, so the 200 ms fade toward 1 starts from
     * fully transparent.
     */
    override fun onDimmed() {
        val fadeView = this.activity.fadeView
        if (fadeView != null) {
            fadeView.setAlpha(0.0f)
        }

        val fadeOverlay = this.activity.fadeView
        if (fadeOverlay != null) {
            fadeOverlay.setVisibility(View.VISIBLE)
        }

        this.activity.fadeView?.animate()?.alpha(1.0f)?.setDuration(200L)
            ?.let { androidx.activity.ActivityUtils.withAccelerateInterpolator(it) }?.start()

        // The keyboard is hidden only when a focused view has a window token, which
        // hideSoftInputFromWindow needs.
        val focusedView = this.activity.focusedView
        val imeToken = focusedView?.windowToken
        if (imeToken != null) {
            (this.activity.getSystemService("input_method")
                    as InputMethodManager)
                .hideSoftInputFromWindow(imeToken, 0)
        }
    }

    override fun onSlideStart() {
        val fadeView = this.activity.fadeView
        if (fadeView != null) {
            fadeView.animate()?.alpha(0.0f)?.setDuration(200L)?.withEndAction(FadeOutEndRunnable(activity, 5))
                ?.let { androidx.activity.ActivityUtils.withAccelerateInterpolator(it) }?.start()
        }
    }

    override fun onShown() {
        val audioOptionsView = this.layout as? AudioOptionsView
        audioOptionsView?.refresh()
    }

}
