package app.pagestore

/** Kinds of page marker drawn beside annotations and reference links. */
enum class MarkerType {
    ref,
    image,
    text,
    stickyNote
}
