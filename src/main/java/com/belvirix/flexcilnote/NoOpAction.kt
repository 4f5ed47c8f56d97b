/*
 * Provides a shared callable that does nothing when invoked.
 */
package com.belvirix.flexcilnote

/**
 * No-op action.
 */
object NoOpAction : () -> Unit {
    override fun invoke() {}
}
