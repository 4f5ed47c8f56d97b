package app.fileimport

import android.app.Activity
import android.content.ContextWrapper

/**
 * Base class for activity result pickers (camera, gallery).
 * Provides common access to activity context and caller, plus error reporting
 * via callback delegation.
 */
abstract class ResultPickerBase(
    val activity: Activity,
    var listener: FileImportCallback?
) : ContextWrapper(activity) {

    open fun cleanup() {}

    fun showError(resId: Int) {
        val errMsg = getString(resId)
        this.reportError(errMsg)
    }

    /**
     * Cleanup runs before the listener hears the error, so CameraCapture's temporary image file is
     * already deleted by then.
     */
    fun reportError(error: String) {
        this.cleanup()
        this.listener?.onNameEntered(error)
    }
}
