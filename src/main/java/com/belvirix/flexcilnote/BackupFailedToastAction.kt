/*
 * Shows a long toast saying that backup compression failed, then dismisses the optional listener.
 */
package com.belvirix.flexcilnote

import android.widget.Toast
import app.callbacks2.ProcessingResultListener

internal class BackupFailedToastAction(
    private val activity: MainActivity,
    private val set: Set<String>,
    private val listener: ProcessingResultListener?
) {
    suspend operator fun invoke() {
        // The set's listing is appended only when the set has entries.
        Toast.makeText(activity, "Backup compress Failed. ${if (set.isNotEmpty()) set.toString() else ""}", Toast.LENGTH_LONG)
            .show()
        listener?.onDismiss()
    }
}
