package com.belvirix.flexcilnote.ui.slideup

/**
 * Same as InvokeFirstAction; calling it runs action.
 */
class InvokeSecondAction (val action: () -> Unit) : () -> Unit {
    override fun invoke() {
        action.invoke()
    }
}
