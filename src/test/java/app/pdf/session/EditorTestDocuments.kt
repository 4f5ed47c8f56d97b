package app.pdf.session

import android.content.Context
import app.document.core.DocumentManager
import app.drawing.model.DocumentKind
import app.drawing.model.StoragePaths
import com.belvirix.androidpdfium.PdfLibrary
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDAppearanceContentStream
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream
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

    /**
     * Imports a 1-page PDF of a 300 x 400 pt page carrying a stamp annotation drawn by a black
     * 60 x 40 px picture on the box 60..180 x 120..200 pt from its top left. Returns the file-item key.
     */
    fun importPdfWithImageStamp(context: Context): String {
        StoragePaths.initPaths(context, "user")
        PdfLibrary.initialize()
        val file = File(context.cacheDir, "Stamp.pdf")
        PDDocument().use { pd ->
            val page = PDPage(PDRectangle(300f, 400f)).also { pd.addPage(it) }
            val picture = LosslessFactory.createFromImage(pd, java.awt.image.BufferedImage(60, 40, java.awt.image.BufferedImage.TYPE_INT_RGB))
            val look = PDAppearanceStream(pd).apply { bBox = PDRectangle(120f, 80f); resources = PDResources() }
            PDAppearanceContentStream(look).use { it.drawImage(picture, 0f, 0f, 120f, 80f) }
            page.annotations = listOf(PDAnnotationRubberStamp().apply {
                rectangle = PDRectangle(60f, 200f, 120f, 80f)
                appearance = PDAppearanceDictionary().apply { setNormalAppearance(look) }
            })
            pd.save(file)
        }
        return DocumentManager.importDocument(file.path, "", DocumentKind.type_pdf, "Stamp", null, null, null, null)!!
    }
}
