package listeners

import android.widget.CompoundButton
import app.settings.ConfigManager

/**
 * One listener class for several viewer setting switches of the settings page; [switchId] picks
 * the setting the checked state writes. Each setter saves the viewer settings.
 */
class OptionSwitchListener(private val switchId: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        val settings = ConfigManager.viewerSettings
        when (switchId) {
            12 -> settings.setCaptureWithAnnotations(isChecked)
            13 -> settings.setUseLongPressInPenMode(isChecked)
            14 -> settings.setShowReferenceLink(isChecked)
            15 -> settings.setUseFinerPenThickness(isChecked)
            16 -> settings.setSingleFingerPanningInGesture(isChecked)
            17 -> settings.setUseStylusPressure(isChecked)
            else -> settings.setShowAnnotationMarker(isChecked)
        }
    }
}
