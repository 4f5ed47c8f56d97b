package com.belvirix.flexcilnote.ui.slideup

/**
 * Wraps f so it can be passed as a distinct function type; calling it runs f.
 */
class InvokeFirstAction(val f: () -> Unit) : () -> Unit {
    override fun invoke() {
        f.invoke()
    }
}
