package v1

import android.graphics.Rect
import android.view.View
import android.widget.ImageButton
import app.filemanager.option.ViewMode
import app.settings.ConfigManager
import app.writing.listeners.DocTabCallback
import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * Click listener of the editor's toolbar, chosen by mode: 7 is the full toolbar's "more" button,
 * which opens the document menu under it.
 */
class FullMoreClickListener(private val fragment: WritingFragment, private val mode: Int, private val button: View) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            7 -> {
                val rect = Rect()
                button.getGlobalVisibleRect(rect)
                // The document (tab) menu, as the dock's ClickActionListener shows it.
                fragment.dataSource?.showSelectionPopup(rect, ConfigManager.laserMode == ViewMode.FULL, DocTabCallback(button as? ImageButton, fragment))
            }
        }
    }
}
