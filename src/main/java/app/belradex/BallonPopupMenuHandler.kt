package app.belradex

import android.view.View

/**
 * Shows a side panel item's context menu in the activity's balloon popup. The short forms are the
 * names the side fragments call.
 */
interface BallonPopupMenuHandler {
    /** Keeps the menu but drops its dim, e.g. while an item is dragged away. */
    fun hidePopup()

    fun closePopup()

    /** onExecuteAction gets the chosen menu index; onWillClose runs when the menu goes away. */
    fun showPopup(view: View, onExecuteAction: (Int) -> Unit, onWillClose: () -> Unit)

    fun hide() = hidePopup()

    fun dismiss() = closePopup()

    fun show(targetView: View, onMenuSelected: (Int) -> Unit, onDismiss: () -> Unit) =
        showPopup(targetView, onMenuSelected, onDismiss)
}
