/*
 * A drag-end callback that resets ConfigManager's tool modes only when the pen count changed.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.viewsettings

import app.settings.ConfigManager

class PenCountChangeListener : ItemMoveCallback.DragEndListener {
    override fun onPenCountChanged(changed: Boolean) {
        if (changed) {
            ConfigManager.resetToolModes()
        }
    }
}
