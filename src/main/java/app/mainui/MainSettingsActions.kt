package app.mainui

import android.widget.Toast
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.SettingLayout

/** Account actions of the settings screen, carried out for the main screen. */
internal class MainSettingsActions(private val activity: MainActivity) : SettingLayout.AccountActionListener {

    /** The settings panel changed the password (its change continuations call this once it is done). */
    override fun onChangePasswordRequested() {
        Toast.makeText(activity, R.string.setting_sconn_account_changepw_successed, Toast.LENGTH_SHORT).show()
    }

    override fun onDeleteAccountRequested() = accountDelete(activity)

    override fun onSignOutRequested() = MainActivity.showLogoutConfirmation(activity)
}
