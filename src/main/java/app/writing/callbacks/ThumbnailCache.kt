package app.writing.callbacks

import android.graphics.Bitmap

/**
 * Previews of the targets that annotations link to, by link uri, kept for the process so the side
 * annotation list decodes each image and reads each text once. Used on the main thread only.
 */
object ThumbnailCache {
    val bitmaps: MutableMap<String, Bitmap> = HashMap()

    val texts: MutableMap<String, String?> = HashMap()
}
