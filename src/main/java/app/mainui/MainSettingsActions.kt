package app.mainui

import android.content.Intent
import app.education2.EduClient
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.derivedproduct.education.ui.activities.BelvirixEduResetPasswordActivity
import com.belvirix.flexcilnote.ui.slideup.SettingLayout

/** Account actions of the settings screen, carried out for the main screen. */
internal class MainSettingsActions(private val activity: MainActivity) : SettingLayout.AccountActionListener {

    /** A password change goes through the reset flow for the signed-in email. */
    override fun onChangePasswordRequested() {
        val intent = Intent(activity, BelvirixEduResetPasswordActivity::class.java)
        intent.putExtra("requestresetpw", EduClient.loadAuthInfo(activity)?.sessionToken ?: "")
        activity.startActivity(intent)
    }

    override fun onDeleteAccountRequested() = accountDelete(activity)

    override fun onSignOutRequested() = MainActivity.showLogoutConfirmation(activity)
}
