/*
 * Checks PDFs that enter the library in three ways: several picked at once from the add menu, one
 * opened after its password is checked, and one sent or opened from another app. Each case drives
 * the screen through the MainScreen rule and then waits until the stored library names the new
 * document. The ink, text-box and turned-rectangle cases first build a small PDF with PDFBox. They
 * then switch on the general settings that copy PDF annotations into the app's own page objects,
 * pick the file, and read back what was written for its single page.
 */
package com.belvirix.flexcilnote

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import app.document.core.DocumentManager
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowToast

/** PDFs brought into the library: picked from the add menu, locked ones, sent by other apps. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class ImportScreenTest {
    @get:Rule
    val screen = MainScreen()

    /**
     * The order matters: the request is compared as a list, and the grant results in the first
     * test are given in this same order.
     */
    private val mediaPermissions = arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")

    @Test
    fun twoPdfsPickedAtOnceFromTheAddMenuAreImportedAfterThePermissionIsGiven() {
        val main = screen.open()
        screen.click(R.id.fab)
        screen.click(R.id.id_fab_files)
        // The picker asks for the media permission first; the user allows it.
        val ask = shadowOf(main).lastRequestedPermission
        // The add menu's file picker must ask for exactly these two media permissions before it
        // opens.
        assertEquals(mediaPermissions.toList(), ask.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*mediaPermissions)
        // Two PERMISSION_GRANTED results, one for each permission requested, so the activity goes
        // on to start the picker.
        main.onRequestPermissionsResult(ask.requestCode, mediaPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))

        // Earlier started activities are drained until the GET_CONTENT picker turns up; if the
        // queue empties first, first() throws and the test fails.
        val pick = generateSequence { shadowOf(main).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        assertEquals("application/pdf", pick.intent.type)
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val picked = Intent().apply {
            // The result carries two files in one ClipData. Alpha has 2 pages and Beta has 3, so
            // the page counts later show which file became which document.
            clipData = ClipData.newRawUri("pdfs", Uri.fromFile(screen.pdf("Alpha.pdf", 2))).apply {
                addItem(ClipData.Item(Uri.fromFile(screen.pdf("Beta.pdf", 3))))
            }
        }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, picked)

        assertTrue(screen.waitFor { screen.stored().containsAll(listOf("Alpha", "Beta")) })
        assertEquals(2, screen.pageCount(screen.key("Alpha")))
        assertEquals(3, screen.pageCount(screen.key("Beta")))
        screen.idle()
        // The two new imports are listed ahead of the entries the library already shows.
        assertEquals(listOf("Alpha", "Beta") + SAMPLES + "Untitled note", screen.shownNames())
    }

    @Test
    fun lockedPdfOpensOnlyOnceItsPasswordIsGiven() {
        val main = screen.open()
        // The file is imported directly rather than through the picker, so the library holds a
        // locked PDF before any tap. refreshDocuments then puts it on screen.
        val exam = DocumentManager.importDocument(screen.pdf("Exam.pdf", 2, password = "secret").path, "", app.drawing.model.DocumentKind.type_pdf, null, null, null, null, null)!!
        main.refreshDocuments(false)
        screen.idle()
        // The result is thrown away so that the emptiness check below covers only what the tap on
        // the row starts.
        screen.started()

        screen.row("Exam").performClick()
        screen.idle()
        // A wrong password shows the invalid-password toast, leaves the item locked and starts no
        // editor.
        screen.modal.findViewById<EditText>(R.id.id_edit_text_password)!!.setText("guess")
        screen.modal.findViewById<View>(R.id.id_confirm)!!.performClick()
        screen.idle()
        assertEquals(main.getString(R.string.msg_invalid_password), ShadowToast.getTextOfLatestToast())
        assertTrue(DocumentManager.findFileItem(exam, true)!!.isLockedPdf())
        assertTrue(screen.started().isEmpty())

        // The same password dialog is still open and takes a second try.
        screen.modal.findViewById<EditText>(R.id.id_edit_text_password)!!.setText("secret")
        screen.modal.findViewById<View>(R.id.id_confirm)!!.performClick()
        screen.idle()
        assertFalse(DocumentManager.findFileItem(exam, true)!!.isLockedPdf())
        // The right password unlocks the item and opens exactly one editor, which gets the item's
        // key under openfilekey.
        val editor = screen.started().single { it.component?.className == WritingViewActivity::class.java.name }
        assertEquals(exam, editor.getStringExtra("openfilekey"))
    }

    @Test
    fun pdfSharedOrOpenedFromAnotherAppIsAddedToTheLibrary() {
        val shared = screen.pdf("Handout.pdf", 4)
        // ACTION_SEND passes the file as EXTRA_STREAM, while ACTION_VIEW below passes it as the
        // intent's data. Both routes must reach the library.
        screen.open(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)))
        assertTrue(screen.waitFor { screen.stored().contains("Handout") })
        assertEquals(4, screen.pageCount(screen.key("Handout")))

        // Only the Timetable document's presence is checked; its page count is not.
        screen.open(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(screen.pdf("Timetable.pdf", 1)), "application/pdf"))
        assertTrue(screen.waitFor { screen.stored().contains("Timetable") })
    }

    @Test
    fun fileSentWhileTheAppIsOpenStartsAMainScreenListingARecentDocumentThatHasNoThumbnail() {
        screen.open()
        // Rome is made a recent document and then loses its thumbnail file. The row built for it
        // must still show a picture.
        val rome = screen.addPdf("Rome")
        // Opened in the editor, it is a recent document; then its thumbnail is gone.
        app.settings.ConfigManager.viewerSettings.addRecentDocument(rome)
        java.io.File(DocumentManager.findFileItem(rome, true)!!.getThumbnailPath()).delete()

        // The activity is opened again with a share intent while it is already open.
        screen.open(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(screen.pdf("Handout.pdf", 1))))
        val recents = screen.view(R.id.id_recents_list_layout) as android.view.ViewGroup
        val row = (0 until recents.childCount).map { recents.getChildAt(it) }
            .single { it.findViewById<android.widget.TextView>(R.id.id_title).text.toString() == "Rome" }
        // The bundled picture stands in for the thumbnail.
        assertTrue(row.findViewById<android.widget.ImageView>(R.id.id_thumb_imageview).drawable != null)
    }

    /** A PDF whose page carries a red ink annotation. */
    private fun inkedPdf(name: String): java.io.File {
        // Files are written to the app's external files dir, from which they are picked as file
        // URIs.
        val file = java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name)
        org.apache.pdfbox.pdmodel.PDDocument().use { pd ->
            val page = org.apache.pdfbox.pdmodel.PDPage(org.apache.pdfbox.pdmodel.common.PDRectangle(300f, 400f))
            pd.addPage(page)
            page.annotations.add(org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk().apply {
                rectangle = org.apache.pdfbox.pdmodel.common.PDRectangle(40f, 40f, 120f, 120f)
                color = org.apache.pdfbox.pdmodel.graphics.color.PDColor(floatArrayOf(1f, 0f, 0f), org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB.INSTANCE)
                // A single ink path of three points: (50,50), (100,120) and (150,60).
                inkList = arrayOf(floatArrayOf(50f, 50f, 100f, 120f, 150f, 60f))
                // Builds the appearance stream from the ink list and colour before the file is
                // saved.
                constructAppearances(pd)
            })
            pd.save(file)
        }
        return file
    }

    /** A PDF whose page carries a text box with more words than fit on one line of its box. */
    private fun textPdf(name: String): java.io.File {
        val file = java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name)
        org.apache.pdfbox.pdmodel.PDDocument().use { pd ->
            val page = org.apache.pdfbox.pdmodel.PDPage(org.apache.pdfbox.pdmodel.common.PDRectangle(300f, 400f))
            pd.addPage(page)
            page.annotations.add(org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText().apply {
                rectangle = org.apache.pdfbox.pdmodel.common.PDRectangle(40f, 200f, 100f, 120f)
                defaultAppearance = "/Helv 12 Tf 0 g"
                // Forty copies of "word" joined by spaces, far more than one line of a
                // 100-point-wide box holds at the size given in defaultAppearance.
                contents = List(40) { "word" }.joinToString(" ")
            })
            pd.save(file)
        }
        return file
    }

    /** A PDF whose page carries a turned rectangle as the app saves one, with its frame. */
    private fun turnedRectanglePdf(name: String): java.io.File {
        val file = java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name)
        org.apache.pdfbox.pdmodel.PDDocument().use { pd ->
            val page = org.apache.pdfbox.pdmodel.PDPage(org.apache.pdfbox.pdmodel.common.PDRectangle(300f, 400f))
            pd.addPage(page)
            page.annotations.add(org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationPolygon().apply {
                rectangle = org.apache.pdfbox.pdmodel.common.PDRectangle(50f, 240f, 110f, 80f)
                // Five vertex pairs, the last repeating the first so the outline closes.
                vertices = floatArrayOf(70f, 250f, 150f, 240f, 160f, 300f, 80f, 310f, 70f, 250f)
                // The Belvirix keys hold the app's annotation type, shape type, frame and
                // rotation. The import reads these back instead of the polygon's vertices.
                cosObject.setFloat("BelvirixType", app.drawing.model.AnnotationType.shape.value.toFloat())
                cosObject.setInt("BelvirixShapeType", app.drawing.model.ShapeType.rectangle.value)
                // The frame is an origin and a size: origin (0.2,0.3) plus size (0.3,0.2) gives
                // the end corner (0.5,0.5) checked later.
                cosObject.setString("BelvirixFrame", "{{0.2,0.3},{0.3,0.2}}")
                cosObject.setFloat("BelvirixRotate", 0.5f)
            })
            pd.save(file)
        }
        return file
    }

    private fun objectsOf(itemKey: String): List<*> {
        val doc = DocumentManager.findFileItem(itemKey, true)!!.document!!
        // The document must have exactly one page, or single() throws.
        val page = DocumentManager.getDocumentInfo(doc.getKey())!!.pages!!.single()
        return app.pagestore.PageObjectStore.ObjectFileIo.getPageObjects(doc.getObjectsDir(), page.getKey())
    }

    /** Picks [file] alone from the add menu's file picker. */
    private fun pick(main: MainActivity, file: java.io.File) {
        screen.click(R.id.fab)
        screen.click(R.id.id_fab_files)
        val pick = generateSequence { shadowOf(main).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        // The result passes one file through setData rather than ClipData.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Turns on the general settings' PDF objects on import and the [kind] switch among them. */
    private fun turnOnPdfImport(kind: Int) {
        screen.click(R.id.id_sidemenu_setting_btn, 1000)
        screen.slideUp.findViewById<View>(R.id.id_general_btn)!!.performClick()
        screen.idle()
        // The general PDF-import switch goes first, then the one for kind. Only unchecked switches
        // are clicked, so this helper turns them on and never off.
        for (id in listOf(R.id.id_switch_flexcilobject_pdfimport, kind)) {
            val switch = screen.slideUp.findViewById<androidx.appcompat.widget.SwitchCompat>(id)!!
            if (!switch.isChecked) switch.performClick()
        }
        (screen.slideUp as com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout).dismiss()
        screen.idle()
    }

    @Test
    fun inkInAnImportedPdfBecomesAnEditableObjectOnlyWhileTheGeneralSwitchIsOn() {
        val main = screen.open()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*mediaPermissions)
        // PDF objects on import, and drawings among them.
        turnOnPdfImport(R.id.id_switch_pdfimport_drawing)

        pick(main, inkedPdf("Marked.pdf"))
        assertTrue(screen.waitFor { screen.stored().contains("Marked") })
        assertEquals(1, objectsOf(screen.key("Marked")).size)
        // The processing overlay goes once the import ends.
        assertTrue(screen.waitFor { main.processingLayout?.visibility != View.VISIBLE })

        screen.click(R.id.id_sidemenu_setting_btn, 1000)
        screen.slideUp.findViewById<View>(R.id.id_general_btn)!!.performClick()
        screen.idle()
        // Only the drawing switch is flipped off here, and the general switch stays on. The same
        // ink then must yield no objects.
        screen.slideUp.findViewById<View>(R.id.id_switch_pdfimport_drawing)!!.performClick()
        (screen.slideUp as com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout).dismiss()
        screen.idle()
        pick(main, inkedPdf("Plain.pdf"))
        assertTrue(screen.waitFor { screen.stored().contains("Plain") })
        // Plain carries the same ink as Marked, so the empty list comes from the switch alone.
        assertTrue(objectsOf(screen.key("Plain")).isEmpty())
    }

    @Test
    fun textBoxInAnImportedPdfKeepsSeveralWordsOnEachWrappedLine() {
        val main = screen.open()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*mediaPermissions)
        // PDF objects on import, and text boxes among them.
        turnOnPdfImport(R.id.id_switch_pdfimport_textbox)

        pick(main, textPdf("Lines.pdf"))
        assertTrue(screen.waitFor { screen.stored().contains("Lines") })
        val doc = DocumentManager.findFileItem(screen.key("Lines"), true)!!.document!!
        val page = DocumentManager.getDocumentInfo(doc.getKey())!!.pages!!.single()
        val box = app.pagestore.PageObjectStore.ObjectFileIo.getTexts(doc.getObjectsDir(), page.getKey()).single()
        // Each span of each column's paragraph is taken as one wrapped line, with its surrounding
        // spaces trimmed.
        val lines = box.getColumns().flatMap { block -> block.paragraph.spans.map { it.text.toString().trim() } }
        // More than one line proves the text wrapped inside the box.
        assertTrue(lines.toString(), lines.size > 1)
        // Each line but the last is filled up to the box's width, so it holds more than one word.
        assertTrue(lines.toString(), lines.dropLast(1).all { it.split(" ").size > 1 })
    }

    @Test
    fun turnedRectangleInAnImportedPdfKeepsItsTwoFrameCorners() {
        val main = screen.open()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*mediaPermissions)
        turnOnPdfImport(R.id.id_switch_pdfimport_drawing)

        pick(main, turnedRectanglePdf("Turned.pdf"))
        assertTrue(screen.waitFor { screen.stored().contains("Turned") })
        val doc = DocumentManager.findFileItem(screen.key("Turned"), true)!!.document!!
        val page = DocumentManager.getDocumentInfo(doc.getKey())!!.pages!!.single()
        val shape = app.pagestore.PageObjectStore.ObjectFileIo.getShapes(doc.getObjectsDir(), page.getKey()).single()
        // A rectangle is rebuilt from the start and end corners of its stored, unturned frame.
        val corners = shape.points.flatMap { listOf(it.x, it.y) }.toFloatArray()
        assertArrayEquals(floatArrayOf(0.2f, 0.3f, 0.5f, 0.5f), corners, 1e-4f)
        // The stored rotation of 0.5 comes through unchanged.
        assertEquals(0.5, shape.rotation, 1e-6)
    }
}
