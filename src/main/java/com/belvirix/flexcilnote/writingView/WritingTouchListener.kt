/*
 * Handles file-import callbacks for the writing fragment. Errors show as a short toast, cancel and
 * done both call onLongPressed on the given callback, and saved state comes from
 * WritingFragment.createCameraBundle.
 */
package com.belvirix.flexcilnote.writingView

import android.os.Bundle
import android.widget.Toast
import app.fileimport.FileImportCallback
import ue.ResultCallback
import app.writing.callbacks.PdfViewLongPressListener
import geometry.FileStorage
import java.io.File

class WritingTouchListener(private val fragment: WritingFragment, callbackRef: PdfViewLongPressListener?) : FileImportCallback {
    private val callback: ResultCallback? = callbackRef

    override fun onNameEntered(err: String) {
        Toast.makeText(fragment.context, err, Toast.LENGTH_SHORT).show()
    }

    override fun onCancel() {
        callback?.onLongPressed()
    }

    override fun saveState(): Bundle {
        return WritingFragment.createCameraBundle()
    }

    override fun onDone() {
        callback?.onLongPressed()
    }

    /**
     * Only the first non-null file that exists is decoded and handed to onImageReady. The return
     * ends the whole method, so later files are skipped, and an empty list does nothing.
     */
    override fun onFilesSelected(files: List<File?>) {
        files.forEach { file ->
            file?.let {
                if (it.exists()) {
                    val bitmap = FileStorage.BitmapDecoder.decodeOrientedBitmap(it)
                    callback?.onImageReady(bitmap)
                    return
                }
            }
        }
    }
}
