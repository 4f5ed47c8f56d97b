/*
 * Writes a switch's new checked state into one setting on ConfigManager or AppSettings, chosen by
 * switchId. Id 7 has no branch, so like any unlisted id it sets the status bar option. Ids 5 and
 * 12 both call setUseMaskingAnswerPopup. Only id 8 does more than store the value: it also sends
 * an analytics event. The button that fired the change is never read.
 */
package app.toggle

import android.os.Bundle
import android.widget.CompoundButton

import app.pdf.settings.AppSettings
import app.settings.ConfigManager
import analytics.AnalyticsTracker

/**
 * Each instance is bound to one setting by switchId, the code its switch is bound with; ids 1 to 14
 * pick a setter, and any other id falls through to the status bar option.
 */
class SettingToggleListener(val switchId: Int): CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when(switchId) {
            1 -> {
                var configManager = ConfigManager
                configManager.gestureSettings.setEnableSelectingPen(isChecked)
            }
            2 -> {
                var configManager = ConfigManager
                configManager.gestureSettings.setEnableSelectingMaskingPen(isChecked)
            }
            3 -> {
                var configManager = ConfigManager
                configManager.viewerSettings.setCaptureWithAnnotations(isChecked)
            }
            4 -> {
                var configManager = ConfigManager
                configManager.viewerSettings.setUseStylus(isChecked)
            }
            5 -> {
                var configManager = ConfigManager
                configManager.viewerSettings.setUseMaskingAnswerPopup(isChecked)
            }
            6 -> {
                var configManager = ConfigManager
                // Assigned as a property on the popup note settings rather than through a setter
                // like the other branches.
                configManager.popupNoteSettings.audioSyncRendering = isChecked
            }
            8 -> {
                var configManager = ConfigManager
                configManager.viewerSettings.setUseLowLatencyView(isChecked)

                var ec = ConfigManager
                // Reads the value back after storing it, so the event reports whatever
                // isLowLatencyEnabled returns, not the raw isChecked.
                var isLowLatency = ec.viewerSettings.isLowLatencyEnabled()

                var eventString = "dev_NotLowLaterncy";
                if (isLowLatency) {
                    eventString = "dev_LowLaterncy";
                }

                // The setting is already stored before this point. Any exception from building or
                // sending the event is printed and swallowed, so an analytics failure never undoes
                // the toggle or reaches the switch.
                try {
                    var logData = Bundle()
                    logData.putString("stringValue", eventString)
                    logData.putBoolean("boolValue", isLowLatency)
                    logData.putString("osValue", "android")

                    var at = AnalyticsTracker
                    var ae = at.getInstance()
                    ae.logEvent("belvirix_dev_event", logData)
                }
                catch (ex:Exception) {
                    ex.printStackTrace()
                }
            }
            9 -> {
                // Both branches pass the same value as isChecked, so the stored flag always
                // follows the switch.
                if (isChecked) {
                    var st = AppSettings
                    st.syncSettings.setShowCloudSyncFmcToast(true)
                }
                else {
                    var st = AppSettings
                    st.syncSettings.setShowCloudSyncFmcToast(false)
                }
            }
            10 -> {
                var configManager = ConfigManager
                configManager.viewerSettings.setUseStraightAngleCorrection(isChecked)
            }
            11 -> {
                var configManager = ConfigManager
                configManager.viewerSettings.setSingleFingerPanning(isChecked)
            }
            12 -> {
                var configManager = ConfigManager
                // Same setter as id 5, so either switch changes the same option.
                configManager.viewerSettings.setUseMaskingAnswerPopup(isChecked)
            }
            13 -> {
                var configManager = ConfigManager
                configManager.viewerSettings.setUseWritingModeEraserGesture(isChecked)
            }
            14 -> {
                var configManager = ConfigManager
                configManager.viewerSettings.setShowNavigationBar(isChecked, true)
            }
            else -> {
                var configManager = ConfigManager
                // Reached for id 7, zero, negative ids and ids above 14.
                configManager.viewerSettings.setShowStatusBar(isChecked)
            }
        }
    }
}
