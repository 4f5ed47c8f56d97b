package com.belvirix.flexcilnote.activities

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.u_2
import androidx.recyclerview.widget.RecyclerView
import app.pdf.session.EditorTestDocuments
import app.pdf.session.EditorTestScreen
import app.pdf.session.EditorTestScreen.answerDialog
import app.pdf.session.EditorTestScreen.idle
import app.pdf.session.EditorTestScreen.tap
import app.pdf.session.EditorTestScreen.waitFor
import app.pdf.session.PdfDocumentSession
import app.pagestore.PageModel
import app.settings.ConfigManager
import app.drawing.model.DocumentKind
import app.drawing.model.ToolMode
import app.drawing.model.StoragePaths
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen
import com.belvirix.flexcilnote.writingView.belradex.navgations.AnnotatedThumbnailImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The editor's side panel (side menu button): page thumbnails, a page's menu from its more
 * button and its export, outline and bookmarks tabs, clearing all
 * annotations from the annotation tab, the search panel of the toolbar's search
 * button, and a bookmark and a search from the selected-text menu.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorSidePanelTest {
    private val context = RuntimeEnvironment.getApplication()
    private val wasFree = u_2.g

    @After
    fun restoreFlag() {
        app.pdf.session.EditorTestScreen.closeWindows()
        u_2.g = wasFree
        ConfigManager.viewerSettings.setUseLowLatencyView(false)
        EditorTestScreen.resetTools()
    }

    private fun View.find(id: Int): View = findViewById<View>(id)!!

    private fun rows(list: View): List<View> = (list as ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }

    private fun text(row: View, id: Int) = (row.find(id) as TextView).text.toString()

    /** Opens a [pages]-page document on its second page, with the side panel open on [tab]. */
    private fun openOnSecondPage(pages: Int, tab: Int, kind: DocumentKind = DocumentKind.type_pdf): WritingViewActivity {
        val activity = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, pages, kind))
        activity.writingFragment!!.moveToNextPage(false)
        waitFor { activity.pdfView!!.currentPage == 1 }
        activity.window.decorView.find(R.id.id_toolbar_btnsidemenu).performClick()
        idle()
        activity.window.decorView.find(tab).performClick()
        idle()
        return activity
    }

    private fun backToFirstPage(activity: WritingViewActivity) {
        activity.writingFragment!!.scrollToPrevPage(false)
        waitFor { activity.pdfView!!.currentPage == 0 }
    }

    @Test
    fun sidePanelListsThePagesAndShowsTheTappedOne() {
        val activity = openOnSecondPage(3, R.id.id_writing_side_navtab_btn)
        val root = activity.window.decorView
        assertEquals(View.VISIBLE, root.find(R.id.id_writing_side_container).visibility)
        // Tabs, close and page rows name themselves; the empty page-number field shows its hint.
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(root.find(R.id.id_writing_sidemenus)))
        val list = root.find(R.id.id_side_nav_recycler)
        assertEquals(listOf("1", "2"), rows(list).map { text(it, R.id.id_nav_pagenum) }.take(2))

        backToFirstPage(activity)
        tap(list, rows(list)[1])
        waitFor { activity.pdfView!!.currentPage == 1 }
    }

    @Test
    fun sidePanelThumbnailsShowEachPagesContentAlsoOfAPageJustAdded() {
        val activity = openOnSecondPage(2, R.id.id_writing_side_navtab_btn, DocumentKind.type_note)
        val list = activity.window.decorView.find(R.id.id_side_nav_recycler) as RecyclerView
        fun thumbnail(index: Int): Bitmap {
            list.scrollToPosition(index)
            idle()
            return EditorTestScreen.shownBitmap { list.findViewHolderForAdapterPosition(index)!!.itemView.find(R.id.id_nav_thumbnail) }
        }
        // Page 1's black bar covers its top 5 %, page 2's its top 10 %.
        val bars = listOf(0.02f, 0.08f, 0.5f)
        assertEquals(listOf(true, false, false), bars.map { EditorTestScreen.darkRow(thumbnail(0), it) })
        assertEquals(listOf(true, true, false), bars.map { EditorTestScreen.darkRow(thumbnail(1), it) })

        // A page added after page 1 from its menu copies page 1 (a note without a template keeps
        // its page's PDF page), so it shows page 1's bar; page 2, now third, shows its own.
        openPageMenu(activity, 0).find(R.id.id_add_page).performClick()
        idle(500)
        waitFor { activity.pdfView!!.getPageCount() == 3 && list.adapter!!.itemCount == 3 }
        // The rows are bound again and their thumbnails load in the background.
        waitFor { bars.map { EditorTestScreen.darkRow(thumbnail(1), it) } == listOf(true, false, false) && bars.map { EditorTestScreen.darkRow(thumbnail(2), it) } == listOf(true, true, false) }
    }

    @Test
    fun pageMenuExportsThatPageAloneToTheShareSheet() {
        val activity = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, 3, words = listOf("Alpha", "Beta", "Gamma")))
        // A stylus stroke across the lower half of page 1.
        EditorTestScreen.tapModeButton(activity)
        val page = activity.pdfView!!.getPageRect(0)
        EditorTestScreen.stroke(activity, EditorTestScreen.polyline(PointF(page.left + 40f, page.top + page.height() * 0.6f), PointF(page.left + 200f, page.top + page.height() * 0.7f)))
        val root = activity.window.decorView
        root.find(R.id.id_toolbar_btnsidemenu).performClick()
        idle()
        root.find(R.id.id_writing_side_navtab_btn).performClick()
        idle()
        fun shown(id: Int) = EditorTestScreen.findAll(root, View::class.java).filter { it.id == id && it.isShown }
        fun exportPage(row: Int) {
            rows(root.find(R.id.id_side_nav_recycler))[row].find(R.id.id_nav_more).performClick()
            idle()
            root.find(R.id.id_page_export).performClick()
            idle(500)
        }

        // Cancelled, the options go and nothing is shared.
        exportPage(1)
        shown(R.id.id_export_cancel).single().performClick()
        idle(500)
        assertTrue(shown(R.id.id_do_export).isEmpty())
        assertEquals(null, org.robolectric.Shadows.shadowOf(activity).nextStartedActivityForResult)

        exportPage(1)
        // The original pages, whose text stays readable.
        shown(R.id.id_original_thumb_btn).single().performClick()
        shown(R.id.id_do_export).single().performClick()
        assertEquals(listOf("Beta"), EditorTestScreen.sharedPdfPages(activity))
        assertEquals(3, activity.documentSession!!.getPageCount())

        // Flattened, page 1 keeps its own content (its black bar on top) with the stroke drawn
        // into it below, not left as an annotation.
        exportPage(0)
        shown(R.id.id_flatten_thumb_btn).single().performClick()
        shown(R.id.id_do_export).single().performClick()
        org.apache.pdfbox.Loader.loadPDF(EditorTestScreen.sharedPdf(activity)).use { pdf ->
            assertEquals(emptyList<Any>(), pdf.getPage(0).annotations)
            val image = org.apache.pdfbox.rendering.PDFRenderer(pdf).renderImage(0)
            fun dark(fromY: Float, toY: Float) = (image.height * fromY).toInt().until((image.height * toY).toInt())
                .sumOf { y -> (0 until image.width).count { x -> image.getRGB(x, y) and 0xff < 100 } }
            assertTrue(dark(0.01f, 0.04f) > image.width)
            assertTrue(dark(0.55f, 0.75f) > 20)
        }
    }

    @Test
    fun outlineIsAddedRenamedJumpedToAndDeleted() {
        val activity = openOnSecondPage(3, R.id.id_writing_side_outlinetab_btn)
        val root = activity.window.decorView
        val session = activity.documentSession!!
        root.find(R.id.id_add_outline_btn).performClick()
        idle()
        answerDialog("Practice")
        val list = root.find(R.id.id_outlines_recyclerview)
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals("Practice" to "2", rows(list).single().let { text(it, R.id.id_outline_title_textview) to text(it, R.id.id_outline_title_pageview) })

        // Tapped, it shows its page.
        backToFirstPage(activity)
        tap(list, rows(list).single(), 0.2f)
        waitFor { activity.pdfView!!.currentPage == 1 }

        // The long-press menu renames it (the old name is offered) and deletes it once confirmed.
        rows(list).single().find(R.id.id_sidemenu_outline_grap_container).performLongClick()
        idle()
        root.find(R.id.id_outline_edit).performClick()
        idle()
        answerDialog("Exercises")
        assertEquals("Exercises", text(rows(list).single(), R.id.id_outline_title_textview))
        assertEquals(listOf("Exercises"), PdfDocumentSession(session.fileItem).outlines.map { it.getName() })

        rows(list).single().find(R.id.id_sidemenu_outline_grap_container).performLongClick()
        idle()
        root.find(R.id.id_outline_delete).performClick()
        idle()
        answerDialog()
        assertEquals(View.VISIBLE, root.find(R.id.id_none_outlines_layout).visibility)
        assertTrue(PdfDocumentSession(session.fileItem).outlines.isEmpty())
    }

    @Test
    fun bookmarkIsAddedRenamedJumpedToAndDeleted() {
        val activity = openOnSecondPage(3, R.id.id_writing_side_bookmarktab_btn)
        val root = activity.window.decorView
        val session = activity.documentSession!!
        root.find(R.id.id_add_bookmark_btn).performClick()
        idle()
        answerDialog("Homework")
        val list = root.find(R.id.id_bookmark_recycler)
        assertEquals("Homework" to "2", rows(list).single().let { text(it, R.id.id_bookmark_textview) to text(it, R.id.id_bookmark_page_textview) })

        backToFirstPage(activity)
        tap(list, rows(list).single(), 0.2f)
        waitFor { activity.pdfView!!.currentPage == 1 }

        rows(list).single().find(R.id.id_bookmark_itemcontainer).performLongClick()
        idle()
        root.find(R.id.id_bookmark_edit).performClick()
        idle()
        answerDialog("Reading")
        assertEquals("Reading", text(rows(list).single(), R.id.id_bookmark_textview))
        assertEquals(listOf("Reading"), PdfDocumentSession(session.fileItem).namedDests!!.map { it.getName() })

        rows(list).single().find(R.id.id_bookmark_itemcontainer).performLongClick()
        idle()
        root.find(R.id.id_bookmark_delete).performClick()
        idle()
        assertEquals(View.VISIBLE, root.find(R.id.id_none_bookmarks_layout).visibility)
        assertTrue(PdfDocumentSession(session.fileItem).namedDests.isNullOrEmpty())
    }

    @Test
    fun annotationListShowsTheWrittenPageAndJumpsToIt() {
        val activity = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, 3))
        activity.writingFragment!!.moveToNextPage(false)
        waitFor { activity.pdfView!!.currentPage == 1 }
        EditorTestScreen.drawStroke(activity, 1)
        idle()
        backToFirstPage(activity)
        val root = activity.window.decorView
        root.find(R.id.id_toolbar_btnsidemenu).performClick()
        idle()
        root.find(R.id.id_writing_side_annotab_btn).performClick()
        idle(1000)
        val list = root.find(R.id.id_annotation_recyclerview)
        assertEquals("Page 2", text(rows(list).first(), R.id.id_pagenum_title))
        assertEquals("Drawings", text(rows(list)[1], R.id.id_anno_title_srcdoc_textview))
        tap(list, rows(list)[1], 0.5f)
        waitFor { activity.pdfView!!.currentPage == 1 }
    }

    @Test
    fun annotationTabListsAMaskingWithItsCheckedScore() {
        val activity = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, 1))
        EditorTestScreen.tapModeButton(activity)
        EditorTestScreen.pickPen(activity, app.drawing.model.PenType.masking)
        EditorTestScreen.stroke(activity, EditorTestScreen.polyline(android.graphics.PointF(40f, 200f), android.graphics.PointF(140f, 250f)))
        EditorTestScreen.tapModeButton(activity)
        // Checked once as known.
        EditorTestScreen.tap(activity, activity.pdfView!!, 90f, 225f, android.view.MotionEvent.TOOL_TYPE_FINGER)
        activity.findViewById<View>(R.id.id_masking_correction).performClick()
        idle()
        val root = activity.window.decorView
        root.find(R.id.id_toolbar_btnsidemenu).performClick()
        idle()
        root.find(R.id.id_writing_side_annotab_btn).performClick()
        idle(1000)
        val row = rows(root.find(R.id.id_annotation_recyclerview))[1]
        assertEquals("100%\n(1/1)", text(row, R.id.id_masking_score_textview))
    }

    @Test
    fun maskingTappedInTheAnnotationTabBlinksWhereItIsDrawn() {
        val activity = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, 1))
        EditorTestScreen.tapModeButton(activity)
        EditorTestScreen.pickPen(activity, app.drawing.model.PenType.masking)
        EditorTestScreen.stroke(activity, EditorTestScreen.polyline(PointF(40f, 200f), PointF(140f, 250f)))
        EditorTestScreen.tapModeButton(activity)
        val root = activity.window.decorView
        root.find(R.id.id_toolbar_btnsidemenu).performClick()
        idle()
        root.find(R.id.id_writing_side_annotab_btn).performClick()
        idle(1000)
        val list = root.find(R.id.id_annotation_recyclerview)
        tap(list, rows(list)[1], 0.5f)
        idle()
        // The blink view lies over the page view, so the first blink's outline is round the stroke.
        val blink = root.find(R.id.id_blink_view) as com.belvirix.flexcilnote.writingView.writingContent.annotation.BlinkAnnotationView
        val bounds = android.graphics.RectF().also { blink.annoPath.computeBounds(it, true) }
        assertEquals(225f, bounds.centerY(), 15f)
    }

    /** The page menu of the side panel's cell [index], opened with the cell's more button. */
    private fun openPageMenu(activity: WritingViewActivity, index: Int): View {
        val list = activity.window.decorView.find(R.id.id_side_nav_recycler)
        rows(list)[index].find(R.id.id_nav_more).performClick()
        idle()
        return activity.ballonPopupContainer!!.also { assertTrue(it.findViewById<View>(R.id.id_page_delete).isShown) }
    }

    @Test
    fun pageMenuAddsAnOutlineForItsPageOpensItInThePopupNoteAndDeletesIt() {
        val activity = openOnSecondPage(3, R.id.id_writing_side_navtab_btn)
        val session = activity.documentSession!!
        backToFirstPage(activity)
        val second = session.getPageKey(1)

        // Each row of the page menu names what it does.
        assertEquals(listOf("Add page", "Duplicate page", "Add bookmark", "Add outline", "Export", "Delete", "Open in popup note"),
            EditorTestScreen.findAll(openPageMenu(activity, 1), TextView::class.java).filter { it.isShown }.map { it.text.toString() })
        activity.ballonPopupContainer!!.find(R.id.id_add_outline).performClick()
        idle(500)
        answerDialog("Summary")
        assertEquals(listOf("Summary" to second), PdfDocumentSession(session.fileItem).outlines.map { it.getName() to it.link })

        openPageMenu(activity, 1).find(R.id.id_page_open_with_popup).performClick()
        waitFor { activity.writingFragment!!.isPopupNoteVisible() && activity.writingFragment!!.getPopupNotePdfView()?.currentPage == 1 }

        // The popup note took the side panel's place: it is opened again.
        activity.window.decorView.find(R.id.id_toolbar_btnsidemenu).performClick()
        idle()
        val list = activity.window.decorView.find(R.id.id_side_nav_recycler)
        assertTrue(list.isShown)
        openPageMenu(activity, 1).find(R.id.id_page_delete).performClick()
        idle(500)
        assertEquals(2, PdfDocumentSession(session.fileItem).getPageCount())
        assertFalse(PdfDocumentSession(session.fileItem).pages!!.any { it.key == second })
        // The side list and the editor show the two pages left.
        val left = PdfDocumentSession(session.fileItem).pages!!.map { it.key }
        waitFor { activity.pdfView!!.getPageCount() == 2 && rows(list).map { (it.find(R.id.id_nav_thumbnail) as AnnotatedThumbnailImageView).thumbnailPageKey } == left }
    }

    @Test
    fun pageMenuBookmarksTheShownPageAndAddsAPageAfterItsOwn() {
        val activity = openOnSecondPage(2, R.id.id_writing_side_navtab_btn, DocumentKind.type_note)
        val session = activity.documentSession!!
        val keys = session.pages!!.map { it.key }

        openPageMenu(activity, 1).find(R.id.id_add_bookmark).performClick()
        idle(500)
        answerDialog("Review")
        assertEquals(listOf("Review"), PdfDocumentSession(session.fileItem).namedDests!!.map { it.getName() })

        openPageMenu(activity, 0).find(R.id.id_add_page).performClick()
        idle(500)
        val pages = PdfDocumentSession(session.fileItem).pages!!.map { it.key }
        assertEquals(3, pages.size)
        assertEquals(listOf(keys[0], keys[1]), listOf(pages[0], pages[2]))
        waitFor { activity.pdfView!!.getPageCount() == 3 }
    }

    /** A finger tap on [view] where it shows on screen, sent through the activity as the screen sends it. */
    private fun touch(activity: WritingViewActivity, view: View, fx: Float = 0.5f, fy: Float = 0.5f) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width * fx
        val y = at[1] + view.height * fy
        val t = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0))
        idle(500)
    }

    /** The side panel's thumbnail of page [index], scrolled into view. */
    private fun sideThumbnail(list: RecyclerView, index: Int): Bitmap {
        list.scrollToPosition(index)
        idle()
        return EditorTestScreen.shownBitmap { list.findViewHolderForAdapterPosition(index)!!.itemView.find(R.id.id_nav_thumbnail) }
    }

    @Test
    fun duplicatePageOfARowsMenuPutsACopyRightAfterThatPage() {
        val activity = openOnSecondPage(3, R.id.id_writing_side_navtab_btn)
        val root = activity.window.decorView
        val list = root.find(R.id.id_side_nav_recycler) as RecyclerView
        val keys = activity.documentSession!!.pages!!.map { it.key }
        /** Row [index]'s page menu, from its more button: its Duplicate page row. */
        fun openMenu(index: Int): View {
            list.scrollToPosition(index)
            idle()
            list.findViewHolderForAdapterPosition(index)!!.itemView.find(R.id.id_nav_more).performClick()
            idle()
            return activity.ballonPopupContainer!!.find(R.id.id_add_page_duplicate).also { assertTrue(it.isShown) }
        }
        fun duplicate(index: Int) {
            val row = openMenu(index)
            // On a phone the menu hangs off the screen's left edge: the part of the row on screen is tapped.
            val at = IntArray(2).also { row.getLocationInWindow(it) }
            touch(activity, row, maxOf(0.5f, (8f - at[0]) / row.width))
        }

        // A page menu opened by mistake and closed with a tap beside it changes nothing.
        val row = openMenu(0)
        touch(activity, root, 0.5f, 0.95f)
        waitFor { !row.isShown }
        assertEquals(3, PdfDocumentSession(activity.documentSession!!.fileItem).getPageCount())

        // Page 1, then page 2 (third after the first copy): each copy goes right after its page.
        duplicate(0)
        waitFor { activity.pdfView!!.getPageCount() == 4 }
        duplicate(2)
        waitFor { activity.pdfView!!.getPageCount() == 5 && list.adapter!!.itemCount == 5 }
        // The message is gone and the menu closed: the panel takes touches again.
        assertFalse(activity.ballonPopupContainer!!.find(R.id.id_add_page_duplicate).isShown || activity.processingProgressLayout!!.isShown)

        val stored = PdfDocumentSession(activity.documentSession!!.fileItem).pages!!
        assertEquals(listOf(keys[0], keys[1], keys[2]), listOf(stored[0].key, stored[2].key, stored[4].key))
        assertEquals(5, stored.map { it.key }.toSet().size)
        assertEquals(listOf(0, 0, 1, 1, 2), stored.map { it.attachmentPage!!.index })
        assertEquals(stored.map { it.key }, (0 until 5).map { activity.pdfView!!.getPageKey(it) })
        // Each row shows its page's bar: page 1's covers the top 5 %, page 2's 10 %, page 3's 15 %.
        val bars = listOf(0.02f, 0.08f, 0.13f)
        val shown = (0 until 5).map { i -> bars.map { EditorTestScreen.darkRow(sideThumbnail(list, i), it) }.count { it } }
        assertEquals(listOf(1, 1, 2, 2, 3), shown)
    }

    /**
     * Whether [bitmap] holds ink between [from] and [to] of its height, below the test pages' bars,
     * where the pages are white: a row with pixels clearly not white (a thin stroke shrunk to a
     * thumbnail shows grey).
     */
    private fun inked(bitmap: Bitmap, from: Float = 0.4f, to: Float = 0.6f): Boolean =
        ((bitmap.height * from).toInt() until (bitmap.height * to).toInt()).any { y ->
            (0 until bitmap.width).count { x -> bitmap.getPixel(x, y).let { Color.alpha(it) > 200 && Color.red(it) + Color.green(it) + Color.blue(it) < 600 } } > bitmap.width / 10
        }

    @Test
    fun handwritingShowsInItsPagesThumbnailsInThePanelsAndOnTheLibraryTile() {
        val fileKey = EditorTestDocuments.importPdf(context, 3, DocumentKind.type_note)
        val activity = EditorTestScreen.open(context, fileKey)
        val root = activity.window.decorView
        val view = activity.pdfView!!
        val docKey = view.getCurDocumentKey()!!
        val keys = (0 until 3).map { view.getPageKey(it)!! }
        fun grid(): RecyclerView {
            root.find(R.id.id_toolbar_btn_pdfnavigation).performClick()
            idle()
            return EditorTestScreen.findAll(root, com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain::class.java).single()
                .find(R.id.id_page_recyclerview) as RecyclerView
        }
        fun cell(grid: RecyclerView, i: Int): Bitmap {
            grid.scrollToPosition(i)
            idle()
            return EditorTestScreen.shownBitmap { grid.findViewHolderForAdapterPosition(i)!!.itemView.find(R.id.id_pdfpage_thumbnail) }
        }
        /** Page 1's cell tapped in the page manager's [grid], which turns to it and closes; then the side panel opened on its [tab]. */
        fun panelOnPage1(grid: RecyclerView, tab: Int) {
            cell(grid, 0)
            EditorTestScreen.tap(grid, grid.findViewHolderForAdapterPosition(0)!!.itemView)
            waitFor { view.currentPage == 0 && !grid.isShown }
            root.find(R.id.id_toolbar_btnsidemenu).performClick()
            idle()
            root.find(tab).performClick()
            idle()
        }
        /** A pen zigzag across the middle of page [index] (on screen). */
        fun write(index: Int) {
            val page = view.getPageRect(index)
            val y = page.centerY()
            EditorTestScreen.stroke(activity, (0..40).map { PointF(page.left + page.width() * (0.15f + it * 0.0175f), y + if (it % 2 == 0) -12f else 12f) })
        }
        // What a thumbnail shows: ink, and which of the bars of pages 1 to 3 (their top 5, 10 and
        // 15 %), so a page's own content under the ink is seen.
        val bars = listOf(0.02f, 0.08f, 0.13f)
        fun seen(bitmap: Bitmap) = listOf(inked(bitmap)) + bars.map { EditorTestScreen.darkRow(bitmap, it) }
        fun pages(inked: List<Boolean>) = inked.mapIndexed { i, ink -> listOf(ink) + bars.indices.map { it <= i } }
        val tile = File(app.document.core.DocumentManager.findFileItem(fileKey, true)!!.getThumbnailPath())
        // The app writes the tile's image again in place: null until the file is whole (ends in PNG's IEND chunk).
        fun tileImage() = tile.readBytes().takeIf { it.size > 12 && String(it, it.size - 8, 4, Charsets.ISO_8859_1) == "IEND" }
            ?.let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The first-run tips take the first tap outside them: each is closed first, by its Close
        // where that is on screen, else by a tap beside it.
        repeat(3) {
            idle(500)
            val tip = EditorTestScreen.findAll(activity.ballonPopupContainer!!, com.belvirix.flexcilnote.ui.landing.WritingViewLandingUILayout::class.java)
                .firstOrNull { it.isShown } ?: return@repeat
            val close = tip.find(R.id.id_close_btn)
            if (IntArray(2).also { close.getLocationInWindow(it) }[0] >= 0) touch(activity, close) else touch(activity, root, 0.5f, 0.6f)
        }
        // Before any writing the page manager's thumbnails show the PDF pages alone; a tapped page closes it.
        val before = grid()
        waitFor { (0 until 3).map { seen(cell(before, it)) } == pages(listOf(false, false, false)) }
        // The side panel stays open while pages 1 and 2 are written: its rows, bound before, are
        // each loaded anew once their page's annotation layer is saved.
        panelOnPage1(before, R.id.id_writing_side_navtab_btn)
        val list = root.find(R.id.id_side_nav_recycler) as RecyclerView
        // Rows 1 and 2 are on screen; page 3's row is scrolled to once they are checked.
        fun row(i: Int) = EditorTestScreen.shownBitmap { list.findViewHolderForAdapterPosition(i)!!.itemView.find(R.id.id_nav_thumbnail) }
        // The rows' first thumbnails load in the background.
        idle(2000)
        waitFor { (0 until 2).map { seen(row(it)) } == pages(listOf(false, false)) }
        val rows = (0 until 2).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        EditorTestScreen.tapModeButton(activity)
        write(0)
        activity.writingFragment!!.moveToNextPage(false)
        waitFor { view.currentPage == 1 }
        write(1)
        // The editor saves each written page's annotation layer beside its page image.
        val layer = keys.map { File(StoragePaths.documentFolderPath(docKey), "${it}_a") }
        waitFor { layer[0].exists() && layer[1].exists() }
        assertFalse(layer[2].exists())
        waitFor { (0 until 2).map { seen(row(it)) } == pages(listOf(true, true)) }
        assertEquals(rows, (0 until 2).map { list.findViewHolderForAdapterPosition(it)!!.itemView })
        assertEquals(pages(listOf(true, true, false))[2], seen(sideThumbnail(list, 2)))
        list.scrollToPosition(0)
        // The library tile's image (the document thumbnail) shows the first page, bar and ink.
        waitFor { tileImage()?.let { seen(it) } == pages(listOf(true))[0] }
        root.find(R.id.id_writing_side_close).performClick()
        waitFor { !activity.isSideMenuOpened() }
        // The page manager's grid, the same; its page 2 (shown) is tapped to close it.
        val after = grid()
        waitFor { (0 until 3).map { seen(cell(after, it)) } == pages(listOf(true, true, false)) }
        EditorTestScreen.tap(after, after.findViewHolderForAdapterPosition(1)!!.itemView)
        waitFor { view.currentPage == 1 && !after.isShown }

        // The toolbar's Undo, tapped twice, takes back both strokes: the tile, the side panel's
        // rows and the page manager lose the ink and keep the bars.
        val undo = listOf(R.id.id_toolbar_btn_undo_left, R.id.id_toolbar_btn_undo_right).map { root.find(it) }.first { it.isShown }
        // On a phone the toolbar runs past the screen's right edge: the part of Undo on screen is tapped.
        val part = minOf(0.5f, (root.width - IntArray(2).also { undo.getLocationInWindow(it) }[0]) / 2f / undo.width)
        touch(activity, undo, part)
        touch(activity, undo, part)
        // A third tap, with nothing left to take back, changes nothing.
        touch(activity, undo, part)
        waitFor { tileImage()?.let { seen(it) } == pages(listOf(false))[0] }
        root.find(R.id.id_toolbar_btnsidemenu).performClick()
        idle()
        val reopened = root.find(R.id.id_side_nav_recycler) as RecyclerView
        waitFor { (0 until 3).map { seen(sideThumbnail(reopened, it)) } == pages(listOf(false, false, false)) }
        root.find(R.id.id_writing_side_close).performClick()
        waitFor { !activity.isSideMenuOpened() }
        val undone = grid()
        waitFor { (0 until 3).map { seen(cell(undone, it)) } == pages(listOf(false, false, false)) }

        // Page 1 written again with the panel on its annotation tab: the layer's save, on the file
        // thread, has the tab's list reloaded, which lists the page, and the tile shows the ink.
        panelOnPage1(undone, R.id.id_writing_side_annotab_btn)
        write(0)
        waitFor { tileImage()?.let { seen(it) } == pages(listOf(true))[0] }
        val annotations = rows(root.find(R.id.id_annotation_recyclerview))
        assertEquals(listOf("Page 1", "Drawings"), listOf(text(annotations[0], R.id.id_pagenum_title), text(annotations[1], R.id.id_anno_title_srcdoc_textview)))
    }

    @Test
    fun clearAllOfTheAnnotationTabEmptiesEveryPageOnceConfirmed() {
        val activity = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, 2))
        EditorTestScreen.closeFirstRunTips(activity)
        EditorTestScreen.drawStroke(activity, 0)
        idle()
        val docKey = activity.pdfView!!.getCurDocumentKey()!!
        val pageKey = activity.pdfView!!.getPageKey(0)!!
        fun saved() = PageModel(docKey, pageKey).apply { loadPage(StoragePaths.getDocumentObjectsPath(docKey), pageKey, false) }.getAnnotationKeys().size
        waitFor { saved() == 1 }
        val root = activity.window.decorView
        root.find(R.id.id_toolbar_btnsidemenu).performClick()
        idle()
        root.find(R.id.id_writing_side_annotab_btn).performClick()
        idle(1000)
        val empty = root.find(R.id.id_none_annotations_layout)
        assertFalse(empty.isShown)

        root.find(R.id.id_deleteall_annotations).performClick()
        idle()
        answerDialog()
        waitFor { saved() == 0 }
        assertTrue(EditorTestScreen.pageObjects(activity, 0).isEmpty())
        // The open list shows its empty view at once, not only when the tab is opened again.
        waitFor { empty.isShown }
        // The clear's progress is gone with it: the panel's Close takes a finger tap.
        EditorTestScreen.fingerTap(activity, root.find(R.id.id_writing_side_close))
        waitFor { !root.find(R.id.id_writing_side_container).isShown }
    }

    /** Whether some pixel in the given fractions of page [index]'s box is the search highlight's yellow. */
    private fun highlighted(activity: WritingViewActivity, index: Int, fx: ClosedFloatingPointRange<Float>, fy: ClosedFloatingPointRange<Float>): Boolean {
        val view = activity.pdfView!!
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val rect = view.getPageRect(index)
        for (x in (rect.left + rect.width() * fx.start).toInt()..(rect.left + rect.width() * fx.endInclusive).toInt())
            for (y in (rect.top + rect.height() * fy.start).toInt()..(rect.top + rect.height() * fy.endInclusive).toInt()) {
                val c = bitmap.getPixel(x.coerceIn(0, bitmap.width - 1), y.coerceIn(0, bitmap.height - 1))
                if (Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) < Color.red(c) - 40) return true
            }
        return false
    }

    @Test
    fun searchFindsAWordOnItsPagesShowsTheTappedHitAndReportsAWordNotFound() {
        val fileKey = EditorTestDocuments.importPdf(context, 3, name = "Fruit", words = listOf("apple banana", "cherry apple", "date"))
        val activity = EditorTestScreen.open(context, fileKey)
        val root = activity.window.decorView
        root.find(R.id.id_toolbar_btn_search).performClick()
        idle()
        assertEquals(View.VISIBLE, root.find(R.id.id_writing_search).visibility)
        val field = root.find(R.id.id_search_text) as EditText
        val status = root.find(R.id.id_search_result_textview) as TextView
        val results = root.find(R.id.id_search_result_recycler)

        field.setText("apple")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor { status.text.toString() == "2 results" }
        assertEquals(listOf("Page 1" to "apple banana", "Page 2" to "cherry apple"),
            rows(results).map { text(it, R.id.id_search_title_textview) to text(it, R.id.id_search_contents_textview) })

        // The hit on page 2 ("apple", after "cherry "): its page is shown with the word marked.
        assertFalse(highlighted(activity, 1, 0.3f..0.52f, 0.19f..0.27f))
        rows(results)[1].performClick()
        waitFor { activity.pdfView!!.currentPage == 1 }
        assertEquals("2 / 2", status.text.toString())
        assertTrue(highlighted(activity, 1, 0.3f..0.52f, 0.19f..0.27f))

        field.setText("grape")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor { status.text.toString() == "No results" }
        assertEquals(0, (results as RecyclerView).childCount)
    }

    @Test
    fun searchPageClosesFromItsButtonAndThenThePanelFromItsOwn() {
        val activity = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, 1, words = listOf("apple")))
        val root = activity.window.decorView
        root.find(R.id.id_toolbar_btn_search).performClick()
        idle()
        val search = root.find(R.id.id_writing_search)
        val field = root.find(R.id.id_search_text) as EditText
        val results = root.find(R.id.id_search_result_recycler) as RecyclerView
        // A blank query searches nothing.
        field.setText("")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
        assertEquals(0, results.childCount)
        field.setText("apple")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor { results.childCount == 1 }

        // The page slides off the panel, uncovering the panel's own close button.
        root.find(R.id.id_writing_search_close).performClick()
        waitFor { search.visibility == View.INVISIBLE }
        assertTrue(activity.isSideMenuOpened())
        root.find(R.id.id_writing_side_close).performClick()
        waitFor { !activity.isSideMenuOpened() && !root.find(R.id.id_writing_side_container).isShown }
    }

    @Test
    fun pdfTextSelectedByARectangleIsBookmarkedAndSearchedInTheSidePanel() {
        val fileKey = EditorTestDocuments.importPdf(context, 2, name = "Fruit", words = listOf("date", "apple banana"))
        val activity = EditorTestScreen.open(context, fileKey)
        activity.writingFragment!!.moveToNextPage(false)
        waitFor { activity.pdfView!!.currentPage == 1 }
        val root = activity.window.decorView
        // A rectangle of the gesture recogniser (the lasso with the low-latency view on) round the words selects them.
        ConfigManager.viewerSettings.setUseLowLatencyView(true)
        EditorTestScreen.tapModeButton(activity)
        EditorTestScreen.toolCell(activity, ToolMode.toolMode_laso).performClick()
        val page = activity.pdfView!!.getPageRect(1)
        fun rectangle(top: Float = 64f) = EditorTestScreen.stroke(activity, EditorTestScreen.polyline(
            PointF(page.left + 10f, page.top + top), PointF(page.left + 288f, page.top + top),
            PointF(page.left + 288f, page.top + top + 64f), PointF(page.left + 10f, page.top + top + 64f),
            PointF(page.left + 10f, page.top + top), per = 48))

        // One round the empty lower part selects no text: no text menu.
        rectangle(240f)
        assertFalse(root.findViewById<View>(R.id.id_popup_textselectionmenu_layout)?.isShown == true)
        rectangle()
        val menu = root.find(R.id.id_popup_textselectionmenu_layout)
        menu.find(R.id.id_popupmenu_addbookmark).performClick()
        idle()
        assertEquals(listOf("apple banana" to activity.pdfView!!.getPageKey(1)),
            PdfDocumentSession(activity.documentSession!!.fileItem).namedDests!!.map { it.getName() to it.getPageKey() })

        rectangle()
        menu.find(R.id.id_popupmenu_searchtext).performClick()
        idle()
        assertEquals(View.VISIBLE, root.find(R.id.id_writing_search).visibility)
        assertEquals("apple banana", (root.find(R.id.id_search_text) as EditText).text.toString())
        val results = root.find(R.id.id_search_result_recycler)
        waitFor { rows(results).size == 1 }
        val row = rows(results).single()
        assertEquals("Page 2" to "apple banana", text(row, R.id.id_search_title_textview) to text(row, R.id.id_search_contents_textview))
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun onATabletTheSidePanelLiesBesideThePagesWhereAStylusStrokeIsWrittenAndStored() {
        val activity = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, 1))
        val root = activity.window.decorView
        fun onScreen(v: View) = IntArray(2).also { v.getLocationInWindow(it) }
        // Touches sent through the activity at window points, as the screen sends them.
        fun touch(tool: Int, points: List<PointF>) {
            val down = SystemClock.uptimeMillis()
            points.forEachIndexed { i, p ->
                val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
                activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1,
                    arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = tool }),
                    arrayOf(MotionEvent.PointerCoords().apply { x = p.x; y = p.y; pressure = 0.5f }), 0, 0, 1f, 1f, 0, 0, 0x1002, 0))
                idle(10)
            }
            idle()
        }
        // The first-run tips take the first tap outside them: each closed by its button.
        fun shownTip() = activity.ballonPopupContainer?.let { EditorTestScreen.findAll(it, com.belvirix.flexcilnote.ui.landing.WritingViewLandingUILayout::class.java) }
            ?.firstOrNull { it.isShown }
        repeat(3) {
            for (i in 0 until 10) if (shownTip() == null) idle(300)
            shownTip()?.let { EditorTestScreen.fingerTap(activity, it.find(R.id.id_close_btn)) }
        }
        EditorTestScreen.fingerTap(activity, root.find(R.id.id_toolbar_btnsidemenu))
        val panel = root.find(R.id.id_writing_side_container)
        assertTrue(panel.isShown)
        // At the screen's right edge, as wide as the toolbar makes room for.
        val width = app.control.ViewMetrics.sideMenuOpenWidth
        assertEquals(listOf(root.width - width, width), listOf(onScreen(panel)[0], panel.width))

        EditorTestScreen.tapModeButton(activity)
        val view = activity.pdfView!!
        val docKey = view.getCurDocumentKey()!!
        val pageKey = view.getPageKey(0)!!
        fun saved() = PageModel(docKey, pageKey).apply { loadPage(StoragePaths.getDocumentObjectsPath(docKey), pageKey, false) }.getAnnotationKeys().size
        val page = view.getPageRect(0).apply { offset(onScreen(view)[0].toFloat(), onScreen(view)[1].toFloat()) }
        // Below the floating toolbar, on the part of the page shown.
        val y = maxOf(page.top, onScreen(view)[1].toFloat()) + 200f
        fun line(x0: Float, x1: Float) = (0..10).map { PointF(x0 + (x1 - x0) * it / 10, y + it * 4f) }
        // A stroke on the page beside it is written and stored.
        touch(MotionEvent.TOOL_TYPE_STYLUS, line(page.left + 40f, minOf(page.right, root.width - width.toFloat()) - 40f))
        assertEquals(1, EditorTestScreen.pageObjects(activity).size)
        waitFor { saved() == 1 }
        // One begun on the panel stays the panel's, though the page runs on under it.
        assertTrue(page.right > root.width - width + 80f)
        touch(MotionEvent.TOOL_TYPE_STYLUS, line(root.width - width + 40f, minOf(page.right, root.width.toFloat()) - 40f))
        assertEquals(1, EditorTestScreen.pageObjects(activity).size)
    }
}
