package app.writing.listeners

import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * Runs a moment after a sticker made from a selection was stored: the editor's activity is told
 * whether the sticker went into the collection, so its sticker mode follows.
 */
class ActivityFlagUpdater(
    private val fragment: WritingFragment,
    private val addToCollection: Boolean
) : Runnable {
    override fun run() {
        (fragment.activity as? WritingViewActivity)?.updateStickerMode(addToCollection)
    }
}
