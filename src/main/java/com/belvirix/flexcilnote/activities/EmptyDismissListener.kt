package com.belvirix.flexcilnote.activities

import action.ActionCallback

/**
 * Placeholder callback for callers that require an ActionCallback but need no dismiss handling.
 */
class EmptyDismissListener : ActionCallback {
    override fun onDismiss() {

    }
}
