package app.mainui

import android.widget.Toast
import com.belvirix.flexcilnote.MainActivity

/**
 * Coroutine that shows a caller-supplied message as a long toast for the template category update.
 */
class TemplateCategoryToastCoroutine(
    val activity: MainActivity,
    val message: String,
) {
    suspend fun run() {
        // The message is shown as given, so a null or empty string is
        // not filtered here.
        Toast.makeText(this.activity, this.message, Toast.LENGTH_LONG).show()
    }
}
