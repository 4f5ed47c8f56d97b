/*
 * Singleton no-argument function object whose invoke does nothing.
 */
package com.belvirix.flexcilnote

object EmptyUnitFunctionB : Function0<Unit> {
    override fun invoke() {
    }
}
