package app.popup.listener

import android.graphics.Bitmap
import save.ThumbnailCallback

// Passes a loaded thumbnail on to the loader and refreshes the view afterwards.
class ThumbnailLoadCallback(
    private val loader: ThumbnailCallback?,
    private val holder: ThumbnailRenderer
) : (String, String, Bitmap?) -> Unit {
    override fun invoke(
        resultDocKey: String, resultPageKey: String,
        bitmap: Bitmap?
    ) {
        // With no loader nothing happens, and the refresh task is never posted.
        loader?.setPageBitmap(
            resultDocKey, resultPageKey, bitmap,
            ThumbnailPostTask(holder, resultDocKey, resultPageKey)
        )
    }
}
