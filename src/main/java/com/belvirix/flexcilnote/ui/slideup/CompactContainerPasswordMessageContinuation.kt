/*
 * When invoked, passes the stored password and number to the callback, in that order; the
 * coroutine scope goes unused.
 */
package com.belvirix.flexcilnote.ui.slideup

import kotlinx.coroutines.CoroutineScope

class CompactContainerPasswordMessageContinuation(
    val callback: (String, Int) -> Unit,
    val password: String,
    val number: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.callback.invoke(this.password, this.number)
    }
}
