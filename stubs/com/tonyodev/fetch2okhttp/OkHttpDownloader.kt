// Stand-in for com.tonyodev.fetch2:fetch2okhttp (OkHttpDownloader), which no registry here serves:
// hands Fetch the OkHttp client to download with. Each file goes in one sequential stream.
package com.tonyodev.fetch2okhttp

import com.tonyodev.fetch2core.Downloader
import okhttp3.OkHttpClient

class OkHttpDownloader(
    val client: OkHttpClient?,
    val fileDownloaderType: Downloader.FileDownloaderType,
) : Downloader
