package app.pdf.session

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import app.control.DrawingResources
import app.control.ViewMetrics
import app.settings.ConfigManager
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pdfview.PdfView
import writing.pen.PenManager
import java.time.Duration

/** The editor opened on a test document the way the library opens it, for the editor's screen tests. */
object EditorScreen {

    /** WritingViewActivity with a new document of [pages] pages in `openfilekey`, once its first page is laid out. */
    fun openEditor(pages: Int): WritingViewActivity {
        val context = RuntimeEnvironment.getApplication()
        val fileKey = EditorTestDocuments.importPdf(context, pages)
        ViewMetrics.initDimensions(context)
        DrawingResources.loadResources(context)
        PdfView.isEduMode = true
        PenManager.initialize(context)
        ConfigManager.load()
        // Tests before may have left another tool picked.
        EditorTestScreen.resetTools()
        // A main screen of an earlier test leaves its side menu listening to the process-wide recent documents.
        app.document.core.DocumentManager.fileCacheManager.cacheListener = null
        val intent = Intent(context, WritingViewActivity::class.java).putExtra("openfilekey", fileKey)
        val activity = Robolectric.buildActivity(WritingViewActivity::class.java, intent).setup().get()
        val view = activity.pdfView!!
        try {
            waitFor { view.isDisplayReady() }
        } catch (e: AssertionError) {
            throw AssertionError("not shown: key=${view.getCurDocumentKey()} size=${view.width}x${view.height} " +
                "pages=${view.getPageCount()} fragmentView=${activity.writingFragment?.view} shown=${view.isShown}")
        }
        return activity
    }

    /** Runs the main looper until [condition] holds, for at most ten seconds. */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /** Draws the view as the screen would and returns the colour at a point of the page (fractions of it). */
    fun pixelOnPage(view: AnnotationPDFView, pageIndex: Int, fx: Float, fy: Float): Int {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val rect = view.getPageRect(pageIndex)
        return bitmap.getPixel((rect.left + rect.width() * fx).toInt(), (rect.top + rect.height() * fy).toInt())
    }
}
