package app.dmc

import gk.c_2

internal data class DMCDownloadResponse(val downloadUrls: List<DownloadUrl>) {
  data class DownloadUrl(
    @c_2("file") var file: String,
    @c_2("name") var name: String,
    @c_2("password") var password: String,
  )
}
