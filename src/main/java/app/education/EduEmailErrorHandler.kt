/*
 * Reacts to a supported-domain lookup result: a null domain shows the unsupported e-mail domain
 * message as a toast from a main-thread coroutine, and a non-null domain does nothing.
 */
package app.education

import com.belvirix.flexcilnote.derivedproduct.education.ui.activities.BelvirixEduWizardActivity
import com.belvirix.flexcilnote.edu.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import response.BelvirixSupportedDomain

/**
 * Implements Function2, so an instance can be passed wherever a (BelvirixSupportedDomain?,
 * Boolean) -> Unit callback is expected.
 */
class EduEmailErrorHandler(
        private val activity: BelvirixEduWizardActivity
) : Function2<BelvirixSupportedDomain?, Boolean, Unit> {
        override fun invoke(domain: BelvirixSupportedDomain?, p2: Boolean) {
            // No matching domain: report the unsupported e-mail domain on the main thread
            if (domain == null) {
                val error = activity.resources.getString(R.string.edu_err_unsupported_email_domain)
                // A new scope is made on each call, so the launch is tied to no lifecycle;
                // ShowToastAction is the coroutine body.
                CoroutineScope(Dispatchers.Main).launch(block = ShowToastAction(activity, error))
            }
        }
}
