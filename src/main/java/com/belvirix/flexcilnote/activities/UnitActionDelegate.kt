/*
 * Adapts a SlideUpDismissAction to a () -> Unit by forwarding invoke.
 */
package com.belvirix.flexcilnote.activities

import app.braronor.callbacks.SlideUpDismissAction

class UnitActionDelegate(
    private val action: SlideUpDismissAction
) : Function0<Unit> {
    override fun invoke() {
        action.invoke()
    }
}
