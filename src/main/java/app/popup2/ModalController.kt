package app.popup2

import android.view.ViewGroup

/**
 * What a modal popup's content may ask of the container showing it: closing the popup, stepping
 * through pages pushed on top of each other, and resizing the content frame.
 */
interface ModalController {
    /** Closes the popup with all its pages. */
    fun dismiss()

    fun close() = dismiss()

    /** Closes the popup; the container always fades it out, so [animated] changes nothing. */
    fun dismiss(animated: Boolean) = dismiss()

    fun closeModal() = dismiss()

    /** Shows [content] over the current page; it slides in from [fromX] pixels to the side. */
    fun pushAndPresent(content: ViewGroup, fromX: Float)

    /** Removes the top page; the popup closes when no page is left. */
    fun pop(animated: Boolean)

    /** Closes the page on top, as its own cancel or confirm button does. */
    fun dismissCurrent() = pop(true)

    fun setModalContentWidth(width: Int)

    fun setModalContentHeight(height: Int)
}
