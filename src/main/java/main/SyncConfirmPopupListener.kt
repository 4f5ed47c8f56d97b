package main

import android.util.SizeF
import app.callbacks2.ProcessingResultListener
import com.belvirix.flexcilnote.MainActivity
import syncconflict.ConflictChoice

/**
 * Answers of the overwrite-caution sync popup, passed on to [listener]: confirming accepts
 * [decision], cancelling or closing drops it.
 */
class SyncConfirmPopupListener(
    private val listener: ProcessingResultListener,
    val decision: ConflictChoice,
    private val activity: MainActivity,
    val size: SizeF
) : ProcessingResultListener {
    override fun onStart() {
        listener.onStart()
    }

    override fun onComplete() {
        listener.onComplete()
    }

    override fun onDismiss() {
        listener.onDismiss()
    }
}
