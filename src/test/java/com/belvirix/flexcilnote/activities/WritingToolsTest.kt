package com.belvirix.flexcilnote.activities

import android.graphics.PointF
import annotation.DrawingShape
import annotation.Shape
import app.drawing.model.ShapeType
import app.drawing.model.ToolMode
import app.pdf.session.EditorTestScreen.circle
import app.pdf.session.EditorTestScreen.open
import app.pdf.session.EditorTestScreen.pageObjects
import app.pdf.session.EditorTestScreen.polyline
import app.pdf.session.EditorTestScreen.stroke
import app.pdf.session.EditorTestScreen.tapModeButton
import app.pdf.session.EditorTestScreen.toolCell
import app.pdf.session.EditorTestScreen.idle
import app.pdf.session.EditorTestScreen.longPress
import app.pdf.session.EditorTestScreen.addPictureByLongPress
import com.belvirix.flexcilnote.edu.R
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import annotation.StickyNote
import annotation.TextBox
import app.editing.TextBoxEditText
import app.pdf.session.EditorTestScreen.resetTools
import app.pdf.session.EditorTestScreen.tap
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerAdapter
import com.belvirix.flexcilnote.ui.movablepopup.stickynote.StickynotePropertyPopupLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupTextSelectionMenuLayout
import org.robolectric.Shadows.shadowOf
import java.io.File
import app.pdf.session.EditorTestScreen.waitFor
import app.settings.ConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import writing.pen.PenManager

