package com.belvirix.flexcilnote

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import annotation.Shape
import annotation.TypedKey
import app.document.core.DocumentManager
import app.drawing.model.AnnotationType
import app.drawing.model.FigureType
import app.drawing.model.PenType
import app.drawing.model.StoragePaths
import app.drawing2.StrokePoint
import app.pagestore.PageObjectStore
import com.belvirix.flexcilnote.activities.SaveToDownloadFolderActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.PDFExportOptionLayout
import com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen
import example.mediastore.MediaStoreStandIn
import java.io.File
import java.util.zip.ZipFile
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Documents and folders leaving the library from a tile's more-menu or the selection toolbar: PDFs
 * handed to the share sheet and from there to the app's own "save to Downloads" target,
 * a folder as a .flex package.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class LibraryExportTest {
    @get:Rule
    val screen = MainScreen()

    /** The share sheet the screen opens next; earlier requests (permissions, the wizard) are passed over. */
    private fun chooser(): org.robolectric.shadows.ShadowActivity.IntentForResult {
        val shown = shadowOf(screen.activity)
        var found: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        screen.waitFor {
            found = found ?: generateSequence { shown.nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_CHOOSER }
            found != null
        }
        return found!!
    }

    @Test
    fun documentIsExportedAsPdfSharedAndSavedToDownloads() {
        // The device's media store, where Downloads are kept.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val main = screen.open()
        screen.addPdf("Rome", 3)

        screen.itemMenu("Rome", R.id.id_btn_share)
        screen.slideUp.findViewById<android.view.View>(R.id.id_original_thumb_btn)!!.performClick()
        screen.slideUp.findViewById<android.view.View>(R.id.id_do_export)!!.performClick()
        val request = chooser()
        assertEquals(4511, request.requestCode)
        val share = request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/pdf", share.type)
        assertEquals("content", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)
        Loader.loadPDF(File(share.getStringExtra("flexciluri")!!)).use { assertEquals(3, it.numberOfPages) }

        // The share sheet offers the app's own target, which hands the file back to the library.
        assertTrue(main.packageManager.queryIntentActivities(share, 0).any { it.activityInfo.name == SaveToDownloadFolderActivity::class.java.name })
        val target = Robolectric.buildActivity(SaveToDownloadFolderActivity::class.java, Intent(share).setClass(main, SaveToDownloadFolderActivity::class.java)).setup().get()
        shadowOf(main).receiveResult(request.intent, shadowOf(target).resultCode, shadowOf(target).resultIntent)
        assertTrue(screen.waitFor { ShadowToast.getTextOfLatestToast()?.toString()?.startsWith("Saved to Download/") == true })
        assertEquals("Saved to Download/Rome.pdf", ShadowToast.getTextOfLatestToast())
        main.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { saved ->
            assertTrue(saved.moveToFirst())
            assertEquals("Rome.pdf", saved.getString(saved.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)))
            Loader.loadPDF(File(saved.getString(saved.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)))).use { assertEquals(3, it.numberOfPages) }
        }
    }

    @Test
    fun penDotIsSharedWithTheStrokesAfterIt() {
        screen.open()
        val key = screen.addPdf("Rome", 1)
        val doc = DocumentManager.findFileItem(key, true)!!.document!!
        val page = DocumentManager.getDocumentInfo(doc.getKey())!!.pages!!.single()
        // A tap with the pen leaves a stroke of one point; a drag after it leaves a line.
        fun stroke(vararg xy: Float) = Shape(AnnotationType.drawingBallPen, PenType.ballPen, FigureType.none, Color.BLACK).apply {
            for (i in xy.indices step 2) points.add(StrokePoint(xy[i], xy[i + 1], 0.004f))
        }
        val strokes = arrayListOf(stroke(0.2f, 0.2f), stroke(0.3f, 0.3f, 0.6f, 0.5f))
        PageObjectStore.ObjectFileIo.saveDrawings(doc.getObjectsDir(), doc.getKey(), page.getKey(), strokes)
        PageObjectStore.ObjectFileIo.savePageObjects(doc.getObjectsDir(), doc.getKey(), page.getKey(), strokes.map { TypedKey(it.type, it.key) })

        screen.itemMenu("Rome", R.id.id_btn_share)
        screen.slideUp.findViewById<android.view.View>(R.id.id_original_thumb_btn)!!.performClick()
        screen.slideUp.findViewById<android.view.View>(R.id.id_do_export)!!.performClick()
        val share = chooser().intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        Loader.loadPDF(File(share.getStringExtra("flexciluri")!!)).use {
            assertEquals(2, it.getPage(0).annotations.count { annot -> annot.subtype == "Ink" })
        }
    }

    @Test
    fun dashedTriangleIsSharedDashed() {
        screen.open()
        val key = screen.addPdf("Rome", 1)
        val doc = DocumentManager.findFileItem(key, true)!!.document!!
        val page = DocumentManager.getDocumentInfo(doc.getKey())!!.pages!!.single()
        val triangle = annotation.DrawingShape(AnnotationType.shape, app.drawing.model.ShapeType.isoscelestriangle, Color.BLACK, 0, 0.0).apply {
            dashType = app.drawing.model.LineStyle.DASH.value
            points.add(StrokePoint(0.2f, 0.2f, 0.004f))
            points.add(StrokePoint(0.5f, 0.4f, 0.004f))
        }
        PageObjectStore.ObjectFileIo.saveShapes(doc.getObjectsDir(), doc.getKey(), page.getKey(), arrayListOf(triangle))
        PageObjectStore.ObjectFileIo.savePageObjects(doc.getObjectsDir(), doc.getKey(), page.getKey(), listOf(TypedKey(triangle.type, triangle.key)))

        screen.itemMenu("Rome", R.id.id_btn_share)
        screen.slideUp.findViewById<android.view.View>(R.id.id_original_thumb_btn)!!.performClick()
        screen.slideUp.findViewById<android.view.View>(R.id.id_do_export)!!.performClick()
        val share = chooser().intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        Loader.loadPDF(File(share.getStringExtra("flexciluri")!!)).use {
            val polygon = it.getPage(0).annotations.single { annot -> annot.subtype == "Polygon" }
            assertEquals("D", polygon.cosObject.getCOSDictionary(org.apache.pdfbox.cos.COSName.BS)?.getNameAsString(org.apache.pdfbox.cos.COSName.S))
        }
    }

    /** Picks [names] by finger in selection mode and taps Share; returns the PDF export options panel. */
    private fun openShare(vararg names: String): PDFExportOptionLayout {
        screen.touch(screen.view(R.id.id_doc_editing_btn))
        names.forEach { screen.touch(screen.tile(it)) }
        screen.touch(screen.view(R.id.id_doc_share))
        return SettingsTestScreen.shownView(screen.slideUp, PDFExportOptionLayout::class.java)!!
    }

    /** Picks [names] by finger in selection mode, shares them as original PDFs and leaves the share sheet unused; returns what it got. */
    private fun shareByFinger(vararg names: String): Intent = export(openShare(*names))

    /** Exports as original PDFs from [panel] and leaves the share sheet unused; returns what it got. */
    private fun export(panel: PDFExportOptionLayout): Intent {
        screen.touch(panel.findViewById(R.id.id_original_thumb_btn)!!)
        screen.touch(panel.findViewById(R.id.id_do_export)!!)
        val request = chooser()
        shadowOf(screen.activity).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null)
        screen.idle()
        return request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    }

    private fun word(id: Int) = screen.activity.getString(id)

    private fun zippedPages(share: Intent): Map<String, Int> = ZipFile(share.getStringExtra("flexciluri")!!).use { zip ->
        zip.entries().toList().associate { it.name.substringAfterLast('/') to zip.getInputStream(it).use { s -> Loader.loadPDF(s.readBytes()).use { pdf -> pdf.numberOfPages } } }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun selectedDocumentsAreSharedByFingerInOneZipAndTheLibraryTakesTheNextTap() {
        screen.open()
        screen.addPdf("Rome", 3)
        screen.addPdf("Oslo", 2)
        screen.addPdf("Bern", 1)
        val library = screen.activity.currentFragment as app.documents.DocumentsFragment
        val overlay = screen.view(R.id.id_default_processing_progress)
        val dim = screen.view(R.id.id_dimmed_bg)
        // Nothing is left over the library once the share sheet has answered.
        fun cleared() = overlay.visibility == android.view.View.GONE && dim.visibility == android.view.View.GONE

        // Bern, picked by mistake, is tapped again to unpick it. The export options panel is white
        // over the library, has a title and names each control.
        var panel = openShare("Rome", "Bern", "Oslo", "Bern")
        assertEquals(listOf<android.view.View>(), SettingsTestScreen.blankControls(panel))
        assertEquals("Exporting pages", panel.findViewById<TextView>(R.id.id_pdf_export_opt_title)!!.text.toString())
        assertEquals(Color.WHITE, screen.pixel(panel, 2, 2))
        // Flatten, then Original, each tells what it makes.
        val description = panel.findViewById<TextView>(R.id.id_description_textview)!!
        screen.touch(panel.findViewById(R.id.id_flatten_thumb_btn)!!)
        assertEquals(word(R.string.pdfexport_opt_desc_flatten), description.text.toString())
        screen.touch(panel.findViewById(R.id.id_original_thumb_btn)!!)
        assertEquals(word(R.string.pdfexport_opt_desc_original), description.text.toString())
        // The Image switch is stored as it is tapped; Cancel closes the panel and shares nothing.
        val stored = File(StoragePaths.pdfOptConfigPath)
        screen.touch(screen.button(panel, "Image"))
        assertTrue(stored.readText().contains("\"includeImage\":false"))
        screen.touch(screen.button(panel, "Cancel"))
        assertFalse(panel.isShown)
        assertTrue(generateSequence { shadowOf(screen.activity).nextStartedActivityForResult }.none { it.intent.action == Intent.ACTION_CHOOSER })

        // Opened again, the panel shows the stored switch; tapped back on, two notes go as one
        // zip, and the "Compressing" overlay is gone, so the next touches reach the library.
        panel = openShare()
        val image = panel.findViewById<SwitchCompat>(R.id.id_switch_include_image_switch)!!
        assertFalse(image.isChecked)
        screen.touch(image)
        assertTrue(stored.readText().contains("\"includeImage\":true"))
        var share = export(panel)
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/zip", share.type)
        assertTrue(share.getStringExtra("flexcilfilename")!!.startsWith("Notebook PDFs "))
        assertEquals(mapOf("Rome.pdf" to 3, "Oslo.pdf" to 2), zippedPages(share))
        assertTrue(cleared())
        // The picks stay when selection mode ends: Bern makes three, then unpicking two leaves one note, shared as its PDF.
        share = shareByFinger("Bern")
        assertEquals(mapOf("Rome.pdf" to 3, "Oslo.pdf" to 2, "Bern.pdf" to 1), zippedPages(share))
        assertTrue(cleared())
        share = shareByFinger("Rome", "Oslo")
        assertEquals("application/pdf", share.type)
        assertTrue(cleared())

        screen.touch(screen.view(R.id.id_doc_editing_btn))
        assertTrue(library.isSelectionMode)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun aSelectedDocumentWithoutItsPageListEndsTheExportAndTakesDownTheProgress() {
        screen.open()
        screen.addPdf("Rome", 1)
        val oslo = screen.addPdf("Oslo", 1)
        File(DocumentManager.findFileItem(oslo, true)!!.document!!.getDocumentDir(), "pages.index").delete()
        val overlay = screen.view(R.id.id_default_processing_progress)
        for (names in listOf(arrayOf("Oslo"), arrayOf("Rome", "Oslo"))) {
            val panel = openShare(*names)
            screen.touch(panel.findViewById(R.id.id_original_thumb_btn)!!)
            screen.touch(panel.findViewById(R.id.id_do_export)!!)
            assertTrue(screen.waitFor { overlay.visibility == android.view.View.GONE })
        }
    }

    @Test
    fun folderIsPackedWithItsDocumentsAsAFlexPackage() {
        screen.open()
        val history = screen.addFolder("History")
        screen.addPdf("Rome", 2, folderKey = history)
        screen.addFolder("Empty")

        // A folder without documents has nothing to export.
        screen.itemMenu("Empty", R.id.id_btn_share)
        assertEquals(screen.activity.getString(R.string.folder_export_desc_dont_export), screen.slideUp.findViewById<android.widget.TextView>(R.id.id_folder_desc)!!.text.toString())
        // The panel is white and each of its controls shows a word; Cancel by finger closes it.
        val panel = SettingsTestScreen.shownView(screen.slideUp, com.belvirix.flexcilnote.ui.slideup.FolderExportPopupLayout::class.java)!!
        assertEquals(listOf<android.view.View>(), SettingsTestScreen.blankControls(panel))
        assertEquals(Color.WHITE, (panel.background as android.graphics.drawable.ColorDrawable).color)
        screen.touch(screen.button(screen.slideUp, "Cancel"))
        screen.idle()

        screen.itemMenu("History", R.id.id_btn_share)
        assertEquals("History.flex", screen.slideUp.findViewById<android.widget.TextView>(R.id.id_folder_file_name)!!.text.toString())
        screen.touch(screen.button(screen.slideUp, "Export"))
        val request = chooser()
        assertEquals(4500, request.requestCode)
        val share = request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/flex", share.type)
        val names = ZipFile(share.getStringExtra("flexciluri")!!).use { zip -> zip.entries().toList().map { it.name } }
        // The folder keeps its name in the package; its document travels as a .flx archive.
        assertTrue(names.toString(), names.any { it.endsWith("Documents/History/Rome.flx") })
    }
}
