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
import androidx.recyclerview.widget.RecyclerView
import annotation.TypedAnnotation
import app.control.DrawingResources
import app.control.ViewMetrics
import app.drawing.model.ToolMode
import app.settings.ConfigManager
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.toolbar.pentool.PenToolAdapter
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pdfview.PdfView
import writing.pen.PenManager
import java.time.Duration

/**
 * The editor opened on a document of its own as the library opens it, and driven as a user drives
 * it: the floating toolbar's buttons, stylus touches on the pages.
 */
object EditorTestScreen {

    /**
     * Opens the editor (WritingViewActivity with `openfilekey`) on a new document of [pages]
     * pages, past the main screen, which clears the free-version flag of the education edition.
     */
    fun open(pages: Int): WritingViewActivity {
        val context = RuntimeEnvironment.getApplication()
        return open(context, EditorTestDocuments.importPdf(context, pages))
    }

    /** Opens the editor as the library opens it on file item [fileKey] and waits for its page. */
    fun open(context: Context, fileKey: String): WritingViewActivity {
        ViewMetrics.initDimensions(context)
        DrawingResources.loadResources(context)
        PdfView.isEduMode = true
        PenManager.initialize(context)
        ConfigManager.load()
        androidx.appcompat.app.u_2.g = false
        resetTools()
        // A main screen of an earlier test leaves its side menu listening to the process-wide recent documents.
        app.document.core.DocumentManager.fileCacheManager.cacheListener = null
        val intent = Intent(context, WritingViewActivity::class.java).putExtra("openfilekey", fileKey)
        val activity = Robolectric.buildActivity(WritingViewActivity::class.java, intent).setup().get()
        waitFor { activity.pdfView!!.isDisplayReady() }
        return activity
    }

