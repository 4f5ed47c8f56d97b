/*
 * Opens the slide-up editors for adding a note or a folder. Each method looks up its view through
 * the container's slide-up controller, attaches a listener that reports back to the container, and
 * then shows it. Creating a folder is replaced by a registration request once the folder limit is
 * reached.
 */
package com.belvirix.flexcilnote.pdfNavigation

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.u_2
import app.document.core.DocumentManager
import app.purchase.store.StoreLauncher
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.slideup.FolderEditLayout
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import actions.AddItemListener

class EditLayoutLauncher(private val main: PDFFilesNavigationContainerMain) : AddItemListener {

    override fun showNoteEditLayout() {
        // If there is no controller, no view, or a view of another type, the method ends and
        // nothing is shown.
        val view: ViewGroup = main.slideUpController?.findViewGroup(R.layout.filem_edit_note_layout) ?: return
        val layout = view as? NoteEditLayout ?: return
        layout.setSlideController(main.slideUpController, false)
        layout.setModalPopupLayout(main.modalPopupLayoutReference?.get() as ModalPopupContainerLayout?)
        layout.setActionListener(NoteEditListener(main, layout))

        // Premium template sections are rebuilt only when the layout is already visible and the
        // reloaded template data holds a premium template.
        if (layout.visibility == View.VISIBLE) {
            val controller = TemplateDataController
            controller.load(main.context)
            if (controller.isExistPremiumTemplate()) {
                layout.loadTemplateSections()
                layout.addPremiumAlertSection()
                val dataList = layout.templateSectionList
                NoteEditLayout.updateSectionAdapter(layout.templateSectionAdapter, dataList, null)
            }
        }

        layout.setupCoverSection()

        if (StoreLauncher.categoryMap.isNotEmpty()) {
            layout.loadPremiumSection()
        }
        main.slideUpController?.innerSlideupLayout?.setOnInterceptBackPressListener(layout)
        main.slideUpController?.showContent(layout, true, false)
    }

    override fun showFolderEditLayout() {
        val needCheckFolderLimit = u_2.g
        // With the flag set and, say, a maximum of 3 and 3 existing folders, registration is
        // requested instead of the editor.
        if (needCheckFolderLimit && DocumentManager.folderCount() >= DocumentManager.maxFolderCount) {
            // reach limit
            main.requestRegistration(null)
        } else {
            // create folder
            val view: ViewGroup = main.slideUpController?.findViewGroup(R.layout.filem_edit_folder_layout) ?: return
            val layout = view as? FolderEditLayout ?: return
            layout.setActionListener(FolderCreateListener(main))
            main.slideUpController?.showContent(layout, true, false)
        }
    }
}
