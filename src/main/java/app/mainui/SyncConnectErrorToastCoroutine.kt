package app.mainui

import android.widget.Toast
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine that shows a long toast saying the network connection failed.
 */
class SyncConnectErrorToastCoroutine(
    val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The activity is the context, so run this on the main
        // thread.
        Toast.makeText(this.activity, R.string.err_failed_connect_network, Toast.LENGTH_LONG).show()
    }
}
