/*
 * Shows the message as a long toast over the writing activity, run as a suspend task that ignores
 * its coroutine scope.
 */
package app.share

import android.widget.Toast
import com.belvirix.flexcilnote.activities.WritingViewActivity
import kotlinx.coroutines.CoroutineScope

class ShowToastTask(
    val activity: WritingViewActivity,
    val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(this.activity, this.message, Toast.LENGTH_LONG).show()
    }
}
