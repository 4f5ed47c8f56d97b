package app.control

import android.graphics.Rect
import android.view.ViewTreeObserver
import android.view.Window

/**
 * Watches [window] for the soft keyboard: after each layout pass the part of the window the
 * keyboard covers is measured. Whoever holds it removes [layoutListener] when done.
 */
class SoftKeyboardWatcher(
    val window: Window,
    private val onKeyboardShow: (Int) -> Unit,
    private val onKeyboardHide: () -> Unit,
) {
    private var keyboardShown = false

    val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val decorView = window.decorView
        val visible = Rect()
        decorView.getWindowVisibleDisplayFrame(visible)
        val rootHeight = decorView.rootView.height
        val covered = rootHeight - visible.bottom
        // Less than 15% covered is taken as system bars, not a keyboard.
        if (covered > rootHeight * 0.15f) {
            keyboardShown = true
            onKeyboardShow(covered)
        } else if (keyboardShown) {
            keyboardShown = false
            onKeyboardHide()
        }
    }

    init {
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }
}
