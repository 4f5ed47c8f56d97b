/*
 * Adapts the processing layout to a cancelable task and reads cancellation from the shared cancel
 * click flag; start, pause and stop do nothing.
 */
package com.belvirix.flexcilnote

import app.callbacks2.ProcessingLayoutController
import app.compat.CancelableTask
import app.control.DrawingResources
import geometry.FileStorage

class ElapsedTimeListener(private val processingLayout: ProcessingLayoutController?, private val cancelClickListener: CancelClickListener) :
    CancelableTask {
    override fun start() { }

    override fun setProgress(progress: Long) {
        // Progress is formatted as a file size, then placed into a message format.
        processingLayout?.setMessageText(DrawingResources.getFileFormat.format(FileStorage.BitmapDecoder.formatFileSize(progress)))
    }
    override fun isCanceled(): Boolean {
        return cancelClickListener.canceled
    }

    override fun pause() { }
    override fun stop() { }
}
