/*
 * Drives the dim scrim behind the side navigation more-menu as the menu slides. onDimmed fades the
 * scrim from transparent to opaque over 200 ms with an accelerating curve and hides the soft
 * keyboard. onSlideStart fades it back to 0 over 200 ms and then runs ActivityRunnable mode 9,
 * which sets it GONE. onShown calls onOpened only when the layout is an AudioOptionsView.
 */
package app.share

import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.ActivityUtils
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.ui.ballonpopup.sidemenu.SideNavigationMoreMenuLayout
import app.popup3.AudioOptionsView
import app.listener.SlideStatusListener

class SideMenuListener(
    private val fadeOut: WritingViewActivity,
    private val layout: SideNavigationMoreMenuLayout
) : SlideStatusListener {

    override fun onDimmed() {
        val bg = fadeOut.getDimmedBg()
        if (bg != null) {
            // Alpha is set to 0 before the scrim becomes visible, so it starts transparent rather
            // than appearing at full opacity before the fade.
            bg.setAlpha(0.0f)
        }
        val bg1 = fadeOut.getDimmedBg()
        if (bg1 != null) {
            bg1.setVisibility(View.VISIBLE)
        }
        val bg2 = fadeOut.getDimmedBg()
        if (bg2 != null) {
            val alpha = bg2.animate()?.alpha(1.0f)?.setDuration(200L)
            if (alpha != null) {
                val animator = ActivityUtils.withAccelerateInterpolator(alpha)
                if (animator != null) {
                    animator.start()
                }
            }
        }
        // The keyboard is hidden only when the root container exists and is attached to a window
        // with a token.
        val root = fadeOut.getRootContainer()
        if (root != null) {
            val token = root.getWindowToken()
            if (token != null) {
                (fadeOut.getSystemService("input_method") as InputMethodManager)
                    .hideSoftInputFromWindow(token, 0)
            }
        }
    }

    override fun onHidden() {
    }

    override fun onShown() {
        val listener = layout as? AudioOptionsView
        if (listener != null) {
            listener.onOpened()
        }
    }

    override fun onSlideEnd() {
    }

    override fun onSlideStart() {
        val bg = fadeOut.getDimmedBg()
        if (bg != null) {
            val alpha = bg.animate()?.alpha(0.0f)?.setDuration(200L)
            if (alpha != null) {
                // The end action removes the scrim from layout only after the fade has finished;
                // setting it GONE right away would cut the animation short.
                val end = alpha.withEndAction(ActivityRunnable(fadeOut, 9))
                if (end != null) {
                    val animator = ActivityUtils.withAccelerateInterpolator(end)
                    if (animator != null) {
                        animator.start()
                    }
                }
            }
        }
    }
}
