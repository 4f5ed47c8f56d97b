package com.belvirix.flexcilnote

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.document.core.DocumentManager
import app.drawing.model.StoragePaths
import app.pdf.session.EditorTestDocuments
import com.belvirix.flexcilnote.activities.SaveToDownloadFolderActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.FileItemSelectorLayout
import com.belvirix.flexcilnote.ui.slideup.SettingCompactContainer
import com.belvirix.flexcilnote.ui.slideup.SettingLayout
import example.mediastore.MediaStoreStandIn
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Backup, restore and sharing the backup, from the settings panel's Backup
 * page (by finger on a phone, where it opens on its own; on a tablet beside the categories), behind
 * the licence check (the main screen has signed the account out).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class, qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
class BackupRestoreTest {
    @get:Rule
    val screen = MainScreen()

    private fun idle() = screen.idle(20)

    private fun waitUntil(condition: () -> Boolean) = screen.waitFor(condition)

    /** The main screen with Botany (2 pages) and Geology (3 pages), and its settings panel on the Backup page. */
    private fun openBackupPage(): Pair<MainActivity, SettingLayout> {
        val main = screen.open()
        EditorTestDocuments.importPdf(main, 2, name = "Botany")
        EditorTestDocuments.importPdf(main, 3, name = "Geology")
        // Settings in the side menu the tablet shows, then Backup, by finger.
        screen.touch(main.findViewById(R.id.id_sidemenu_setting_btn))
        val settings = main.slideUpContainer!!.getCurrentContentViewGroup()!!.get() as SettingLayout
        screen.touch(settings.findViewById(R.id.id_backup_btn))
        return main to settings
    }

    /** The picker or folder chooser the settings panel shows over itself. */
    private fun picker(main: MainActivity) =
        main.slideUpContainer!!.innerSlideupLayout!!.getCurrentContentViewGroup()!!.get() as FileItemSelectorLayout

