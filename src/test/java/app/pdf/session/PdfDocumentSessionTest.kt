package app.pdf.session

import app.document.core.DocumentManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Bookmarks and outlines of an open document, kept with the document on disk. */
@RunWith(RobolectricTestRunner::class)
class PdfDocumentSessionTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun openSession(pages: Int): PdfDocumentSession {
        val fileKey = EditorTestDocuments.importPdf(context, pages)
        return DocumentManager.getDocumentByKey(EditorTestDocuments.docKey(fileKey))!!
    }

    @Test
    fun bookmarkedPageIsSavedAndFoundWhenTheDocumentOpensAgain() {
        val session = openSession(3)
        // A page index the document doesn't have bookmarks nothing.
        assertNull(session.addBookmark("Nowhere", 7))
        session.addBookmark("Chapter 2", 1)!!

        val reopened = PdfDocumentSession(session.fileItem)
        val marks = reopened.namedDests!!
        assertEquals(listOf("Chapter 2"), marks.map { it.getName() })
        assertEquals(session.getPageKey(1), marks.single().getPageKey())
    }

    @Test
    fun outlinesAreAddedRemovedAndDroppedWithTheirPage() {
        val session = openSession(3)
        session.addOutline("Intro", 0)!!
        val second = session.addOutline("Practice", 1)!!
        val nested = session.addOutline("Answers", 2)!!
        // Nested under "Practice" as the outline editor does; removing it names its parent.
        session.outlines.remove(nested)
        second.children.add(nested)
        session.saveOutlines()
        assertEquals(second.getKey(), session.removeOutline(nested, true))

        var reopened = PdfDocumentSession(session.fileItem)
        assertEquals(listOf("Intro", "Practice"), reopened.outlines.map { it.getName() })
        assertEquals(session.getPageKey(1), reopened.outlines[1].getLink())
        assertEquals(0, reopened.outlines[1].children.size)

        // The page of "Intro" leaves the document: its outline goes too.
        DocumentManager.removePagesFromDocument(session.docKey, listOf(session.getPageKey(0)!!), ArrayList(), false)
        reopened = PdfDocumentSession(session.fileItem)
        reopened.pruneOrphanOutlines()
        assertEquals(listOf("Practice"), PdfDocumentSession(session.fileItem).outlines.map { it.getName() })
    }
}
