package app.pdf.session

import android.content.Context
import app.document.core.DocumentManager
import app.drawing.model.DocumentKind
import app.drawing.model.StoragePaths
import com.belvirix.androidpdfium.PdfLibrary
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination

/** Test documents for the editor tests: a PDF made here, imported into the library as the import job does. */
object EditorTestDocuments {

    /**
     * Imports a PDF of [pages] 300 x 400 pt pages (page i has a black bar (i + 1) * 20 pt tall at
     * its top, and the text [words] (i) when given) as a document of [kind], and returns its
     * file-item key (what `openfilekey` carries).
     */
    fun importPdf(context: Context, pages: Int, kind: DocumentKind = DocumentKind.type_pdf, name: String = "Lesson", words: List<String> = emptyList()): String {
        StoragePaths.initPaths(context, "user")
        PdfLibrary.initialize()
        val file = File(context.cacheDir, "$name.pdf")
        PDDocument().use { pd ->
            for (i in 0 until pages) {
                val page = PDPage(PDRectangle(300f, 400f))
                pd.addPage(page)
                PDPageContentStream(pd, page).use { cs ->
                    cs.setNonStrokingColor(0f, 0f, 0f)
                    cs.addRect(0f, 400f - (i + 1) * 20f, 300f, (i + 1) * 20f)
                    cs.fill()
                    words.getOrNull(i)?.let {
                        cs.beginText()
                        cs.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f)
                        cs.newLineAtOffset(20f, 300f)
                        cs.showText(it)
                        cs.endText()
                    }
                }
            }
            pd.save(file)
        }
        return DocumentManager.importDocument(file.path, "", kind, name, null, null, null, null)!!
    }

    /** The document key of the file item [fileKey]. */
    fun docKey(fileKey: String): String = DocumentManager.findByKey(fileKey, true)!!.getDocumentKey()!!

    /**
     * Imports a 2-page PDF of 300 x 400 pt pages (as [importPdf]) whose first page has two links:
     * [url] on the box 20..220 x 80..120 pt from its top left, page 2 on the box 20..220 x
     * 200..240 pt. Returns the file-item key.
     */
    fun importPdfWithLinks(context: Context, url: String): String {
        StoragePaths.initPaths(context, "user")
        PdfLibrary.initialize()
        val file = File(context.cacheDir, "Links.pdf")
        PDDocument().use { pd ->
            repeat(2) { pd.addPage(PDPage(PDRectangle(300f, 400f))) }
            val web = PDAnnotationLink().apply {
                rectangle = PDRectangle(20f, 280f, 200f, 40f)
                action = PDActionURI().also { it.uri = url }
            }
            val toPage = PDAnnotationLink().apply {
                rectangle = PDRectangle(20f, 160f, 200f, 40f)
                destination = PDPageFitDestination().also { it.page = pd.getPage(1) }
            }
            pd.getPage(0).annotations = listOf(web, toPage)
            pd.save(file)
        }
        return DocumentManager.importDocument(file.path, "", DocumentKind.type_pdf, "Links", null, null, null, null)!!
    }
}
