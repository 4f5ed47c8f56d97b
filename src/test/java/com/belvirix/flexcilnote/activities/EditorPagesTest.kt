package com.belvirix.flexcilnote.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.u_2
import androidx.recyclerview.widget.RecyclerView
import app.document.core.DocumentManager
import app.drawing.model.DocumentKind
import app.braronor.callbacks.RecentThumbnailStore
import app.pagestore.PagesClipboard
import app.pdf.settings.AppSettings
import app.pdf.session.CacheRegistry
import app.pdf.session.EditorTestDocuments
import app.pdf.session.EditorTestScreen
import app.pdf.session.EditorTestScreen.fingerTap
import app.pdf.session.EditorTestScreen.idle
import app.pdf.session.EditorTestScreen.tap
import app.pdf.session.EditorTestScreen.waitFor
import app.settings.ConfigManager
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain
import com.belvirix.flexcilnote.ui.DefaultProcessingProgressLayout
import com.belvirix.flexcilnote.ui.publicdata.CoverDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.ballonpopup.braronor.NavPagesAddPageMenuBallonPopupLayout
import com.belvirix.flexcilnote.ui.slideup.FolderEditLayout
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import com.belvirix.flexcilnote.ui.slideup.MoveFileItemLayout
import com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen
import com.belvirix.flexcilnote.ui.landing.WritingViewLandingUILayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import writing.pen.PenManager
import org.robolectric.shadows.ShadowToast

