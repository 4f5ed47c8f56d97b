/*
 * A list view of downloadable contents that shows its rows through ElveTiaAdapter and turns events
 * from the shared DownloadListManager into a per-row SyncState. onFinishInflate wires up the
 * manager, grid layout, adapter and retry view. The manager's listener is set to this view on
 * inflate and on attach, and cleared on detach only if it still points here. Each event becomes a
 * SyncState keyed by contentId, posted to the main thread before it reaches the adapter. Retry
 * taps and finished imports go out to the host through elveTiaDownloadListListener.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui.elveTia

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.isGone
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.control.ViewMetrics
import app.downloadmanager.DownloadResponse
import com.belvirix.flexcilnote.derivedproduct.network.ui.BelvirixSconnNetworkStateView
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import elvetia.ElveTiaAdapter
import elvetia.DownloadEventListener
import elvetia.DownloadListActions
import elvetia.DownloadListListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import networkstate.NetworkRetryListener
import response.EduDigitalContentsItem
import response.SyncMode
import response.SyncState

class EduElveTiaDownloadListLayout(context: Context, attributeSet: AttributeSet?): FrameLayout(context, attributeSet) {

    /**
     * Assigned in onFinishInflate; setElveTiaListItem or onConfigurationChanged called before that
     * would throw.
     */
    lateinit var downloadListItemAdapter: ElveTiaAdapter
    var downloadListManager : DownloadListManager? = null
    var recyclerView: RecyclerView? = null
    private var networkStateView: BelvirixSconnNetworkStateView? = null
    var layoutManager: GridLayoutManager? = null
    /**
     * Only its size is read here, through selectedItemCount.
     */
    val selectedItems: ArrayList<Any> = arrayListOf()
    var elveTiaDownloadListListener: DownloadEventListener? = null

    /**
     * Replaced by reference in setElveTiaListItem rather than filled in place.
     */
    var elveTiaItems = mutableListOf<EduDigitalContentsItem>()
        private set

    var pendingRefresh = false

    /** Whether the list is in edit mode; the host activity keeps it in step with its own mode. */
    var isEditMode = false

    private val itemClickListener = DownloadListActions(this)

    val selectedItemCount: Int
        get() = selectedItems.size

    val itemCount: Int
        get() = elveTiaItems.size

    fun showRetryView(errorMessage: String?) {

        // Launched on Main so it can be called from any thread; if networkStateView was not found,
        // nothing is shown.
        CoroutineScope(Dispatchers.Main).launch {

            val networkStateView = networkStateView
            if (networkStateView != null) {
                with(networkStateView) {
                    retryContainer.isGone = false
                    // A null message shows a fixed fallback text.
                    retryMessageView.text = errorMessage?: "errorMessage is empty"
                }
            }
        }
    }
    @SuppressLint("NotifyDataSetChanged")
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val params = ViewMetrics
        // A compact layout skips both the rebinding and the recording of orientation.
        if (params.isCompactLayout()) {
            return
        }
        // Runs only if a recycler view was found earlier; if the lookup below finds nothing,
        // recyclerView stays null afterwards.
        if (recyclerView != null) {
            recyclerView?.removeAllViews()
            recyclerView = null

            recyclerView = findViewById<View>(R.id.id_itemlist_recyclerview) as? RecyclerView
            recyclerView?.layoutManager = layoutManager
            recyclerView?.adapter = downloadListItemAdapter
        }

        // Orientation is recorded before the full refresh of every row.
        params.orientation = newConfig.orientation
        downloadListItemAdapter.notifyDataSetChanged()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The first call builds the shared manager from this view's context; later calls return
        // that same manager.
        downloadListManager = DownloadListManager.factory.getInstance(context)
        downloadListManager?.listener = downloadEventListener

        layoutManager = GridLayoutManager(context, 1)

        downloadListItemAdapter = ElveTiaAdapter(context)
        downloadListItemAdapter.listener = itemClickListener

        networkStateView = findViewById<View>(R.id.id_network_state_view) as? BelvirixSconnNetworkStateView

        networkStateView?.setOnNetworkStateListener(object : NetworkRetryListener {
            override fun onRetry() {
                elveTiaDownloadListListener?.onRetry()
            }
        })
        recyclerView = findViewById<View>(R.id.id_digital_content_list_recyclerview) as? RecyclerView

        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = downloadListItemAdapter
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-attaching restores the listener that detaching cleared, so events go to the layout
        // that attached most recently.
        downloadListManager?.listener = downloadEventListener
    }

    override fun onDetachedFromWindow() {
        // The identity check lets another layout keep the listener if it has since taken it over.
        if (downloadListManager?.listener === downloadEventListener) {
            downloadListManager?.listener = null
        }
        super.onDetachedFromWindow()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setElveTiaListItem(list: MutableList<EduDigitalContentsItem>) {
        // The old instance is cleared first, so passing the list that elveTiaItems already holds
        // leaves the view empty.
        elveTiaItems.clear()
        elveTiaItems = list

        // The adapter gets its own copy of the elements, so later changes to list do not reach it.
        downloadListItemAdapter.items.clear()
        downloadListItemAdapter.items.addAll(elveTiaItems)

        downloadListItemAdapter.notifyDataSetChanged()
        recyclerView?.apply {
            // The recycler view is hidden when there are no items.
            isGone = elveTiaItems.isEmpty()
        }
    }

    /**
     * Stores the state on the adapter's item so rows bound later show it; a row already on
     * screen is updated in place, and an off-screen or missing row just returns.
     */
    private fun syncStateToListAdapter(key: String, state: SyncState?) {

        // A null state is ignored.
        state?.let { downloadListItemAdapter.updateDownloadInfo(key, it) }

    }

    private val downloadEventListener = object : DownloadListListener {
        // loadingFailHandler forwards to onDownloadCancelled, which posts its own NONE state for
        // the same contentId, and the post below sets NONE again.
        override fun onDownloadFailed(download: DownloadResponse) {
            post {
                loadingFailHandler(download)
            }

            // A response without contentId gives the key "", which matches no row.
            val contentId = download.extras.getString("contentId", "")
            val state = SyncState().apply {
                mode = SyncMode.NONE
            }
            post { syncStateToListAdapter(contentId, state) }
        }

        override fun onDownloadCompleted(download: DownloadResponse) {
            val contentId = download.extras.getString("contentId", "")
            val state = SyncState().apply {
                mode = SyncMode.COMPLETED
            }
            post { syncStateToListAdapter(contentId, state) }
        }

        override fun onContentImported(download: DownloadResponse) {

            // Template data is reloaded only for "template" downloads.
            val isTemplate = download.extras.getString("doctype", "") == "template"

            if (isTemplate) {
                TemplateDataController.load(context)
            }

            // The host is told about every imported download, whatever its type.
            elveTiaDownloadListListener?.onActivityActionRequested()

            val doneHandler = {
                elveTiaDownloadListListener?.onDownloadFinished(download.extras.getString("contentName", ""))
            }

            val contentId = download.extras.getString("contentId", "")
            val state = SyncState().apply {
                mode = SyncMode.NONE
            }

            post { syncStateToListAdapter(contentId, state) }


            // Only "pdf" downloads report onDownloadFinished with their contentName; templates and
            // sticker packs do not.
            if(download.extras.getString("doctype", "") == "pdf") {
                doneHandler()
            }
        }

        override fun onDownloadCancelled(download: DownloadResponse) {
            val contentId = download.extras.getString("contentId", "")
            val state = SyncState().apply {
                mode = SyncMode.NONE
            }
            post { syncStateToListAdapter(contentId, state) }
        }

        override fun onDownloadProgress(download: DownloadResponse, order: Int) {
            val contentId = download.extras.getString("contentId", "")
            val state = SyncState().apply {
                mode = SyncMode.DOWNLOADING
                // order carries the manager's progress value, so a progress of 40 becomes
                // DOWNLOADING with order 40.
                this.order = order
            }
            post { syncStateToListAdapter(contentId, state) }
        }
    }

    private fun loadingFailHandler(download: DownloadResponse? = null) {
        // A null download returns without posting anything.
        downloadEventListener.onDownloadCancelled(download ?: return)
    }
}
