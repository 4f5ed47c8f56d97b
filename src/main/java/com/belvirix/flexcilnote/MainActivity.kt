package com.belvirix.flexcilnote

import actionmenu.ActionMenu
import android.app.AlertDialog
import android.net.Uri
import android.util.SparseArray
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import app.cloudsync.WritingHost
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.flexcilnote.data.globalSearch.GlobalSearchManager
import com.belvirix.flexcilnote.derivedproduct.education.ui.elveTia.DownloadListManager
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.FabMenuLayout
import com.belvirix.flexcilnote.filemanager.sidemenu.SideMenuLayout
import com.belvirix.flexcilnote.ui.CreateDocumentNotificationBar
import com.belvirix.flexcilnote.ui.DefaultProcessingProgressLayout
import com.belvirix.flexcilnote.ui.ballonpopup.BallonPopupContainer
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout
import com.belvirix.flexcilnote.ui.slideup.SearchDocumentLayout
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout
import com.belvirix.flexcilnote.ui.sync.SyncAnimatingView
import com.belvirix.flexcilnote.ui.sync.SyncProcessingProgressLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.compat.UriFileUtils
import app.document.core.DocumentManager
import app.document.core.RestoreInfo
import app.document.core.SearchIndex
import app.download3.DownloadHelper
import app.fileimport.GalleryPicker
import app.fileitem.FileItem
import app.callback.BaseFileFragment
import filelist.FragmentStateListener
import importing.ImportOrigin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.listeners3.EventListener
import app.mainui.BackupCallbacks
import app.mainui.BackupTaskRunnable
import app.mainui.CloudSyncDisconnectPopupCoroutine
import app.mainui.FragmentType
import app.mainui.ImportProgressListener
import app.mainui.LifecycleLogObserver
import mainui.RestoreCoroutine
import app.mainui.ShowFirstSyncDecisionContinuation
import app.mainui.StartProcessingCoroutine
import mainui.SyncCoroutine
import app.drawing.model.DocumentKind
import app.drawing.model.StoragePaths
import pdfengine.PdfProcessingHost
import app.pdfpicker.FileImportListener
import app.pdfpicker.PdfFilePicker
import app.callbacks2.ProcessingLayoutController
import app.callbacks2.ProcessingResultListener
import app.restore2.LazyServices
import brivotec.ActivityCallbacks
import sync.ConflictInfo
import utils.PathUtils
import java.io.File
import java.lang.ref.WeakReference

class MainActivity : AppCompatActivity(), WritingHost, EventListener, ActionMenu.ActionListener, ActivityCallbacks {

