/*
 * Sync observer that ignores begin and end events and writes one log line when docs are written.
 */
package app.mainui

import com.belvirix.flexcilnote.MainActivity
import app.cloudsync.CloudSyncObserver

class DocsLogCallback(private val mainActivity: MainActivity) : CloudSyncObserver {
    override fun onBegin() {}
    override fun onWriteDocs() {
        mainActivity.writeLog("onReceiveFCM Writing Docs")
    }
    override fun onEnd() {}
}
