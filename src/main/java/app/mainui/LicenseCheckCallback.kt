/*
 * Acts as a two-argument callback. With no domain it runs the relogin check on the main
 * dispatcher; otherwise it runs the expiry check there. The Boolean argument is never read.
 */
package app.mainui

import com.belvirix.flexcilnote.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import response.BelvirixSupportedDomain

class LicenseCheckCallback(
    private val activity: MainActivity
) : Function2<BelvirixSupportedDomain?, Boolean, Unit> {

    override operator fun invoke(domain: BelvirixSupportedDomain?, flag: Boolean) {
        val act = activity
        if (domain == null) {
            CoroutineScope(Dispatchers.Main).launch {
                CheckDomainReloginCoroutine(act).run()
            }
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                ExpiryCheckTask(domain, act).run()
            }
        }
    }
}
