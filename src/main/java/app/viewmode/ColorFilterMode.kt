package app.viewmode

/** Colour filter applied to PDF pages; [value] is what the viewer settings store. */
enum class ColorFilterMode(val value: Int) {
    NORMAL(0),
    SEPIA(1),
    NIGHT(2),
    INVERTGRAYSCALE(3)
}
