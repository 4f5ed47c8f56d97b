package app.draroria

import com.tonyodev.fetch2.Request

/**
 * One course's downloads, queued in FetchManager under the course id; the head group is started
 * once and stays at the head until its downloads end.
 */
class DownloadGroup {
    var groupId: Int = 0
    var downloads: ArrayList<Request> = ArrayList()
    var started: Boolean = false
}
