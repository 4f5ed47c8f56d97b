package app.pdf.session

import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.u_2
import app.control.DrawingResources
import app.control.ViewMetrics
import app.settings.ConfigManager
import com.belvirix.flexcilnote.activities.WritingViewActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pdfview.PdfView
import writing.pen.PenManager
import java.time.Duration

/** The editor opened as the library opens a document, and the touches and waits its tests share. */
object EditorTestScreen {

    /** Opens WritingViewActivity on file item [fileKey] (`openfilekey`) and waits for its page. */
    fun open(context: Context, fileKey: String): WritingViewActivity {
        // The library is the education main screen, which clears the free-version flag.
        u_2.g = false
        ViewMetrics.initDimensions(context)
        DrawingResources.loadResources(context)
        PdfView.isEduMode = true
        PenManager.initialize(context)
        ConfigManager.load()
        val intent = Intent(context, WritingViewActivity::class.java).putExtra("openfilekey", fileKey)
        val activity = Robolectric.buildActivity(WritingViewActivity::class.java, intent).setup().get()
        waitFor { activity.pdfView!!.isDisplayReady() }
        return activity
    }

    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            idle(50)
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    fun idle(millis: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * A finger tap on [child] ([fx] of its width from its left, at half its height), delivered
     * through [parent] (a list) as the screen does.
     */
    fun tap(parent: View, child: View = parent, fx: Float = 0.5f) {
        val x = child.left + child.width * fx
        val y = child.top + child.height / 2f
        val t = SystemClock.uptimeMillis()
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /** Types [text] into the field of the dialog shown last and presses its OK button. */
    fun answerDialog(text: String? = null) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        if (text != null) findAll(dialog.window!!.decorView, android.widget.EditText::class.java).single().setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** A pen stroke across the top left of page [pageIndex], through the page view's pen entry points. */
    fun drawStroke(activity: WritingViewActivity, pageIndex: Int) {
        val view = activity.pdfView!!
        val page = view.getPageRect(pageIndex)
        view.beginPenStroke(0.5f, PointF(page.left + 20f, page.top + 60f))
        for (i in 1..10) view.handleDrawingMove(0.5f, PointF(page.left + 20f + i * 8f, page.top + 60f + i * 4f), null)
        view.onPenUp(0.5f, PointF(page.left + 100f, page.top + 100f))
    }

    fun <T : View> findAll(root: View, type: Class<T>, into: MutableList<T> = mutableListOf()): List<T> {
        if (type.isInstance(root)) into += type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) findAll(root.getChildAt(i), type, into)
        return into
    }
}
