package com.belvirix.flexcilnote

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.callbacks2.ProcessingResultListener
import app.document.core.DocumentManager
import app.drawing.model.DocumentKind
import app.education2.EduClient
import app.education2.EduTestAccounts
import app.mainui.FolderExportCallback
import example.edu.api.EduBackendStandIn
import example.vpp.api.LicenceServerStandIn
import java.io.File
import java.util.zip.ZipFile
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A folder exported from the main screen as a .flex package (6.3) and handed to the share sheet (6.2). */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class LibraryExportTest {
    private val backend = EduBackendStandIn().start()
    private val licence = LicenceServerStandIn().start()

    @Before
    fun setUp() {
        System.setProperty(EduClient.EDU_API_URL_PROPERTY, backend.baseUrl)
        System.setProperty(EduClient.LICENCE_API_URL_PROPERTY, licence.baseUrl)
        EduTestAccounts.signIn(RuntimeEnvironment.getApplication(), "export@school.example")
    }

    @After
    fun tearDown() {
        backend.close()
        licence.close()
        System.clearProperty(EduClient.EDU_API_URL_PROPERTY)
        System.clearProperty(EduClient.LICENCE_API_URL_PROPERTY)
    }

    @Test
    fun folderIsPackedWithItsDocumentsAndOfferedToOtherApps() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val pdf = File(main.cacheDir, "Rome.pdf")
        PDDocument().use { pd -> repeat(2) { pd.addPage(PDPage()) }; pd.save(pdf) }
        val folder = DocumentManager.createFileItem(null, 0, "History", null, true)
        val doc = DocumentManager.importDocument(pdf.path, "", DocumentKind.type_pdf, null, folder, null, null, null)!!

        var outcome: String? = null
        val listener = object : ProcessingResultListener {
            override fun onStart() = Unit
            override fun onComplete() { outcome = "complete" }
            override fun onDismiss() { outcome = "dismiss" }
        }
        // The folder popup's export button, with the folder and everything in it (onFavoriteChanged(true)).
        FolderExportCallback(listener, main, listOf(folder, doc)).onConfirmed("History.flex")
        val end = System.currentTimeMillis() + 20_000
        while (outcome == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals("complete", outcome)

        // The share sheet opens on the package (request 4500); the screen asked for other things on start.
        val chooser = generateSequence { shadowOf(main).nextStartedActivityForResult }.first { it.requestCode == 4500 }
        val share = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/flex", share.type)
        assertEquals("content", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)
        val names = ZipFile(share.getStringExtra("flexciluri")!!).use { zip -> zip.entries().toList().map { it.name } }
        // The folder keeps its name in the package; its document travels as a .flx archive.
        assertTrue(names.toString(), names.any { it.endsWith("Documents/History/Rome.flx") })
    }
}
