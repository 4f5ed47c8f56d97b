/*
 * Callback that shows the fixed failed-login resource text, followed by the received message,
 * through the adapter's showOnUiThread.
 */
package app.passwordinput

import android.app.Activity
import com.belvirix.flexcilnote.derivedproduct.education.ui.EduPagerAdapter
import com.belvirix.flexcilnote.edu.R

internal class AuthErrorMessageAction(
    val owner: EduPagerAdapter,
    val activity: Activity,
) : Function1<String, Unit> {

    override fun invoke(errorMessage: String) {
        // For example, "timeout" gives the resource text, a line break, then "(timeout)".
        val msg = (owner.context as Activity).resources.getString(R.string.err_failed_sconn_login) +
            "\n(" + errorMessage + ")"
        owner.showOnUiThread(activity, msg)
    }
}
