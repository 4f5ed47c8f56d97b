package com.belvirix.flexcilnote.ui.slideup

/**
 * Wraps action so it can be passed as a distinct function type; calling it runs action.
 */
class InvokeFirstAction(val action: () -> Unit) : () -> Unit {
    override fun invoke() {
        action.invoke()
    }
}