    /**
     * The tool state lives in objects that outlast a test: the editor starts, and a test leaves
     * it, as the app does, in gesture mode with the first pen, no picked image and no text box
     * being edited.
     */
    fun resetTools() {
        ConfigManager.toolSettings.setInputMode(app.filemanager.option.InputMode.GESTURE)
        PenManager.forceEraser = false
        // The tool history keeps one step, which the editor may go back to: a pen both times.
        writing.pen.ToolState.setMode(writing.pen.ToolState.ToolType.Pen)
        PenManager.selectPen(0, false)
        PenManager.stickerBitmap = null
        // The open text box editor is kept in an object too: one left by a test would take the
        // next test's first touch to close it.
        Class.forName("app.editing.TextBoxEditorManager").getField("currentEditor").set(null, java.lang.ref.WeakReference<View>(null))
    }

    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // The reading that was met is the one checked: a second one may find a file the app is writing again.
        var met = condition()
        while (!met && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
            met = condition()
        }
        assertTrue(met)
    }

    fun idle(millis: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A second and a half of frames, drawn as the screen draws them: a fling runs on only as frames are drawn. */
    fun drawFrames(activity: WritingViewActivity) {
        val screen = activity.window.decorView
        val frame = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(screen.width, screen.height, android.graphics.Bitmap.Config.ARGB_8888))
        repeat(90) { idle(16); screen.draw(frame) }
    }

    /**
     * Takes the windows of the editors a test opened off the screen, as closing them does: a page
     * or picture load that ends after the test would otherwise lay one out while the next test
     * sets up, before it has an application.
     */
    fun closeWindows() {
        app.writing.WritingActivityRegistry.activities.mapNotNull { it?.get() as? WritingViewActivity }
            .forEach { it.windowManager.removeViewImmediate(it.window.decorView) }
        app.writing.WritingActivityRegistry.activities.clear()
    }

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

    /** The bitmap [view] (a page thumbnail) shows, once it has one. */
    fun shownBitmap(view: () -> View): android.graphics.Bitmap {
        var bitmap: android.graphics.Bitmap? = null
        waitFor { bitmap = ((view() as android.widget.ImageView).drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap; bitmap != null }
        return bitmap!!
    }

    /** Whether most of the row [fy] of its height down [bitmap] is dark, as a test page's black bar. */
    fun darkRow(bitmap: android.graphics.Bitmap, fy: Float): Boolean {
        val y = (bitmap.height * fy).toInt()
        return (0 until bitmap.width).map { bitmap.getPixel(it, y) }
            .count { android.graphics.Color.alpha(it) > 200 && android.graphics.Color.red(it) + android.graphics.Color.green(it) + android.graphics.Color.blue(it) < 150 } > bitmap.width / 2
    }

    fun <T : View> findAll(root: View, type: Class<T>, into: MutableList<T> = mutableListOf()): List<T> {
        if (type.isInstance(root)) into += type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) findAll(root.getChildAt(i), type, into)
        return into
    }

    private fun event(action: Int, x: Float, y: Float, down: Long, tool: Int): MotionEvent {
        val props = arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = tool })
        val coords = arrayOf(MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 0.5f })
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1, props, coords, 0, 0, 1f, 1f, 0, 0, 0x1002, 0)
    }

    /** Where [view]'s point ([x], [y]) lies in the editor's touch layer. */
    private fun onTouchLayer(activity: WritingViewActivity, view: View, x: Float, y: Float): PointF {
        val layer = activity.findViewById<View>(R.id.id_gestureConnectorView)
        val a = IntArray(2)
        val b = IntArray(2)
        view.getLocationInWindow(a)
        layer.getLocationInWindow(b)
        return PointF(x + a[0] - b[0], y + a[1] - b[1])
    }

    /** A stylus (or, with [tool], a finger) stroke through [points] of the page view. */
    fun stroke(activity: WritingViewActivity, points: List<PointF>, tool: Int = MotionEvent.TOOL_TYPE_STYLUS) {
        val layer = activity.findViewById<View>(R.id.id_gestureConnectorView)
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, p ->
            val at = onTouchLayer(activity, activity.pdfView!!, p.x, p.y)
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.lastIndex -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            if (i > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            layer.dispatchTouchEvent(event(action, at.x, at.y, down, tool))
        }
        idle()
    }

    /** A stylus (or, with [tool], a finger) tap on [view] at ([x], [y]) of it (its middle by default). */
    fun tap(activity: WritingViewActivity, view: View, x: Float = view.width / 2f, y: Float = view.height / 2f, tool: Int = MotionEvent.TOOL_TYPE_STYLUS) {
        val layer = activity.findViewById<View>(R.id.id_gestureConnectorView)
        val at = onTouchLayer(activity, view, x, y)
        val down = SystemClock.uptimeMillis()
        layer.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, at.x, at.y, down, tool))
        layer.dispatchTouchEvent(event(MotionEvent.ACTION_UP, at.x, at.y, down, tool))
        idle()
    }

    /** The first-run tips (stylus, then two masking ones), each closed by its close button with a finger, as a new user does. */
    fun closeFirstRunTips(activity: WritingViewActivity) = repeat(3) {
        fun shownTip() = activity.ballonPopupContainer?.let { findAll(it, com.belvirix.flexcilnote.ui.landing.WritingViewLandingUILayout::class.java) }?.firstOrNull { it.isShown }
        waitFor { shownTip() != null }
        fingerTap(activity, shownTip()!!.findViewById(R.id.id_close_btn))
        idle(500)
    }

    /** A finger tap at [view]'s middle, sent through the activity where the screen sends it. */
    fun fingerTap(activity: WritingViewActivity, view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val down = SystemClock.uptimeMillis()
        fun event(action: Int) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1,
            arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER }),
            arrayOf(MotionEvent.PointerCoords().apply { x = at[0] + view.width / 2f; y = at[1] + view.height / 2f; pressure = 1f }),
            0, 0, 1f, 1f, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0)
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN))
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_UP))
        idle()
    }

    /** A finger held at ([x], [y]) of the page view past the long-press time, then lifted. */
    fun longPress(activity: WritingViewActivity, x: Float, y: Float) {
        val layer = activity.findViewById<View>(R.id.id_gestureConnectorView)
        val at = onTouchLayer(activity, activity.pdfView!!, x, y)
        val down = SystemClock.uptimeMillis()
        layer.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, at.x, at.y, down, MotionEvent.TOOL_TYPE_FINGER))
        idle(1200)
        layer.dispatchTouchEvent(event(MotionEvent.ACTION_UP, at.x, at.y, down, MotionEvent.TOOL_TYPE_FINGER))
        idle()
    }

    /** The long-press menu's Add image at ([x], [y]) of the page view, [picture] picked from the gallery. */
    fun addPictureByLongPress(activity: WritingViewActivity, x: Float, y: Float, picture: java.io.File) {
        longPress(activity, x, y)
        fingerTap(activity, activity.findViewById(R.id.id_popupmenu_addimage))
        fingerTap(activity, activity.findViewById(R.id.id_image_gallery_container))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(picture)))
    }

    /** A closed loop of [radius] about ([cx], [cy]) of the page view. */
    fun circle(cx: Float, cy: Float, radius: Float): List<PointF> =
        (0..36).map { val a = it * Math.PI / 18; PointF(cx + radius * Math.cos(a).toFloat(), cy + radius * Math.sin(a).toFloat()) }

    /** A stroke along the corners [corners] of the page view, [per] points to a side. */
    fun polyline(vararg corners: PointF, per: Int = 12): List<PointF> {
        val out = ArrayList<PointF>()
        for (i in 0 until corners.size - 1) for (k in 0 until per) {
            val t = k / per.toFloat()
            out.add(PointF(corners[i].x + (corners[i + 1].x - corners[i].x) * t, corners[i].y + (corners[i + 1].y - corners[i].y) * t))
        }
        out.add(corners.last())
        return out
    }

    /** The floating toolbar's mode button: tapped, the editor goes from gesture to pen mode and back. */
    fun tapModeButton(activity: WritingViewActivity) {
        val button = activity.findViewById<View>(R.id.id_mode_btn)
        // The toolbar may hang off the left edge: the part of the button on screen is tapped.
        val a = IntArray(2)
        button.getLocationInWindow(a)
        tap(activity, button, maxOf(button.width / 2f, 3f - a[0]))
    }

    /** The floating toolbar's cell of tool [mode], scrolled into view. */
    fun toolCell(activity: WritingViewActivity, mode: ToolMode): View {
        val list = activity.findViewById<ViewGroup>(R.id.id_floating_toollistView)
            .findViewById<RecyclerView>(R.id.id_toolcollection_recyclerview)
        val position = (list.adapter as PenToolAdapter).itemList.indexOfFirst { (it as Pair<*, *>).second == mode.value }
        list.scrollToPosition(position)
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Picks the first pen of [type] from the floating toolbar's pens (the editor in pen mode). */
    fun pickPen(activity: WritingViewActivity, type: app.drawing.model.PenType) {
        val pens = activity.findViewById<ViewGroup>(R.id.id_floating_pentoollistView)
            .findViewById<RecyclerView>(R.id.id_pencollection_recyclerview)
        val index = (0 until PenManager.penCount).first { PenManager.getPen(it)!!.getPenType() == type }
        pens.scrollToPosition(index)
        idle()
        pens.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        idle()
    }

    /** The objects of page [pageIndex] of the editor's view, in page order. */
    fun pageObjects(activity: WritingViewActivity, pageIndex: Int = 0): List<TypedAnnotation> {
        val model = activity.pdfView!!.getPageModel(pageIndex) ?: return emptyList()
        val found = ArrayList<Pair<Int, TypedAnnotation>>()
        model.getObjectsByKeys(model.getAnnotationKeys(), found)
        return found.map { it.second }
    }

    /**
     * The share sheet [activity] opens next (request 4600): the text of each page of the PDF the
     * ACTION_SEND intent it offers hands on.
     */
    fun sharedPdfPages(activity: android.app.Activity): List<String> =
        org.apache.pdfbox.Loader.loadPDF(sharedPdf(activity)).use { pdf ->
            (1..pdf.numberOfPages).map { page ->
                org.apache.pdfbox.text.PDFTextStripper().apply { startPage = page; endPage = page }.getText(pdf).trim()
            }
        }

    /** The PDF the share sheet [activity] opens next (request 4600) hands on. */
    fun sharedPdf(activity: android.app.Activity): java.io.File {
        // The share provider keeps its roots for the process; each test has its own folders (the
        // share is handed on from the main thread, which runs only in the wait below).
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        var chooser: Intent? = null
        waitFor {
            chooser = chooser ?: generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .firstOrNull { it.intent.action == Intent.ACTION_CHOOSER && it.requestCode == 4600 }?.intent
            chooser != null
        }
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        org.junit.Assert.assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        return java.io.File(send.getStringExtra("flexciluri")!!)
    }
}
