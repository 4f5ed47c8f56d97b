/*
 * Shows a DefaultProcessingProgressLayout when invoked as a suspend function: the layout is reset,
 * given the passed message or the default progress text, then made visible either at once at full
 * alpha or by fading in.
 */
package app.callbacks2

import android.view.View
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.DefaultProcessingProgressLayout
import kotlinx.coroutines.CoroutineScope

class ProcessingStartLambda(
    private val layout: DefaultProcessingProgressLayout,
    private val message: String?,
    private val animate: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        layout.reset()
        val text =
            message ?: layout.getResources().getString(R.string.default_progress_msg)
        layout.setMessage(text)
        if (animate) {
            // The layout starts at dimAlpha and fades to fully opaque over showDuration.
            layout.setAlpha(layout.dimAlpha)
            layout.setVisibility(View.VISIBLE)
            // The fade runs over showDuration with an accelerate interpolator and posts a
            // LayoutTaskRunnable for the layout as its end action.
            layout
                .animate()
                ?.alpha(1f)
                ?.setDuration(layout.showDuration)
                ?.let { androidx.activity.ActivityUtils.withAccelerateInterpolator(it) }
                ?.withEndAction(androidx.activity.LayoutTaskRunnable(18, layout))
                ?.start()
        } else {
            layout.setAlpha(1f)
            layout.setVisibility(View.VISIBLE)
        }
    }
}
