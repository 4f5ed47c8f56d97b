package app.popup

import android.widget.ImageButton

/**
 * Actions of the popup menu shown on a long press where nothing is selected. The editor
 * implements the abstract members; the menu buttons call the `on…Clicked` names, which forward
 * to the action each button stands for.
 */
interface NoneSelectionMenuListener {
    /** Asks for an outline title for the long-pressed page. */
    fun onSelectionMenuOpened()
    /** Opens the dialog that adds a bookmark at the long-pressed place. */
    fun onSelectionDialogRequested()
    /** Adds a text box at the long-pressed place. */
    fun performPdfAction1()
    /** Pastes the clipboard at the long-pressed place. */
    fun performPdfAction2()
    /** Starts the capture gesture around the long-pressed place. */
    fun performPdfAction3()
    /** Shows the image insert popup anchored to [button]. */
    fun performPdfButtonAction(button: ImageButton)

    fun onAddTextClicked() = performPdfAction1()
    fun onAddBookmarkClicked() = onSelectionDialogRequested()
    fun onAddImageOutlineClicked() = onSelectionMenuOpened()
    fun onCaptureGestureClicked() = performPdfAction3()
    fun onPasteClicked() = performPdfAction2()
    // The two-button form of the menu (PopupNoneSelectionClickListener): add text, then paste.
    fun onFirstAction() = onAddTextClicked()
    fun onSecondAction() = onPasteClicked()
    fun onMenuButtonClick(button: ImageButton?) {
        button?.let { performPdfButtonAction(it) }
    }
}