    /** Animates the width of [targetView] from [startWidth] to [targetWidth]. */
    class ResizeWidthAnimation : Animation() {
        /**
         * startWidth and targetWidth must be set before the animation starts, because deltaWidth
         * is derived from them once in initialize().
         */
        @JvmField var startWidth: Int = 0
        @JvmField var targetWidth: Int = 0
        @JvmField var deltaWidth: Int = 0
        @JvmField var targetView: LinearLayout? = null

        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            // The product is truncated by toInt(), so intermediate widths round toward zero; the
            // final frame at interpolatedTime 1 lands exactly on targetWidth.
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
            // For startWidth 200 and targetWidth 500, deltaWidth is 300, and at interpolatedTime
            // 0.5 the width is 200 + 150 = 350.
            deltaWidth = targetWidth - startWidth
        }
    }

    inner class FragmentCallbacks : FragmentStateListener {
        /**
         * A fragment change updates both the toolbar and the navigation UI, while selection and
         * mode changes update only the toolbar.
         */
        override fun onFragmentChanged() {
            updateToolbar()
            updateNavigationUi()
        }

        override fun onSelectionChanged() {
            updateToolbar()
        }

        override fun onModeChanged() {
            updateToolbar()
        }
    }

    interface ActionCallback {
        fun onConfirm()
        fun onCancel()
    }

    interface DocumentActionListener {
        fun onClose()

        fun canHandleBack(): Boolean

        fun onRefresh()

        fun showMessage(title: String, msg: String)

        fun onItemSelected(errorCode: PdfProcessingHost.PdfErrorCode)

        fun onProcessorReady(processor: WeakReference<PdfProcessor>?)
    }

    var fabMenu: FabMenuLayout? = null
    var ballonPopup: BallonPopupContainer? = null
    var slideUpContainer: SlideUpContainerLayout? = null
    var modalPopupContainer: ModalPopupContainerLayout? = null
    var addFab: FloatingActionButton? = null
    var actionButton: Button? = null
    var actionButton2: Button? = null
    var backButton: ImageButton? = null
    var copyButton: ImageButton? = null
    var moreButton: ImageButton? = null
    var menuButton: ImageButton? = null
    var closeButton: ImageButton? = null
    var defaultToolbarView: View? = null
    var overlayView: View? = null
    var docRenameButton: ImageButton? = null
    var defaultToolbar: View? = null; private set
    var docDuplicateButton: ImageButton? = null
    var docTrashRestoreButton: ImageButton? = null
    var backButton2: ImageButton? = null
    var docTrash2Button: ImageButton? = null
    var logoImage: ImageView? = null
    var downloadAllItemsButton: ImageButton? = null
    var isBackLocked = false
    var syncAnimatingView: SyncAnimatingView? = null
    var syncProgressLayout: SyncProcessingProgressLayout? = null
    var activityResultListener: PdfFilePicker? = null
    var processingProgressLayout: DefaultProcessingProgressLayout? = null
    var isPendingRestart = false
    var searchDocumentLayout: SearchDocumentLayout? = null
    var sideMenuLayout: SideMenuLayout? = null
    var createDocumentNotificationBar: CreateDocumentNotificationBar? = null
    var fragmentCache: SparseArray<BaseFileFragment>? = null
    var isSearchShown = false
    var currentFragment: BaseFileFragment? = null; private set
    var activityResultHandler: GalleryPicker? = null
    var isLocked = false
    var pendingTaskCount = 0
    var loginAttemptCount = 0
    var reloadLoginView = false
    val navigationState = LifecycleLogObserver()
    var isActive = true

    /**
     * registerForActivityResult must run before the activity is started, which is why it is called
     * in a field initializer. A null uri is ignored.
     */
    val documentPickerLauncher: ActivityResultLauncher<String> = registerForActivityResult(e.c_2()) { uri ->
        if (uri != null) {
            addPdfFile(uri, AddDocumentListener(this))
        }
    }

    val importListener = object : FileImportListener {
        override fun onFilesSelected(uriList: ArrayList<Uri?>) {
            // The progress title starts its counter at 1 out of uriList.size.
            val formattedMsg = String.format(
                resources.getString(R.string.progressing_title_adddoc_fmt),
                1,
                uriList.size
            )
            showProgressMessage(this@MainActivity, R.string.progressing_msg_getfile, null)
            showSyncStatus(formattedMsg)
            // Import starts at index 0; each step goes through processUriListSequentially with a
            // ProcessingController reporting progress.
            processUriListSequentially(0, this@MainActivity, ProcessingController(this@MainActivity), uriList)
        }

        override fun onImportCancelled() = Unit

        override fun onImportError(message: String) = Unit

        override fun onUriPicked(uri: Uri) = addPdfFile(uri, AddDocumentListener(this@MainActivity))
    }

    private val uiStateObserver: Runnable = Runnable {
        // After the fragment refreshes its FAB state, the pending task counter is reset to zero.
        currentFragment?.onFabStateRefreshed()
        pendingTaskCount = 0
    }

    private val stateHolder = ActivityActionListener(this)

    var searchIndex = SearchIndex()

    private val accountManager by lazy { LazyServices(this) }

    private val downloadCoordinator by lazy { DownloadHelper.create(this) }

    val animationScale = 0.6f
    private val shortDelayMillis = 100L
    val lastSyncTime = 250L
    val documentListener = SyncUIDelegate(this)

    companion object {

        /**
         * Shows the processing progress on the main thread.
         *
         * @param activity The MainActivity instance requesting UI update.
         * @param messageResId Optional string resource of the progress message.
         * @param titleResId Optional string resource of the progress title.
         */
        fun showProgressMessage(activity: MainActivity, messageResId: Int?, titleResId: Int?) {
            CoroutineScope(Dispatchers.Main).launch {
                StartProcessingCoroutine(messageResId, activity, titleResId, false).run()
            }
        }

        fun showLogoutConfirmation(activity: MainActivity) {
            val color = activity.resources.getColor(R.color.color_modal_subtext2, null)
            val logoutRedColor = activity.resources.getColor(R.color.color_modal_button_logout, null)

            activity.showConfirmPopupWithResId(
                R.string.setting_sconnaccount_logout_title,
                R.string.setting_sconnaccount_logout_msg,
                color,
                R.string.setting_sconnaccount_logout_action,
                logoutRedColor,
                null,
                BackupCallbacks(activity)
            )
        }

        /**
         * Animates the fade-out of the dimmed background view by ID.
         * Target is identified via @+id/id_dimmed_bg from the attached layout.
         *
         * @param activity The MainActivity instance.
         * @param durationMillis Duration of animation in milliseconds.
         */
        fun fadeOutDimmedBackground(activity: MainActivity, durationMillis: Long) {
            val dimmedView = activity.findViewById<View?>(R.id.id_dimmed_bg)
            dimmedView?.animate()
                ?.alpha(0f)
                ?.setDuration(durationMillis)
                ?.withEndAction { dimmedView.isGone = true }
                ?.setInterpolator(AccelerateInterpolator())
                ?.start()
        }

        /**
         * Queues the file at the given path for import if it exists.
         *
         * @param activity The MainActivity instance.
         * @param path The full file path.
         * @param fileName The display name of the file.
         * @return true if the file exists and was queued, false otherwise.
         */
        fun openFileFromPath(activity: MainActivity, path: String, fileName: String): Boolean {
            // A missing file returns false without changing searchIndex or queueing anything.
            if (!File(path).exists()) {
                return false
            }
            File(path).let { file ->
                if (!file.exists()) {
                    return false
                }

                val restoreList = arrayListOf(RestoreInfo(file, fileName))
                val info = SearchIndex()
                // The activity's searchIndex is replaced before the import is queued, and its key
                // holds a fresh String copy of the path.
                activity.searchIndex = info
                info.key = String(path.toCharArray())

                // The import runs later on the main thread, so returning true means the file was
                // queued, not that it was imported.
                activity.window.decorView.post {
                    DocumentManager.walkAndImport(restoreList, true)
                }

                return true
            }
        }

        /**
         * Launches the popup coroutine with the given confirm and cancel callbacks on the main thread.
         */
        fun launchWithCallbacks(activity: MainActivity, onConfirm: () -> Unit, onCancel: () -> Unit) {
            CoroutineScope(Dispatchers.Main).launch {
                CloudSyncDisconnectPopupCoroutine(
                    activity,
                    onConfirm,
                    onCancel
                ).run()
            }
        }

        /**
         * Processes a list of URIs one by one for importing, starting at [index].
         *
         * @param index Position of the URI to process.
         * @param activity The MainActivity instance.
         * @param listener Callback to update UI progress.
         * @param uriList The list of URIs to process.
         */
        fun processUriListSequentially(index: Int, activity: MainActivity, listener: ProcessingResultListener?, uriList: List<Uri?>) {
            // An index at or past the end reports completion, so an empty list completes at once.
            if (uriList.size <= index) {
                listener?.onComplete()
            } else {
                val uri = uriList.getOrNull(index)
                // A null entry dismisses the listener, and no later entries are processed by this
                // call.
                if (uri == null) {
                    listener?.onDismiss()
                } else {
                    // This URI's import reports through an ImportProgressListener that carries the
                    // current index and the full list.
                    activity.addPdfFile(uri, ImportProgressListener(index, activity, listener, uriList))
                }
            }
        }

        /**
         * Shows a confirmation dialog to the user before cancelling the download operation.
         *
         * If the user confirms, the provided callback is triggered.
         *
         * @param activity The [MainActivity] instance used for displaying the dialog.
         * @param onConfirm Callback to be invoked when the user confirms cancellation.
         */
        fun showCancelDownloadDialog(activity: MainActivity, onConfirm: () -> Unit) {
            AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.edu_cancel_while_downloading))
                .setPositiveButton(R.string.ok) { _, _ -> onConfirm.invoke() }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        /**
         * Opens the "Digital Content Download" screen.
         *
         * @param activity The MainActivity instance.
         */
        fun openElveTiaDownload(activity: MainActivity) {
            val listManager = DownloadListManager.getInstance(activity)
            // The download listener is attached only when an instance exists; the fragment switch
            // happens in either case.
            if (listManager != null) {
                DownloadListManager.downloadManager.setListener(listManager.downloadListener)
            }
            activity.switchFragment(FragmentType.FRAGMENT_EDU_DIGITALCONTENTDOWNLOAD, true)
            activity.updateNavigationUi()
        }

        fun showSyncConflictPopup(activity: MainActivity, conflictInfo: ConflictInfo, isForced: Boolean, onResult: (Boolean) -> Unit) {
            CoroutineScope(Dispatchers.Main).launch {
                ShowFirstSyncDecisionContinuation(activity, conflictInfo, onResult, isForced).run()
            }
        }

        /**
         * Applies the downloaded product selection to the current document list.
         *
         * This method:
         * - Converts the set of selected product sync IDs into local document keys using [DocumentManager.findDocument].
         * - Ignores null, empty, or unresolved IDs.
         * - Passes the resolved keys to [BaseFileFragment.onSyncingDocKeysChanged].
         *
         * @param idList The set of selected sync IDs from the downloaded product list.
         */
        fun applyDownloadedSelection(activity: MainActivity, idList: Set<String?>) {
            val keys = r.d_2<String>().apply {
                idList.forEach { id ->
                    if (id.isNullOrEmpty()) return@forEach
                    DocumentManager.findDocument(id)?.also { add(String(it.key.toCharArray())) }
                }
            }
            // An empty result is still passed on, so the fragment receives an empty key set.
            activity.currentFragment?.onSyncingDocKeysChanged(keys)
        }

        fun startSync(activity: MainActivity) {
            CoroutineScope(Dispatchers.Main).launch {
                SyncCoroutine(activity, false).run()
            }
        }

        fun startRestore(activity: MainActivity) {
            CoroutineScope(Dispatchers.Main).launch {
                RestoreCoroutine(activity, false).run()
            }
        }

        /**
         * Returns the child directory holding "info" when [baseDir] itself has none, else [baseDir].
         */
        fun findInfoDirectory(baseDir: String): String {
            val parent = File(baseDir)
            val names = parent.list()
            // A null listing, meaning an unreadable path or not a directory, returns baseDir
            // unchanged.
            if (names != null && !names.contains("info")) {
                // Only direct children are checked, and the first match in listFiles() order wins;
                // that order is not defined by java.io.File.
                parent.listFiles()?.forEach { child ->
                    if (child.isDirectory && child.list()?.contains("info") == true) {
                        return child.absolutePath
                    }
                }
            }
            return baseDir
        }
    }

    fun addPdfFile(uri: Uri, viewState: ProcessingLayoutController) {
        // This cancel listener is shared by the progress layout, the copy step and the import
        // listener.
        val cancellationInterface = ImportCancelListener(viewState)
        viewState.setCancelListener(cancellationInterface)

        // Copying the URI to a local file and importing it both run on the IO dispatcher, off the
        // main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val path = UriFileUtils.copyPdfFromUri(this@MainActivity, uri, ElapsedTimeListener(viewState, cancellationInterface))
            // A null or empty copy path means nothing was copied, so progress is hidden and the
            // import is skipped.
            if (path.isNullOrEmpty()) {
                viewState?.hideProgress()
                return@launch
            }

            viewState?.setMessageRes(R.string.progressing_msg_adddocument)

            // Initialize GlobalSearchManager before importing the document
            GlobalSearchManager.initialize(this@MainActivity, CoroutineScope(vl.g_2.b()))
            // The search listener is set only when none exists, so an existing reference is never
            // replaced here.
            if (DocumentManager.searchListenerRef == null) {
                DocumentManager.searchListenerRef = WeakReference(GlobalSearchManager.indexListener)
            }

            // The document is imported as a PDF from ImportOrigin.FILE, and results go to a
            // PdfImportListener that shares the cancel listener.
            DocumentManager.importDocument(
                path, "",
                DocumentKind.type_pdf,
                null, ImportOrigin.FILE, null, null, PdfImportListener(viewState, this@MainActivity, cancellationInterface)
            )
        }
    }

    fun backupDocuments(keys: Set<String>, fileName: String, listener: ProcessingResultListener?) {
        var documentCount = 0
        val items = ArrayList<FileItem>()
        var requiredSizeKb = 0L
        for (key in keys) {
            if (key != null) {
                val item = DocumentManager.getFileItem(key, true) ?: continue
                if (item.isDocument()) {
                    documentCount++
                    requiredSizeKb += (item.fileSize / 1024 * 2.38).toLong()
                }
                items.add(item)
            }
        }

        // Usable external storage in KB
        val externalFilesDir = getExternalFilesDir(null)
        // With no external files directory, available space counts as 0, so any document that
        // needs space fails the check.
        val availableKb = if (externalFilesDir != null) externalFilesDir.usableSpace / 1024 else 0L
        // The space check runs before the empty check, so both paths end in onDismiss() and no
        // progress popup is ever shown for them.
        if (requiredSizeKb > availableKb) {
            Toast.makeText(this, R.string.msg_not_enough_stroage, Toast.LENGTH_SHORT).show()
            listener?.onDismiss()
            return
        }
        if (documentCount == 0) {
            listener?.onDismiss()
            return
        }

        val cancelListener = BackupCancelListener(this)
        showProgressMessage(this, R.string.progressing_msg_backup, null)
        setProgressCancelListener(cancelListener)

        val oldDocumentsPath = PathUtils.combine(PathUtils.combine(StoragePaths.baseDir, "backup/flexcilbackup"), "Documents")
        val oldDocumentsDir = File(oldDocumentsPath)
        // Any previous Documents folder is deleted and then recreated, so each backup starts from
        // an empty staging directory.
        if (oldDocumentsDir.exists()) {
            oldDocumentsDir.deleteRecursively()
        }
        val documentsPath = PathUtils.combine(PathUtils.combine(StoragePaths.baseDir, "backup/flexcilbackup"), "Documents")
        val documentsDir = File(documentsPath)
        if (!documentsDir.exists()) {
            documentsDir.mkdirs()
        }
        val backupRootPath = PathUtils.combine(StoragePaths.baseDir, "backup/flexcilbackup")
        // The backup work is posted to the main thread's queue, so it runs after backupDocuments()
        // has returned.
        window.decorView.post(BackupTaskRunnable(this, documentCount, backupRootPath, items, cancelListener, documentsPath, fileName, listener))
    }

    fun scheduleLoginReload() {
        val count = loginAttemptCount
        // Counts 0 through 3 still schedule a reload, so the reload flag is set at most four
        // times; after that loginAttemptCount stays at 4.
        if (count > 3) {
            return
        }
        reloadLoginView = true
        loginAttemptCount = count + 1
    }
}
