/*
 * A no-op () -> Unit for callers that require a callback but need no action.
 */
package com.belvirix.flexcilnote.activities

object EmptyUnitAction : Function0<Unit> {
    override fun invoke() {}
}
