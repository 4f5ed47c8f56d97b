package com.belvirix.flexcilnote.ui.slideup

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.education2.EduClient
import app.education2.EduTestAccounts
import com.belvirix.flexcilnote.BelvirixNoteApplication
import com.belvirix.flexcilnote.edu.R
import example.vpp.api.LicenceServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** My account (2.6): the panel learns the account level from the licence server, here refusing. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class SettingMyAccountLayoutTest {
    private val licence = LicenceServerStandIn().start()

    @After
    fun tearDown() {
        licence.close()
        System.clearProperty(EduClient.LICENCE_API_URL_PROPERTY)
    }

    @Test
    fun refusedAccountEndsWithoutRecursionAndKeepsPremiumViewsHidden() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        EduTestAccounts.signIn(activity, "reader@school.example")
        System.setProperty(EduClient.LICENCE_API_URL_PROPERTY, licence.baseUrl)

        val panel = SettingMyAccountLayout(activity, null)
        val premiumText = TextView(activity).apply { id = R.id.id_manager_account_text; visibility = View.GONE }
        val manageLicence = FrameLayout(activity).apply { id = R.id.id_manage_license; visibility = View.GONE }
        panel.addView(premiumText)
        panel.addView(manageLicence)
        panel.updateAccountView()

        // Time for the refused account requests to come back.
        val end = System.currentTimeMillis() + 1_500
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertNull(EduClient.loadAuthInfo(activity)!!.level)
        assertEquals(View.GONE, premiumText.visibility)
        assertEquals(View.GONE, manageLicence.visibility)
    }
}
