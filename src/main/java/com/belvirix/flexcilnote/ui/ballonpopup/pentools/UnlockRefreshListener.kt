/*
 * On finish, refreshes the pen editor's lock icons through updateLockViews, as LockRefreshListener
 * does.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.pentools

import common.ActionCallback

class UnlockRefreshListener(val view: PenEditingLayout) : ActionCallback {
    override fun onFinished() {
        view.updateLockViews()
    }
}
