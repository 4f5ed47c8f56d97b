package com.belvirix.flexcilnote.ui.ballonpopup.pentools

import callback.ActionCallback

/**
 * Callback that does nothing on completion.
 */
class NoOpCallback : ActionCallback {
    override fun onComplete() {}
}
