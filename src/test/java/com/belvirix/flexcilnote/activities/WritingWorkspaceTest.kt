package com.belvirix.flexcilnote.activities

import android.content.ClipData
import android.content.ClipDescription
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.Color
import android.graphics.PointF
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import annotation.TypedAnnotation
import app.display.PresentationMode
import app.display.ResourceIds
import app.document.core.RecentDocuments
import app.drawing.model.AnnotationType
import app.pdf.session.EditorScreen.openEditor
import app.pdf.session.EditorScreen.pixelOnPage
import app.pdf.session.EditorScreen.waitFor
import app.pdf.session.EditorTestDocuments
import app.pdf.session.EditorTestScreen
import app.control.ViewMetrics
import app.settings.ConfigManager
import app.settings.DisabledLandingSettings
import app.viewmode.ColorFilterMode
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.pentools.PenEditingLayout
import com.belvirix.flexcilnote.ui.landing.WritingViewLandingUILayout
import com.belvirix.flexcilnote.writingView.toolbar.pentool.PenButtonView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import writing.pen.PenManager
import java.io.File
import java.time.Duration

/**
 * The editor's workspace from its own controls: view options, page moves and full screen,
 * the tab menu, the popup note, drops, presentation, first-run tips.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WritingWorkspaceTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun resetViewerOptions() {
        app.pdf.session.EditorTestScreen.closeWindows()
        ConfigManager.viewerSettings.setPdfColorFilterMode(ColorFilterMode.NORMAL)
        // The app's default: pages side by side.
        ConfigManager.viewerSettings.setHorzScroll(true, true)
        app.pdf.settings.AppSettings.syncSettings.setKeepScreenOn(false)
        ConfigManager.viewerSettings.setPresentationMode(PresentationMode.MIRRORING.value)
        ConfigManager.viewerSettings.setHideAllAnnotations(false)
    }

    @Test
    fun settingsButtonAppliesNightModeVerticalScrollAndKeepScreenOn() {
        val activity = openEditor(2)
        val view = activity.pdfView!!
        activity.findViewById<View>(R.id.id_toolbar_btnsettings).performClick()
        activity.findViewById<View>(R.id.id_colorfiltermode_night).performClick()
        // The white page is drawn inverted.
        waitFor { pixelOnPage(view, 0, 0.5f, 0.6f) == Color.BLACK }

        activity.findViewById<View>(R.id.id_vertscroll).performClick()
        waitFor { !view.layoutConfig.isHorizontal && view.isDisplayReady() }
        assertEquals(2, view.getPageCount())

        activity.findViewById<Switch>(R.id.id_switch_keep_screen_on).performClick()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun scrollHandleTapAsksForAPageAndRefusesOnePastTheEnd() {
        val activity = openEditor(3)
        val view = activity.pdfView!!
        val handle = activity.writingFragment!!.scrollHandle!!
        val at = PointF(handle.x + 5f, handle.y + 5f)
        handle.onStart(1, at, at)
        handle.onEnd(at, at)
        waitFor { activity.modalPopup?.isShown == true }
        val popup = activity.modalPopup!!
        val field = popup.findViewById<TextView>(R.id.id_edit_pagenum)

        field.text = "4"
        popup.findViewById<View>(R.id.id_confirm).performClick()
        assertEquals(context.getString(R.string.wrong_pagemove_range), popup.findViewById<TextView>(R.id.id_sub_textview).text.toString())
        assertEquals(0, view.getCurrentPage())

        field.text = "3"
        popup.findViewById<View>(R.id.id_confirm).performClick()
        waitFor { view.getCurrentPage() == 2 }

        // The page history bar shows with the scroll; a tap on its back side, as the writing
        // view routes touches, returns toward the page the move left.
        val back = view.findViewById<View>(R.id.ll_page_history_prev)
        waitFor { back.isShown && back.width > 0 }
        val rect = app.control.ViewMetrics.getRectInWritingView(back)
        val tap = PointF(rect.exactCenterX(), rect.exactCenterY())
        val session = activity.writingFragment!!.findHandlerAt(tap)
        assertTrue(session === activity.writingFragment!!.pageHistoryHandle)
        session!!.onStart(1, tap, tap)
        session.onEnd(tap, tap)
        waitFor { view.getCurrentPage() < 2 }
    }

    @Test
    fun scrollHandleDragShowsThePageGuideAndMovesOn() {
        val activity = openEditor(3)
        val view = activity.pdfView!!
        val fragment = activity.writingFragment!!
        val handle = fragment.scrollHandle!!
        val guide = fragment.guideContainer!!.pageSliderMovingGuideView!!
        // Dragged along its track to the end, in small steps as a finger moves (the handle reads
        // the coordinate of the scroll direction).
        val start = PointF(handle.x + 5f, handle.y + 5f)
        handle.onStart(1, start, start)
        var at = start
        for (step in 1..12) {
            at = PointF(start.x + step * view.width / 10f, start.y + step * view.height / 10f)
            handle.onMove(at, at)
        }
        assertEquals(View.VISIBLE, guide.visibility)
        assertEquals("/ 3", guide.maxPageNumView!!.text.toString())
        // The guide names the first page on screen ("2" or "2 - 3"); the view stays there.
        val shown = guide.pageNumView!!.text.toString().substringBefore(" ").toInt()
        assertTrue(shown > 1)
        handle.onEnd(at, at)
        waitFor { view.getCurrentPage() == shown - 1 }
        assertEquals(View.GONE, guide.visibility)
    }

    /** Whether the line EditorTestScreen.drawStroke draws on page 1 shows in [bitmap] of the page view. */
    private fun strokeShown(view: AnnotationPDFView, bitmap: Bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }): Boolean {
        val page = view.getPageRect(0)
        return (1..9).any { i -> bitmap.getPixel((page.left + 20f + i * 8f).toInt(), (page.top + 60f + i * 4f).toInt()) != Color.WHITE }
    }

    @Test
    fun hideAnnotationsSwitchHidesTheStrokesUntilTurnedOnAgain() {
        val activity = openEditor(1)
        val view = activity.pdfView!!
        waitFor { pixelOnPage(view, 0, 0.5f, 0.02f) == Color.BLACK }
        EditorTestScreen.drawStroke(activity, 0)
        assertTrue(strokeShown(view))
        activity.findViewById<View>(R.id.id_toolbar_btnsettings).performClick()
        val showAll = activity.findViewById<Switch>(R.id.id_switch_show_allannotations)
        showAll.performClick()
        assertFalse(strokeShown(view))
        showAll.performClick()
        assertTrue(strokeShown(view))
    }

    @Test
    fun modeButtonWithAnnotationsHiddenEntersAndLeavesFullScreen() {
        val activity = openEditor(1)
        val mode = activity.findViewById<View>(R.id.id_toolbar_btn_gesturemode)
        fun fullScreen() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
        // With the annotations on show the button only switches to pen mode.
        mode.performClick()
        assertFalse(fullScreen())
        assertTrue(ConfigManager.isPenMode())
        activity.findViewById<View>(R.id.id_toolbar_btnsettings).performClick()
        activity.findViewById<Switch>(R.id.id_switch_show_allannotations).performClick()
        assertTrue(ConfigManager.isHideAllAnnotations())
        mode.performClick()
        assertTrue(fullScreen())
        mode.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(fullScreen())
    }

    @Test
    fun tabMenuClosesTheOtherDocuments() {
        val activity = openEditor(1)
        val fragment = activity.writingFragment!!
        val view = activity.pdfView!!
        val first = view.getCurDocumentKey()!!
        val secondFile = EditorTestDocuments.importPdf(context, 2, name = "Homework")
        val second = EditorTestDocuments.docKey(secondFile)
        assertTrue(fragment.openDocument(secondFile, null, null, false))
        waitFor { view.getCurDocumentKey() == second && view.isDisplayReady() }
        assertTrue(RecentDocuments.recentKeys.contains(first))

        activity.findViewById<View>(R.id.id_moredoc_btn).performClick()
        activity.findViewById<View>(R.id.id_close_other_menu).performClick()
        waitFor { RecentDocuments.recentKeys == listOf(second) }
        assertEquals(second, view.getCurDocumentKey())
    }

    /** A finger (or, with [tool], a stylus) drag through [points] of the window, as the screen hands it to the activity. */
    private fun fingerDrag(activity: WritingViewActivity, vararg points: PointF, tool: Int = MotionEvent.TOOL_TYPE_FINGER) {
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, p ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.lastIndex -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            val props = arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = tool })
            val coords = arrayOf(MotionEvent.PointerCoords().apply { x = p.x; y = p.y; pressure = 1f })
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 30L, action, 1, props, coords, 0, 0, 1f, 1f, 0, 0, 0x1002, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
        }
        EditorTestScreen.idle()
    }

    /** The point [fx] of [v]'s width from its left, at half its height, in the window. */
    private fun onScreen(v: View, fx: Float = 0.5f): PointF {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        return PointF(at[0] + v.width * fx, at[1] + v.height / 2f)
    }

    private fun fingerTap(activity: WritingViewActivity, v: View) = onScreen(v).let { fingerDrag(activity, it, it) }

    /** A finger drag of the popup note by its title from [from] (its free end by default) by ([dx], [dy]). */
    private fun dragTitle(activity: WritingViewActivity, dx: Float, dy: Float, from: PointF? = null) {
        val title = activity.findViewById<View>(R.id.id_popup_note_titletext_container)
        val at = from ?: onScreen(title, 0.95f)
        fingerDrag(activity, at, PointF(at.x + dx / 2, at.y + dy / 2), PointF(at.x + dx, at.y + dy))
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun popupNoteOpensBesideTheDocumentShowsOnePickedAndCloses() {
        // The library's lists are process-wide: the selector lists this test's documents only.
        app.pdf.session.CacheRegistry.documentList = mutableListOf()
        app.document.core.DocumentManager.documentItems.clear()
        val homework = EditorTestDocuments.importPdf(context, 1, name = "Homework")
        val activity = openEditor(2)
        val fragment = activity.writingFragment!!
        val view = activity.pdfView!!
        val docKey = view.getCurDocumentKey()
        EditorTestScreen.closeFirstRunTips(activity)
        activity.findViewById<View>(R.id.id_toolbar_btn_popupnote).performClick()
        val popup = fragment.popupNoteContainer!!
        waitFor { popup.isShown && fragment.getPopupNotePdfView()?.isDisplayReady() == true }
        // On a 1280x800 screen it opens at a usable height, sized from the writing area below the toolbar.
        val area = activity.findViewById<View>(R.id.id_writing_mainfragment_contents_container)
        assertTrue(popup.height > area.height / 2)
        // A finger drags it by its title bar (where the floating toolbar leaves it free) by the finger's distance.
        val x0 = popup.x
        val y0 = popup.y
        dragTitle(activity, -150f, 120f)
        assertEquals(x0 - 150f, popup.x, 1f)
        assertEquals(y0 + 120f, popup.y, 1f)
        // Dragged low, the pane is cut at the writing area's bottom instead of running past it.
        assertEquals(area.height.toFloat(), popup.y + popup.height, 2f)
        // Flung past the right edge, a 20 dp strip of its title stays on screen, and brings it back.
        dragTitle(activity, 2000f, 0f)
        val edge = ViewMetrics.screenSize.width - 20f * ViewMetrics.density
        assertEquals(edge, popup.x, 1f)
        dragTitle(activity, -700f, 0f, onScreen(activity.findViewById(R.id.id_popup_note_titletextview), 0f).apply { x += 10f })
        assertEquals(edge - 700f, popup.x, 1f)
        // The title's button lists the documents; the one picked shows in the note.
        fingerTap(activity, popup.findViewById(R.id.id_popup_note_titletextview_btn))
        waitFor { activity.findViewById<RecyclerView>(R.id.id_popupnote_recentlist_recyclerview)?.let { it.isShown && it.childCount > 0 } == true }
        val rows = activity.findViewById<RecyclerView>(R.id.id_popupnote_recentlist_recyclerview)
        rows.children.first { it.findViewById<TextView>(R.id.id_doctitle_view).text == "Homework" }.performClick()
        val homeworkKey = EditorTestDocuments.docKey(homework)
        waitFor { fragment.getPopupNotePdfView()?.getCurDocumentKey() == homeworkKey }
        waitFor { activity.ballonPopupContainer?.isShown != true }
        waitFor { popup.findViewById<TextView>(R.id.id_popup_note_titletextview).text == "Homework" }
        // A finger held on its title bar picks the note's PDF up: the bottom drop target shows its lock.
        val held = onScreen(activity.findViewById(R.id.id_popup_note_titletext_container), 0.95f)
        fingerDrag(activity, *Array(40) { held })
        val lock = activity.writingFragment!!.getDropHereBottomPopup()!!.findViewById<ImageView>(R.id.id_activate_drophere_img)
        assertEquals(R.drawable.ic_popupnote_drop_here_lock, shadowOf(lock.drawable).createdFromResId)
        // Its page is drawn upright: the bar across its top.
        val note = fragment.getPopupNotePdfView()!!
        waitFor { pixelOnPage(note, 0, 0.5f, 0.02f) == Color.BLACK }
        // Its document picker and close button carry their words.
        assertTrue(popup.findViewById<ImageView>(R.id.id_popup_note_titletextview_btn).drawable is BitmapDrawable)
        assertTrue(popup.findViewById<ImageView>(R.id.id_popupnote_closebtn).drawable is BitmapDrawable)
        // A stylus stroke in pen mode on its page is written there, stored in its document; the pane stays put.
        EditorTestScreen.tapModeButton(activity)
        val at = IntArray(2).also { note.getLocationInWindow(it) }
        val page = note.getPageRect(0).apply { offset(at[0].toFloat(), at[1].toFloat()) }
        val x1 = popup.x
        val y1 = popup.y
        fingerDrag(activity, *(0..10).map { PointF(page.left + 20f + it * 8f, page.top + 60f + it * 4f) }.toTypedArray(), tool = MotionEvent.TOOL_TYPE_STYLUS)
        fun strokes() = app.pagestore.PageModel(homeworkKey, note.getPageKey(0)!!)
            .apply { loadPage(app.drawing.model.StoragePaths.getDocumentObjectsPath(homeworkKey), note.getPageKey(0)!!, false) }
            .let { m -> ArrayList<Pair<Int, TypedAnnotation>>().also { m.getObjectsByKeys(m.getAnnotationKeys(), it) } }.size
        waitFor { strokes() == 1 }
        assertEquals(x1, popup.x, 0f)
        assertEquals(y1, popup.y, 0f)
        // A pen slipped onto its title bar moves the pane and writes nothing.
        val bar = onScreen(popup.findViewById(R.id.id_popup_note_titletext_container), 0.95f)
        fingerDrag(activity, bar, PointF(bar.x - 40f, bar.y + 30f), tool = MotionEvent.TOOL_TYPE_STYLUS)
        assertEquals(x1 - 40f, popup.x, 1f)
        assertEquals(y1 + 30f, popup.y, 1f)
        assertEquals(1, strokes())
        // Its Undo takes the stroke away, its Redo brings it back, each stored.
        fingerTap(activity, popup.findViewById(R.id.id_popup_note_undobtn))
        waitFor { strokes() == 0 }
        fingerTap(activity, popup.findViewById(R.id.id_popup_note_redobtn))
        waitFor { strokes() == 1 }
        // A lasso's Copy in the document, then a finger held on the note's page: the long-press menu
        // shows, its Paste adds the copy to the note's page, its Text makes a text box there, each stored.
        val mainPage = view.getPageRect(0)
        EditorTestScreen.stroke(activity, EditorTestScreen.polyline(PointF(mainPage.left + 60f, 200f), PointF(mainPage.left + 140f, 230f)))
        EditorTestScreen.toolCell(activity, app.drawing.model.ToolMode.toolMode_laso).performClick()
        EditorTestScreen.stroke(activity, EditorTestScreen.circle(mainPage.left + 100f, 215f, 60f))
        fingerTap(activity, activity.findViewById(R.id.id_popup_copy))
        note.getLocationInWindow(at)
        fun onNote(fy: Float) = PointF(at[0] + note.width * 0.3f, at[1] + note.height * fy)
        fingerDrag(activity, *Array(40) { onNote(0.4f) })
        fingerTap(activity, activity.findViewById(R.id.id_popupmenu_paste))
        waitFor { strokes() == 2 }
        fingerDrag(activity, *Array(40) { onNote(0.6f) })
        fingerTap(activity, activity.findViewById(R.id.id_popupmenu_addtext))
        // The long-press menu closes as the box opens ...
        val menu = fragment.getNoneSelectionMenu()!!
        assertFalse(menu.isShown)
        note.children.filterIsInstance<app.editing.TextBoxEditText>().single().setText("Pane note")
        EditorTestScreen.idle(1500)
        fingerDrag(activity, onNote(0.85f), onNote(0.85f))
        waitFor { strokes() == 3 }
        // ... and the next long press in the document shows it at that press.
        EditorTestScreen.pickPen(activity, app.drawing.model.PenType.ballPen)
        val press = PointF(mainPage.left + 120f, 512f)
        fingerDrag(activity, *Array(40) { press })
        val shownAt = IntArray(2).also { menu.noneSelectionLayout!!.getLocationInWindow(it) }
        assertTrue(menu.isShown)
        assertEquals(listOf(press.x - 84f * ViewMetrics.density, press.y - 44f * ViewMetrics.density).map { it.toInt() }, shownAt.toList())
        // With the pen (a lasso's touch drops any selection itself), a long press in the note then
        // takes the selection there: its Text opens the box in the note.
        fingerDrag(activity, *Array(40) { onNote(0.75f) })
        fingerTap(activity, activity.findViewById(R.id.id_popupmenu_addtext))
        assertTrue(note.children.filterIsInstance<app.editing.TextBoxEditText>().single().isShown)
        fingerDrag(activity, onNote(0.85f), onNote(0.85f))
        // Its close button puts it away; the main document stays open.
        fingerTap(activity, popup.findViewById(R.id.id_popupnote_closebtn))
        assertFalse(popup.isShown)
        waitFor { view.isDisplayReady() }
        assertEquals(docKey, view.getCurDocumentKey())
        assertEquals(2, view.getPageCount())
        // Shown again, its Split button docks it along the right side at the writing area's height ...
        activity.findViewById<View>(R.id.id_toolbar_btn_popupnote).performClick()
        waitFor { popup.isShown }
        fingerTap(activity, popup.findViewById(R.id.id_popup_note_title_split_container))
        waitFor { popup.isShown && popup.splitPopupMode && popup.x + popup.width == area.width.toFloat() }
        assertEquals(area.height, popup.height)
        // Docked, the button reads Float: it floats the pane again, at its floating place.
        fingerTap(activity, popup.findViewById(R.id.id_popup_note_title_split_container))
        waitFor { popup.isShown && !popup.splitPopupMode && popup.x + popup.width < area.width }
        assertEquals(x1 - 40f, popup.x, 1f)
        // Its Full button shows its document in the editor in its place.
        fingerTap(activity, popup.findViewById(R.id.id_popup_note_fullscreenbtn))
        waitFor { !popup.isShown && view.getCurDocumentKey() == homeworkKey && view.isDisplayReady() }
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-xlarge-port")
    fun popupNoteFollowsAFingerInPortraitAndListsItsPages() {
        val activity = openEditor(2)
        val view = activity.pdfView!!
        EditorTestScreen.closeFirstRunTips(activity)
        activity.findViewById<View>(R.id.id_toolbar_btn_popupnote).performClick()
        val popup = activity.writingFragment!!.popupNoteContainer!!
        waitFor { popup.isShown && popup.popupNotePDFView?.isDisplayReady() == true }
        // The portrait position is stored and read under its own name: the pane follows the finger.
        val x0 = popup.x
        val y0 = popup.y
        dragTitle(activity, -150f, 120f)
        assertEquals(x0 - 150f, popup.x, 1f)
        assertEquals(y0 + 120f, popup.y, 1f)
        // Its Pages button shows the page list of the note's document (not the editor's).
        val noteFile = popup.popupNotePDFView!!.getCurFileItemKey()!!
        assertNotEquals(noteFile, view.getCurFileItemKey())
        fingerTap(activity, popup.findViewById(R.id.id_popup_note_navbtn))
        val pages = EditorTestScreen.findAll(activity.rootContainer!!, com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain::class.java).single()
        // The list keeps the file item's key it was loaded with.
        waitFor { pages.isShown && pages.pagesNavigationLayout?.currentDocKey == noteFile }
    }

    @Test
    fun presentationShowsThePageAloneOnAnExternalDisplay() {
        val activity = openEditor(2)
        // A connected monitor, as the system lists one that takes presentations.
        val displayManager = activity.getSystemService(DisplayManager::class.java)
        val id = ShadowDisplayManager.addDisplay("w640dp-h480dp", Display.TYPE_EXTERNAL)
        shadowOf(displayManager.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
        activity.findViewById<View>(R.id.id_toolbar_btnsettings).performClick()
        activity.findViewById<View>(R.id.id_presentation_mode).performClick()
        fun shownPage(): ImageView? = (ShadowDialog.getLatestDialog() as? ResourceIds)?.takeIf { it.isShowing }
            ?.window?.decorView?.let { find(it, ImageView::class.java) }?.takeIf { it.drawable != null }
        waitFor { shownPage() != null }

        // A stroke: the screen draws its pen view, which has the presentation show the page again.
        val view = activity.pdfView!!
        EditorTestScreen.drawStroke(activity, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val screen = activity.window.decorView
        screen.draw(Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)))
        waitFor { strokeShown(view, (shownPage()!!.drawable as BitmapDrawable).bitmap) }

        // Mirroring leaves the external display to the system's copy of the screen.
        activity.findViewById<View>(R.id.id_mirroring_mode).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /** The first view of [type] in [v]'s tree. */
    private fun <T> find(v: View, type: Class<T>): T? = if (type.isInstance(v)) type.cast(v)
        else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    /** A drag-and-drop event as the window hands it over (DragEvent has no public constructor). */
    private fun dropEvent(x: Float, y: Float, description: ClipDescription, data: ClipData, action: Int = DragEvent.ACTION_DROP): DragEvent {
        val obtain = DragEvent::class.java.declaredMethods.filter { it.name == "obtain" }.maxByOrNull { it.parameterCount }!!
        obtain.isAccessible = true
        var ints = 0
        var floats = 0
        val args = obtain.parameterTypes.map { type ->
            when (type) {
                Int::class.javaPrimitiveType -> if (ints++ == 0) action else 0
                Float::class.javaPrimitiveType -> when (floats++) { 0 -> x; 1 -> y; else -> 0f }
                Boolean::class.javaPrimitiveType -> false
                ClipDescription::class.java -> description
                ClipData::class.java -> data
                else -> null
            }
        }
        return obtain.invoke(null, *args.toTypedArray()) as DragEvent
    }

    @Test
    fun droppedImageAndTextBecomeObjectsOfThePage() {
        val activity = openEditor(1)
        val view = activity.pdfView!!
        val png = File(context.cacheDir, "drop.png")
        png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        val page = view.getPageRect(0)
        val root = activity.rootContainer!!

        val image = ClipData(ClipDescription("image", arrayOf("image/png")), ClipData.Item(Uri.fromFile(png)))
        // The window starts each drag by asking which views take it, then drops.
        root.dispatchDragEvent(dropEvent(0f, 0f, image.description, image, DragEvent.ACTION_DRAG_STARTED))
        root.dispatchDragEvent(dropEvent(location[0] + page.centerX(), location[1] + page.centerY(), image.description, image))
        val text = ClipData.newPlainText("text", "Dropped words")
        root.dispatchDragEvent(dropEvent(0f, 0f, text.description, text, DragEvent.ACTION_DRAG_STARTED))
        root.dispatchDragEvent(dropEvent(location[0] + page.left + 20f, location[1] + page.top + 20f, text.description, text))

        val model = view.getPageModel(0)!!
        val found = ArrayList<Pair<Int, TypedAnnotation>>()
        model.getObjectsByKeys(model.getAnnotationKeys(), found)
        assertEquals(setOf(AnnotationType.imageFile.value, AnnotationType.textbox.value), found.map { it.second.type }.toSet())
        // Frames are in page widths: the image centred and the text's top-left corner where they were dropped.
        val picture = found.map { it.second }.filterIsInstance<com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject>().single().getFrame().toRectF()
        assertEquals(page.centerX() - page.left, picture.centerX() * page.width(), 1f)
        assertEquals(page.centerY() - page.top, picture.centerY() * page.width(), 1f)
        val box = found.map { it.second }.filterIsInstance<annotation.TextBox>().single().frame
        assertEquals(20f / page.width(), box.x, 1e-3f)
        assertEquals(20f / page.width(), box.y, 1e-3f)
    }

    /** The first-run tip balloon when it is on screen. */
    private fun shownTip(activity: WritingViewActivity): WritingViewLandingUILayout? =
        activity.ballonPopupContainer?.let { find(it, WritingViewLandingUILayout::class.java) }?.takeIf { it.isShown }

    @Test
    fun firstRunTipsShowOnceOnly() {
        ConfigManager.landingSettings = DisabledLandingSettings()
        val activity = openEditor(1)
        // The stylus tip, then the two masking tips, each closed by its close button.
        for (tip in 1..3) {
            waitFor { shownTip(activity) != null }
            shownTip(activity)!!.findViewById<View>(R.id.id_close_btn).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        assertFalse(app.onboarding.FlagUtils.isFlagUnset("useMaskingOption"))

        val again = openEditor(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(null, shownTip(again))
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun penButtonsShowTheirColoursAndThePickedPenStandsApart() {
        val activity = openEditor(1)
        EditorTestScreen.closeFirstRunTips(activity)
        // In pen mode the picked pen shows picked.
        EditorTestScreen.tapModeButton(activity)
        val list = activity.findViewById<View>(R.id.id_floating_pentoollistView).findViewById<RecyclerView>(R.id.id_pencollection_recyclerview)
        val screen = activity.window.decorView
        fun shot() = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)) }
        // The pens wholly in the list's width (the list scrolls along).
        fun buttons() = list.children.filter { it.right <= list.width }.map { it.findViewById<PenButtonView>(R.id.id_pen_color_button) }.toList()
        fun cell(pen: Int) = list.children.first { it.findViewById<PenButtonView>(R.id.id_pen_color_button).pentoolIndex == pen }
        /** The top of [button]'s colour on screen: the first row of its middle column from the list's top showing its pen's colour. */
        fun colourTop(bitmap: Bitmap, button: PenButtonView): Int {
            val colour = PenManager.getPenAt(button.pentoolIndex)!!.getColor()
            val x = onScreen(button).x.toInt()
            val top = IntArray(2).also { list.getLocationInWindow(it) }[1]
            return (top until top + list.height).first { y -> bitmap.getPixel(x, y).let { p -> listOf(Color::red, Color::green, Color::blue).all { Math.abs(it(p) - it(colour)) < 4 } } }
        }
        fun tops(): Map<Int, Int> = shot().let { b -> buttons().associate { it.pentoolIndex to colourTop(b, it) } }
        waitFor { buttons().size > 3 }
        EditorTestScreen.idle(500)
        // Each button shows its pen's colour; the picked pen sits apart from the others, which share one place.
        val picked = PenManager.selectedIndex
        var shown = tops()
        assertEquals(1, shown.values.filter { it != shown.getValue(picked) }.toSet().size)
        assertEquals(1, shown.values.count { it == shown.getValue(picked) })
        // Tapped again, the picked pen opens its settings and stays picked.
        fingerTap(activity, cell(picked))
        waitFor { activity.ballonPopupContainer?.let { find(it, PenEditingLayout::class.java) }?.isShown == true }
        assertEquals(picked, PenManager.selectedIndex)
        activity.onBackPressed()
        EditorTestScreen.idle(500)
        // A finger on another pen picks it, and the picked look moves with it.
        val other = buttons().first { it.pentoolIndex != picked }.pentoolIndex
        fingerTap(activity, cell(other))
        EditorTestScreen.idle(500)
        assertEquals(other, PenManager.selectedIndex)
        val before = shown
        shown = tops()
        assertEquals(before.getValue(picked), shown.getValue(other))
        assertEquals(before.getValue(other), shown.getValue(picked))
    }
}
