package com.belvirix.flexcilnote.ui.slideup

import android.graphics.PointF
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.drawing.model.PenType
import app.drawing.model.ToolMode
import app.pdf.session.EditorTestScreen
import app.settings.ConfigManager
import com.belvirix.flexcilnote.BelvirixNoteApplication
import com.belvirix.flexcilnote.edu.R
import debug.DebugFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Lab options from the settings panel: the handwriting preset, the curve weight kept within 0..10, shape detection,
 * and the low-latency switch the editor's gesture recognisers run under.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class, qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
class SettingLabLayoutTest {
    private val screen = SettingsTestScreen()

    @After
    fun tearDown() {
        EditorTestScreen.closeWindows()
        screen.close()
        ConfigManager.viewerSettings.setUseLowLatencyView(false)
        EditorTestScreen.resetTools()
    }

    @Test
    fun handwritingPresetAndCurveWeightFollowTheControls() {
        val settings = screen.openSettings(screen.startMain())
        settings.findViewById<Button>(R.id.id_lab_btn).performClick()
        val lab = settings.findViewById<SettingLabLayout>(R.id.id_setting_lab)
        val weight = lab.findViewById<TextView>(R.id.id_smoothcurve_value_textview)
        val improve = lab.findViewById<SwitchCompat>(R.id.id_switch_use_improve_handwriting)

        improve.isChecked = false
        improve.isChecked = true
        assertEquals(1, ConfigManager.viewerSettings.smoothPenType)
        assertEquals(6, DebugFlags.smoothCurveWeight)
        repeat(6) { lab.findViewById<ImageButton>(R.id.id_smoothcurve_plus_btn).performClick() }
        assertEquals(10, DebugFlags.smoothCurveWeight)
        assertEquals("10", weight.text.toString())

        improve.isChecked = false
        lab.findViewById<ImageButton>(R.id.id_smoothcurve_minus_btn).performClick()
        assertEquals(0, DebugFlags.smoothCurveWeight)
        assertEquals("0", weight.text.toString())

        lab.findViewById<SwitchCompat>(R.id.id_switch_use_polygon).isChecked = false
        lab.findViewById<SwitchCompat>(R.id.id_switch_use_polygon).isChecked = true
        improve.isChecked = true
        // Read again from the saved file, as at the next start.
        ConfigManager.load()
        assertEquals(1, ConfigManager.viewerSettings.smoothPenType)
        assertTrue(ConfigManager.viewerSettings.usePolygon)
    }

    @Test
    fun lowLatencySwitchTurnedOnLetsTheEditorsScribbleEraseAMasking() {
        // A masking written in a note left open.
        val editor = EditorTestScreen.open(1)
        EditorTestScreen.tapModeButton(editor)
        EditorTestScreen.pickPen(editor, PenType.masking)
        EditorTestScreen.stroke(editor, EditorTestScreen.polyline(PointF(40f, 200f), PointF(140f, 250f)))
        assertEquals(1, EditorTestScreen.pageObjects(editor).size)

        val settings = screen.openSettings(screen.startMain())
        settings.findViewById<Button>(R.id.id_lab_btn).performClick()
        val lowLatency = settings.findViewById<SettingLabLayout>(R.id.id_setting_lab).findViewById<SwitchCompat>(R.id.id_switch_use_fbr_lowlatency)
        assertTrue(SettingsTestScreen.isShown(lowLatency))
        lowLatency.performClick()
        ConfigManager.load()
        assertTrue(ConfigManager.viewerSettings.useFbrLowLatency)

        // Back in the note, a stroke of a tool that draws nothing (the lasso) goes to the gesture
        // recognisers: a scribble over the masking erases it.
        EditorTestScreen.toolCell(editor, ToolMode.toolMode_laso).performClick()
        fun scribble(y: Float) = EditorTestScreen.stroke(editor, EditorTestScreen.polyline(*(0..6).map { PointF(20f + it * 27f, y + (it % 2) * 90f) }.toTypedArray()))
        // One below it, missing the masking, leaves it; one across it erases it.
        scribble(300f)
        assertEquals(1, EditorTestScreen.pageObjects(editor).size)
        scribble(180f)
        assertTrue(EditorTestScreen.pageObjects(editor).isEmpty())
    }
}
