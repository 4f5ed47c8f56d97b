package com.belvirix.flexcilnote

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.cloudsync.FeatureFlags
import app.document.core.DocumentManager
import app.download.DriveApiFactory
import app.drawing.model.StoragePaths
import app.education2.EduClient
import app.education2.EduTestAccounts
import app.network.token.CloudStorage
import app.pdf.settings.AppSettings
import app.pdf.settings.SyncSettings
import app.pdf.session.CacheRegistry
import app.pdf.session.EditorTestDocuments
import com.belvirix.flexcilnote.cloudSync.fcm.FCMServiceCloudSync
import com.belvirix.flexcilnote.edu.R
import com.google.firebase.messaging.RemoteMessage
import example.edu.api.EduBackendStandIn
import example.gdrive.api.DriveStandIn
import example.pushtoken.api.PushTokenStandIn
import example.vpp.api.LicenceServerStandIn
import java.io.File
import java.time.Duration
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
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Cloud sync from the main screen against the Drive stand-in: sync now and auto-sync, the
 * conflict decision, push messages and the push token, downloads and the sync
 * status. The app has no Drive sign-in screen, so each test signs the Drive account
 * in as CloudSyncManager.onSignedIn keeps it after one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class CloudSyncTest {
    private val backend = EduBackendStandIn().start()
    private val licence = LicenceServerStandIn().start()
    private val drive = DriveStandIn().start()
    private val pushTokens = PushTokenStandIn().start()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        System.setProperty(EduClient.EDU_API_URL_PROPERTY, backend.baseUrl)
        System.setProperty(EduClient.LICENCE_API_URL_PROPERTY, licence.baseUrl)
        System.setProperty(DriveApiFactory.DRIVE_API_URL_PROPERTY, drive.baseUrl)
        System.setProperty(CloudStorage.URL_PROPERTY, pushTokens.baseUrl)
        EduTestAccounts.signIn(app, "sync@school.example")
        // A fresh start of the app: no library list in memory from an earlier test.
        CacheRegistry.documentList = mutableListOf()
        drive.addAccount(EMAIL, "refresh-1")
    }

    @After
    fun tearDown() {
        FeatureFlags.cloudProvider.clearAccount(app)
        listOf(backend, licence, drive, pushTokens).forEach { it.close() }
        listOf(EduClient.EDU_API_URL_PROPERTY, EduClient.LICENCE_API_URL_PROPERTY, DriveApiFactory.DRIVE_API_URL_PROPERTY,
            CloudStorage.URL_PROPERTY).forEach { System.clearProperty(it) }
    }

    /** Runs the main thread's due work, the clock moving on with real time (the app waits with delays). */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
    }

    /** Waits until the app has made no Drive request for a second (sync runs asked for meanwhile are done). */
    private fun waitForQuietDrive() {
        var last = -1L
        var since = System.currentTimeMillis()
        val end = since + 30_000
        while (System.currentTimeMillis() - since < 1000 && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
            val now = drive.requestCount.get()
            if (now != last) { last = now; since = System.currentTimeMillis() }
        }
    }

    /** The Drive account as a finished Google sign-in leaves it; its first access token has run out. */
    private fun signInToDrive(context: Context) =
        FeatureFlags.cloudProvider.requestExecutor.onSignedIn(context, EMAIL, "expired", "refresh-1", 0, null)

    private fun startMainScreen(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        connect(main, NetworkCapabilities.TRANSPORT_WIFI)
        idle()
        return main
    }

    /** The device's network now goes over [transport]. */
    private fun connect(main: MainActivity, transport: Int) {
        val manager = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** The Drive file holding [path] of document [docKey], if it was pushed. */
    private fun onDrive(docKey: String, path: String) =
        drive.files(EMAIL).firstOrNull { it.appProperties["docKey"] == docKey && it.appProperties["path"] == path }

    private fun documentFile(docKey: String, path: String) = File(StoragePaths.documentsPath, "$docKey/$path")

    @Test
    fun newDocumentIsSyncedAutomaticallyAndSyncFromTheMainScreenSendsLaterChanges() {
        val main = startMainScreen()
        signInToDrive(main)

        // Adding a document saves the library list, which asks for a sync: the document goes to Drive.
        val botany = EditorTestDocuments.docKey(EditorTestDocuments.importPdf(main, 2, name = "Botany"))
        waitUntil { onDrive(botany, "info") != null }
        assertEquals(documentFile(botany, "info").readText(), String(onDrive(botany, "info")!!.content))
        waitForQuietDrive()

        // A page written since goes with the main screen's next sync.
        documentFile(botany, "objects/page1.json").apply { parentFile!!.mkdirs() }.writeText("ink")
        MainActivity.startSync(main)
        waitUntil { onDrive(botany, "objects/page1.json") != null }
        assertEquals("ink", String(onDrive(botany, "objects/page1.json")!!.content))
        val folder = drive.files(EMAIL).single { it.mimeType == "application/vnd.google-apps.folder" }
        assertEquals(listOf(folder.id), onDrive(botany, "objects/page1.json")!!.parents)
        waitForQuietDrive()
    }

    @Test
    fun withWifiOnlyALibraryChangeOnMobileDataWaitsAndOnWifiGoesToDrive() {
        val main = startMainScreen()
        AppSettings.syncSettings.setAutoSyncBehavior(SyncSettings.AutoSyncBehavior.ONLY_WIFI)
        connect(main, NetworkCapabilities.TRANSPORT_CELLULAR)
        signInToDrive(main)
        waitForQuietDrive()

        val requests = drive.requestCount.get()
        val botany = EditorTestDocuments.docKey(EditorTestDocuments.importPdf(main, 2, name = "Botany"))
        waitForQuietDrive()
        assertEquals(requests, drive.requestCount.get())

        // Back on Wi-Fi, the next change syncs the library, the waiting document with it.
        connect(main, NetworkCapabilities.TRANSPORT_WIFI)
        EditorTestDocuments.importPdf(main, 1, name = "Zoology")
        waitUntil { onDrive(botany, "info") != null }
        assertTrue(onDrive(botany, "info") != null)
        waitForQuietDrive()
    }

    @Test
    fun pushMessageSyncsAndADocumentMadeOnAnotherDeviceIsDownloadedIntoTheLibrary() {
        val main = startMainScreen()
        // A document made on another device: its files, as that device sent them to Drive.
        val chemistryItem = EditorTestDocuments.importPdf(main, 3, name = "Chemistry")
        val chemistry = EditorTestDocuments.docKey(chemistryItem)
        val dir = File(StoragePaths.documentsPath, chemistry)
        val files = dir.walkTopDown().filter { it.isFile && !it.name.endsWith(".nosync") }
            .associate { it.relativeTo(dir).invariantSeparatorsPath to it.readBytes() }
        DocumentManager.removeFileItems(listOf(chemistryItem), true)
        dir.deleteRecursively()
        idle()
        assertTrue(DocumentManager.getDocumentList().none { it.name == "Chemistry" })
        val folder = drive.addFile(EMAIL, "Belvirix", "application/vnd.google-apps.folder",
            mapOf("Belvirix" to "MakeFromBelvirix", "SyncId" to "Belvirix"))
        for ((path, bytes) in files) {
            drive.addFile(EMAIL, "$chemistry/$path", "application/octet-stream",
                mapOf("Belvirix" to "MakeFromBelvirix", "docKey" to chemistry, "path" to path), listOf(folder), bytes)
        }

        signInToDrive(main)
        // The push service hands this device a token: it is registered for the Drive account.
        val service = Robolectric.buildService(FCMServiceCloudSync::class.java).create().get()
        service.onNewToken("device-token-1")
        waitUntil { pushTokens.tokens(FeatureFlags.getAccountHash()).isNotEmpty() }
        assertEquals(setOf("device-token-1"), pushTokens.tokens(FeatureFlags.getAccountHash()))

        // A push says the account's documents changed: the sync overlay shows while the sync runs.
        service.onMessageReceived(RemoteMessage(mapOf("NeedSync" to "all")))
        val overlay = main.findViewById<View>(R.id.id_sync_processing_progress)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(main.getString(R.string.cloudsync_processing_msg),
            overlay.findViewById<TextView>(R.id.id_progress_msg_textview).text.toString())
        waitUntil { DocumentManager.getDocumentList().any { it.name == "Chemistry" } && overlay.visibility == View.GONE }

        assertEquals(View.GONE, overlay.visibility)
        val item = DocumentManager.getDocumentList().single { it.name == "Chemistry" }
        assertEquals(chemistry, item.documentKey)
        // Every file came down through the download manager from the Drive address set.
        for ((path, bytes) in files) assertTrue(path, documentFile(chemistry, path).readBytes().contentEquals(bytes))
    }

    @Test
    fun pageChangedHereAndOnAnotherDeviceAsksWhichCopyWins() {
        val main = startMainScreen()
        signInToDrive(main)
        val botany = EditorTestDocuments.docKey(EditorTestDocuments.importPdf(main, 2, name = "Botany"))
        val page = documentFile(botany, "objects/page1.json").apply { parentFile!!.mkdirs() }
        page.writeText("first ink")
        waitForQuietDrive()
        MainActivity.startSync(main)
        waitUntil { onDrive(botany, "objects/page1.json") != null }
        waitForQuietDrive()

        // Both this device and another one changed the page since.
        drive.changeFile(onDrive(botany, "objects/page1.json")!!.id, "other device ink".toByteArray())
        page.writeText("this device ink")
        page.setLastModified(System.currentTimeMillis() + 10_000)
        MainActivity.startSync(main)
        waitUntil { main.findViewById<View>(R.id.id_conflict_highpriorty_serverdownload)?.isShown == true }
        // Each choice names what it does.
        assertEquals(listOf("Upload to the cloud", "Download from the cloud", "Merge"),
            listOf(R.id.id_conflict_highpriorty_localupload, R.id.id_conflict_highpriorty_serverdownload, R.id.id_conflict_merge)
                .map { (main.findViewById<android.view.ViewGroup>(it).getChildAt(0) as TextView).text.toString() })

        // The user keeps the copy on Drive.
        val lastSync = FeatureFlags.syncState.documentState(botany).syncedAt
        main.findViewById<View>(R.id.id_conflict_highpriorty_serverdownload).performClick()
        waitUntil { FeatureFlags.syncState.documentState(botany).syncedAt != lastSync }
        assertEquals("other device ink", page.readText())
        assertEquals("other device ink", String(onDrive(botany, "objects/page1.json")!!.content))
    }

    private companion object {
        const val EMAIL = "pupil@school.example"
    }
}
