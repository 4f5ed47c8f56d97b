/*
 * Handles a click on the pages navigation layout, with mode choosing the action: mode 0 opens page
 * editing, mode 1 turns on edit mode, and any other mode launches a left rotation on the main
 * dispatcher.
 */
package app.braronor.callbacks

import actions.DocumentCopyAction
import android.view.View
import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout
import app.document.core.DocumentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pageedit.PageEditRequest

class PagesNavClickListener(val layout: PDFPagesNavigationLayout, val mode: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when(mode){
            0 -> {
                // Page editing only starts when checkProAccess returns false; when it returns true
                // the click does nothing here.
                if (!layout.checkProAccess()){
                    val searchState = PageEditRequest()
                    searchState.apply{
                        isActive = true
                        query = layout.currentDocKey
                        results = layout.pageAdapter?.currentPages()
                        callback = layout
                    }
                    val copyrightSource = layout.currentDocKey?.let { DocumentManager.getFileItem(it, true) }?.document?.copyright
                    if (copyrightSource != null && copyrightSource.isNotEmpty()) {
                        layout.pageActionListener?.requestDocumentAction(copyrightSource,
                                DocumentCopyAction.PAGEEDIT_FOR_COPYRIGHT_SOURCE,
                                PDFPagesNavigationLayout.OpenDocumentCallback(layout, searchState))
                    } else {
                        layout.pageActionListener?.openPage(searchState)
                    }
                }
            }
            1 -> {
                layout.editMode = true
            }
            else -> {
                // A new CoroutineScope is created for each click, so the launched rotation is not
                // bound to any lifecycle scope.
                CoroutineScope(Dispatchers.Main).launch(
                        block = { layout.rotateLeftCoroutine() })
            }
        }
    }
}
