/*
 * Callback that passes the received failure message, with nothing added, to the adapter's
 * showOnUiThread for the given activity.
 */
package app.passwordinput

import android.app.Activity
import com.belvirix.flexcilnote.derivedproduct.education.ui.EduPagerAdapter

internal class AuthFailedMessageAction(
    val owner: EduPagerAdapter,
    val activity: Activity,
) : Function1<String, Unit> {

    override fun invoke(failedMessage: String) {
        owner.showOnUiThread(activity, failedMessage)
    }
}
