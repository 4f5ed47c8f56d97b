/*
 * Robolectric tests of the onboarding wizard activity, covering page navigation, email sign-in,
 * sign-up, Google sign-in and a stored session. Each test instance starts its own edu backend and
 * licence server. startWizard configures Amplify on the test application and publishes both server
 * URLs as system properties before building the activity. The tests then click through the pages
 * or set the pager's page directly. Because server and sign-in answers arrive off the main thread,
 * waitFor keeps the main looper running until the expected page or toast shows up. Results are
 * read from the current page, the latest toast, and EduClient.getAuthToken, which stays null
 * whenever no account is kept on the device. tearDown closes both servers and clears the
 * properties.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.education2.EduClient
import app.education2.EduTestAccounts
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.Consumer
import com.belvirix.flexcilnote.BelvirixNoteApplication
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailInputLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailLoginPagerAdapter
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailLoginRegisterLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailVerifyLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduLoginChooserLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputPageLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduWelcomeLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduWizardPager
import com.belvirix.flexcilnote.derivedproduct.education.ui.EduPage
import com.belvirix.flexcilnote.derivedproduct.education.ui.PasswordStepBoolCallback
import com.belvirix.flexcilnote.edu.R
import example.edu.api.EduBackendStandIn
import example.vpp.api.LicenceServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * A stored session skipping sign-in, the onboarding wizard, email sign-in against the
 * licence check, sign-up with the mailed code, Google sign-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class BelvirixEduWizardActivityTest {
    /**
     * JUnit creates a new instance for each test, so these initializers give every test fresh,
     * already started servers, which tearDown closes.
     */
    private val backend = EduBackendStandIn().start()
    private val licence = LicenceServerStandIn().start()

    @After
    fun tearDown() {
        backend.close()
        licence.close()
        // Clearing both properties keeps a later test from picking up the URLs of servers that are
        // already closed.
        System.clearProperty(EduClient.EDU_API_URL_PROPERTY)
        System.clearProperty(EduClient.LICENCE_API_URL_PROPERTY)
    }

    /**
     * Order matters: Amplify and both URLs must be set before buildActivity, so the activity's
     * first calls reach these servers; the trailing idle lets work posted during setup run.
     */
    private fun startWizard(): BelvirixEduWizardActivity {
        val app = RuntimeEnvironment.getApplication()
        // The sign-in service's accounts live in this test's application.
        Amplify.configure(app)
        System.setProperty(EduClient.EDU_API_URL_PROPERTY, backend.baseUrl)
        System.setProperty(EduClient.LICENCE_API_URL_PROPERTY, licence.baseUrl)
        val wizard = Robolectric.buildActivity(BelvirixEduWizardActivity::class.java).setup().get()
        idle()
        return wizard
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The !! makes a missing pager fail the test at once instead of later with a null error.
     */
    private fun pager(wizard: BelvirixEduWizardActivity) =
        wizard.findViewById<BelvirixEduWizardPager>(R.id.id_sconnlogin_pager)!!

    /**
     * Same depth-first search as in the reset-password test: a child is tested before its
     * descendants, and the result is null when no match exists.
     */
    private fun <T : View> pageOf(group: ViewGroup, type: Class<T>): T? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (type.isInstance(child)) return type.cast(child)
            if (child is ViewGroup) pageOf(child, type)?.let { return it }
        }
        return null
    }

    /** Runs the main looper until [done] holds; the sign-in calls answer on IO threads. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    @Test
    fun welcomeLeadsToTheLoginChooserAndBackStepsReturn() {
        val wizard = startWizard()
        val pager = pager(wizard)
        // On a normal start the first wizard step is shown, unlike with a stored session, where it
        // stays invisible.
        assertEquals(View.VISIBLE, wizard.findViewById<View>(R.id.id_wizard_step1)!!.visibility)
        assertEquals(EduPage.WELCOME.value, pager.currentItem)

        pageOf(pager, BelvirixEduWelcomeLayout::class.java)!!.findViewById<View>(R.id.id_next_btn)!!.performClick()
        idle()
        assertEquals(EduPage.LOGINCHOOSER.value, pager.currentItem)

        // The email option is folded away until its row is opened.
        val chooser = pageOf(pager, BelvirixEduLoginChooserLayout::class.java)!!
        val emailLogin = chooser.findViewById<View>(R.id.id_login_email)!!
        assertEquals(View.INVISIBLE, emailLogin.visibility)
        chooser.findViewById<View>(R.id.id_login_email_opt)!!.performClick()
        assertEquals(View.VISIBLE, emailLogin.visibility)
        // Only after the row is opened is the email button visible and clickable, so this click is
        // what moves the pager on.
        emailLogin.performClick()
        idle()
        assertEquals(EduPage.EMAILLOGIN.value, pager.currentItem)

        // The free-licence link opens the licence page in a browser.
        chooser.findViewById<View>(R.id.id_subtitle_getfree_textview)!!.performClick()
        // nextStartedActivity takes the earliest intent the activity started that has not yet been
        // read, here the browser intent from the link click.
        val browser = shadowOf(wizard).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(wizard.getString(R.string.edu_try_getfreelicense_url), browser.dataString)

        // Each back press steps the pager back one page, and at the welcome page the activity
        // still does not finish.
        wizard.onBackPressed()
        assertEquals(EduPage.LOGINCHOOSER.value, pager.currentItem)
        wizard.onBackPressed()
        assertEquals(EduPage.WELCOME.value, pager.currentItem)
        assertTrue(!wizard.isFinishing)
    }

    @Test
    fun emailOfADomainWithoutSchoolLicenceIsNotLetIn() {
        // The address exists on the edu backend, so the stop at the email step is down to the
        // domain check rather than an unknown account.
        backend.addAccount("pupil@school.example")
        val wizard = startWizard()
        val pager = pager(wizard)
        // Setting currentItem jumps straight to the email step, skipping the welcome and chooser
        // clicks.
        pager.currentItem = EduPage.EMAILLOGIN.value
        idle()

        val emailPage = pageOf(pager, BelvirixEduEmailInputLayout::class.java)!!
        val next = emailPage.findViewById<View>(R.id.id_next_btn)!!
        val input = emailPage.findViewById<EditText>(R.id.id_edit_email)!!
        // A malformed address keeps next disabled, while a well-formed one enables it.
        input.setText("not an email")
        assertTrue(!next.isEnabled)
        input.setText("pupil@school.example")
        assertTrue(next.isEnabled)
        next.performClick()

        // The licence server refuses the school's domain, so the wizard stays on the email step.
        val refused = wizard.getString(R.string.edu_err_unsupported_email_domain)
        waitFor { ShadowToast.getTextOfLatestToast() == refused }
        assertEquals(refused, ShadowToast.getTextOfLatestToast())
        assertEquals(EduPage.EMAILLOGIN.value, pager.currentItem)
        // No auth token is stored when the licence check refuses.
        assertEquals(null, EduClient.getAuthToken(wizard))
    }

    @Test
    fun signUpGoesFromThePasswordToTheMailedCodeAndConfirmsTheAccount() {
        // This address is not added to the backend, so it goes down the new-account path.
        val email = "newpupil@school.example"
        val wizard = startWizard()
        val pager = pager(wizard)
        pager.currentItem = EduPage.EMAILLOGIN.value
        idle()
        val register = pageOf(pager, BelvirixEduEmailLoginRegisterLayout::class.java)!!
        val steps = register.viewPager!!
        // The licence server refuses every school here, so the email step stops (see the test
        // above). Behind it: the typed address as the email step keeps it, and the email check's
        // answer for a new address of a licensed school.
        val adapter = steps.adapter as BelvirixEduEmailLoginPagerAdapter
        adapter.email = email
        PasswordStepBoolCallback(adapter).invoke(false, false)
        idle()
        // The callback moves the inner pager, not the wizard pager, to the password step.
        assertEquals(BelvirixEduEmailLoginPagerAdapter.PageType.INPUT_PASSWORD.value, steps.currentItem)

        val passwordPage = pageOf(register, BelvirixEduPasswordInputPageLayout::class.java)!!
        // The !! calls make a missing layout or field fail the test at once.
        val password = passwordPage.uiLayout!!.passwordEdit!!
        val next = passwordPage.findViewById<View>(R.id.id_next_btn)!!
        password.setText("short")
        assertTrue(!next.isEnabled)
        password.setText("Passw0rd!")
        next.performClick()
        // Sign-up answers off the main thread, so the move to the code step is awaited.
        waitFor { steps.currentItem == BelvirixEduEmailLoginPagerAdapter.PageType.VERIFY_EMAIL.value }
        assertEquals(BelvirixEduEmailLoginPagerAdapter.PageType.VERIFY_EMAIL.value, steps.currentItem)

        // A wrong code is refused and the code step stays.
        val verify = pageOf(register, BelvirixEduEmailVerifyLayout::class.java)!!
        val code = verify.findViewById<EditText>(R.id.id_edit_verifycode)!!
        // Clearing the toast history makes waitFor wait for this attempt's toast rather than one
        // shown earlier.
        ShadowToast.reset()
        code.setText("000000")
        verify.findViewById<View>(R.id.id_next_btn)!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(BelvirixEduEmailLoginPagerAdapter.PageType.VERIFY_EMAIL.value, steps.currentItem)

        // The mailed code confirms the account, which then signs in with the password typed before.
        ShadowToast.reset()
        code.setText(EduTestAccounts.mailedCode(email, "sign-up"))
        verify.findViewById<View>(R.id.id_next_btn)!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // Signing out first means the sign-in below must succeed on the email and password alone,
        // proving the account was confirmed.
        Amplify.Auth.signOut(Consumer {})
        var signedIn = false
        Amplify.Auth.signIn(email, "Passw0rd!", Consumer { signedIn = it.isSignedIn }, Consumer { throw it })
        assertTrue(signedIn)
        // The licence check that follows refuses the school, so no account is kept on the device.
        assertEquals(null, EduClient.getAuthToken(wizard))
    }

    @Test
    fun googleSignInThatTheServiceRefusesShowsAMessageAndStaysOnTheChooser() {
        val wizard = startWizard()
        val pager = pager(wizard)
        pager.currentItem = EduPage.LOGINCHOOSER.value
        idle()

        pageOf(pager, BelvirixEduLoginChooserLayout::class.java)!!.findViewById<View>(R.id.id_login_google)!!.performClick()
        // The sign-in service refuses Google sign-in here, so a toast is awaited instead of a page
        // change.
        waitFor { ShadowToast.getTextOfLatestToast() != null }

        assertNotNull(ShadowToast.getTextOfLatestToast())
        assertEquals(EduPage.LOGINCHOOSER.value, pager.currentItem)
        assertEquals(null, EduClient.getAuthToken(wizard))
    }

    @Test
    fun storedSessionSkipsTheWizardAndOpensTheMainScreen() {
        // The session is stored in the application before the wizard is built, so it is already
        // there when the activity is created.
        EduTestAccounts.signIn(RuntimeEnvironment.getApplication(), "back@school.example")
        val wizard = startWizard()

        // MainActivity is opened directly and the first wizard step stays invisible, showing the
        // wizard never appeared.
        assertEquals(MainActivity::class.java.name, shadowOf(wizard).nextStartedActivity.component!!.className)
        assertTrue(wizard.isFinishing)
        assertEquals(View.INVISIBLE, wizard.findViewById<View>(R.id.id_wizard_step1)!!.visibility)
    }
}
