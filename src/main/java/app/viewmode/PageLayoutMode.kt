package app.viewmode

/** How many pages the viewer lays out side by side. */
enum class PageLayoutMode(val value: Int) {
    ONE_PAGE(0),
    TWO_PAGE(1),
    FOUR_PAGE(2)
}
