/*
 * Waits 400 ms without blocking a thread, then asks the activity to sync all documents.
 */
package app.share

import com.belvirix.flexcilnote.activities.WritingViewActivity
import kotlinx.coroutines.delay

suspend fun onReceivedFcmCoroutine(writingActivity: WritingViewActivity) {
    val sleepTime: Long = 400
    delay(sleepTime)
    writingActivity.syncDocuments("onReceiveFCM Writing ALL", false, null)
}
