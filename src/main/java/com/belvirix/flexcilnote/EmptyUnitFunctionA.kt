/*
 * Singleton no-argument function object whose invoke does nothing.
 */
package com.belvirix.flexcilnote

object EmptyUnitFunctionA : Function0<Unit> {
    override fun invoke() {
    }
}
