/*
 * Action callback whose finish handler does nothing, for callers needing no follow-up.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.pentools

import common.ActionCallback

class NoOpCallback : ActionCallback {
    override fun onFinished() {}
}
