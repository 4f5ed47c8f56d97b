/*
 * The constructor chooses one of two jobs. The path constructor imports an image page into the
 * document. The uuid constructor collects object keys, rebuilds the recording page index and
 * refreshes the UI.
 */
package app.share

import app.document.core.DocumentManager
import com.belvirix.flexcilnote.activities.WritingViewActivity

internal class WritingActivityTask : Runnable {
    private val mode: Int
    private val activity: WritingViewActivity
    private val index: Int
    private val key: String
    private val docKey: String

    constructor(activity: WritingViewActivity, did: Int, uuid: String, title: String) {
        mode = 0x01
        this.activity = activity
        index = did
        key = uuid
        docKey = title
    }

    constructor(path: String, title: String, did: Int, activity: WritingViewActivity) {
        mode = 0x00
        this.activity = activity
        index = did
        key = path
        docKey = title
    }

    /**
     * Any mode other than 0x00 takes the second branch, and only the two constructors set mode.
     */
    override fun run() {
        when (mode) {
            0x00 -> {
                val cb = DeleteDocumentAction(activity, docKey)
                DocumentManager.importImagePage(key, docKey, index, cb)
            }
            else -> {
                // This call is skipped when there is no fragment, but the index rebuild and
                // refresh still run.
                activity.writingFragment?.collectObjectKeys(index, key, docKey)
                activity.audioRecordingState.rebuildPageIndex()
                WritingViewActivity.refreshOnUi(activity)
            }
        }
    }
}
