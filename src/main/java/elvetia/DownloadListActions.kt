/*
 * Handles three actions for the download list: starting a download, reporting whether an item's id
 * is already held by the layout's download manager, and redrawing one row's progress ring in
 * place. startDownload runs its checks in a fixed order: network, null item, content already
 * present, id already tracked. Only after all of them pass does it mark the row QUEUED through the
 * adapter and launch a DownloadCoroutine on the IO dispatcher. The adapter calls matchesFilter and
 * updateProgressView back, so the layout, its adapter and its manager are shared by both classes.
 */
package elvetia

import android.content.Context
import android.view.View
import android.widget.Toast
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import response.EduDigitalContentsItem

class DownloadListActions(val layout: com.belvirix.flexcilnote.derivedproduct.education.ui.elveTia.EduElveTiaDownloadListLayout) : DownloadItemActionListener {
    override fun startDownload(elveTia: EduDigitalContentsItem?) {
        val connMgr =
            layout.context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        var isConnected: Boolean
        val network = connMgr.activeNetwork
        val capabilities = if (network != null) connMgr.getNetworkCapabilities(network) else null
        // Only an active network with Wi-Fi, cellular or Ethernet transport counts as connected. A
        // missing network, missing capabilities or any other transport shows the connection error
        // toast and starts nothing.
        if (capabilities != null &&
            (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET))
        ) {
            isConnected = true
        } else {
            isConnected = false
        }
        if (!isConnected) {
            Toast.makeText(
                layout.context,
                layout.context.getString(
                    com.belvirix.flexcilnote.edu.R.string.err_failed_connect_network
                ),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (elveTia == null) return
        val contentId = elveTia.id
        // If either lookup reports this content id, the already-downloaded message is shown and no
        // download is queued.
        if (TemplateDataController.findItemBycontentId(contentId) == true ||
            androidx.activity.ActivityUtils.createStickerItem().hasContent(contentId)
        ) {
            Toast.makeText(
                layout.context,
                layout.context.getString(
                    com.belvirix.flexcilnote.edu.R.string.sconn_content_msg_already_downloaded
                ),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val downId = elveTia.idHash()
        // An id the manager already holds returns silently, so repeated taps do not launch a
        // second coroutine for the same item.
        if (layout.downloadListManager?.containsDownloadId(downId) == true) {
            return
        }

        // Mode QUEUED is not DOWNLOADING, so the adapter calls notifyItemChanged, and
        // onBindViewHolder redraws the row with its ring at 0 before the coroutine starts.
        val downloadInfo = response.SyncState()
        downloadInfo.mode = response.SyncMode.QUEUED
        layout.downloadListItemAdapter.updateDownloadInfo(contentId, downloadInfo)

        val gm = layout.downloadListManager ?: return

        val dcoroutine = DownloadCoroutine(
            layout.context, elveTia,
            gm
        )
        CoroutineScope(Dispatchers.IO).launch(block = dcoroutine)
    }

    override fun matchesFilter(contentItem: response.EduDigitalContentsItem): Boolean {
        val downId = contentItem.idHash()
        return layout.downloadListManager?.containsDownloadId(downId) == true
    }

    /**
     * Returning true tells ElveTiaAdapter.updateDownloadInfo the row needs no rebind, so it skips
     * notifyItemChanged. Returning false makes the adapter fall back to a full rebind.
     */
    override fun updateProgressView(index: Int): Boolean {
        val lm = layout.layoutManager ?: return false
        val fPos = lm.findFirstVisibleItemPosition()
        val lPos = lm.findLastVisibleItemPosition()
        // A row outside the visible range draws nothing and returns true, for example index 15
        // while rows 3 to 10 show. onBindViewHolder draws its progress from item.sync when it
        // scrolls in.
        if (index < fPos || index > lPos) return true

        try {
            val viewHolder =
                layout.recyclerView?.findViewHolderForAdapterPosition(index) ?: return false
            val progressView = viewHolder.itemView.findViewById<View?>(
                com.belvirix.flexcilnote.edu.R.id.id_download_digital_content_progressBar
            )
            val progressBar =
                progressView as? com.belvirix.flexcilnote.ui.CircularProgressBar ?: return false

            val item = layout.downloadListItemAdapter.getItem(index) ?: return false
            // DOWNLOADING uses the sync order field as the percentage, COMPLETED shows 100, and
            // NONE or QUEUED show 0. Any other mode, or a null sync, gives -1.
            val progress = item.sync?.let {
                when (it.mode) {
                    response.SyncMode.DOWNLOADING -> it.order
                    response.SyncMode.COMPLETED -> 100
                    response.SyncMode.NONE, response.SyncMode.QUEUED -> 0
                    else -> -1
                }
            } ?: -1

            progressBar.setProgress(progress)
            progressBar.setVisibility(View.VISIBLE)
            progressBar.invalidate()
        } catch (e: Exception) {
            return false
        }

        return true
    }

}
