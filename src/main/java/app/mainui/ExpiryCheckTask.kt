/*
 * Toasts an expiry warning when fewer than 15 days remain before the domain's expireTime, which is
 * in epoch seconds. Once that time has passed, it also signs out, asks for relogin and posts a
 * MainTask. My-page visibility is refreshed in every case.
 */
package app.mainui

import android.widget.Toast
import app.education2.EduClient
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import response.BelvirixSupportedDomain
import java.text.SimpleDateFormat

class ExpiryCheckTask(
    private val domain: BelvirixSupportedDomain,
    private val activity: MainActivity
) {
    fun run() {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH.mm.ss")
        val expireTime = domain.expireTime
        val sixDaysFromNow = expireTime - (System.currentTimeMillis() / 1000)
        // warn when fewer than 15 days (in seconds) remain
        if (sixDaysFromNow < 1296000) {
            // expireTime is multiplied by 1000 because SimpleDateFormat formats milliseconds.
            val str = String.format(
                activity.resources.getString(R.string.edu_expired_caustion_fmt),
                sdf.format(java.lang.Long.valueOf(expireTime * 1000))
            )
            Toast.makeText(activity, str, Toast.LENGTH_LONG).show()
        }
        // A negative value means expired; such a domain has already shown the warning toast above.
        if (sixDaysFromNow < 0) {
            EduClient.signOut(activity)
            Toast.makeText(activity, R.string.belvirix_edu_needrelogin, Toast.LENGTH_SHORT).show()
            activity.window.decorView.post(MainTask(activity, 1))
        }
        activity.sideMenuLayout?.updateMyPageVisibility()
    }
}
