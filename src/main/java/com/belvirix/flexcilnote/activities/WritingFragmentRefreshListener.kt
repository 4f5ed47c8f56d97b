package com.belvirix.flexcilnote.activities

import app.elvetia.DismissCallback

/**
 * On dismiss, refreshes the writing fragment's toolbar state, doing nothing while writingFragment
 * is null.
 */
class WritingFragmentRefreshListener(private val activity: WritingViewActivity) : DismissCallback {
    override fun onDismiss() {
        activity.writingFragment?.refreshToolbarState()
    }
}
