/*
 * Exposes a RefreshCloudAccountAction as a plain () -> Unit.
 */
package com.belvirix.flexcilnote.ui.slideup

class SyncCloudFirstAction(private val action: SettingSyncCloudLayout.CloudActions.RefreshCloudAccountAction) : () -> Unit {
    override fun invoke() {
        action.invoke()
    }
}
