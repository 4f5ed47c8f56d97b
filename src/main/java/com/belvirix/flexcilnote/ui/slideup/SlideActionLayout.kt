package com.belvirix.flexcilnote.ui.slideup

import app.control.ViewMetrics

/** Sizes of the note option pages pushed into the modal popup. */
object SlideActionLayout {
    /** Page width as a share of the screen width. */
    const val DEFAULT_WIDTH_RATIO2: Float = 0.5f

    /** Height of one option row (48 dp) in pixels; pages are sized in rows. */
    val BUTTON_HEIGHT: Int get() = (48 * ViewMetrics.density).toInt()
}
