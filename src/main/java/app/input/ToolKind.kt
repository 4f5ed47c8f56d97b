package app.input

/** Where a touch on the page goes: the pen (ink) path, the Hena surface (fast drawing, laser, gesture pen), or nowhere. */
enum class ToolKind {
    NONE,
    PEN,
    HENA
}
