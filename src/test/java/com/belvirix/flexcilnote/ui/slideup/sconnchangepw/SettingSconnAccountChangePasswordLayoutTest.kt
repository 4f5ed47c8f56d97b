package com.belvirix.flexcilnote.ui.slideup.sconnchangepw

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.education2.EduTestAccounts
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.Consumer
import com.belvirix.flexcilnote.BelvirixNoteApplication
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduWizardPager
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.SettingSconnAccountDetailLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** Change password (2.7) from the account detail panel, at the sign-in stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class SettingSconnAccountChangePasswordLayoutTest {
    private val email = "newpw@school.example"

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T : View> pageOf(group: ViewGroup, type: Class<T>): T? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (type.isInstance(child)) return type.cast(child)
            if (child is ViewGroup) pageOf(child, type)?.let { return it }
        }
        return null
    }

    private fun submit(page: View, password: String) {
        page.findViewById<EditText>(R.id.id_edit_password)!!.setText(password)
        page.findViewById<View>(R.id.id_next_btn)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun wrongCurrentPasswordIsRefusedAndTheRightOneChangesIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        EduTestAccounts.signIn(activity, email, "OldPassw0rd!")
        // Online through Wi-Fi: the panel checks the connection before asking the service.
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)

        val layout = LayoutInflater.from(activity).inflate(R.layout.filem_setting_sconnaccount_change_password_layout, null)
            as SettingSconnAccountChangePasswordLayout
        layout.setActionListener(SettingSconnAccountDetailLayout.ChangePasswordListener(SettingSconnAccountDetailLayout(activity, null)))
        activity.setContentView(layout)
        shadowOf(Looper.getMainLooper()).idle()
        val pager = layout.findViewById<BelvirixEduWizardPager>(R.id.id_sconn_changepw_pager)!!

        submit(pageOf(pager, SconnChangePasswordCurrentPWPageLayout::class.java)!!, "WrongPassw0rd!")
        assertEquals(SconnChangePasswordPagerAdapter.PasswordStep.INPUT_NEW_PW.value, pager.currentItem)
        submit(pageOf(pager, SconnChangePasswordNewPWPageLayout::class.java)!!, "NewPassw0rd!")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast() != null)

        pager.currentItem = SconnChangePasswordPagerAdapter.PasswordStep.INPUT_CURRENT_PW.value
        shadowOf(Looper.getMainLooper()).idle()
        submit(pageOf(pager, SconnChangePasswordCurrentPWPageLayout::class.java)!!, "OldPassw0rd!")
        submit(pageOf(pager, SconnChangePasswordNewPWPageLayout::class.java)!!, "NewPassw0rd!")

        // The change runs on an IO thread and ends without a message; the sign-in service is asked after it.
        val settled = System.currentTimeMillis() + 1500
        waitFor { System.currentTimeMillis() > settled }
        Amplify.Auth.signOut(Consumer {})
        var signedInWithNew = false
        Amplify.Auth.signIn(email, "NewPassw0rd!", Consumer { signedInWithNew = it.isSignedIn }, Consumer {})
        assertTrue(signedInWithNew)
    }
}