/**
 * The editor's tools run from the floating toolbar, its popups, stylus touches on
 * the page and keys, on a document of the test's own.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WritingToolsTest {

    @After
    fun leaveThePenSelected() {
        app.pdf.session.EditorTestScreen.closeWindows()
        resetTools()
        // Viewer and toolbar options some tests change, back to the app's defaults.
        ConfigManager.viewerSettings.setSingleFingerPanning(false)
        ConfigManager.toolModeSettings.setVisiblePenCount(9)
        ConfigManager.viewerSettings.setUseLowLatencyView(false)
        ConfigManager.viewerSettings.setUseMaskingAnswerPopup(true)
        ConfigManager.viewerSettings.setUseStraightAngleCorrection(true)
    }

    /** A short pen stroke across page 1 at height [y] of the page view. */
    private fun penStroke(activity: WritingViewActivity, y: Float) =
        stroke(activity, polyline(PointF(40f, y), PointF(140f, y + 50f)))

    @Test
    fun eraserFromTheToolbarRemovesTheStrokeItCrosses() {
        val activity = open(1)
        tapModeButton(activity)
        penStroke(activity, 200f)
        penStroke(activity, 330f)
        assertEquals(2, pageObjects(activity).size)

        toolCell(activity, ToolMode.toolMode_eraser).performClick()
        assertTrue(PenManager.isEraserMode())
        // Across the first stroke only.
        stroke(activity, polyline(PointF(90f, 180f), PointF(90f, 260f)))
        val left = pageObjects(activity)
        assertEquals(1, left.size)
        assertTrue((left[0] as Shape).points.all { it.y * activity.pdfView!!.getPageRect(0).width() > 300f })
        // The erase is an edit undo takes back.
        assertTrue(activity.pdfView!!.undo())
        assertEquals(2, pageObjects(activity).size)
    }

    @Test
    fun shapeToolTurnsADrawnCircleRectangleTriangleAndLineIntoThoseShapes() {
        val activity = open(1)
        tapModeButton(activity)
        toolCell(activity, ToolMode.toolMode_shape).performClick()
        assertTrue(PenManager.isShapeMode())

        // (The floating toolbar lies over the top of the page.)
        stroke(activity, circle(80f, 150f, 45f))
        stroke(activity, polyline(PointF(170f, 110f), PointF(290f, 110f), PointF(290f, 190f), PointF(170f, 190f), PointF(170f, 110f)))
        stroke(activity, polyline(PointF(90f, 240f), PointF(150f, 330f), PointF(30f, 330f), PointF(90f, 240f)))
        stroke(activity, polyline(PointF(180f, 250f), PointF(290f, 340f), per = 24))

        val shapes = pageObjects(activity).map { it as DrawingShape }
        assertEquals(
            listOf(ShapeType.ellipse, ShapeType.rectangle, ShapeType.freeformpolygon, ShapeType.line).map { it.value },
            shapes.map { it.shapeType }
        )
        // The triangle keeps its three corners, the line its two ends.
        assertEquals(3, shapes[2].points.size)
        assertEquals(2, shapes[3].points.size)
    }

    @Test
    fun theFifthOfFiveStoredShapePresetsGivesTheShapeToolItsColours() {
        // A stored preset list may hold more than the four first-run presets.
        val presets = app.colorpicker.ColorPresetStore.presets
        val kept = ArrayList(presets)
        presets.add(app.colorpicker.ShapeColorPreset(android.graphics.Color.GREEN, android.graphics.Color.WHITE, 1L))
        try {
            val activity = open(1)
            tapModeButton(activity)
            toolCell(activity, ToolMode.toolMode_shape).performClick()
            toolCell(activity, ToolMode.toolMode_shape).performClick()
            idle()
            val list = activity.ballonPopupContainer!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.id_preset_selector)
            list.scrollToPosition(4)
            idle()
            list.findViewHolderForAdapterPosition(4)!!.itemView.findViewById<View>(R.id.id_preset_color_container).performClick()
            idle()
            activity.ballonPopupContainer!!.hidePopup()
            idle()
            assertEquals(android.graphics.Color.GREEN and 0xFFFFFF, PenManager.strokeColor and 0xFFFFFF)
            assertEquals(android.graphics.Color.WHITE and 0xFFFFFF, PenManager.fillColor and 0xFFFFFF)
        } finally {
            presets.clear()
            presets.addAll(kept)
            app.colorpicker.ColorPresetStore.savePresets()
        }
    }

    /** A finger tap on [view] where it is drawn, sent through the activity as the screen does. */
    private fun fingerTap(activity: WritingViewActivity, view: View, tool: Int = android.view.MotionEvent.TOOL_TYPE_FINGER) {
        val at = IntArray(2)
        view.getLocationInWindow(at)
        val props = arrayOf(android.view.MotionEvent.PointerProperties().apply { id = 0; toolType = tool })
        val coords = arrayOf(android.view.MotionEvent.PointerCoords().apply { x = at[0] + view.width / 2f; y = at[1] + view.height / 2f; pressure = 0.5f })
        val down = android.os.SystemClock.uptimeMillis()
        for (action in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
            activity.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 20, action, 1, props, coords, 0, 0, 1f, 1f, 0, 0, 0x1002, 0))
        }
        idle()
    }

    /** [view]'s place in the window. */
    private fun windowRect(view: View): android.graphics.RectF {
        val at = IntArray(2)
        view.getLocationInWindow(at)
        return android.graphics.RectF(at[0].toFloat(), at[1].toFloat(), at[0].toFloat() + view.width, at[1].toFloat() + view.height)
    }

    // On the tablet the fault was seen on (on a phone the first-run tips lie over the menu's left end).
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun lassoSelectsWhatItEnclosesAndTheObjectMenuCopiesAndDeletesIt() {
        // The first-run tips take the first tap outside them: they are closed first, as a new user does.
        val activity = openWithTwoStrokes()
        val view = activity.pdfView!!
        toolCell(activity, ToolMode.toolMode_laso).performClick()
        // A lasso that encloses nothing selects nothing and shows no object menu.
        stroke(activity, circle(220f, 340f, 30f))
        assertEquals(null, view.selectedAnnotation)
        assertFalse(activity.findViewById<View>(R.id.id_popup_objectselectionmenu_layout)?.isShown == true)
        stroke(activity, circle(100f, 250f, 85f))
        val menu = activity.findViewById<View>(R.id.id_popup_objectselectionmenu_layout)

        // The frame lies round the strokes (page px 60..140 x 200..300) and is drawn there.
        val frame = view.selectionRectInView()!!
        assertEquals(60f, frame.left, 2f)
        assertEquals(200f, frame.top, 2f)
        assertEquals(140f, frame.right, 2f)
        assertEquals(300f, frame.bottom, 2f)
        val screen = activity.window.decorView
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(android.graphics.Canvas(shot))
        val onScreen = android.graphics.RectF(frame).apply { offset(windowRect(view).left, windowRect(view).top) }
        val blue = (onScreen.top.toInt()..onScreen.bottom.toInt()).count { y ->
            shot.getPixel(onScreen.left.toInt(), y).let { android.graphics.Color.blue(it) > android.graphics.Color.red(it) + 40 }
        }
        assertTrue(blue > 20)
        // The menu is drawn beside the selection, wholly on screen.
        val menuRect = windowRect(menu)
        assertTrue(menu.isShown)
        assertTrue(menuRect.bottom <= onScreen.top || menuRect.top >= onScreen.bottom)
        assertTrue(menuRect.left >= 0f && menuRect.top >= 0f && menuRect.right <= screen.width && menuRect.bottom <= screen.height)
        val parent = menu.parent as View
        assertTrue(windowRect(parent).contains(menuRect))

        // Copy and Delete each tapped once with a finger: the strokes go, and the page is saved without them.
        fingerTap(activity, activity.findViewById(R.id.id_popup_copy))
        fingerTap(activity, activity.findViewById(R.id.id_popup_delete))
        assertEquals(0, pageObjects(activity).size)
        waitFor { storedObjects(activity).isEmpty() }
        // Paste tapped in a finger's long press menu brings the copies back, stored.
        longPress(activity, 200f, 380f)
        val paste = activity.findViewById<View>(R.id.id_popupmenu_paste)
        fingerTap(activity, paste)
        assertEquals(2, pageObjects(activity).size)
        waitFor { storedObjects(activity).size == 2 }
        // The menu closes on Paste: left open, it lay over the pasted copies.
        assertFalse(paste.isShown)
        // The lasso stays picked through the long press and Paste: a stylus lasso round the copies
        // (page px 200..280 x 380..480) selects both.
        stroke(activity, circle(240f, 430f, 85f))
        assertTrue(menu.isShown)
        assertEquals(380f, view.selectionRectInView()!!.top, 2f)
        assertEquals(480f, view.selectionRectInView()!!.bottom, 2f)
    }

    @Test
    fun lassoSelectionMovesWhereDraggedAndALongPressPastesItsCopy() {
        val activity = open(1)
        val view = activity.pdfView!!
        // With nothing copied yet, a long press offers no paste.
        longPress(activity, 200f, 380f)
        val paste = activity.findViewById<View>(R.id.id_popupmenu_paste)
        assertTrue(paste.isShown)
        assertFalse(paste.isEnabled)
        tapModeButton(activity)
        stroke(activity, polyline(PointF(60f, 200f), PointF(140f, 230f)))
        stroke(activity, polyline(PointF(60f, 270f), PointF(140f, 300f)))
        fun corners() = pageObjects(activity).map { o -> (o as Shape).points.let { p -> PointF(p.minOf { it.x }, p.minOf { it.y }) } }
        val before = corners()
        toolCell(activity, ToolMode.toolMode_laso).performClick()
        stroke(activity, circle(100f, 250f, 85f))

        // Dragged from inside the selection (between the strokes), both move by the drag and stay selected.
        stroke(activity, polyline(PointF(100f, 250f), PointF(150f, 310f), PointF(150f, 310f)))
        val width = view.getPageRect(0).width()
        corners().zip(before).forEach { (now, was) ->
            assertEquals(50f, (now.x - was.x) * width, 2f)
            assertEquals(60f, (now.y - was.y) * width, 2f)
        }
        assertNotNull(view.selectedAnnotation)
        // The lift saves the move: the page's object file (written by the save thread) holds the new places.
        fun savedCorners() = storedObjects(activity)
            .map { o -> (o as Shape).points.let { p -> PointF(p.minOf { it.x }, p.minOf { it.y }) } }
        fun same(a: List<PointF>, b: List<PointF>) = a.size == b.size && a.zip(b).all { (p, q) -> Math.abs(p.x - q.x) < 1e-4f && Math.abs(p.y - q.y) < 1e-4f }
        waitFor { same(savedCorners(), corners()) }

        // Copied from the object menu; the toolbar's Undo then takes back the move, not a stroke.
        activity.findViewById<View>(R.id.id_popup_copy).performClick()
        idle()
        activity.findViewById<View>(R.id.id_toolbar_btn_undo_left).performClick()
        idle()
        assertTrue(same(before, corners()))
        // Pasted from the menu of a long press elsewhere (in gesture mode).
        tapModeButton(activity)
        longPress(activity, 200f, 380f)
        assertTrue(paste.isShown && paste.isEnabled)
        paste.performClick()
        idle()
        val pasted = corners().drop(2)
        assertEquals(2, pasted.size)
        assertEquals(200f, pasted.minOf { it.x } * width, 2f)
        assertEquals(380f, pasted.minOf { it.y } * width, 2f)
    }

    /** Page 1's objects as the save thread wrote them to the document's objects file. */
    private fun storedObjects(activity: WritingViewActivity): List<annotation.TypedAnnotation> {
        val view = activity.pdfView!!
        val docKey = view.getCurDocumentKey()!!
        return app.pagestore.PageModel(docKey, view.getPageKey(0)!!)
            .apply { loadPage(app.drawing.model.StoragePaths.getDocumentObjectsPath(docKey), view.getPageKey(0)!!, false) }
            .let { m -> ArrayList<Pair<Int, annotation.TypedAnnotation>>().also { m.getObjectsByKeys(m.getAnnotationKeys(), it) } }
            .map { it.second }
    }

    @Test
    fun lassoSelectionResizedByItsCornerHandleIsSavedAndUndone() {
        val activity = open(1)
        val view = activity.pdfView!!
        tapModeButton(activity)
        stroke(activity, polyline(PointF(60f, 200f), PointF(140f, 230f)))
        stroke(activity, polyline(PointF(60f, 270f), PointF(140f, 300f)))
        // Each stroke's width and height (page-width units).
        fun sizes(objects: List<annotation.TypedAnnotation>) =
            objects.map { o -> (o as Shape).points.let { p -> PointF(p.maxOf { it.x } - p.minOf { it.x }, p.maxOf { it.y } - p.minOf { it.y }) } }
        fun same(a: List<PointF>, b: List<PointF>) = a.size == b.size && a.zip(b).all { (p, q) -> Math.abs(p.x - q.x) < 1e-4f && Math.abs(p.y - q.y) < 1e-4f }
        val before = sizes(pageObjects(activity))
        toolCell(activity, ToolMode.toolMode_laso).performClick()
        stroke(activity, circle(100f, 250f, 85f))

        // The strokes' outer corners in page px.
        val width = view.getPageRect(0).width()
        fun box() = pageObjects(activity).flatMap { (it as Shape).points }
            .let { p -> android.graphics.RectF(p.minOf { it.x }, p.minOf { it.y }, p.maxOf { it.x }, p.maxOf { it.y }) }
            .let { android.graphics.RectF(it.left * width, it.top * width, it.right * width, it.bottom * width) }
        val start = box()

        // The frame shows its handles: a blue one on each corner (looked at just outside the
        // dashed lines) and the green rotate handle beside its right side.
        val frame = view.selectionRectInView()!!
        val screen = activity.window.decorView
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(android.graphics.Canvas(shot))
        val at = windowRect(view)
        val d = 4 * activity.resources.displayMetrics.density
        fun pixel(x: Float, y: Float) = shot.getPixel((at.left + x).toInt(), (at.top + y).toInt())
        for ((x, y) in listOf(frame.left - d to frame.top - d, frame.right + d to frame.top - d, frame.left - d to frame.bottom + d, frame.right + d to frame.bottom + d)) {
            pixel(x, y).let { assertTrue(android.graphics.Color.blue(it) > android.graphics.Color.red(it) + 80) }
        }
        pixel(frame.right + app.control.DrawingResources.rotateHandleDistance, frame.centerY())
            .let { assertTrue(android.graphics.Color.green(it) > android.graphics.Color.red(it) + 60 && android.graphics.Color.green(it) > android.graphics.Color.blue(it) + 40) }

        // Dragged from the selection's bottom-right corner handle, right and down: both strokes
        // grow, away from the top-left corner, which stays.
        val corner = view.selectionRectInView()!!.let { PointF(it.right, it.bottom) }
        val to = PointF(corner.x + 60f, corner.y + 60f)
        stroke(activity, polyline(corner, to, to))
        val grown = sizes(pageObjects(activity))
        grown.zip(before).forEach { (now, was) -> assertTrue(now.x > was.x * 1.2f && now.y > was.y * 1.2f) }
        assertEquals(start.left, box().left, 2f)
        assertEquals(start.top, box().top, 2f)
        // The lift saves the resize (the save thread writes the page's objects file) ...
        waitFor { same(sizes(storedObjects(activity)), grown) }
        // ... and keeps it for the toolbar's Undo, which gives the strokes back their sizes.
        activity.findViewById<View>(R.id.id_toolbar_btn_undo_left).performClick()
        idle()
        assertTrue(same(before, sizes(pageObjects(activity))))

        // The top stroke lassoed alone and turned 35 degrees, then both lassoed again and turned 125
        // degrees, by the rotate handle; then the bottom-right corner handle, where the turned frame
        // shows it, dragged outward: the strokes grow, the corner across stays, the turned frame
        // holds them, and the resize is saved and undone.
        for ((lasso, steps) in listOf(circle(100f, 215f, 50f) to 7, circle(100f, 250f, 85f) to 25)) {
            stroke(activity, lasso)
            val keys = (view.selectedAnnotation as app.annotation.selection.SelectionBox).selectedObjects.map { it.key }
            fun mine(objects: List<annotation.TypedAnnotation>) = objects.filter { it.key in keys }
            val f = view.selectionRectInView()!!
            val c = PointF(f.centerX(), f.centerY())
            val radius = f.width() / 2 + app.control.DrawingResources.rotateHandleDistance
            val arc = (0..steps).map { k -> Math.toRadians(k * 5.0).let { a -> PointF(c.x + radius * Math.cos(a).toFloat(), c.y + radius * Math.sin(a).toFloat()) } }
            stroke(activity, arc + arc.last())
            fun turn() = (view.selectedAnnotation as app.shape.EditableShape).rotationDegrees()
            fun shown(r: android.graphics.RectF, x: Float, y: Float) = geometry.GeometryUtils.rotatePoint(PointF(x, y), PointF(r.centerX(), r.centerY()), turn())!!
            val turned = sizes(mine(pageObjects(activity)))
            val across = shown(f, f.left, f.top)
            val from = shown(f, f.right, f.bottom)
            val out = PointF(from.x + (from.x - c.x) - (from.y - c.y) / 4, from.y + (from.y - c.y) + (from.x - c.x) / 4)
            stroke(activity, polyline(from, out, out))
            val grownTurned = sizes(mine(pageObjects(activity)))
            grownTurned.zip(turned).forEach { (now, was) -> assertTrue(now.x > was.x * 1.2f && now.y > was.y * 1.2f) }
            val frame2 = view.selectionRectInView()!!
            shown(frame2, frame2.left, frame2.top).let { assertEquals(across.x, it.x, 2f); assertEquals(across.y, it.y, 2f) }
            val page = view.getPageRect(0)
            mine(pageObjects(activity)).flatMap { (it as Shape).points }.forEach { p ->
                geometry.GeometryUtils.rotatePoint(PointF(p.x * width + page.left, p.y * width + page.top), PointF(frame2.centerX(), frame2.centerY()), -turn())!!
                    .let { assertTrue(frame2.contains(it.x, it.y)) }
            }
            waitFor { same(sizes(mine(storedObjects(activity))), grownTurned) }
            activity.findViewById<View>(R.id.id_toolbar_btn_undo_left).performClick()
            idle()
            assertTrue(same(turned, sizes(mine(pageObjects(activity)))))
        }
    }

    // On the tablet the fault was seen on.
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun lassoSelectionTurnedByItsRotateHandleIsSavedAndUndone() {
        val activity = openWithTwoStrokes()
        val view = activity.pdfView!!
        val width = view.getPageRect(0).width()
        // Each stroke's box in page px, and the points of all (page-width units).
        fun boxes(objects: List<annotation.TypedAnnotation>) = objects.map { o -> (o as Shape).points
            .let { p -> android.graphics.RectF(p.minOf { it.x } * width, p.minOf { it.y } * width, p.maxOf { it.x } * width, p.maxOf { it.y } * width) } }
        fun points(objects: List<annotation.TypedAnnotation>) = objects.flatMap { o -> (o as Shape).points.map { PointF(it.x, it.y) } }
        fun same(a: List<PointF>, b: List<PointF>) = a.size == b.size && a.zip(b).all { (p, q) -> Math.abs(p.x - q.x) < 1e-4f && Math.abs(p.y - q.y) < 1e-4f }
        val before = pageObjects(activity)
        val startBoxes = boxes(before)
        val startPoints = points(before)
        toolCell(activity, ToolMode.toolMode_laso).performClick()
        stroke(activity, circle(100f, 250f, 85f))

        // Each stroke's middle, and where a quarter turn about the frame's centre takes it: the
        // page view shows ink at the first, not the second.
        val frame = view.selectionRectInView()!!
        val middles = listOf(PointF(100f, 215f), PointF(100f, 285f))
        val turnedMiddles = middles.map { PointF(frame.centerX() - (it.y - frame.centerY()), frame.centerY() + (it.x - frame.centerX())) }
        fun shown() = listOf(middles, turnedMiddles).map { inkShown(view, it) }
        assertEquals(listOf(listOf(true, true), listOf(false, false)), shown())

        // Dragged by the stylus from the rotate handle (beside the frame's right side) round the
        // frame's centre, down below it, stopping a little short of a quarter turn (88 degrees):
        // the turn snaps to 90 degrees, and each stroke turns by that.
        val radius = frame.width() / 2 + app.control.DrawingResources.rotateHandleDistance
        val arc = (0..11).map { k -> Math.toRadians(k * 8.0).let { a -> PointF(frame.centerX() + radius * Math.cos(a).toFloat(), frame.centerY() + radius * Math.sin(a).toFloat()) } }
        stroke(activity, arc + arc.last())
        // The page shows them turned at once.
        assertEquals(listOf(listOf(false, false), listOf(true, true)), shown())
        val turned = boxes(pageObjects(activity))
        turned.zip(startBoxes).forEach { (now, was) ->
            assertEquals(was.height(), now.width(), 2f)
            assertEquals(was.width(), now.height(), 2f)
        }
        val all = turned.reduce { a, b -> android.graphics.RectF(a).apply { union(b) } }
        val allBefore = startBoxes.reduce { a, b -> android.graphics.RectF(a).apply { union(b) } }
        assertEquals(allBefore.centerX(), all.centerX(), 2f)
        assertEquals(allBefore.centerY(), all.centerY(), 2f)
        // The frame stays round them.
        assertTrue(view.selectionRectInView()!!.width() > 50f)
        // The lift saves the turn ...
        waitFor { same(points(storedObjects(activity)), points(pageObjects(activity))) }
        // ... and the toolbar's Undo takes back the turn, not the stroke before it.
        fingerTap(activity, activity.findViewById(R.id.id_toolbar_btn_undo_left))
        assertTrue(same(startPoints, points(pageObjects(activity))))
        waitFor { same(points(storedObjects(activity)), startPoints) }
        assertEquals(listOf(listOf(true, true), listOf(false, false)), shown())
        // The toolbar's Redo turns them again, on the page too.
        fingerTap(activity, activity.findViewById(R.id.id_toolbar_btn_redo_left))
        assertEquals(listOf(listOf(false, false), listOf(true, true)), shown())
    }

    @Test
    fun keyboardShortcutsRunTheEditorsActions() {
        val activity = open(3)
        val view = activity.pdfView!!
        fun press(keyCode: Int, meta: Int): Boolean {
            val down = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta)
            val handled = activity.dispatchKeyEvent(down)
            activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP))
            idle()
            return handled
        }
        // Ctrl+` switches between gesture and pen mode, as the mode button does.
        assertTrue(ConfigManager.isGestureMode())
        assertTrue(press(KeyEvent.KEYCODE_GRAVE, KeyEvent.META_CTRL_ON))
        assertTrue(ConfigManager.isPenMode())
        // Ctrl+down turns the page.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.META_CTRL_ON)
        waitFor { view.getCurrentPage() == 1 }
        // Alt+L picks the lasso.
        press(KeyEvent.KEYCODE_L, KeyEvent.META_ALT_ON)
        assertTrue(PenManager.isLasoMode())
        // A key with no shortcut is left to the system.
        assertFalse(press(KeyEvent.KEYCODE_Q, KeyEvent.META_CTRL_ON))
    }

    @Test
    fun textBoxToolOpensTheEditorWhereTappedAndKeepsWhatIsTyped() {
        val activity = open(1)
        val view = activity.pdfView!!
        toolCell(activity, ToolMode.toolMode_addTextbox).performClick()
        assertTrue(PenManager.isTextBoxMode())
        tap(activity, view, 100f, 200f)
        val editor = (0 until view.childCount).map { view.getChildAt(it) }.filterIsInstance<TextBoxEditText>().single()
        assertEquals(View.VISIBLE, editor.visibility)
        editor.setText("Photosynthesis")
        idle()
        // The bar over the keyboard shows the box's size (points); its plus, by finger, adds one.
        val bar = activity.findViewById<View>(R.id.id_keyboard_custom_menu)
        assertTrue(bar.isShown)
        fingerTap(activity, bar.findViewById(R.id.id_font_size_plus))
        assertEquals("24", bar.findViewById<android.widget.TextView>(R.id.id_fontsize_textview).text.toString())
        // A tap off the editor closes it, and only that (no new editor opens there): the text
        // becomes the page's text box, in that size.
        tap(activity, view, 250f, 380f)
        assertFalse(editor.isShown)
        val boxes = pageObjects(activity).filterIsInstance<TextBox>()
        assertEquals(listOf("Photosynthesis"), boxes.map { it.getText() })
        assertEquals(24.0, boxes[0].getFirstStyle().fontSize * 768, 0.01)
        // The box lies where the editor was opened, in units of the page width, as the page draws it.
        val page = view.getPageRect(0)
        val frame = boxes[0].getFrame().toRectF()
        assertEquals((100f - page.left) / page.width(), frame.left, 0.005f)
        assertEquals((200f - page.top) / page.width(), frame.top, 0.005f)
        // Lassoed alone, the box is selected as itself: its menu's Edit opens it, and what is typed
        // there keeps the box's place.
        // The first-run tips lie over the menu's left end: they are closed first, as a new user does.
        app.pdf.session.EditorTestScreen.closeFirstRunTips(activity)
        toolCell(activity, ToolMode.toolMode_laso).performClick()
        stroke(activity, circle(130f, 205f, 70f))
        val edit = activity.findViewById<View>(R.id.id_popup_textedit)
        assertTrue(edit.isShown)
        fingerTap(activity, edit)
        editor.setText("Chlorophyll")
        idle()
        tap(activity, view, 250f, 380f)
        val edited = pageObjects(activity).filterIsInstance<TextBox>().single()
        assertEquals("Chlorophyll", edited.getText())
        assertEquals(frame.left, edited.getFrame().toRectF().left, 0.001f)
        assertEquals(frame.top, edited.getFrame().toRectF().top, 0.001f)
        // Text pasted from a long press's menu becomes a text box centred where pressed, in page widths too.
        activity.getSystemService(android.content.ClipboardManager::class.java).setPrimaryClip(android.content.ClipData.newPlainText("note", "Quay log"))
        longPress(activity, 150f, 300f)
        activity.findViewById<View>(R.id.id_popupmenu_paste).performClick()
        idle()
        val pasted = pageObjects(activity).filterIsInstance<TextBox>().single { it.getText() == "Quay log" }.getFrame().toRectF()
        val now = view.getPageRect(0)
        assertEquals((150f - now.left) / now.width(), pasted.centerX(), 0.005f)
        assertEquals((300f - now.top) / now.width(), pasted.centerY(), 0.005f)
        // The page's annotation layer, which the page manager's thumbnail draws, is saved with it there.
        val layer = File(app.drawing.model.StoragePaths.documentFolderPath(view.getCurDocumentKey()!!), "${view.getPageKey(0)}_a")
        waitFor {
            android.graphics.BitmapFactory.decodeFile(layer.path)?.let { b ->
                val at = android.graphics.Rect((pasted.left * b.width).toInt(), (pasted.top * b.width).toInt(), (pasted.right * b.width).toInt(), (pasted.bottom * b.width).toInt())
                (at.left until at.right).any { x -> (at.top until at.bottom).any { y -> android.graphics.Color.alpha(b.getPixel(x, y)) > 128 } }
            } == true
        }
        // Red picked in the bar's colour balloon and confirmed straight away with Done by finger:
        // the balloon goes with the editor, and the box is red, also as stored.
        idle(1500)
        toolCell(activity, ToolMode.toolMode_addTextbox).performClick()
        tap(activity, view, 250f, 380f)
        editor.setText("Buoy red")
        fingerTap(activity, bar.findViewById(R.id.id_font_color_button))
        val red = app.pdf.session.EditorTestScreen.findAll(activity.ballonPopupContainer!!, com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.ColorItemButton::class.java)
            .first { it.isShown && it.color == 0xFFE02020.toInt() }
        red.performClick()
        fingerTap(activity, bar.findViewById(R.id.id_done))
        idle(500)
        assertFalse(activity.ballonPopupContainer!!.isShown || editor.isShown)
        assertEquals(red.color, pageObjects(activity).filterIsInstance<TextBox>().single { it.getText() == "Buoy red" }.getFirstStyle().getColorInt())
        waitFor { storedObjects(activity).filterIsInstance<TextBox>().any { it.getText() == "Buoy red" && it.getFirstStyle().getColorInt() == red.color } }
    }

    @Test
    fun stickyNoteIsAddedWhereTappedAndEditedWhenTappedAgain() {
        val activity = open(1)
        val view = activity.pdfView!!
        toolCell(activity, ToolMode.toolMode_addStickynote).performClick()
        assertTrue(PenManager.isStickyNoteMode())
        tap(activity, view, 150f, 200f)
        fun popup() = activity.findViewById<View>(R.id.id_edit_contents).parent as StickynotePropertyPopupLayout
        popup().findViewById<EditText>(R.id.id_edit_contents).setText("Check chapter 3")
        popup().findViewById<View>(R.id.id_apply).performClick()
        idle()
        val note = pageObjects(activity).filterIsInstance<StickyNote>().single()
        assertEquals("Check chapter 3", note.text)

        // Tapped again, the note opens with its text, which is edited there.
        val at = note.frame.toRectF()
        val width = view.getPageRect(0).width()
        tap(activity, view, at.centerX() * width, at.centerY() * width)
        val edit = popup().findViewById<EditText>(R.id.id_edit_contents)
        assertEquals("Check chapter 3", edit.text.toString())
        edit.setText("Done")
        popup().findViewById<View>(R.id.id_apply).performClick()
        idle()
        assertEquals(listOf("Done"), pageObjects(activity).filterIsInstance<StickyNote>().map { it.text })
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun imagePickedFromTheGalleryIsPlacedWhereTapped() {
        val activity = open(1)
        app.pdf.session.EditorTestScreen.closeFirstRunTips(activity)
        val view = activity.pdfView!!
        val picture = File(activity.cacheDir, "leaf.png")
        picture.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.BLACK) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity.application).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")

        toolCell(activity, ToolMode.toolMode_addImage).performClick()
        activity.findViewById<View>(R.id.id_image_gallery_container).performClick()
        idle()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(pick)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        idle()
        // Placed by finger: the lasso below is the first stylus touch, which it must not lose.
        tap(activity, view, 160f, 200f, android.view.MotionEvent.TOOL_TYPE_FINGER)
        val image = pageObjects(activity).filterIsInstance<CroppedImageObject>().single()
        // Centred where tapped, in units of the page width; the page draws the stored picture there.
        val page = view.getPageRect(0)
        val at = image.getFrame().toRectF()
        assertEquals(160f - page.left, at.centerX() * page.width(), 2f)
        assertEquals(200f - page.top, at.centerY() * page.width(), 2f)
        assertEquals(listOf(true), inkShown(view, listOf(PointF(160f, 200f))))
        // One pick places one image.
        tap(activity, view, 160f, 320f, android.view.MotionEvent.TOOL_TYPE_FINGER)
        assertEquals(1, pageObjects(activity).filterIsInstance<CroppedImageObject>().size)
        // The page's stored annotation layer, which its thumbnails and the library tile draw, holds it there (read once whole).
        val layer = File(app.drawing.model.StoragePaths.documentFolderPath(view.getCurDocumentKey()!!), view.getPageKey(0) + "_a")
        fun layerShows(file: File = layer, x: Float = at.centerX(), y: Float = at.centerY()): Boolean? {
            val bytes = file.takeIf { it.exists() }?.readBytes() ?: return null
            // A layer still being written has no PNG end yet.
            if (bytes.size <= 12 || String(bytes, bytes.size - 8, 4, Charsets.ISO_8859_1) != "IEND") return null
            val bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            return android.graphics.Color.alpha(bitmap.getPixel((x * bitmap.width).toInt(), (y * bitmap.width).toInt())) > 200
        }
        waitFor { layerShows() == true }
        // Lassoed by stylus, copied and deleted by finger, then pasted: it is drawn with its picture where pasted.
        toolCell(activity, ToolMode.toolMode_laso).performClick()
        stroke(activity, circle(160f, 200f, 50f))
        // A finger drag by (dx, dy) px on the object menu's strip.
        fun dragStrip(dx: Float, dy: Float) {
            val strip = windowRect(activity.findViewById(R.id.id_popup_drag_handle))
            val finger = arrayOf(android.view.MotionEvent.PointerProperties().apply { id = 0; toolType = android.view.MotionEvent.TOOL_TYPE_FINGER })
            val down = android.os.SystemClock.uptimeMillis()
            listOf(0f to android.view.MotionEvent.ACTION_DOWN, 0.5f to android.view.MotionEvent.ACTION_MOVE, 1f to android.view.MotionEvent.ACTION_MOVE, 1f to android.view.MotionEvent.ACTION_UP).forEach { (t, action) ->
                val coords = arrayOf(android.view.MotionEvent.PointerCoords().apply { x = strip.centerX() + dx * t; y = strip.centerY() + dy * t; pressure = 1f })
                activity.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, 1, finger, coords, 0, 0, 1f, 1f, 0, 0, 0x1002, 0))
            }
            idle()
        }
        // A drag of (30, -70) px on its menu's strip moves the lassoed image by that, up to the page's
        // top, where its menu lies over the floating toolbar and takes the finger's Copy and Delete.
        dragStrip(30f, -70f)
        assertEquals(listOf(false, true), inkShown(view, listOf(PointF(160f, 200f), PointF(190f, 130f))))
        fingerTap(activity, activity.findViewById(R.id.id_popup_copy))
        fingerTap(activity, activity.findViewById(R.id.id_popup_delete))
        assertEquals(listOf(false), inkShown(view, listOf(PointF(190f, 130f))))
        waitFor { layerShows() == false }
        longPress(activity, 100f, 300f)
        fingerTap(activity, activity.findViewById(R.id.id_popupmenu_paste))
        assertEquals(listOf(true), inkShown(view, listOf(PointF(100f + at.width() * page.width() / 2, 300f + at.height() * page.width() / 2))))
        // Pasted as well into another open document, on its page not yet written on.
        val other = app.pdf.session.EditorTestDocuments.importPdf(activity, 2, name = "Homework")
        activity.writingFragment!!.openDocument(other, null, null, false)
        waitFor { view.getCurDocumentKey() == app.pdf.session.EditorTestDocuments.docKey(other) && view.isDisplayReady() }
        longPress(activity, 100f, 300f)
        fingerTap(activity, activity.findViewById(R.id.id_popupmenu_paste))
        assertEquals(listOf(true), inkShown(view, listOf(PointF(100f + at.width() * page.width() / 2, 300f + at.height() * page.width() / 2))))
        // The long-press menu's Add image, on page 2 (a finger swipe turns to it: the view is scrolled):
        // the picture picked from the gallery is placed centred where pressed.
        stroke(activity, polyline(PointF(300f, 470f), PointF(40f, 470f)), android.view.MotionEvent.TOOL_TYPE_FINGER)
        app.pdf.session.EditorTestScreen.drawFrames(activity)
        waitFor { view.currentPage == 1 && view.getPageRect(1).left == 0f }
        addPictureByLongPress(activity, 250f, 450f, picture)
        idle()
        assertEquals(listOf(true), inkShown(view, listOf(PointF(250f, 450f))))
        // It is left selected: a drag of (-40, -30) px on its menu's strip moves it by that.
        dragStrip(-40f, -30f)
        assertEquals(listOf(false, true), inkShown(view, listOf(PointF(265f, 460f), PointF(195f, 410f))))
        // Its menu's Crop by finger, a finger drag of its corner to its middle,
        // then a tap beside it with the lasso: the image is drawn cropped, and stored so.
        fingerTap(activity, activity.findViewById(R.id.id_popup_crop_btn))
        val frame = view.selectionRectInView()!!
        stroke(activity, polyline(PointF(frame.right, frame.bottom), PointF(frame.centerX(), frame.centerY()), per = 8), android.view.MotionEvent.TOOL_TYPE_FINGER)
        // The page's stored layer (its thumbnails) shows the crop at once: the image's top-left kept, its bottom-right cut.
        val placed = pageObjects(activity, 1).filterIsInstance<CroppedImageObject>().single().getFrame().toRectF()
        val layer2 = File(app.drawing.model.StoragePaths.documentFolderPath(view.getCurDocumentKey()!!), view.getPageKey(1) + "_a")
        waitFor { layerShows(layer2, placed.left + placed.width() / 10, placed.top + placed.height() / 10) == true && layerShows(layer2, placed.right - placed.width() / 10, placed.bottom - placed.height() / 10) == false }
        toolCell(activity, ToolMode.toolMode_laso).performClick()
        tap(activity, view, 300f, 200f, android.view.MotionEvent.TOOL_TYPE_FINGER)
        assertEquals(listOf(true, false), inkShown(view, listOf(PointF(frame.left + 5f, frame.top + 5f), PointF(frame.right - 5f, frame.bottom - 5f))))
        val docKey = view.getCurDocumentKey()!!
        val cropped = pageObjects(activity, 1).filterIsInstance<CroppedImageObject>().single { it.isCropped() }
        fun stored() = app.pagestore.PageModel(docKey, view.getPageKey(1)!!)
            .apply { loadPage(app.drawing.model.StoragePaths.getDocumentObjectsPath(docKey), view.getPageKey(1)!!, false) }
            .images.getObject(cropped.key) as CroppedImageObject?
        waitFor { stored()?.getCropRect()?.let { it.right in 0.5f..0.6f && it.bottom in 0.5f..0.6f } == true }
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun imageImportedFromAPdfIsLassoedCutAndPastedWithItsPicture() {
        // My own PDF whose page carries a stamp drawn by a picture: the import makes it an image of the page.
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val activity = open(context, app.pdf.session.EditorTestDocuments.importPdfWithImageStamp(context))
        app.pdf.session.EditorTestScreen.closeFirstRunTips(activity)
        val view = activity.pdfView!!
        val page = view.getPageRect(0)
        val at = pageObjects(activity).filterIsInstance<CroppedImageObject>().single().getFrame().toRectF()
        val middle = PointF(page.left + at.centerX() * page.width(), page.top + at.centerY() * page.width())
        // Lassoed by stylus (the first stylus touch), cut by finger, pasted from a long press: drawn with its picture there.
        toolCell(activity, ToolMode.toolMode_laso).performClick()
        stroke(activity, circle(middle.x, middle.y, 60f))
        fingerTap(activity, activity.findViewById(R.id.id_popup_cut))
        assertEquals(listOf(false), inkShown(view, listOf(middle)))
        longPress(activity, 100f, 340f)
        fingerTap(activity, activity.findViewById(R.id.id_popupmenu_paste))
        assertEquals(listOf(true), inkShown(view, listOf(PointF(100f + at.width() * page.width() / 2, 340f + at.height() * page.width() / 2))))
    }

    @Test
    fun photoTakenFromTheImageToolIsPlacedWhereTappedAndACancelledOneAddsNothing() {
        val activity = open(1)
        app.pdf.session.EditorTestScreen.closeFirstRunTips(activity)
        val view = activity.pdfView!!
        fun takePhoto(result: Int) {
            // The share provider keeps its roots for the process; each test has its own folders.
            (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            toolCell(activity, ToolMode.toolMode_addImage).performClick()
            idle()
            app.pdf.session.EditorTestScreen.fingerTap(activity, activity.findViewById(R.id.id_takephoto_container))
            val capture = shadowOf(activity).nextStartedActivityForResult
            assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
            // The capture app writes its picture into the output it was given.
            val output = capture.intent.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
            activity.contentResolver.openOutputStream(output)!!.use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.BLACK) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            shadowOf(activity).receiveResult(capture.intent, result, null)
            idle()
        }
        takePhoto(Activity.RESULT_CANCELED)
        tap(activity, view, 160f, 200f)
        assertEquals(0, pageObjects(activity).filterIsInstance<CroppedImageObject>().size)
        takePhoto(Activity.RESULT_OK)
        tap(activity, view, 160f, 200f)
        val image = pageObjects(activity).filterIsInstance<CroppedImageObject>().single()
        // Centred where tapped; the page draws the stored picture there.
        val page = view.getPageRect(0)
        assertEquals(160f - page.left, image.getFrame().toRectF().centerX() * page.width(), 2f)
        assertEquals(listOf(true), inkShown(view, listOf(PointF(160f, 200f))))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun laserPointerDrawsNothingOntoThePageAndItsPopupSwitchesLineAndDot() {
        val activity = open(1)
        tapModeButton(activity)
        toolCell(activity, ToolMode.toolMode_laser).performClick()
        assertTrue(PenManager.isLaserMode())
        penStroke(activity, 200f)
        assertEquals(0, pageObjects(activity).size)

        // Tapped again, the laser's popup: its switch picks the line pointer over the dot.
        val line = ConfigManager.documentSettings.selectingLaserLinePointer
        toolCell(activity, ToolMode.toolMode_laser).performClick()
        val popup = activity.ballonPopupContainer!!
        val switch = popup.findViewById<android.widget.Switch>(R.id.id_switch_laser_line_pointer)
        assertTrue(switch.isShown)
        switch.performClick()
        assertEquals(!line, ConfigManager.documentSettings.selectingLaserLinePointer)

        // On the phone's screen, a colour of the popup's palette tapped by finger is the laser's:
        // the line trail shows in it, then fades.
        idle()
        val cell = popup.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.id_laser_color_selector).findViewHolderForAdapterPosition(5)!!.itemView
        val at = IntArray(2).also { cell.getLocationInWindow(it) }
        assertTrue(at[0] >= 0 && at[0] + cell.width <= activity.window.decorView.width)
        app.pdf.session.EditorTestScreen.fingerTap(activity, cell)
        assertEquals(app.colorpicker.FillColorPalette.AccentColorPalette.INSTANCE.getColorAt(5), ConfigManager.documentSettings.selectingLaserColor)
        ConfigManager.documentSettings.selectingLaserLinePointer = true
        WritingViewActivity.closePopupMenu(activity)
        penStroke(activity, 250f)
        val surface = app.pdf.session.EditorTestScreen.findAll(activity.window.decorView, com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView::class.java).single()
        // The glow is the colour raised by a quarter: (0, 248, 99) shows as (63, 255, 162).
        fun glow() = Bitmap.createBitmap(surface.width, surface.height, Bitmap.Config.ARGB_8888).also { surface.draw(android.graphics.Canvas(it)) }
            .let { b -> (0 until b.width step 2).sumOf { x -> (0 until b.height step 2).count { y -> b.getPixel(x, y) == 0xFF3FFFA2.toInt() } } }
        assertTrue(glow() > 0)
        idle(2000)
        assertEquals(0, glow())
    }

    @Test
    fun laserDotOfAStylusTapFadesAsTheDotOfAStrokeDoes() {
        val activity = open(1)
        tapModeButton(activity)
        toolCell(activity, ToolMode.toolMode_laser).performClick()
        ConfigManager.documentSettings.selectingLaserLinePointer = false
        try {
            val surface = app.pdf.session.EditorTestScreen.findAll(activity.window.decorView, com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView::class.java).single()
            fun lit() = Bitmap.createBitmap(surface.width, surface.height, Bitmap.Config.ARGB_8888).also { surface.draw(android.graphics.Canvas(it)) }
                .let { b -> (0 until b.width step 2).sumOf { x -> (0 until b.height step 2).count { y -> b.getPixel(x, y) != 0 } } }
            // A stylus tap shows the dot where it lands, and the dot goes once the pen has left.
            tap(activity, activity.pdfView!!)
            assertTrue(lit() > 0)
            idle(2000)
            assertEquals(0, lit())
        } finally {
            ConfigManager.documentSettings.selectingLaserLinePointer = true
        }
    }

    @Test
    fun storedPensWithRecentColoursOfAnOlderVersionAreKept() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val fileKey = app.pdf.session.EditorTestDocuments.importPdf(context, 1)
        val penFile = File(app.drawing.model.StoragePaths.getPenListPath())
        penFile.parentFile!!.mkdirs()
        // One green ball pen, and recent colours as an older version stored them.
        val ballPen = app.drawing.model.PenType.ballPen.value
        penFile.writeText("""{"pens":[{"type":$ballPen,"color":4278255360,"width":2.5,"straight":false,""" +
            """"dashtype":0,"usedTime":0}],"eraserWidth":10.0,"autoDeselect":false,"recentColors":[{"color":4278255360}]}""")
        try {
            app.pdf.session.EditorTestScreen.open(context, fileKey)
            assertEquals(1, PenManager.getPenCount())
            assertEquals(0xFF00FF00.toInt(), PenManager.getPen(0)!!.getColor())
            // The stored pens are not written over with the default ones.
            assertTrue(penFile.readText().contains("4278255360"))
        } finally {
            penFile.delete()
            PenManager.initialize(context)
        }
    }

    @Test
    fun penColourIsPickedByHexAndABadHexIsRefused() {
        val activity = open(1)
        tapModeButton(activity)
        // The pen in use, tapped again, opens its editor; the colour pager's last page takes RGB and hex.
        val pens = activity.findViewById<android.view.ViewGroup>(R.id.id_floating_pentoollistView)
            .findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.id_pencollection_recyclerview)
        pens.findViewHolderForAdapterPosition(PenManager.selectedIndex)!!.itemView.performClick()
        idle()
        activity.findViewById<androidx.viewpager.widget.ViewPager>(R.id.id_color_colection_pager).currentItem = 2
        idle()
        val hex = activity.findViewById<EditText>(R.id.id_edit_hex)
        hex.setText("3366CC")
        idle()
        assertEquals(0xFF3366CC.toInt(), PenManager.getPen(PenManager.selectedIndex)!!.getColor)
        // Letters that are no hex digits are not taken.
        hex.text.append("Zq")
        assertEquals("3366CC", hex.text.toString())
        assertEquals(0xFF3366CC.toInt(), PenManager.getPen(PenManager.selectedIndex)!!.getColor)

        WritingViewActivity.closePopupMenu(activity)
        penStroke(activity, 250f)
        assertEquals(0xFF3366CC.toInt(), (pageObjects(activity).single() as Shape).strokeColor)
    }

    /** A one-page document with a masking drawn by the masking pen, back in gesture mode. */
    private fun openWithAMasking(): WritingViewActivity {
        val activity = open(1)
        tapModeButton(activity)
        app.pdf.session.EditorTestScreen.pickPen(activity, app.drawing.model.PenType.masking)
        assertEquals(ToolMode.toolMode_masking, PenManager.getCurrentToolMode())
        penStroke(activity, 200f)
        tapModeButton(activity)
        return activity
    }

    @Test
    fun maskingPenHidesAnAnswerThatATapChecksRightOrWrong() {
        val activity = openWithAMasking()
        val view = activity.pdfView!!
        val masking = pageObjects(activity).single() as annotation.ShapeInformation
        assertEquals(app.drawing.model.AnnotationType.masking.value, masking.type)

        // Back in gesture mode a finger tap on the masking asks whether the hidden answer was known.
        fun check(answer: Int) {
            tap(activity, view, 90f, 225f, android.view.MotionEvent.TOOL_TYPE_FINGER)
            activity.findViewById<View>(answer).performClick()
            idle()
        }
        check(R.id.id_masking_correction)
        check(R.id.id_masking_wrong)
        assertEquals(listOf(masking), pageObjects(activity))
        // Both answers are counted and saved with the page.
        val docKey = view.getCurDocumentKey()!!
        // The page's object list is written by the save thread.
        fun saved() = app.pagestore.PageModel(docKey, view.getPageKey(0)!!)
            .apply { loadPage(app.drawing.model.StoragePaths.getDocumentObjectsPath(docKey), view.getPageKey(0)!!, false) }
            .maskings.findByKey(masking.key)
        waitFor { saved()?.let { it.correct to it.wrong } == (1 to 1) }
        // A tap beside the masking checks nothing.
        tap(activity, view, 250f, 380f, android.view.MotionEvent.TOOL_TYPE_FINGER)
        assertFalse(activity.findViewById<View>(R.id.id_masking_correction)?.isShown ?: false)
    }

    @Test
    fun maskingCheckFollowsTheMaskingPopupSwitchOfTheViewerSettings() {
        val activity = openWithAMasking()
        val view = activity.pdfView!!
        fun switch(id: Int) {
            activity.findViewById<View>(R.id.id_toolbar_btnsettings).performClick()
            activity.findViewById<View>(id).performClick()
            WritingViewActivity.closePopupMenu(activity)
            idle()
        }
        fun checkShown(): Boolean {
            tap(activity, view, 90f, 225f, android.view.MotionEvent.TOOL_TYPE_FINGER)
            return activity.findViewById<View>(R.id.id_masking_correction)?.isShown ?: false
        }
        // The straight-angle switch has no say in it; the masking popup switch has.
        switch(R.id.id_switch_straightangle_correction)
        switch(R.id.id_switch_masking_popup)
        assertFalse(ConfigManager.viewerSettings.isMaskingPopup())
        assertFalse(checkShown())
        switch(R.id.id_switch_masking_popup)
        assertTrue(checkShown())
    }

    @Test
    fun addPenButtonOfTheFloatingToolbarAddsAPen() {
        val activity = open(1)
        tapModeButton(activity)
        val count = PenManager.penCount
        assertTrue(activity.findViewById<View>(R.id.id_floating_addpen).isShown)
        activity.findViewById<View>(R.id.id_floating_addpen).performClick()
        idle()
        assertEquals(activity.getString(R.string.add), activity.findViewById<android.widget.TextView>(R.id.id_action_btn).text.toString())
        activity.findViewById<View>(R.id.id_action_btn_container).performClick()
        idle()
        assertEquals(count + 1, PenManager.penCount)
        assertEquals(count, PenManager.selectedIndex)
    }

    @Test
    fun simpleToolbarButtonCyclesTheToolbarThroughItsThreeLooks() {
        val activity = open(1)
        val button = activity.findViewById<View>(R.id.id_toolsimply_btn)
        fun pensShown() = activity.findViewById<View>(R.id.id_full_pentools).visibility == View.VISIBLE
        assertEquals(app.filemanager.option.ViewMode.FULL, ConfigManager.viewMode)
        assertTrue(pensShown())
        // Minimal: the pens leave the toolbar.
        button.performClick()
        assertEquals(app.filemanager.option.ViewMode.MINIMAL, ConfigManager.viewMode)
        assertFalse(pensShown())
        // Simple: the pens come back, the side tool groups stay off.
        button.performClick()
        assertEquals(app.filemanager.option.ViewMode.SIMPLY, ConfigManager.viewMode)
        assertTrue(pensShown())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.id_toolbar_leftfull).visibility)
        // And back to the full toolbar.
        button.performClick()
        assertEquals(app.filemanager.option.ViewMode.FULL, ConfigManager.viewMode)
    }

    /**
     * The sticker tool opened by finger, sticker [index] of the first pack picked by finger (the
     * recent button first: the pack shows as picked while the grid holds the recent stickers).
     */
    private fun pickSticker(activity: WritingViewActivity, index: Int) {
        fingerTap(activity, toolCell(activity, ToolMode.toolMode_sticker))
        idle(600)
        fingerTap(activity, activity.findViewById(R.id.id_recent_sticker))
        val packs = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_recent_stickers_item)
        fingerTap(activity, packs.findViewHolderForAdapterPosition(0)!!.itemView)
        val stickers = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.id_stickers_result_recycler)
        // The pack's stickers, then its add cell.
        waitFor { (stickers.adapter as StickerAdapter).items.lastOrNull()?.stickerIndex == -1 }
        idle()
        fingerTap(activity, stickers.findViewHolderForAdapterPosition(index)!!.itemView.findViewById(R.id.id_grid_sticker_item))
        idle(600)
    }

    // On a phone the panel lies over the page: a pick closes it, so the next tap places.
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun stickerPickedFromThePanelIsSetWhereTapped() {
        val activity = open(1)
        app.pdf.session.EditorTestScreen.closeFirstRunTips(activity)
        val view = activity.pdfView!!
        // The app's start seeds the basic sticker pack from the app's assets.
        app.document.core.DocumentManager.copyNoteAssetsToStorage(activity)
        pickSticker(activity, 0)
        assertNotNull(PenManager.stickerBitmap)
        assertFalse(activity.sideContainer!!.isShown)

        // A stylus tap in the page's middle, through the screen.
        fingerTap(activity, view, android.view.MotionEvent.TOOL_TYPE_STYLUS)
        val sticker = pageObjects(activity).filterIsInstance<CroppedImageObject>().single()
        // Centred where tapped, in units of the page width; the page draws the sticker's picture there.
        val page = view.getPageRect(0)
        val at = sticker.getFrame().toRectF()
        assertEquals(view.width / 2f - page.left, at.centerX() * page.width(), 2f)
        assertEquals(view.height / 2f - page.top, at.centerY() * page.width(), 2f)
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(android.graphics.Canvas(it)) }
        assertEquals(PenManager.stickerBitmap!!.let { it.getPixel(it.width / 2, it.height / 2) }, shot.getPixel(view.width / 2, view.height / 2))
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun stickersUsedShowInTheRecentListMostRecentFirst() {
        val activity = open(1)
        app.pdf.session.EditorTestScreen.closeFirstRunTips(activity)
        app.document.core.DocumentManager.copyNoteAssetsToStorage(activity)
        val view = activity.pdfView!!
        val used = (0..1).map { index ->
            pickSticker(activity, index)
            val key = (activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.id_stickers_result_recycler).adapter as StickerAdapter).items[index].sticker!!.key
            fingerTap(activity, view, android.view.MotionEvent.TOOL_TYPE_STYLUS)
            key
        }
        assertEquals(2, pageObjects(activity).size)
        // Closed, the sticker panel leaves no side panel over the toolbar.
        fingerTap(activity, activity.findViewById(R.id.id_stickers_sidememu_close))
        assertFalse(activity.sideContainer!!.isShown)

        // Opened again, and after a new start: the recent button shows both, the last used first.
        for (editor in listOf(activity, open(1))) {
            toolCell(editor, ToolMode.toolMode_sticker).performClick()
            idle(600)
            fingerTap(editor, editor.findViewById(R.id.id_recent_sticker))
            val recent = editor.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.id_stickers_result_recycler).adapter as StickerAdapter
            assertEquals(used.reversed(), recent.items.take(2).map { it.sticker!!.key })
        }
        // An empty recent list says so.
        assertEquals(activity.getString(R.string.sticker_recent_empty), activity.findViewById<android.widget.TextView>(R.id.id_stickers_recent_empty_text).text.toString())
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun lassoedStrokeIsMadeIntoAStickerOfAChosenPack() {
        val activity = openWithTwoStrokes()
        app.document.core.DocumentManager.copyNoteAssetsToStorage(activity)
        toolCell(activity, ToolMode.toolMode_laso).performClick()
        stroke(activity, circle(100f, 250f, 85f))
        fingerTap(activity, activity.findViewById(R.id.id_popup_sticker))
        // The pack chooser: the pack picked, then Add.
        val chooser = app.pdf.session.EditorTestScreen.findAll(activity.window.decorView, com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerAddSelectionLayout::class.java).single()
        val packs = chooser.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.id_stickers_folder_recycler)
        waitFor { packs.findViewHolderForAdapterPosition(0) != null }
        fingerTap(activity, packs.findViewHolderForAdapterPosition(0)!!.itemView)
        fingerTap(activity, chooser.findViewById(R.id.id_selection_stickerpack_add))
        assertEquals(activity.getString(R.string.add_selection_sticker_complete), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())

        // The pack's new sticker (after its two) is set down by a stylus tap in the page's middle
        // and drawn there: its frame gains the strokes' ink, which reaches its top left and bottom
        // right corners (the first stroke's start, the second's end) as the picture is the selection's.
        pickSticker(activity, 2)
        val view = activity.pdfView!!
        fun shot() = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(android.graphics.Canvas(it)) }
        val before = shot()
        fingerTap(activity, view, android.view.MotionEvent.TOOL_TYPE_STYLUS)
        val page = view.getPageRect(0)
        val frame = pageObjects(activity).filterIsInstance<CroppedImageObject>().single().getFrame().toRectF()
        val after = shot()
        // The ink in the part [from, to] of the frame's width and height.
        fun ink(b: Bitmap, from: Float = 0f, to: Float = 1f) = frame.run { android.graphics.RectF(left + width() * from, top + height() * from, left + width() * to, top + height() * to) }.let { r ->
            ((page.left + r.left * page.width()).toInt() until (page.left + r.right * page.width()).toInt()).sumOf { x ->
                ((page.top + r.top * page.width()).toInt() until (page.top + r.bottom * page.width()).toInt()).count { y -> android.graphics.Color.red(b.getPixel(x, y)) < 100 }
            }
        }
        assertTrue(ink(after) > ink(before) + 20)
        assertTrue(ink(after, 0f, 0.15f) > 0 && ink(after, 0.85f, 1f) > 0)
    }

    @Test
    fun scribbleOfTheGesturePenErasesTheMaskingUnderIt() {
        val activity = open(1)
        tapModeButton(activity)
        app.pdf.session.EditorTestScreen.pickPen(activity, app.drawing.model.PenType.masking)
        penStroke(activity, 200f)
        assertEquals(1, pageObjects(activity).size)
        // With the low-latency view on, a tool that draws nothing hands its strokes to the
        // gesture recognisers (ConfigManager.getIsHenaModeEnabled); a scribble is a zigzag.
        ConfigManager.viewerSettings.setUseLowLatencyView(true)
        toolCell(activity, ToolMode.toolMode_laso).performClick()
        stroke(activity, polyline(PointF(20f, 180f), PointF(60f, 270f), PointF(80f, 180f), PointF(110f, 270f), PointF(130f, 180f), PointF(160f, 270f), PointF(180f, 180f)))
        assertTrue(pageObjects(activity).isEmpty())
        // The erase is an edit undo takes back.
        assertTrue(activity.pdfView!!.undo())
        assertEquals(1, pageObjects(activity).size)
    }

    @Test
    fun rectangleDrawnAroundPdfTextSelectsItToTranslateUnderlineAndHighlight() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val activity = open(context, app.pdf.session.EditorTestDocuments.importPdf(context, 1, name = "Fruit", words = listOf("apple banana")))
        val view = activity.pdfView!!
        // A stroke of a tool that draws nothing (the lasso) goes to the gesture recognisers while
        // the low-latency view is on (ConfigManager.getIsHenaModeEnabled).
        ConfigManager.viewerSettings.setUseLowLatencyView(true)
        tapModeButton(activity)
        toolCell(activity, ToolMode.toolMode_laso).performClick()
        // Round the words (20 pt from the left, 100 pt from the top of the 300 x 400 pt page).
        fun rectangle() = stroke(activity, polyline(PointF(10f, 64f), PointF(288f, 64f), PointF(288f, 128f), PointF(10f, 128f), PointF(10f, 64f), per = 48))
        rectangle()
        assertEquals("apple banana", view.getTextInSelection())
        val menu = activity.findViewById<PopupTextSelectionMenuLayout>(R.id.id_popup_textselectionmenu_layout)
        assertTrue(menu.isShown)

        // Translate hands the text on to the translator app.
        shadowOf(activity.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.google.android.apps.translate" })
        activity.findViewById<View>(R.id.id_popupmenu_translatetext).performClick()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_PROCESS_TEXT, sent.action)
        assertEquals("apple banana", sent.getStringExtra(Intent.EXTRA_PROCESS_TEXT))

        // Selected again, the menu's pen underlines it and its highlighter highlights it.
        fun markup(button: View): annotation.InkAnnotation {
            rectangle()
            button.performClick()
            return pageObjects(activity).single() as annotation.InkAnnotation
        }
        assertEquals(app.drawing.model.AnnotationType.annotationBallPen.value, markup(menu.ballPenBtn!!).type)
        assertTrue(view.undo())
        val highlight = markup(menu.highlightBtn!!)
        assertEquals(app.drawing.model.AnnotationType.annotationHighlighter.value, highlight.type)
        assertEquals("apple banana", highlight.text)
    }

    @Test
    fun linkTappedOnThePageOpensTheBrowserOrShowsItsPage() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val activity = open(context, app.pdf.session.EditorTestDocuments.importPdfWithLinks(context, "https://example.org/lesson"))
        val view = activity.pdfView!!
        // A browser is there to take the web link.
        val browse = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/lesson"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(browse, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" }
        })
        val scale = view.getPageScale(0)

        tap(activity, view, 100f * scale, 100f * scale, android.view.MotionEvent.TOOL_TYPE_FINGER)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/lesson", opened.dataString)

        tap(activity, view, 100f * scale, 220f * scale, android.view.MotionEvent.TOOL_TYPE_FINGER)
        waitFor { view.currentPage == 1 }
    }

    @Test
    fun fingerPanningSwitchOfTheViewerSettingsLetsAFingerTurnPagesInPenMode() {
        val activity = open(3)
        val view = activity.pdfView!!
        fun swipe() = stroke(activity, polyline(PointF(280f, 250f), PointF(40f, 250f)), android.view.MotionEvent.TOOL_TYPE_FINGER)
        tapModeButton(activity)
        // Off (the default), a finger in pen mode does not move the pages.
        swipe()
        assertEquals(0, view.getCurrentPage())

        activity.findViewById<View>(R.id.id_toolbar_btnsettings).performClick()
        activity.findViewById<android.widget.Switch>(R.id.id_switch_singlefingerpanning_pen).performClick()
        assertTrue(ConfigManager.viewerSettings.isSingleFingerPanningPen())
        WritingViewActivity.closePopupMenu(activity)
        idle()
        swipe()
        // The swipe's fling runs on as frames are drawn.
        app.pdf.session.EditorTestScreen.drawFrames(activity)
        waitFor { view.getCurrentPage() == 1 }
        // The finger wrote nothing; the stylus still writes.
        assertEquals(0, pageObjects(activity, 1).size)
        stroke(activity, polyline(PointF(40f, 200f), PointF(140f, 250f)))
        assertEquals(1, pageObjects(activity, 1).size)
    }

    @Test
    fun penCountOfTheToolbarManagementGoesUpAndDownWithinThePens() {
        val activity = open(1)
        val before = ConfigManager.toolModeSettings.getVisiblePenCount()
        // The default pens are more than the toolbar shows by default.
        assertTrue(PenManager.getPenCount() > before)
        activity.findViewById<View>(R.id.id_toolbar_btnsettings).performClick()
        activity.findViewById<View>(R.id.id_pentoolbar_management).performClick()
        idle()
        val count = activity.findViewById<android.widget.TextView>(R.id.id_pen_count_textview)
        assertEquals("$before", count.text.toString())
        fun press(button: Int) {
            val view = activity.findViewById<View>(button)
            val t = android.os.SystemClock.uptimeMillis()
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5f, 5f, 0))
            idle()
        }
        // Up to every pen there is, and no further.
        repeat(PenManager.getPenCount() - before + 1) { press(R.id.id_pen_plus_btn) }
        assertEquals(PenManager.getPenCount(), ConfigManager.toolModeSettings.getVisiblePenCount())
        assertEquals("${PenManager.getPenCount()}", count.text.toString())
        press(R.id.id_pen_minus_btn)
        assertEquals(PenManager.getPenCount() - 1, ConfigManager.toolModeSettings.getVisiblePenCount())
        // Never fewer than one pen.
        repeat(PenManager.getPenCount()) { press(R.id.id_pen_minus_btn) }
        assertEquals("1", count.text.toString())
        assertEquals(1, ConfigManager.toolModeSettings.getVisiblePenCount())
    }

    /** The editor on a document, its first-run tips closed by finger, in pen mode with two strokes drawn. */
    private fun openWithTwoStrokes(): WritingViewActivity {
        val activity = open(1)
        app.pdf.session.EditorTestScreen.closeFirstRunTips(activity)
        tapModeButton(activity)
        stroke(activity, polyline(PointF(60f, 200f), PointF(140f, 230f)))
        stroke(activity, polyline(PointF(60f, 270f), PointF(140f, 300f)))
        return activity
    }

    /** For each of [points] of the page [view], whether it draws ink (a dark pixel) within 3 px of it. */
    private fun inkShown(view: View, points: List<PointF>): List<Boolean> {
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(shot))
        return points.map { p ->
            (-3..3).any { dx -> (-3..3).any { dy -> shot.getPixel(p.x.toInt() + dx, p.y.toInt() + dy).let {
                android.graphics.Color.alpha(it) > 200 && android.graphics.Color.red(it) + android.graphics.Color.green(it) + android.graphics.Color.blue(it) < 150
            } } }
        }
    }

    // On the tablet the fault was seen on; the first-run tips closed by finger first.
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    fun objectMenuClosesAfterItsDeleteAndAfterUndoAndTheNextLassoSelects() {
        val activity = openWithTwoStrokes()
        val view = activity.pdfView!!
        toolCell(activity, ToolMode.toolMode_laso).performClick()
        fun lasso() = stroke(activity, circle(100f, 250f, 85f))
        lasso()
        val menu = activity.findViewById<View>(R.id.id_popup_objectselectionmenu_layout)
        assertTrue(menu.isShown)

        // The menu's Delete: the strokes go, stored, and the menu with them.
        fingerTap(activity, activity.findViewById(R.id.id_popup_delete))
        assertEquals(0, pageObjects(activity).size)
        assertFalse(menu.isShown)
        waitFor { storedObjects(activity).isEmpty() }
        // A lasso where they were selects nothing and shows no menu.
        lasso()
        assertEquals(null, view.selectedAnnotation)
        assertFalse(menu.isShown)
        // The toolbar's Undo brings them back, and the next lasso selects both.
        fingerTap(activity, activity.findViewById(R.id.id_toolbar_btn_undo_left))
        assertEquals(2, pageObjects(activity).size)
        lasso()
        assertTrue(menu.isShown)

        // Undo with the selection takes back the later stroke and ends the selection: the menu goes too.
        fingerTap(activity, activity.findViewById(R.id.id_toolbar_btn_undo_left))
        assertEquals(1, pageObjects(activity).size)
        assertEquals(null, view.selectedAnnotation)
        assertFalse(menu.isShown)
        // The next lasso selects the stroke left, and its Copy is there for a long press's Paste.
        lasso()
        assertTrue(menu.isShown)
        assertEquals(230f, view.selectionRectInView()!!.bottom, 2f)
        fingerTap(activity, activity.findViewById(R.id.id_popup_copy))
        tapModeButton(activity)
        longPress(activity, 200f, 380f)
        assertTrue(activity.findViewById<View>(R.id.id_popupmenu_paste).isEnabled)
    }
}
