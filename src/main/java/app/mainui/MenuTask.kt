package app.mainui

import com.belvirix.flexcilnote.MainActivity

/** Posted by the FAB menu once it hides; kind 1 opens the new-folder editor, 3 the new-note editor. */
class MenuTask(
    private val activity: MainActivity,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            1 -> activity.showFolderEditor(null)
            3 -> activity.showNoteEditLayout(null, true)
        }
    }
}
