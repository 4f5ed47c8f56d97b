/*
 * Keeps page thumbnails in memory, grouped by document key and then page key, and falls back to
 * decoding page images from the user cache folder on disk. Reads try getCachedThumbnail first. On
 * a miss, getThumbnail decodes the file and requestThumbnail asks SaveManager's handler to load
 * it, and either result is stored through putThumbnail. Bitmaps are shrunk whenever FileStorage
 * reports them over its size limit. Entries can be removed per document, per page, or by trimming
 * to a page count, and several members only forward to others under other names.
 */
package app.document.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.ArrayMap
import android.view.View
import app.drawing.model.StoragePaths
import app.pdf.session.CacheRegistry
import app.settings.ConfigManager
import save.BitmapCallback
import save.SaveManager
import save.ThumbnailCallback
import save.UpdateListener
import geometry.FileStorage
import java.io.File

object BitmapCache {

    /**
     * Holds one document's page bitmaps keyed by page key; this object's methods change it only
     * while holding the lock on cache.
     */
    class CacheEntry {
        val pages = ArrayMap<String, Bitmap>()

        /** The page bitmaps by page key, as the editor clears them on teardown. */
        val items: ArrayMap<String, Bitmap> get() = pages
    }

    /**
     * Maps each document key to its page entry; each method here that reads or changes it
     * synchronizes on this map.
     */
    val cache = ArrayMap<String, CacheEntry>()

    /**
     * 썸네일 -> 캐시 등록 / limit MAX SIZE 넘는 이미지는 자동 리사이즈로 동작
     */
    fun putThumbnail(documentKey: String, pageKey: String, bitmap: Bitmap?): Boolean {
        // A null bitmap is refused with false, leaving the cache unchanged.
        val bitmap = bitmap ?: return false
        synchronized(cache) {
            var entry = cache[documentKey]
            if (entry == null) {
                // The page-count limit is checked only when a new document is added, and at most
                // one document is dropped per call, so the total can stay above 256; for example,
                // 300 cached pages lose only the entry at index 0.
                var count = 0
                cache.forEach { (_, e) ->
                    count += e.pages.size
                }
                if (count > 256) {
                    // Index 0 of an ArrayMap follows the order of key hash codes, not the order in
                    // which documents were added.
                    val oldestKey = cache.keyAt(0)
                    cache.remove(oldestKey)
                }
                entry = CacheEntry()
                cache[documentKey] = entry
            }
            // An oversized bitmap is stored as the smaller copy that limitBitmapSize returns; a
            // null from it throws here.
            entry!!.pages[pageKey] = if (FileStorage.helper.isWithinSizeLimit(bitmap)) bitmap else FileStorage.helper.limitBitmapSize(bitmap)!!
        }
        return true
    }

    /** 저장된 `_a` 이미지가 있으면 썸네일 위에 덧그려 반환 */
    fun overlayStoredThumb(docKey: String, pageKey: String, thumb:Bitmap?)
            : Bitmap?{
        // A null thumbnail returns null without touching disk.
        if(thumb == null){return null}
        val cacheFolder: File =
            File(String.format("%s/%s", StoragePaths.userCachePath, "Documents"),docKey)
        if (!cacheFolder.exists()) {
            cacheFolder.mkdirs()
        }
        try {
            val orgBitmapFilePath =  FileStorage.helper.joinPath(cacheFolder.toString(), pageKey + "_a")
            val userNote = File(orgBitmapFilePath)
            var userBitmap: Bitmap? = null
            if (userNote.exists()) {
                userBitmap =  FileStorage.helper.limitBitmapSize(BitmapFactory.decodeFile(orgBitmapFilePath))
            }
            userBitmap?.let{ bitmap->
                val canvasBitmap =  thumb.copy(ConfigManager.bitmapConfig, true)
                val canvas  = android.graphics.Canvas(canvasBitmap)
                // The stored image is stretched over the whole thumbnail copy, so a 200x300 image
                // on a 100x150 thumbnail is drawn at half size; the passed thumbnail itself stays
                // unchanged.
                canvas.drawBitmap(bitmap, android.graphics.Rect(0,0,bitmap.width ,bitmap.height )
                    , android.graphics.Rect(0,0,canvasBitmap.width ,canvasBitmap.height )
                    , SaveManager.paint)
                return canvasBitmap
            }
        } catch (e: Exception) {
            // Exceptions are printed and the unchanged thumbnail is returned.
            e.printStackTrace()
        }
        return thumb
    }

    /** Get cached thumbnail if available */
    fun getCachedThumbnail(documentKey: String, pageKey: String): Bitmap? {
        synchronized(cache) {
            // Returns null when the document or its page is not cached.
            cache[documentKey]?.let { entry ->
                synchronized(entry) {
                    return entry.pages[pageKey]
                }
            }
        }
        return null
    }

