package com.belvirix.flexcilnote.ui.slideup

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import app.control.ViewMetrics
import app.drawing.model.StoragePaths
import app.settings.ConfigManager
import com.belvirix.flexcilnote.edu.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings panel (15.1) on a tablet, where the categories show beside their buttons. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
class SettingLayoutTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun openSettings(): SettingLayout {
        // The app's theme, which the pages' AppCompat switches need.
        activity.setTheme(R.style.AppThemeNoActionBar)
        StoragePaths.initPaths(activity, "user")
        // The user folder the app makes at its first start.
        File(StoragePaths.documentsPath).mkdirs()
        ConfigManager.load()
        ViewMetrics.initDimensions(activity)
        return LayoutInflater.from(activity).inflate(R.layout.filem_setting_layout, null) as SettingLayout
    }

    @Test
    fun eachCategoryButtonShowsOnlyItsPage() {
        val settings = openSettings()
        val pages = linkedMapOf(
            R.id.id_general_btn to R.id.id_setting_general,
            R.id.id_viewer_option_btn to R.id.id_setting_viewer,
            R.id.id_audiorecording_btn to R.id.id_setting_audiorecord,
            R.id.id_backup_btn to R.id.id_setting_backup,
            R.id.id_lab_btn to R.id.id_setting_lab,
            R.id.id_about_btn to R.id.id_setting_about,
            R.id.id_feedback_btn to R.id.id_setting_feedback,
            R.id.id_my_account to R.id.id_setting_myaccount,
        )
        // The two-pane panel opens on the account page.
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.id_setting_myaccount).visibility)
        for ((button, page) in pages) {
            settings.findViewById<Button>(button).performClick()
            for (other in pages.values) {
                val expected = if (other == page) View.VISIBLE else View.GONE
                assertEquals(activity.resources.getResourceEntryName(other), expected, settings.findViewById<View>(other).visibility)
            }
            assertTrue(settings.findViewById<Button>(button).isSelected)
        }
    }

    @Test
    fun sendFeedbackWritesAMailToSupport() {
        val settings = openSettings()
        settings.findViewById<Button>(R.id.id_feedback_btn).performClick()

        settings.findViewById<Button>(R.id.id_send_feedback).performClick()

        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("message/rfc822", mail.type)
        assertEquals(listOf("support@noteapp.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith("NoteApp Android Feedback"))
    }
}
