/*
 * Coroutine body that waits 400 ms, then asks MainActivity for a silent sync of the received docs
 * with no cancellations, logging writes through DocsLogCallback.
 */
package app.mainui

import com.belvirix.flexcilnote.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class ReceivedFcmDocsJob(private val mainActivity: MainActivity, private val receivedDocs: List<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(400)
        val cancelIds = emptyList<String>()
        val logCallback = DocsLogCallback(mainActivity)
        mainActivity.requestSilentSync("onReceiveFCM DOCS", receivedDocs, cancelIds, logCallback)
    }
}
