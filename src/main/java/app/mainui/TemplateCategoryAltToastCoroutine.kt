package app.mainui

import android.widget.Toast
import com.belvirix.flexcilnote.MainActivity

/**
 * Coroutine that shows a caller-supplied message as a long toast for a second template category
 * outcome.
 */
class TemplateCategoryAltToastCoroutine(
    val activity: MainActivity,
    val message: String,
) {
    suspend fun run() {
        // The activity context requires the main thread.
        Toast.makeText(this.activity, this.message, Toast.LENGTH_LONG).show()
    }
}
