package app.education

import android.widget.Toast
import com.belvirix.flexcilnote.derivedproduct.education.ui.activities.BelvirixEduWizardActivity
import kotlinx.coroutines.CoroutineScope

class ShowToastAction(
    val activity: BelvirixEduWizardActivity,
    val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Duration flag 1 is Toast.LENGTH_LONG; the toast needs a main-thread context, which the
        // caller's dispatcher provides.
        Toast.makeText(this.activity, this.message, 1).show()
    }
}
