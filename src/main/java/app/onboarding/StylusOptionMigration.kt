/*
 * Marks the stylus-option flag as set on every run, then shows the stylus landing only if the
 * masking-option flag is unset. The masking flag is checked again in the stylus landing's
 * callback, and it is set only when the masking landing's own callback runs.
 */
package app.onboarding

import app.settings.ConfigManager
import com.belvirix.flexcilnote.activities.WritingViewActivity

class StylusOptionMigration(activity: WritingViewActivity) : () -> kotlin.Unit {

    override fun invoke() {
        ConfigManager.landingSettings.setFlag(stylusFlagKey)
        if (!ConfigManager.landingSettings.isFlagSet("useMaskingOption")) {
            delegate.showStylusOptionLanding {
                if (!ConfigManager.landingSettings.isFlagSet("useMaskingOption")) {
                    delegate.showMaskingOptionLanding {
                        ConfigManager.landingSettings.setFlag("useMaskingOption")
                    }
                }
            }
        }
    }

    private val stylusFlagKey = "useStyusOptionMoved"

    /**
     * The activity is held as a DeferredTaskHost, so WritingViewActivity must implement that type
     * for this assignment to compile.
     */
    private val delegate: DeferredTaskHost = activity
}
