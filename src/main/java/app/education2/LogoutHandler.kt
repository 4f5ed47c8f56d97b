/*
 * Ignores its Boolean result, clears the study monitor only for school students, then clears
 * stored auth info and calls onComplete.
 */
package app.education2

import android.content.Context
import brivotec.StudyMonitoringManager

internal class LogoutHandler(private val context: Context, private val onComplete: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (EduClient.isSchoolStudent()) {
            StudyMonitoringManager.clearMonitor(context)
        }
        EduClient.clearAuthInfo(context)
        onComplete()
    }
}
