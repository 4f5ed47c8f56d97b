package pageindex

/** The pages of one attached PDF (by its path) that are shown in the editor. */
class PageIndexEntry(val path: String) {
    val pages = ArrayList<Int>()
}
