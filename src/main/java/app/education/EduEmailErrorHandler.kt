package app.education

import com.belvirix.flexcilnote.derivedproduct.education.ui.activities.BelvirixEduWizardActivity
import com.belvirix.flexcilnote.edu.R
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import response.SupportedDomain

class EduEmailErrorHandler(
        private val activity: BelvirixEduWizardActivity
) : Function2<SupportedDomain?, Boolean, Unit> {
        /**
         * Only a null domain is handled; p2 is ignored, and a matched domain does nothing here.
         */
        override fun invoke(p1: SupportedDomain?, p2: Boolean) {
            // No matching domain: report the unsupported e-mail domain on the main thread
            if (p1 == null) {
                val error = activity.resources.getString(R.string.edu_err_unsupported_email_domain)
                // The toast is launched on the main dispatcher, so this handler may be invoked
                // from a background thread.
                CoroutineScope(Dispatchers.Main).launch {
                    ShowToastAction(activity, error)
                }
            }
        }
}
