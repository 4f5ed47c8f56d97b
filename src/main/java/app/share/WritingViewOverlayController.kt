/*
 * Reacts to slide-up panel status changes in the writing view by fading a dim background in and
 * out. When dimmed, the background fades from transparent to opaque over 200 ms and the soft
 * keyboard is hidden; when a slide starts, it fades back out. Once shown, a color layout that is
 * also an AudioOptionsView is told the popup appeared.
 */
package app.share

import android.view.View
import android.view.inputmethod.InputMethodManager
import app.listener.SlideStatusListener
import app.popup3.AudioOptionsView
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomShapeColorChangeLayout

class WritingViewOverlayController(private val activity: WritingViewActivity, private val colorLayout: CustomShapeColorChangeLayout) : SlideStatusListener {

    override fun onSlideStart() {
        // Fades the dim background out over 200 ms, then hides it (activity action 6) once the
        // fade ends.
        activity.dimmedBg?.animate()
            ?.alpha(0.0f)
            ?.setDuration(200L)
            ?.withEndAction(ActivityRunnable(activity, 6))
            ?.let { androidx.activity.ActivityUtils.withAccelerateInterpolator(it) }
            ?.start()
    }

    override fun onSlideEnd() {
    }

    override fun onShown() {
        (colorLayout as? AudioOptionsView)?.onPopupShown()
    }

    override fun onHidden() {
    }

    override fun onDimmed() {
        // Alpha is reset to 0 before the view is made visible, so it never flashes at full opacity
        // before the fade.
        activity.dimmedBg?.alpha = 0.0f
        activity.dimmedBg?.visibility = View.VISIBLE
        activity.dimmedBg?.animate()
            ?.alpha(1.0f)
            ?.setDuration(200L)
            ?.let { androidx.activity.ActivityUtils.withAccelerateInterpolator(it) }
            ?.start()
        val windowToken = activity.rootContainer?.windowToken
        if (windowToken != null) {
            (activity.getSystemService("input_method") as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
        }
    }
}
