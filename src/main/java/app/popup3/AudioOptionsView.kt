package app.popup3

/**
 * Content view shown inside a balloon popup. The container calls [onPopupClosed] just before it
 * fades the popup out, so the content can save or hand on its state.
 */
interface AudioOptionsView {
    fun onPopupClosed()
}
