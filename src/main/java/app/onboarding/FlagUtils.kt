package app.onboarding

import app.settings.ConfigManager

/**
 * True when the named landing has not been recorded as shown yet.
 */
fun isFlagUnset(landingUIName: String): Boolean {
    return !ConfigManager.landingSettings.isFlagSet(landingUIName)
}

/** [isFlagUnset] under the object name the editor's runnables call it by. */
object FlagUtils {
    fun isFlagUnset(landingUIName: String): Boolean = app.onboarding.isFlagUnset(landingUIName)
}
