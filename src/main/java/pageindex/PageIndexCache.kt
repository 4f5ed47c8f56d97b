package pageindex

/** Attached PDFs' shown pages, by the attached file's path. */
object PageIndexCache {
    @JvmField
    val entries = HashMap<String, PageIndexEntry>()
}
