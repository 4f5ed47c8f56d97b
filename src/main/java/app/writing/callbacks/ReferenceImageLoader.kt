package app.writing.callbacks

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.ActivityUtils
import tordadex.ImageCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Waits until a file is no longer pending save, then decodes it, caches the bitmap under cacheKey
 * and delivers it to onLoaded on the main dispatcher.
 */
suspend fun getReferenceImage(
    filePath: String,
    cacheKey: String,
    onLoaded: (Bitmap) -> Unit
) {
    var attemptCount = 0
    val maxAttempts = 10

    // 다른 곳에서 파일을 불러오는 중이면 잠시 기다렸다가 다시 확인한다.
    while (attemptCount < maxAttempts) {
        // The check runs after each 100 ms pause, up to 10 times, for about one second in all. If
        // the path is still pending after that, nothing is loaded.
        delay(100)
        if (!ImageCache.pendingSaves.contains(filePath)) {
            if (ActivityUtils.fileExists(filePath)) {
                val decodedBitmap = BitmapFactory.decodeFile(filePath)
                decodedBitmap?.let {
                    ImageCache.cacheBitmap(it, cacheKey)
                    CoroutineScope(Dispatchers.Main).launch {
                        onLoaded(it)
                    }
                }
            }
            // Once the path is no longer pending, the function returns whether or not the file
            // existed or decoded.
            return
        }
        attemptCount++
    }
}
