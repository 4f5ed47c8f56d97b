/*
 * Robolectric tests of the trash on the main screen. Documents go to the trash through the library
 * item menu's delete, and the trash is then opened from the side menu. From there they are
 * restored, deleted for good, emptied, sorted and selected, and the results are checked against
 * DocumentManager's trash list and the stored library order. A last test drops a document's entry
 * from the library list and recovers it through the settings lab page.
 */
package com.belvirix.flexcilnote

import android.view.View
import app.document.core.DocumentManager
import com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen
import com.belvirix.flexcilnote.edu.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The trash on the main screen: restoring and deleting for good from its menus and toolbar. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class TrashScreenTest {
    @get:Rule
    val screen = MainScreen()

    /**
     * Passed to itemMenu, row and shownNames so they act on the trash list, not the library.
     */
    private val trash = R.id.recyclerview_trashfilelist

    /**
     * The names must be shown in the library's current list when this runs. The 1000 ms idle lets
     * the trash fragment open.
     */
    private fun trashOf(vararg names: String) {
        names.forEach { screen.itemMenu(it, R.id.id_btn_delete) }
        screen.click(R.id.id_fragment_trash_btn, 1000)
    }

    @Test
    fun restoreFromTheItemMenuAndRestoreAllPutItemsBackWhereTheyWere() {
        screen.open()
        val history = screen.addFolder("History")
        screen.addPdf("Rome", folderKey = history)
        screen.addPdf("Paris")
        screen.addPdf("Oslo")
        screen.row("History").performClick()
        screen.idle()
        // Rome is deleted from inside History, so its original place is that folder.
        screen.itemMenu("Rome", R.id.id_btn_delete)
        screen.click(R.id.id_fragment_document_btn)
        trashOf("Paris", "Oslo")

        // A single restore returns the item to its folder, not to the library's top level.
        screen.itemMenu("Rome", R.id.id_btn_restore, trash)
        assertEquals(listOf("Rome"), screen.stored(history))
        assertEquals(setOf("Paris", "Oslo"), screen.shownNames(trash).toSet())

        // Restore all asks first.
        screen.click(R.id.id_trash_restore_all_btn)
        screen.modal.findViewById<android.view.View>(R.id.id_confirm)!!.performClick()
        screen.idle(800)
        assertTrue(DocumentManager.getTrashItemList().isEmpty())
        assertEquals(listOf("History", "Oslo", "Paris") + SAMPLES + "Untitled note", screen.stored())
    }

    @Test
    fun deleteFromTheTrashAndEmptyingItRemoveTheDocumentsForGood() {
        screen.open()
        // The document's directory is kept so the test can check that the files are gone after a
        // delete for good.
        val rome = DocumentManager.findFileItem(screen.addPdf("Rome"), true)!!.getDocumentDirPath()
        screen.addPdf("Paris")
        screen.addPdf("Oslo")
        trashOf("Rome", "Paris", "Oslo")

        screen.itemMenu("Rome", R.id.id_btn_delete, trash)
        // Cancelled, nothing goes.
        screen.modal.findViewById<android.view.View>(R.id.id_cancel)!!.performClick()
        screen.idle(800)
        // After the cancel, all three items are still in the trash.
        assertEquals(3, DocumentManager.getTrashItemList().size)
        screen.itemMenu("Rome", R.id.id_btn_delete, trash)
        screen.modal.findViewById<android.view.View>(R.id.id_confirm)!!.performClick()
        screen.idle(800)
        // Confirming removes the document's files from disk, not just the trash entry.
        assertFalse(File(rome).exists())
        assertEquals(setOf("Paris", "Oslo"), screen.shownNames(trash).toSet())

        screen.click(R.id.id_trash2_all_btn)
        screen.modal.findViewById<android.view.View>(R.id.id_confirm)!!.performClick()
        // Emptying is checked with waitFor rather than a fixed idle.
        assertTrue(screen.waitFor { DocumentManager.getTrashItemList().isEmpty() })
        assertEquals(SAMPLES + "Untitled note", screen.stored())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked item's check is read as drawn
    fun trashControlsHaveTheirWordsInGridListAndSelectionAndAPickedItemShowsItsCheck() {
        val main = screen.open()
        screen.addPdf("Rome")
        screen.addPdf("Paris")
        trashOf("Rome", "Paris")
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(main.window.decorView))
        // The grid/list button is as wide as its word.
        val gridList = screen.view(R.id.id_btn_gridlist_toggle) as android.widget.ImageView
        assertTrue(gridList.width >= gridList.drawable.intrinsicWidth)
        screen.click(R.id.id_btn_gridlist_toggle)
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(main.window.decorView))

        screen.click(R.id.id_doc_editing_btn)
        screen.row("Rome", trash).performClick()
        screen.idle()
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(main.window.decorView))
        // Compares a pixel of each row's check button, so the picked Rome must be drawn
        // differently from Paris.
        val check = { name: String -> screen.pixel(screen.row(name, trash).findViewById(R.id.id_check_button)!!) }
        assertNotEquals(check("Paris"), check("Rome"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked order is read as drawn
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun trashSortsByTheTappedWordAndSelectAllBesideMenuTappedByFingerSelectsAll() {
        val main = screen.open()
        screen.addPdf("Rome")
        screen.addPdf("Paris")
        screen.addPdf("Oslo")
        trashOf("Rome", "Paris", "Oslo")

        screen.touch(screen.view(R.id.id_btn_sort))
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(screen.balloon))
        screen.touch(screen.button(screen.balloon, "Name Z → A"))
        // Z → A puts Rome, Paris, Oslo in that order.
        assertEquals(listOf("Rome", "Paris", "Oslo"), screen.shownNames(trash))
        // shownNames lays the list out over the whole screen; laid back in place, the buttons take the next taps.
        screen.view(trash).requestLayout()
        screen.idle()
        screen.touch(screen.view(R.id.id_btn_sort))
        val colour = { word: String -> screen.pixel(screen.button(screen.balloon, word), 8) }
        assertNotEquals(colour("Name A → Z"), colour("Name Z → A"))
        // Back closes the sort balloon before selection mode is entered.
        main.onBackPressed()
        screen.idle()

        screen.touch(screen.view(R.id.id_doc_editing_btn))
        val selectAll = screen.view(R.id.id_allselect_helper_btn)
        assertFalse(screen.overlap(screen.view(R.id.id_sidemenu_toggle_btn), selectAll))
        screen.touch(selectAll)
        // Select all must pick all three trashed items.
        assertEquals(3, (main.currentFragment as app.trash.TrashFragment).adapter!!.selectedCount())
    }

    @Test
    fun documentsMissingFromTheListAreRecoveredFromTheLabPage() {
        val main = screen.open()
        val lost = screen.addPdf("Lost", 2)
        // The document's files stay, but the library list lost its entry.
        app.pdf.session.CacheRegistry.documentList.removeAll { it.getKey() == lost }
        DocumentManager.saveDocumentList(false)
        main.refreshDocuments(false)

        screen.click(R.id.id_sidemenu_setting_btn, 1000)
        screen.slideUp.findViewById<android.view.View>(R.id.id_lab_btn)!!.performClick()
        screen.idle()
        screen.slideUp.findViewById<android.view.View>(R.id.id_do_check_documentlist)!!.performClick()
        screen.idle()
        screen.modal.findViewById<android.view.View>(R.id.id_confirm)!!.performClick()
        screen.idle(800)

        // Recovery places the document in a folder named Recovered Documents.
        val recovered = screen.key("Recovered Documents")
        assertEquals(listOf("Lost"), screen.stored(recovered))
        // The recovered document keeps both of its pages.
        assertEquals(2, screen.pageCount(screen.key("Lost", recovered)))
        assertEquals("1 documents recovered.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }
}