    /**
     * 썸네일 -> (memory cache miss) / (file decode)
     * 리턴하는 썸네일 limit max size 넘는 이미지 리사이징
     * **/
    fun getThumbnail(documentKey: String, pageKey: String): Bitmap? {
        var bitmap = getCachedThumbnail(documentKey, pageKey)
        if (bitmap == null) {
            // Uses the same folder layout as overlayStoredThumb but without the _a suffix, and the
            // folder is not created here.
            val cacheFolder = String.format("%s/%s", String.format("%s/%s", StoragePaths.userCachePath, "Documents"), documentKey)
            val filePath = FileStorage.helper.joinPath(cacheFolder, pageKey )
            val isFileExist = File(filePath).exists()

            if (isFileExist) {
                bitmap = FileStorage.helper.limitBitmapSize(BitmapFactory.decodeFile(filePath))
            }
            bitmap?.let {
                // The registry value is used as a rotation in degrees; 0 caches the image as
                // decoded, while 90 gives a rotated copy with width and height swapped.
                val scale = CacheRegistry.getPageScale(documentKey, pageKey)
                if (scale != 0f) {
                    bitmap = rotateBitmap(it, scale)
                }
                // The rotated bitmap is cached, so later hits skip both the decode and the
                // rotation.
                putThumbnail(documentKey, pageKey, bitmap)
            }
        }

        // The local bitmap stays unshrunk even when putThumbnail stored a smaller copy, so the
        // size limit is applied again before returning.
        if (bitmap != null && !FileStorage.helper.isWithinSizeLimit(bitmap!!)) {
            return FileStorage.helper.limitBitmapSize(bitmap)
        }
        return bitmap
    }


    /** 썸네일 전용 단일요청 */
    fun requestThumbnail(documentKey: String, pageKey: String, view: View, callback: BitmapCallback) {
        val cachedBitmap = getCachedThumbnail(documentKey, pageKey)
        // A memory hit answers at once on the caller's thread without any load.
        if (cachedBitmap != null) {
            callback.onBitmapLoaded(cachedBitmap, pageKey)
            return
        }
        // With no handler set, nothing is loaded; bitmaps the handler loads are cached under the
        // key it passes back before the caller is told.
        SaveManager.handler?.loadThumbnailToView(documentKey, pageKey, view, object : BitmapCallback {
            override fun onBitmapLoaded(bitmap: Bitmap?, key: String) {
                bitmap?.let { putThumbnail(documentKey, key, it) }
                callback.onBitmapLoaded(bitmap, key)
            }

            override fun requestRender(key: String, error: ThumbnailCallback?) {
                callback.requestRender(key, error)
            }
        })
        callback.onBitmapLoaded(cachedBitmap, pageKey)

    }

    /** Update listener 설정 (핸들러가 있을 경우) */
    fun setUpdateListener(totalItems: Int, onUpdateTemplate: () -> Unit) {
        val handler = SaveManager.handler
        // The counter and flag are captured by the listener and shared across its calls.
        var countUpdate = 0
        var didFinish = false

        // Without a handler, the existing listener is left as it is.
        if (handler != null) {
            SaveManager.updateListener = object : UpdateListener {
                override fun onFinished() {
                    onUpdateTemplate()
                    didFinish = true
                }

                override fun onItemUpdated() {
                    // onUpdateTemplate fires when the count reaches totalItems - 1, for example on
                    // the 4th update for 5 items, unless onFinished already ran; onFinished fires
                    // it again regardless.
                    countUpdate++
                    if (!didFinish && totalItems - 1 == countUpdate) {
                        onUpdateTemplate()
                    }
                }
            }
        }
    }

    /** 특정 문서 캐시 제거 */
    fun removeDocument(documentKey: String) {
        synchronized(cache) {
            // Missing keys are ignored.
            cache[documentKey]?.let { entry ->
                entry.pages.clear()
                cache.remove(documentKey)
            }
        }

    }

    fun rotateBitmap(bitmap: Bitmap, degree: Float): Bitmap {
        val matrix = android.graphics.Matrix()
        matrix.setRotate(degree)
        // createBitmap applies the rotation with filtering and sizes the result to the rotated
        // bounds.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** The cache itself, document key to its pages; lock it while changing it. */
    val cacheMap: ArrayMap<String, CacheEntry> get() = cache

    /**
     * Same as requestThumbnail.
     */
    fun loadThumbnail(documentKey: String, pageKey: String, view: View, callback: BitmapCallback) =
        requestThumbnail(documentKey, pageKey, view, callback)

    /** Stores the bitmap and returns the instance the cache now holds (shrunk when oversized). */
    fun putBitmap(documentKey: String, pageKey: String, bitmap: Bitmap?): Bitmap? {
        putThumbnail(documentKey, pageKey, bitmap)
        // Falls back to the argument when nothing was stored, so a null input returns null.
        return getCachedThumbnail(documentKey, pageKey) ?: bitmap
    }

    /**
     * Same as putBitmap.
     */
    fun cacheBitmap(documentKey: String, pageKey: String, bitmap: Bitmap?): Bitmap? = putBitmap(documentKey, pageKey, bitmap)

    /**
     * Same as removeDocument.
     */
    fun clearDocument(documentKey: String) = removeDocument(documentKey)

    /** Drops one page's bitmap; a document left with no pages leaves the cache. */
    fun evictPage(documentKey: String, pageKey: String) {
        synchronized(cache) {
            val entry = cache[documentKey] ?: return
            entry.pages.remove(pageKey)
            if (entry.pages.isEmpty()) cache.remove(documentKey)
        }
    }

    /**
     * Only rotates by degree through rotateBitmap.
     */
    fun scaleBitmap(bitmap: Bitmap, degree: Float): Bitmap = rotateBitmap(bitmap, degree)

    /**
     * Drops whole documents, oldest index first, until at most [maxPages] pages stay cached, then
     * runs [onTrimmed].
     */
    fun trimCache(maxPages: Int, onTrimmed: () -> Unit) {
        synchronized(cache) {
            // The page total is recomputed after each removal; for example, maxPages 10 with
            // documents of 6 and 8 pages removes index 0 once and stops when the sum is at most
            // 10.
            while (cache.isNotEmpty() && cache.values.sumOf { it.pages.size } > maxPages) {
                cache.removeAt(0)
            }
        }
        // Runs after the lock is released, even when nothing was removed.
        onTrimmed()
    }
}
