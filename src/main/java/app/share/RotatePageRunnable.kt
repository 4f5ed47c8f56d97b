/*
 * Rotates one page of a document by a fixed 90 degrees through the writing fragment, wrapping
 * onCompletion in a CompletionCallback. Without a writing fragment nothing happens and
 * onCompletion is never called.
 */
package app.share

import com.belvirix.flexcilnote.activities.WritingViewActivity

class RotatePageRunnable(
    private val activity: WritingViewActivity,
    private val docKey: String,
    private val pageIndex: Int,
    private val pageKey: String,
    private val onCompletion: () -> Unit
) : Runnable {

    private val rotation = 90.0f

    override fun run() {
        activity.writingFragment?.updatePageRotation(
            docKey,
            arrayListOf(pageIndex),
            arrayListOf(pageKey),
            rotation,
            true,
            CompletionCallback(onCompletion)
        )
    }
}
