package com.belvirix.flexcilnote.activities

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.document.core.RecentDocuments
import app.pdf.session.EditorTestDocuments
import app.pdf.session.EditorTestScreen
import app.pdf.session.EditorTestScreen.idle
import app.pdf.session.EditorTestScreen.waitFor
import app.settings.ConfigManager
import app.viewmode.PageLayoutMode
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.landing.WritingViewLandingUILayout
import com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Editor controls on a 1280x800 tablet, from their start: the page history bar a page jump shows
 * and the side panel's search page name their buttons and take a finger's tap; a finger
 * drags a lone page, fit to the width and taller than the view, to its top and bottom, side by side
 * and in vertical scroll, where a slow drag leaves it where the finger lifts it and the slider's
 * handle dragged to the end shows the last page's bottom. On a
 * phone, the first-run tips, the long press's menu and the side panel's page menus lie on the screen,
 * and a finger's flick carries the pages on past its travel, up forward and down back.
 * On a portrait tablet, the floating toolbar's mode button switches the mode once a tap, a
 * selection it ends (a picture's) taking its object menu with it; so it
 * does with two documents open, where a straight drag up docks the toolbar with its pens and its mode
 * button showing the mode, and a tab's Close closes that document's tab.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
class EditorControlsTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun closeWindows() = EditorTestScreen.closeWindows()

    /** The editor on a document with a page for each of [words], its first-run tips closed by their buttons. */
    private fun open(words: List<String>): WritingViewActivity {
        val activity = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, words.size, words = words))
        repeat(3) {
            idle(800)
            activity.ballonPopupContainer?.let { EditorTestScreen.findAll(it, WritingViewLandingUILayout::class.java) }
                ?.firstOrNull { it.isShown }?.findViewById<View>(R.id.id_close_btn)?.performClick()
        }
        return activity
    }

    private fun rectOnScreen(view: View) = IntArray(2).also { view.getLocationInWindow(it) }
        .let { Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) }

    /** A finger tap at [view]'s middle, sent through the activity as the screen sends it. */
    private fun fingerTap(activity: WritingViewActivity, view: View) {
        val at = rectOnScreen(view)
        val down = SystemClock.uptimeMillis()
        fun event(action: Int) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1,
            arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER }),
            arrayOf(MotionEvent.PointerCoords().apply { x = at.exactCenterX(); y = at.exactCenterY(); pressure = 1f }),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN))
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_UP))
    }

    @Test
    fun pageHistoryBarLiesAlongThePagesBottomClearOfTheRecordButtonAndAFingerTapGoesBack() {
        // Five pages, so that page 3 can come first on a wide screen.
        val activity = open(listOf("one", "two", "three", "four", "five"))
        val view = activity.pdfView!!
        // The scroll handle's tap asks for a page; the jump to page 3 shows the history bar.
        val handle = activity.writingFragment!!.scrollHandle!!
        val at = PointF(handle.x + 5f, handle.y + 5f)
        handle.onStart(1, at, at)
        handle.onEnd(at, at)
        waitFor { activity.modalPopup?.findViewById<View>(R.id.id_edit_pagenum)?.isShown == true }
        activity.modalPopup!!.findViewById<TextView>(R.id.id_edit_pagenum).text = "3"
        activity.modalPopup!!.findViewById<View>(R.id.id_confirm).performClick()
        waitFor { view.getCurrentPage() == 2 }

        val back = view.findViewById<View>(R.id.ll_page_history_prev)
        waitFor { back.isShown && back.width > 0 }
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(back))
        // Along the bottom of the pages, not under the Record button at their top left.
        val pages = rectOnScreen(view)
        val bar = rectOnScreen(view.findViewById(R.id.id_ll_page_history_layout))
        assertEquals(pages.bottom.toFloat(), bar.bottom.toFloat(), pages.height() * 0.1f)
        assertFalse(Rect.intersects(rectOnScreen(back), rectOnScreen(activity.findViewById(R.id.id_recording_container))))
        fingerTap(activity, view.findViewById(R.id.id_page_history_prev_btn))
        waitFor { view.getCurrentPage() < 2 }
    }

    @Test
    fun aFingerDragsALonePageFitToTheWidthDownToItsTopAndUpToItsBottom() {
        val activity = open(listOf("one"))
        val view = activity.pdfView!!
        val middle = rectOnScreen(view).let { PointF(it.exactCenterX(), it.exactCenterY()) }
        // Taller than the view and centred on it.
        assertTrue(view.getPageRect(0).top < 0f && view.getPageRect(0).bottom > view.height)
        repeat(3) { fingerDrag(activity, PointF(middle.x, middle.y - 200f), PointF(middle.x + 20f, middle.y + 200f)) }
        assertEquals(0f, view.getPageRect(0).top, 1f)
        repeat(3) { fingerDrag(activity, PointF(middle.x, middle.y + 200f), PointF(middle.x - 20f, middle.y - 200f)) }
        assertEquals(view.height.toFloat(), view.getPageRect(0).bottom, 1f)
        // In vertical scroll, one page a row, a slow drag held still before the lift leaves the
        // page where the finger put it, on up to its bottom.
        activity.findViewById<View>(R.id.id_toolbar_btnsettings).performClick()
        activity.findViewById<View>(R.id.id_vertscroll).performClick()
        activity.findViewById<View>(R.id.id_view_onepage).performClick()
        WritingViewActivity.closePopupMenu(activity)
        idle(1500)
        val up = { fingerDrag(activity, PointF(middle.x, middle.y + 150f), PointF(middle.x, middle.y - 150f), holdSteps = 4); idle(500) }
        up()
        assertEquals(-300f, view.getPageRect(0).top, 1f)
        repeat(4) { up() }
        assertEquals(view.height.toFloat(), view.getPageRect(0).bottom, 1f)
        // The app's default: pages side by side, two a row.
        ConfigManager.viewerSettings.setHorzScroll(true, true)
        ConfigManager.viewerSettings.setPageLayoutMode(PageLayoutMode.TWO_PAGE)
    }

    @Test
    fun inVerticalScrollAFingerDragsTheSlidersHandleToTheEndAndTheLastPagesBottomStaysInView() {
        val activity = open(listOf("one", "two"))
        val view = activity.pdfView!!
        activity.findViewById<View>(R.id.id_toolbar_btnsettings).performClick()
        activity.findViewById<View>(R.id.id_vertscroll).performClick()
        activity.findViewById<View>(R.id.id_view_onepage).performClick()
        WritingViewActivity.closePopupMenu(activity)
        idle(1500)
        // A short drag of the page shows the handle; the finger takes it to the end and lifts.
        val middle = rectOnScreen(view).let { PointF(it.exactCenterX(), it.exactCenterY()) }
        fingerDrag(activity, PointF(middle.x, middle.y + 10f), PointF(middle.x, middle.y - 10f), holdSteps = 4)
        val handle = rectOnScreen(activity.writingFragment!!.scrollHandle!!)
        fingerDrag(activity, PointF(handle.exactCenterX(), handle.exactCenterY()), PointF(handle.exactCenterX(), rectOnScreen(view).bottom.toFloat()), holdSteps = 4)
        idle(1000)
        assertEquals(view.height.toFloat(), view.getPageRect(1).bottom, 1f)
        ConfigManager.viewerSettings.setHorzScroll(true, true)
        ConfigManager.viewerSettings.setPageLayoutMode(PageLayoutMode.TWO_PAGE)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun onAPhoneAFingerFlickCarriesThePagesOnPastItsTravelUpForwardAndDownBack() {
        val activity = open(listOf("one", "two", "three", "four", "five"))
        val view = activity.pdfView!!
        activity.findViewById<View>(R.id.id_toolbar_btnsettings).performClick()
        activity.findViewById<View>(R.id.id_vertscroll).performClick()
        WritingViewActivity.closePopupMenu(activity)
        idle(1500)
        val middle = rectOnScreen(view).let { PointF(it.exactCenterX(), it.exactCenterY()) }
        val up = PointF(middle.x, middle.y - 60f)
        val down = PointF(middle.x, middle.y + 60f)
        // Up goes forward, on to the last page. Robolectric's clock can run on between a
        // flick's moves and take its speed, as it does the first two here.
        repeat(8) { fingerFlick(activity, down, up) }
        assertEquals(4, view.getCurrentPage())
        // Down goes back from pages 5, 4 and 3, each time further than the finger went.
        repeat(4) {
            val before = view.currentYOffset
            fingerFlick(activity, up, down)
            assertTrue(view.currentYOffset - before > 120f)
        }
        assertEquals(1, view.getCurrentPage())
        // The app's default: pages side by side.
        ConfigManager.viewerSettings.setHorzScroll(true, true)
    }

    @Test
    fun searchPageNamesItsButtonsAndItsClearButtonEmptiesTheField() {
        val activity = open(listOf("apple", "apple pie"))
        val root = activity.window.decorView
        root.findViewById<View>(R.id.id_toolbar_btn_search).performClick()
        idle()
        val field = root.findViewById<EditText>(R.id.id_search_text)
        field.setText("apple")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor { root.findViewById<RecyclerView>(R.id.id_search_result_recycler).childCount == 2 }
        // Clear and close, and the results' prev and next, each show their word.
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(root.findViewById(R.id.id_writing_search)))
        fingerTap(activity, root.findViewById(R.id.id_clear_text))
        idle()
        assertEquals("", field.text.toString())
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun onAPhoneEachFirstRunTipLiesOnTheScreenAndAFingerOnItsCloseClosesIt() {
        val activity = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, 1))
        repeat(3) {
            idle(800)
            val tip = EditorTestScreen.findAll(activity.ballonPopupContainer!!, WritingViewLandingUILayout::class.java).first { it.isShown }
            val close = tip.findViewById<View>(R.id.id_close_btn)
            assertTrue(Rect(0, 0, 360, 640).contains(rectOnScreen(close)))
            fingerTap(activity, close)
            waitFor { !tip.isShown }
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun onAPhoneTheLongPressMenuAndTheSidePanelsPageMenusLieOnTheScreen() {
        val activity = open(listOf("one", "two", "three"))
        val screen = Rect(0, 0, 360, 640)
        // The long press's menu, its Paste included.
        EditorTestScreen.longPress(activity, 200f, 380f)
        val menu = activity.findViewById<View>(R.id.id_noneselmenu_layout)
        waitFor { menu.isShown }
        assertTrue(screen.contains(rectOnScreen(menu)))
        assertTrue(screen.contains(rectOnScreen(activity.findViewById(R.id.id_popupmenu_paste))))
        // The page menu of the first and of the second page's row, from its more button.
        fingerTap(activity, activity.findViewById(R.id.id_toolbar_btnsidemenu))
        idle(1000)
        fingerTap(activity, activity.findViewById(R.id.id_writing_side_navtab_btn))
        idle(1000)
        val list = activity.findViewById<RecyclerView>(R.id.id_side_nav_recycler)
        for (row in 0..1) {
            fingerTap(activity, list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById(R.id.id_nav_more))
            idle(1000)
            assertTrue(screen.contains(rectOnScreen(activity.ballonPopupContainer!!.contentLayout!!)))
            activity.ballonPopupContainer!!.hidePopup()
            idle(1000)
        }
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-xlarge-port")
    fun onAPortraitTabletEachFingerTapOnTheModeButtonSwitchesTheModeOnceTheFirstEndingASelectionWithItsMenuAndADragOnlyMovesTheToolbar() {
        val activity = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, 1))
        // The first-run tips, closed by a finger.
        repeat(4) {
            idle(800)
            EditorTestScreen.findAll(activity.ballonPopupContainer!!, WritingViewLandingUILayout::class.java)
                .firstOrNull { it.isShown }?.let { fingerTap(activity, it.findViewById(R.id.id_close_btn)) }
        }
        // My own picture, placed by the long press's Add image and left selected with its object menu.
        val picture = File(activity.cacheDir, "leaf.png")
        picture.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity.application).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
        EditorTestScreen.addPictureByLongPress(activity, 400f, 600f, picture)
        val strip = activity.findViewById<View>(R.id.id_popup_drag_handle)
        waitFor { strip.isShown }
        val button = activity.findViewById<View>(R.id.id_mode_btn)
        fun tapSwitchesTo(penMode: Boolean, toast: Int) {
            val before = ShadowToast.shownToastCount()
            // A finger held on the button a moment, as a tap is.
            val at = rectOnScreen(button).let { PointF(it.exactCenterX(), it.exactCenterY()) }
            fingerDrag(activity, at, at)
            assertEquals(penMode, ConfigManager.isPenMode())
            assertEquals(before + 1, ShadowToast.shownToastCount())
            assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast())
        }
        tapSwitchesTo(true, R.string.toast_msg_pen_mode)
        // The switch ends the image's selection, and its menu (its strip a finger may touch) goes with it.
        assertFalse(activity.pdfView!!.hasSelection() || strip.isShown)
        // In pen mode a tap goes to gesture mode, and the next one back to pen mode.
        tapSwitchesTo(false, R.string.toast_msg_gesture_mode)
        tapSwitchesTo(true, R.string.toast_msg_pen_mode)
        // A finger that drags the toolbar by its mode button moves the toolbar and leaves the mode.
        val toolbar = activity.findViewById<View>(R.id.id_floating_toolbar)
        val start = rectOnScreen(button)
        val toastsBefore = ShadowToast.shownToastCount()
        val xBefore = toolbar.x
        fingerDrag(activity, PointF(start.exactCenterX(), start.exactCenterY()), PointF(start.exactCenterX() + 200f, start.exactCenterY() + 150f))
        assertTrue(ConfigManager.isPenMode())
        assertEquals(toastsBefore, ShadowToast.shownToastCount())
        assertEquals(xBefore + 200f, toolbar.x, 2f)
    }

    @Test
    fun withTwoDocumentsOpenAFingerTapOnTheModeButtonSwitchesTheModeAndAStraightDragUpDocksTheToolbarWithItsPensAndModeTillItsHandleFloatsItAndATabsCloseClosesIt() {
        // A note of mine opened from the library, Back, and a second one: the tab bar shows two tabs.
        RecentDocuments.recentKeys.clear()
        val first = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, 1))
        EditorTestScreen.closeFirstRunTips(first)
        EditorTestScreen.fingerTap(first, first.findViewById(R.id.id_toolbar_btnback))
        val activity = EditorTestScreen.open(context, EditorTestDocuments.importPdf(context, 1, name = "Homework"))
        assertTrue(activity.findViewById<View>(R.id.id_tabbar_layout).isShown)
        val button = activity.findViewById<View>(R.id.id_mode_btn)
        val toolbar = activity.findViewById<View>(R.id.id_floating_toolbar)
        fun tapSwitchesTo(penMode: Boolean, toast: Int, slip: Float) {
            val before = ShadowToast.shownToastCount()
            val at = rectOnScreen(button).let { PointF(it.exactCenterX(), it.exactCenterY()) }
            fingerDrag(activity, at, PointF(at.x + slip, at.y + slip))
            assertEquals(penMode, ConfigManager.isPenMode())
            assertEquals(before + 1, ShadowToast.shownToastCount())
            assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast())
            assertTrue(toolbar.isShown && ConfigManager.toolSettings.getFloatingPenTool())
        }
        tapSwitchesTo(true, R.string.toast_msg_pen_mode, 0f)
        // A finger that slips a few pixels on the button still taps it.
        tapSwitchesTo(false, R.string.toast_msg_gesture_mode, 4f)
        tapSwitchesTo(true, R.string.toast_msg_pen_mode, 0f)
        // A quick drag straight up to the top docks the toolbar: the docked bar shows its pens.
        val at = rectOnScreen(button).let { PointF(it.exactCenterX(), it.exactCenterY()) }
        fingerDrag(activity, at, PointF(at.x, 5f))
        assertFalse(toolbar.isShown || ConfigManager.toolSettings.getFloatingPenTool())
        assertTrue(activity.findViewById<View>(R.id.id_toolbar_pencollection).isShown)
        // Its mode button shows the pen mode at once, and a tap switches it to gesture mode.
        val docked = activity.findViewById<ImageView>(R.id.id_toolbar_btn_gesturemode)
        fun shows(image: Int) = docked.drawable?.constantState == activity.getDrawable(image)!!.constantState
        assertTrue(shows(R.drawable.ic_toolbar_penmode))
        EditorTestScreen.fingerTap(activity, docked)
        assertTrue(ConfigManager.isGestureMode() && shows(R.drawable.ic_toolbar_gesturemode))
        // A slanted drag from the docked bar's handle floats it again.
        val handle = rectOnScreen(activity.findViewById(R.id.id_toolbar_btn_draghandle)).let { PointF(it.exactCenterX(), it.exactCenterY()) }
        fingerDrag(activity, handle, PointF(handle.x + 150f, handle.y + 300f))
        assertTrue(toolbar.isShown && ConfigManager.toolSettings.getFloatingPenTool())
        // The first tab's Close, named and tapped by a finger, closes it: one document is left, and no tab bar.
        val tabBar = activity.findViewById<View>(R.id.id_tabbar_layout)
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(tabBar))
        EditorTestScreen.fingerTap(activity, EditorTestScreen.findAll(tabBar, ImageButton::class.java).first { it.id == R.id.id_tab_close_btn })
        assertFalse(tabBar.isShown)
    }

    /** A finger flicked from [from] to [to] in 40 ms; then a second and a half of frames drawn, as the screen draws them, for the fling. */
    private fun fingerFlick(activity: WritingViewActivity, from: PointF, to: PointF) {
        fingerDrag(activity, from, to, steps = 4, stepMillis = 10)
        EditorTestScreen.drawFrames(activity)
        idle()
    }

    /**
     * A finger pressed at [from], moved in [steps] steps of [stepMillis] ms to [to], held there
     * [holdSteps] steps more (so the lift has no speed to fling) and lifted, sent through the activity.
     */
    private fun fingerDrag(activity: WritingViewActivity, from: PointF, to: PointF, steps: Int = 10, stepMillis: Long = 50, holdSteps: Int = 0) {
        val down = SystemClock.uptimeMillis()
        fun event(action: Int, t: Float) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1,
            arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER }),
            arrayOf(MotionEvent.PointerCoords().apply { x = from.x + (to.x - from.x) * t; y = from.y + (to.y - from.y) * t; pressure = 1f }),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0f))
        for (step in 1..steps + holdSteps) {
            idle(stepMillis)
            activity.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, minOf(1f, step / steps.toFloat())))
        }
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1f))
        idle()
    }
}
