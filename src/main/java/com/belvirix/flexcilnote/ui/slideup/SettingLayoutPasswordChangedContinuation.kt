/*
 * Invokes the callback, then onChangePasswordRequested on the layout's account action listener if
 * set; the scope is unused.
 */
package com.belvirix.flexcilnote.ui.slideup

import kotlinx.coroutines.CoroutineScope

class SettingLayoutPasswordChangedContinuation(
    val callback: () -> Unit,
    val layout: SettingLayout,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.callback.invoke()
        this.layout.accountActionListener?.onChangePasswordRequested()
    }
}
