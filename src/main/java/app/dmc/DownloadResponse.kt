/*
 * Gson model of a download reply: entries each carrying file, name and password strings.
 */
package app.dmc

import com.google.gson.annotations.SerializedName


data class DownloadResponse(val downloadUrls: List<DownloadUrl>) {
  data class DownloadUrl(
    @SerializedName("file") var file: String,
    @SerializedName("name") var name: String,
    @SerializedName("password") var password: String,
  )
}
