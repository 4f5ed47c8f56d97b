/*
 * Tests DocumentManager's page operations on documents imported through EditorTestDocuments:
 * inserting blank pages, removing pages, copying a page and moving dragged pages. Each test reads
 * the resulting order back through pageKeys. Where a test checks what a page draws from, it
 * compares the attachmentPage of the session's page pointers.
 */
package app.document.core

import app.braronor.callbacks.PdfPageMovingInfo
import app.callbacks2.ScrollListener
import app.drawing.model.DocumentKind
import app.pdf.session.EditorTestDocuments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The page manager's page operations on a document's page list. */
@RunWith(RobolectricTestRunner::class)
class DocumentPagesTest {
    /**
     * The Robolectric application serves as the Android context for imports and page inserts.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Page keys in the document's current order; the !! fail the test when the document or its
     * page list is missing.
     */
    private fun pageKeys(docKey: String): List<String> =
        DocumentManager.getDocumentByKey(docKey)!!.pages!!.map { it.key }

    @Test
    fun blankPageAddedToANoteGoesAfterThePageItCopies() {
        // importPdf returns a file key, and docKey turns it into the key the page calls take.
        val docKey = EditorTestDocuments.docKey(EditorTestDocuments.importPdf(context, 2, DocumentKind.type_note))
        val before = pageKeys(docKey)
        // Index 1 is between the two imported pages; the returned value is the new page's key,
        // which the assertion compares with the page list.
        val added = DocumentManager.insertBlankPage(1, context, docKey)!!
        // Past the end it appends.
        val appended = DocumentManager.insertBlankPage(9, context, docKey)!!

        // Worked order: [P0, P1] becomes [P0, added, P1] after inserting at 1; inserting at 9,
        // past the end, gives [P0, added, P1, appended].
        assertEquals(listOf(before[0], added, before[1], appended), pageKeys(docKey))
        val session = DocumentManager.getDocumentByKey(docKey)!!
        // The blank page at position 1 has the same attachment page index as page 0, the page
        // before it.
        assertEquals(session.getPagePointer(0)!!.attachmentPage!!.index, session.getPagePointer(1)!!.attachmentPage!!.index)
    }

    @Test
    fun deletedPagesLeaveTheDocumentAndTheLastOneTakesTheDocumentAway() {
        val fileKey = EditorTestDocuments.importPdf(context, 3)
        val docKey = EditorTestDocuments.docKey(fileKey)
        val keys = pageKeys(docKey)

        // Removing the middle page of three returns true and keeps the other two in their order.
        assertTrue(DocumentManager.removePagesFromDocument(docKey, listOf(keys[1]), ArrayList(), false))
        assertEquals(listOf(keys[0], keys[2]), pageKeys(docKey))

        // Removing the last two pages empties the document, after which its file item is no longer
        // found by the file key.
        assertTrue(DocumentManager.removePagesFromDocument(docKey, listOf(keys[0], keys[2]), ArrayList(), false))
        assertNull(DocumentManager.findByKey(fileKey, true))
    }

    @Test
    fun duplicatedPageIsACopyPlacedAfterTheOriginal() {
        val docKey = EditorTestDocuments.docKey(EditorTestDocuments.importPdf(context, 2))
        val keys = pageKeys(docKey)
        var completed = false
        // Only onComplete matters here; since completed is checked right after the call, the copy
        // must finish and report within the call.
        DocumentManager.copyPagesToDocument(context, docKey, listOf(keys[0]), ArrayList(), object : ScrollListener {
            override fun onScrolled(deltaY: Int) {}
            override fun onDismiss() {}
            override fun onComplete() {
                completed = true
            }
        })

        assertTrue(completed)
        val after = pageKeys(docKey)
        assertEquals(3, after.size)
        // The original pages keep their keys at positions 0 and 2, with the copy between them.
        assertEquals(listOf(keys[0], keys[1]), listOf(after[0], after[2]))
        assertNotEquals(keys[0], after[1])
        val session = DocumentManager.getDocumentByKey(docKey)!!
        val original = session.getPagePointer(0)!!.attachmentPage!!
        val copy = session.getPagePointer(1)!!.attachmentPage!!
        // The copy refers to the same file and page index as the original, so both show the same
        // PDF page.
        assertEquals(original.file to original.index, copy.file to copy.index)
    }

    @Test
    fun draggedPagesMoveAsABlockInDocumentOrder() {
        val fileKey = EditorTestDocuments.importPdf(context, 4)
        val docKey = EditorTestDocuments.docKey(fileKey)
        val (a, b, c, d) = pageKeys(docKey)
        // Picked D then B, dropped on A: they land before A in the order the document had them.
        DocumentManager.moveDraggedItems(PdfPageMovingInfo(fileKey, listOf(d, b)), 0, ArrayList())
        // Worked order: from [a, b, c, d], moving {d, b} to index 0 takes them out in document
        // order (b before d) and puts them before a, giving [b, d, a, c].
        assertEquals(listOf(b, d, a, c), pageKeys(docKey))
        // Dropped past the last page: appended.
        DocumentManager.moveDraggedItems(PdfPageMovingInfo(fileKey, listOf(b)), 9, ArrayList())
        // From [b, d, a, c], index 9 is past the four pages, so b moves to the end.
        assertEquals(listOf(d, a, c, b), pageKeys(docKey))
    }
}
