package com.belvirix.flexcilnote.activities

import action.ActionCallback

/**
 * On dismiss, re-syncs the writing fragment's toolbar; does nothing when no fragment is attached.
 */
class WritingFragmentRefreshListener(private val activity: WritingViewActivity) : ActionCallback {
    override fun onDismiss() {
        activity.writingFragment?.refreshToolbarState()
    }
}
