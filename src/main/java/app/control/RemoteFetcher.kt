/*
 * Copies a local file into the shared Downloads collection through MediaStore and reports the
 * result through a DownloadCallback. copyToMediaStore inserts the row and copies the bytes on the
 * IO dispatcher, then switches to Main for the callback.
 */
package app.control

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import java.io.File

class RemoteFetcher(context: AppCompatActivity) {
    val context: Context = context

    init {
        OkHttpClient()
    }

    /**
     * Copies the file at [request] into the shared Downloads collection as [fileName] and reports
     * the outcome to [downloadCallback] on the main thread.
     */
    suspend fun copyToMediaStore(
        request: String,
        fileName: String,
        mimeType: String,
        downloadCallback: DownloadCallback?
    ) {
        // Below Android 10 nothing happens and the callback is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val copied = withContext(Dispatchers.IO) {
                try {
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    }
                    val resolver = context.contentResolver
                    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                        ?: return@withContext false
                    val output = resolver.openOutputStream(uri) ?: return@withContext false
                    // [request] is read as a file path; use closes both streams even when the copy
                    // throws.
                    output.use { out -> File(request).inputStream().use { it.copyTo(out) } }
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }
            withContext(Dispatchers.Main) {
                // Both outcomes pass fileName; a null callback silently drops the result.
                if (copied) downloadCallback?.onSuccess(fileName) else downloadCallback?.onFailure(fileName)
            }
        }
    }
}
