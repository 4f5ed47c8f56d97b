/*
 * requestRender asks the hosting activity to load a thumbnail. The result goes to the given
 * ThumbnailCallback, and a task posted to the view then calls back here with a null bitmap for
 * that page. On null, onBitmapLoaded reads the page's file from the document's cache folder
 * instead.
 */
package app.popup.listener

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.document.core.BitmapCache
import app.drawing.model.StoragePaths
import com.belvirix.androidpdfium.util.Size
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.writingView.belradex.navgations.AnnotatedThumbnailImageView
import geometry.FileStorage
import save.BitmapCallback
import save.ThumbnailCallback
import java.io.File

// Shows page thumbnails in a navigation item, falling back to the cached thumbnail file.
class ThumbnailRenderer(
    val view: AnnotatedThumbnailImageView,
    val docKey: String
) : BitmapCallback {

    fun setPageBitmap(bitmap: Bitmap?, pageKey: String) = onBitmapLoaded(bitmap, pageKey)

    override fun onBitmapLoaded(bitmap: Bitmap?, pageKey: String) {
        // Drops results for a page that the recycled view no longer shows.
        if (view.thumbnailPageKey == pageKey) {
            val size: Size
            if (bitmap != null) {
                view.setImageBitmap(BitmapCache.cacheBitmap(docKey, pageKey, bitmap))
                // The page size is taken from the bitmap's pixels only when the view fits its
                // shadow to the image.
                if (!view.shadowFitToImageSize) {
                    return
                }
                size = Size(bitmap.width, bitmap.height)
            } else {
                // load from cache
                val dirPath = String.format(
                    "%s/%s",
                    String.format("%s/%s", StoragePaths.userCachePath, "Documents"), docKey
                )
                val dir = File(dirPath)
                // Creates the document's cache folder if it is absent; in that case the file check
                // below fails and the method returns.
                if (!dir.exists()) {
                    dir.mkdirs()
                }

                // Any file or decode error is logged and treated as no bitmap, which leaves the
                // current image in place.
                val bm = try {
                    val fname = FileStorage.joinPath(dirPath, pageKey + "_a")
                    val thumbFile = File(fname)
                    if (thumbFile.exists()) {
                        val thumb = BitmapFactory.decodeFile(fname)
                        FileStorage.prepareBitmap(thumb)
                    } else null
                } catch (ex: Exception) {
                    ex.printStackTrace(); null
                }

                if (bm == null) {
                    return
                }
                view.setImageBitmap(bm)
                if (!view.shadowFitToImageSize) {
                    return
                }
                size = Size(bm.width, bm.height)
            }
            view.setPageSize(size)
        }
    }

    override fun requestRender(pageKey: String, callback: ThumbnailCallback?) {
        val wrapped = ThumbnailLoadCallback(callback, this)
        val act = view.context as? WritingViewActivity
        act?.loadPageThumbnail(docKey, pageKey, ThumbnailCallbackAdapter(wrapped))
    }
}
