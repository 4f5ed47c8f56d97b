/*
 * Invokes the callback first, then onChangePasswordRequested on the container's account action
 * listener when one is set; the scope is unused.
 */
package com.belvirix.flexcilnote.ui.slideup

import kotlinx.coroutines.CoroutineScope

class CompactContainerPasswordChangedContinuation(
    val callback: () -> Unit,
    val container: SettingCompactContainer,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.callback.invoke()
        this.container.accountActionListener?.onChangePasswordRequested()
    }
}
