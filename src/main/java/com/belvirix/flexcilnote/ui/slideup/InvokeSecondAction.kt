package com.belvirix.flexcilnote.ui.slideup

/**
 * Same as InvokeFirstAction; calling it runs f.
 */
class InvokeSecondAction (val f: () -> Unit) : () -> Unit {
    override fun invoke() {
        f.invoke()
    }
}