/**
 * The page manager, opened with the editor's navigator button: the page grid, adding,
 * deleting, moving, duplicating, copying and pasting pages, sharing the selected
 * ones, and the files list beside it; on a landscape tablet, ctrl+down through the
 * rows of two pages that vertical scroll lays out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A tablet screen: the grid shows every page of the test documents at once.
@Config(qualifiers = "w1024dp-h1366dp")
class EditorPagesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val wasFree = u_2.g
    private val exportedOriginal = AppSettings.extraSettings.isExportOptionEnabled()

    @Before
    fun emptyLibrary() {
        // The library's lists are process-wide: the files list and the move picker show this test's documents only.
        CacheRegistry.documentList = mutableListOf()
        DocumentManager.documentItems.clear()
    }

    @After
    fun restoreFlag() {
        app.pdf.session.EditorTestScreen.closeWindows()
        u_2.g = wasFree
        AppSettings.extraSettings.setExportOptionEnabled(exportedOriginal)
    }

    private fun View.find(id: Int): View = findViewById<View>(id)!!

    /** Opens a [pages]-page note and its page manager; returns the editor and the navigator. */
    private fun openPageManager(pages: Int, words: List<String> = emptyList()): Pair<WritingViewActivity, PDFFilesNavigationContainerMain> {
        val activity = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, pages, DocumentKind.type_note, words = words))
        activity.window.decorView.find(R.id.id_toolbar_btn_pdfnavigation).performClick()
        idle()
        val nav = EditorTestScreen.findAll(activity.window.decorView, PDFFilesNavigationContainerMain::class.java).single()
        assertEquals(View.VISIBLE, nav.visibility)
        return activity to nav
    }

    /** Opens the document [fileKey] in the editor, closes the first-run tips and opens the page manager by finger. */
    private fun openPageManagerByFinger(fileKey: String): Pair<WritingViewActivity, PDFFilesNavigationContainerMain> {
        val activity = EditorTestScreen.open(context, fileKey)
        closeTips(activity)
        fingerTap(activity, activity.window.decorView.find(R.id.id_toolbar_btn_pdfnavigation))
        return activity to EditorTestScreen.findAll(activity.window.decorView, PDFFilesNavigationContainerMain::class.java).single()
    }

    private fun grid(nav: View) = nav.find(R.id.id_page_recyclerview) as RecyclerView

    /** The page numbers the grid shows, in order (the trailing add cell has none). */
    private fun shownPageNumbers(nav: View): List<String> {
        val grid = grid(nav)
        return (0 until grid.childCount).map { grid.getChildAt(it).find(R.id.id_nav_pagenum) as TextView }
            .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
    }

    private fun cell(nav: View, position: Int): View =
        grid(nav).findViewHolderForAdapterPosition(position)!!.itemView

    /** Edit mode, then taps on the cells at [positions] select those pages. */
    private fun selectPages(nav: View, vararg positions: Int) {
        nav.find(R.id.id_page_editing_btn).performClick()
        idle()
        positions.forEach { tap(grid(nav), cell(nav, it)) }
    }

    private fun pageKeys(activity: WritingViewActivity): List<String> =
        DocumentManager.getDocumentByKey(activity.pdfView!!.getCurDocumentKey()!!)!!.pages!!.map { it.key }

    @Test
    fun pageManagerShowsThePagesFiltersTheWrittenOnesAndOpensTheTappedOne() {
        val activity = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, 3))
        activity.writingFragment!!.moveToNextPage(false)
        waitFor { activity.pdfView!!.currentPage == 1 }
        EditorTestScreen.drawStroke(activity, 1)
        activity.window.decorView.find(R.id.id_toolbar_btn_pdfnavigation).performClick()
        idle()
        val nav = EditorTestScreen.findAll(activity.window.decorView, PDFFilesNavigationContainerMain::class.java).single()
        assertEquals(View.VISIBLE, nav.visibility)
        assertEquals(listOf("1", "2", "3"), shownPageNumbers(nav))
        // The files list and the page toolbar name each of their buttons.
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(nav))

        // Only the written page, under its own number; then all again.
        nav.find(R.id.id_pagefilter_annotated).performClick()
        idle()
        assertEquals(listOf("2"), shownPageNumbers(nav))
        nav.find(R.id.id_pagefilter_all).performClick()
        idle()
        assertEquals(listOf("1", "2", "3"), shownPageNumbers(nav))

        tap(grid(nav), cell(nav, 2))
        waitFor { activity.pdfView!!.currentPage == 2 }
        assertEquals(View.GONE, nav.visibility)
    }

    @Test
    fun gridThumbnailsShowEachPagesContentAlsoOfAPageJustAdded() {
        TemplateDataController.load(context)
        val (activity, nav) = openPageManager(2)
        fun thumbnail(position: Int) = EditorTestScreen.shownBitmap { cell(nav, position).find(R.id.id_pdfpage_thumbnail) }
        // Page 1's black bar covers its top 5 %, page 2's its top 10 %.
        val rows = listOf(0.02f, 0.08f, 0.5f)
        assertEquals(listOf(true, false, false), rows.map { EditorTestScreen.darkRow(thumbnail(0), it) })
        assertEquals(listOf(true, true, false), rows.map { EditorTestScreen.darkRow(thumbnail(1), it) })

        // A template page put in before page 2 from the menu's strip shows its lines.
        RecentThumbnailStore().addThumbnail(TemplateDataController.DEFAULT_TEMPLATE_FILE_NAME)
        cell(nav, 1).find(R.id.id_addpage_btn).performClick()
        idle()
        (activity.window.decorView.find(R.id.rv_pages_recent_templates) as RecyclerView).getChildAt(0).find(R.id.template_image).performClick()
        waitFor { pageKeys(activity).size == 3 && shownPageNumbers(nav).size == 3 }
        val added = thumbnail(1)
        assertTrue((0 until added.height).any { y -> (0 until added.width).any { x -> (added.getPixel(x, y) and 0xffffff) != 0xffffff } })
        assertEquals(listOf(true, true, false), rows.map { EditorTestScreen.darkRow(thumbnail(2), it) })
    }

    @Test
    fun editorOpensWithoutAMissingFileAndTheAddPageMenuOffersTemplatesThatOpen() {
        ShadowToast.reset()
        // The main screen loads the template catalogue at its start.
        TemplateDataController.load(context)
        val (activity, nav) = openPageManager(1)
        assertEquals(0, ShadowToast.shownToastCount())
        tap(grid(nav), cell(nav, 1))
        val menu = EditorTestScreen.findAll(activity.window.decorView, NavPagesAddPageMenuBallonPopupLayout::class.java).single()
        // The rows are plain layouts: the check sees their buttons, the more-templates row shows its word.
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(menu))
        assertEquals(context.getString(R.string.nav_addpage_more_templates), ((menu.find(R.id.id_more_template) as android.view.ViewGroup).getChildAt(0) as TextView).text.toString())
        val strip = menu.filenames
        assertEquals(5, strip.size)
        // Each offered template is a one-page PDF of the app's templates.
        for (name in strip) assertEquals(1, org.apache.pdfbox.Loader.loadPDF(context.assets.open("Template/$name").readBytes()).use { it.numberOfPages })
    }

    @Test
    fun addPageMenuOfTheLastCellAddsABlankPageAtTheEnd() {
        val (activity, nav) = openPageManager(2)
        val before = pageKeys(activity)
        // The trailing cell after the last page opens the add-page menu.
        tap(grid(nav), cell(nav, 2))
        activity.window.decorView.find(R.id.id_navpage_add_default_page).performClick()
        waitFor { shownPageNumbers(nav) == listOf("1", "2", "3") }
        assertEquals(before, pageKeys(activity).take(2))

        // Closing the manager shows the new page in the editor.
        nav.find(R.id.id_doaction_btn).performClick()
        waitFor { activity.pdfView!!.getPageCount() == 3 && nav.visibility == View.GONE }
    }

    @Test
    fun templateOfTheMenusStripAndAPhotoFromTheGalleryGoInWhereTheMenuWasOpened() {
        TemplateDataController.load(context)
        val (activity, nav) = openPageManager(2)
        // The template the user last picked, which the strip offers first.
        RecentThumbnailStore().addThumbnail(TemplateDataController.DEFAULT_TEMPLATE_FILE_NAME)
        val (first, second) = pageKeys(activity)
        val root = activity.window.decorView
        cell(nav, 1).find(R.id.id_addpage_btn).performClick()
        idle()
        val strip = root.find(R.id.rv_pages_recent_templates) as RecyclerView
        strip.getChildAt(0).find(R.id.template_image).performClick()
        waitFor { pageKeys(activity).size == 3 && shownPageNumbers(nav) == listOf("1", "2", "3") }
        assertEquals(listOf(first, second), pageKeys(activity).let { listOf(it[0], it[2]) })

        // A 60 x 40 image from the gallery, put in before page 1; a cancelled pick adds nothing.
        val picture = File(context.cacheDir, "board.png")
        picture.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(context).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
        fun pickPhoto(result: Int, data: Intent?) {
            cell(nav, 0).find(R.id.id_addpage_btn).performClick()
            idle()
            root.find(R.id.id_navpages_photolibrary).performClick()
            idle()
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            shadowOf(activity).receiveResult(pick.intent, result, data)
            idle()
        }
        pickPhoto(Activity.RESULT_CANCELED, null)
        assertEquals(3, pageKeys(activity).size)
        pickPhoto(Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        waitFor { pageKeys(activity).size == 4 && shownPageNumbers(nav).size == 4 }
        val photo = DocumentManager.getDocumentByKey(activity.pdfView!!.getCurDocumentKey()!!)!!.pages!![0]
        assertEquals(60f to 40f, photo.frame.getWidth() to photo.frame.getHeight())

        // Closed, the manager leaves both new pages in the editor.
        nav.find(R.id.id_doaction_btn).performClick()
        waitFor { activity.pdfView!!.getPageCount() == 4 }
    }

    @Test
    fun theSameTemplateAddedTwiceKeepsOneTemplateEntry() {
        TemplateDataController.load(context)
        val (activity, nav) = openPageManager(2)
        RecentThumbnailStore().addThumbnail(TemplateDataController.DEFAULT_TEMPLATE_FILE_NAME)
        val root = activity.window.decorView
        for (pages in listOf(3, 4)) {
            cell(nav, 1).find(R.id.id_addpage_btn).performClick()
            idle()
            (root.find(R.id.rv_pages_recent_templates) as RecyclerView).getChildAt(0).find(R.id.template_image).performClick()
            waitFor { pageKeys(activity).size == pages && shownPageNumbers(nav).size == pages }
        }
        // The second page is drawn from the file the first one brought in, listed once.
        val session = DocumentManager.getDocumentByKey(activity.pdfView!!.getCurDocumentKey()!!)!!
        val files = session.pages!!.slice(1..2).map { it.attachmentPage!!.file }
        assertEquals(files[0], files[1])
        assertEquals(listOf(files[0]), DocumentManager.loadTemplateInfo(session.document!!.templateInfoPath).entries.map { it.attachmentKey })
    }

    @Test
    fun filesListMakesANoteFromItsAddMenuThatOpensInTheEditor() {
        // The catalogues the library loads at its start.
        TemplateDataController.load(context)
        CoverDataController.load()
        val (activity, nav) = openPageManager(1)
        val root = activity.window.decorView
        nav.find(R.id.id_filenav_addbtn).performClick()
        idle()
        root.find(R.id.id_nav_addnote).performClick()
        idle()
        val noteEditor = EditorTestScreen.findAll(root, NoteEditLayout::class.java).single()
        (noteEditor.find(R.id.id_name_edittext) as EditText).setText("Week 4")
        EditorTestScreen.findAll(root, View::class.java).single { it.id == R.id.id_done && it.isShown }.performClick()
        waitFor { CacheRegistry.documentList.any { it.getName() == "Week 4" } }
        val note = CacheRegistry.documentList.single { it.getName() == "Week 4" }
        assertTrue(note.isNote())

        // Its row in the list, tapped, shows its page; that page opens in the editor.
        val files = nav.find(R.id.id_files_recyclerview) as RecyclerView
        lateinit var row: View
        waitFor { (0 until files.childCount).map { files.getChildAt(it) }.firstOrNull { (it.findViewById<TextView>(R.id.id_navfile_title))?.text == "Week 4" }?.also { row = it } != null }
        tap(files, row, 0.1f)
        assertEquals(listOf("1"), shownPageNumbers(nav))
        tap(grid(nav), cell(nav, 0))
        waitFor { activity.pdfView!!.getCurDocumentKey() == note.getDocumentKey() }
    }

    @Test
    fun trashDeletesTheSelectedPagesOnceConfirmed() {
        val (activity, nav) = openPageManager(3)
        val keys = pageKeys(activity)
        selectPages(nav, 1)
        assertEquals(View.VISIBLE, nav.find(R.id.id_toolset_selected).visibility)
        // The selected-page tools and the cells' add buttons name themselves, the trailing cell
        // shows its Add word, and the picked page's check is another colour than an unpicked one's.
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(nav))
        assertTrue((cell(nav, 3).find(R.id.id_add_lastpage_btn) as android.widget.ImageView).drawable != null)
        fun checkColour(position: Int) = cell(nav, position).find(R.id.id_check_button).let { check ->
            Bitmap.createBitmap(check.width, check.height, Bitmap.Config.ARGB_8888).also { check.draw(android.graphics.Canvas(it)) }
                .getPixel(check.width / 2, check.height / 2)
        }
        assertNotEquals(checkColour(0), checkColour(1))

        // Cancelled: nothing goes.
        nav.find(R.id.id_page_trash).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(keys, pageKeys(activity))

        nav.find(R.id.id_page_trash).performClick()
        idle()
        EditorTestScreen.answerDialog()
        assertEquals(listOf(keys[0], keys[2]), pageKeys(activity))
        assertEquals(listOf("1", "2"), shownPageNumbers(nav))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun duplicatedAndPastedPagesLandBesideTheirOriginalsAndTheirProgressGivesTheManagerBackToTheFinger() {
        // The main screen loads the template catalogue at its start: the add-page menu shows its strip.
        TemplateDataController.load(context)
        val (activity, nav) = openPageManagerByFinger(EditorTestDocuments.importPdf(context, 2, DocumentKind.type_note))
        val root = activity.window.decorView
        val (first, second) = pageKeys(activity)
        val edit = nav.find(R.id.id_page_editing_btn)
        val action = nav.find(R.id.id_doaction_btn) as TextView
        val progress = EditorTestScreen.findAll(nav, DefaultProcessingProgressLayout::class.java).single()
        // Page 2, picked by mistake, is tapped again and left out: page 1 alone gets a copy, beside it.
        fingerTap(activity, edit)
        fingerTap(activity, cell(nav, 1))
        fingerTap(activity, cell(nav, 1))
        fingerTap(activity, cell(nav, 0))
        fingerTap(activity, nav.find(R.id.id_page_duplicate))
        waitFor { pageKeys(activity).size == 3 && !progress.isShown }
        val afterOne = pageKeys(activity)
        assertEquals(listOf(first, second), listOf(afterOne[0], afterOne[2]))

        // The progress gone, Edit takes the finger again: both originals picked get a copy each, after them.
        fingerTap(activity, edit)
        fingerTap(activity, cell(nav, 0))
        fingerTap(activity, cell(nav, 2))
        fingerTap(activity, nav.find(R.id.id_page_duplicate))
        waitFor { pageKeys(activity).size == 5 && !progress.isShown }
        assertEquals(afterOne, pageKeys(activity).take(3))

        // Copy page 1; still in edit mode, the add button of page 2's cell, low on the phone, pastes it there.
        fingerTap(activity, edit)
        fingerTap(activity, cell(nav, 0))
        fingerTap(activity, nav.find(R.id.id_page_clipboard))
        assertEquals(listOf(first), PagesClipboard.pageKeys)
        waitFor { !progress.isShown }
        fingerTap(activity, cell(nav, 1).find(R.id.id_addpage_btn))
        fingerTap(activity, root.find(R.id.id_navpages_paste_copiedpages))
        waitFor { pageKeys(activity).size == 6 && !progress.isShown }
        val afterPaste = pageKeys(activity)
        assertEquals(listOf(first, afterOne[1], second), listOf(afterPaste[0], afterPaste[2], afterPaste[3]))
        assertTrue(afterPaste[1] !in afterOne)

        // Edit and Done, then Close: the editor shows the six pages.
        fingerTap(activity, edit)
        assertEquals(context.getString(R.string.done), action.text.toString())
        fingerTap(activity, action)
        assertEquals(context.getString(R.string.close), action.text.toString())
        fingerTap(activity, action)
        waitFor { nav.visibility == View.GONE && activity.pdfView!!.getPageCount() == 6 }
    }

    @Test
    fun filesListOpensAnotherDocumentsPageAndAddsAFolder() {
        val homework = EditorTestDocuments.importPdf(context, 2, name = "Homework")
        val (activity, nav) = openPageManager(1)
        val files = nav.find(R.id.id_files_recyclerview) as RecyclerView
        val row = (0 until files.childCount).map { files.getChildAt(it) }
            .single { (it.findViewById<TextView>(R.id.id_navfile_title))?.text == "Homework" }
        // On the title, left of the row's swipe menu.
        tap(files, row, 0.1f)
        assertEquals("Homework", (nav.find(R.id.id_doctitle_view) as TextView).text.toString())
        assertEquals(listOf("1", "2"), shownPageNumbers(nav))
        tap(grid(nav), cell(nav, 1))
        waitFor { activity.pdfView!!.getCurDocumentKey() == EditorTestDocuments.docKey(homework) && activity.pdfView!!.currentPage == 1 }

        activity.window.decorView.find(R.id.id_toolbar_btn_pdfnavigation).performClick()
        idle()
        nav.find(R.id.id_filenav_addbtn).performClick()
        idle()
        activity.window.decorView.find(R.id.id_nav_addfolder).performClick()
        idle()
        val folderEditor = EditorTestScreen.findAll(activity.window.decorView, FolderEditLayout::class.java).single()
        (folderEditor.find(R.id.id_name_edittext) as EditText).setText("Week 3")
        EditorTestScreen.findAll(activity.window.decorView, View::class.java).single { it.id == R.id.id_done && it.isShown }.performClick()
        idle()
        val folder = CacheRegistry.documentList.single { it.getName() == "Week 3" }
        assertTrue(folder.isDirectory())
        waitFor { (0 until files.childCount).any { (files.getChildAt(it).findViewById<TextView>(R.id.id_navfile_title))?.text == "Week 3" } }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun onAPhoneTheFilesListOpensFullWidthAndARowTapOpensItsDocumentItsSwipeMenuOnlyAfterASwipe() {
        val homework = EditorTestDocuments.importPdf(context, 2, name = "Homework")
        val (activity, nav) = openPageManager(1)
        val files = nav.find(R.id.id_files_recyclerview) as RecyclerView
        nav.find(R.id.id_back_to_filenav).performClick()
        idle()
        assertEquals(nav.width, files.width)
        val row = (0 until files.childCount).map { files.getChildAt(it) as ViewGroup }
            .single { (it.findViewById<TextView>(R.id.id_navfile_title))?.text == "Homework" }
        // The row's menu (rename, duplicate, delete) lies under it until swiped.
        val menu = row.getChildAt(0)
        assertFalse(menu.isShown)

        // Swiped left, the menu shows; a tap then only closes it, opening nothing.
        val t = SystemClock.uptimeMillis()
        val y = row.top + row.height / 2f
        files.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.right - 10f, y, 0))
        for (i in 1..10) {
            idle(10)
            files.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10L, MotionEvent.ACTION_MOVE, row.right - 10f - i * 25f, y, 0))
        }
        files.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, row.right - 260f, y, 0))
        idle()
        assertTrue(menu.isShown)
        tap(files, row)
        assertFalse(menu.isShown)
        assertFalse(grid(nav).isShown)

        // A tap on the row shows its pages; a tap on one opens it in the editor.
        tap(files, row)
        assertEquals("Homework", (nav.find(R.id.id_doctitle_view) as TextView).text.toString())
        assertEquals(listOf("1", "2"), shownPageNumbers(nav))
        tap(grid(nav), cell(nav, 1))
        waitFor { activity.pdfView!!.getCurDocumentKey() == EditorTestDocuments.docKey(homework) && activity.pdfView!!.currentPage == 1 }
    }

    @Test
    fun afterAShareMoveCountsJustThePickedPagesPutsThemIntoThePickedNoteAndItsProgressHasNoCancel() {
        val revision = EditorTestDocuments.importPdf(context, 1, DocumentKind.type_note, name = "Revision")
        val (activity, nav) = openPageManagerByFinger(EditorTestDocuments.importPdf(context, 5, DocumentKind.type_note))
        val root = activity.window.decorView
        val keys = pageKeys(activity)
        val progress = EditorTestScreen.findAll(nav, DefaultProcessingProgressLayout::class.java).single()
        // Pages 2 and 4 picked (page 3, picked by mistake, is tapped again and left out) and shared.
        fingerTap(activity, nav.find(R.id.id_page_editing_btn))
        listOf(1, 2, 2, 3).forEach { fingerTap(activity, cell(nav, it)) }
        fingerTap(activity, nav.find(R.id.id_page_share))
        assertEquals(2, EditorTestScreen.sharedPdfPages(activity).size)
        waitFor { !progress.isShown }

        // Then moved into Revision: the picker counts the two; the move's progress shows no Cancel of the share.
        fingerTap(activity, nav.find(R.id.id_page_move))
        val picker = EditorTestScreen.findAll(root, MoveFileItemLayout::class.java).single()
        assertEquals("Move 2 items", (picker.find(R.id.id_move_item_srctitle) as TextView).text.toString())
        val list = picker.find(R.id.id_itemlist_recyclerview) as RecyclerView
        fingerTap(activity, (0 until list.childCount).map { list.getChildAt(it) }
            .single { (it.findViewById<TextView>(R.id.id_fileitem_title_textview))?.text == "Revision" })
        fingerTap(activity, picker.find(R.id.id_move_item_movebtn))
        waitFor { pageKeys(activity) == listOf(keys[0], keys[2], keys[4]) && shownPageNumbers(nav) == listOf("1", "2", "3") && !progress.isShown }
        assertEquals(3, DocumentManager.getDocumentByKey(EditorTestDocuments.docKey(revision))!!.pages!!.size)
        assertEquals(View.GONE, progress.find(R.id.id_cancel_btn).visibility)
    }

    @Test
    fun shareButtonHandsAPdfOfJustTheSelectedPagesToTheShareSheet() {
        // The stored export choice: the original pages, whose text stays readable.
        AppSettings.extraSettings.setExportOptionEnabled(true)
        val (activity, nav) = openPageManager(3, listOf("Alpha", "Beta", "Gamma"))
        selectPages(nav, 0, 2)
        nav.find(R.id.id_page_share).performClick()
        assertEquals(listOf("Alpha", "Gamma"), EditorTestScreen.sharedPdfPages(activity))
        // The document keeps its pages.
        assertEquals(3, pageKeys(activity).size)
    }

    /** A finger tap at [view]'s middle, sent through the activity as the screen sends it. */

    private fun shownTip(activity: WritingViewActivity): View? =
        activity.ballonPopupContainer?.let { EditorTestScreen.findAll(it, WritingViewLandingUILayout::class.java) }?.firstOrNull { it.isShown }

    /**
     * The first-run tips, each closed by its button with a finger; one whose button a phone puts off
     * the screen's left edge by a tap beside it (they take the first tap outside them).
     */
    private fun closeTips(activity: WritingViewActivity) = repeat(3) {
        // Each shows a while after the one before.
        for (i in 0 until 10) if (shownTip(activity) == null) idle(300)
        val close = shownTip(activity)?.find(R.id.id_close_btn) ?: return@repeat
        val onScreen = IntArray(2).also { close.getLocationInWindow(it) }[0] >= 0
        fingerTap(activity, if (onScreen) close else activity.window.decorView)
    }

    /** The back key, pressed and let go as Android sends it. */
    private fun pressBack(activity: WritingViewActivity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    @Test
    fun backKeyClosesThePageManagerThenTheSidePanelKeepsTheToolAndThenLeavesTheEditor() {
        val activity = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, 2))
        val root = activity.window.decorView
        // Pressed while a first-run tip shows, it closes the tip, not the editor.
        waitFor { shownTip(activity) != null }
        val tip = shownTip(activity)!!
        pressBack(activity)
        assertFalse(tip.isShown)
        assertFalse(activity.isFinishing)
        closeTips(activity)

        fingerTap(activity, root.find(R.id.id_toolbar_btn_pdfnavigation))
        val nav = EditorTestScreen.findAll(root, PDFFilesNavigationContainerMain::class.java).single()
        assertEquals(View.VISIBLE, nav.visibility)
        val tool = PenManager.getCurrentToolMode()
        pressBack(activity)
        waitFor { nav.visibility == View.GONE }
        assertFalse(activity.isFinishing)
        // The sticky-note tool is the toolbar's, not the back key's.
        assertEquals(tool, PenManager.getCurrentToolMode())

        fingerTap(activity, root.find(R.id.id_toolbar_btnsidemenu))
        assertTrue(root.find(R.id.id_writing_side_container).isShown)
        pressBack(activity)
        assertFalse(root.find(R.id.id_writing_side_container).isShown)
        assertFalse(activity.isFinishing)

        pressBack(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun onAPhoneThePageManagerClosesByAFingerOnItsCloseAlsoAfterEditWasTapped() {
        val (activity, nav) = openPageManagerByFinger(EditorTestDocuments.importPdf(context, 1))
        val close = nav.find(R.id.id_close_btn)
        // The files column (a third of the width) shows its Close whole.
        assertTrue(close.isShown && close.width >= close.minimumWidth && close.right <= (close.parent as View).width)

        // Edit, tapped by mistake, hides Close until its Done is tapped.
        fingerTap(activity, nav.find(R.id.id_filenav_edit))
        assertFalse(close.isShown)
        fingerTap(activity, nav.find(R.id.id_navfile_done_btn))
        assertTrue(close.isShown)
        fingerTap(activity, close)
        waitFor { nav.visibility == View.GONE }
        assertFalse(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun onAPhoneThePagesHeaderFitsItsEditPicksAPageToDeleteAndItsCloseCloses() {
        val (activity, nav) = openPageManagerByFinger(EditorTestDocuments.importPdf(context, 3, DocumentKind.type_note, name = "Biology lecture notes week 4"))
        val root = activity.window.decorView
        val keys = pageKeys(activity)
        // The title on one line with some of its words shown, the grid right under the header.
        val title = nav.find(R.id.id_doctitle_view) as TextView
        assertEquals(1, title.lineCount)
        assertTrue(title.width - title.totalPaddingLeft - title.totalPaddingRight > title.width / 2)
        fun top(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]
        val header = title.parent.parent as View
        assertEquals(top(header) + header.height, top(grid(nav)))

        fingerTap(activity, nav.find(R.id.id_page_editing_btn))
        fingerTap(activity, cell(nav, 1))
        fingerTap(activity, nav.find(R.id.id_page_trash))
        EditorTestScreen.answerDialog()
        assertEquals(listOf(keys[0], keys[2]), pageKeys(activity))

        // Done leaves edit mode; then Close closes, showing the two pages left.
        val action = nav.find(R.id.id_doaction_btn) as TextView
        assertTrue(IntArray(2).also { action.getLocationInWindow(it) }[0] + action.width <= root.width)
        fingerTap(activity, action)
        assertEquals(context.getString(R.string.close), action.text.toString())
        fingerTap(activity, action)
        waitFor { nav.visibility == View.GONE && activity.pdfView!!.getPageCount() == 2 }
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun onALandscapeTabletCtrlDownShowsEachRowOfTwoPagesOfVerticalScrollTheLastIncludedAndTheEditorReportsAPageInView() {
        val activity = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, 5, DocumentKind.type_note))
        closeTips(activity)
        // The view settings' vertical scroll, in the default two-page mode: rows 1-2, 3-4 and 5.
        fingerTap(activity, activity.window.decorView.find(R.id.id_toolbar_btnsettings))
        fingerTap(activity, activity.window.decorView.find(R.id.id_vertscroll))
        WritingViewActivity.closePopupMenu(activity)
        idle(1500)
        val view = activity.pdfView!!
        fun shown() = (0 until 5).filter { view.getPageRect(it).let { r -> r.top < view.height && r.bottom > 0 } }
        assertEquals(listOf(0, 1), shown())
        for (row in listOf(listOf(2, 3), listOf(4))) {
            val down = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0, KeyEvent.META_CTRL_ON)
            activity.dispatchKeyEvent(down)
            activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP))
            EditorTestScreen.drawFrames(activity)
            assertEquals(row, shown())
            assertTrue(view.getCurrentPage() in row)
        }
        // The app's default: pages side by side.
        ConfigManager.viewerSettings.setHorzScroll(true, true)
    }
}
