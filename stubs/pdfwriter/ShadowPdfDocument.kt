// Stand-in for Android's PDF writer, android.graphics.pdf.PdfDocument, whose native part (Skia's PDF
// backend) Robolectric does not have. Registered as a Robolectric shadow in
// src/test/resources/robolectric.properties. Each page is drawn on a bitmap of the page's size;
// writeTo puts the finished pages, one image each, into a PDF made with Apache PDFBox. Only the
// members the app calls are here: the constructor, startPage, finishPage, writeTo and close.
package pdfwriter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val open = HashMap<PdfDocument.Page, Bitmap>()
    private val finished = ArrayList<Bitmap>()

    @Implementation
    protected fun __constructor__() {
    }

    /** A page whose canvas draws on a bitmap of the page's size in points. */
    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        // Page's constructor is private to the framework.
        val page = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(Canvas(bitmap), pageInfo)
        open[page] = bitmap
        return page
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        open.remove(page)?.let { finished.add(it) }
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        PDDocument().use { pd ->
            for (bitmap in finished) {
                val w = bitmap.width
                val h = bitmap.height
                val pixels = IntArray(w * h)
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
                val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, w, h, pixels, 0, w) }
                val page = PDPage(PDRectangle(w.toFloat(), h.toFloat()))
                pd.addPage(page)
                PDPageContentStream(pd, page).use { it.drawImage(LosslessFactory.createFromImage(pd, image), 0f, 0f, w.toFloat(), h.toFloat()) }
            }
            pd.save(out)
        }
    }

    @Implementation
    fun close() {
        open.clear()
        finished.clear()
    }
}
