/*
 * Runs the store and purchase flow under Robolectric. Each test opens the main activity and goes
 * from the side menu into the settings panel, then into the store screen or a premium purchase.
 * HTTP servers that the test starts answer the app's education backend, licence, gateway and brand
 * key requests, and their URLs reach the app through system properties. Purchases come only from
 * BillingClient.setTestPurchases. State that outlives a test is reset in setUp, tearDown or a
 * finally block: test purchases, ProductStore.products, the system properties and the listener
 * registry. Background work is awaited with waitFor, which moves the main looper forward and also
 * gives other threads real time.
 */
package com.belvirix.flexcilnote.store

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.billing.BillingClientWrapper
import app.billing.BillingSetupListener
import app.drawing.model.DocumentRegistry
import app.education2.EduClient
import app.education2.EduTestAccounts
import app.mainui.BillingCheckAction
import app.mainui.ErrorReportHandler
import app.purchase.store.StoreLauncher
import billing.ProductStore
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.belvirix.flexcilnote.BelvirixNoteApplication
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.SettingLayout
import example.edu.api.EduBackendStandIn
import example.notestore.api.BrandKeyServerStandIn
import example.premium.api.PremiumGatewayStandIn
import example.vpp.api.LicenceServerStandIn
import garrivo.GarriVoBrandKeys
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import store.StoreListenerRegistry
import java.time.Duration

