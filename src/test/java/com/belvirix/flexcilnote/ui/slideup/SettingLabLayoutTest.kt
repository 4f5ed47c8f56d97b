package com.belvirix.flexcilnote.ui.slideup

import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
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

/** Lab options (15.3) from the settings panel: the handwriting preset, the curve weight kept within 0..10, shape detection. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class, qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
class SettingLabLayoutTest {
    private val screen = SettingsTestScreen()

    @After
    fun tearDown() = screen.close()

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
}
