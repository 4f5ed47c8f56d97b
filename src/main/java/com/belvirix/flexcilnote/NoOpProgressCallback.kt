/*
 * Action callback whose onAction does nothing, for callers that require one.
 */
package com.belvirix.flexcilnote

import app.actions.ActionCallback

class NoOpProgressCallback : ActionCallback {
    override fun onAction() {
    }
}
