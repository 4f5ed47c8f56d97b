/*
 * Shows copy progress in MainActivity's processing message as a formatted size string. The
 * lifecycle callbacks do nothing, and cancellation is never requested.
 */
package com.belvirix.flexcilnote

import app.compat.CancelableTask
import app.control.DrawingResources
import geometry.FileStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ProgressCallback(private val activity: MainActivity) : CancelableTask {
    override fun start() {}
    override fun pause() {}
    override fun stop() {}

    override fun setProgress(progress: Long) {
        // The string is formatted on the caller's thread, and only the UI update is moved to Main.
        val sizeStr = java.lang.String.format(DrawingResources.fileFormat, FileStorage.BitmapDecoder.formatFileSize(progress))
        CoroutineScope(Dispatchers.Main).launch {
            activity.setProcessingMessage(sizeStr, null)
        }
    }

    override fun isCanceled(): Boolean = false
}
