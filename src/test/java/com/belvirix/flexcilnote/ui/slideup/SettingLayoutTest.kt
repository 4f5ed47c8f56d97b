/*
 * Opens the settings panel on a tablet and checks how it behaves. Each category button shows only
 * its own page and is marked selected, the column names its categories, and each page's controls
 * carry text or an image. It also checks the intents the panel and the side menu start: browser
 * views for the About links and help, and mails for feedback. SettingsTestScreen starts the main
 * screen and opens the panel, and its companion helpers test visibility and wait.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.belvirix.flexcilnote.BelvirixNoteApplication
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen.Companion.blankControls
import com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen.Companion.isShown
import com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen.Companion.shownView
import com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen.Companion.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The settings panel opened from the main screen's side menu on a tablet, where the categories
 * show beside their buttons, its About links and feedback mail, and the side
 * menu's help and mail buttons.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class, qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
class SettingLayoutTest {
    /**
     * Each test gets a new screen instance, which tearDown closes.
     */
    private val screen = SettingsTestScreen()

    @After
    fun tearDown() = screen.close()

    @Test
    fun eachCategoryButtonShowsOnlyItsPageAndCloseHidesThePanel() {
        val settings = screen.openSettings(screen.startMain())
        // Maps each category button to the page it should show. The linkedMapOf keeps the clicking
        // order.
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
        // The category column names each category it shows.
        val column = settings.findViewById<View>(R.id.id_my_account).parent as android.view.ViewGroup
        // The column is read in child order, with the close button and hidden buttons left out.
        // "Digital Templates" appears in the list but has no page in the map above, so clicking it
        // is not checked.
        assertEquals(listOf("My account", "General", "Viewer", "Audio recording", "Backup", "Lab", "Digital Templates", "About", "Feedback"),
            (0 until column.childCount).map { column.getChildAt(it) }
                .filter { it is Button && it.id != R.id.id_close_btn && it.visibility == View.VISIBLE }.map { (it as Button).text.toString() })
        // The two-pane panel opens on the account page.
        assertTrue(isShown(settings.findViewById(R.id.id_setting_myaccount)))
        for ((button, page) in pages) {
            settings.findViewById<Button>(button).performClick()
            for (other in pages.values) {
                // Every page except the chosen one must be GONE. The page's resource name is the
                // failure message.
                val expected = if (other == page) View.VISIBLE else View.GONE
                assertEquals(settings.resources.getResourceEntryName(other), expected, settings.findViewById<View>(other).visibility)
            }
            assertTrue(settings.findViewById<Button>(button).isSelected)
            // Each control the page shows carries its word: a button or switch its text, an image button its image.
            assertEquals(emptyList<String>(), blankControls(settings.findViewById(page)).map { settings.resources.getResourceEntryName(it.id) })
        }

        settings.findViewById<Button>(R.id.id_close_btn).performClick()
        // Closing the panel does not hide it at once, so the test waits for it to disappear before
        // the final check.
        waitFor(2_000) { !isShown(settings) }
        assertFalse(isShown(settings))
    }


    @Test
    fun aboutLinksOpenTheirPagesInABrowser() {
        val main = screen.startMain()
        val settings = screen.openSettings(main)
        settings.findViewById<Button>(R.id.id_about_btn).performClick()
        val about = settings.findViewById<View>(R.id.id_setting_about)
        val maker = shownView(about, SettingAboutBelvirixLayout::class.java)!!
        val partner = shownView(about, SettingAboutDreammakersLayout::class.java)!!
        assertEquals("1.3.1.0", maker.findViewById<TextView>(R.id.id_app_version).text.toString())

        maker.findViewById<View>(R.id.id_privacy_policy).performClick()
        maker.findViewById<View>(R.id.id_terms_of_use).performClick()
        partner.findViewById<View>(R.id.id_belvirix_download).performClick()

        // The test runs in English, so the pages other than the Korean ones open.
        val opened = generateSequence { shadowOf(main).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.toList()
        // The URLs are compared as a set, so the order the three clicks started them in is not
        // checked.
        assertEquals(
            setOf(
                "https://www.vendor.example/privacy_policy_edu/",
                "https://www.notesapp.example/terms_of_use_edu/",
                "https://play.google.com/store/apps/details?id=com.example.notes&gl=US",
            ),
            opened.map { it.dataString }.toSet()
        )
    }

    @Test
    fun feedbackFromThePanelAndTheSideMenuWritesAMailToSupport() {
        val main = screen.startMain()
        val settings = screen.openSettings(main)
        settings.findViewById<Button>(R.id.id_feedback_btn).performClick()
        settings.findViewById<Button>(R.id.id_send_feedback).performClick()
        main.findViewById<View>(R.id.id_sidemenu_mail_btn)!!.performClick()

        // Collects only the send intents, from both the feedback page and the side menu button.
        val mails = generateSequence { shadowOf(main).nextStartedActivity }.filter { it.action == Intent.ACTION_SEND }.toList()
        // The two buttons write to the support addresses their code names.
        assertEquals(
            setOf(listOf("support@noteapp.example"), listOf("support@mail.example")),
            mails.map { it.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList() }.toSet()
        )
        for (mail in mails) {
            // The message/rfc822 type limits the chooser to mail apps, and each subject must begin
            // with the feedback prefix.
            assertEquals("message/rfc822", mail.type)
            assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith("NoteApp Android Feedback"))
        }
    }

    @Test
    fun feedbackWithoutAMailAppDoesNotCrashTheApp() {
        val main = screen.startMain()
        val settings = screen.openSettings(main)
        // No app on the device takes the mail.
        shadowOf(main.application).checkActivities(true)
        settings.findViewById<Button>(R.id.id_feedback_btn).performClick()
        settings.findViewById<Button>(R.id.id_send_feedback).performClick()
        main.findViewById<View>(R.id.id_sidemenu_mail_btn)!!.performClick()

        // Nothing was thrown: the feedback page is still up to be used.
        assertTrue(isShown(settings.findViewById(R.id.id_setting_feedback)))
    }

    @Test
    fun sideMenuHelpOpensTheSupportSite() {
        val main = screen.startMain()
        main.findViewById<View>(R.id.id_sidemenu_help_btn)!!.performClick()

        val opened = generateSequence { shadowOf(main).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.toList()
        // The help button must start exactly one browser view, to the support site.
        assertEquals(listOf("https://help.example"), opened.map { it.dataString })
    }
}
