/*
 * Carries one download event to a listener: the request's fields plus progress, a status and an
 * error message.
 */
package app.downloadmanager

import com.belvirix.flexcilnote.downloadmanager.Extras

data class DownloadResponse(
        val groupId: Int,
        val url: String,
        val file: String,
        val extras: Extras,
        val progress: Int = 0,
        val downloadStatus: DownloadStatus = DownloadStatus.NONE,
        var errorMessage:String = "ERROR"
    )
