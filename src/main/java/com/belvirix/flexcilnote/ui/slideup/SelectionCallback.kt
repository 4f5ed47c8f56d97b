/*
 * On completion it dismisses the picker's slide action controller, then passes the given keys to
 * the picker's selection listener.
 */
package com.belvirix.flexcilnote.ui.slideup

import app.callbacks2.ProcessingResultListener

class SelectionCallback(
    private val layout: FileItemSelectorLayout,
    private val selected: Set<String>
) : ProcessingResultListener {

    override fun onStart() {
    }

    override fun onComplete() {
        layout.slideActionController?.dismiss()

        layout.actionListener?.let { it.onSelectionConfirmed(selected) }
    }

    override fun onDismiss() {
    }
}
