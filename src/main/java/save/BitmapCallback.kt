package save

import android.graphics.Bitmap

/** Receives the thumbnails that the file task handler loads for a page. */
interface BitmapCallback {
    /** The page has no usable thumbnail: the receiver renders it and may save it through [callback]. */
    fun requestRender(pageKey: String, callback: ThumbnailCallback?)

    fun onBitmapLoaded(bitmap: Bitmap?, pageKey: String)
}
