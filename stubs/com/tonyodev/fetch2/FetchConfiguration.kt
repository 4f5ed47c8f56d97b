// Stand-in for com.tonyodev.fetch2:fetch2 (FetchConfiguration), which no registry here serves.
package com.tonyodev.fetch2

import android.content.Context
import com.tonyodev.fetch2core.Downloader

class FetchConfiguration private constructor(
    val namespace: String,
    val concurrentLimit: Int,
    val downloader: Downloader?,
) {
    class Builder(context: Context) {
        private var namespace = "LibGlobalFetchLib"
        private var concurrentLimit = 1
        /**
         * When no downloader is set, this stub leaves it null, unlike Fetch, whose builder
         * defaults to an HttpURLConnection-based downloader.
         */
        private var downloader: Downloader? = null

        fun setNamespace(namespace: String): Builder {
            this.namespace = namespace
            return this
        }

        fun setDownloadConcurrentLimit(limit: Int): Builder {
            concurrentLimit = limit
            return this
        }

        fun setDownloader(downloader: Downloader): Builder {
            this.downloader = downloader
            return this
        }

        fun build(): FetchConfiguration = FetchConfiguration(namespace, concurrentLimit, downloader)
    }
}
