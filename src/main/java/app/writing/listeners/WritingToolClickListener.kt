package app.writing.listeners

import android.view.View
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * Toolbar buttons of the editor, one mode per button: 0 and 2 redo (right and left redo buttons),
 * 1 the simple-toolbar button (cycles the toolbar mode), 3 the sync indicator (syncs now).
 */
class WritingToolClickListener(private val fragment: WritingFragment, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            1 -> fragment.cycleToolbarMode()
            3 -> (fragment.activity as? WritingViewActivity)?.syncDocuments("toolbar", false, null)
            else -> fragment.redo()
        }
    }
}
