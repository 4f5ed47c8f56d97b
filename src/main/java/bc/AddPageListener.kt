package bc

/** Add-page options offered while copied pages wait to be pasted. */
interface AddPageListener : addpage.AddPageListener {
    fun onPagesOrientationChanged(page: Int, fileKey: String)
    /** Pasting is about to start: the target is remembered. */
    fun onPreparePaste()
    fun onStartPaste()
    /** Pasting was declined: a plain page is added instead. */
    fun onPasteCancelled()
}
