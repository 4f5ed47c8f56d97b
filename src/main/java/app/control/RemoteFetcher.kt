package app.control

import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class RemoteFetcher(context: AppCompatActivity) {
    val context: Context = context

    init {
        OkHttpClient()
    }

    suspend fun copyToMediaStore(
        request: String,
        mimeType: String,
        fileName: String,
        downloadCallback: DownloadCallback?
    ) {
        // MediaStore work is only done on API 29 and above; on older versions nothing happens and
        // the callback is never called.
        if (Build.VERSION.SDK_INT >= 29) {
            withContext(
                Dispatchers.IO,
                EmailLoginCoroutine(
                    this,
                    request,
                    downloadCallback,
                    mimeType,
                    fileName,
                    null
                )
            )
        }
    }
}
