package com.belvirix.flexcilnote

import android.graphics.PointF
import android.view.DragEvent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import app.document.core.DocumentManager
import app.documents.DocumentsFragment
import app.documents.ThumbnailFrameLayout
import app.pdf.session.EditorTestScreen
import app.processing.listener.RecentFavoriteFragment
import app.trash.TrashFragment
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.MoveFileItemLayout
import com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.DragEventBuilder
import org.robolectric.shadows.ShadowToast

/** The sample PDFs the first start adds to the library, by name. */
val SAMPLES = listOf("Sample Art Travel", "Sample Journal", "Sample Receipe", "Sample Space", "Sample Thesis")

/**
 * The library on the main screen (also as the first start fills it), each run
 * from its button: the side menu, the add button's menu, a tile's more-menu and the selection
 * toolbar.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class LibraryScreenTest {
    @get:Rule
    val screen = MainScreen()

    @Test
    fun documentsButtonListsFoldersFirstAndATappedFolderOpens() {
        val main = screen.open()
        val maths = screen.addFolder("Maths")
        screen.addPdf("Algebra", folderKey = maths)
        DocumentManager.createFileItem(maths, 0, "Year 1", null, true)
        screen.addPdf("Notes")
        assertTrue(main.currentFragment is DocumentsFragment)
        // The first start leaves the untitled note and the samples in the library.
        assertEquals(listOf("Maths", "Notes") + SAMPLES + "Untitled note", screen.shownNames())
        // Side menu, header, tiles and the add button each show a word.
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(main.window.decorView))

        screen.row("Maths").performClick()
        screen.idle()
        assertEquals(listOf("Year 1", "Algebra"), screen.shownNames())

        // The grid/list button switches the tiles to rows.
        screen.click(R.id.id_btn_gridlist_toggle)
        assertNotNull(screen.row("Algebra").findViewById<TextView>(R.id.gridlist_listtitle))

        // Inside a folder the title is its name and the parent-folder button, by finger, goes up a level.
        screen.row("Year 1").performClick()
        screen.idle()
        val up = screen.view(R.id.id_back_parentfolder_btn)
        assertEquals("Year 1" to true, title() to up.isShown)
        screen.touch(up)
        assertEquals("Maths" to true, title() to up.isShown)
        screen.touch(up)
        assertEquals("Documents" to false, title() to up.isShown)
        assertEquals(listOf("Maths", "Notes"), screen.shownNames().take(2))
    }

    private fun title() = (screen.view(R.id.navigation_title) as TextView).text.toString()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked tile's check is read as drawn
    fun moreMenusAndSelectionToolbarNameTheirButtonsAndAPickedTileShowsItsCheck() {
        val main = screen.open()
        screen.addFolder("Maths")
        screen.addPdf("Rome")
        for (name in listOf("Rome", "Maths")) {
            screen.row(name).findViewById<View>(R.id.id_gridlist_bottom)!!.performClick()
            screen.idle(500)
            assertTrue(screen.balloon.findViewById<View>(R.id.id_btn_share)!!.isShown)
            assertEquals(name, emptyList<View>(), SettingsTestScreen.blankControls(screen.balloon))
            main.onBackPressed()
            screen.idle()
        }

        screen.click(R.id.id_doc_editing_btn)
        screen.row("Rome").performClick()
        screen.idle()
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(main.window.decorView))
        // The picked tile's check shows another colour than an unpicked one's.
        val check = { name: String -> screen.pixel(screen.row(name).findViewById(R.id.id_check_button)!!) }
        assertNotEquals(check("Maths"), check("Rome"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the sample's page is read as drawn
    fun theFirstStartListsTheUntitledNoteAndTheSamplesAndATappedSampleOpensOnItsPage() {
        val main = screen.open()
        // The first start makes the untitled note and the sample PDFs, with no toast.
        assertEquals(SAMPLES + "Untitled note", screen.shownNames())
        assertEquals(0, ShadowToast.shownToastCount())
        // shownNames lays the list out anew; laid back in place, the tiles take the taps.
        screen.view(R.id.recyclerview_filelist).requestLayout()
        screen.idle()
        screen.started()

        // The tile's More tapped by mistake opens its balloon only; Back closes it.
        screen.touch(screen.tile("Sample Journal").findViewById(R.id.id_gridlist_bottom))
        assertTrue(screen.balloon.isShown)
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        screen.idle()
        assertFalse(screen.balloon.isShown)
        screen.touch(screen.tile("Sample Journal"))
        val open = screen.started().single { it.component?.className == WritingViewActivity::class.java.name }
        assertEquals(screen.key("Sample Journal"), open.getStringExtra("openfilekey"))
        val editor = EditorTestScreen.open(main, open.getStringExtra("openfilekey")!!)
        // Past the first-run tips, its page shows the sample's name across its middle.
        EditorTestScreen.closeFirstRunTips(editor)
        val view = editor.pdfView!!
        EditorTestScreen.waitFor {
            val page = view.getPageRect(0)
            val shown = android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888).also { view.draw(android.graphics.Canvas(it)) }
            ((page.top + page.height() * 0.45f).toInt()..(page.top + page.height() * 0.52f).toInt()).any { y ->
                (page.left.toInt() until page.right.toInt()).any { android.graphics.Color.red(shown.getPixel(it, y)) < 128 }
            }
        }

        // A second start, signed in again, reads the stored lists and adds nothing.
        app.education2.EduTestAccounts.logIn(main, "library@school.example")
        screen.open()
        assertEquals(SAMPLES + "Untitled note", screen.shownNames())
    }

    @Test
    fun newFolderTakesTheTypedNameAndColourAndAnEmptyNameGetsTheUntitledOne() {
        screen.open()
        screen.click(R.id.fab)
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(screen.view(R.id.id_fab_menu)))
        screen.click(R.id.id_fab_newfolder, 1000)
        screen.slideUp.findViewById<android.view.View>(R.id.id_color_3)!!.performClick()
        screen.fillIn(screen.slideUp, R.id.id_name_edittext, "Biology", R.id.id_done)
        assertEquals("Green", DocumentManager.findFileItem(screen.key("Biology"), true)!!.getColor())
        assertEquals("Biology", screen.shownNames().first())

        // Confirmed with the name left empty.
        screen.click(R.id.fab)
        screen.click(R.id.id_fab_newfolder, 1000)
        screen.fillIn(screen.slideUp, R.id.id_name_edittext, "", R.id.id_done)
        assertTrue(screen.stored().contains("Untitled Folder"))
    }

    @Test
    fun renameFromTheMoreMenuRenamesDocumentsAndFolders() {
        screen.open()
        screen.addFolder("Maths")
        screen.addPdf("Rome")

        screen.itemMenu("Rome", R.id.id_btn_rename)
        screen.fillIn(screen.slideUp, R.id.id_name_edittext, "Athens", R.id.id_done)
        screen.itemMenu("Maths", R.id.id_btn_rename)
        // The folder editor starts from the folder's name.
        assertEquals("Maths", screen.slideUp.findViewById<TextView>(R.id.id_name_edittext)!!.text.toString())
        screen.fillIn(screen.slideUp, R.id.id_name_edittext, "Physics", R.id.id_done)

        assertEquals(listOf("Physics", "Athens") + SAMPLES + "Untitled note", screen.stored())
        assertEquals(listOf("Physics", "Athens") + SAMPLES + "Untitled note", screen.shownNames())
    }

    @Test
    fun moveFromTheMoreMenuPutsTheDocumentIntoTheChosenFolder() {
        screen.open()
        val box = screen.addFolder("Box")
        screen.addPdf("Rome")

        screen.itemMenu("Rome", R.id.id_btn_move)
        val target = screen.children(R.id.id_itemlist_recyclerview)
            .first { it.findViewById<TextView>(R.id.id_fileitem_title_textview)?.text?.toString() == "Box" }
        target.performClick()
        val moveButton = screen.slideUp.findViewById<android.view.View>(R.id.id_move_item_movebtn)!!
        assertTrue(moveButton.isEnabled)
        moveButton.performClick()
        screen.idle(800)

        assertEquals(listOf("Rome"), screen.stored(box))
        assertEquals(listOf("Box") + SAMPLES + "Untitled note", screen.shownNames())
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun selectionModeMovePanelNamesItsButtonsAndMovesByFinger() {
        screen.open()
        val box = screen.addFolder("Box")
        screen.addPdf("Rome")
        screen.touch(screen.view(R.id.id_doc_editing_btn))
        screen.touch(screen.tile("Rome"))
        // Each Move opens a panel of its own.
        val openPanel = {
            screen.touch(screen.view(R.id.id_doc_move))
            SettingsTestScreen.shownView(screen.slideUp, MoveFileItemLayout::class.java)!!
        }
        var panel = openPanel()
        // Cancel, Move and the new-folder button each show a word.
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(panel))
        assertTrue(panel.findViewById<View>(R.id.id_add_folder)!!.isShown)
        screen.touch(screen.button(panel, "Cancel"))
        assertFalse(panel.isShown)
        assertEquals(listOf("Box", "Rome") + SAMPLES + "Untitled note", screen.stored())

        // Move tapped before a folder is picked: the note stays where it is.
        panel = openPanel()
        screen.touch(screen.button(panel, "Move"))
        assertEquals(listOf("Box", "Rome") + SAMPLES + "Untitled note", screen.stored())

        screen.touch(screen.tile("Rome"))
        panel = openPanel()
        val list = panel.findViewById<android.view.ViewGroup>(R.id.id_itemlist_recyclerview)!!
        screen.touch((0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.id_fileitem_title_textview)?.text?.toString() == "Box" })
        screen.touch(screen.button(panel, "Move"))
        assertFalse(panel.isShown)
        assertEquals(listOf("Rome"), screen.stored(box))
    }

    @Test
    fun documentsHeldAndDroppedOntoAFolderMoveIntoIt() {
        screen.open()
        val box = screen.addFolder("Box")
        screen.addPdf("Alpha")
        screen.addPdf("Beta")

        screen.click(R.id.id_doc_editing_btn)
        screen.row("Alpha").performClick()
        // Held, Beta joins the selection and the selected documents are dragged.
        assertTrue(screen.row("Beta").performLongClick())
        screen.idle()
        // Dropped back onto one of the dragged documents, nothing moves.
        drop("Alpha")
        assertEquals(listOf("Box", "Alpha", "Beta") + SAMPLES + "Untitled note", screen.stored())
        // Held again and dropped onto the folder, both go in.
        screen.row("Beta").performLongClick()
        screen.idle()
        drop("Box")
        assertEquals(listOf("Alpha", "Beta"), screen.stored(box))
        screen.click(R.id.id_doaction_btn)
        screen.row("Box").performClick()
        screen.idle()
        assertEquals(listOf("Alpha", "Beta"), screen.shownNames())
    }

    /** A drag over the grid that ends on [name]'s tile, as the window hands it to the grid. */
    private fun drop(name: String) {
        val tile = screen.row(name)
        val grid = screen.view(R.id.recyclerview_filelist)
        for (action in listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED)) {
            grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(tile.left + tile.width / 2f).setY(tile.top + tile.height / 2f).build())
        }
        screen.idle(800)
    }

    @Test
    fun duplicateFromTheMoreMenuCopiesTheDocumentBesideIt() {
        screen.open()
        screen.addPdf("Rome", 3)

        screen.itemMenu("Rome", R.id.id_btn_duplicate)
        assertTrue(screen.waitFor { screen.stored().contains("Rome (1)") })
        assertEquals(3, screen.pageCount(screen.key("Rome (1)")))
        assertEquals(3, screen.pageCount(screen.key("Rome")))
    }

    @Test
    fun aDocumentWhoseInfoASaveLeftEmptyOpensFromItsBackupAtTheNextStart() {
        val main = screen.open()
        val key = screen.addPdf("Rome", 3)
        // A save cut off after emptying the info file leaves its backup copy beside it.
        val info = java.io.File(DocumentManager.findFileItem(key, true)!!.getInfoPath())
        assertTrue(java.io.File("${info.path}_back").length() > 0)
        info.writeText("")

        // The next start reads the library from storage; the tapped tile opens on its 3 pages.
        app.pdf.session.CacheRegistry.documentList = mutableListOf()
        DocumentManager.documentItems.clear()
        app.education2.EduTestAccounts.logIn(main, "library@school.example")
        val next = screen.open()
        screen.view(R.id.recyclerview_filelist).requestLayout()
        screen.idle()
        screen.started()
        screen.touch(screen.tile("Rome"))
        val open = screen.started().single { it.component?.className == WritingViewActivity::class.java.name }
        val editor = EditorTestScreen.open(next, open.getStringExtra("openfilekey")!!)
        EditorTestScreen.waitFor { editor.pdfView!!.isDisplayReady() }
        assertEquals(3, editor.pdfView!!.getPageCount())
    }

    @Test
    fun selectedDocumentsAreMergedIntoANewDocumentAndSelectAllToggles() {
        val main = screen.open()
        screen.addPdf("Alpha", 2)
        screen.addPdf("Beta", 3)

        screen.click(R.id.id_doc_editing_btn)
        assertTrue(main.isEditMode())
        screen.row("Alpha").performClick()
        screen.row("Beta").performClick()
        screen.click(R.id.id_doc_merge)
        // A copy of the first document takes the pages of the others, in order.
        assertTrue(screen.waitFor { screen.stored().contains("Alpha (1)") && screen.pageCount(screen.key("Alpha (1)")) == 5 })
        screen.idle()
        assertFalse(main.isEditMode())
        assertEquals(2, screen.pageCount(screen.key("Alpha")))

        screen.click(R.id.id_doc_editing_btn)
        screen.click(R.id.id_allselect_helper_btn)
        val adapter = (main.currentFragment as DocumentsFragment).adapter!!
        assertEquals(adapter.itemCount, adapter.getSelectedItems().size)
        screen.click(R.id.id_allselect_helper_btn)
        assertTrue(adapter.getSelectedItems().isEmpty())
        screen.click(R.id.id_doaction_btn)
        assertFalse(main.isEditMode())
    }

    @Test
    fun theAddButtonHidesWhileItemsAreSelected() {
        screen.open()
        screen.click(R.id.id_doc_editing_btn)
        assertEquals(View.GONE, screen.view(R.id.fab).visibility)
        screen.click(R.id.id_doaction_btn)
        assertEquals(View.VISIBLE, screen.view(R.id.fab).visibility)
    }

    @Test
    fun onlyTheSelectedTileIsFramed() {
        screen.open()
        screen.addPdf("Alpha")
        screen.addPdf("Beta")
        fun framed() = screen.shownNames().filter {
            (screen.row(it).findViewById<View>(R.id.id_gridlist_item_container) as ThumbnailFrameLayout).drawSelectedFrame
        }
        assertEquals(emptyList<String>(), framed())

        screen.click(R.id.id_doc_editing_btn)
        screen.row("Alpha").performClick()
        screen.idle()
        assertEquals(listOf("Alpha"), framed())
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land") // a tablet's title bar keeps Menu in selection mode
    fun inSelectionModeSelectAllBesideMenuTappedByFingerSelectsAll() {
        val main = screen.open()
        screen.addPdf("Alpha")
        screen.addPdf("Beta")

        screen.touch(screen.view(R.id.id_doc_editing_btn))
        val selectAll = screen.view(R.id.id_allselect_helper_btn) as TextView
        assertFalse(screen.overlap(screen.view(R.id.id_sidemenu_toggle_btn), selectAll))
        screen.touch(selectAll)
        val adapter = (main.currentFragment as DocumentsFragment).adapter!!
        assertEquals(adapter.itemCount, adapter.getSelectedItems().size)
        assertEquals("Deselect all", selectAll.text.toString())
        assertFalse(screen.overlap(screen.view(R.id.id_sidemenu_toggle_btn), selectAll))
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(main.window.decorView))
        screen.touch(screen.view(R.id.id_doaction_btn))
        assertFalse(main.isEditMode())
    }

    @Test
    fun deletedItemsGoToTheTrashListedThere() {
        val main = screen.open()
        screen.addPdf("Rome")
        screen.addPdf("Paris")
        screen.addPdf("Oslo")

        screen.itemMenu("Rome", R.id.id_btn_delete)
        // Several at once from the selection toolbar.
        screen.click(R.id.id_doc_editing_btn)
        screen.row("Paris").performClick()
        screen.row("Oslo").performClick()
        screen.click(R.id.id_doc_trash)
        assertEquals(SAMPLES + "Untitled note", screen.stored())

        screen.click(R.id.id_fragment_trash_btn, 1000)
        assertTrue(main.currentFragment is TrashFragment)
        assertEquals(setOf("Rome", "Paris", "Oslo"), screen.shownNames(R.id.recyclerview_trashfilelist).toSet())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the open tab is read as drawn
    @Config(qualifiers = "w1280dp-h800dp-land") // beside the side menu a phone leaves the tabs no width
    fun starredDocumentsAndNewNotesShowInTheSideMenuAndTheirFullList() {
        val main = screen.open()
        screen.addPdf("Alpha")
        screen.row("Alpha").findViewById<android.view.View>(R.id.id_gridlist_listfarvorite)!!.performClick()
        screen.idle()
        val favourites = screen.view(R.id.id_favorites_list_layout) as android.view.ViewGroup
        assertEquals("Alpha", favourites.getChildAt(0).findViewById<TextView>(R.id.id_title)!!.text.toString())

        // The favourites tab's "show all" opens the full list.
        screen.click(R.id.id_sidemenu_fav_btn)
        screen.click(R.id.id_shortcut_showall_btn, 1000)
        assertTrue(main.currentFragment is RecentFavoriteFragment)
        assertEquals(listOf("Alpha"), screen.shownNames(R.id.recyclerview_recentFavoritefilelist))

        // The recents tab lists the note the first start made (documents join it as the editor opens them).
        screen.click(R.id.id_recent_tabbtn, 1000)
        assertEquals(listOf("Untitled note"), screen.shownNames(R.id.recyclerview_recentFavoritefilelist))
        // Each control has its word, and the open tab another colour than the other.
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(main.window.decorView))
        assertNotEquals(screen.pixel(screen.view(R.id.id_recent_tabbtn), 4), screen.pixel(screen.view(R.id.id_favorite_tabbtn), 4))

        // Unstarred, it leaves the favourites.
        screen.click(R.id.id_fragment_document_btn)
        screen.row("Alpha").findViewById<android.view.View>(R.id.id_gridlist_listfarvorite)!!.performClick()
        screen.idle()
        assertTrue(DocumentManager.getFavorites().isEmpty())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked order is read as drawn
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun sortButtonsSortByTheirWordsAndTypeFilterChangesTheListing() {
        val main = screen.open()
        screen.addFolder("Box")
        screen.addPdf("Alpha")
        screen.addPdf("Beta", 3)

        // Each word of the sort balloon, tapped by finger, orders the documents so (folders first), as stored.
        val orders = listOf(
            "Name Z → A" to listOf("Beta", "Alpha"), "Name A → Z" to listOf("Alpha", "Beta"),
            "Modified, newest first" to listOf("Beta", "Alpha"), "Modified, oldest first" to listOf("Alpha", "Beta"),
            "Created, newest first" to listOf("Beta", "Alpha"), "Created, oldest first" to listOf("Alpha", "Beta"),
            "Size, largest first" to listOf("Beta", "Alpha"), "Size, smallest first" to listOf("Alpha", "Beta"))
        for ((word, order) in orders) {
            screen.touch(screen.view(R.id.id_btn_sort))
            screen.touch(screen.button(screen.balloon, word))
            assertEquals(word, order, screen.shownNames().filter { it in order })
            assertEquals(word, screen.stored(), screen.shownNames())
            // shownNames lays the list out over the whole screen; laid back in place, the sort button takes the next tap.
            screen.view(R.id.recyclerview_filelist).requestLayout()
            screen.idle()
        }
        screen.touch(screen.view(R.id.id_btn_sort))
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(screen.balloon))
        // The picked order shows another colour than the others.
        val colour = { word: String -> screen.pixel(screen.button(screen.balloon, word), 8) }
        assertNotEquals(colour("Size, largest first"), colour("Size, smallest first"))
        main.onBackPressed()
        screen.idle()
        screen.click(R.id.id_btn_sort)
        screen.balloon.findViewById<android.view.View>(R.id.id_sort_name_d)!!.performClick()
        screen.idle()
        assertEquals(listOf("Box", "Untitled note") + SAMPLES.reversed() + listOf("Beta", "Alpha"), screen.shownNames())

        screen.click(R.id.id_filem_default_filter)
        filterEntry("Notes").performClick()
        screen.idle()
        assertEquals("Notes", (screen.view(R.id.id_filem_default_filter) as TextView).text.toString())
        assertEquals(listOf("Box", "Untitled note"), screen.shownNames())
    }

    @Test
    fun nameOrderSortsDateStampedNamesByTheirNumbers() {
        screen.open()
        // Names with a date-time stamp, as a scanner gives them: digit runs past the Int range.
        listOf("Scan 20240105093000", "Scan 9", "Scan 20231216093000").forEach { screen.addPdf(it) }
        assertEquals(listOf("Scan 9", "Scan 20231216093000", "Scan 20240105093000"), screen.shownNames().filter { it.startsWith("Scan") })
    }

    private fun filterEntry(label: String): android.view.View {
        val list = screen.balloon.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.id_item_recycler)!!
        return (0 until list.childCount).map { list.getChildAt(it) }.first { (it as? TextView)?.text == label }
    }
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the tile's picture is decoded as drawn
    fun aNoteEditedInTheEditorTakesTheEditsDateAndComesFirstByModifiedNewestFirstAndItsTilePictureShowsTheEdit() {
        val main = screen.open()
        // Dates set apart: the older note last changed two days ago, the newer one yesterday.
        val now = geometry.TimeFormats.currentTimeSeconds
        val older = screen.addPdf("Older", 2)
        DocumentManager.findFileItem(older, true)!!.setDates(now - 3 * DAY, now - 2 * DAY)
        DocumentManager.findFileItem(screen.addPdf("Newer"), true)!!.setDates(now - 3 * DAY, now - DAY)
        screen.touch(screen.view(R.id.id_btn_sort))
        screen.touch(screen.button(screen.balloon, "Modified, newest first"))
        val yesterday = date("Newer")

        // Opened by mistake and left by Back untouched, the newer note keeps its date.
        edit(main, "Newer") {}
        assertEquals(yesterday, date("Newer"))
        assertEquals(listOf("Newer", "Older"), screen.shownNames().filter { it != "Untitled note" && it !in SAMPLES })

        // A stylus stroke on the older note's first page; Back comes, as a user's does, once the
        // note's picture is stored. The imported page is blank.
        val picture = java.io.File(DocumentManager.findFileItem(older, true)!!.getThumbnailPath())
        val stored = picture.lastModified()
        assertEquals(0, inked(picture))
        edit(main, "Older") { editor ->
            val page = editor.pdfView!!.getPageRect(0)
            EditorTestScreen.stroke(editor, EditorTestScreen.polyline(PointF(page.left + 40f, page.top + 80f), PointF(page.left + 160f, page.top + 140f)))
            assertEquals(1, EditorTestScreen.pageObjects(editor).size)
            screen.waitFor { picture.lastModified() != stored }
        }
        val today = geometry.TimeFormats.formatDate(now)
        assertEquals(listOf("Older", "Newer"), screen.shownNames().filter { it != "Untitled note" && it !in SAMPLES })
        assertEquals(today, date("Older"))
        // The picture the tile draws shows the stroke.
        assertTrue(screen.waitFor { inked(picture) > 0 })
        // The date is in the stored library list too.
        DocumentManager.loadDocumentList(false)
        assertEquals(today, geometry.TimeFormats.formatDate(DocumentManager.findFileItem(older, true)!!.getModifiedTime()))
    }

    private val DAY = 24 * 3600.0

    /** How many of [picture]'s pixels are dark. */
    private fun inked(picture: java.io.File): Int {
        val drawn = android.graphics.BitmapFactory.decodeFile(picture.path)
        return (0 until drawn.width * drawn.height).count { android.graphics.Color.red(drawn.getPixel(it % drawn.width, it / drawn.width)) < 200 }
    }

    /** The date [name]'s tile shows. */
    private fun date(name: String): String = screen.tile(name).findViewById<TextView>(R.id.id_gridlist_griddate)!!.text.toString()

    /**
     * Taps [name]'s tile, runs [work] in the editor it starts, leaves the editor by its Back and
     * brings the main screen back, in the order Android runs the two screens.
     */
    private fun edit(main: MainActivity, name: String, work: (WritingViewActivity) -> Unit) {
        screen.view(R.id.recyclerview_filelist).requestLayout()
        screen.idle()
        screen.touch(screen.tile(name))
        val open = screen.started().single { it.component?.className == WritingViewActivity::class.java.name }
        val lifecycle = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
        lifecycle.callActivityOnPause(main)
        lifecycle.callActivityOnStop(main)
        val editor = EditorTestScreen.open(main, open.getStringExtra("openfilekey")!!)
        EditorTestScreen.tapModeButton(editor)
        work(editor)
        // A first-run tip still showing takes a Back of its own.
        for (i in 0 until 3) if (!editor.isFinishing) {
            editor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            editor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            screen.idle()
        }
        assertTrue(editor.isFinishing)
        lifecycle.callActivityOnPause(editor)
        lifecycle.callActivityOnRestart(main)
        lifecycle.callActivityOnStart(main)
        lifecycle.callActivityOnResume(main)
        lifecycle.callActivityOnStop(editor)
        lifecycle.callActivityOnDestroy(editor)
        screen.idle(1000)
    }
}
