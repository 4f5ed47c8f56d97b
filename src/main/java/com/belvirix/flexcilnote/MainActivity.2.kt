package com.belvirix.flexcilnote

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.SizeF
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.flexciljsonmodel.jsonmodel.document.b_2 as DocumentPage
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.FabMenuLayout
import com.belvirix.flexcilnote.filemanager.sidemenu.SideMenuLayout
import com.belvirix.flexcilnote.ui.DefaultProcessingProgressLayout
import com.belvirix.flexcilnote.ui.ballonpopup.BallonPopupContainer
import com.belvirix.flexcilnote.ui.modalpopup.ConfirmPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout
import com.belvirix.flexcilnote.ui.modalpopup.sync.SyncConfirmPopupWithOverwriteCaustionIconLayout
import com.belvirix.flexcilnote.ui.slideup.FileEditLayout
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import al.c0_2
import app.billing.BillingClientWrapper
import app.billing.BillingSetupListener
import app.control.KeyMaps
import common.UiConstants
import app.control.ViewMetrics
import app.documents.DocumentsFragment
import app.elvetia.EduElveTiaDownloadFragment
import events.EventHub
import app.callback.BaseFileFragment
import app.callback.Lifecycle
import host.ActivityHost
import java.lang.ref.WeakReference
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.mainui.FragmentType
import app.mainui.LifecycleLogObserver
import main.SyncConfirmPopupListener
import app.document.core.DocumentManager
import navigation.NavigationHost
import app.annotation.AppStartupHelper
import app.annotation.DocumentStore
import pdfprocess.PdfProcessingHost
import app.pdfpicker.PdfFilePicker
import popup.ConfirmPopupListener
import app.callbacks2.ViewStateController
import app.processing.listener.RecentFavoriteFragment
import app.drawing.model.DocumentRegistry
import app.cloudsync.CloudSyncObserver
import app.cloudsync.FeatureFlags
import sync.SyncCallback
import sync.SyncEventListener
import syncconflict.SyncConflictDecision
import app.trash.TrashFragment

class MainActivity : AppCompatActivity(), SyncEventListener, ActivityHost, EventHub.Listener, NavigationHost {
    var fabMenuLayout: FabMenuLayout? = null
    var ballonPopupContainer: BallonPopupContainer? = null
    var slideUpContainer: SlideUpContainerLayout? = null
    var modalPopupContainer: ModalPopupContainerLayout? = null
    var addFab: FloatingActionButton? = null
    var navigationButton: Button? = null
    var navigationImageButton: ImageButton? = null
    var mainContentView: View? = null
    var pdfFilePicker: PdfFilePicker? = null
    var processingProgressLayout: DefaultProcessingProgressLayout? = null
    var sideMenuLayout: SideMenuLayout? = null
    var fragments: SparseArray<BaseFileFragment>? = null
    var isViewerNavHidden: Boolean = false
    var currentFragment: BaseFileFragment? = null
    val lifecycleLogObserver: LifecycleLogObserver = LifecycleLogObserver()
    var isProcessingViewEnabled: Boolean = true
    val syncCallback: SyncCallback

    // Animates the width of a layout from startWidth to endWidth.
    class WidthAnimation : Animation() {
        var startWidth: Int = 0
        var endWidth: Int = 0
        var deltaWidth: Int = 0
        var targetView: LinearLayout? = null

        /**
         * Width grows linearly with interpolated time. For example, start 100 and end 300 give 200
         * at 0.5. With no target view, the frame does nothing.
         */
        public override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            val width = startWidth + (deltaWidth * interpolatedTime).toInt()
            if (targetView != null) {
                targetView!!.layoutParams.width = width
                targetView!!.requestLayout()
            }
        }

        public override fun finalize() {
            super.finalize()
            targetView!!.forceLayout()
        }

