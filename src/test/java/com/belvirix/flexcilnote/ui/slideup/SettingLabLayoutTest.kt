package com.belvirix.flexcilnote.ui.slideup

import android.app.Activity
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.drawing.model.StoragePaths
import app.settings.ConfigManager
import com.belvirix.flexcilnote.edu.R
import debug.DebugFlags
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Lab options (15.3): the handwriting preset, the curve weight kept within 0..10, shape detection. */
@RunWith(RobolectricTestRunner::class)
class SettingLabLayoutTest {

    @Test
    fun handwritingPresetAndCurveWeightFollowTheControls() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setTheme(R.style.AppThemeNoActionBar)
        StoragePaths.initPaths(activity, "user")
        // The user folder the app makes at its first start.
        File(StoragePaths.documentsPath).mkdirs()
        ConfigManager.load()
        val lab = LayoutInflater.from(activity).inflate(R.layout.filem_setting_layout, null)
            .findViewById<SettingLabLayout>(R.id.id_setting_lab)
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
