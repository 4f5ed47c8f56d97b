package app.pagemenu

/** Add-page options of the page grid when nothing waits to be pasted. */
interface AddPageListener : addpage.AddPageListener {
    fun onPageSelected(i: Int, fileKey: String)
    fun onDismiss()
    fun copyPages()
    fun deletePages()
}
