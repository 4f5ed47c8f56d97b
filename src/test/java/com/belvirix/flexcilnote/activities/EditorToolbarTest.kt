package com.belvirix.flexcilnote.activities

import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.graphics.drawable.GradientDrawable
import android.widget.ImageButton
import app.drawing.model.StoragePaths
import app.filemanager.option.InputMode
import app.pagestore.PageModel
import app.pdf.session.EditorTestScreen.answerDialog
import app.pdf.session.EditorTestScreen.drawStroke
import app.pdf.session.EditorTestScreen.findAll
import app.pdf.session.EditorTestScreen.fingerTap
import app.pdf.session.EditorTestScreen.idle
import app.pdf.session.EditorTestScreen.open
import app.pdf.session.EditorTestScreen.waitFor
import app.settings.ConfigManager
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen
import com.belvirix.flexcilnote.ui.landing.WritingViewLandingUILayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The editor's toolbars on a tablet and a phone, driven by finger touches through the activity:
 * the pen toolbar panel from the settings, the floating toolbar's place and pens, the top
 * toolbar's buttons on a narrow screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorToolbarTest {

    @After
    fun gestureModeAndDefaultPenCount() {
        app.pdf.session.EditorTestScreen.closeWindows()
        ConfigManager.toolModeSettings.setVisiblePenCount(9)
        ConfigManager.toolSettings.setInputMode(InputMode.GESTURE)
    }

    /** Where [view] lies on the screen. */
    private fun place(view: View): Rect {
        val a = IntArray(2)
        view.getLocationInWindow(a)
        return Rect(a[0], a[1], a[0] + view.width, a[1] + view.height)
    }

    /** A finger tap at the middle of [view] as it lies on the screen. */
    private fun touch(activity: WritingViewActivity, view: View) {
        val at = place(view)
        val t = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.exactCenterX(), at.exactCenterY(), 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, at.exactCenterX(), at.exactCenterY(), 0))
        idle(600)
    }

    /**
     * A finger drawn across [scroller] (sideways or up) until [view] lies wholly in it, held still
     * before it lifts so nothing flings.
     */
    private fun reach(activity: WritingViewActivity, scroller: View, view: View, sideways: Boolean) {
        repeat(6) {
            if (place(scroller).contains(place(view))) return
            val r = place(scroller)
            val (x0, y0) = if (sideways) r.right - 10f to r.exactCenterY() else r.exactCenterX() to r.bottom - 10f
            val (x1, y1) = if (sideways) r.left + 10f to y0 else x0 to r.top + 10f
            val t = SystemClock.uptimeMillis()
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
            for (i in 1..10) activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0))
            for (i in 1..3) activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 200L + i * 100L, MotionEvent.ACTION_MOVE, x1, y1, 0))
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x1, y1, 0))
            idle(600)
        }
        assertTrue(place(scroller).contains(place(view)))
    }

    /**
     * The editor opened again on a document of its own as the library opens it, after [stored]
     * settings (as a user left them), its first-run tips closed.
     */
    private fun editor(stored: () -> Unit = {}): WritingViewActivity {
        val first = open(1)
        stored()
        val activity = Robolectric.buildActivity(WritingViewActivity::class.java, first.intent).setup().get()
        waitFor { activity.pdfView!!.isDisplayReady() }
        idle(1000)
        repeat(3) {
            val tip = activity.ballonPopupContainer?.let { findAll(it, WritingViewLandingUILayout::class.java) }?.firstOrNull { it.isShown } ?: return activity
            touch(activity, tip.findViewById(R.id.id_close_btn))
        }
        return activity
    }

    /** The view [id] that is on screen (a phone also holds the tablet's hidden panel in the balloon). */
    private fun <T : View> shown(activity: WritingViewActivity, id: Int, type: Class<T>): T =
        findAll(activity.window.decorView, type).first { it.id == id && it.isShown }

    /** The pen toolbar panel from the settings balloon's "Pen toolbar", its plus pressed once. */
    private fun addAPenFromThePenToolbarPanel(activity: WritingViewActivity) {
        touch(activity, activity.findViewById(R.id.id_toolbar_btnsettings))
        val row = activity.findViewById<View>(R.id.id_pentoolbar_management)
        reach(activity, row.parent.parent as View, row, false)
        touch(activity, row)
        idle(1000)
        val count = shown(activity, R.id.id_pen_count_textview, TextView::class.java)
        val before = ConfigManager.toolModeSettings.getVisiblePenCount()
        assertEquals("$before", count.text.toString())
        touch(activity, shown(activity, R.id.id_pen_plus_btn, View::class.java))
        assertEquals(before + 1, ConfigManager.toolModeSettings.getVisiblePenCount())
        assertEquals("${before + 1}", count.text.toString())
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun penToolbarPanelOpensFromTheSettingsOnATabletAndItsCountChangesTheShownPens() {
        val activity = editor { ConfigManager.toolSettings.setInputMode(InputMode.PEN); ConfigManager.toolModeSettings.setVisiblePenCount(2) }
        val pens = activity.findViewById<View>(R.id.id_floating_pentoollistView)
        val width = pens.width
        addAPenFromThePenToolbarPanel(activity)
        // The panel took the options' place in the balloon; the toolbar shows one pen more.
        assertFalse(activity.findViewById<View>(R.id.id_writingview_setting_container).isShown)
        idle(1000)
        assertTrue(pens.width > width)
        // Its back button brings the options back.
        touch(activity, shown(activity, R.id.ic_back, View::class.java))
        idle(1000)
        assertTrue(activity.findViewById<View>(R.id.id_writingview_setting_container).isShown)
        assertFalse(activity.findViewById<View>(R.id.id_pen_count_textview).isShown)
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun penToolbarPanelShowsItsControlsOnTheScreenAndItsDeleteAllClearsTheAnnotationsOnceAsked() {
        val activity = editor()
        drawStroke(activity, 0)
        idle()
        val docKey = activity.pdfView!!.getCurDocumentKey()!!
        val pageKey = activity.pdfView!!.getPageKey(0)!!
        fun saved() = PageModel(docKey, pageKey).apply { loadPage(StoragePaths.getDocumentObjectsPath(docKey), pageKey, false) }.getAnnotationKeys().size
        waitFor { saved() == 1 }
        addAPenFromThePenToolbarPanel(activity)
        // The balloon lies wholly on the screen; every control in it has a word, each tool a
        // picture of its own beside its name, the sub-label under the name.
        val panel = shown(activity, R.id.id_pentoolmanagement_layout, View::class.java)
        assertTrue(Rect(0, 0, 1280, 800).contains(place(activity.ballonPopupContainer!!.contentLayout!!)))
        assertEquals(emptyList<View>(), SettingsTestScreen.blankControls(panel))
        val icons = findAll(panel, ImageButton::class.java).filter { it.id == R.id.id_tool_icon && it.isShown }
        assertTrue(icons.size >= 8 && icons.none { it.drawable is GradientDrawable })
        val name = findAll(panel, TextView::class.java).first { it.id == R.id.id_tool_text && it.text.toString() == "Eraser" }
        val sub = (name.parent as ViewGroup).findViewById<View>(R.id.id_tool_sub_text)
        assertFalse(Rect.intersects(place(name), place(sub)))
        // Delete all asks first, as the annotation panel's does; answered, the page is empty, stored.
        touch(activity, shown(activity, R.id.id_deleteall_annotations, View::class.java))
        answerDialog()
        waitFor { saved() == 0 }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun onAPhoneEveryTopToolbarButtonIsReachedAndThePenToolbarPanelSlidesUp() {
        val activity = editor { ConfigManager.toolSettings.setInputMode(InputMode.PEN); ConfigManager.toolModeSettings.setVisiblePenCount(2) }
        val screen = Rect(0, 0, 360, 640)
        val floating = activity.findViewById<View>(R.id.id_floating_toolbar_inner_container)
        assertTrue(screen.contains(place(floating)))
        // Each button of the top toolbar is brought on screen by a finger drawn along it.
        val bar = activity.findViewById<View>(R.id.id_noneoverlay_toolbar_area).parent as View
        val buttons = findAll(bar, android.widget.ImageButton::class.java).filter { it.isShown && it.width > 0 }
        assertTrue(buttons.size >= 9)
        for (button in buttons) {
            reach(activity, bar, button, true)
            assertTrue(screen.contains(place(button)))
        }
        addAPenFromThePenToolbarPanel(activity)
        // The panel slid up over the editor; its back button slides it away, and the editor
        // takes touches again.
        val slideUp = activity.findViewById<View>(R.id.id_slideup_container)
        assertTrue(slideUp.isShown)
        touch(activity, shown(activity, R.id.ic_back, View::class.java))
        idle(1000)
        assertEquals(View.GONE, slideUp.visibility)
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun floatingToolbarOpensOnTheScreenWithItsPensWidthsReadable() {
        // No place stored yet for the floating toolbar; three pens shown.
        val activity = editor {
            ConfigManager.toolSettings.setInputMode(InputMode.PEN)
            ConfigManager.toolModeSettings.setVisiblePenCount(3)
            ConfigManager.toolSettings.floatingPenToolbarPosRatio.set(-1f, -1f)
        }
        val toolbar = place(activity.findViewById(R.id.id_floating_toolbar_inner_container))
        assertTrue(Rect(0, 0, 1280, 800).contains(toolbar))
        assertTrue(toolbar.contains(place(activity.findViewById(R.id.id_mode_btn))))
        val pens = activity.findViewById<ViewGroup>(R.id.id_floating_pentoollistView).findViewById<RecyclerView>(R.id.id_pencollection_recyclerview)
        val labels = findAll(pens, TextView::class.java).filter { it.isShown && place(pens).intersect(place(it)) }
        assertTrue(labels.isNotEmpty())
        for (label in labels) {
            assertTrue(label.text.isNotEmpty())
            assertTrue(toolbar.contains(place(label)))
        }
    }

    /** The pen toolbar panel from the settings balloon's "Pen toolbar". */
    private fun penToolbarPanel(activity: WritingViewActivity): View {
        fingerTap(activity, activity.findViewById(R.id.id_toolbar_btnsettings))
        val row = activity.findViewById<View>(R.id.id_pentoolbar_management)
        reach(activity, row.parent.parent as View, row, false)
        fingerTap(activity, row)
        idle(1000)
        return shown(activity, R.id.id_pentoolmanagement_layout, View::class.java)
    }

    /** The tool names the panel's list [id] shows, top to bottom. */
    private fun names(panel: View, id: Int): List<String> {
        val list = panel.findViewById<RecyclerView>(id)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.id_tool_text).text.toString() }
    }

    /** The view [button] of the row named [name] in the panel's list [id]. */
    private fun rowButton(panel: View, id: Int, name: String, button: Int): View {
        val list = panel.findViewById<RecyclerView>(id)
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.id_tool_text).text.toString() == name }
        return row.findViewById(button)
    }

    /** The tools the floating toolbar holds, by tool mode. */
    private fun floatingTools(activity: WritingViewActivity): List<Any?> =
        (activity.findViewById<ViewGroup>(R.id.id_floating_toollistView).findViewById<RecyclerView>(R.id.id_toolcollection_recyclerview)
            .adapter as com.belvirix.flexcilnote.writingView.toolbar.pentool.PenToolAdapter).itemList.map { (it as Pair<*, *>).second }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun penToolbarPanelsRemoveHidesAToolAndItsAddBringsItBackStoredAfterReopening() {
        val sticker = app.drawing.model.ToolMode.toolMode_sticker.value
        val laser = app.drawing.model.ToolMode.toolMode_laser.value
        val activity = editor()
        var panel = penToolbarPanel(activity)
        val visible = names(panel, R.id.id_pen_visible_list)
        assertTrue(visible.containsAll(listOf("Sticker", "Laser pointer")) && floatingTools(activity).containsAll(listOf(sticker, laser)))
        // A tap on a row's name, beside its buttons, moves nothing.
        fingerTap(activity, rowButton(panel, R.id.id_pen_visible_list, "Sticker", R.id.id_tool_text))
        assertEquals(visible, names(panel, R.id.id_pen_visible_list))
        // Sticker's Remove, then Laser pointer's: both go to the hidden list (latest first) and off
        // the floating toolbar.
        fingerTap(activity, rowButton(panel, R.id.id_pen_visible_list, "Sticker", R.id.id_tool_remove_icon))
        fingerTap(activity, rowButton(panel, R.id.id_pen_visible_list, "Laser pointer", R.id.id_tool_remove_icon))
        assertEquals(visible - "Sticker" - "Laser pointer", names(panel, R.id.id_pen_visible_list))
        assertEquals(listOf("Laser pointer", "Sticker"), names(panel, R.id.id_pen_gone_list))
        assertFalse(floatingTools(activity).contains(sticker) || floatingTools(activity).contains(laser))
        activity.finish()
        // Reopened, the editor has them stored as hidden; Sticker's Add brings it back to the end
        // of the visible list and to the toolbar, and it is stored so when the app loads again.
        val reopened = editor()
        assertEquals(listOf(laser, sticker), ConfigManager.toolModeSettings.getGoneToolItems())
        assertFalse(floatingTools(reopened).contains(sticker))
        panel = penToolbarPanel(reopened)
        fingerTap(reopened, rowButton(panel, R.id.id_pen_gone_list, "Sticker", R.id.id_tool_add_icon))
        assertEquals(visible - "Sticker" - "Laser pointer" + "Sticker", names(panel, R.id.id_pen_visible_list))
        assertEquals(listOf("Laser pointer"), names(panel, R.id.id_pen_gone_list))
        assertTrue(floatingTools(reopened).contains(sticker))
        ConfigManager.load()
        assertEquals(listOf(laser), ConfigManager.toolModeSettings.getGoneToolItems())
        assertEquals(sticker, ConfigManager.toolModeSettings.getVisibleToolItems().last())
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun hiddenToolsBalloonOpenedByFingerPicksAHiddenTool() {
        val laser = app.drawing.model.ToolMode.toolMode_laser.value
        val activity = editor {
            ConfigManager.toolSettings.setInputMode(InputMode.PEN)
            val tools = ConfigManager.toolModeSettings
            tools.setToolItems(ArrayList(tools.getVisibleToolItems() - laser - app.drawing.model.ToolMode.toolMode_sticker.value), arrayListOf(laser, app.drawing.model.ToolMode.toolMode_sticker.value))
        }
        // With a pen in use the strip ends in its "…" cell, on the toolbar, and no more icon shows.
        val toolbar = activity.findViewById<View>(R.id.id_floating_toolbar)
        val more = toolbar.findViewById<View>(R.id.id_floating_select_more_tool)
        val strip = toolbar.findViewById<RecyclerView>(R.id.id_toolcollection_recyclerview)
        val dots = (0 until strip.childCount).map { strip.getChildAt(it).findViewById<View>(R.id.id_toobar_item_dot_container) }.single { it.isShown }
        assertTrue(place(toolbar).contains(place(dots)) && !more.isShown)
        // Its balloon holds the hidden tools; Laser pointer there picks the laser, which the more icon then shows.
        fingerTap(activity, dots)
        val balloon = findAll(activity.window.decorView, com.belvirix.flexcilnote.ui.ballonpopup.pentools.PenToolbarMoreLayout::class.java).single { it.isShown }
        assertEquals(listOf(R.id.id_stickerpack_menu, R.id.id_laserpoint_menu), (0 until balloon.childCount).map { balloon.getChildAt(it) }.filter { it.isShown }.map { it.id })
        fingerTap(activity, balloon.findViewById(R.id.id_laserpoint_menu))
        idle(600)
        assertTrue(writing.pen.PenManager.isLaserMode() && more.isShown && !dots.isShown)
        // Both added back in the pen toolbar panel: the more control goes, and the toolbar holds
        // each cell of the strip whole.
        val panel = penToolbarPanel(activity)
        fingerTap(activity, rowButton(panel, R.id.id_pen_gone_list, "Sticker", R.id.id_tool_add_icon))
        fingerTap(activity, rowButton(panel, R.id.id_pen_gone_list, "Laser pointer", R.id.id_tool_add_icon))
        idle(1000)
        val cells = (0 until strip.childCount).map { strip.getChildAt(it) }
        assertTrue(!more.isShown && cells.size == 8 && cells.all { place(toolbar).contains(place(it)) })
    }

    /** Stored tool lists live on between tests: the next one starts from the default list, as at first start. */
    @After
    fun defaultToolList() {
        java.io.File(StoragePaths.getToolManagementConfigPath()).delete()
        ConfigManager.load()
    }
}
