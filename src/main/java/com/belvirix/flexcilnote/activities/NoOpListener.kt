/*
 * Implements ActionCallback with an onAction that does nothing.
 */
package com.belvirix.flexcilnote.activities

import actions.ActionCallback

class NoOpListener : ActionCallback {
    override fun onAction() {}
}
