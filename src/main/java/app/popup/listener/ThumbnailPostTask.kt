package app.popup.listener

// Posts a refresh of the page thumbnail to the view once the loader is done.
class ThumbnailPostTask(
    private val holder: ThumbnailRenderer,
    private val docKey: String,
    private val pageKey: String
) : () -> Unit {
    override fun invoke() {
        // Runs on the view's thread; the holder may be rebound to another document before the post
        // runs.
        holder.view.post {
            // ignore results for another document
            if (holder.docKey != docKey) return@post
            // Passing null makes the renderer reload the thumbnail from the cached file instead of
            // using a bitmap.
            holder.setPageBitmap(null, pageKey)
        }
    }
}
