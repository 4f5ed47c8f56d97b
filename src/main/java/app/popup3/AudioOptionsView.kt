package app.popup3

/**
 * Content view shown inside a balloon popup. The container calls [onPopupClosed] just before it
 * fades the popup out, so the content can save or hand on its state.
 */
interface AudioOptionsView {
    fun onPopupClosed()

    // The content has this one notification; the slide-up listeners send it, when their panel
    // has come up, under these names.
    fun refresh() = onPopupClosed()
    fun onOpened() = onPopupClosed()
    fun onPopupShown() = onPopupClosed()
    fun update() = onPopupClosed()
}
