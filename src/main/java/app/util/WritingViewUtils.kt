package app.util

import app.share.WritingViewActionRunnable
import com.belvirix.flexcilnote.activities.WritingViewActivity

/** Editor steps run once its views are laid out. */
object WritingViewUtils {
    /** What waits for the first layout: the first-run landings (WritingViewActionRunnable mode 3). */
    fun runDeferredSetup(activity: WritingViewActivity) {
        activity.window.decorView.post(WritingViewActionRunnable(activity, 3))
    }
}
