/*
 * Implements two action-callback interfaces whose methods do the same thing, refreshing the
 * toolbar state of the activity's writing fragment when one exists.
 */
package com.belvirix.flexcilnote.activities

import actions.ActionCallback

class FragmentRefreshListener(private val activity: WritingViewActivity) : ActionCallback, i9.ActionCallback {
    override fun onAction() {
        activity.writingFragment?.refreshToolbarState()
    }

    override fun refreshWritingFragment() {
        val writingFragment = this.activity.writingFragment
        writingFragment?.refreshToolbarState()
    }
}
