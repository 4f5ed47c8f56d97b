/*
 * Callback that ignores the length and shows the error text as a toast on the main thread.
 */
package app.share

import com.belvirix.flexcilnote.activities.WritingViewActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StringCallback(val activity: WritingViewActivity): Function2<Int, String?, Unit> {
    override fun invoke(length: Int, error: String?) {
        // A null error becomes empty, and empty or whitespace-only text shows nothing.
        val messageText = error ?: ""
        if (messageText.isNotBlank()) {
            // Each call launches in a new Main-dispatcher scope, so invoke may be called from any
            // thread.
            CoroutineScope(Dispatchers.Main).launch { showToastCoroutine(activity, messageText) }
        }
    }
}

/** Shows [message] as a short toast; called on the main thread. */
private fun showToastCoroutine(activity: WritingViewActivity, message: String) {
    android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_SHORT).show()
}
