/*
 * Shows a toast for a key by launching ShowToastTask on the main dispatcher, so the callback can
 * be invoked from any thread.
 */
package app.share

import com.belvirix.flexcilnote.activities.WritingViewActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ProcessKeyCallback(
    private val activity: WritingViewActivity
) : (String) -> Unit {
    override fun invoke(key: String) {
        CoroutineScope(Dispatchers.Main).launch(block = ShowToastTask(activity, key))
    }
}
