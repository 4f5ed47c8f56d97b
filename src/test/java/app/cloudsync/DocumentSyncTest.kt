package app.cloudsync

import app.download.DriveApiFactory
import app.download.GoogleDriveSyncApiServiceImpl
import app.drawing.model.StoragePaths
import app.sync.SyncMachineId
import example.gdrive.api.DriveStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import syncconflict.ConflictChoice

/** Sync now (12.2) against the loopback Drive stand-in, with tokens kept from a sign-in (12.1). */
@RunWith(RobolectricTestRunner::class)
class DocumentSyncTest {
    private val drive = DriveStandIn().start()

    @After
    fun tearDown() {
        drive.close()
        System.clearProperty(DriveApiFactory.DRIVE_API_URL_PROPERTY)
    }

    @Test
    fun syncPushesLocalDocumentsAndPullsRemoteOnesThenAsksOnConflict() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        System.setProperty(DriveApiFactory.DRIVE_API_URL_PROPERTY, drive.baseUrl)
        drive.addAccount("pupil@school.example", "refresh-1")
        StoragePaths.initPaths(context, "user")
        val page = File(StoragePaths.documentsPath, "DOC1/objects/page1.json")
        page.parentFile!!.mkdirs()
        page.writeText("local ink")
        val provider = GoogleDriveSyncApiServiceImpl()
        // The sign-in's access token has run out, so the first call refreshes it at the stand-in.
        provider.requestExecutor.onSignedIn(context, "pupil@school.example", "expired", "refresh-1", 0, null)
        val conflicts = ArrayList<String>()
        val engine = DocumentSync(context, provider, SyncMachineId()) { conflicts.add(it); ConflictChoice.HIGHPRIORTY_DOWNLOAD }

        assertTrue(engine.run(emptyList<String>()))
        val folder = drive.files("pupil@school.example").single { it.mimeType == "application/vnd.google-apps.folder" }
        val pushed = drive.files("pupil@school.example").single { it.appProperties["docKey"] == "DOC1" }
        assertEquals("local ink", String(pushed.content))
        assertEquals(listOf(folder.id), pushed.parents)

        // A document made on another device arrives; an unchanged one is not sent again.
        drive.addFile("pupil@school.example", "DOC2/attachment/PDF/a.pdf", "application/pdf",
            mapOf("Belvirix" to "MakeFromBelvirix", "docKey" to "DOC2", "path" to "attachment/PDF/a.pdf"),
            listOf(folder.id), "%PDF-1.4".toByteArray())
        assertTrue(engine.run(emptyList<String>()))
        assertEquals("%PDF-1.4", File(StoragePaths.documentsPath, "DOC2/attachment/PDF/a.pdf").readText())
        assertEquals(2, drive.files("pupil@school.example").count { it.appProperties.containsKey("docKey") })
        assertTrue(conflicts.isEmpty())

        // Another device (no sync state yet) meets the same files: the first sync asks; it uploads.
        page.writeText("device B ink")
        val deviceB = DocumentSync(context, provider, SyncMachineId()) { ConflictChoice.HIGHPRIORTY_UPLOAD }
        assertTrue(deviceB.run(listOf("DOC1")))
        // This device changed the page too: both sides changed, so the user is asked; Drive's copy wins.
        page.writeText("device A ink")
        page.setLastModified(System.currentTimeMillis() + 10_000)
        assertTrue(engine.run(emptyList<String>()))
        assertEquals(listOf("DOC1"), conflicts)
        assertEquals("device B ink", page.readText())
    }
}
