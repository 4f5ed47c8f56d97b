/*
 * Copies a checkbox state into the shared viewer settings and then tells the settings layout's
 * listener, with the action code given at construction choosing which setting and which callback.
 * Codes 0 to 3 store the checked state as it is, and every other code falls to the last branch.
 * Code 0 also refreshes the cover page option on the layout between storing the value and
 * notifying. With no listener set, only the stored setting changes.
 */
package app.ui.callbacks

import android.widget.CompoundButton
import app.settings.ConfigManager
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.WritingViewSettingsLayout

class WritingViewSettingsCheckedListener(
    val layout: WritingViewSettingsLayout,
    val action: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (action) {
            0 -> {
                ConfigManager.viewerSettings.setUseOnePageFlipMode(isChecked)
                layout.updateCoverPageOption()
                layout.listener?.onPageLayoutChanged(layout.viewerOptions)
            }
            1 -> {
                ConfigManager.viewerSettings.setShowAnnotationMarker(isChecked)
                layout.listener?.onPageNumberVisibilityChanged()
            }
            2 -> {
                // Unlike the other setters here, this one takes a second argument, passed as true.
                ConfigManager.viewerSettings.setShowNavigationBar(isChecked, true)
                layout.listener?.onStatusBarVisibilityChanged()
            }
            3 -> {
                ConfigManager.viewerSettings.setShowStatusBar(isChecked)
                layout.listener?.onKeepScreenOnChanged()
            }
            else -> {
                // The stored flag is the inverse of the checkbox state.
                ConfigManager.viewerSettings.setHideAllAnnotations(!isChecked)
                layout.listener?.onToolbarVisibilityChanged()
            }
        }
    }
}
