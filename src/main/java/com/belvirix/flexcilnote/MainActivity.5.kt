package com.belvirix.flexcilnote

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cloudservice.CloudServiceListener
import app.cloudsync.CloudSyncObserver
import app.cloudsync.WritingHost
import com.belvirix.androidpdfium.PdfLibrary
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.flexcilnote.derivedproduct.education.ui.activities.BelvirixEduWizardActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.sidemenu.SideMenuLayout
import com.belvirix.flexcilnote.ui.CreateDocumentNotificationBar
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout
import app.control.DrawingResources
import app.control.ViewMetrics
import app.elvetia.EduElveTiaDownloadFragment
import app.documents.DocumentsFragment
import drawing.CachedFileEntry
import drawing.Drawable2
import app.fileitem.FileItem
import app.callback.BaseFileFragment
import app.callback.Lifecycle
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.listeners3.EventListener
import app.mainui.GoogleDriveSignInCoroutine
import app.mainui.LifecycleLogObserver
import app.mainui.PageReloadRunnable
import app.mainui.PdfCancelClickListener
import app.mainui.RestoreBackupTask
import app.mainui.UpdateSyncStatusViewCoroutine
import app.mainui.ViewClickDispatcher
import menu.ActionMenu
import app.mypage.DDayPanel
import pages.PageStoreHolder
import app.pdfpicker.PdfFilePicker
import pdfprocessing.PdfProcessingHost
import pdfview.PdfView
import app.callbacks2.ProcessingResultListener
import app.processing.listener.RecentFavoriteFragment
import app.pdf.session.PdfDocumentSession
import app.pdf.settings.AppSettings
import app.mainui.BackupCallbacks
import app.document.core.DocumentManager
import app.document.core.RestoreInfo
import brivotec.ActivityCallbacks
import app.trash.TrashFragment

class MainActivity: AppCompatActivity(), WritingHost, EventListener, ActionMenu.ActionListener, ActivityCallbacks {
    interface DocumentActionListener {
        fun canHandleBack(): Boolean
        fun onClose()
        fun onItemSelected(pos: PdfProcessingHost.PdfErrorCode)
        fun onRefresh()
        fun onProcessorReady(weakRef: WeakReference<PdfProcessor>?)
        fun showMessage( messge: String, title: String)
    }

    val navigationState = LifecycleLogObserver()
    var slideUpContainer : SlideUpContainerLayout? = null
    var backButton: ImageButton? = null
    var copyButton: ImageButton? = null
    var moreButton: ImageButton? = null
    var toolbarView: View? = null
    
    var actionButton: Button? = null
    var activityResultListener: PdfFilePicker? = null
    var hasPendingRefresh: Boolean = false
    lateinit var documentPickerLauncher: androidx.activity.result.b_2<String>
    var sideMenuLayout: SideMenuLayout? = null
    var createDocumentNotificationBar: CreateDocumentNotificationBar? = null
    var fragmentCache : SparseArray<BaseFileFragment>? = null
    var currentFragment : BaseFileFragment? = null
    var isLocked = false
    var isBusy = false
    class WidthAnimation : Animation() {
        var startWidth: Int = 0
        var endWidth: Int = 0
        var widthDelta: Int = 0
        var targetView: LinearLayout? = null

        override fun applyTransformation(progress: Float, t: Transformation?) {
            // Width grows linearly with progress: start 100, end 300 gives a delta of 200, so
            // progress 0.5 sets the width to 200.
            val newWidth = startWidth + (widthDelta * progress).toInt()
            targetView?.let {
                it.layoutParams.width = newWidth
                it.requestLayout()
            }
        }

        override fun finalize() {
            super.finalize()
            targetView!!.forceLayout()
        }

