/*
 * Runs as a coroutine body that ignores its scope and only shows a long toast reporting a failed
 * network connection.
 */
package app.mainui

import android.widget.Toast
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import kotlinx.coroutines.CoroutineScope

class GoogleDriveSignInCoroutine(
    val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(activity, R.string.err_failed_connect_network, Toast.LENGTH_LONG).show()
    }
}
