/*
 * Builds a one-page PDF with PDFBox in a temporary folder, then opens it through PdfDocument and
 * PdfPage to check the page count and size, render the page into a bitmap and read its text. The
 * page, text page and document are opened in that chain and closed in reverse.
 */
package com.belvirix.androidpdfium

import android.graphics.Bitmap
import android.graphics.Color
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opens a PDF made here through PdfDocument/PdfPage, as the app does, and reads it back. */
@RunWith(RobolectricTestRunner::class)
class PdfDocumentTest {

    /**
     * TemporaryFolder removes sample.pdf after the test, so each run writes a fresh file.
     */
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun loadsPdfReadsSizeRendersPageAndExtractsText() {
        // A 300 x 400 pt page: left half filled black, a line of text on the right.
        val file = folder.newFile("sample.pdf")
        PDDocument().use { pd ->
            val page = PDPage(PDRectangle(300f, 400f))
            pd.addPage(page)
            PDPageContentStream(pd, page).use { cs ->
                cs.setNonStrokingColor(0f, 0f, 0f)
                // PDF coordinates start at the bottom-left, so this rectangle covers x 0 to 150
                // over the full 400 pt height: the left half.
                cs.addRect(0f, 0f, 150f, 400f)
                cs.fill()
                cs.beginText()
                cs.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 14f)
                // The text starts at x 170, right of the black half, and 50 pt below the top edge.
                cs.newLineAtOffset(170f, 350f)
                cs.showText("Hello notes")
                cs.endText()
            }
            pd.save(file)
        }

        val document = PdfDocument(file.path)
        assertEquals(1, document.pageCount)
        val size = document.getPageSize(0)
        assertNotNull(size)
        assertEquals(300f, size!!.width, 0.01f)
        assertEquals(400f, size.height, 0.01f)

        val page = document.loadPage(0)!!
        // Rendered at half size, the way the app renders thumbnails into its own bitmap.
        val bitmap = Bitmap.createBitmap(150, 200, Bitmap.Config.ARGB_8888)
        // The 150 x 200 bitmap is half the 300 x 400 pt page, so the black half lands at x 0 to
        // 75: pixel (20, 100) falls in it, while (140, 190) lies in the white right half, well
        // below the text near the top.
        assertTrue(page.renderPageWithBitmap(bitmap, 0, 0, 150, 200, 0, 0))
        assertEquals(Color.BLACK, bitmap.getPixel(20, 100))
        assertEquals(Color.WHITE, bitmap.getPixel(140, 190))

        val textPage = page.textPage!!
        // Reading from character 0 for the full character count returns the page's whole text.
        assertEquals("Hello notes", textPage.getText(0, textPage.getCharsCount()))
        // The text page is closed before the page it came from, and the page before its document.
        textPage.close()
        page.close()
        document.close()
    }
}
