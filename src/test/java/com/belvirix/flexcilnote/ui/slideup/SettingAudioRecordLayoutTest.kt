/*
 * Checks that the recording settings page writes its switches and playback speed to ConfigManager,
 * and that they are read back after ConfigManager.load(). The first test inflates the settings
 * layout in a bare activity with its own storage paths. The second reaches the page as a phone
 * user would, through SettingsTestScreen and the compact container.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.Switch
import app.drawing.model.StoragePaths
import app.settings.ConfigManager
import app.settings.DocumentMode
import com.belvirix.flexcilnote.BelvirixNoteApplication
import com.belvirix.flexcilnote.edu.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Recording settings: the settings page's switches and speed buttons are stored and read back, on a tablet and on a phone. */
@RunWith(RobolectricTestRunner::class)
class SettingAudioRecordLayoutTest {

    @Test
    fun recordingSettingsAreStoredAndShownAgain() {
        // A plain Activity is enough: the page is inflated on its own, without the main screen.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The app theme has to be applied before inflating so that the layout's theme attributes
        // resolve.
        activity.setTheme(R.style.AppThemeNoActionBar)
        StoragePaths.initPaths(activity, "user")
        // The user folder the app makes at its first start.
        File(StoragePaths.documentsPath).mkdirs()
        // Loads the configuration from the fresh user folder, so the page starts from the default
        // settings.
        ConfigManager.load()
        // The whole settings layout is inflated without a parent, and the recording page is taken
        // from inside it.
        val settings = LayoutInflater.from(activity).inflate(R.layout.filem_setting_layout, null)
        val page = settings.findViewById<SettingAudioRecordLayout>(R.id.id_setting_audiorecord)
        // Fresh settings: one recording follows the pages of several documents.
        assertTrue(page.multiDocSwitch!!.isChecked)

        // Setting isChecked fires the switches' change listeners, and those store each value.
        page.multiDocSwitch!!.isChecked = false
        page.audioSyncRenderSwitch!!.isChecked = false
        page.addAudioSyncSwitch!!.isChecked = false
        // A linkedMapOf keeps the click order. The last button pressed is 1.5x, and that is the
        // speed expected after the reload.
        val speeds = linkedMapOf(
            R.id.id_play_speed_0_5x to 0.5f, R.id.id_play_speed_0_75x to 0.75f, R.id.id_play_speed_1_0x to 1f,
            R.id.id_play_speed_2_0x to 2f, R.id.id_play_speed_1_25x to 1.25f, R.id.id_play_speed_1_5x to 1.5f,
        )
        for ((button, speed) in speeds) {
            page.findViewById<Button>(button).performClick()
            assertEquals(speed, ConfigManager.audioSettings.getPlaybackSpeed(), 0f)
            // Checks that after each click only the clicked button is selected.
            for (other in speeds.keys) assertEquals(other == button, page.findViewById<Button>(other).isSelected)
        }

        // Read again from the saved file, as at the next start.
        ConfigManager.load()
        assertEquals(DocumentMode.SINGLE_DOCUMENT.value, ConfigManager.popupNoteSettings.getRecordingMode())
        assertFalse(ConfigManager.popupNoteSettings.isAudioSyncRenderEnabled())
        assertFalse(ConfigManager.popupNoteSettings.isAddAudioSyncEnabled())
        assertEquals(1.5f, ConfigManager.audioSettings.getPlaybackSpeed(), 0f)
        // A second inflation reads the reloaded settings, so the switch and the selected speed
        // button have to show the stored values.
        val reopened = LayoutInflater.from(activity).inflate(R.layout.filem_setting_layout, null)
            .findViewById<SettingAudioRecordLayout>(R.id.id_setting_audiorecord)
        assertFalse(reopened.findViewById<Switch>(R.id.id_switch_recording_multidoc).isChecked)
        assertTrue(reopened.findViewById<Button>(R.id.id_play_speed_1_5x).isSelected)
    }

    /**
     * The 360dp by 640dp qualifiers give a phone screen, where the settings list opens each page
     * in SettingCompactContainer instead of beside the buttons.
     */
    @Test
    @Config(application = BelvirixNoteApplication::class, qualifiers = "w360dp-h640dp")
    fun onAPhoneTheAudioButtonOfTheSettingsListOpensThePageThatSetsThem() = SettingsTestScreen().use { screen ->
        val main = screen.startMain()
        screen.openSettings(main).findViewById<View>(R.id.id_audiorecording_btn).performClick()
        SettingsTestScreen.idle()
        val page = SettingsTestScreen.shownView(main.window.decorView, SettingCompactContainer::class.java)!!
            .findViewById<SettingAudioRecordLayout>(R.id.id_setting_audiorecord)
        assertTrue(SettingsTestScreen.isShown(page))
        val multiDoc = page.findViewById<Switch>(R.id.id_switch_recording_multidoc)
        // The earlier state is recorded so the test does not depend on the default. One click
        // flips it, and the stored mode must be the opposite one.
        val wasMulti = multiDoc.isChecked
        multiDoc.performClick()
        page.findViewById<Button>(R.id.id_play_speed_0_75x).performClick()
        assertEquals((if (wasMulti) DocumentMode.SINGLE_DOCUMENT else DocumentMode.MULTIPLE_DOCUMENT).value, ConfigManager.popupNoteSettings.getRecordingMode())
        assertEquals(0.75f, ConfigManager.audioSettings.getPlaybackSpeed(), 0f)
    }
}
