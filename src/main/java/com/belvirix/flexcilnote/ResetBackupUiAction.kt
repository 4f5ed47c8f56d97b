/*
 * A suspending callable that only triggers the activity's backup UI refresh.
 */
package com.belvirix.flexcilnote

internal class ResetBackupUiAction(
    private val activity: MainActivity
) {
    suspend operator fun invoke() {
        activity.refreshBackupUi()
    }
}
