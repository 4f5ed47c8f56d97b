/*
 * Turns a tap on a row's swipe-menu button into an action in the files navigator. It closes the
 * menu, maps the adapter position to an item, then picks by button position: open the rename
 * panel, post a duplicate task, or ask to move or remove the item.
 */
package dispatch

import android.view.View
import app.braronor.callbacks.FileRenameListener
import app.dispatch2.DispatchTask
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.NavFilesAdapter
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationLayout
import com.belvirix.flexcilnote.ui.slideup.FileEditLayout
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.OnItemMenuClickListener
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuBridge

/**
 * Swipe-menu clicks; [kind] 3 is the files navigator's row menu, whose buttons
 * (app.menu.MenuActionDispatcher kind 5) are rename, duplicate (documents only) and delete.
 */
class ItemMenuClickListener(private val kind: Int, private val target: Any) : OnItemMenuClickListener {

    override fun onItemClick(menuBridge: SwipeMenuBridge?, adapterPosition: Int) {
        menuBridge ?: return
        // The menu closes before the kind is checked, so it closes for every kind.
        menuBridge.smoothCloseMenu()
        if (kind != 3) return
        val layout = target as PDFFilesNavigationLayout
        val adapter = layout.adapter ?: return
        // Row 0 is the title row; the items follow it.
        val item = adapter.items?.getOrNull(adapterPosition - 1) ?: return
        // On a folder row, button 1 is not taken as duplicate and falls through to move or remove.
        val isFile = adapter.getItemViewType(adapterPosition) == NavFilesAdapter.ItemType.FILE_ITEM.value
        val container = findContainer(layout)
        when {
            menuBridge.position == 0 -> {
                // Rename does nothing if the layout is not inside a navigator or the edit panel is
                // missing.
                val controller = container?.slideUpController ?: return
                val editLayout = controller.findViewGroup(R.layout.filem_edit_file_layout) as? FileEditLayout ?: return
                editLayout.setEditingFileKey(item.key)
                editLayout.setActionListener(FileRenameListener(item, container, item.key))
                controller.showContent(editLayout, true, false)
            }
            menuBridge.position == 1 && isFile -> {
                // Task code 8 is posted to the container with the document key, or with the item
                // key when there is none.
                val documentKey = item.getDocumentKey() ?: item.key
                container?.post(DispatchTask(documentKey, 8, container))
            }
            else -> layout.confirmMoveOrRemove(mutableListOf(item.key))
        }
    }

    /** The navigator holding [view]: the files list sits inside it. */
    private fun findContainer(view: View): PDFFilesNavigationContainerMain? {
        // Walks up the parents until one is a navigator; null if the top is reached first.
        var parent = view.parent
        while (parent != null) {
            if (parent is PDFFilesNavigationContainerMain) return parent
            parent = parent.parent
        }
        return null
    }
}
