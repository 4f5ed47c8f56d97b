package layout

/** Which side of the view a page is scaled to fill. */
enum class FitMode {
    WIDTH,
    HEIGHT,
    BOTH
}