/**
 * The store as the main screen opens it, behind the licence check: the settings' store
 * and premium buttons, the restore list, and the purchase check of paid content against the
 * premium gateway and partner store stand-ins. The billing stand-in answers unpaid unless a test
 * sets a purchase.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class BelvirixStoreActivityTest {
    /**
     * These are instance fields, and JUnit creates a new instance for each test, so every test
     * gets freshly started backend and licence servers, which tearDown closes.
     */
    private val backend = EduBackendStandIn().start()
    private val licence = LicenceServerStandIn().start()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The properties have to be set before any activity is built, because they are what point
        // the app's clients at the local servers rather than real ones.
        System.setProperty(EduClient.EDU_API_URL_PROPERTY, backend.baseUrl)
        System.setProperty(EduClient.LICENCE_API_URL_PROPERTY, licence.baseUrl)
        System.setProperty("notes.gateway.url", gateway.baseUrl)
        System.setProperty("notestore.api.url", brandKeys.baseUrl)
        // The main screen sits behind the licence check, so a signed-in test account is needed
        // before MainActivity opens.
        EduTestAccounts.signIn(app, "store@school.example")
        // Test purchases and ProductStore.products are static and shared across tests. Clearing
        // them makes the billing answer unpaid and leaves no product owned.
        BillingClient.setTestPurchases(emptyList())
        ProductStore.products.clear()
    }

    @After
    fun tearDown() {
        // Closing the per-test servers and clearing the same shared state keeps later tests in
        // this class and other classes from seeing this test's purchases or URLs.
        backend.close()
        licence.close()
        BillingClient.setTestPurchases(emptyList())
        ProductStore.products.clear()
        for (property in listOf(EduClient.EDU_API_URL_PROPERTY, EduClient.LICENCE_API_URL_PROPERTY, "notes.gateway.url", "notestore.api.url")) {
            System.clearProperty(property)
        }
    }

    /**
     * Polls for up to 10 seconds of wall time. Each round runs 50 ms of main-looper tasks and
     * sleeps 20 ms so that server and billing threads can progress. The final assertTrue re-checks
     * the condition, so a timeout fails the test instead of returning quietly.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // Purchases are applied 200 ms after the store reports them (BillingClientWrapper).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /**
     * Searches depth-first and returns the first view of the type, including the root itself. It
     * returns null when none is found.
     */
    private fun <T : View> find(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type)?.let { return it }
        return null
    }

    /** The main screen behind the licence check, its settings panel opened from the side menu. */
    private fun openSettings(): Pair<MainActivity, SettingLayout> {
        // setup() takes the activity through create, start and resume. The idle that follows runs
        // whatever those steps posted before the side menu is clicked.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.id_sidemenu_setting_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The !! fails the test here if clicking the settings button did not add a SettingLayout
        // to the window.
        return main to find(main.window.decorView, SettingLayout::class.java)!!
    }

    /** The settings' store button, and the store it asks for, started as Android would. */
    private fun openStore(): Pair<MainActivity, BelvirixStoreActivity> {
        val (main, settings) = openSettings()
        // Clears the queue of started activities so that the next one read is the store launched
        // by this click, not something queued while the main screen opened.
        shadowOf(main).clearNextStartedActivities()
        settings.findViewById<View>(R.id.id_store_btn).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        // Checks that the settings asked for the store with the request code the main screen
        // expects for its result; the receiveResult call in the first test depends on this.
        assertEquals(4512, started.requestCode)
        // The store is built from the very intent the settings sent, so its extras, such as the
        // start category, come from the settings button.
        val store = Robolectric.buildActivity(BelvirixStoreActivity::class.java, started.intent).setup().get()
        return main to store
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children, not every adapter item. Rows
     * without a view of that id are skipped.
     */
    private fun rowTexts(list: RecyclerView, id: Int): List<String> =
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    @Test
    fun storeButtonShowsTheBillingProductsAndEmptyRestoreListAndReturnsToTheLibrary() {
        val (main, store) = openStore()
        assertEquals("Premium", store.intent.getStringExtra("Start Category"))

        // The Premium start category lists what the billing store sells, by title.
        val premium = store.findViewById<RecyclerView>(R.id.rv_premium_product_details)
        // Both counts are needed: the adapter fills after the billing answer, and the rows appear
        // only after a layout pass.
        waitFor { (premium.adapter?.itemCount ?: 0) > 0 && premium.childCount > 0 }
        assertEquals(14, premium.adapter!!.itemCount)
        assertEquals(StoreLauncher.getProductTitle(store, "com.belvirix.flexcilnote.standard"), rowTexts(premium, R.id.tv_prod_title).first())
        // Unpaid, the restore list holds only the empty row and the restore buttons.
        val restore = store.findViewById<RecyclerView>(R.id.rv_purchase_restore)
        assertEquals(View.VISIBLE, store.findViewById<View>(R.id.id_store_purchase_restore).visibility)
        assertEquals(2, restore.adapter!!.itemCount)
        // The two view types are the empty row (1) and the row holding the restore buttons (2).
        assertEquals(listOf(1, 2), (0..1).map { restore.adapter!!.getItemViewType(it) })

        // Closing the store hands the result back; the library refreshes its locks (none in this edition).
        shadowOf(main).receiveResult(store.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, main.findViewById<View>(R.id.id_doc_merge_lock).visibility)
    }

    @Test
    fun premiumButtonsBuyAttemptEndsUnpaidWithThePaymentError() {
        val (main, settings) = openSettings()
        settings.findViewById<View>(R.id.id_setting_goto_premium_btn).performClick()

        // The expected toast is the payment error string followed by the code the billing
        // reported.
        val message = main.getString(R.string.error_msg_during_payment) + " [code:3]"
        waitFor { ShadowToast.getTextOfLatestToast() == message }
        assertFalse(ProductStore.products.contains("flexcilnote.premium"))
    }

    @Test
    fun aPurchaseTheStoreReportsIsOwnedAcknowledgedAndKept() {
        // The listener counts how often the store registry tells its listeners about a purchase.
        // It is removed in finally because the registry is global and would outlive this test.
        val purchase = Purchase(listOf("flexcilnote.premium"), "token-premium")
        BillingClient.setTestPurchases(listOf(purchase))
        var told = 0
        val listener = StoreListenerRegistry.Listener { told++ }
        StoreListenerRegistry.listeners.add(listener)
        try {
            val (_, settings) = openSettings()
            settings.findViewById<View>(R.id.id_setting_goto_premium_btn).performClick()

            // Waits for both the acknowledgement of the purchase and at least one listener call,
            // since the purchase is applied on a delay after the store reports it.
            waitFor { purchase.isAcknowledged && told > 0 }
            assertTrue(ProductStore.products.contains("flexcilnote.premium"))
            // Mode 0 is MODE_PRIVATE. The owned products are also kept in the app's settings file,
            // so they survive a restart.
            val kept = app.getSharedPreferences("flexcilsettings", 0).getStringSet("products", null)
            assertTrue(kept!!.contains("flexcilnote.premium"))
        } finally {
            StoreListenerRegistry.listeners.remove(listener)
        }
    }

    @Test
    fun restoreButtonListsThePurchaseTheStoreHoldsForDownload() {
        val (_, store) = openStore()
        // The purchase is set only after the store has opened. The store's first load therefore
        // sees nothing, and only the restore action finds it.
        BillingClient.setTestPurchases(listOf(Purchase(listOf("planner.sanrio.hellokitty2022"), "token-kitty")))
        val restore = store.findViewById<RecyclerView>(R.id.rv_purchase_restore)
        // Before the restore there are two rows: the empty row and the row of restore buttons.
        waitFor { restore.childCount == 2 }

        // Row 1 is the buttons row. Pressing restore asks the billing for the held purchases.
        restore.getChildAt(1).findViewById<View>(R.id.btn_purchase_restore).performClick()

        val title = StoreLauncher.getProductTitle(store, "planner.sanrio.hellokitty2022")
        // After the restore, the list's item rows hold just the purchased product's title, and the
        // empty row is gone.
        waitFor { rowTexts(restore, R.id.tv_purchased_item) == listOf(title) }
        assertTrue(ProductStore.products.contains("planner.sanrio.hellokitty2022"))

        // Its download first asks for the storage (media) permissions; the help button opens the help page.
        restore.getChildAt(0).findViewById<View>(R.id.btn_purchase_item_download).performClick()
        assertEquals(2000, shadowOf(store).lastRequestedPermission.requestCode)
        restore.getChildAt(1).findViewById<View>(R.id.btn_help_purhcase_restore).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(store).nextStartedActivity.action)
    }

    @Test
    fun purchasedPartnerPlannerIsUnlockedWithItsBrandKey() {
        brandKeys.addBrand("sanrio", "Sanrio Copyright")
        BillingClient.setTestPurchases(listOf(Purchase(listOf("planner.sanrio.hellokitty2022"), "token-kitty")))
        val (main, _) = openSettings()
        var opened = 0
        var refused = 0
        // As opening a document of the product's content connects and checks.
        val billing = BillingClientWrapper(main)
        val check = BillingCheckAction(main, billing, "planner.sanrio.hellokitty2022", { opened++ }, { refused++ })
        billing.billingClient.startConnection(BillingSetupListener(billing, check, ErrorReportHandler(billing, main) { refused++ }))

        // The gateway's token fetched the brand's copyright key, which now unlocks its content.
        waitFor { opened + refused > 0 }
        assertEquals(1, opened)
        assertTrue(DocumentRegistry.isUnlocked("Sanrio Copyright"))
        assertTrue(GarriVoBrandKeys.getPurchasedItems().any { it.productId == "planner.sanrio.hellokitty2022" })
    }

    companion object {
        // One pair per run: the app builds its gateway client once per process (ApiServices.authApi).
        val gateway = PremiumGatewayStandIn().start()
        val brandKeys = BrandKeyServerStandIn(gateway).start()
    }
}
