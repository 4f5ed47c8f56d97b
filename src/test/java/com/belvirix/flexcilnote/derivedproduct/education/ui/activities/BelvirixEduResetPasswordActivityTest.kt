/*
 * Drives the reset-password activity end to end under Robolectric. It creates an account with an
 * old password, then launches the activity with that address in the "requestresetpw" extra and
 * waits until a reset code has been mailed. It types the code on the verify page and moves to the
 * new-password page. There it checks that a too-short password keeps the button disabled, then
 * submits a valid one. Finally it checks that the activity finishes, the success toast appears,
 * and the new password signs in.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.Consumer
import app.education2.EduTestAccounts
import com.belvirix.flexcilnote.BelvirixNoteApplication
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailVerifyLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduResetPasswordAdapter
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduResetPasswordLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduWizardPager
import com.belvirix.flexcilnote.edu.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Forgot password: the code is mailed, entered, and the new password is set. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class BelvirixEduResetPasswordActivityTest {
    /**
     * The same address is used for sign-up, for the intent extra, and as the key for finding
     * mailed codes.
     */
    private val email = "reset@school.example"

    /**
     * Runs the tasks queued on the main looper, so callbacks posted there by background work take
     * effect before the next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls done for at most about 10 seconds, idling and sleeping 20 ms between checks; a timeout
     * returns silently, so the caller's assertion reports the failure, and the last idle() runs
     * anything queued after the final check.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    /**
     * Gives null until a code for this address and purpose has been sent, which the wait after
     * launch relies on.
     */
    private fun mailedCode(purpose: String) = EduTestAccounts.mailedCode(email, purpose)

    /**
     * Depth-first search that tests each child before descending into it and returns the first
     * instance of type, or null if none is found; this finds a step's layout without knowing its
     * index in the pager.
     */
    private fun <T : View> pageOf(group: ViewGroup, type: Class<T>): T? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (type.isInstance(child)) return type.cast(child)
            if (child is ViewGroup) pageOf(child, type)?.let { return it }
        }
        return null
    }

    @Test
    fun mailedCodeAndNewPasswordResetTheAccountPassword() {
        // The account must already exist, with a different password, so that signing in later
        // proves the reset changed it.
        EduTestAccounts.signUp(RuntimeEnvironment.getApplication(), email, "OldPassw0rd!")

        val intent = Intent(RuntimeEnvironment.getApplication(), BelvirixEduResetPasswordActivity::class.java)
            .putExtra("requestresetpw", email)
        // setup() runs the activity through create, start and resume; the test triggers nothing
        // else, so the code request comes from the launch itself.
        val screen = Robolectric.buildActivity(BelvirixEduResetPasswordActivity::class.java, intent).setup().get()
        waitFor { mailedCode("password reset") != null }
        val code = mailedCode("password reset")!!
        val pager = screen.findViewById<BelvirixEduWizardPager>(R.id.id_sconn_resetpw_pager)!!
        assertEquals(BelvirixEduResetPasswordAdapter.PagerStep.VERIFY_EMAIL.value, pager.currentItem)

        // Back on the first step leaves the screen; it is not pressed here.
        val verify = pageOf(pager, BelvirixEduEmailVerifyLayout::class.java)!!
        verify.findViewById<EditText>(R.id.id_edit_verifycode)!!.setText(code)
        verify.findViewById<View>(R.id.id_next_btn)!!.performClick()
        // The code check answers off the main thread, so the page change is awaited rather than
        // asserted at once.
        waitFor { pager.currentItem == BelvirixEduResetPasswordAdapter.PagerStep.RESET_PASSWORD.value }
        assertEquals(BelvirixEduResetPasswordAdapter.PagerStep.RESET_PASSWORD.value, pager.currentItem)

        val reset = pageOf(pager, BelvirixEduResetPasswordLayout::class.java)!!
        val next = reset.findViewById<View>(R.id.id_next_btn)!!
        val input = reset.findViewById<EditText>(R.id.id_edit_password)!!
        // Five characters fail the password rule, which must keep next disabled before the valid
        // password is typed.
        input.setText("short")
        assertTrue(!next.isEnabled)
        input.setText("NewPassw0rd!")
        next.performClick()
        waitFor { screen.isFinishing }

        assertTrue(screen.isFinishing)
        assertEquals(screen.getString(R.string.setting_sconn_account_changepw_successed), ShadowToast.getTextOfLatestToast())
        var signedIn = false
        // The success consumer records isSignedIn, and the error consumer rethrows, so a rejected
        // password fails the test.
        Amplify.Auth.signIn(email, "NewPassw0rd!", Consumer { signedIn = it.isSignedIn }, Consumer { throw it })
        assertTrue(signedIn)
    }
}
