package app.mainui

import android.widget.Toast
import app.education2.EduClient
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R

/**
 * Coroutine run when the domain is unsupported: it clears the login and tells the user to sign in
 * again.
 */
class CheckDomainReloginCoroutine(
    val activity: MainActivity,
) {
    suspend fun run() {
        // Auth info is cleared before the toast, so the relogin prompt never sees stale
        // credentials.
        EduClient.clearAuthInfo(this.activity)
        Toast.makeText(this.activity, R.string.belvirix_edu_needrelogin, Toast.LENGTH_SHORT).show()
        // Posted to the decor view so it runs after this coroutine finishes; action code 1 opens
        // the sign-in wizard.
        this.activity.window.decorView.post(MainTask(this.activity, 1))
    }
}
