/*
 * Callback that ignores its string argument and shows the fixed failed-login resource text through
 * the adapter's showOnUiThread for the given activity.
 */
package app.passwordinput

import android.app.Activity
import com.belvirix.flexcilnote.derivedproduct.education.ui.EduPagerAdapter
import com.belvirix.flexcilnote.edu.R

internal class AuthErrorAction(
    val owner: EduPagerAdapter,
    val activity: Activity,
) : Function1<String, Unit> {

    override fun invoke(it: String) {
        // owner.context must be an Activity, or this cast throws.
        owner.showOnUiThread(activity,
            (owner.context as Activity).resources.getString(R.string.err_failed_sconn_login)
        )
    }
}
