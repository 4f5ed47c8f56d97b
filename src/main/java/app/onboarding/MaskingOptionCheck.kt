package app.onboarding

import app.settings.ConfigManager
import com.belvirix.flexcilnote.activities.WritingViewActivity

/**
 * Shows the masking option landing; the flag is recorded once the user closes it, so it comes back
 * on the next start if the editor closes first.
 */
class MaskingOptionCheck(activity: WritingViewActivity) : () -> Unit {

    override fun invoke() {
        delegate.showMaskingOptionLanding {
            ConfigManager.landingSettings.setFlag(maskingFlagKey)
        }
    }

    private val maskingFlagKey = "useMaskingOption"

    private val delegate: DeferredTaskHost = activity
}
