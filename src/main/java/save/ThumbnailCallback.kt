/*
 * Saves page bitmaps under the user cache's Documents folder by handing them to a
 * FileTaskHandler's thumbnail save queue. saveBitmap creates the document folder when it is
 * missing, builds the page path and wraps onSaved for the queue. The other two public methods only
 * forward to saveBitmap.
 */
package save

import android.graphics.Bitmap
import app.drawing.model.StoragePaths
import java.io.File

class ThumbnailCallback(
    private val cache: FileTaskHandler
) : PageImageStore {

    override fun saveBitmap(
        docKey: String,
        pageKey: String,
        bitmap: Bitmap?,
        onSaved: () -> Unit
    ) {
        try {
            // For docKey "A" and pageKey "p1" the page path becomes userCachePath/Documents/A/p1.
            val baseDir = String.format("%s/%s", StoragePaths.userCachePath, "Documents")
            val docDir = String.format("%s/%s", baseDir, docKey)

            val docDirFile = File(docDir)
            // The document folder and any missing parents are created on demand.
            if (!docDirFile.exists()) {
                docDirFile.mkdirs()
            }

            val pagePath = String.format("%s/%s", docDir, pageKey)
            val callback = OnSavedCallback(onSaved)
            cache.queuePdfThumbnailSave(pagePath, bitmap, callback)
        } catch (_: Exception) {
            // Suppress any exceptions during save
        }
    }

    /** A page rendered for a missing thumbnail: the bitmap is saved and onSaved reloads the row. */
    fun onThumbnailRendered(docKey: String, pageKey: String, bitmap: Bitmap?, onSaved: () -> Unit) =
        saveBitmap(docKey, pageKey, bitmap, onSaved)

    /** The page loader's name for [saveBitmap]. */
    fun setPageBitmap(docKey: String, pageKey: String, bitmap: Bitmap?, onSaved: () -> Unit) =
        saveBitmap(docKey, pageKey, bitmap, onSaved)

    /**
     * Adapts onSaved to the Function0 the queue takes; invoking it just calls onSaved.
     */
    private class OnSavedCallback(
        private val onSaved: () -> Unit
    ) : Function0<Unit> {
        override fun invoke() {
            onSaved.invoke()
        }
    }
}
