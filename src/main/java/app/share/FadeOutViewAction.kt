/*
 * Fades the activity's dimmed background out over 200 ms with an accelerating interpolator, then
 * runs ActivityRunnable; nothing happens when dimmedBg is null.
 */
package app.share

import androidx.activity.ActivityUtils
import com.belvirix.flexcilnote.activities.WritingViewActivity

class FadeOutViewAction(private val activity: WritingViewActivity) : () -> Unit {
    override fun invoke() {
        activity.dimmedBg
            ?.animate()
            ?.alpha(0.0f)
            ?.setDuration(200L)
            ?.withEndAction(
                ActivityRunnable(activity, 5),
            )
            ?.let { ActivityUtils.withAccelerateInterpolator(it) }
            ?.start()
    }
}