    /** The picker's rows by title, laid out as the list shows them. */
    private fun rows(picker: FileItemSelectorLayout): Map<String, View> {
        val list = picker.findViewById<RecyclerView>(R.id.id_itemlist_recyclerview)
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 800, 1200)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.id_fileitem_title_textview).text.toString() }
    }

    /** Backs up [names] with the Backup button and its picker; returns the share sheet the app opens (request 4500). */
    private fun backUp(main: MainActivity, settings: SettingLayout, vararg names: String): Intent {
        settings.findViewById<View>(R.id.id_do_backup).performClick()
        idle()
        val picker = picker(main)
        for (name in names) rows(picker).getValue(name).performClick()
        picker.findViewById<Button>(R.id.id_selecteditem_actionbtn).performClick()
        return sharedBackup(main)
    }

    /** The share sheet the finished backup is handed to (request 4500). */
    private fun sharedBackup(main: MainActivity): Intent {
        var chooser: Intent? = null
        waitUntil {
            chooser = chooser ?: generateSequence { shadowOf(main).nextStartedActivityForResult }.firstOrNull { it.requestCode == 4500 }?.intent
            chooser != null
        }
        return chooser!!
    }

    /** [file] as a document picker hands it back: a content URI of another app's provider. */
    private fun picked(main: MainActivity, file: File): Intent =
        Intent().setData(FileProvider.getUriForFile(main, main.packageName + ".sharefileprovider", file))

    /** The document picker the Restore button opened. */
    private fun nextPick(main: MainActivity) =
        generateSequence { shadowOf(main).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }

    private fun backupFile() = File(StoragePaths.belvirixPath, "backup").listFiles()!!.single { it.name.endsWith(".flex") }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun onAPhoneBackUpByFingerOpensThePickerAndSharesTheChosenDocumentsAsAFlexFile() {
        val main = screen.open()
        EditorTestDocuments.importPdf(main, 2, name = "Botany")
        EditorTestDocuments.importPdf(main, 3, name = "Geology")
        // Menu, Settings, Backup: on a phone the Backup page opens on its own, then Back up.
        for (id in listOf(R.id.id_sidemenu_toggle_btn, R.id.id_sidemenu_setting_btn, R.id.id_backup_btn)) {
            screen.touch(main.findViewById(id))
            screen.idle(600)
        }
        val page = main.slideUpContainer!!.innerSlideupLayout!!
        screen.touch((page.getCurrentContentViewGroup()!!.get() as SettingCompactContainer).findViewById<Button>(R.id.id_do_backup))
        screen.idle(600)
        // The picker slides up over the page.
        val picker = page.innerSlideupLayout!!.getCurrentContentViewGroup()!!.get() as FileItemSelectorLayout
        val list = picker.findViewById<RecyclerView>(R.id.id_itemlist_recyclerview)
        fun row(name: String) = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.id_fileitem_title_textview).text.toString() == name }
        val confirm = picker.findViewById<Button>(R.id.id_selecteditem_actionbtn)
        // Back up tapped with nothing chosen: there is nothing to back up, the picker stays.
        screen.touch(confirm)
        idle()
        assertFalse(confirm.isEnabled)
        assertTrue(picker.isShown)
        screen.touch(row("Botany"))
        screen.touch(row("Geology"))
        screen.touch(confirm)

        // The finished backup is handed to the share sheet as a .flex file.
        val share = sharedBackup(main).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/flex", share.type)
        val names = ZipFile(backupFile()).use { zip -> zip.entries().toList().map { it.name } }
        assertTrue(names.toString(), names.any { it.endsWith("flexcilbackup/info") })
        assertEquals(listOf("Botany.flx", "Geology.flx"), names.filter { it.endsWith(".flx") }.map { it.substringAfterLast('/') }.sorted())

        // Back, Close, then one Menu tap closes the side menu the first tap opened.
        screen.touch((page.getCurrentContentViewGroup()!!.get() as SettingCompactContainer).findViewById(R.id.id_back_btn))
        screen.touch((main.slideUpContainer!!.getCurrentContentViewGroup()!!.get() as SettingLayout).findViewById(R.id.id_close_btn))
        val menu = main.findViewById<View>(R.id.sidemenu_container)
        screen.touch(main.findViewById(R.id.id_sidemenu_toggle_btn))
        assertEquals(0, menu.width)
    }

    @Test
    fun backupIsOfferedToOtherAppsAndItsSaveTargetSavesItToDownloads() {
        // The device's media store, where Downloads are kept.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val (main, settings) = openBackupPage()
        val chooser = backUp(main, settings, "Botany")

        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/flex", share.type)
        val stream = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val shared = main.contentResolver.openInputStream(stream)!!.use { it.readBytes() }
        assertArrayEquals(backupFile().readBytes(), shared)

        // "Save to Downloads" is one of the share sheet's targets: it hands the file back to the main screen.
        val targets = main.packageManager.queryIntentActivities(share, 0).map { it.activityInfo.name }
        assertTrue(targets.toString(), SaveToDownloadFolderActivity::class.java.name in targets)
        val save = Robolectric.buildActivity(SaveToDownloadFolderActivity::class.java, Intent(share).setClass(main, SaveToDownloadFolderActivity::class.java)).setup().get()
        shadowOf(main).receiveResult(chooser, shadowOf(save).resultCode, shadowOf(save).resultIntent)
        val message = main.getString(R.string.msg_complete_save_to_download_fmt).format("Download/" + backupFile().name)
        waitUntil { ShadowToast.getTextOfLatestToast() == message }
        assertEquals(message, ShadowToast.getTextOfLatestToast())
        main.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { saved ->
            assertTrue(saved.moveToFirst())
            val path = saved.getString(saved.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
            assertArrayEquals(backupFile().readBytes(), File(path).readBytes())
        }
    }

    @Test
    fun restoreByFingerBringsBackedUpDocumentsBackEndsItsOverlayAndRefusesAFileThatIsNoBackup() {
        val (main, settings) = openBackupPage()
        // Geology is kept in the folder Earth.
        DocumentManager.moveItems(screen.addFolder("Earth"), listOf(screen.key("Geology")))
        backUp(main, settings, "Botany", "Earth")
        val download = File(main.filesDir, "Download").apply { mkdirs() }
        val flex = backupFile().copyTo(File(download, "My backup.flex"))
        // The documents are gone from the library.
        DocumentManager.removeFileItems(listOf(screen.key("Botany"), screen.key("Earth")), true)
        assertEquals(listOf("Untitled note") + SAMPLES.reversed(), DocumentManager.getDocumentList().map { it.name })

        // A text file picked by mistake is refused.
        screen.touch(settings.findViewById(R.id.id_do_restore))
        val notes = File(download, "notes.txt").apply { writeText("not a backup") }
        val pick = nextPick(main)
        assertEquals("*/*", pick.intent.type)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, picked(main, notes))
        waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.wrong_backup_file) }
        assertEquals(main.getString(R.string.wrong_backup_file), ShadowToast.getTextOfLatestToast())

        // The backup is restored into the library's top level, chosen in the folder chooser.
        screen.touch(settings.findViewById(R.id.id_do_restore))
        shadowOf(main).receiveResult(nextPick(main).intent, Activity.RESULT_OK, picked(main, flex))
        waitUntil { runCatching { rows(picker(main)).keys == setOf("Documents") }.getOrDefault(false) }
        val chooser = picker(main)
        screen.touch(rows(chooser).getValue("Documents"))
        screen.touch(chooser.findViewById(R.id.id_selecteditem_actionbtn))
        val done = main.getString(R.string.msg_restore_complete)
        waitUntil { ShadowToast.getTextOfLatestToast() == done }
        assertEquals(done, ShadowToast.getTextOfLatestToast())
        // Botany comes back at the top with its 2 pages, Geology in Earth with its 3.
        assertEquals(2, screen.pageCount(screen.key("Botany")))
        assertEquals(3, screen.pageCount(screen.key("Geology", screen.key("Earth"))))
        // The overlay is gone: the settings' Close, then the folder's tile, take the next taps.
        assertNotEquals(View.VISIBLE, main.processingLayout!!.visibility)
        // The add button the restore shows again lies under the panel: a finger at its place opens no FAB menu.
        screen.touch(main.findViewById(R.id.fab))
        assertNotEquals(View.VISIBLE, main.fabMenu!!.visibility)
        screen.touch(settings.findViewById(R.id.id_close_btn))
        assertFalse(screen.slideUp.isShown)
        assertEquals(listOf("Earth", "Botany") + SAMPLES + "Untitled note", screen.shownNames())
        screen.touch(screen.tile("Earth"))
        assertEquals(listOf("Geology"), screen.shownNames())
    }
}
