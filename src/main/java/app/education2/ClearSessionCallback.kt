/*
 * Callback that reports an account change to StudyMonitoringManager first, then passes the Boolean
 * result on to onResult.
 */
package app.education2

import android.content.Context
import brivotec.StudyMonitoringManager

internal class ClearSessionCallback(
    private val context: Context,
    private val onResult: (Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        StudyMonitoringManager.onAccountChanged(context)
        onResult(result)
    }
}
