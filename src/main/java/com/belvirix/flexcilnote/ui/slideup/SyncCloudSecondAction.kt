/*
 * Exposes a RefreshCloudAccountErrorAction as a plain () -> Unit.
 */
package com.belvirix.flexcilnote.ui.slideup

class SyncCloudSecondAction(private val action: SettingSyncCloudLayout.CloudActions.RefreshCloudAccountErrorAction) : () -> Unit {
    override fun invoke() {
        action.invoke()
    }
}
