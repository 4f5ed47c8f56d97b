package com.belvirix.flexcilnote.activities

import i9.ActionCallback

class WritingFragmentRefreshListener(
    private val activity: WritingViewActivity
) : ActionCallback {

    /**
     * Does nothing if no writing fragment is attached.
     */
    override fun refreshWritingFragment() {
        val writingFragment = this.activity.writingFragment
        writingFragment?.refreshToolbarState()
    }
}