        override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
            super.initialize(width, height, parentWidth, parentHeight)
            // The delta is fixed here, so startWidth and endWidth must be set before the animation
            // starts. Changing them afterwards has no effect on the delta.
            deltaWidth = endWidth - startWidth
        }
    }

    inner class FragmentLifecycleListener : Lifecycle {
        override fun onDataChanged() {
            updateNavigationUi()
            updateFabVisibility()
        }

        override fun onSelectionChanged() {
            updateNavigationUi()
        }

        override fun onModeChanged() {
            updateNavigationUi()
        }
    }

    interface PdfProcessingCallback {
        fun onCancelled()

        fun isCancelled(): Boolean

        fun onCompleted()

        fun onMessage(title: String, message: String)

        fun onResult(result: PdfProcessingHost.Result)

        fun onProcessorReady(processor: WeakReference<PdfProcessor>)
    }

    fun verifyContentLicense(fileItemKey: String, keyMaps: KeyMaps?, onNotifyUpdatePassword: () -> Unit) {
        val fileItem = DocumentManager.findFileItem(fileItemKey, true)
        val contentKey: String? = fileItem?.getDocumentInfo()?.getContentKey()
        val onLicenseVerified: () -> Unit = {
            openFileItem(fileItem, fileItemKey, keyMaps, onNotifyUpdatePassword)
        }
        val onLicenseCheckFailed: () -> Unit = {
            CoroutineScope(Dispatchers.Main).launch {
                showLicenseCheckFailedMessage()
            }
        }
        // The file opens straight away when the content key is null, empty or already unlocked.
        // Only a non-empty key that is still locked goes through the checks below.
        if (!DocumentRegistry.isUnlocked(contentKey) && contentKey != null) {
            if (contentKey.length > 0) {
                // Paid content can only be verified with a network connection.
                var isConnected = false
                val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork: Network? = manager.activeNetwork
                if (activeNetwork != null) {
                    val networkCapabilities: NetworkCapabilities? = manager.getNetworkCapabilities(activeNetwork)
                    if (networkCapabilities != null) {
                        // Only Wi-Fi, cellular or Ethernet transports count as connected. A
                        // network with only some other transport is treated as offline, and the
                        // license check fails.
                        isConnected = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    }
                }
                if (isConnected && DocumentRegistry.isProductContent(contentKey)) {
                    val productId = DocumentRegistry.getProductId(contentKey)
                    if (productId != null) {
                        // The billing connection is asynchronous, so this returns at once. From
                        // here the outcome comes only from the setup listener: a purchase check on
                        // success, or an ended connection and a failure message otherwise.
                        val billingClient = BillingClientWrapper(this)
                        val onSuccess: () -> Unit = {
                            checkPurchase(billingClient, productId, onLicenseVerified, onLicenseCheckFailed)
                        }
                        val onFailed: () -> Unit = {
                            billingClient.endConnection()
                            onLicenseCheckFailed()
                        }
                        val setupListener = BillingSetupListener(billingClient, onSuccess, onFailed)
                        billingClient.client.startConnection(setupListener)
                        return
                    }
                    // A product with no product id shows the invalid-key message and then also
                    // falls through to the generic failure below.
                    CoroutineScope(Dispatchers.Main).launch {
                        showInvalidContentKeyMessage()
                    }
                }
                onLicenseCheckFailed()
                return
            }
        }
        onLicenseVerified()
    }

    fun showSyncOverwriteConfirmPopup(
        decision: SyncConflictDecision,
        iconRes: Int?,
        titleRes: Int,
        messageRes: Int,
        cautionRes: Int,
        size: SizeF,
        listener: ConfirmPopupListener
    ) {
        val message = resources.getText(messageRes).toString()
        val group = getModalPopupView(R.layout.modal_sync_confirm_popup_with_overwritecaustion_layout)
        // If the inflated view is not the expected layout type, or there is no modal container, no
        // popup is shown and the listener is never called.
        val layout = group as? SyncConfirmPopupWithOverwriteCaustionIconLayout ?: return
        layout.setIcon(iconRes)
        layout.setTitle(titleRes)
        layout.setMessage(message)
        val cautionTextView = layout.cautionTextView
        cautionTextView?.setText(cautionRes)
        layout.setListener(SyncConfirmPopupListener(listener, decision, this, size))
        layout.layoutParams.width = size.width.toInt()
        showModalPopup(layout, size)
    }

    override fun requestSilentSync(
        log: String,
        targetDocKeys: List<String>,
        targetRecordingKeys: c0_2,
        observer: CloudSyncObserver?
    ) {
        // The log tag gets a ":silently" suffix so silent requests can be told apart from
        // user-started ones.
        FeatureFlags.requestSync(this, log + ":silently", targetDocKeys, targetRecordingKeys, syncCallback, observer)
    }

    fun showConfirmPopupWithResId(
        titleRes: Int,
        messageRes: Int,
        messageColorRes: Int?,
        confirmTextRes: Int,
        confirmColorRes: Int?,
        size: SizeF?,
        listener: ConfirmPopupListener
    ) {
        showConfirmPopup(titleRes, resources.getText(messageRes).toString(), messageColorRes, confirmTextRes, confirmColorRes, size, listener)
    }

    fun showConfirmPopup(
        titleRes: Int,
        msgText: String,
        messageColorRes: Int?,
        confirmTextRes: Int,
        confirmColorRes: Int?,
        size: SizeF?,
        listener: ConfirmPopupListener
    ) {
        val group = getModalPopupView(R.layout.modal_confirm_popup_layout)
        val layout = group as? ConfirmPopupContentsLayout ?: return
        layout.setTitle(titleRes)
        layout.setMessageText(msgText, messageColorRes)
        layout.setConfirmText(confirmTextRes, confirmColorRes)
        layout.setCancelButton(R.string.cancel, false)
        layout.setListener(listener)
        // A null size falls back to the shared default confirm popup size. The width is applied to
        // the layout before the popup is shown.
        val popupSize = size ?: UiConstants.defaultConfirmPopupSize
        layout.layoutParams.width = popupSize.width.toInt()
        showModalPopup(layout, popupSize)
    }

    fun processPdfPages(
        documentKey: String,
        targetKey: String,
        document: PdfDocument,
        pages: List<DocumentPage>,
        annotationKeys: List<String>,
        pageIndex: Int,
        lastPageIndex: Int,
        flatten: Boolean,
        store: DocumentStore?,
        listener: ViewStateController?
    ) {
        val pageInfo = pages.getOrNull(pageIndex)
        if (pageInfo != null) {
            val page = document.loadPage(pageIndex)
            if (page != null) {
                AppStartupHelper.writePage(documentKey, document, pageInfo, page, targetKey, annotationKeys, flatten, store)
                page.close()
            }
        }
        // Cancellation is checked only after a page has been written and closed, so a cancel never
        // leaves a page half written.
        if (listener != null && listener.isCancelled()) {
            listener.onCancelled()
            return
        }
        // Progress counts the page just handled, so pageIndex 4 of lastPageIndex 9 shows 50%. The
        // final call, with pageIndex one past lastPageIndex, would give 110% and is capped at 100.
        val progress = min(100.0f, (pageIndex + 1) * 100.0f / (lastPageIndex + 1))
        val message = String.format(UiConstants.progressPercentFormat, progress)
        setProcessingMessage(message, null)
        // Each page is scheduled as a separate post on the decor view rather than called directly.
        // This keeps the stack flat for long documents and lets the progress text redraw between
        // pages. The document must stay open until onCompleted or onCancelled.
        if (pageIndex <= lastPageIndex) {
            // Continue with the next page on the next frame.
            window.decorView.post {
                processPdfPages(documentKey, targetKey, document, pages, annotationKeys, pageIndex + 1, lastPageIndex, flatten, store, listener)
            }
        } else {
            // Annotations and attachments from the open session are applied once, after every page
            // has been written, and never per page.
            val session = DocumentManager.getPdfSession(documentKey)
            if (session != null) {
                val annotationItems = session.annotationItems
                if (annotationItems != null) {
                    AppStartupHelper.applyAnnotationItems(document, annotationKeys, annotationItems, null)
                }
                val attachmentItems = session.attachmentItems
                if (attachmentItems != null) {
                    AppStartupHelper.applyAttachmentItems(document, annotationKeys, attachmentItems)
                }
            }
            listener?.onCompleted()
        }
    }

    fun getBallonPopupView(layoutId: Int): ViewGroup? {
        val container = ballonPopupContainer
        val group: ViewGroup?
        if (container != null) {
            val size = ViewMetrics.screenSize
            // Popups are inflated against the current screen size. The result is null when there
            // is no balloon container.
            group = container.inflatePopupView(layoutId, size, true)
        } else {
            group = null
        }
        return group
    }

    fun getModalPopupView(layoutId: Int): ViewGroup? {
        val layout = modalPopupContainer
        return layout?.inflatePopupView(layoutId)
    }

    fun getSlideUpView(layoutId: Int): ViewGroup? {
        val layout = slideUpContainer
        return layout?.inflateContentsView(layoutId)
    }

    fun setEditMode(editMode: Boolean) {
        val fragment = currentFragment
        if (fragment is DocumentsFragment) {
            if (editMode != fragment.isEditMode) {
                fragment.isEditMode = editMode
                val adapter = fragment.adapter
                if (adapter != null) {
                    // The adapter flag is set before the immediate refresh so rows rebind in the
                    // new mode. A second refresh follows one second later. Both run only when the
                    // mode actually changes.
                    adapter.listView?.postDelayed({ adapter.notifyDataSetChanged() }, 1000L)
                    adapter.isEditMode = editMode
                    adapter.notifyDataSetChanged()
                }
            }
        } else if (fragment is TrashFragment) {
            fragment.setEditMode(editMode)
        } else if (fragment is RecentFavoriteFragment) {
            if (editMode != fragment.isEditMode) {
                fragment.isEditMode = editMode
                val adapter = fragment.adapter
                if (adapter != null) {
                    // Same two refresh passes as the documents list, one immediate and one after
                    // one second.
                    adapter.listView?.postDelayed({ adapter.notifyDataSetChanged() }, 1000L)
                    adapter.isEditMode = editMode
                    adapter.notifyDataSetChanged()
                }
            }
        } else if (fragment is EduElveTiaDownloadFragment) {
            val listLayout = fragment.downloadListLayout
            val isEditing = listLayout != null && listLayout.isEditMode
            // With no download list layout, the mode is left unchanged, but the navigation and FAB
            // updates below still run.
            if (editMode != isEditing && listLayout != null) {
                listLayout.isEditMode = editMode
            }
        }
        updateNavigationUi()
        updateFabVisibility()
    }

    override fun onSyncRequested(action: String, updatedDocKeys: c0_2) {
        // Actions are matched without regard to case. Only "all" and "documents" start a sync.
        // "overwriting" and "overwritten" just toggle the overwrite flag, and any other action is
        // ignored.
        if (action.equals("all", ignoreCase = true)) {
            if (FeatureFlags.isSyncAvailable()) {
                showProcessingView(UiConstants.syncingMessage)
                CoroutineScope(Dispatchers.Main).launch {
                    syncAllDocuments()
                }
                return
            }
        } else {
            if (!action.equals("documents", ignoreCase = true)) {
                if (action.equals("overwriting", ignoreCase = true)) {
                    FeatureFlags.setOverwriting(applicationContext, true)
                    return
                }
                if (action.equals("overwritten", ignoreCase = true)) {
                    FeatureFlags.setOverwriting(applicationContext, false)
                }
                return
            }
            if (FeatureFlags.isSyncAvailable()) {
                showProcessingView(UiConstants.syncingMessage)
                CoroutineScope(Dispatchers.Main).launch {
                    syncDocuments(updatedDocKeys)
                }
                return
            }
        }
        // Sync is not available now; remember that one was requested.
        FeatureFlags.isSyncPending = true
    }

    fun setProcessingCancelListener(listener: View.OnClickListener?) {
        val progressLayout = processingProgressLayout
        progressLayout?.setCancelActionListener(listener)
    }

    fun setProcessingMessageColor(color: Int) {
        if (!isProcessingViewEnabled) {
            return
        }
        // Updates go through the main dispatcher, so this may be called from worker threads such
        // as PDF processing. Nothing is posted while the processing view is disabled.
        CoroutineScope(Dispatchers.Main).launch {
            processingProgressLayout?.setMessageTextColor(color)
        }
    }

    fun setProcessingMessage(msg: String, subMessage: String?) {
        if (!isProcessingViewEnabled) {
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            processingProgressLayout?.setMessage(msg, subMessage)
        }
    }

    fun setProcessingTitle(title: String?) {
        // Unlike the message setters, the title is updated even when the processing view is
        // disabled.
        CoroutineScope(Dispatchers.Main).launch {
            processingProgressLayout?.setTitle(title)
        }
    }

    fun setNavigationTitle(title: String?) {
        val view = findViewById<TextView?>(R.id.navigation_title)
        if (view != null) {
            view.text = title
        }
    }

    fun showDimmedBackground(backgroundResId: Int, duration: Long) {
        val view: View? = findViewById(R.id.id_dimmed_bg)
        // Alpha is reset to zero first, so every call fades in from fully transparent, even if the
        // view is already showing.
        view?.alpha = 0.0f
        view?.setBackgroundResource(backgroundResId)
        view?.visibility = View.VISIBLE
        view?.animate()?.alpha(1.0f)?.setDuration(duration)?.withLayer()?.start()
    }

    fun showDocumentsFragment(animated: Boolean) {
        replaceFragment(FragmentType.FRAGMENT_DOCS, animated)
        updateFabVisibility()
    }

    @SuppressLint("ObjectAnimatorBinding")
    fun setFabMenuOpened(opened: Boolean) {
        val button = addFab
        // Used only when there is no menu layout to supply its own duration.
        val defaultDuration = 400L
        val layout: FabMenuLayout
        val visible: Boolean
        if (opened) {
            // The FAB rotates even when there is no menu layout. In that case the method returns
            // after starting the animation, without toggling any menu.
            val animator = ObjectAnimator.ofFloat(button, "rotation", 0.0f, 45.0f)
            animator.duration = fabMenuLayout?.animationDuration ?: defaultDuration
            animator.start()
            layout = fabMenuLayout ?: return
            visible = true
        } else {
            val animator = ObjectAnimator.ofFloat(button, "rotation", 45.0f, 0.0f)
            animator.duration = fabMenuLayout?.animationDuration ?: defaultDuration
            animator.start()
            layout = fabMenuLayout ?: return
            visible = false
        }
        layout.setMenuVisible(visible)
    }

    fun showEditFileLayout(fileItemKey: String?) {
        val group = getSlideUpView(R.layout.filem_edit_file_layout)
        val layout = group as? FileEditLayout
        if (layout != null) {
            layout.setEditingFileKey(fileItemKey)
            layout.setActionListener(object : FileEditLayout.ActionListener {
                override fun onCancel() {}

                override fun onRename(name: String) {
                    // Edit mode is left before renaming so the list refresh below draws normal
                    // rows.
                    if (isEditMode()) {
                        setEditMode(false)
                    }
                    val fragment = currentFragment as? DocumentsFragment
                    if (fragment != null) {
                        // The list is refreshed even when there is no key to rename. Nothing
                        // happens at all unless the current fragment is the documents list.
                        if (fileItemKey != null) {
                            DocumentManager.renameFile(fileItemKey, name)
                        }
                        fragment.refreshList(DocumentsFragment.currentFolderKey, false)
                        updateNavigationUi()
                    }
                }
            })
            val thumbnailView = layout.findViewById<View>(R.id.id_gridlist_gridthumbnail) as? ImageView
            if (fileItemKey != null && thumbnailView != null) {
                val fileItem = DocumentManager.findFileItem(fileItemKey, true)
                if (fileItem != null) {
                    Glide.with(this)
                        .load(fileItem.getThumbnailFilePath())
                        .diskCacheStrategy(i7.l_2.a)
                        .signature(a8.d_2(System.currentTimeMillis()))
                        .into(thumbnailView)
                }
            }
            showSlideUpView(layout, true)
        }
    }
}
