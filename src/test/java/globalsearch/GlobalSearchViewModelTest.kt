package globalsearch

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import app.document.core.DocumentManager
import app.document.core.SearchResultType
import app.documents.SearchResultAdapter
import app.drawing.model.DocumentKind
import app.drawing.model.StoragePaths
import com.belvirix.androidpdfium.PdfLibrary
import com.belvirix.flexcilnote.data.globalSearch.GlobalSearchManager
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.SearchDocumentLayout
import java.io.File
import java.lang.ref.WeakReference
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The search index built at import (10.2) and the search across all documents (10.1). */
@RunWith(RobolectricTestRunner::class)
class GlobalSearchViewModelTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Imports a two-page PDF with a line of text on each page; returns its document key. */
    private fun importLesson(context: Context, lines: List<String>): String {
        PdfLibrary.initialize()
        val file = File(context.cacheDir, "Biology.pdf")
        PDDocument().use { pd ->
            for (line in lines) {
                val page = PDPage(PDRectangle(300f, 400f))
                pd.addPage(page)
                PDPageContentStream(pd, page).use { cs ->
                    cs.beginText()
                    cs.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                    cs.newLineAtOffset(20f, 300f)
                    cs.showText(line)
                    cs.endText()
                }
            }
            pd.save(file)
        }
        val fileKey = DocumentManager.importDocument(file.path, "", DocumentKind.type_pdf, "Biology", null, null, null, null)!!
        return DocumentManager.findByKey(fileKey, true)!!.getDocumentKey()!!
    }

    /** Runs the main looper (and the IO work it waits on) until [done] holds, for at most 20 s. */
    private fun waitFor(done: () -> Boolean) {
        repeat(200) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }

    private fun searchIndex(): GlobalSearchViewModel {
        StoragePaths.initPaths(activity, "user")
        File(StoragePaths.documentsPath).mkdirs()
        GlobalSearchManager.initialize(activity, CoroutineScope(SupervisorJob()))
        val model = GlobalSearchManager.repository!!
        // The main screen hands the index to the library, which feeds it at import.
        DocumentManager.cachedDocumentRef = WeakReference(model)
        return model
    }

    @Test
    fun importIndexesTheTextOfEachPage() {
        val model = searchIndex()
        val docKey = importLesson(activity, listOf("Photosynthesis makes sugar", "Mitochondria make energy"))

        waitFor { model.repository.getDocument(docKey)?.isCompleteSync() == true && model.repository.getAllContents(docKey).size == 2 }
        val texts = model.repository.getAllContents(docKey).map { it.content!! }
            .filter { it.getContentType() == SearchResultType.PdfText }
            .associate { it.pageIndex to it.getContent().trim() }
        assertEquals(mapOf(1 to "Photosynthesis makes sugar", 2 to "Mitochondria make energy"), texts)
    }

    @Test
    fun searchPanelListsTheDocumentsPagesThatHoldTheText() {
        searchIndex()
        val panel = LayoutInflater.from(activity).inflate(R.layout.filem_search_layout, null) as SearchDocumentLayout
        val model = panel.searchManager!!
        val docKey = importLesson(activity, listOf("Photosynthesis makes sugar", "Mitochondria make energy"))
        waitFor { model.repository.getDocument(docKey)?.isCompleteSync() == true && model.repository.getAllContents(docKey).size == 2 }

        val field = panel.findViewById<EditText>(R.id.id_search_text)
        field.setText("mitochondria")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)

        fun hits() = panel.resultAdapter!!.sectionAdapters.values.mapNotNull { it.section }.filter { it.docKey == docKey }
        waitFor { hits().isNotEmpty() }
        assertTrue(panel.items.contains(SearchResultAdapter.Item(SearchResultAdapter.ItemType.CONTENT_TITLE, docKey)))
        val pages = hits().single().items!!
        assertEquals(listOf(2), pages.map { it.pageIndex })
        assertTrue(pages[0].snippet, pages[0].snippet.contains("Mitochondria make energy"))
    }
}
