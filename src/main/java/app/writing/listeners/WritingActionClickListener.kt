/*
 * Picks one of three click actions by the constructor's mode: 0 hands the action button to the
 * fragment's view-action handler, 1 opens the paste popup next to the left tool button, and any
 * other value opens the current file again at its current page.
 */
package app.writing.listeners

import android.view.View
import com.belvirix.flexcilnote.writingView.WritingFragment
import app.editing.TextBoxEditorManager

class WritingActionClickListener(private val fragment: WritingFragment, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (this.mode) {
            0 -> {
                val fragment = this.fragment
                fragment.handleViewAction(fragment.actionButton)
                return
            }
            1 -> {
                val fragment = this.fragment
                val defaultToolBtn = fragment.leftToolButton
                val rect = android.graphics.Rect()
                // If the left tool button is null, the rect keeps its empty default and is passed
                // on unchanged.
                defaultToolBtn?.getGlobalVisibleRect(rect)
                fragment.dataSource?.showPastePopup(rect)
                return
            }
            else -> {
                val fragment = this.fragment
                val pdfView = fragment.pdfView
                val fileItemKey = pdfView?.curFileItemKey
                val pageKey = fragment.pdfView?.getCurPageKey()

                // Any open text box editor is detached and selections are cleared before openFile
                // runs, so the reload starts without an active edit.
                if (TextBoxEditorManager.isVisible()) {
                    TextBoxEditorManager.detachEditor()
                }
                fragment.clearSelections()
                fragment.dataSource?.openFile(fileItemKey, pageKey, false)
                return
            }
        }
    }
}
