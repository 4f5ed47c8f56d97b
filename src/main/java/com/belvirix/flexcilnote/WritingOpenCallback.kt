/*
 * A modal callback that ignores onOpen. On a result, it first runs onFinished and then starts
 * WritingViewActivity with the returned file key in the "openfilekey" extra.
 */
package com.belvirix.flexcilnote

import android.content.Context
import android.content.Intent
import app.modal.ModalCallback
import com.belvirix.flexcilnote.activities.WritingViewActivity

class WritingOpenCallback(
    private val mainActivity: MainActivity,
    private val onFinished: () -> Unit
) : ModalCallback {
    override fun onOpen() {}

    override fun onResult(fileItemKey: String) {
        onFinished()

        val context: Context = mainActivity
        Intent(context, WritingViewActivity::class.java).let { intent ->
            intent.putExtra("openfilekey", fileItemKey)
            context.startActivity(intent)
        }
    }
}
