/*
 * Drives the settings panel's My account view under Robolectric, with the class's tablet-sized
 * screen unless a test overrides it. Each test starts the main activity through
 * SettingsTestScreen, signs the test account in, and opens either the settings panel or, on phone
 * qualifiers, the compact detail page. Both openers return the activity and the account layout as
 * a pair, so changesThePassword and deletesAfterTheCaution run the same checks on either layout.
 * Replies from background threads are awaited with waitFor, which keeps pumping the main looper,
 * while purely local UI steps only need idle.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.education2.EduClient
import app.education2.EduTestAccounts
import app.network.AccountNameResolver
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.Consumer
import com.belvirix.flexcilnote.BelvirixNoteApplication
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduWizardPager
import com.belvirix.flexcilnote.derivedproduct.education.ui.activities.BelvirixEduWizardActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.modalpopup.EditAccountNameLayout
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout
import com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen.Companion.idle
import com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen.Companion.isShown
import com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen.Companion.shownView
import com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen.Companion.startedActivities
import com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen.Companion.viewOf
import com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen.Companion.waitFor
import com.belvirix.flexcilnote.ui.slideup.sconnchangepw.SconnChangePasswordCurrentPWPageLayout
import com.belvirix.flexcilnote.ui.slideup.sconnchangepw.SconnChangePasswordNewPWPageLayout
import com.belvirix.flexcilnote.ui.slideup.sconnchangepw.SconnChangePasswordPagerAdapter
import com.belvirix.flexcilnote.ui.slideup.sconnchangepw.SettingSconnAccountChangePasswordLayout
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * My account from the main screen's settings panel: view and rename the account, change the
 * password, log out, delete the account. The main screen signs the stored account
 * out (its school has no licence here), so each test signs the account in again before opening the
 * panel.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class, qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
class SettingMyAccountLayoutTest {
    /**
     * A new screen is built for every test instance; its constructor starts both servers and sets
     * their URL system properties, which must happen before startMain so MainActivity talks to
     * them.
     */
    private val screen = SettingsTestScreen()
    /**
     * The name shown at first is the part before the at sign, so the first test expects "reader".
     */
    private val email = "reader@school.example"

    /**
     * Closing stops both servers and clears the URL properties, so the next test's screen sets its
     * own.
     */
    @After
    fun tearDown() = screen.close()

    /**
     * The order matters: the main screen signs any stored account out while it starts, so sign-in
     * must come after startMain and before the panel opens.
     */
    private fun openAccount(): Pair<MainActivity, SettingMyAccountLayout> {
        val main = screen.startMain()
        EduTestAccounts.signIn(main, email, "OldPassw0rd!")
        val settings = screen.openSettings(main)
        // The returned list is dropped; the call only drains the intents started so far, so that
        // later checks see only intents started by the actions under test.
        startedActivities(main)
        // With the tablet qualifiers the account layout sits inside the settings panel itself, so
        // it is looked up there.
        return main to settings.findViewById(R.id.id_setting_myaccount)
    }

    /** On a phone the settings list opens My account on its own page (the compact detail container). */
    private fun openAccountOnPhone(): Pair<MainActivity, SettingMyAccountLayout> {
        val main = screen.startMain()
        EduTestAccounts.signIn(main, email, "OldPassw0rd!")
        // On phone qualifiers the My account row opens a separate page instead of an inline
        // detail.
        screen.openSettings(main).findViewById<View>(R.id.id_my_account).performClick()
        idle()
        startedActivities(main)
        // The first visible SettingCompactContainer under the decor view is the opened page; the
        // !! fails the test if none is shown.
        val page = shownView(main.window.decorView, SettingCompactContainer::class.java)!!
        return main to page.findViewById<SettingMyAccountLayout>(R.id.id_setting_myaccount).also { assertTrue(isShown(it)) }
    }

    /**
     * Returns true unless a callback sets the flag first, so it only reflects the session if
     * Amplify calls back before fetchAuthSession returns; an error counts as signed out.
     */
    private fun isSignedIn(): Boolean {
        var signedIn = true
        Amplify.Auth.fetchAuthSession(Consumer { signedIn = it.isSignedIn }, Consumer { signedIn = false })
        return signedIn
    }

    /**
     * Passes when some started intent names the wizard activity, and the stored auth token and the
     * Amplify session are both gone.
     */
    private fun assertSignedOutToTheWizard(main: MainActivity) {
        val started = ArrayList<Intent>()
        val wizard = BelvirixEduWizardActivity::class.java.name
        // Each startedActivities call consumes the intents it returns, so they are collected
        // across polls; without the accumulation an intent seen in one poll would be lost by the
        // next.
        waitFor { started += startedActivities(main); started.any { it.component?.className == wizard } }
        assertTrue(started.any { it.component?.className == wizard })
        assertNull(EduClient.getAuthToken(main))
        assertFalse(isSignedIn())
    }

    @Test
    fun accountIsShownAndRenamedWhileLicenceViewsStayHidden() {
        val (main, account) = openAccount()
        val name = account.findViewById<TextView>(R.id.id_account_name)
        // The account row shows the full email address.
        assertEquals(email, account.findViewById<TextView>(R.id.id_sconn_account).text.toString())
        assertEquals("reader", name.text.toString())

        // Opens the rename popup, types a name, presses the given button and idles so the popup's
        // result reaches the row.
        fun editName(typed: String, button: Int) {
            account.findViewById<View>(R.id.id_edit_account_name).performClick()
            val edit = shownView(main.window.decorView, EditAccountNameLayout::class.java)!!
            edit.findViewById<EditText>(R.id.id_account_name_edit).setText(typed)
            edit.findViewById<View>(button).performClick()
            idle()
        }
        // Cancel must leave both the shown name and the stored name unchanged.
        editName("Mina", R.id.id_cancel)
        assertEquals("reader", name.text.toString())
        editName("Mina", R.id.id_confirm)
        assertEquals("Mina", name.text.toString())
        // Reading the name back through AccountNameResolver shows that the rename was saved, not
        // just displayed.
        assertEquals("Mina", AccountNameResolver.getAccountName(main))

        // The licence server refuses the account, so its level stays unknown and neither the
        // premium text nor licence management shows.
        waitFor(1_500) { false }
        // The wait above never succeeds, so it pumps the looper for the whole 1.5 seconds, which
        // gives the licence reply time to arrive before the level is read.
        assertNull(EduClient.loadAuthInfo(main)!!.level)
        assertEquals(View.GONE, account.findViewById<View>(R.id.id_manager_account_text).visibility)
        assertEquals(View.GONE, account.findViewById<View>(R.id.id_manage_license).visibility)
    }

    @Test
    fun wrongCurrentPasswordIsRefusedAndTheRightOneChangesIt() = changesThePassword(openAccount())

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun onAPhoneTheAccountPageChangesThePassword() = changesThePassword(openAccountOnPhone())

    /** The change is reported once, when the sign-in with the new password has finished. */
    @Test
    fun aChangedPasswordIsReportedOnce() {
        val (main, _) = openAccount()
        var reported = 0
        // Calls the client directly with the old and new passwords and counts only the success
        // callback; the error callback is ignored.
        EduClient.verifyCurrentEmail(main, "OldPassw0rd!", "NewPassw0rd!", { reported++ }) { _, _ -> }
        idle()
        assertEquals(1, reported)
    }

    private fun changesThePassword(opened: Pair<MainActivity, SettingMyAccountLayout>) {
        val (main, account) = opened
        val changed = main.getString(R.string.setting_sconn_account_changepw_successed)
        // Clears toasts from earlier steps so showedToast and the latest-toast text reflect only
        // this flow.
        ShadowToast.reset()
        // Opens the change-password sheet, enters the current password, moves to the new-password
        // page, checks that a short entry keeps Next disabled, then submits the new one and
        // returns the sheet.
        fun changePassword(current: String, new: String): SettingSconnAccountChangePasswordLayout {
            account.findViewById<View>(R.id.id_change_password).performClick()
            idle()
            // Checking before each attempt proves that the success toast appears only after the
            // correct password.
            assertFalse(ShadowToast.showedToast(changed))
            val sheet = shownView(main.window.decorView, SettingSconnAccountChangePasswordLayout::class.java)!!
            val pager = sheet.findViewById<BelvirixEduWizardPager>(R.id.id_sconn_changepw_pager)
            val currentPage = viewOf(pager, SconnChangePasswordCurrentPWPageLayout::class.java)!!
            currentPage.findViewById<EditText>(R.id.id_edit_password).setText(current)
            currentPage.findViewById<View>(R.id.id_next_btn).performClick()
            idle()
            // The pager reaches the new-password step even for a wrong current password, so the
            // current password is only checked after the final Next.
            assertEquals(SconnChangePasswordPagerAdapter.PasswordStep.INPUT_NEW_PW.value, pager.currentItem)
            val newPage = viewOf(pager, SconnChangePasswordNewPWPageLayout::class.java)!!
            val next = newPage.findViewById<View>(R.id.id_next_btn)
            // "short" has five characters, which is not enough to enable Next.
            newPage.findViewById<EditText>(R.id.id_edit_password).setText("short")
            assertFalse(next.isEnabled)
            newPage.findViewById<EditText>(R.id.id_edit_password).setText(new)
            next.performClick()
            return sheet
        }

        // The wrong password is refused with the sign-in service's error text as a toast, and the
        // sheet stays open.
        val refused = changePassword("WrongPassw0rd!", "NewPassw0rd!")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Incorrect username or password.", ShadowToast.getTextOfLatestToast())
        assertTrue(isShown(refused))

        val sheet = changePassword("OldPassw0rd!", "NewPassw0rd!")
        // Success is both the toast and the sheet closing, so the wait runs until both hold.
        waitFor { ShadowToast.showedToast(changed) && !isShown(sheet) }
        assertTrue(ShadowToast.showedToast(changed))
        assertFalse(isShown(sheet))
        // Signing out and back in with the new password proves the change happened at the auth
        // service; as in isSignedIn, the flag is only set if the callback runs before signIn
        // returns.
        Amplify.Auth.signOut(Consumer {})
        var signedInWithNew = false
        Amplify.Auth.signIn(email, "NewPassw0rd!", Consumer { signedInWithNew = it.isSignedIn }, Consumer {})
        assertTrue(signedInWithNew)
    }

    @Test
    fun logoutAsksFirstAndThenSignsOutToTheWizard() {
        val (main, account) = openAccount()
        // Each call taps Logout and returns the confirmation popup shown in response.
        fun confirmPopup(): ModalPopupContainerLayout {
            account.findViewById<Button>(R.id.id_logout_btn).performClick()
            idle()
            return shownView(main.window.decorView, ModalPopupContainerLayout::class.java)!!
        }
        val popup = confirmPopup()
        assertEquals(
            main.getString(R.string.setting_sconnaccount_logout_msg),
            viewOf(popup, TextView::class.java) { isShown(it) && it.id == R.id.id_message_textview }!!.text.toString()
        )
        // Only a visible view with the cancel id is taken, so a hidden view with the same id
        // inside the popup is skipped.
        viewOf(popup, View::class.java) { isShown(it) && it.id == R.id.id_cancel }!!.performClick()
        idle()
        // Cancelling keeps the auth token.
        assertNotNull(EduClient.getAuthToken(main))

        // A second tap opens the question again; confirming it must end on the wizard, signed out.
        viewOf(confirmPopup(), View::class.java) { isShown(it) && it.id == R.id.id_confirm }!!.performClick()
        assertSignedOutToTheWizard(main)
    }

    @Test
    fun logoutTappedAgainWhileTheQuestionFadesAwayShowsItAgain() {
        val (main, account) = openAccount()
        val logout = account.findViewById<Button>(R.id.id_logout_btn)
        logout.performClick()
        idle()
        val popup = shownView(main.window.decorView, ModalPopupContainerLayout::class.java)!!
        // There is no idle between cancel and the second tap, so Logout is tapped again while the
        // popup is still going away.
        viewOf(popup, View::class.java) { isShown(it) && it.id == R.id.id_cancel }!!.performClick()
        logout.performClick()
        // Advancing the looper clock by one second runs the delayed hide and show steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The same popup object must show its confirm button again, so the second tap is not
        // swallowed by the closing popup.
        assertNotNull(viewOf(popup, View::class.java) { isShown(it) && it.id == R.id.id_confirm })
    }

    @Test
    fun deleteNeedsTheCautionTickedThenDeletesTheAccountAndSignsOut() = deletesAfterTheCaution(openAccount())

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun onAPhoneDeleteNeedsTheCautionToo() = deletesAfterTheCaution(openAccountOnPhone())

    /**
     * The delete button starts disabled and only the caution checkbox enables it; deleting must
     * then sign out to the wizard and close the caution sheet.
     */
    private fun deletesAfterTheCaution(opened: Pair<MainActivity, SettingMyAccountLayout>) {
        val (main, account) = opened
        account.findViewById<View>(R.id.id_delete_account).performClick()
        idle()
        val caution = shownView(main.window.decorView, SettingSconnAccountDeleteCaustionLayout::class.java)!!
        val delete = caution.findViewById<Button>(R.id.id_delete_sconnaccount)
        assertFalse(delete.isEnabled)
        caution.findViewById<View>(R.id.id_check_btn).performClick()
        assertTrue(delete.isEnabled)

        delete.performClick()
        assertSignedOutToTheWizard(main)
        assertFalse(isShown(caution))
    }
}
