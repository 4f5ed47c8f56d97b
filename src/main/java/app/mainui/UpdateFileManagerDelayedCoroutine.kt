/*
 * Debounces the activity's uiStateObserver: each call raises pendingTaskCount and replaces the one
 * posted run, due 500 ms later, or 100 ms once the count passes 4, as on the fifth call.
 */
package app.mainui

import com.belvirix.flexcilnote.MainActivity
import kotlinx.coroutines.CoroutineScope

class UpdateFileManagerDelayedCoroutine(
    val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val mainActivity = this.activity
        mainActivity.pendingTaskCount++
        // Re-post the pending update; after several requests use a shorter delay
        mainActivity.window.decorView.removeCallbacks(mainActivity.uiStateObserver)
        mainActivity.window.decorView.postDelayed(mainActivity.uiStateObserver, if (mainActivity.pendingTaskCount > 4) 100L else 500L)
    }
}
