package sync

import com.belvirix.flexcilnote.activities.WritingViewActivity
import flags.FeatureFlags

/**
 * Runs once page selection has settled: the document is synced quietly through the editor's
 * activity, if that activity is still there.
 */
class DocumentReloadTask(
    private val scheduler: FeatureFlags.ReloadScheduler,
    private val documentKey: String
) : Runnable {
    override fun run() {
        val activity = scheduler.contextRef.get() as? WritingViewActivity
        scheduler.handler = null
        activity?.requestSync("onPageSelected", true, listOf(documentKey))
    }
}
