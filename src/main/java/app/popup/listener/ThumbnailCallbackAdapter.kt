package app.popup.listener

import android.graphics.Bitmap

// Hands the thumbnail load callback to the activity as its result function.
class ThumbnailCallbackAdapter(
    private val callback: (
        resultDocKey: String, resultPageKey: String,
        bitmap: Bitmap?
    ) -> Unit
) : (String, String, Bitmap?) -> Unit {
    /**
     * Keeps the argument order unchanged, so the wrapped function sees exactly the document key,
     * page key and bitmap it was given.
     */
    override fun invoke(
        resultDocKey: String, resultPageKey: String,
        bitmap: Bitmap?
    ) {
        callback(resultDocKey, resultPageKey, bitmap)
    }
}
