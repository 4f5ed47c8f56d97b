/*
 * Opens the general settings page of the tablet settings panel and checks two things: the PDF
 * import switch is written both to AppSettings and to the options file read back with Gson, and
 * the clear-cache button deletes the files under the user cache folder and updates its size label.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.drawing.model.StoragePaths
import app.pdf.settings.AppSettings
import app.pdf.settings.ExportSettings
import com.belvirix.flexcilnote.BelvirixNoteApplication
import com.belvirix.flexcilnote.edu.R
import com.google.gson.Gson
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** General settings from the main screen's settings panel: PDF import options and clearing the cache. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class, qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
class SettingGeneralLayoutTest {
    /**
     * Each test builds its own SettingsTestScreen, which tearDown closes.
     */
    private val screen = SettingsTestScreen()

    @After
    fun tearDown() = screen.close()

    @Test
    fun pdfImportOptionIsStoredAndClearCacheEmptiesTheCaches() {
        val main = screen.startMain()
        // Copies the app keeps in its cache: opened documents, search data, templates.
        val cached = listOf("Documents", "GlobalSearch", "Templates").map {
            // Writes three files of 3000 bytes each, one in each cache folder, before the page
            // measures the cache.
            File(StoragePaths.userCachePath, "$it/item.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3000)) }
        }
        val settings = screen.openSettings(main)
        settings.findViewById<Button>(R.id.id_general_btn).performClick()
        val page = settings.findViewById<SettingGeneralLayout>(R.id.id_setting_general)
        val sizeText = page.findViewById<TextView>(R.id.id_file_size_text)
        // The three files total 9000 bytes. 9000 / 1024 is about 8.79, which is shown to one
        // decimal as 8.8 KB.
        assertEquals("(8.8 KB)", sizeText.text.toString())

        val pdfImport = page.findViewById<SwitchCompat>(R.id.id_switch_flexcilobject_pdfimport)
        // Switching on and then off makes sure the change listener runs for the off state,
        // whatever state the switch started in.
        pdfImport.isChecked = true
        pdfImport.isChecked = false
        // With the import option off, its sub-options are hidden.
        assertEquals(View.GONE, page.findViewById<View>(R.id.id_import_opts_container).visibility)
        assertFalse(AppSettings.globalSettings.isEnabledPdf)
        // The stored options file is parsed on its own, to show that the value reached disk and
        // not only memory.
        val stored = Gson().fromJson(File(StoragePaths.pdfOptConfigPath).readText(), ExportSettings::class.java)
        assertFalse(stored.useImportObjects)

        val clear = page.findViewById<Button>(R.id.id_clear_cache)
        clear.performClick()
        // The file's path is the failure message, so a failed check names the file that survived.
        cached.forEach { assertFalse(it.path, it.exists()) }
        // Once the cache is cleared, the size label is hidden and the button is disabled.
        assertEquals(View.GONE, sizeText.visibility)
        assertFalse(clear.isEnabled)
    }
}
