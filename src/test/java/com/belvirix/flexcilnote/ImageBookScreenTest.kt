package com.belvirix.flexcilnote

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import app.document.core.DocumentManager
import com.belvirix.flexcilnote.edu.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Documents made from photos picked in the gallery, from the FAB's connections button. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
// Real image decoding, so a file that is no image fails to decode as on a device.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageBookScreenTest {
    @get:Rule
    val screen = MainScreen()

    private fun file(name: String) = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name)

    private fun png(name: String, w: Int, h: Int) = file(name).also { f ->
        f.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Opens the gallery from the add menu: it needs the media permission first, which the user grants. */
    private fun openGallery(main: MainActivity): org.robolectric.shadows.ShadowActivity.IntentForResult {
        screen.click(R.id.fab)
        screen.click(R.id.id_fab_connections)
        val ask = shadowOf(main).lastRequestedPermission!!
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*ask.requestedPermissions)
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size))
        return generateSequence { shadowOf(main).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_PICK }
    }

    @Test
    fun pickedPhotosBecomeOnePageDocumentsAndAFileThatIsNoImageIsSkipped() {
        val main = screen.open()
        val pick = openGallery(main)

        val notAnImage = file("Notes.png").apply { writeText("plain text") }
        val data = Intent().apply {
            clipData = ClipData.newRawUri("photos", Uri.fromFile(png("Board.png", 300, 200))).apply {
                addItem(ClipData.Item(Uri.fromFile(png("Sketch.png", 120, 160))))
                addItem(ClipData.Item(Uri.fromFile(notAnImage)))
            }
        }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, data)

        // The import adds each document to the library's list on a thread of its own, then stores
        // the list: the list is read once the stored one names both.
        val list = File(app.drawing.model.StoragePaths.documentsListPath)
        assertTrue(screen.waitFor { list.exists() && list.readText().let { "\"Board\"" in it && "\"Sketch\"" in it } })
        assertTrue(screen.stored().containsAll(listOf("Board", "Sketch")))
        screen.idle(1000)
        assertFalse(screen.stored().contains("Notes"))
        assertEquals(1, screen.pageCount(screen.key("Board")))
        assertEquals(1, screen.pageCount(screen.key("Sketch")))
    }

    @Test
    fun twoPickedPhotosOfTheSameNameEachBecomeTheirOwnDocument() {
        val main = screen.open()
        val pick = openGallery(main)

        // A camera photo and a screenshot that share the name Photo.png, in folders of their own.
        file("Camera").mkdirs()
        file("Screenshots").mkdirs()
        val data = Intent().apply {
            clipData = ClipData.newRawUri("photos", Uri.fromFile(png("Camera/Photo.png", 300, 200))).apply {
                addItem(ClipData.Item(Uri.fromFile(png("Screenshots/Photo.png", 120, 160))))
            }
        }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, data)

        assertTrue(screen.waitFor { screen.stored().count { it.startsWith("Photo") } == 2 })
        screen.idle(1000)
        // Each document holds its own photo: one page as wide as each.
        val widths = DocumentManager.getFragmentDocuments(null).filter { it.getName().startsWith("Photo") }
            .map { DocumentManager.getDocumentInfo(it.document!!.getKey())!!.pages!!.single().frame.getWidth().toInt() }
        assertEquals(setOf(300, 120), widths.toSet())
    }
}
