/*
 * Imports a three-page PDF whose pages are 100, 200 and 300 points wide, then exports the whole
 * document, a reordered selection, a single flattened page and two requests that cannot match.
 * Outcome receives the processor's callbacks, and await polls the main looper until a document or
 * an error arrives or 20 seconds pass. widths reads the exported page widths, so page order and
 * identity can be checked by size alone.
 */
package app.document.core

import android.os.Looper
import app.drawing.model.DocumentKind
import app.drawing.model.StoragePaths
import app.pdf.processing.PdfProcessingHost
import app.pdf.session.CacheRegistry
import app.pdf.session.PdfDocumentSession
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfProcessor
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Exporting chosen pages as a PDF (the whole document, or a page selection) through
 * DocumentManager.exportSelectedPages, which the share and page-save tasks call.
 */
@RunWith(RobolectricTestRunner::class)
class PageExportTest {

    /**
     * A fresh folder per test for the source PDF.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        // The paths come first, because documentsPath is read from them on the next line.
        StoragePaths.initPaths(RuntimeEnvironment.getApplication(), "user")
        File(StoragePaths.documentsPath).mkdirs()
        // An empty document list, so the import starts from a clean registry.
        CacheRegistry.documentList = mutableListOf()
    }

    /** Waits for the processor, which works off the main thread and answers on it. */
    private class Outcome : PdfProcessingHost.PdfDocumentCallback {
        /**
         * Set by onFinished; it stays null until the export succeeds.
         */
        var document: PdfDocument? = null
        /**
         * Set by onError; the failing cases read it without calling await.
         */
        var error: PdfProcessingHost.PdfErrorCode? = null
        override fun onProcessorReady(processor: PdfProcessor) = Unit
        override fun onFinished(document: PdfDocument) { this.document = document }
        override fun onError(code: PdfProcessingHost.PdfErrorCode) { error = code }

        /**
         * Returns itself so that it can be chained after also.
         */
        fun await(): Outcome {
            // Deadline 20 s ahead; on timeout both fields stay null and the test's !! or assertion
            // fails.
            val end = System.currentTimeMillis() + 20_000
            while (document == null && error == null && System.currentTimeMillis() < end) {
                // Idling runs the callbacks posted to the main looper; the sleep gives the worker
                // thread time between polls.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            return this
        }
    }

    /**
     * The widths, cut to Int; since the source pages differ only in width, this list shows which
     * pages came out and in what order.
     */
    private fun widths(document: PdfDocument) = (0 until document.pageCount).map { document.getPageSize(it)!!.width.toInt() }

    @Test
    fun chosenPagesLeaveInDocumentOrderWithTheirOwnSize() {
        val source = tmp.newFile("Atlas.pdf")
        PDDocument().use { pd ->
            listOf(100f, 200f, 300f).forEach { pd.addPage(PDPage(PDRectangle(it, 400f))) }
            pd.save(source)
        }
        // Imported as a PDF with no extra options; the returned item key is used for lookup and
        // export.
        val item = DocumentManager.importDocument(source.path, "", DocumentKind.type_pdf, null, null, null, null, null)!!
        // Page keys in document order, read from a session opened on the imported item.
        val pages = PdfDocumentSession(DocumentManager.findFileItem(item, true)!!).pages!!.map { it.getKey() }

        val all = Outcome().also { DocumentManager.exportSelectedPages(item, pages, false, it) }.await()
        assertEquals(listOf(100, 200, 300), widths(all.document!!))

        // Worked case: asking for [third, first] gives widths [100, 300], so the export follows
        // document order, not request order.
        val two = Outcome().also { DocumentManager.exportSelectedPages(item, listOf(pages[2], pages[0]), false, it) }.await()
        assertEquals(listOf(100, 300), widths(two.document!!))

        // Flattened, with the PDF background (the default), the page is imported as well; its
        // objects are drawn in afterwards.
        val flat = Outcome().also { DocumentManager.exportSelectedPages(item, listOf(pages[1]), true, it) }.await()
        // Only the page count is checked for the flattened page.
        assertNotNull(flat.document)
        assertEquals(1, flat.document!!.pageCount)

        // Nothing to export: an unknown document or no matching page.
        assertEquals(PdfProcessingHost.PdfErrorCode.OTHERS, Outcome().also { DocumentManager.exportSelectedPages("nope", pages, false, it) }.error)
        // A real document with an unknown page key gets the same error, reported before the export
        // call returns.
        assertEquals(PdfProcessingHost.PdfErrorCode.OTHERS, Outcome().also { DocumentManager.exportSelectedPages(item, listOf("nope"), false, it) }.error)
    }
}
