package le

/** Holds the rows the layout extractor builds from a page's lines. */
class LineGrouper {
    val shapes = ArrayList<BaseShape>()

    companion object {
        /** A row is kept only when it holds at least one line. */
        fun hasContent(row: BaseShape): Boolean = row.lines.isNotEmpty()
    }
}