        override fun initialize(
            width: Int,
            height: Int,
            parentWidth: Int,
            parentHeight: Int
        ) {
            super.initialize(width, height, parentWidth, parentHeight)
            // The delta is computed here, so startWidth and endWidth must be set before the
            // animation starts.
            widthDelta = endWidth - startWidth
        }
    }
    /**
     * Every fragment lifecycle event refreshes the toolbar. Only start also rebuilds the
     * navigation title and buttons.
     */
    inner class FragmentCallbacks : Lifecycle {
        override fun start() {
            updateToolbarForMode()
            updateNavigationUi()
        }

        override fun stop() {
            updateToolbarForMode()
        }

        override fun reset() {
            updateToolbarForMode()
        }
    }
    interface ActionCallback {
        fun onConfirm()
        fun onCancel()
    }
    fun launchEduWizard() {
        val intent = Intent(this, BelvirixEduWizardActivity::class.java).apply {
            // An existing wizard instance is brought forward rather than recreated. This activity
            // then finishes.
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        startActivity(intent)
        finish()
    }
    fun showSlideUpView(viewGroup: ViewGroup,animate: Boolean) {
        slideUpContainer?.showContentDirect(viewGroup,0,animate)
    }
    fun showSyncNotificationMessage(msg: String) {
        // The toast is skipped when notifications are disabled in sync settings, and when the
        // window is not visible.
        val isMessageShownOption = AppSettings.syncSettings.isNotificationEnabled()
        if (isMessageShownOption == false) {
            return
        }
        if(window.decorView.visibility == View.VISIBLE){
            CoroutineScope(Dispatchers.Main).launch {
                Toast.makeText(this@MainActivity, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }
    override fun finish() {
        super.finish()
        // The library is released at most once per initialisation. The flag is cleared so a later
        // PdfView can initialise it again.
        if(PdfView.isPdfLibraryInitialized) {
            PdfLibrary.finalize()
            PdfView.isPdfLibraryInitialized = false
        }
    }
    fun checkNetworkAndNotify(cloudServiceListener: CloudServiceListener) {
        val connectMgr = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        var isNetworkConnected = false

        val network = connectMgr.activeNetwork
        if (network != null) {
            val networkCapabilities = connectMgr.getNetworkCapabilities(network)
            networkCapabilities?.let {
                if (it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    isNetworkConnected = true
                }
            }
        }

        // The sign-in coroutine runs on the main thread only when no Wi-Fi, cellular or Ethernet
        // transport is active. With a connection, nothing is done.
        if (!isNetworkConnected) {
            CoroutineScope(Dispatchers.Main).launch(block = GoogleDriveSignInCoroutine(this))
            return
        }
    }
    fun exportSelectedDocument(index: Int, listener: ProcessingResultListener, fileList: List<*>) {
        // An index outside the list dismisses the listener straight away, with no progress popup.
        val fileKey = fileList.getOrNull(index) as String?
        if (fileKey == null) {
            listener.onDismiss()
            return
        }
        val cancelHandler = PdfCancelClickListener()
        // The cancel listener is registered before the popup appears, so a cancel from the popup
        // always has a handler.
        setProcessingCancelListener(cancelHandler)
        showProgressPopup(this,R.string.progressing_msg_create_pdfdoc, R.string.export)
        val pdfPageList = PageStoreHolder()
        val loader = loadDocumentPages(
            fileKey,
            pdfPageList,
            MultiPdfExportCallback(this, index, fileList, cancelHandler, listener, pdfPageList)
        )
        // When the pages cannot be queued, the popup is left to startSync instead of the export
        // callback.
        if (!loader) {
            startSync(this)
        }
    }

    override fun onLog(log:String,isLogin:Boolean, callback: CloudSyncObserver?) { }
    fun showRestoreProgress(index: Int, restoreInfoList: List<RestoreInfo>, mainCallback: BackupCallbacks, callbackInfo : ActionCallback) {
        val restoreInfo = restoreInfoList.getOrNull(index)
        val description = restoreInfo?.fileItem?.path

        description?.let { description ->
            if (description.contains("2021 Sticker Book by Belvirix", false)) {
                showSyncNotice(R.string.progressing_msg_create_sticker)
            } else {
                // This keeps the last path segment without its final extension, so
                // "/a/b/Notes.v2.pdf" becomes "Notes.v2".
                val documentName = description.substringAfterLast("/").substringBeforeLast(".")
                val message: String = resources.getString(R.string.progressing_msg_restore_fmt).format(documentName)
                // The title counts from one: index 0 of a 3-item list shows as 1 and 3.
                val title: String = resources.getString(R.string.progressing_title_restore_fmt).format(index + 1, restoreInfoList.size)
                showProgressMessage(message, title)
            }
        }
        // The restore task is posted whether or not a message was shown. For an index past the end
        // it gets a null restoreInfo.
        this.window.decorView.post(RestoreBackupTask(restoreInfo,mainCallback,this, callbackInfo,index,restoreInfoList))
    }
    fun updateNavigationUi() {
        val btnBackToParentFolder: TextView? = findViewById<TextView>(R.id.id_back_parentfolder_btn)
        val currentFragmentRef = currentFragment
        
        if (currentFragmentRef is DocumentsFragment) {
            var titleText: String? = null
            var fragmentRef = currentFragmentRef as? DocumentsFragment
            if(fragmentRef != null) {
                val fileKey = DocumentsFragment.currentFileKey

                if (fileKey == null) {
                    titleText = DrawingResources.documentsTitle
                }
                else {
                    val cellData = DocumentManager.findFileItem(fileKey,true)
                    if(cellData == null) {
                        titleText = DrawingResources.documentsTitle
                    }
                    else {
                        titleText = cellData.name ?: DrawingResources.documentsTitle
                    }
                }
            }
            setNavigationTitle(titleText)
            
            // Parent folder button visibility
            var parentFolderName : String? = null
            var fileKey = DocumentsFragment.currentFileKey
            if(fragmentRef != null) {
                if (fileKey != null) {
                    val rowData = DocumentManager.findFileItem(fileKey,true) as? CachedFileEntry
                    // The entry holds only a reference to its item. If that reference is cleared,
                    // or does not point to a FileItem, the label falls back to the documents
                    // title.
                    val file = rowData?.getItemReference()?.get() as Drawable2?
                    val fileName: String? = (file as? FileItem)?.name
                    parentFolderName = fileName ?: DrawingResources.documentsTitle
                }
            }
            val txtParentFolder = findViewById<View>(R.id.id_back_parentfolder_btn) as? TextView
            if(txtParentFolder != null) {

                if(parentFolderName != null) {
                    txtParentFolder.text = parentFolderName
                    if(ViewMetrics.isLargeScreen == false) {
                        try {
                            val activityScreenWidth = window.decorView.width
                            val navigationTitleText = findViewById<View>(R.id.navigation_title) as? TextView
                            if (navigationTitleText != null) {
                                navigationTitleText.measure(0, 0)
                                val textWidth = navigationTitleText.measuredWidth.toFloat()
                                // This is the free space on each side of a centred title. A 1080
                                // px window and a 600 px title leave (1080 - 600) / 2 = 240 px per
                                // side.
                                val showCompactTitleSpace = (activityScreenWidth.toFloat() - textWidth) / 2.0f
                                val textSpaceItemSize = resources.getDimension(R.dimen.filem_docfragment_title_text_padding)
                                // When either side is narrower than the title padding dimension,
                                // the folder text is cleared so it cannot crowd the centred title.
                                // The button itself stays visible.
                                if (showCompactTitleSpace < textSpaceItemSize) {
                                    txtParentFolder.text = ""
                                }
                            }
                        } catch (e: Exception) {
                        }
                    }

                    // The button shows only inside a folder (fileKey set), and only when the
                    // layout is not compact or there are no modified documents.
                    if((!ViewMetrics.isCompactLayout() || !hasModifiedDocs()) && fileKey != null)
                    {
                        txtParentFolder.visibility = View.VISIBLE
                    }
                    else
                    {
                        txtParentFolder.visibility = View.GONE
                    }
                }
                else
                {
                    txtParentFolder.visibility = View.GONE
                }
            }
            // The listener is reattached on every update so it targets the current documents
            // fragment.
            btnBackToParentFolder?.setOnClickListener(ViewClickDispatcher(0, fragmentRef))
            
            backButton?.visibility = View.GONE
            copyButton?.visibility = View.GONE
            moreButton?.visibility = View.GONE
        } else if (currentFragmentRef is TrashFragment) {
            setNavigationTitle(resources.getString(R.string.trash))
            // Parent folder button visibility
            btnBackToParentFolder?.visibility = View.GONE
            
            var trashFragmentRef = currentFragmentRef as? TrashFragment

            // A missing fragment or adapter counts as an empty trash, which hides the back and
            // more buttons.
            val trashItemCount = trashFragmentRef?.adapter?.itemCount ?: 0
            if (trashItemCount > 0) {
                backButton?.visibility = View.VISIBLE
                copyButton?.visibility = View.GONE
                moreButton?.visibility = View.VISIBLE
            }
            else {
                backButton?.visibility = View.GONE
                copyButton?.visibility = View.GONE
                moreButton?.visibility = View.GONE
            }
        } else if (currentFragmentRef is RecentFavoriteFragment) {
            val tabIndex = (currentFragmentRef as? RecentFavoriteFragment)?.currentTab
            // Any tab other than 0 or 1 leaves the previous title in place.
            if(tabIndex != null && tabIndex == 0) {
                setNavigationTitle(resources.getString(R.string.recents))
            }
            else if(tabIndex != null && tabIndex == 1) {
                setNavigationTitle(resources.getString(R.string.favorite))
            }
            // Parent folder button visibility
            btnBackToParentFolder?.visibility = View.GONE
            backButton?.visibility = View.GONE
            copyButton?.visibility = View.VISIBLE
            moreButton?.visibility = View.GONE
        } else if (currentFragmentRef is EduElveTiaDownloadFragment) {
            setNavigationTitle(if(currentFragmentRef != null) DrawingResources.digitalTemplateTitle else null)
            // Parent folder button visibility
            btnBackToParentFolder?.visibility = View.GONE
            backButton?.visibility = View.GONE
            copyButton?.visibility = View.GONE
            moreButton?.visibility = View.GONE
        } else if (currentFragmentRef is DDayPanel) {
            setNavigationTitle(resources.getString(R.string.edu_side_menu_mypage))
            // Parent folder button visibility
            btnBackToParentFolder?.visibility = View.GONE
            backButton?.visibility = View.GONE
            copyButton?.visibility = View.GONE
            moreButton?.visibility = View.GONE
        }
        
        // The sync status view is refreshed for every fragment type, including ones not matched
        // above.
        CoroutineScope(Dispatchers.Main).launch(
            block = UpdateSyncStatusViewCoroutine(this)
        )
    }
    fun loadDocumentPages(
        fileKey: String,
        pdfPageList: PageStoreHolder,
        callbackInfo : DocumentActionListener
    ) : Boolean {
        val rowData = DocumentManager.findFileItem(fileKey,true)
        
        // Returns false without queuing anything when the file is unknown or its session has no
        // page list.
        if (rowData == null) {
            return false
        }
        val document = PdfDocumentSession(rowData)
        val pageCount = document.pages
        if (pageCount == null) {
            return false
        }
        // Keys are collected in page order, and null keys are kept so positions still match the
        // pages.
        val fileUrl = mutableListOf<String?>()
        for (page in pageCount) {
            fileUrl.add(page.key)

        }
        // Page loading runs later, from the UI thread's queue. A true result means only that the
        // work was queued, not that the pages are loaded.
        this.window.decorView.post(PageReloadRunnable(rowData, callbackInfo, this, pdfPageList, fileKey, fileUrl))
        return true
    }
    fun updateKeepScreenOnStatus() {
        // Window flags are changed from the main dispatcher, so this may be called from any
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
            val keepScreenOn = AppSettings.syncSettings.isKeepScreenOn();
            if (keepScreenOn) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
    override fun onStatusChanged() {}
    fun updateLockUIStatus() {
        // The lock view and purchase views are updated on the main dispatcher because they touch
        // views.
        CoroutineScope(Dispatchers.Main).launch {
            val v = findViewById<View>(R.id.id_doc_merge_lock)
            if (androidx.appcompat.app.u_2.g) {
                v?.visibility = View.VISIBLE
            }
            else
            {
                v?.visibility = View.GONE
            }
            sideMenuLayout?.hidePurchaseViews()
        }
    }
}
