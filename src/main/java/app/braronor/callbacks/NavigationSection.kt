package app.braronor.callbacks

/** Which list the editor's file navigation shows: the folder tree, favorites or recent files. */
enum class NavigationSection {
    DOCUMENT,
    FAVORITE,
    RECENT
}
