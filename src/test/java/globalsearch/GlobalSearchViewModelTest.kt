package globalsearch

import android.app.Activity
import android.content.Context
import android.os.Looper
import app.document.core.DocumentManager
import app.document.core.SearchResultType
import app.drawing.model.DocumentKind
import app.drawing.model.StoragePaths
import com.belvirix.androidpdfium.PdfLibrary
import com.belvirix.flexcilnote.data.globalSearch.GlobalSearchManager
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

/** The search index built at import (10.2). */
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
}
