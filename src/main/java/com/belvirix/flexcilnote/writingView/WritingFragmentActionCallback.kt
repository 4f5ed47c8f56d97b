/*
 * Clears the fragment's selections at each stage of a processing run: when it starts, when it
 * completes and when it is dismissed.
 */
package com.belvirix.flexcilnote.writingView

import app.callbacks2.ProcessingResultListener

class WritingFragmentActionCallback(private val fragment: WritingFragment) : ProcessingResultListener {
    override fun onStart() {
        fragment.clearSelections()
    }

    override fun onComplete() {
        fragment.clearSelections()
    }

    override fun onDismiss() {
        fragment.clearSelections()
    }
}
