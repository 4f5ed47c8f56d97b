/*
 * Adapts a PDF render callback to a three-argument callback: each rendered bitmap is passed on
 * together with the stored file key and name.
 */
package com.belvirix.flexcilnote.activities

import android.graphics.Bitmap

import app.pdf.decode.PdfTaskHandler

import ml.TripleCallback

class BitmapCallbackAdapter(
    private val fileKey: String,
    private val name: String,
    private val callback: TripleCallback<String, String, Bitmap?, Unit>
) : PdfTaskHandler.RenderCallback {

    override fun onRendered(bitmap: Bitmap) {
        callback.invoke(this.fileKey, this.name, bitmap)
    }
}
