/*
 * Robolectric tests that open the writing editor on a generated document of a given page count and
 * drive it through its fragment, its PDF view and toolbar buttons. Rendering, page moves and
 * saving run off the test's call, so each test waits on conditions or idles the main looper before
 * asserting. Results are checked against drawn pixels, the in-memory page cache, the saved objects
 * files, the recent-document keys and a reopened session. Editor windows are closed after every
 * test.
 */
package com.belvirix.flexcilnote.activities

import android.graphics.Color
import android.graphics.PointF
import android.os.Looper
import app.drawing.model.AnnotationType
import app.document.core.RecentDocuments
import app.drawing.model.StoragePaths
import app.filemanager.option.AnnotationTool
import app.pagestore.PageCacheManager
import app.pagestore.PageModel
import app.pdf.session.EditorScreen
import app.pdf.session.EditorTestDocuments
import app.pdf.session.EditorTestScreen
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import writing.pen.PenManager
import java.time.Duration

/**
 * The editor opened on a library document as the library opens it: showing it, turning pages,
 * tabs, writing, the highlighter, undo, the annotation list,
 * rotating a page.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WritingViewActivityTest {
    /**
     * The application context, used here only to import the second PDF.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Runs after each test so one test's editor windows do not stay open into the next.
     */
    @After
    fun closeWindows() = EditorTestScreen.closeWindows()

    /**
     * Forwards to the shared EditorScreen helpers; the argument to openEditor is the page count of
     * the opened document, as the tests' getPageCount checks show.
     */
    private fun openEditor(pages: Int) = EditorScreen.openEditor(pages)
    private fun waitFor(condition: () -> Boolean) = EditorScreen.waitFor(condition)
    /**
     * fx and fy are fractions of the page, so 0.02 falls in the top black bar and 0.5 in the white
     * middle.
     */
    private fun pixelOnPage(view: AnnotationPDFView, pageIndex: Int, fx: Float, fy: Float) =
        EditorScreen.pixelOnPage(view, pageIndex, fx, fy)

    /** A pen stroke across the top left of page [pageIndex], through the view's pen entry points. */
    private fun drawStroke(view: AnnotationPDFView, pageIndex: Int) {
        // Points are offset from the page's rectangle in view coordinates, so the stroke lands on
        // the page wherever it is scrolled.
        val page = view.getPageRect(pageIndex)
        view.beginPenStroke(0.5f, PointF(page.left + 20f, page.top + 60f))
        // Ten moves step 8 px right and 4 px down, from (left+28, top+64) to (left+100, top+100),
        // the same point the pen-up uses.
        for (i in 1..10) view.handleDrawingMove(0.5f, PointF(page.left + 20f + i * 8f, page.top + 60f + i * 4f), null)
        view.onPenUp(0.5f, PointF(page.left + 100f, page.top + 100f))
    }

    /** How many objects the page has in its saved objects files. */
    private fun savedObjectCount(docKey: String, pageKey: String): Int =
        PageModel(docKey, pageKey).apply { loadPage(StoragePaths.getDocumentObjectsPath(docKey), pageKey, false) }
            .getAnnotationKeys().size

    @Test
    fun documentOpensFromItsKeyAndItsFirstPageIsDrawn() {
        val activity = openEditor(3)
        val view = activity.pdfView!!
        assertEquals(3, view.getPageCount())
        assertEquals(0, view.getCurrentPage())
        // Page 1's black bar (the top 5 %) is drawn once the render thread has delivered the page.
        waitFor { pixelOnPage(view, 0, 0.5f, 0.02f) == Color.BLACK }
        // The white middle shows the black found above is the bar, not a page drawn all black.
        assertEquals(Color.WHITE, pixelOnPage(view, 0, 0.5f, 0.5f))
    }

    @Test
    fun nextAndPreviousPageButtonsTurnThePage() {
        val activity = openEditor(3)
        val fragment = activity.writingFragment!!
        val view = activity.pdfView!!
        fragment.moveToNextPage(false)
        waitFor { view.getCurrentPage() == 1 }
        fragment.moveToNextPage(false)
        waitFor { view.getCurrentPage() == 2 }
        // At the last page there is no next one.
        fragment.moveToNextPage(false)
        // No condition can be awaited for a move that should not happen, so the looper is idled
        // for a second before checking the page is still the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(2, view.getCurrentPage())
        fragment.scrollToPrevPage(false)
        waitFor { view.getCurrentPage() == 1 }
    }

    @Test
    fun secondDocumentOpensInATabAndClosingItShowsTheFirstAgain() {
        val activity = openEditor(1)
        val fragment = activity.writingFragment!!
        val view = activity.pdfView!!
        // Taken before the second document opens, so it names the first.
        val first = view.getCurDocumentKey()!!
        val secondFile = EditorTestDocuments.importPdf(context, 2, name = "Homework")
        val second = EditorTestDocuments.docKey(secondFile)

        assertTrue(fragment.openDocument(secondFile, null, null, false))
        // Both are awaited: the key switches before the new document's pages are ready.
        waitFor { view.getCurDocumentKey() == second && view.isDisplayReady() }
        assertTrue(RecentDocuments.recentKeys.containsAll(listOf(first, second)))

        // The tab bar's close on the shown document.
        fragment.docTabList!!.removeTab(second)
        waitFor { view.getCurDocumentKey() == first }
        // The recent list is process-wide, so only these two keys are compared; the closed tab's
        // key must be gone.
        assertEquals(listOf(first), RecentDocuments.recentKeys.filter { it == first || it == second })
    }

    @Test
    fun penStrokeBecomesAnObjectOfItsPageThatUndoRemovesAndRedoRestores() {
        val activity = openEditor(1)
        val view = activity.pdfView!!
        val docKey = view.getCurDocumentKey()!!
        val pageKey = view.getPageKey(0)!!
        // Reads the in-memory page cache; no cache yet counts as zero objects.
        fun objectCount() = PageCacheManager.getPageCache(docKey, pageKey)?.getAnnotationKeys()?.size ?: 0

        drawStroke(view, 0)
        // The cache updates as soon as the pen lifts, while the file on disk is written later.
        assertEquals(1, objectCount())
        // The page is written by the save thread.
        waitFor { savedObjectCount(docKey, pageKey) == 1 }

        // The toolbar's undo and redo buttons.
        activity.findViewById<android.view.View>(com.belvirix.flexcilnote.edu.R.id.id_toolbar_btn_undo_right).performClick()
        // Undo is checked at once, while redo is awaited.
        assertEquals(0, objectCount())
        activity.findViewById<android.view.View>(com.belvirix.flexcilnote.edu.R.id.id_toolbar_btn_redo_right).performClick()
        waitFor { objectCount() == 1 }
        // A touch off the pages starts no stroke.
        view.beginPenStroke(0.5f, PointF(-50f, -50f))
        // (-50, -50) is outside every page, so the count must stay 1.
        view.onPenUp(0.5f, PointF(-40f, -40f))
        assertEquals(1, objectCount())

        // A stylus stroke begun just below the floating toolbar writes, and the toolbar stays put.
        val toolbar = activity.findViewById<android.view.View>(com.belvirix.flexcilnote.edu.R.id.id_floating_toolbar)
        // Returned as a list so two positions compare by value.
        fun place() = IntArray(2).also { toolbar.getLocationInWindow(it) }.toList()
        val at = place()
        val origin = IntArray(2).also { view.getLocationInWindow(it) }
        // Horizontal centre of the toolbar, 4 px below its bottom, converted from window to view
        // coordinates by subtracting the view's window origin.
        val start = PointF(at[0] + toolbar.width / 2f - origin[0], at[1] + toolbar.height + 4f - origin[1])
        EditorTestScreen.stroke(activity, EditorTestScreen.polyline(start, PointF(start.x + 40f, start.y + 40f)))
        // Two: the stroke restored by redo plus this one.
        assertEquals(2, objectCount())
        assertEquals(at, place())
    }

    @Test
    fun highlighterStrokeIsKeptAsAHighlighterDrawing() {
        val activity = openEditor(1)
        // The floating toolbar's highlighter, in pen mode.
        EditorTestScreen.tapModeButton(activity)
        EditorTestScreen.pickPen(activity, app.drawing.model.PenType.highlighter)
        // finally resets the picked tool even if the stroke fails, so the highlighter does not
        // carry into other tests.
        try {
            EditorTestScreen.stroke(activity, EditorTestScreen.polyline(PointF(40f, 200f), PointF(140f, 250f)))
        } finally {
            EditorTestScreen.resetTools()
        }
        // Exactly one object, and it is of the highlighter drawing type.
        assertEquals(listOf(AnnotationType.drawingHighlighter.value), EditorTestScreen.pageObjects(activity).map { it.type })
    }

    @Test
    fun annotationListHasAnEntryForTheWrittenPageOnly() {
        val activity = openEditor(2)
        drawStroke(activity.pdfView!!, 0)
        // The annotation tab reads the index the activity keeps.
        val index = activity.pageAnnotationManager
        // Rebuilt before reading so the index includes the stroke just drawn.
        index.rebuildPageIndex()
        assertEquals(1, index.pageAnnotations[0]!!.countItems(AnnotationTool.ANNOTATION))
        // An unwritten page may have no entry at all, which counts as zero.
        assertEquals(0, index.pageAnnotations[1]?.countItems(AnnotationTool.ALL) ?: 0)
    }

    @Test
    fun rotatedPageTurnsAQuarterAndKeepsItWhenReopened() {
        val activity = openEditor(2)
        val session = activity.documentSession!!
        var done = false
        activity.rotatePage("", 0) { done = true }
        // Checked right after the call, so the callback must run before rotatePage returns.
        assertTrue(done)
        // A new session on the same file item reads the rotation back from storage, not from the
        // open session.
        val reopened = app.pdf.session.PdfDocumentSession(session.fileItem)
        assertEquals(90f, reopened.getPagePointer(0)!!.rotation, 0f)
        assertEquals(0f, reopened.getPagePointer(1)!!.rotation, 0f)
        assertEquals(400f, reopened.getPageSize(0).width, 0.5f)
    }
}
