package com.belvirix.flexcilnote.activities

import app.elvetia.DismissCallback

/**
 * Placeholder callback for callers that require a DismissCallback but need no dismiss handling.
 */
class EmptyDismissListener : DismissCallback {
    override fun onDismiss() {

    }
}
