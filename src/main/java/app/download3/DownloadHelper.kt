/*
 * Keeps a single lazily built DownloadHelper: create forwards to the companion's Factory, which
 * checks the volatile instance field without a lock, then checks again under a lock, and builds
 * the helper only if it is still null.
 */
package app.download3

import android.content.Context
import app.downloadmanager.DownloadListener
import app.downloadmanager.DownloadResponse
import app.downloadmanager.SystemDownloader
import java.lang.ref.WeakReference

class DownloadHelper{
    companion object{
        /**
         * Volatile makes the new instance visible to the unlocked first check in other threads.
         */
        @Volatile
        private var instance: DownloadHelper? = null
        val factory = Factory()

        /** The shared helper, built from [context] on first use. */
        fun create(context: Context): DownloadHelper? = factory.getInstance(context)
    }

    class Factory{
        fun getInstance(_context: Context): DownloadHelper?{
            if(instance == null){   // instance가 생성되어 있지 않다면
                // The lock is this Factory object, so only calls through the same Factory, like
                // the companion's, exclude each other.
                synchronized(this){ // 그때 동기화를 걸어주는 것
                    // Rechecked because another thread may have built the helper while this one
                    // waited for the lock.
                    if(instance == null){
                        SystemDownloader(WeakReference(_context))
                        WeakReference(_context)
                        instance = DownloadHelper()
                    }
                }
            }
            return instance
        }
    }

    init {
        object : DownloadListener {
            override fun onStarted(downloadResponse: DownloadResponse) {

            }

            override fun onCompleted(downloadResponse: DownloadResponse) {
                return
            }

            override fun onFailed(downloadResponse: DownloadResponse) {
            }

            override fun onProgress(downloadResponse: DownloadResponse) {
            }

            override fun onCancelled(downloadResponse: DownloadResponse) = Unit

        }
    }
}
