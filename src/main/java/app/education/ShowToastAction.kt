package app.education

import android.widget.Toast
import com.belvirix.flexcilnote.derivedproduct.education.ui.activities.BelvirixEduWizardActivity
import kotlinx.coroutines.CoroutineScope

class ShowToastAction(
    val activity: BelvirixEduWizardActivity,
    val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The toast needs a main-thread context, which the
        // caller's dispatcher provides.
        Toast.makeText(this.activity, this.message, Toast.LENGTH_LONG).show()
    }
}
