/*
 * Robolectric tests that start MainActivity with a signed-in account while two local servers,
 * whose base URLs go through system properties, answer the app's backend and licence calls. setUp
 * points EduClient at those servers and signs in before each test. tearDown closes the servers and
 * removes the properties. Each test acts on the activity and then idles the main looper before
 * asserting, because queued work only runs when the looper is idled. Where a result comes back
 * asynchronously, the test polls against a wall-clock deadline.
 */
package com.belvirix.flexcilnote

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.billing.BillingClientWrapper
import app.billing.BillingSetupListener
import app.control.TaskEvent
import app.education2.EduClient
import app.education2.EduTestAccounts
import app.mainui.BillingCheckAction
import app.mainui.CrashSessionResetHandler
import app.mainui.ErrorReportHandler
import com.belvirix.flexcilnote.derivedproduct.education.ui.activities.BelvirixEduWizardActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.CreateDocumentNotificationBar
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import example.edu.api.EduBackendStandIn
import example.vpp.api.LicenceServerStandIn
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
 * The main screen's start against the licence check: the licence server refuses every
 * school, so a signed-in account has no activation and is sent back to sign-in. The progress bar of
 * a document being created is driven through the app's event bus; the notification link
 * opens the new-note panel; the offline banner.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class MainActivityTest {
    /**
     * The servers start when the test instance is built. JUnit 4 makes a new instance for each
     * test method, so each test gets its own pair, and tearDown closes it.
     */
    private val backend = EduBackendStandIn().start()
    private val licence = LicenceServerStandIn().start()

    @Before
    fun setUp() {
        // This is set before sign-in and before any activity is built, so the client reads these
        // URLs from the start.
        System.setProperty(EduClient.EDU_API_URL_PROPERTY, backend.baseUrl)
        System.setProperty(EduClient.LICENCE_API_URL_PROPERTY, licence.baseUrl)
        EduTestAccounts.signIn(RuntimeEnvironment.getApplication(), "main@school.example")
    }

    @After
    fun tearDown() {
        backend.close()
        licence.close()
        // Clearing the properties stops the URLs from leaking into later test classes that run in
        // the same JVM.
        System.clearProperty(EduClient.EDU_API_URL_PROPERTY)
        System.clearProperty(EduClient.LICENCE_API_URL_PROPERTY)
    }

    /**
     * This runs every task queued on the paused main looper. Without it, posted event deliveries
     * and handler work would not yet have touched the views the assertions read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun accountWithoutSchoolLicenceIsSignedOutAndSentToTheWizardAndNotificationsAreAskedFor() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()

        // The main screen's set-up ran before it was left: crash counting, events, side menu.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashSessionResetHandler)
        assertTrue(EventBus.getDefault().isRegistered(main))
        assertNotNull(main.sideMenuLayout)

        assertNull(EduClient.getAuthToken(main))
        assertTrue(main.isFinishing)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // nextStartedActivity removes and returns the next recorded intent, or null when none are
        // left. The sequence therefore drains every start in order, and a second pass would find
        // nothing.
        val started = generateSequence { app.nextStartedActivity }.toList()
        assertTrue(started.any { it.component?.className == BelvirixEduWizardActivity::class.java.name })
        // The main screen asks for the notification permission on its start.
        assertTrue(started.any {
            // The permission request is recorded as a started intent with this action. The !!
            // fails the test if the intent carries no permission-name extra.
            it.action == "android.content.pm.action.REQUEST_PERMISSIONS" &&
                it.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.contains("android.permission.POST_NOTIFICATIONS")
        })
    }

    @Test
    fun documentCreationEventsDriveTheNotificationBar() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // The bar must be hidden before any task event is posted.
        val bar = main.findViewById<CreateDocumentNotificationBar>(R.id.id_notification_bar_create_document)!!
        assertEquals(View.GONE, bar.visibility)

        EventBus.getDefault().post(TaskEvent.OnStart("Lecture.pdf"))
        idle()
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals("Lecture.pdf", bar.findViewById<TextView>(R.id.create_document_notibar_title_text)!!.text.toString())

        // The 3 becomes the bar's progress and the 10 becomes its max.
        EventBus.getDefault().post(TaskEvent.OnProgress(3, 10))
        idle()
        assertEquals(10, bar.progressBar!!.max)
        assertEquals(3, bar.progressBar!!.progress)

        EventBus.getDefault().post(TaskEvent.OnEnded)
        idle()
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun notificationLinkOpensTheNewNotePanel() {
        // A push notification opens the main screen with this extra.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("openeditnote", true)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        val panel = main.slideUpContainer!!
        // The panel does not open immediately. The loop idles and sleeps in 20 ms steps until the
        // panel shows or 2 seconds pass, then asserts once, so a timeout shows up as a visibility
        // failure.
        val end = System.currentTimeMillis() + 2_000
        while (panel.visibility != View.VISIBLE && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        assertEquals(View.VISIBLE, panel.visibility)
        assertTrue(panel.contentContainer!!.getContentViewGroup()!!.get() is NoteEditLayout)
    }

    @Test
    fun paidContentStaysLockedWhileTheStoreReportsNoPurchase() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // These counters record which callback ran. One refusal and no opening is the expected
        // result.
        var opened = 0
        var refused = 0
        // As opening a document with a product's content key connects and checks.
        val billing = BillingClientWrapper(main)
        val check = BillingCheckAction(main, billing, "planner.belvirix.belvirix2023", { opened++ }, { refused++ })
        // Both the check's refusal callback and the error handler's callback increment refused.
        // The count of exactly 1 therefore means one of these paths ran, and ran only once.
        billing.billingClient.startConnection(BillingSetupListener(billing, check, ErrorReportHandler(billing, main) { refused++ }))

        // Store connection results come back asynchronously, so this loop polls for up to 10
        // seconds until either counter moves.
        val end = System.currentTimeMillis() + 10_000
        while (opened + refused == 0 && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        assertEquals(0, opened)
        assertEquals(1, refused)
        assertTrue(!billing.billingClient.isReady)
    }

    @Test
    fun bannerShowsWhileOfflineAndHidesOnceConnected() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val banner = main.findViewById<View>(R.id.id_network_disconnect_caustion)!!
        val connectivity = shadowOf(main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

        // After the default network is marked inactive, observeNetworkState is called directly so
        // the activity re-reads the state.
        connectivity.setDefaultNetworkActive(false)
        main.observeNetworkState()
        idle()
        assertEquals(View.VISIBLE, banner.visibility)

        // The banner's close button hides it while still offline.
        main.findViewById<View>(R.id.id_close_disconnect_caustion)!!.performClick()
        assertEquals(View.GONE, banner.visibility)

        connectivity.setDefaultNetworkActive(true)
        val manager = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Attaching Wi-Fi capabilities to the active network lets the next check see a connected
        // network, which should hide the banner.
        connectivity.setNetworkCapabilities(manager.activeNetwork, wifi)
        main.observeNetworkState()
        idle()
        assertEquals(View.GONE, banner.visibility)
    }
}
