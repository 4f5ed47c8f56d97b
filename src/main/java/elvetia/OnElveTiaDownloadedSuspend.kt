/*
 * Passes a finished download's file and its extract directory to DownloadListManager's
 * storageHelper, with an empty lambda as the fourth callback.
 */
package elvetia

import app.restore2.PremiumManager
import com.belvirix.flexcilnote.derivedproduct.education.ui.elveTia.DownloadListManager

suspend fun onElveTiaDownloadedSuspend(filepath:String, extractDir: String, extras: PremiumManager.PremiumExtractData, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
    val creator = DownloadListManager.storageHelper
    creator.handle(filepath,extractDir, extras, { }, onSuccess,onFailure)
}
