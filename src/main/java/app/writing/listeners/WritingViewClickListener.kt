package app.writing.listeners

import android.view.View
import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * Toolbar buttons of the editor, one mode per button: 0 left panel, 1 side menu, 2 popup note,
 * 3 undo (the left undo button).
 */
class WritingViewClickListener(private val fragment: WritingFragment, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            // The left panel button is kept hidden, so it never delivers a click.
            0 -> Unit
            1 -> fragment.showSideMenu()
            // The popup note button opens the popup note, or closes it when it is showing.
            2 -> if (fragment.isPopupNoteVisible()) {
                fragment.hidePopupNoteContainer()
            } else {
                fragment.showPopupNoteContainer()
            }
            else -> fragment.undoAnnotation()
        }
    }
}
