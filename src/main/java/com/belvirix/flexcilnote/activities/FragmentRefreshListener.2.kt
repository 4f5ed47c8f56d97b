package com.belvirix.flexcilnote.activities

import actions.ActionCallback

/**
 * Refreshes the toolbar state; does nothing while no writing fragment is attached.
 */
class FragmentRefreshListener(private val activity: WritingViewActivity) : ActionCallback {
    override fun onAction() {
        activity.writingFragment?.refreshToolbarState()
    }
}
