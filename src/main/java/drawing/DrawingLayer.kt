package drawing

/** Which layer of a page's drawing a redraw is for. */
enum class DrawingLayer {
    ALL,
    MARKER,
    STICKYNOTE,
    MASKING
}
