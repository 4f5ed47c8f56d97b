package drag

/** Where the side outline list places a new entry: a page index, or null when none is known. */
interface DragTarget {
    val position: Int?
}
