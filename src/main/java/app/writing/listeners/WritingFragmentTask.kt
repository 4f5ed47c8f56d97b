package app.writing.listeners

import android.view.View
import android.widget.Toast
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * Deferred editor work, chosen by mode:
 * 1 lays the editor out again; 2 follows the popup note being closed or docked; 3 and 6 show the
 * floating tool container being dragged out; 4 follows a document opened in the popup note;
 * 5 tells that a copyright-protected document cannot be opened there.
 */
class WritingFragmentTask(private val fragment: WritingFragment, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            1 -> {
                fragment.view?.requestLayout()
                if (fragment.isPopupNoteVisible()) {
                    fragment.popupNoteContainer?.reflow()
                }
            }
            2 -> {
                fragment.refreshToolbarLayout(false)
                fragment.pdfView?.refreshView()
            }
            3, 6 -> {
                fragment.floatingToolContainer?.visibility = View.VISIBLE
            }
            4 -> {
                fragment.getPopupNotePdfView()?.refreshView()
                fragment.refreshToolbarLayout(false)
            }
            5 -> {
                val context = fragment.context ?: return
                Toast.makeText(context, R.string.nopermission_cannotopen_copyright_document, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
