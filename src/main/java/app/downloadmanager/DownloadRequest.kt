/*
 * Describes one download to queue: source URL, target path, group and extras.
 */
package app.downloadmanager

import com.belvirix.flexcilnote.downloadmanager.Extras

data class DownloadRequest(
    val groupId: Int,
    val downloadUrl: String,
    val destinationUrl: String,
    val extras: Extras
)
