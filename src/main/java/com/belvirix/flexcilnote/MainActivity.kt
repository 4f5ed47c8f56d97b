/*
 * Runs the library screen: a content area whose fragment switchFragment takes from fragmentCache,
 * a title bar and toolbar that updateNavigationUi and updateToolbarForMode redraw after each
 * fragment, selection or data change, and shared hosts for modal, slide-up, balloon and progress
 * overlays. Imports, backups, restores, page exports and PDF saves run as chains of steps, each
 * posted to the decor view or launched in a coroutine, with the next index handed to the following
 * step. onCreate must run first, because it creates fragmentCache and binds every view field; most
 * other methods reach those views through null-safe calls, and switchFragment reads the cache with
 * !!. Sync requests from pushes, screen logs and silent triggers all go to
 * FeatureFlags.requestSync with the same syncCallback.
 */
package com.belvirix.flexcilnote

import android.app.AlertDialog
import android.net.Uri
import android.util.SparseArray
import android.util.TypedValue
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
import app.compat.IntentWindowApi
import app.document.core.DocumentManager
import app.document.core.RestoreInfo
import app.document.core.SearchIndex
import app.download3.DownloadHelper
import app.fileimport.GalleryPicker
import app.fileitem.FileItem
import app.callback.BaseFileFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import app.mainui.FcmMessageCoroutine
import app.mainui.ReceivedFcmDocsJob
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import app.mainui.BackupCallbacks
import app.mainui.BackupTaskRunnable
import app.mainui.CloudSyncDisconnectPopupCoroutine
import app.mainui.FragmentType
import app.mainui.ImportProgressListener
import app.mainui.LifecycleLogObserver
import app.mainui.RestoreCoroutine
import app.mainui.showFirstSyncDecision
import app.mainui.StartProcessingCoroutine
import app.mainui.SyncCoroutine
import app.drawing.model.DocumentKind
import app.drawing.model.StoragePaths
import app.pdfpicker.FileImportListener
import app.pdfpicker.PdfFilePicker
import app.callbacks2.ProcessingLayoutController
import app.callbacks2.ProcessingResultListener
import app.restore2.LazyServices
import brivotec.ActivityCallbacks
import syncconflict.ConflictInfo
import java.io.File
import java.lang.ref.WeakReference
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.SizeF
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.flexcilnote.ui.modalpopup.ConfirmPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.sync.SyncConfirmPopupWithOverwriteCaustionIconLayout
import com.belvirix.flexcilnote.ui.slideup.FileEditLayout
import app.billing.BillingClientWrapper
import app.billing.BillingSetupListener
import app.control.KeyMaps
import app.control.ViewMetrics
import app.documents.DocumentsFragment
import app.elvetia.EduElveTiaDownloadFragment
import app.callback.Lifecycle
import kotlin.math.min
import main.SyncConfirmPopupListener
import app.annotation.AppStartupHelper
import app.annotation.DocumentStore
import app.callbacks2.ViewStateController
import app.processing.listener.RecentFavoriteFragment
import app.drawing.model.DocumentRegistry
import app.cloudsync.CloudSyncObserver
import app.cloudsync.FeatureFlags
import sync.SyncCallback
import app.sync.SyncEventListener
import syncconflict.ConflictChoice as SyncConflictDecision
import app.trash.TrashFragment
import android.graphics.Typeface
import com.belvirix.flexcilnote.ui.slideup.FolderEditLayout
import mypage.MyPageFragment
import app.pdf.processing.PdfProcessingHost
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.inputmethod.InputMethodManager
import com.belvirix.flexcilnote.ui.slideup.MoveFileItemLayout
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import com.belvirix.flexcilnote.ui.slideup.NoteEditOptionLayout
import com.belvirix.flexcilnote.ui.slideup.SearchFilterBallonLayout
import com.belvirix.flexcilnote.ui.slideup.SearchOptionBallonLayout
import com.belvirix.flexcilnote.ui.template.TemplateCustomLayout
import app.control.DrawingResources
import app.control.FileUtils
import app.mainui.DocumentOpenTask
import app.listener.SearchState
import app.listener.SectionRefreshListener
import app.listener.NoteEditCloseCallback
import app.listener.SlideStatusListener
import app.purchase.store.StoreLauncher
import app.callback.FileFragmentLifecycle
import app.drawing2.PageRect
import geometry.FileStorage
import app.pdf.session.CacheRegistry
import processing.PdfTask
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import android.content.Intent
import android.view.WindowManager
import cloudservice.CloudServiceListener
import com.belvirix.androidpdfium.PdfLibrary
import com.belvirix.flexcilnote.derivedproduct.education.ui.activities.BelvirixEduWizardActivity
import drawing.CachedFileEntry
import drawing.Drawable2
import app.mainui.GoogleDriveSignInCoroutine
import app.mainui.PageReloadRunnable
import app.mainui.PdfCancelClickListener
import app.mainui.RestoreBackupTask
import app.mainui.RestoreFromUriTask
import app.mainui.UpdateSyncStatusViewCoroutine
import app.mainui.ViewClickDispatcher
import app.mypage.DDayPanel
import pdfview.PdfView
import app.pdf.session.PdfDocumentSession
import app.pdf.settings.AppSettings
import android.widget.RelativeLayout
import app.documents.BaseDocumentsFragment
import app.documents.DocsGridListItemAdapter
import app.trash.TrashAdapter
import com.belvirix.flexcilnote.derivedproduct.education.ui.elveTia.EduElveTiaDownloadListLayout
import android.content.res.Configuration
import androidx.core.view.isVisible
import androidx.fragment.app.ViewPostRunnable
import app.control.RemoteFetcher
import java.text.SimpleDateFormat
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import background.BackgroundTasks
import app.education2.EduClient
import clipboard.PageClipboard
import com.belvirix.flexcilnote.ui.PackageUpdateProcessingProgressLayout
import com.belvirix.flexcilnote.ui.publicdata.CoverDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateSubCategoryDataController
import com.google.android.gms.security.ProviderInstaller
import core.AppDataUpdater
import app.control.FontManager
import app.settings.ConfigManager
import writing.pen.PenManager
import app.mainui.UpdateTemplateCategoryTask
import draw.AnnotationMetrics
import geometry.ViewUtils
import app.filemanager.option.AnnotationScope
import app.mainui.CrashSessionResetHandler
import app.mainui.ActionRunnable
import app.mainui.BillingCheckAction
import app.mainui.ErrorReportHandler
import app.mainui.MainActivityTaskRunnable
import app.mainui.DocumentClickListener
import app.mainui.HoverConsumer
import app.mainui.LimitUpdateCallback
import app.mainui.MainClickListener
import app.mainui.MainTask
import app.mainui.MyCoursesHost
import app.mainui.MenuTask
import app.mainui.OpenDocumentTask
import app.mainui.SelectionClickListener
import app.mainui.TokenRefreshCallback
import app.mainui.TokenUpdateCallback
import app.mainui.ToolsetClickListener
import org.greenrobot.eventbus.EventBus
import app.callback.FabMenuListener
import session.SessionState
import billing.SharedListHolder
import com.belvirix.flexcilnote.ui.modalpopup.DDaySettingPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.TimePickerConfirmPopupContentsLayout
import com.belvirix.flexcilnote.ui.slideup.SettingLayout
import com.google.android.gms.common.internal.Preconditions
import control.NoteListState
import app.control.TaskEvent
import sync.IoCloser
import com.google.android.gms.common.GoogleApiAvailability
import app.help.SupportLinks
import app.mainui.CloudSyncPromptCallbacks
import app.mainui.DatePickerPopupBinder
import app.mainui.MainActivityVisibilityListener
import app.mainui.MainSettingsActions
import app.mainui.MainSyncCallbacks
import app.mainui.LicenseCheckCallback
import app.mainui.SlideUpEventHandler
import app.mainui.TargetStudyTimeListener
import app.mypage.DDayItem
import app.mypage.MyPageListener
import app.listeners2.FragmentButtonListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import jaldeto.JaldeToState
import brivotec.StudyMonitoringManager
import com.belvirix.flexcilnote.SyncUIDelegate

/**
 * Besides hosting the library UI, the activity takes sync requests (onSyncRequested, onLog,
 * requestSilentSync) and the security provider install result (onProviderInstalled,
 * onProviderInstallFailed) through the interfaces listed here.
 */
class MainActivity : AppCompatActivity(), WritingHost, ActivityCallbacks, SyncEventListener,
    ProviderInstaller.ProviderInstallListener {

    /** Animates the width of [targetView] from [startWidth] to [endWidth]. */
    class WidthAnimation : Animation() {
        /**
         * startWidth and endWidth must be set before the animation starts, because deltaWidth
         * is derived from them once in initialize().
         */
        @JvmField var startWidth: Int = 0
        @JvmField var endWidth: Int = 0
        /**
         * Whatever is stored here by hand is overwritten in initialize() when the animation
         * starts, so only startWidth and endWidth need setting.
         */
        @JvmField var deltaWidth: Int = 0
        /**
         * With no target view each frame does nothing, so the animation runs its duration without
         * changing any width.
         */
        @JvmField var targetView: LinearLayout? = null

        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            // The product is truncated by toInt(), so intermediate widths round toward zero; the
            // final frame at interpolatedTime 1 lands exactly on endWidth.
            val width = startWidth + (deltaWidth * interpolatedTime).toInt()
            if (targetView != null) {
                // Changing layoutParams.width alone does not re-measure the view; the
                // requestLayout call that follows makes the new width take effect on this frame.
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
            // For startWidth 200 and endWidth 500, deltaWidth is 300, and at interpolatedTime
            // 0.5 the width is 200 + 150 = 350.
            deltaWidth = endWidth - startWidth
        }
    }

    /**
     * switchFragment installs one of these as the listener of every fragment it creates, so
     * fragment start, stop and reset events redraw the toolbar for the new state; only start also
     * redraws the navigation title and parent-folder label.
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

    /** Outcome of a restore run: postDecorAction after a failure, postDecorActionAlt after success. */
    interface DecorActionCallback {
        fun postDecorAction()
        fun postDecorActionAlt()
    }

    /** Progress of a PDF export: start, cancel check, dismissal, the written file, an error. */
    interface PageSelectListener {
        fun onStart()

        fun isCanceled(): Boolean

        fun onDismiss()

        fun onFileCreated(filePath: String, fileName: String)

        fun onError(code: PdfProcessingHost.PdfErrorCode)

        fun onProcessorReady(ref: WeakReference<PdfProcessor>)
    }

    /**
     * Bound in onCreate from id_fab_menu; setFabMenuOpened, onBackPressed and the note editor's
     * confirm step read it to decide whether the menu must be closed.
     */
    var fabMenu: FabMenuLayout? = null

    var ballonPopup: BallonPopupContainer? = null

    /**
     * The single host for every slide-up panel (file, folder and note editors, search, move,
     * settings); each panel shown through it also sets its own status listener, so the last panel
     * shown decides what happens on dim and slide events.
     */
    @JvmField
    var slideUpContainer: SlideUpContainerLayout? = null

    /**
     * The single host for modal popups; getModalPopupView inflates into it and showModalPopup
     * displays the result, and showArchivedGoalPopup stays away while it is visible.
     */
    @JvmField
    var modalPopupContainer: ModalPopupContainerLayout? = null

    /**
     * Bound in onCreate; setFabVisible, updateFabVisibility and the end of updateToolbarForMode
     * all set its visibility, and setFabMenuOpened rotates it.
     */
    var addFab: FloatingActionButton? = null

    // Toolbar
    var actionButton: Button? = null

    /**
     * The select-all helper: updateToolbarForMode shows it only in selection mode and writes
     * "select all", "unselect all" or the selected count into it.
     */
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

    /**
     * While true, onBackPressed returns at once, so no popup, panel, selection or folder reacts to
     * the back key.
     */
    var isBackLocked = false

    @JvmField
    var syncAnimatingView: SyncAnimatingView? = null

    var syncProgressLayout: SyncProcessingProgressLayout? = null

    var activityResultListener: PdfFilePicker? = null

    @JvmField
    var processingProgressLayout: DefaultProcessingProgressLayout? = null

    /**
     * Set just before the notification permission request is launched in onCreate; while it is
     * true that request is not launched again.
     */
    var isPendingRestart = false

    @JvmField
    var searchDocumentLayout: SearchDocumentLayout? = null

    var sideMenuLayout: SideMenuLayout? = null

    var createDocumentNotificationBar: CreateDocumentNotificationBar? = null

    /**
     * Keyed by FragmentType.value, so each fragment type is created once and then reused with its
     * state. Created in onCreate; switchFragment reads it with !!, so switching before onCreate
     * throws.
     */
    var fragmentCache: SparseArray<BaseFileFragment>? = null

    /**
     * True between onStart and onStop; onReceiveCreateDocumentEvent updates the notification bar
     * only while it is true.
     */
    var isSearchShown = false

    /**
     * Set only by switchFragment. Before the first switch it is null, which updateNavigationUi
     * skips and updateToolbarForMode handles in its default branches.
     */
    var currentFragment: BaseFileFragment? = null; private set

    var activityResultHandler: GalleryPicker? = null

    /**
     * Set by requestRetry_services and read and cleared by onPostResume, so a failed provider
     * install is retried once on the next resume.
     */
    var isLocked = false

    /**
     * Reset to zero each time uiStateObserver runs.
     */
    var pendingTaskCount = 0

    /**
     * Counts reloads granted by scheduleLoginReload, which stops granting them once the count
     * passes 3.
     */
    var loginAttemptCount = 0

    var reloadLoginView = false

    /**
     * Registered as a lifecycle observer in onCreate, so it receives this activity's lifecycle
     * events.
     */
    val navigationState = LifecycleLogObserver()

    var isActive = true

    /** True while a backup is being restored, so a second restore is not started meanwhile. */
    var isRestoring = false

    /** Set when a restore run ended, early (RestoreToTask) or done (RestoreCoroutine). */
    var restoreFinished = false

    /** True while a backup file is being written. */
    var isBackingUp = false

    /**
     * registerForActivityResult must run before the activity starts, which is why the launcher is
     * a field initializer. GetContent hands back null when the user backs out, and that case is
     * ignored.
     */
    val documentPickerLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            addPdfFile(uri, AddDocumentListener(this))
        }
    }

    /** Picks a backup file (.flex or .flx) to restore; a null uri is ignored. */
    val restorePickerLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The restore runs on an IO thread, so reading the picked backup does not block the
            // main thread.
            CoroutineScope(Dispatchers.IO).launch { RestoreFromUriTask(this@MainActivity, uri).run() }
        }
    }

    /**
     * Import path for the FAB's files option and the side menu's files entry (drawerListener
     * returns this object). Several picked files are imported one after another through
     * processUriListSequentially, starting at index 0.
     */
    val importListener = object : FileImportListener {
        override fun onFilesSelected(files: ArrayList<*>) {
            // Entries that are not Uri are dropped here, so the count in the title counts only
            // importable items; three picked files give the format the numbers 1 and 3.
            val uriList = files.filterIsInstance<Uri>()
            val formattedMsg = String.format(
                resources.getString(R.string.progressing_title_adddoc_fmt),
                1,
                uriList.size
            )
            showProgressMessage(this@MainActivity, R.string.progressing_msg_getfile, null)
            setProcessingTitle(formattedMsg)
            processUriListSequentially(0, this@MainActivity, ProcessingController(this@MainActivity), uriList)
        }

        // A cancelled pick and a picker error both end quietly, without a message and without
        // touching the overlay.
        override fun onImportCancelled() = Unit

        override fun onImportError(message: String) = Unit

        override fun onUriPicked(uri: Uri) = addPdfFile(uri, AddDocumentListener(this@MainActivity))
    }

    /**
     * Tells the current fragment to refresh its FAB state and then clears pendingTaskCount;
     * nothing runs if no fragment has been shown yet.
     */
    val uiStateObserver: Runnable = Runnable {
        currentFragment?.onFabStateRefreshed()
        pendingTaskCount = 0
    }

    private val stateHolder = ActivityActionListener(this)
    /** Refreshes the file manager when other screens (digital contents) report a finished import. */
    val actionListener: ActivityActionListener get() = stateHolder

    /**
     * openFileFromPath replaces this with a fresh index whose key is the opened path, and the
     * restore chain receives that same object.
     */
    var searchIndex = SearchIndex()

    private val accountManager by lazy { LazyServices(this) }

    private val downloadCoordinator by lazy { DownloadHelper.create(this) }

    val animationScale = 0.6f

    private val shortDelayMillis = 100L

    val lastSyncTime = 250L

    /**
     * This same delegate is exposed as syncCallback and passed to every FeatureFlags.requestSync
     * call made here, so all sync runs report to one object.
     */
    val documentListener = SyncUIDelegate(this)

    companion object {
        /** A library action was refused because the selection holds copyright-protected content. */
        @JvmStatic
        fun showCopyrightDialog(activity: MainActivity) {
            Toast.makeText(activity, R.string.caustion_msg_copyright_cannot_feature_edit_action, Toast.LENGTH_SHORT).show()
        }

        /** Request code of the Google Play services error dialog shown when the provider install fails. */
        const val PROVIDER_ERROR_DIALOG_REQUEST = 4520


        /**
         * Shows the processing progress on the main thread.
         *
         * @param activity The MainActivity instance requesting UI update.
         * @param messageResId Optional string resource of the progress message.
         * @param titleResId Optional string resource of the progress title.
         */
        @JvmStatic
        fun showProgressMessage(activity: MainActivity, messageResId: Int?, titleResId: Int?) {
            // The coroutine is queued on the main thread and this returns at once. Title and
            // message updates from setProcessingTitle and setProcessingMessage are queued on the
            // same dispatcher afterwards, so they are applied after the overlay has been started.
            CoroutineScope(Dispatchers.Main).launch {
                StartProcessingCoroutine(messageResId, activity, titleResId, false).run()
            }
        }

        fun showLogoutConfirmation(activity: MainActivity) {
            // Both colours are resolved to colour values here and passed in the parameters named
            // for resource ids; BackupCallbacks receives the confirm or cancel result of the
            // popup.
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
            // The view stays visible and touchable until the fade ends; only then does the end
            // action set it to gone. showDimmedBackground resets alpha and visibility before it
            // fades the view in again.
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
        fun openFileFromPath(activity: MainActivity, path: String, fileName: String?): Boolean {
            if (!File(path).exists()) {
                return false
            }
            File(path).let { file ->
                if (!file.exists()) {
                    return false
                }

                // The restore chain gets a one-entry list, and the activity's searchIndex is
                // swapped for a new one whose key is a copy of the path, so the restore steps read
                // this path as the key.
                val restoreList = arrayListOf(RestoreInfo(fileName, file))
                val info = SearchIndex()
                activity.searchIndex = info
                info.key = String(path.toCharArray())

                // The restore starts on a later main-thread turn, so true is returned before any
                // restoring has happened.
                activity.window.decorView.post {
                    activity.showRestoreProgress(0, restoreList, info, MainActivityDecorListener(activity))
                }

                return true
            }
        }

        /** After a restore: the library list, navigation and toolbar show the restored documents. */
        fun refreshMainActivity(activity: MainActivity) {
            (activity.currentFragment as? DocumentsFragment)?.updateItemView(DocumentsFragment.currentFileKey, false)
            activity.updateNavigationUi()
            activity.updateToolbarForMode()
        }

        /** The second disconnect popup was closed without confirming: the disconnect is cancelled. */
        fun onDisconnectConfirmCanceled(activity: MainActivity, onConfirm: () -> Unit, onCancel: () -> Unit) {
            onCancel()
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
                ).show()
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
            // Ends the chain: with two URIs, index 0 and 1 each start an import, and the call with
            // index 2 reports onComplete. A null entry ends the whole run with onDismiss rather
            // than skipping to the next entry.
            if (uriList.size <= index) {
                listener?.onComplete()
            } else {
                val uri = uriList.getOrNull(index)
                if (uri == null) {
                    listener?.onDismiss()
                } else {
                    // This call starts one import only; nothing here moves to index + 1, so the
                    // run goes on only when this method is called again with the next index.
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
            // The negative button only closes the dialog, so the download continues unless the
            // user confirms.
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
            if (listManager != null) {
                // The shared download manager is pointed back at the list manager's listener
                // before the screen opens, because cancelElveTiaDownloads detaches that listener
                // when the window goes away.
                DownloadListManager.downloadManager.listener = listManager.downloadListener
            }
            activity.switchFragment(FragmentType.FRAGMENT_EDU_DIGITALCONTENTDOWNLOAD, true)
            activity.updateNavigationUi()
        }

        fun showSyncConflictPopup(activity: MainActivity, conflictInfo: ConflictInfo, isForced: Boolean, onResult: (Boolean) -> Unit) {
            CoroutineScope(Dispatchers.Main).launch {
                // Any choice other than CANCEL reports true, so both keeping local data and
                // overwriting count as going ahead.
                activity.showFirstSyncDecision({ onResult(it != syncconflict.ConflictChoice.CANCEL) }, isForced)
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
            // ArraySet drops duplicates, so two IDs that resolve to one document give a single
            // key. For {"a", null, "", "b"} where only "a" resolves, the fragment receives just
            // a's key.
            val keys = androidx.collection.ArraySet<String>().apply {
                idList.forEach { id ->
                    if (id.isNullOrEmpty()) return@forEach
                    DocumentManager.findDocument(id)?.also { add(String(it.key.toCharArray())) }
                }
            }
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
            if (names != null && !names.contains("info")) {
                parent.listFiles()?.forEach { child ->
                    if (child.isDirectory && child.list()?.contains("info") == true) {
                        return child.absolutePath
                    }
                }
            }
            return baseDir
        }
    }

    /**
     * Imports one PDF: the URI is copied to a local file, then imported as a document into the
     * folder open in the library. The same cancel listener is given to the copy and the import, so
     * one cancel button covers both stages. viewState carries progress, messages and the final
     * hide.
     */
    fun addPdfFile(uri: Uri, viewState: ProcessingLayoutController) {
        val cancellationInterface = CancelClickListener(viewState)
        viewState.setCancelListener(cancellationInterface)

        // Copying and importing touch files, so both run on an IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            val path = UriFileUtils.copyPdfFromUri(this@MainActivity, uri, ElapsedTimeListener(viewState, cancellationInterface))
            // A null or empty path means the copy produced nothing (failed or cancelled), so the
            // progress is hidden and no import starts.
            if (path.isNullOrEmpty()) {
                viewState?.hideProgress()
                return@launch
            }

            viewState?.setMessageRes(R.string.progressing_msg_adddocument)

            // Initialize GlobalSearchManager before importing the document
            GlobalSearchManager.initialize(this@MainActivity, CoroutineScope(SupervisorJob()))
            // Only the first import sets the cached reference; later imports keep the one already
            // stored.
            if (DocumentManager.cachedDocumentRef == null) {
                DocumentManager.cachedDocumentRef = WeakReference(GlobalSearchManager.repository)
            }

            // The parent key is the folder currently open in the documents list, so the PDF lands
            // where the user is browsing. PdfImportListener takes the same cancel listener as the
            // copy step.
            DocumentManager.importDocument(
                path, "",
                DocumentKind.type_pdf,
                null, DocumentsFragment.currentFileKey, null, null, PdfImportListener(viewState, this@MainActivity, cancellationInterface)
            )
        }
    }

    /**
     * Collects the file items for the keys, estimates the space needed, and checks storage before
     * starting. Only documents add to documentCount and the estimate; folders are collected into
     * items but count for nothing. For a value of 1,048,576 from getPathHash, dividing by 1024 and
     * multiplying by 2.38 gives 2437 after toLong truncation.
     */
    fun backupDocuments(keys: Set<String>, fileName: String, listener: ProcessingResultListener?) {
        var documentCount = 0
        val items = ArrayList<FileItem>()
        var requiredSizeKb = 0L
        for (key in keys) {
            if (key != null) {
                val item = DocumentManager.findFileItem(key, true) ?: continue
                if (item.isDocument()) {
                    documentCount++
                    requiredSizeKb += (item.getPathHash() / 1024 * 2.38).toLong()
                }
                items.add(item)
            }
        }

        // Usable external storage in KB
        val externalFilesDir = getExternalFilesDir(null)
        // With no external files directory the available space counts as 0, so any document with a
        // nonzero estimate fails the check with the not-enough-storage toast.
        val availableKb = if (externalFilesDir != null) externalFilesDir.usableSpace / 1024 else 0L
        if (requiredSizeKb > availableKb) {
            Toast.makeText(this, R.string.msg_not_enough_stroage, Toast.LENGTH_SHORT).show()
            listener?.onDismiss()
            return
        }
        // The space check runs first; a selection holding only folders passes it with a zero
        // estimate and then ends here, so no empty backup is produced.
        if (documentCount == 0) {
            listener?.onDismiss()
            return
        }

        val cancelListener = BackupCancelListener(this)
        showProgressMessage(this, R.string.progressing_msg_backup, null)
        setProcessingCancelListener(cancelListener)

        // The staging Documents folder from an earlier run is deleted and then created again, so
        // files left behind by an older backup cannot end up in this one.
        val oldDocumentsPath = FileStorage.helper.joinPath(FileStorage.helper.joinPath(StoragePaths.userCachePath, "backup/flexcilbackup"), "Documents")
        val oldDocumentsDir = File(oldDocumentsPath)
        if (oldDocumentsDir.exists()) {
            oldDocumentsDir.deleteRecursively()
        }
        val documentsPath = FileStorage.helper.joinPath(FileStorage.helper.joinPath(StoragePaths.userCachePath, "backup/flexcilbackup"), "Documents")
        val documentsDir = File(documentsPath)
        if (!documentsDir.exists()) {
            documentsDir.mkdirs()
        }
        // Staged in the cache, apart from the folder the finished .flex goes to (belvirixPath/backup),
        // which the backup clears before zipping.
        val backupRootPath = FileStorage.helper.joinPath(StoragePaths.userCachePath, "backup/flexcilbackup")
        // Posted rather than run directly, so the backup starts after the overlay start queued by
        // showProgressMessage above.
        window.decorView.post(BackupTaskRunnable(this, documentCount, backupRootPath, items, cancelListener, documentsPath, fileName, listener))
    }

    /**
     * The guard allows calls while the count is 0 to 3, so the login view is reloaded at most four
     * times; a fifth call finds a count of 4 and returns without setting reloadLoginView.
     */
    fun scheduleLoginReload() {
        val count = loginAttemptCount
        if (count > 3) {
            return
        }
        reloadLoginView = true
        loginAttemptCount = count + 1
    }

    /** The FAB menu under the name some callers use; onCreate sets [fabMenu]. */
    val fabMenuLayout: FabMenuLayout? get() = fabMenu

    /** The balloon container under the name some callers use; onCreate sets [ballonPopup]. */
    val ballonPopupContainer: BallonPopupContainer? get() = ballonPopup

    var navigationButton: Button? = null

    var navigationImageButton: ImageButton? = null

    var mainContentView: View? = null

    var pdfFilePicker: PdfFilePicker? = null

    var fragments: SparseArray<BaseFileFragment>? = null

    var isViewerNavHidden: Boolean = false

    val lifecycleLogObserver: LifecycleLogObserver = LifecycleLogObserver()

    /**
     * When false, setProcessingMessage and setProcessingMessageColor return without touching the
     * overlay; setProcessingTitle is not gated by it.
     */
    var isProcessingViewEnabled: Boolean = true

    val syncCallback: SyncCallback = documentListener

    /**
     * A data change redraws the navigation and the FAB; a selection or mode change redraws only
     * the navigation.
     */
    inner class FragmentLifecycleListener : FileFragmentLifecycle {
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

    fun openDocument(fileItemKey: String, keyMaps: KeyMaps?, onNotifyUpdatePassword: () -> Unit) {
        val fileItem = DocumentManager.findFileItem(fileItemKey, true)
        val contentKey: String? = fileItem?.getDocumentInfo()?.copyright
        val onLicenseVerified: () -> Unit = {
            openFileItem(fileItem, fileItemKey, keyMaps, onNotifyUpdatePassword)
        }
        val onLicenseCheckFailed: () -> Unit = {
            CoroutineScope(Dispatchers.Main).launch {
                showLicenseCheckFailedMessage()
            }
        }
        if (!DocumentRegistry.isUnlocked(contentKey) && contentKey != null) {
            if (contentKey.length > 0) {
                // Paid content can only be verified with a network connection.
                var isConnected = false
                val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork: Network? = manager.activeNetwork
                if (activeNetwork != null) {
                    val networkCapabilities: NetworkCapabilities? = manager.getNetworkCapabilities(activeNetwork)
                    if (networkCapabilities != null) {
                        // Only Wi-Fi, cellular and Ethernet count as online; a network offering
                        // only another transport, such as Bluetooth, leaves isConnected false and
                        // the check fails.
                        isConnected = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    }
                }
                if (isConnected && DocumentRegistry.isProductContent(contentKey)) {
                    val productId = DocumentRegistry.getProductId(contentKey)
                    if (productId != null) {
                        val billingClient = BillingClientWrapper(this)
                        val onSuccess: () -> Unit =
                            BillingCheckAction(this, billingClient, productId, onLicenseVerified, onLicenseCheckFailed)
                        // A failed connection ends it, reports the error and counts as a failed check.
                        val onFailed: (Int, String) -> Unit = ErrorReportHandler(billingClient, this, onLicenseCheckFailed)
                        val setupListener = BillingSetupListener(billingClient, onSuccess, onFailed)
                        // The billing connection answers later, so this returns at once; whether
                        // the file opens is decided by BillingCheckAction or ErrorReportHandler.
                        billingClient.billingClient.startConnection(setupListener)
                        return
                    }
                    // A product key with no product id shows the invalid-key toast and then falls
                    // through, so the licence-failed toast is shown as well.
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

    /**
     * The message resource is read as text and set as HTML, and the popup width is taken from
     * size. The popup listener receives the conflict decision and size along with the caller's
     * listener. If the inflated view is not the expected layout, nothing is shown and the listener
     * is never called.
     */
    fun showSyncOverwriteConfirmPopup(
        decision: SyncConflictDecision,
        iconRes: Int?,
        titleRes: Int,
        messageRes: Int,
        cautionRes: Int,
        size: SizeF,
        listener: ProcessingResultListener
    ) {
        val message = resources.getText(messageRes).toString()
        val group = getModalPopupView(R.layout.modal_sync_confirm_popup_with_overwritecaustion_layout)
        val layout = group as? SyncConfirmPopupWithOverwriteCaustionIconLayout ?: return
        layout.setIcon(iconRes)
        layout.setTitle(titleRes)
        layout.setMessageHtml(message)
        val cautionTextView = layout.cautionTextView
        cautionTextView?.setText(cautionRes)
        layout.setListener(SyncConfirmPopupListener(listener, decision, this, size))
        layout.layoutParams.width = size.width.toInt()
        showModalPopup(layout, size)
    }

    override fun requestSilentSync(
        log: String,
        targetDocKeys: List<String>,
        targetRecordingKeys: List<String>,
        observer: CloudSyncObserver?
    ) {
        // The tag gets the ":silently" suffix so the sync log tells these requests apart; the
        // document and recording key lists limit what the run covers.
        FeatureFlags.requestSync(this, log + ":silently", targetDocKeys, targetRecordingKeys, syncCallback, observer)
    }

    fun showConfirmPopupWithResId(
        titleRes: Int,
        messageRes: Int,
        messageColorRes: Int?,
        confirmTextRes: Int,
        confirmColorRes: Int?,
        size: SizeF?,
        listener: ProcessingResultListener
    ) {
        // Reads the message resource as text and delegates, so both entry points build the same
        // popup.
        showConfirmPopup(titleRes, resources.getText(messageRes).toString(), messageColorRes, confirmTextRes, confirmColorRes, size, listener)
    }

    fun showConfirmPopup(
        titleRes: Int,
        msgText: String,
        messageColorRes: Int?,
        confirmTextRes: Int,
        confirmColorRes: Int?,
        size: SizeF?,
        listener: ProcessingResultListener
    ) {
        // A cancel button is always added, and a null size falls back to
        // DrawingResources.defaultConfirmPopupSize. The width goes into layoutParams before the
        // popup is shown, because showModalPopup lays the content out at that size.
        val group = getModalPopupView(R.layout.modal_confirm_popup_layout)
        val layout = group as? ConfirmPopupContentsLayout ?: return
        layout.setTitle(titleRes)
        layout.setMessageText(msgText, messageColorRes)
        layout.setConfirmText(confirmTextRes, confirmColorRes)
        layout.setCancelButton(R.string.cancel, false)
        layout.setListener(listener)
        val popupSize = size ?: DrawingResources.defaultConfirmPopupSize
        layout.layoutParams.width = popupSize.width.toInt()
        showModalPopup(layout, popupSize)
    }

    /**
     * Exports one page per call and posts the next call, so the main thread stays free between
     * pages. A call with pageIndex = lastPageIndex + 1 runs the finishing branch, which copies the
     * session's outlines and named destinations into the document and calls onHide.
     */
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
                AppStartupHelper.exportPageWithCanvas(documentKey, document, pageInfo, page, targetKey, annotationKeys, flatten, store)
                page.close()
            }
        }
        // A visible listener stops the run here: onShow is called and no further page is posted,
        // so the finishing branch never runs for that export.
        if (listener != null && listener.isVisible()) {
            listener.onShow()
            return
        }
        // Progress counts finished pages: pageIndex 4 of lastPageIndex 9 gives 5 × 100 / 10 = 50.
        // The finishing call gives 11 × 100 / 10 = 110, which min() clamps to 100.
        val progress = min(100.0f, (pageIndex + 1) * 100.0f / (lastPageIndex + 1))
        val message = String.format(DrawingResources.saveAnnotationFormat, progress)
        setProcessingMessage(message, null)
        // The equal case also posts, so the call after the last page is the one that finishes the
        // export.
        if (pageIndex <= lastPageIndex) {
            // Continue with the next page on the next frame.
            window.decorView.post {
                processPdfPages(documentKey, targetKey, document, pages, annotationKeys, pageIndex + 1, lastPageIndex, flatten, store, listener)
            }
        } else {
            // Outlines and named destinations come from the open session; without a session the
            // export ends with no outline or bookmark added.
            val session = DocumentManager.findDocumentSession(documentKey)
            if (session != null) {
                val annotationItems = session.outlines
                if (annotationItems != null) {
                    AppStartupHelper.addOutlines(document, annotationKeys, annotationItems, null)
                }
                val attachmentItems = session.namedDests
                if (attachmentItems != null) {
                    AppStartupHelper.addBookmarks(document, annotationKeys, attachmentItems)
                }
            }
            listener?.onHide()
        }
    }

    /**
     * The balloon content is inflated against the full screen size from ViewMetrics; without a
     * container null is returned and callers skip the popup.
     */
    fun getBallonPopupView(layoutId: Int): ViewGroup? {
        val container = ballonPopupContainer
        val group: ViewGroup?
        if (container != null) {
            val size = ViewMetrics.screenSize
            group = container.inflateContent(layoutId, size, true)
        } else {
            group = null
        }
        return group
    }

    /**
     * The study goal of the day was reached: the goal popup is shown unless another modal is open.
     * The popup reads the study data itself (StudyMonitoringManager), so [profile] only says whose.
     */
    fun showArchivedGoalPopup(profile: app.edu.UserProfile) {
        // Hopped to the UI thread so callers on any thread may use it. The goal popup never
        // replaces a modal that is already open; it is then simply not shown.
        runOnUiThread {
            val container = modalPopupContainer ?: return@runOnUiThread
            if (container.visibility == View.VISIBLE) return@runOnUiThread
            val popup = getModalPopupView(R.layout.modal_popup_archieve_studying_goal_today)
                as? com.belvirix.flexcilnote.brivotec.ui.ArchievedStudyingGoalPopup ?: return@runOnUiThread
            container.setContentWithSize(popup, SizeF(
                resources.getDimension(R.dimen.studying_archived_goal_today_popup_width),
                resources.getDimension(R.dimen.studying_archived_goal_today_popup_height)))
        }
    }

    /**
     * Returns null when the modal container was not bound, and each caller then returns without
     * showing anything.
     */
    fun getModalPopupView(layoutId: Int): ViewGroup? {
        val layout = modalPopupContainer
        return layout?.inflateContent(layoutId)
    }

    fun getSlideUpView(layoutId: Int): ViewGroup? {
        val layout = slideUpContainer
        return layout?.inflateContentView(layoutId)
    }

    /**
     * Puts the current fragment in or out of selection mode, then redraws navigation, FAB and
     * toolbar even when nothing changed. The fragment's own state is changed first because
     * updateToolbarForMode reads it back through hasUnsavedChanges.
     */
    fun setEditMode(editMode: Boolean) {
        val fragment = currentFragment
        if (fragment is DocumentsFragment) {
            if (editMode != fragment.isSelectionMode) {
                fragment.isSelectionMode = editMode
                val adapter = fragment.adapter
                if (adapter != null) {
                    // The list is redrawn at once through the next line and redrawn again one
                    // second later by this delayed call.
                    fragment.recyclerView?.postDelayed({ adapter.notifyDataSetChanged() }, 1000L)
                    adapter.selectionMode = editMode
                    adapter.notifyDataSetChanged()
                }
            }
        } else if (fragment is TrashFragment) {
            fragment.setSelectionMode(editMode)
        } else if (fragment is RecentFavoriteFragment) {
            // The recent/favourite list switches its own adapter and rows.
            fragment.onEditModeChanged(editMode)
        } else if (fragment is EduElveTiaDownloadFragment) {
            val listLayout = fragment.downloadListLayout
            // A download fragment without its list layout stays as it is.
            val isEditing = listLayout != null && listLayout.isEditMode
            if (editMode != isEditing && listLayout != null) {
                listLayout.isEditMode = editMode
            }
        }
        updateNavigationUi()
        updateFabVisibility()
        // Select all and Done show from the moment selection mode starts, and go when it ends.
        updateToolbarForMode()
    }

    /**
     * Dispatches a push action, case-insensitively. "all" syncs every document and "documents"
     * syncs updatedDocKeys, each behind the sync overlay when sync is available. "overwriting"
     * sets the overwriting flag and "overwritten" clears it. Any other action does nothing. An
     * "all" or "documents" request while sync is unavailable only sets isSyncPending.
     */
    override fun onSyncRequested(action: String, updatedDocKeys: List<String>) {
        if (action.equals("all", ignoreCase = true)) {
            if (FeatureFlags.isSyncAvailable()) {
                showProcessingView(getString(R.string.cloudsync_processing_msg))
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
                showProcessingView(getString(R.string.cloudsync_processing_msg))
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
        processingProgressLayout?.setCancelActionListener(listener)
    }

    fun setProcessingMessageColor(color: Int) {
        if (!isProcessingViewEnabled) {
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            // Launched on the main dispatcher, so this may be called from a worker thread.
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
        CoroutineScope(Dispatchers.Main).launch {
            // A null title is written as an empty string, clearing the previous title.
            processingProgressLayout?.setTitle(title ?: "")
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
        // Alpha is reset to 0 before the view is made visible, so it fades in from clear even if
        // an earlier fade-out stopped halfway. withLayer draws the fade on a hardware layer.
        view?.alpha = 0.0f
        view?.setBackgroundResource(backgroundResId)
        view?.visibility = View.VISIBLE
        view?.animate()?.alpha(1.0f)?.setDuration(duration)?.withLayer()?.start()
    }

    fun showDocumentsFragment(animated: Boolean) {
        switchFragment(FragmentType.FRAGMENT_DOCS, animated)
        updateFabVisibility()
    }

    /**
     * The add button turns from 0 to 45 degrees when the menu opens and back when it closes, over
     * the menu's animation duration or 400 ms without a menu. The rotation starts before the null
     * check, so the button still turns when there is no menu. The lint suppression covers naming
     * the property by string.
     */
    @SuppressLint("ObjectAnimatorBinding")
    fun setFabMenuOpened(opened: Boolean) {
        val button = addFab
        val defaultDuration = 400L
        val layout: FabMenuLayout
        val visible: Boolean
        if (opened) {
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
        layout.animateVisibility(visible)
    }

    /**
     * Opens the rename panel for a file. A rename leaves selection mode first and only goes ahead
     * while the documents list is the current fragment, after which the open folder and navigation
     * are reloaded.
     */
    fun showEditFileLayout(fileItemKey: String?) {
        val group = getSlideUpView(R.layout.filem_edit_file_layout)
        val layout = group as? FileEditLayout
        if (layout != null) {
            layout.setEditingFileKey(fileItemKey)
            layout.setActionListener(object : FileEditLayout.ActionListener {
                override fun onCancel() {}

                override fun onRename(name: String) {
                    if (isEditMode()) {
                        setEditMode(false)
                    }
                    val fragment = currentFragment as? DocumentsFragment
                    if (fragment != null) {
                        if (fileItemKey != null) {
                            DocumentManager.renameFile(fileItemKey, name)
                        }
                        fragment.updateItemView(DocumentsFragment.currentFileKey, false)
                        updateNavigationUi()
                    }
                }
            })
            val thumbnailView = layout.findViewById<View>(R.id.id_gridlist_gridthumbnail) as? ImageView
            if (fileItemKey != null && thumbnailView != null) {
                val fileItem = DocumentManager.findFileItem(fileItemKey, true)
                if (fileItem != null) {
                    // Disk caching is off and the signature is the current time, so each opening
                    // loads the thumbnail afresh instead of a copy cached before the last edit.
                    Glide.with(this)
                        .load(fileItem.getThumbnailPath())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .signature(ObjectKey(System.currentTimeMillis()))
                        .into(thumbnailView)
                }
            }
            showSlideUpView(layout, true)
        }
    }

    // The toolset's selected-tool view, not the window content: its setter must not override Activity.setContentView.
    @set:JvmName("assignContentView")
    var contentView: View? = null

    /**
     * onTogglePane reads it as "side menu is closed" and flips it on each toggle; onCreate starts
     * it true only on compact layouts.
     */
    var hasPendingRefresh = false

    /** Set by a backup when it ends or is cancelled. */
    var needsRefresh = false

    /**
     * One picker is created and reused; each call swaps in the new listener, so results go to the
     * latest caller. onActivityResult and onRequestPermissionsResult forward to the same object.
     */
    fun showPopup(listener: FileImportListener, fileFilter: Boolean) {
        if (activityResultListener == null) {
            activityResultListener = PdfFilePicker(this, listener)
        } else {
            activityResultListener?.listener = listener
        }
        activityResultListener?.pickFiles(fileFilter)
    }

    /**
     * A null folderKey creates a new item of the chosen type in the open folder; a non-null key
     * renames that item. Either way only a current documents list gets the change and the reload.
     */
    fun showFolderEditor(folderKey: String?) {
        val slideUpView = getSlideUpView(R.layout.filem_edit_folder_layout)
        val folderEditLayout = slideUpView as? FolderEditLayout
        folderEditLayout?.let { layout ->
            layout.setEditingFolderKey(folderKey)
            layout.setActionListener(object : FolderEditLayout.FolderEditListener {
                override fun onConfirm(itemType: Int, name: String) {
                    if (hasUnsavedChanges()) {
                        setEditMode(false)
                    }
                    val documentsFrag = currentFragment as? DocumentsFragment
                    if (documentsFrag != null) {
                        if (folderKey != null) {
                            DocumentManager.renameFileItem(itemType, folderKey, name)
                        } else {
                            DocumentManager.createFileItem(DocumentsFragment.currentFileKey, itemType, name, null, true)
                        }
                        documentsFrag.updateItemView(DocumentsFragment.currentFileKey, false)
                        updateToolbarForMode()
                    }
                }

                override fun onCancel() {
                }
            })
            showSlideUpView(layout, true)
        }
    }

    /**
     * Shows the fragment for a type, creating and caching it on first use. FILES and DOCS each get
     * their own DocumentsFragment under separate cache keys. Cached fragments keep their state
     * between switches; only new ones get a FragmentCallbacks listener.
     */
    fun switchFragment(fragmentType: FragmentType, animate: Boolean) {
        // Selection mode is left on the outgoing fragment first; the second call further down runs
        // after currentFragment points at the new fragment, so the toolbar is redrawn for it.
        setEditMode(false)
        val typeValue = fragmentType.value
        val cache = fragmentCache!!
        var fragment = cache.get(typeValue)
        if (fragment == null) {
            fragment = when (fragmentType) {
                FragmentType.FRAGMENT_FILES -> DocumentsFragment()
                FragmentType.FRAGMENT_RECENT_FAVORITE -> RecentFavoriteFragment()
                FragmentType.FRAGMENT_DOCS -> DocumentsFragment()
                FragmentType.FRAGMENT_TRASH -> TrashFragment()
                FragmentType.FRAGMENT_MYPAGE -> {
                    val myPageFragment = MyPageFragment()
                    myPageFragment.setCallback(EducationPopupListener())
                    myPageFragment
                }
                FragmentType.FRAGMENT_EDU_DIGITALCONTENTDOWNLOAD -> EduElveTiaDownloadFragment()
            }
            fragment.listener = FragmentCallbacks()
            cache.put(typeValue, fragment)
        }
        val oldFragment = currentFragment
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // Fades are used only when asked for and when something was already shown, so the first
        // fragment appears without animation.
        if (animate && oldFragment != null) {
            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, 0, 0)
        }
        transaction.replace(R.id.content_fragment, fragment, null)
        // commitAllowingStateLoss lets a switch happen after the state has been saved without
        // throwing; such a transaction is not kept in the saved state.
        transaction.commitAllowingStateLoss()
        currentFragment = fragment
        setEditMode(false)
        val layout = sideMenuLayout
        if (layout != null) {
            // Highlight the side menu entry that belongs to the shown fragment
            val missingDocBtn: View? = layout.findViewById(R.id.id_fragment_document_btn)
            val missingDocTextView = layout.findViewById<View>(R.id.id_fragment_document_tv) as? TextView
            val missingTrashBtn: View? = layout.findViewById(R.id.id_fragment_trash_btn)
            val missingTrashTextView = layout.findViewById<View>(R.id.id_fragment_trash_tv) as? TextView
            val missingFilesBtn: View? = layout.findViewById(R.id.id_fragment_files_btn)
            val missingEduElveTiaBtn: View? = layout.findViewById(R.id.id_digital_template_btn)
            val missingEduElveTiaTextView = layout.findViewById<View>(R.id.id_digital_template_tv) as? TextView
            val missingMypageBtn: View? = layout.findViewById(R.id.id_fragment_mypage_btn)
            val missingMypageTextView = layout.findViewById<View>(R.id.id_fragment_mypage_tv) as? TextView
            val missingShowAllBtn = layout.findViewById<View>(R.id.id_shortcut_showall_tv) as? TextView
            val missingSettingsButton: View? = layout.findViewById(R.id.id_sidemenu_setting_btn)
            val missingSettingsTextView = layout.findViewById<View>(R.id.id_sidemenu_setting_tv) as? TextView

            val isDocSelected = fragmentType == FragmentType.FRAGMENT_DOCS
            missingDocBtn?.setSelected(isDocSelected)
            // selectedTextSize and textSize are raw pixels.
            if (missingDocBtn?.isSelected() == true) {
                (missingDocBtn as? Button)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.selectedTextSize)
                (missingDocBtn as? Button)?.setTypeface(Typeface.DEFAULT_BOLD)
                missingDocTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_fragment_docbutton_text_mobile_sel, null))
            } else {
                (missingDocBtn as? Button)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.textSize)
                (missingDocBtn as? Button)?.setTypeface(Typeface.DEFAULT)
                missingDocTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_shortcutbtn_color, null))
            }

            missingTrashBtn?.setVisibility(View.VISIBLE)
            val isTrashSelected = fragmentType == FragmentType.FRAGMENT_TRASH
            missingTrashBtn?.setSelected(isTrashSelected)
            if (missingTrashBtn?.isSelected() == true) {
                (missingTrashBtn as? Button)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.selectedTextSize)
                (missingTrashBtn as? Button)?.setTypeface(Typeface.DEFAULT_BOLD)
                missingTrashTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_fragment_trashbutton_text_mobile_sel, null))
            } else {
                (missingTrashBtn as? Button)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.textSize)
                (missingTrashBtn as? Button)?.setTypeface(Typeface.DEFAULT)
                missingTrashTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_shortcutbtn_color, null))
            }

            // The files entry always gets the same icon and colour; only its text size shows
            // whether it is selected.
            missingFilesBtn?.setVisibility(View.VISIBLE)
            val isFilesSelected = fragmentType == FragmentType.FRAGMENT_FILES
            missingFilesBtn?.setSelected(isFilesSelected)
            if (missingFilesBtn?.isSelected() == true) {
                (missingFilesBtn as? Button)?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.connection_files, 0, 0, 0)
                (missingFilesBtn as? Button)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.selectedTextSize)
                (missingFilesBtn as? Button)?.setTextColor(layout.resources.getColor(R.color.colorFileManager_fragment_button_text, null))
            } else {
                (missingFilesBtn as? Button)?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.connection_files, 0, 0, 0)
                (missingFilesBtn as? Button)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.textSize)
                (missingFilesBtn as? Button)?.setTextColor(layout.resources.getColor(R.color.colorFileManager_fragment_button_text, null))
            }

            val isEduElveTiaSel = fragmentType == FragmentType.FRAGMENT_EDU_DIGITALCONTENTDOWNLOAD
            missingEduElveTiaBtn?.setSelected(isEduElveTiaSel)
            if (missingEduElveTiaBtn?.isSelected() == true) {
                (missingEduElveTiaBtn as? Button)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.selectedTextSize)
                (missingEduElveTiaBtn as? Button)?.setTypeface(Typeface.DEFAULT_BOLD)
                missingEduElveTiaTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_fragment_edu_elvetia_button_text_mobile_sel, null))
            } else {
                (missingEduElveTiaBtn as? Button)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.textSize)
                (missingEduElveTiaBtn as? Button)?.setTypeface(Typeface.DEFAULT)
                missingEduElveTiaTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_shortcutbtn_color, null))
            }

            val isMypageSelected = fragmentType == FragmentType.FRAGMENT_MYPAGE
            missingMypageBtn?.setSelected(isMypageSelected)
            if (missingMypageBtn?.isSelected() == true) {
                (missingMypageBtn as? Button)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.selectedTextSize)
                (missingMypageBtn as? Button)?.setTypeface(Typeface.DEFAULT_BOLD)
                missingMypageTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_fragment_edu_mypage_button_text_mobile_sel, null))
            } else {
                (missingMypageBtn as? Button)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.textSize)
                (missingMypageBtn as? Button)?.setTypeface(Typeface.DEFAULT)
                missingMypageTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_shortcutbtn_color, null))
            }

            // Only compact layouts mark the show-all and settings entries. The settings entry is
            // marked for the same fragment type as the digital content entry above.
            if (ViewMetrics.isCompactLayout()) {
                val recentBtn = layout.showAllButton
                val isRecentSel = fragmentType == FragmentType.FRAGMENT_RECENT_FAVORITE
                recentBtn?.setSelected(isRecentSel)
                if (recentBtn?.isSelected() == true) {
                    missingShowAllBtn?.setTextColor(layout.resources.getColor(R.color.colorFileManager_recentbtn_text_mobile_sel, null))
                } else {
                    missingShowAllBtn?.setTextColor(layout.resources.getColor(R.color.colorFileManager_shortcutbtn_color, null))
                }

                val isSettingsSel = fragmentType == FragmentType.FRAGMENT_EDU_DIGITALCONTENTDOWNLOAD
                missingSettingsButton?.setSelected(isSettingsSel)
                if (missingSettingsButton?.isSelected() == true) {
                    (missingSettingsButton as? Button)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.selectedTextSize)
                    (missingSettingsButton as? Button)?.setTypeface(Typeface.DEFAULT_BOLD)
                    missingSettingsTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_fragment_settingbutton_text_mobile_sel, null))
                } else {
                    (missingSettingsButton as? Button)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.textSize)
                    (missingSettingsButton as? Button)?.setTypeface(Typeface.DEFAULT)
                    missingSettingsTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_shortcutbtn_color, null))
                }
            }
        }
    }

    /**
     * With no modal container the content is dropped and no popup appears.
     */
    fun showModalPopup(content: ViewGroup, size: SizeF?) {
        modalPopupContainer?.let { container ->
            ModalPopupContainerLayout.showContent(container, content, size)
        }
    }

    var rootView: View? = null

    interface SimpleCallback {
        fun onComplete()

        fun onCancel()
    }

    interface PdfProcessorCallback {
        fun onStart()

        fun isReady(): Boolean

        fun onFinish()

        fun onResult(key: String, value: String)

        fun onStatusChanged(status: PdfTask.Status)

        fun setPdfProcessor(processor: WeakReference<PdfProcessor>?)
    }

    /**
     * Shows the move panel without slide animation on a transparent background. Its status
     * listener fades the dimmed background in on dim and out when sliding starts, 300 ms each way;
     * this listener replaces whatever listener an earlier panel set.
     */
    fun showMoveFileLayout(moveFileSrcInfo: SearchState) {
        val view = getSlideUpView(R.layout.move_fileitem_layout) as? MoveFileItemLayout ?: return
        view.setMoveFileItemSrcInfo(moveFileSrcInfo)
        view.reloadItems()
        view.setSlideActionController(slideUpContainer)
        slideUpContainer?.setContentContainerBackgroundResource(R.color.colorTransparent)
        slideUpContainer?.setSlideUpUIStatusListener(object : SlideStatusListener {
            override fun onDimmed() {
                showDimmedBackground(R.color.color_dimmed_layout_bg, 300L)
            }

            override fun onSlideStart() {
                fadeOutDimmedBackground(this@MainActivity, 300L)
            }

            override fun onHidden() {
            }

            override fun onShown() {
            }

            override fun onSlideEnd() {
            }
        })
        showSlideUpView(view, false)
    }

    /**
     * The security provider could not be updated: the user may fix Google Play services through
     * its dialog, and the install is tried again after the activity resumes.
     */
    override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
        val availability = GoogleApiAvailability.getInstance()
        // Only errors the user can resolve get the Google Play services dialog; any other failure
        // is left as it is. The dialog's result returns to onActivityResult under
        // PROVIDER_ERROR_DIALOG_REQUEST.
        if (availability.isUserResolvableError(errorCode)) {
            availability.showErrorDialogFragment(this, errorCode, PROVIDER_ERROR_DIALOG_REQUEST)
        }
    }

    override fun onProviderInstalled() = Unit

    /**
     * The result code is not read; any result marks the install for one retry in onPostResume.
     */
    fun requestRetry_services(code: Int) {
        // Marks the install for a retry; onPostResume runs it once.
        isLocked = true
    }

    /**
     * Opens the note editor; a null docKey edits a new note. On a first show the template tab is
     * selected and the cover tab 100 ms later, which leaves the cover tab active.
     */
    fun showNoteEditLayout(docKey: String?, initialShow: Boolean) {
        val view = getSlideUpView(R.layout.filem_edit_note_layout) as? NoteEditLayout ?: return
        if (initialShow) {
            view.selectTemplateTab()
            view.postDelayed({ view.selectCoverTab() }, 100)
        }
        view.loadNote(docKey)
        view.setSlideController(slideUpContainer, false)
        view.setModalPopupLayout(modalPopupContainer)
        view.setActionListener(object : NoteEditLayout.ActionListener {

            override fun onCancelled() {}

            override fun onSlideShown() {}

            fun onOpenStore() {
                StoreLauncher.openStore(this@MainActivity, "Template", true)
            }

            override fun onConfirmed(name: String) {

                if (fabMenu?.isVisible == true) {
                    setFabMenuOpened(false)
                }

                val newCover = view.selectedCover
                val newTemplate = view.selectedTemplate
                if (view.getNoteFileKey() == null) // 신규편집
                {
                    showProgressMessage(this@MainActivity, R.string.progressing_msg_create_notedoc, null)
                    // A new note is built by DocumentOpenTask, posted so it runs after the queued
                    // overlay start.
                    window.decorView.post(DocumentOpenTask(newCover, newTemplate, this@MainActivity, name, view))
                } else {// 수정편집
                    val documentsFragment = currentFragment as? DocumentsFragment
                    if (documentsFragment != null && docKey != null) {
                        val fileItem = DocumentManager.findFileItem(docKey, true)
                        val documentInfo = fileItem?.getDocument()
                        if (fileItem != null && documentInfo != null) {
                            var needRefresh = false
                            var needCoverReload = false
                            var needThumbReload = false

                            // Only notes and planners can change cover and template; other files
                            // just get the new name and a reload.
                            if (fileItem.isNote() || fileItem.isPlanner()) {
                                var coverThumbnail: Bitmap? = null
                                if (newCover != null) {
                                    val res = newCover.thumbnailRes
                                    coverThumbnail = DrawingResources.loadBitmap(applicationContext, res)
                                }

                                if (newTemplate != null) {
                                    val templateRelativePath = newTemplate.templateRelativePath
                                    val fileName = newTemplate.fileName
                                    val srcTemplateFile = DrawingResources.getTemplateFile(this@MainActivity, templateRelativePath + fileName, newTemplate.fileName)
                                    val path = srcTemplateFile.getPath()
                                    // Defaults to 768 × 1024 and replaces it with page 0's size
                                    // from the template PDF. A template that cannot be opened, or
                                    // gives no size, keeps the default; every exception here is
                                    // swallowed.
                                    val pageSize = run {
                                        var size = PageRect(0f, 0f, 768f, 1024f)
                                        try {
                                            val pdfDocument = PdfDocument(path!!, "")
                                            val tempSize = pdfDocument.getPageSize(0)
                                            if (tempSize != null) {
                                                val w = tempSize.getWidth()
                                                val h = tempSize.getHeight()
                                                size = PageRect(0f, 0f, w, h)
                                            }
                                            try {
                                                pdfDocument.close()
                                            } catch (e: java.lang.Exception) {
                                                // Handle exception silently
                                            }
                                        } catch (exception2: java.lang.Exception) {
                                            // Handle exception silently
                                        }
                                        size
                                    }
                                    // The option popup's choice decides between replacing every
                                    // page with the template and replacing pages through
                                    // replacePagesForAttachment.
                                    if (view.applyPageAll) {
                                        DocumentPage.replaceAllPages(documentInfo, pageSize, ReplaceAllPagesAction(documentInfo, newTemplate))
                                    } else {
                                        DocumentPage.replacePagesForAttachment(documentInfo, documentInfo.getKey(), pageSize)
                                    }
                                    val toFilePath = fileItem.getDocumentName()
                                    if (toFilePath != null) {
                                        // The template file is copied to the path getDocumentName
                                        // returns, and the cover and thumbnail are marked for
                                        // regeneration.
                                        FileUtils.copyFile(path!!, toFilePath, "showNoteEditUI", true)
                                    }
                                    needCoverReload = true
                                    needThumbReload = true
                                }

                                DocumentManager.renameFile(docKey, name)
                                documentsFragment.updateItemView(DocumentsFragment.currentFileKey, true)
                                updateToolbarForMode()

                                sideMenuLayout?.let { menu ->
                                    menu.recentList?.reloadRecents()
                                    menu.favoriteList?.reloadFavorites()
                                }

                                if (needThumbReload) DocumentManager.refreshDocument(documentInfo.getKey())
                                if (newCover != null) {
                                    val newUseCover = newCover.useCover
                                    // Turning the cover on or off also forces the cover thumbnail
                                    // to be rebuilt.
                                    if (newUseCover != documentInfo.isUseCover()) {
                                        needCoverReload = true
                                        documentInfo.setUseCover(newUseCover, true)
                                    }
                                }

                                // A chosen cover with its thumbnail is saved as a JPEG at quality
                                // 100 under the document's thumbnail path, and the cached item's
                                // modified date is bumped. Otherwise the cover thumbnail is
                                // regenerated only when a reload was flagged.
                                if (coverThumbnail != null && newCover != null && newCover.useCover) {
                                    val path = FileStorage.helper.joinPath(documentInfo.getDocumentDir(), "thumbnail")
                                    FileStorage.helper.saveBitmap(coverThumbnail, path, Bitmap.CompressFormat.JPEG, 100)
                                    val documentKey = documentInfo.getKey()
                                    CacheRegistry.findDocumentItem(documentKey)?.updateModifiedDate()
                                    needRefresh = true
                                } else {
                                    if (needCoverReload) DocumentManager.generateCoverThumbnail(documentInfo.getKey())
                                    needRefresh = needCoverReload
                                }
                            } else {
                                DocumentManager.renameFile(docKey, name)
                                documentsFragment.updateItemView(DocumentsFragment.currentFileKey, true)
                                updateToolbarForMode()
                            }
                            if (needRefresh) {
                                // When the thumbnail changed, the toolbar is redrawn again on a
                                // later main-thread turn.
                                CoroutineScope(Dispatchers.Main).launch {
                                    updateToolbarForMode()
                                }
                            }
                        }
                    }
                }
            }

            // The gallery picker is reused with the new listener, or created on first use;
            // permissions are requested with false before picking.
            override fun addListListener(listener: TemplateCustomLayout.ListListener) {
                activityResultHandler = activityResultHandler?.also {
                    it.listener = listener
                } ?: GalleryPicker(this@MainActivity, listener)
                activityResultHandler?.requestPermissions(false)
            }

            override fun addDragListener(listener: TemplateCustomLayout.DragListener) {
                showPopup(listener, false)
            }

            // Returns false, letting the panel close, for a new note, for no chosen template, or
            // when the template was not changed. Otherwise the option popup shows the old and new
            // page images and true is returned while it is open.
            override fun canHide(): Boolean {
                val selectedTemplate = view.selectedTemplate
                if (selectedTemplate == null) return false

                if (view.getNoteFileKey() == null) return false

                // Only offer the option popup when the template was changed on an existing note
                val applyPageAll =
                    view.getTemplateClicked() && view.getPreviousTemplate() != view.selectedTemplate

                if (!applyPageAll)
                    return false

                val editOptionLayout =
                    getModalPopupView(R.layout.filem_edit_note_option_layout) as? NoteEditOptionLayout
                        ?: return false

                editOptionLayout.setPageEdit(false)
                if (docKey != null) {
                    val fileItem = DocumentManager.findFileItem(docKey, true)
                    val documentInfo = fileItem?.getDocument()
                    if (documentInfo != null) editOptionLayout.setSrcImage(documentInfo.getPdfDocDir())
                }

                val templateName = selectedTemplate.fileName
                if (templateName != null) editOptionLayout.setDstImage(templateName)

                editOptionLayout.invalidate()

                val optionListener: NoteEditOptionLayout.ActionListener = NoteEditOptionListener(
                    this@MainActivity,
                    view
                )
                editOptionLayout.setActionListener(optionListener)
                showModalPopup(editOptionLayout, DrawingResources.smallPopupSize)
                return true
            }

            override fun setListEnabled(flag: Boolean) {

                // The flag goes to the Done button unchanged.
                slideUpContainer?.setDoneBtnDisable(flag)
            }

            override fun onCloseRequested(resultListener: NoteEditCloseCallback) {
                // Posted so the answer comes on a later turn; a finishing activity reports failure
                // with true, otherwise the section is refreshed.
                window.decorView.post {
                    if (isFinishing) resultListener.onSectionFailed(true)
                    else resultListener.refreshSection()
                }
            }
        })

        view.setupCoverSection()

        // The premium section is loaded only when the store's category map already has entries.
        if (StoreLauncher.categoryMap.isNotEmpty()) {
            view.loadPremiumSection()
        }

        // The panel receives back presses first; onBackPressed asks the container through
        // consumeBackPress.
        slideUpContainer?.setOnInterceptBackPressListener(view)
        // Hides the add button while the panel is up, as for the settings panel.
        slideUpContainer?.setSlideUpUIStatusListener(MainActivityVisibilityListener(this))
        showSlideUpView(view, true)
    }

    fun showBallonPopup(rcPos: Rect, ballonSize: SizeF, viewGroup: LinearLayout) {
        val container = ballonPopup ?: return
        container.showContent(rcPos, viewGroup, ballonSize, false)
    }

    /**
     * The field is set even to null, so a failed inflate clears any earlier search layout, and the
     * method returns before any listener or show.
     */
    fun showSearchDocumentLayout() {
        val searchLayout =
            getSlideUpView(R.layout.filem_search_layout) as? SearchDocumentLayout
        searchDocumentLayout = searchLayout
        if (searchLayout == null) return
        searchLayout.setActionListener(object : SearchDocumentLayout.SearchActionListener {

            override fun onClose() {
                val searchDocumentLayout = searchDocumentLayout
                val windowToken = searchDocumentLayout?.windowToken
                if (windowToken != null) {
                    // The keyboard is hidden with the search layout's window token before the
                    // panel is dismissed; without a token the panel is only dismissed.
                    val systemService = getSystemService("input_method") as InputMethodManager
                    systemService.hideSoftInputFromWindow(windowToken, 0)
                }
                slideUpContainer?.dismiss()
            }

            override fun onSearchCleared() {
            }

            override fun onFilterClick(button: Button?) {
                val rect = Rect()
                button?.getGlobalVisibleRect(rect)
                // The global rect includes the status bar, so it is moved up by the status bar
                // height before it anchors the balloon. Missing resources give a 0 × 0 balloon
                // size.
                rect.offset(0, -ViewMetrics.statusBarHeight)
                var ballonPopupSize = SizeF(
                    resources?.getDimension(R.dimen.docitem_popupmenu_ballon_width)
                        ?: 0f,
                    resources?.getDimension(R.dimen.docitem_popupmenu_ballon_height)
                        ?: 0f
                )
                var searchBallonLayout =
                    getBallonPopupView(R.layout.ballon_filem_search_filter_layout)
                        as? SearchFilterBallonLayout
                searchBallonLayout?.setListener(SearchDocumentUpdater(this@MainActivity))
                searchBallonLayout?.let { showBallonPopup(rect, ballonPopupSize, it) }
            }

            override fun onOptionClick(button: Button?) {
                val rect = Rect()
                button?.getGlobalVisibleRect(rect)
                rect.offset(0, -ViewMetrics.statusBarHeight)
                var ballonPopupSize = SizeF(
                    resources?.getDimension(R.dimen.docitem_popupmenu_ballon_width)
                        ?: 0f,
                    resources?.getDimension(R.dimen.docitem_popupmenu_ballon_height)
                        ?: 0f
                )
                var searchBallonLayout =
                    getBallonPopupView(
                        R.layout.ballon_filem_search_option_layout
                    )
                        as? SearchOptionBallonLayout
                searchBallonLayout?.setListener(SearchDocumentCloser(this@MainActivity))
                searchBallonLayout?.let { showBallonPopup(rect, ballonPopupSize, it) }
            }
        })
        showSlideUpView(searchDocumentLayout!!, false)
    }

    var toolbarView: View? = null

    var isBusy = false

    /**
     * Opens a file whose licence has been checked: a locked PDF asks for its password first, any
     * other file opens in the editor.
     */
    fun openFileItem(fileItem: FileItem?, fileItemKey: String, keyMaps: KeyMaps?, onComplete: () -> Unit) {
        // A null keyMaps is replaced by an empty KeyMaps, so the prompt always gets one.
        PasswordPromptAction(fileItem, this, fileItemKey, onComplete, keyMaps ?: KeyMaps()).invoke()
    }

    /** The paid content's licence could not be confirmed, so the document stays closed. */
    fun showLicenseCheckFailedMessage() {
        Toast.makeText(this, R.string.msg_content_license_check_failed, Toast.LENGTH_SHORT).show()
    }

    /** The document names paid content that the product list does not know. */
    fun showInvalidContentKeyMessage() {
        Toast.makeText(this, R.string.msg_invalid_content_key, Toast.LENGTH_SHORT).show()
    }

    /**
     * Warns that the developer option "Don't keep activities" is on: with it, the library is
     * closed whenever a document opens, and work in progress is lost.
     */
    fun showWarningDialog() {
        AlertDialog.Builder(this)
            .setMessage(R.string.msg_warning_always_finish_activities)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /**
     * Without an activation key the user signs in through the wizard first. The account is
     * signed out before, or the wizard would find the stored token and come straight back here.
     */
    fun onActivationMissing() =
        EduClient.signOut(this, { runOnUiThread { launchEduWizard() } }, { runOnUiThread { launchEduWizard() } })

    /** Opens the library once the account is active: the documents list and its navigation. */
    fun startBelvirixUI() {
        switchFragment(FragmentType.FRAGMENT_DOCS, false)
        updateNavigationUi()
    }

    fun setFabVisible(visible: Boolean) {
        addFab?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** The add button belongs to the documents list and hides while items are being selected. */
    fun updateFabVisibility() = setFabVisible(currentFragment is DocumentsFragment && !isEditMode())

    /**
     * Documents and trash answer with their own selection flag; every other fragment answers
     * through hasUnsavedChanges.
     */
    fun isEditMode(): Boolean = when (val fragment = currentFragment) {
        is DocumentsFragment -> fragment.isSelectionMode
        is TrashFragment -> fragment.selectionMode
        else -> hasUnsavedChanges()
    }

    /**
     * Merging is locked in the free version: the request opens the store, and [callback] is told
     * once the store has been asked for.
     */
    fun requestMerge(callback: app.actions.ActionCallback?) {
        StoreLauncher.openStore(this)
        callback?.onAction()
    }

    /** Reloads the open folder of the documents list after items were added behind its back. */
    fun refreshDocuments(skipDelayedUpdate: Boolean) {
        (currentFragment as? DocumentsFragment)?.updateItemView(DocumentsFragment.currentFileKey, skipDelayedUpdate)
    }

    /** The selection toolbar replaces the browsing one, sync status included. */
    fun isSyncStatusHidden(): Boolean = isEditMode()

    /** The progress overlay under the names its callers use. */
    val processingLayout: DefaultProcessingProgressLayout? get() = processingProgressLayout
    val processingView: DefaultProcessingProgressLayout? get() = processingProgressLayout
    /**
     * False until onCreate has bound the overlay.
     */
    val processingViewInitialized: Boolean get() = processingProgressLayout != null

    /** Alpha the overlay starts from when it fades in. */
    val processingHiddenAlpha = 0f

    /** Milliseconds the overlay takes to fade in, as long as the other popup fades. */
    val processingFadeInDuration = 200L

    /** Milliseconds the progress and sync overlays take to fade out before they are hidden. */
    @JvmField
    val animationDuration = 250L

    fun showProcessingProgress(show: Boolean) {
        if (show) showProgressMessage(this, null, null) else hideProcessingProgress()
    }

    fun showProcessingProgress(messageResId: Int, titleResId: Int?) = showProgressMessage(this, messageResId, titleResId)

    fun hideProcessingProgress() = runOnUiThread(MainActivityTaskRunnable(this, 1))

    fun setProcessingMessageRes(resId: Int) {
        CoroutineScope(Dispatchers.Main).launch { processingProgressLayout?.setMessage(resId) }
    }

    /** Shows the sync overlay with [message] while the documents are synced. */
    fun showProcessingView(message: String) {
        syncProgressLayout?.setMessage(message)
        syncProgressLayout?.visibility = View.VISIBLE
    }

    /** Syncs every document, as a push asked; the sync overlay is already showing. */
    suspend fun syncAllDocuments() = FcmMessageCoroutine(this).run()

    /** Syncs the documents a push named as changed. */
    suspend fun syncDocuments(docKeys: List<String>) = coroutineScope { ReceivedFcmDocsJob(this@MainActivity, docKeys).invoke(this) }

    /** Starts a sync of every document; [tag] names the request in the sync log. */
    fun log(tag: String) {
        FeatureFlags.requestSync(this, tag, emptyList<String>(), emptyList<String>(), syncCallback, null)
    }

    /** Notes a step of a running sync in the log. */
    fun writeLog(message: String) {
        android.util.Log.d("sync", message)
    }

    /** The backup file [fileName] was saved to Downloads; the user is told where. */
    fun onFlexFileSaved(fileName: String) {
        // The toast shows the Downloads folder name joined to the file name, such as
        // "Download/notes.flex".
        val displayPath = Environment.DIRECTORY_DOWNLOADS + "/" + fileName
        Toast.makeText(this, String.format(getString(R.string.msg_complete_save_to_download_fmt), displayPath), Toast.LENGTH_LONG).show()
    }

    /** A backup step ended: the backup progress overlay is taken down. */
    fun refreshBackupUi() {
        hideProcessingProgress()
    }

    /** A sync run ended: the sync overlay goes and the library shows what the run brought. */
    fun onAutoSyncCompleted(success: Boolean) {
        // The sync overlay is taken down whether or not the run succeeded.
        syncProgressLayout?.visibility = View.GONE
        (currentFragment as? DocumentsFragment)?.updateItemView(DocumentsFragment.currentFileKey, false)
        updateNavigationUi()
    }

    fun showProgress(messageResId: Int?, titleResId: Int?) = showProgressMessage(this, messageResId, titleResId)

    fun hideProgress() = hideProcessingProgress()

    /** Shows the overlay with [messageResId] at once on the main thread, so a hide that follows there takes it down. */
    fun showProgressMessage(messageResId: Int) {
        CoroutineScope(Dispatchers.Main.immediate).launch { StartProcessingCoroutine(messageResId, this@MainActivity, null, false).run() }
    }

    /** Replaces the overlay's texts while it shows; a null message keeps the current one. */
    fun updateProgress(title: String?, message: String?) {
        setProcessingTitle(title)
        if (message != null) setProcessingMessage(message, null)
    }

    fun showMessage(resId: Int) = setProcessingMessageRes(resId)

    /** Shows the overlay with texts that are already formatted. */
    fun showProgressMessage(message: String, title: String?) {
        // The overlay start is queued first, then title and message, so the texts are applied
        // after it is shown.
        showProgressMessage(this, null, null)
        setProcessingTitle(title)
        setProcessingMessage(message, null)
    }

    fun launchEduWizard() {
        // REORDER_TO_FRONT brings an existing wizard forward instead of stacking a new one, and
        // finish closes the library so back does not return to it.
        val intent = Intent(this, BelvirixEduWizardActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        startActivity(intent)
        finish()
    }

    fun showSlideUpView(viewGroup: ViewGroup,animate: Boolean) {
        // Content is shown at position 0 with the requested animation, through showContentDirect.
        slideUpContainer?.showContentDirect(viewGroup,0,animate)
    }

    fun showSyncNotificationMessage(msg: String) {
        // Nothing is shown when sync notifications are off or when the window's decor view is not
        // visible; the toast goes through the main dispatcher, so a worker thread may call this.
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

    /**
     * The PDF library is released once, and the flag is cleared so a second finish does not
     * release it again; onCreate initializes it on the next creation.
     */
    override fun finish() {
        super.finish()
        if(PdfView.isPdfLibraryInitialized) {
            PdfLibrary.finalize()
            PdfView.isPdfLibraryInitialized = false
        }
    }

    /**
     * Uses the same Wi-Fi, cellular or Ethernet test as openDocument; only when offline does it
     * launch the sign-in coroutine on the main thread. When online it does nothing further.
     */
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

        if (!isNetworkConnected) {
            CoroutineScope(Dispatchers.Main).launch(block = GoogleDriveSignInCoroutine(this))
            return
        }
    }

    fun exportSelectedDocument(index: Int, listener: ProcessingResultListener, fileList: List<*>) {
        // Entries must be String or null; an index past the end gives null, which ends the run
        // with onDismiss.
        val fileKey = fileList.getOrNull(index) as String?
        if (fileKey == null) {
            listener.onDismiss()
            return
        }
        val cancelHandler = PdfCancelClickListener()
        setProcessingCancelListener(cancelHandler)
        showProgressMessage(this, R.string.progressing_msg_create_pdfdoc, R.string.export)
        // The DocumentStore collects the exported pages and is handed both to the loader and to
        // the callback that continues with the next file.
        val pdfPageList = DocumentStore()
        val loader = loadDocumentPages(
            fileKey,
            pdfPageList,
            MultiPdfExportCallback(this, index, fileList, cancelHandler, listener, pdfPageList)
        )
        // When the pages cannot be queued, the run ends as an export error does; posted, so the
        // popup shown above is up before it is taken down.
        if (!loader) {
            window.decorView.post { listener.onDismiss() }
        }
    }

    /** A change logged on the screen or a sync asked for ("forcedSync"): the library is synced; [callback] follows the run. */
    override fun onLog(log:String,isLogin:Boolean, callback: CloudSyncObserver?) {
        // A change waits for Wi-Fi as the auto sync does (SyncCoroutine); a forced sync ([isLogin]) goes at once.
        if (!isLogin && SyncCoroutine.waitsForWifi(this)) {
            FeatureFlags.isSyncPending = true
            return
        }
        FeatureFlags.requestSync(this, log, emptyList<String>(), emptyList<String>(), syncCallback, callback)
    }

    /**
     * One step of a restore chain: the overlay names the file being restored, and
     * RestoreBackupTask is posted with the same list and index. With an index past the end, no
     * message is shown and the task is posted with a null entry.
     */
    fun showRestoreProgress(index: Int, restoreInfoList: List<RestoreInfo>, keyMappingInfo: SearchIndex, callbackInfo : DecorActionCallback?) {
        val restoreInfo = restoreInfoList.getOrNull(index)
        val description = restoreInfo?.fileItem?.path

        description?.let { description ->
            if (description.contains("2021 Sticker Book by Belvirix", false)) {
                showProgressMessage(this, R.string.progressing_msg_create_sticker, null)
            } else {
                // The name is the last path segment without its extension, so
                // ".../Backups/Math.flex" shows "Math"; the title gets index + 1 and the list
                // size, such as 2 and 5.
                val documentName = description.substringAfterLast("/").substringBeforeLast(".")
                val message: String = resources.getString(R.string.progressing_msg_restore_fmt).format(documentName)
                val title: String = resources.getString(R.string.progressing_title_restore_fmt).format(index + 1, restoreInfoList.size)
                showProgressMessage(message, title)
            }
        }
        this.window.decorView.post(RestoreBackupTask(restoreInfo, keyMappingInfo, this, callbackInfo, index, restoreInfoList))
    }

    /**
     * Sets the title, parent-folder label and trash buttons for the current fragment type, then
     * starts a sync status redraw. A null fragment skips the type branches and only the sync
     * status is redrawn.
     */
    fun updateNavigationUi() {
        val btnBackToParentFolder: TextView? = findViewById<TextView>(R.id.id_back_parentfolder_btn)
        val currentFragmentRef = currentFragment
        
        if (currentFragmentRef is DocumentsFragment) {
            var titleText: String? = null
            var fragmentRef = currentFragmentRef as? DocumentsFragment
            if(fragmentRef != null) {
                val fileKey = DocumentsFragment.currentFileKey

                // No open folder, or a key that finds no item, shows the documents title; an item
                // without a name also falls back to it.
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
                    // The label text comes from the item the cached entry references; if the cast
                    // or reference fails, the documents title is used.
                    val rowData = DocumentManager.findFileItem(fileKey,true) as? CachedFileEntry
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
                                // measure(0, 0) measures with unspecified limits, so the title's
                                // natural width is known even before layout.
                                navigationTitleText.measure(0, 0)
                                val textWidth = navigationTitleText.measuredWidth.toFloat()
                                // The label is blanked when the room beside a centred title is too
                                // small: decor width 1080 and title 600 leave (1080 - 600) / 2 =
                                // 240, so with a 260 padding dimension the label text is cleared.
                                val showCompactTitleSpace = (activityScreenWidth.toFloat() - textWidth) / 2.0f
                                val textSpaceItemSize = resources.getDimension(R.dimen.filem_docfragment_title_text_padding)
                                if (showCompactTitleSpace < textSpaceItemSize) {
                                    txtParentFolder.text = ""
                                }
                            }
                        } catch (e: Exception) {
                        }
                    }

                    // The label shows only inside a folder, and on compact layouts only outside
                    // selection mode.
                    if((!ViewMetrics.isCompactLayout() || !hasUnsavedChanges()) && fileKey != null)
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
            // The click listener is replaced on every redraw, so it always holds the current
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

            val trashItemCount = trashFragmentRef?.adapter?.itemCount ?: 0
            // An empty trash hides these buttons, so there is no restore-all or delete-all with
            // nothing to act on.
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
            // Tab 0 titles recents and tab 1 favorites; any other tab leaves the title as it was.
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
        
        CoroutineScope(Dispatchers.Main).launch(
            block = UpdateSyncStatusViewCoroutine(this)
        )
    }

    /**
     * Returns false at once for an unknown key or a session without pages. Otherwise page keys are
     * collected, nulls dropped, and PageReloadRunnable posted; true comes back before any page is
     * loaded.
     */
    fun loadDocumentPages(
        fileKey: String,
        pdfPageList: DocumentStore,
        callbackInfo : PageSelectListener
    ) : Boolean {
        val rowData = DocumentManager.findFileItem(fileKey,true)
        
        if (rowData == null) {
            return false
        }
        val document = PdfDocumentSession(rowData)
        val pageCount = document.pages
        if (pageCount == null) {
            return false
        }
        val fileUrl = mutableListOf<String?>()
        for (page in pageCount) {
            fileUrl.add(page.key)

        }
        this.window.decorView.post(PageReloadRunnable(rowData, callbackInfo, this, pdfPageList, fileKey, ArrayList(fileUrl.filterNotNull())))
        return true
    }

    fun updateKeepScreenOnStatus() {
        // Window flags are changed on the main dispatcher, so this may be called from any thread.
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

    fun onStatusChanged() {}

    /**
     * The merge lock icon follows a shared flag that onCreate sets to false at start; the side
     * menu's purchase views are hidden on every call.
     */
    fun updateLockUIStatus() {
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

    var docRenameSeparator: View? = null

    // Shows the toolbar buttons that fit the current fragment and its selection state.
    fun updateToolbarForMode() {
        val titleView = findViewById<TextView>(R.id.navigation_title)

        val titleLayout = findViewById<RelativeLayout>(
            R.id.main_fragment_titlebar_layout
        )

        downloadAllItemsButton?.visibility = View.GONE

        // This local shadows the isLocked field; the FAB decision at the end reads the local, not
        // the field.
        val isLocked = hasUnsavedChanges()
        if (isLocked) {
            actionButton2?.visibility = View.VISIBLE

            backButton?.visibility = View.GONE
            copyButton?.visibility = View.GONE
            docTrashRestoreButton?.visibility = View.GONE
            docTrash2Button?.visibility = View.GONE
            moreButton?.visibility = View.GONE
            logoImage?.visibility = View.GONE
            closeButton?.visibility = View.GONE
            menuButton?.visibility = View.GONE

            actionButton?.setText(R.string.done)
            actionButton?.visibility = View.VISIBLE
            val moveButton = findViewById<View>(R.id.id_doc_move) as? ImageButton
            val shareButton = findViewById<View>(R.id.id_doc_share) as? ImageButton
            var shareAllowed = true

            if (currentFragment is DocumentsFragment) {
                val fragment: BaseDocumentsFragment = currentFragment as DocumentsFragment

                moveButton?.visibility = View.VISIBLE
                shareButton?.visibility = View.VISIBLE

                val adapter = fragment.adapter
                val checkedCount : Int = adapter?.countSelected() ?: 0

                // Sharing is blocked when any selected document has a restricting copyright policy
                adapter?.getSelectedItems()?.let { items ->
                    for (item in items) {
                        val doc = item.getDocument() ?: continue

                        val policy = DocumentRegistry.getPolicy(doc.copyright)
                        if (policy?.restricted == true) {
                            shareAllowed = false
                            break
                        }
                    }
                }

                if (checkedCount > 0) {
                    titleView?.visibility = View.GONE
                    defaultToolbarView?.visibility = View.GONE
                    contentView?.visibility = View.VISIBLE

                    actionButton2?.setCompoundDrawables(DrawingResources.checkedIcon, null, null, null)
                    if ((adapter?.itemCount ?: 0) == checkedCount) {
                        actionButton2?.setText(R.string.nav_page_unselectall)
                    } else {
                        actionButton2?.text = String.format(DrawingResources.selectedCountFormat, checkedCount)
                    }

                    // One selected item offers rename without the separator. Several valid items
                    // hide rename and show the separator only when none is edit-restricted;
                    // otherwise both are hidden.
                    if (checkedCount == 1) {
                        docRenameButton?.visibility = View.VISIBLE
                        docRenameSeparator?.visibility = View.GONE
                    } else if (fragment.areSelectedItemsValid()) {
                        docRenameButton?.visibility = View.GONE
                        var editAllowed = true
                        adapter?.getSelectedItems()?.let { items ->
                            for (item in items) {
                                val doc = item.getDocument() ?: continue

                                val policy = DocumentRegistry.getPolicy(doc.copyright)
                                if (policy?.editRestricted == true) {
                                    editAllowed = false
                                    break
                                }
                            }
                        }
                        if (editAllowed) {
                            docRenameSeparator?.visibility = View.VISIBLE
                        } else {
                            docRenameSeparator?.visibility = View.GONE
                        }
                    } else {
                        docRenameButton?.visibility = View.GONE
                        docRenameSeparator?.visibility = View.GONE
                    }
                    // The scan stops once a folder and a document have both been seen; a mixed
                    // selection cannot be shared.
                    val isMixed : Boolean = adapter?.getSelectedItems()?.let { items ->
                        var hasFolder = false
                        var hasFile = false
                        for (item in items) {
                            if (item.isDirectory()) hasFolder = true
                            if (item.isDocument()) hasFile = true
                            if (hasFolder && hasFile) break
                        }
                        hasFolder && hasFile
                    } ?: false
                    if (isMixed) {
                        shareButton?.visibility = View.GONE
                    }
                    // Duplicate is offered only when the fragment reports the selected items
                    // valid.
                    if (fragment.areSelectedItemsValid()) {
                        docDuplicateButton?.visibility = View.VISIBLE
                    } else {
                        docDuplicateButton?.visibility = View.GONE
                    }
                    backButton2?.visibility = View.VISIBLE
                    logoImage?.visibility = View.VISIBLE
                } else {
                    titleView?.visibility = View.VISIBLE
                    defaultToolbarView?.visibility = View.VISIBLE
                    contentView?.visibility = View.GONE

                    actionButton2?.setCompoundDrawables(DrawingResources.uncheckedIcon, null, null, null)
                    actionButton2?.setText(R.string.nav_page_selectall)
                }
            } else if (currentFragment is TrashFragment) {
                docRenameButton?.visibility = View.GONE
                docRenameSeparator?.visibility = View.GONE
                docDuplicateButton?.visibility = View.GONE
                moveButton?.visibility = View.GONE
                shareButton?.visibility = View.GONE

                docTrashRestoreButton?.visibility = View.GONE
                backButton2?.visibility = View.GONE
                docTrash2Button?.visibility = View.GONE
                logoImage?.visibility = View.GONE

                val adapter: TrashAdapter? = (currentFragment as TrashFragment).adapter
                val checkedCount: Int = adapter?.countChecked ?: 0

                if (checkedCount > 0) {
                    titleView?.visibility = View.GONE
                    defaultToolbarView?.visibility = View.GONE
                    contentView?.visibility = View.VISIBLE

                    actionButton2?.setCompoundDrawables(DrawingResources.checkedIcon, null, null, null)
                    if ((adapter?.itemCount ?: 0) == checkedCount) {
                        actionButton2?.setText(R.string.nav_page_unselectall)
                    } else {
                        actionButton2?.text = String.format(DrawingResources.selectedCountFormat, checkedCount)
                    }

                    docTrashRestoreButton?.visibility = View.VISIBLE
                    docTrash2Button?.visibility = View.VISIBLE
                } else {
                    titleView?.visibility = View.VISIBLE
                    defaultToolbarView?.visibility = View.VISIBLE
                    contentView?.visibility = View.GONE

                    actionButton2?.setCompoundDrawables(DrawingResources.uncheckedIcon, null, null, null)
                    actionButton2?.setText(R.string.nav_page_selectall)
                }
            } else if (currentFragment is RecentFavoriteFragment) {
                docRenameButton?.visibility = View.GONE
                docRenameSeparator?.visibility = View.GONE
                docDuplicateButton?.visibility = View.GONE
                logoImage?.visibility = View.GONE

                moveButton?.visibility = View.GONE
                shareButton?.visibility = View.GONE

                val adapter: DocsGridListItemAdapter? =
                    (currentFragment as RecentFavoriteFragment).adapter
                val checkedCount: Int = adapter?.countSelected() ?: 0

                if (checkedCount > 0) {
                    titleView?.visibility = View.GONE
                    defaultToolbarView?.visibility = View.GONE
                    contentView?.visibility = View.VISIBLE

                    actionButton2?.setCompoundDrawables(DrawingResources.checkedIcon, null, null, null)
                    if ((adapter?.itemCount ?: 0) == checkedCount) {
                        actionButton2?.setText(R.string.nav_page_unselectall)
                    } else {
                        actionButton2?.text = String.format(DrawingResources.selectedCountFormat, checkedCount)
                    }

                    docRenameButton?.visibility = View.GONE
                    docRenameSeparator?.visibility = View.GONE
                    docDuplicateButton?.visibility = View.GONE
                    backButton2?.visibility = View.VISIBLE
                    logoImage?.visibility = View.VISIBLE
                } else {
                    titleView?.visibility = View.VISIBLE
                    defaultToolbarView?.visibility = View.VISIBLE
                    contentView?.visibility = View.GONE

                    actionButton2?.setCompoundDrawables(DrawingResources.uncheckedIcon, null, null, null)
                    actionButton2?.setText(R.string.nav_page_selectall)
                }
            } else if (currentFragment is EduElveTiaDownloadFragment) {
                menuButton?.visibility = View.GONE
                moveButton?.visibility = View.GONE
                shareButton?.visibility = View.GONE

                docRenameButton?.visibility = View.GONE
                docRenameSeparator?.visibility = View.GONE
                docDuplicateButton?.visibility = View.GONE

                val adapter: EduElveTiaDownloadListLayout? =
                    (currentFragment as? EduElveTiaDownloadFragment)?.downloadListLayout
                val checkedCount: Int = adapter?.selectedItemCount ?: 0

                if (checkedCount > 0) {
                    downloadAllItemsButton?.visibility = View.VISIBLE
                    titleView?.visibility = View.GONE
                    defaultToolbarView?.visibility = View.GONE
                    contentView?.visibility = View.VISIBLE

                    actionButton2?.setCompoundDrawables(DrawingResources.checkedIcon, null, null, null)
                    actionButton2?.text = String.format(DrawingResources.selectedCountFormat, checkedCount)
                } else {
                    titleView?.visibility = View.VISIBLE
                    defaultToolbarView?.visibility = View.VISIBLE
                    contentView?.visibility = View.GONE
                    backButton2?.visibility = View.GONE

                    actionButton2?.setCompoundDrawables(DrawingResources.uncheckedIcon, null, null, null)
                    actionButton2?.setText(R.string.nav_page_selectall)
                }
                // The download list and the D-day panel never offer sharing, whatever is selected.
                shareAllowed = false
            } else if (currentFragment is DDayPanel) {
                menuButton?.visibility = View.GONE
                moveButton?.visibility = View.GONE
                shareButton?.visibility = View.GONE

                docRenameButton?.visibility = View.GONE
                docRenameSeparator?.visibility = View.GONE
                docDuplicateButton?.visibility = View.GONE
                closeButton?.visibility = View.GONE
                backButton?.visibility = View.GONE
                copyButton?.visibility = View.GONE
                moreButton?.visibility = View.GONE
                shareAllowed = false
            } else {
                titleView?.visibility = View.VISIBLE
                defaultToolbarView?.visibility = View.VISIBLE
                contentView?.visibility = View.GONE

                actionButton2?.visibility = View.GONE

                closeButton?.setImageResource(R.drawable.ic_nav_filecheck)
                closeButton?.visibility = View.VISIBLE

                menuButton?.visibility = View.VISIBLE
            }

            if (shareAllowed.not()) {
                shareButton?.visibility = View.GONE
            }
            // On screens that are not large, the title is hidden in every selection toolbar to
            // make room for the tools.
            if (!ViewMetrics.isLargeScreen) {
                titleView?.visibility = View.GONE
            }
        } else {
            titleView?.visibility = View.VISIBLE
            defaultToolbarView?.visibility = View.VISIBLE
            contentView?.visibility = View.GONE

            actionButton2?.visibility = View.GONE
            actionButton?.visibility = View.GONE

            // The trash shows its edit, menu, restore-all and delete-all buttons only while it
            // holds items.
            if (currentFragment is TrashFragment) {
                val adapter: TrashAdapter? = (currentFragment as TrashFragment).adapter
                val itemCount: Int = adapter?.itemCount ?: 0
                if (itemCount > 0) {
                    closeButton?.setImageResource(R.drawable.ic_edit_trash)
                    closeButton?.visibility = View.VISIBLE
                    menuButton?.visibility = View.VISIBLE
                    backButton?.visibility = View.VISIBLE
                    copyButton?.visibility = View.GONE
                    moreButton?.visibility = View.VISIBLE
                } else {
                    closeButton?.visibility = View.GONE
                    moreButton?.visibility = View.GONE
                    backButton?.visibility = View.GONE
                    copyButton?.visibility = View.GONE
                    menuButton?.visibility = View.GONE
                }
            } else if (currentFragment is RecentFavoriteFragment) {
                val fragment: RecentFavoriteFragment = (currentFragment as RecentFavoriteFragment)
                // Tab 0 gets the recent edit icon; any other tab gets the favorite one.
                if (fragment.currentTab == 0) {
                    closeButton?.setImageResource(R.drawable.ic_edit_recent)
                } else {
                    closeButton?.setImageResource(R.drawable.ic_edit_favorite)
                }
                closeButton?.visibility = View.VISIBLE
                menuButton?.visibility = View.VISIBLE
                backButton?.visibility = View.GONE
                copyButton?.visibility = View.VISIBLE
                moreButton?.visibility = View.GONE
            } else if (currentFragment is EduElveTiaDownloadFragment) {
                closeButton?.visibility = View.GONE
                moreButton?.visibility = View.GONE
                backButton?.visibility = View.GONE
                copyButton?.visibility = View.GONE
                menuButton?.visibility = View.GONE
            } else if (currentFragment is DDayPanel) {
                closeButton?.visibility = View.GONE
                moreButton?.visibility = View.GONE
                backButton?.visibility = View.GONE
                copyButton?.visibility = View.GONE
                menuButton?.visibility = View.GONE
            } else {
                closeButton?.setImageResource(R.drawable.ic_edit_document)
                closeButton?.visibility = View.VISIBLE
                menuButton?.visibility = View.VISIBLE
                backButton?.visibility = View.GONE
                copyButton?.visibility = View.GONE
                moreButton?.visibility = View.GONE
            }
        }
        // The add button is hidden for the download list and the D-day panel in both modes. Every
        // other fragment, including none, shows it while no items are being selected.
        var showAddFab = if (currentFragment is EduElveTiaDownloadFragment) {
            false
        } else if (currentFragment is DDayPanel) {
            false
        } else {
            !isLocked
        }
        addFab?.visibility = if (showAddFab) View.VISIBLE else View.GONE

        // The merge lock icon and purchase views are refreshed after every toolbar redraw.
        updateLockUIStatus()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 1. Handle Belvirix Backups
        if (requestCode == 4500) {
            // The result is taken only when resultCode and the check extra both carry the fixed
            // values tested here; anything else is ignored.
            if (resultCode == 2000 && data != null && data.hasExtra("flexcilcheck")) {
                if (data.getIntExtra("flexcilcheck", -1) == 2021) {
                    val srcpath = data.getStringExtra("flexciluri")
                    if (srcpath != null) {

                        // 1. Try to get original filename if it was passed
                        var filename = data.getStringExtra("flexcilfilename")

                        // 2. Fallback if filename is missing
                        if (filename == null) {
                            // Without a passed name, one is built from the current time in
                            // yyyy-MM-dd HH.mm.ss form with a .flex extension, so two backups
                            // seconds apart get different names.
                            val sdf = SimpleDateFormat("yyyy-MM-dd HH.mm.ss")
                            val currentTime = java.lang.System.currentTimeMillis()
                            filename = "Belvirix Backup " + sdf.format(currentTime) + ".flex"
                        }

                        showProgressMessage(this, R.string.msg_backup_processing_tarzip, null)
                        val flexFileName: String = filename
                        // The import runs on an IO thread after the overlay has been queued.
                        CoroutineScope(Dispatchers.IO).launch { importFlexFile(srcpath, flexFileName) }
                    }
                }
            }
            return
        }

        // 2. Handle a shared file to save
        if (requestCode == 4511) {
            if (resultCode == 2000 && data != null && data.hasExtra("flexcilcheck")) {
                if (data.getIntExtra("flexcilcheck", -1) == 2021) {
                    val srcpath = data.getStringExtra("flexciluri")
                    if (srcpath != null) {
                        // Retrieve original metadata
                        val filename = data.getStringExtra("flexcilfilename") ?: "Belvirix_Shared_Document.pdf"
                        val mimeType = data.getStringExtra("flexcilmimetype") ?: "application/pdf"
                        
                        showProgressMessage(this, R.string.msg_processing_share_file_to_save, null)
                        CoroutineScope(Dispatchers.IO).launch {
                            val remoteFetcher = RemoteFetcher(this@MainActivity)
                            remoteFetcher.copyToMediaStore(srcpath, filename, mimeType, ExportResultListener(this@MainActivity))
                        }
                    }
                }
            }
            return
        }

        // 3. Handle PDF File Picker Results
        if (requestCode == 4502) {
            // A cancelled pick is ignored.
            if (resultCode == RESULT_OK && data != null) {
                val uri = data.data
                if (uri != null) {
                    // Handled like an incoming shared file, but without handleIncomingUri's 250 ms
                    // delay.
                    window.decorView.post(ViewPostRunnable(this , 6 , uri))
                }
            }
            return
        }

        // 4. Handle Documents Fragment Specifics
        if (requestCode == 4512) {
            val filekey = data?.getStringExtra("args_doc_key")
            // Only resultCode 301 with a key opens that item in the documents list; the lock icon
            // is refreshed on every result for this code.
            if (resultCode == 301) {
                if (filekey != null) {
                    (currentFragment as? DocumentsFragment)?.onFileItemClicked(filekey)
                }
            }
            updateLockUIStatus()
            return
        }

        // The Play services dialog closed: retry the security provider install on resume.
        if (requestCode == PROVIDER_ERROR_DIALOG_REQUEST) {
            requestRetry_services(resultCode)
            return
        }

        // 5. Forward other results to the pickers
        activityResultListener?.onActivityResult(requestCode, resultCode, data)
        activityResultHandler?.handleActivityResult(requestCode, resultCode, data)

    }

    /**
     * The first matching case handles the press: back lock, FAB menu, balloon, a slide-up panel
     * that consumes it, modal, selection mode, a subfolder of the documents list, the download
     * screen's own panel, and finally the default back, which leaves the activity.
     */
    override fun onBackPressed() {

        if (isBackLocked) return

        when {
            fabMenu?.isVisible == true -> setFabMenuOpened(false)
            ballonPopup?.isVisible == true -> ballonPopup?.hidePopup()
            // consumeBackPress runs while this condition is evaluated, so a panel reacts even when
            // it returns false and the press then falls through to the next cases.
            slideUpContainer?.isVisible == true && slideUpContainer?.consumeBackPress() == true -> {
                searchDocumentLayout?.let { searchLayout ->
                    if (searchLayout.isVisible) {
                        searchLayout.hide()
                    }
                }
                return
            }
            modalPopupContainer?.isVisible == true -> modalPopupContainer?.dismissIfAllowed()

          
            hasUnsavedChanges() -> {
                setEditMode(false)
            }

            (currentFragment is DocumentsFragment) && DocumentsFragment.currentFileKey != null ->
                (currentFragment as DocumentsFragment).restoreLastFolder()

            (currentFragment is EduElveTiaDownloadFragment) &&
                    (currentFragment as EduElveTiaDownloadFragment).slideUpContainer?.isVisible == true -> {

                (currentFragment as EduElveTiaDownloadFragment).slideUpContainer?.consumeBackPress()
            }

            else -> super.onBackPressed()
        }
    }

    /**
     * Screen metrics and navigation bar height are recomputed, and an open balloon is hidden
     * because its position was worked out for the old layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ViewMetrics.updateScreenMetrics(this)
        ballonPopup?.navbarSize = ViewMetrics.getNavigationBarHeight(this)

        if (ballonPopup?.isShown == true) {
            ballonPopup?.hidePopup()
        }
    }

    var docMergeContainer: View? = null // Merge

    var currentSession: SessionState? = null

    var pendingCount = 0

    /**
     * The permission result is not read; the request only asks once.
     */
    val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so the inflated views use it.
        setTheme(R.style.AppThemeNoActionBar)
        super.onCreate(savedInstanceState)

        // Update the security provider if needed.
        ProviderInstaller.installIfNeededAsync(this, this)

        SharedListHolder.loadProducts(this)

        androidx.appcompat.app.u_2.g = false

        EduClient.initialize()
        lifecycle.addObserver(navigationState)
        EduClient.loadSettings(this)

        // Storage paths depend on the signed-in account's encoded email and are set before the
        // document assets are copied and any document is read.
        StoragePaths.initPaths(this, EduClient.getEncodedEmail(this))

        ViewMetrics.initDimensions(this)
        DrawingResources.loadResources(this)

        try {
            resources.getString(R.string.default_record_noti_channel_name)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        PdfView.isEduMode = true
        // The edu flag and PDF library are set up before any document view exists; finish releases
        // the library.
        PdfLibrary.initialize()

        FontManager.loadFallbackFont()

        AppDataUpdater.checkAndUpdate(this)

        CoverDataController.load()

        // Load Template Information.
        CoroutineScope(Dispatchers.Default).launch {
            TemplateDataController.load(this@MainActivity)
        }

        // Loads the localized template subcategories on a background dispatcher; when the stored
        // data needs a refresh, UpdateTemplateCategoryTask receives this function to run after its
        // update.
        val templeteLoadFunc: () -> Unit = {
            CoroutineScope(Dispatchers.Default).launch {
                val templateSubCategoryDataController = TemplateSubCategoryDataController
                val sharedPref = getSharedPreferences("belvirix_settings", Context.MODE_PRIVATE)
                templateSubCategoryDataController.load()
            }
        }

        val templateSubCategoryDataController = TemplateSubCategoryDataController
        val sharedPref = getSharedPreferences("belvirix_settings", Context.MODE_PRIVATE)

        // check localized-template categories are expired.
        if (templateSubCategoryDataController.checkDataNeedRefresh(sharedPref)) {
            CoroutineScope(Dispatchers.Default).launch {
                UpdateTemplateCategoryTask(this@MainActivity, templeteLoadFunc).run()
            }
        } else {
            templeteLoadFunc()
        }

        PenManager.initialize(this)

        DocumentManager.copyNoteAssetsToStorage(this)
        ConfigManager.load()
        // Cloud sync: the saved Drive account, the download manager and the push token.
        FeatureFlags.init(this)

        // Annotation icon, handle, margin and padding sizes are converted from dp to pixels once
        // here and held in AnnotationMetrics for drawing.
        AnnotationMetrics.iconSize = ViewUtils.dpToPx(this, 24)
        AnnotationMetrics.handleSize = ViewUtils.dpToPx(this, 24)
        AnnotationMetrics.iconMargin = ViewUtils.dpToPx(this, 15)
        AnnotationMetrics.iconPadding = ViewUtils.dpToPx(this, 9)
        AnnotationMetrics.textSize = resources.getDimension(R.dimen.standard_annotation_text_size)

        setContentView(R.layout.activity_main)
        syncAnimatingView = findViewById<View>(R.id.id_sync_status) as? SyncAnimatingView
        addFab = findViewById<View>(R.id.fab) as? FloatingActionButton

        addFab?.apply {
            setOnClickListener(MainClickListener(this@MainActivity, 0))
            setOnHoverListener(HoverConsumer())
        }

        // Without an activation key the sign-out and wizard launch begin, but onCreate continues
        // binding views meanwhile.
        val activationKey = EduClient.getActivationKey(this)
        if (activationKey == null || activationKey.isEmpty()) {
            onActivationMissing()
        }

        // add Error-Handling.
        val exceptionHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is passed in, and every thread's uncaught exceptions now go
        // to CrashSessionResetHandler.
        Thread.setDefaultUncaughtExceptionHandler(CrashSessionResetHandler(exceptionHandler));

        BackgroundTasks.start();

        // Created before any switchFragment call, which reads the cache with !!.
        fragmentCache = SparseArray()

        findViewById<View>(R.id.sidemenu_fragmentContainer) as? LinearLayout

        // Required - [SideMenuLayout]
        sideMenuLayout = findViewById<View>(R.id.sidemenu_layout) as? SideMenuLayout
        sideMenuLayout?.setFragmenetButtonListener(FragmentsTypeListener())
        // A phone's side menu starts closed (sidemenu_start_size), so the first toggle opens it.
        hasPendingRefresh = ViewMetrics.isCompactLayout()

        modalPopupContainer = findViewById<View>(R.id.id_modalpopup_container) as? ModalPopupContainerLayout

        // Required - [BallonPopupContainer]
        ballonPopup = findViewById<View>(R.id.id_ballon_popup_container) as? BallonPopupContainer
        ballonPopup?.apply {
            // Balloons keep at least 10 dp from the screen sides: density 2.0 gives 20 px.
            minScreenMarginHorz = ViewMetrics.density * 10
            navbarSize = ViewMetrics.getNavigationBarHeight(this@MainActivity)
        }

        // SlideUpContainerLayout
        slideUpContainer = findViewById<View>(R.id.id_slideup_container) as? SlideUpContainerLayout
        slideUpContainer?.setOwnerActivity(this)

        // [FAB Menu]
        fabMenu = findViewById<View>(R.id.id_fab_menu) as? FabMenuLayout
        fabMenu?.apply {
            setMenuListener(object : FabMenuListener {
                override fun onFirstOptionClick() { // dimmed background
                    setFabMenuOpened(false) // Hide Fab-Menu.
                }

                override fun onSeventhOptionClick() { // new note
                    setFabMenuOpened(false) // Hide Fab-Menu.
                    fabMenu?.post(MenuTask(this@MainActivity, 3))
                }

                override fun onEighthOptionClick() { // connections: note from images
                    setFabMenuOpened(false) // Hide Fab-Menu.
                    fabMenu?.post(MainTask(this@MainActivity, 4))
                }

                override fun onFourthOptionClick() { // quick note: create new note from template.
                    // The quick note uses the most recent template, or the fixed default file name
                    // when there is none, and the most recent cover, and is created in the open
                    // folder.
                    val newDoc = DocumentManager.createDocumentFile(
                        this@MainActivity,
                        null,
                        null,
                        DocumentsFragment.currentFileKey,
                        "Template",
                        TemplateDataController.getRecentItem()?.fileName ?: "StandardPortraitYellowCornell.pdf",
                        DocumentKind.type_note,
                        getString(R.string.untitled_note),
                        CoverDataController.getRecentItem(),
                        null
                    )

                    setFabMenuOpened(false) // Hide Fab-Menu.
                    val folderFrag = currentFragment as? DocumentsFragment
                    folderFrag?.updateItemView(DocumentsFragment.currentFileKey, false)
                    // The filter is reset to ALL so the new note is in view in the list.
                    folderFrag?.onFilterChanged(AnnotationScope.ALL)

                    // open the new note once the fab menu has been hidden.
                    fabMenu?.apply {
                        // Inside apply, animationDuration is the FAB menu's own value, so the note
                        // opens once the menu has finished closing.
                        postDelayed(OpenDocumentTask(this@MainActivity, newDoc), animationDuration)
                    }
                }

                override fun onSixthOptionClick() { // new folder
                    setFabMenuOpened(false) // Hide Fab-Menu.
                    fabMenu?.post(MenuTask(this@MainActivity, 1))
                }

                override fun onThirdOptionClick() { // files: import a PDF
                    showPopup(importListener, true)
                    setFabMenuOpened(false) // Hide Fab-Menu.
                }

                override fun onFifthOptionClick() { // my course (its FAB entry is hidden)
                    setFabMenuOpened(false)
                    MyCoursesHost(this@MainActivity).open()
                }

                override fun onSecondOptionClick() { // digital content
                    setFabMenuOpened(false)
                    openElveTiaDownload(this@MainActivity)
                }
            })
        }

        // Required - [ProcessingProgressLayout]
        processingProgressLayout = findViewById<View>(R.id.id_default_processing_progress) as? DefaultProcessingProgressLayout
        syncProgressLayout = findViewById<View>(R.id.id_sync_processing_progress) as? SyncProcessingProgressLayout

        findViewById<View>(R.id.id_update_processing_progress) as? PackageUpdateProcessingProgressLayout

        // The progress overlay starts hidden.
        showProcessingProgress(false)

        // No fragment has been shown yet, so this call only starts the sync status redraw.
        updateNavigationUi()

        actionButton2 = findViewById<View>(R.id.id_allselect_helper_btn) as? Button
        actionButton2?.setOnClickListener(SelectionClickListener(this, 2))

        // The toolbar updates show backButton with the trash's restore-all and backButton2 with the
        // selection's delete button.
        backButton = findViewById<View>(R.id.id_trash_restore_all_btn) as? ImageButton
        backButton?.setOnClickListener(MainClickListener(this, 4))

        copyButton = findViewById<View>(R.id.id_trash_all_btn) as? ImageButton
        copyButton?.setOnClickListener(ToolsetClickListener(this, 3))

        moreButton = findViewById<View>(R.id.id_trash2_all_btn) as? ImageButton
        moreButton?.setOnClickListener(DocumentClickListener(this, 2))

        menuButton = findViewById<View>(R.id.id_searching_btn) as? ImageButton
        menuButton?.setOnClickListener(SelectionClickListener(this, 3))

        closeButton = findViewById<View>(R.id.id_doc_editing_btn) as? ImageButton
        closeButton?.setOnClickListener(MainClickListener(this, 5))

        actionButton = findViewById<View>(R.id.id_doaction_btn) as? Button
        actionButton?.setOnClickListener(ToolsetClickListener(this, 4))

        // Required - Button - [Rename]
        docRenameButton = findViewById<View>(R.id.id_doc_rename) as? ImageButton
        docRenameButton?.setOnClickListener(ToolsetClickListener(this, 0))

        // Required - Button - [Merge]
        docMergeContainer = findViewById<View>(R.id.id_doc_merge_container)
        val docMergeButton = findViewById<View>(R.id.id_doc_merge)
        // The merge button gets its listener only if it is an ImageButton; docMergeContainer is
        // kept for showing or hiding the whole group.
        if (docMergeButton is ImageButton) {
            docMergeButton.setOnClickListener(DocumentClickListener(this, 0))
        }

        // Required - Button - [Duplicate]
        docDuplicateButton = findViewById<View>(R.id.id_doc_duplicate) as? ImageButton
        docDuplicateButton?.setOnClickListener(SelectionClickListener(this, 0))

        // Required - Button - [Move]
        var docMoveButton = (findViewById<View>(R.id.id_doc_move))
        if (docMoveButton is ImageButton) {
            docMoveButton.setOnClickListener(MainClickListener(this, 1))
        }

        // Required - Button - [Share]
        val docShareButton = findViewById<View>(R.id.id_doc_share)
        if (docShareButton is ImageButton) {
            docShareButton.setOnClickListener(ToolsetClickListener(this, 1))
            // Share starts visible; updateToolbarForMode hides it for restricted, mixed or
            // unsupported selections.
            docShareButton.visibility = View.VISIBLE
        }

        // Required - Button - [Restore]
        docTrashRestoreButton = findViewById<View>(R.id.id_doc_trash_restore) as? ImageButton
        docTrashRestoreButton?.setOnClickListener(DocumentClickListener(this, 1))

        downloadAllItemsButton = findViewById<View>(R.id.id_download_allitems) as? ImageButton
        downloadAllItemsButton?.setOnClickListener(SelectionClickListener(this, 1))

        backButton2 = findViewById<View>(R.id.id_doc_trash) as? ImageButton
        backButton2?.setOnClickListener(MainClickListener(this, 2))

        docTrash2Button = findViewById<View>(R.id.id_doc_trash2) as? ImageButton
        docTrash2Button?.setOnClickListener(ToolsetClickListener(this, 2))

        logoImage = findViewById(R.id.id_doc_seperator_trash)

        defaultToolbarView = findViewById<View>(R.id.id_toolset_unsel)
        contentView = findViewById<View>(R.id.id_toolset_selected)

        val activationKey2 = EduClient.getActivationKey(this)
        // Only an activated account runs the start task and the domain licence check.
        if (!(activationKey2 == null || activationKey2.isEmpty())) {
            val activity: MainActivity = this
            window.decorView.post(MainActivityTaskRunnable(activity, 0))
            // The school licence of the account's domain is checked again on each start: expiry
            // is warned about, a refused domain forces a fresh sign-in.
            EduClient.loadAuthInfo(this)?.let {
                EduClient.updateActiveDomainInfo(this, it, LicenseCheckCallback(this), {}, { _, _ -> })
            }
        }

        // "Don't keep activities" developer option is on.
        val closeAlwaysOdSetting = Settings.Global.getInt(contentResolver, Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0
        if (closeAlwaysOdSetting) {
            window.decorView.post(ActionRunnable(this, ActionRunnable.ACTION_ID_SHOW_WARNING_DIALOG))
        }

        (findViewById<View>(R.id.id_close_disconnect_caustion) as? ImageButton)?.let { closeButton ->
            closeButton.setOnClickListener(MainClickListener(this, 3))
        }

        CoroutineScope(Dispatchers.Main).launch(block = UpdateSyncStatusViewCoroutine(this))

        // network broadcast receiver
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                observeNetworkState()
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        observeNetworkState()

        // notification permission
        if (!isPendingRestart && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // SDK_INT이 TIRAMISU이면서
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != 0) { // 권한이 없을 경우
                // The request is launched only when no rationale is due; when one is due, nothing
                // is requested here.
                if (!shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
                    isPendingRestart = true
                    notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
                }
            }
        }

        // refresh the token when the network is connected
        try {
            val connectivityManager =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val network = connectivityManager.getActiveNetwork()
            val networkCapabilities = if (network != null) connectivityManager.getNetworkCapabilities(network) else null

            val connected = networkCapabilities != null && (
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    )

            // With a network and a stored token the token is refreshed; with a network but no
            // token the network state is read again on the main thread. Any exception is printed
            // and start-up continues.
            if(connected) {
                val curToken = EduClient.getToken(this)
                if(curToken != null) {
                    EduClient.refreshToken(this, curToken, TokenRefreshCallback(this), TokenUpdateCallback, LimitUpdateCallback)
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        observeNetworkState()
                    }
                }
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
        // A PDF shared to the app or opened with it from another app is added to the library.
        if (intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_VIEW) {
            // A view intent carries the file as its data and a send intent as its stream extra.
            val incomingUri = intent.data ?: IntentWindowApi.getParcelableStream(intent) as? Uri
            if (incomingUri != null) handleIncomingUri(incomingUri)
        }

        // Check jumping for notification-push.
        if (intent.getBooleanExtra("openeditnote", false)) {
            showNoteEditLayout(null, true)
        }

        // Don't resize window into smaller view when soft keyboard is on.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        sideMenuLayout?.updateMyPageVisibility()

        createDocumentNotificationBar = findViewById(R.id.id_notification_bar_create_document)

        // The registration check keeps a recreated activity from registering twice; onDestroy
        // unregisters.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    interface DocumentCallback {
        fun onOpened()
        fun onClosed()
        fun isReady(): Boolean

        fun onUpdated(updateResult: PageClipboard.Result)

        fun onProcessorReady(processor: WeakReference<PdfProcessor>)

        fun onFilesDeleted(lastDeletedFileName: String, intermediatePath: String)
    }

    /**
     * Receives the side menu's and settings panel's entries. Most entries switch fragments and
     * redraw the navigation; the files entry opens the PDF picker instead of a fragment.
     */
    inner class FragmentsTypeListener : FragmentButtonListener {

        override fun onCancel() {
            this@MainActivity.showSearchDocumentLayout()
        }

        override fun onHide() {
        }

        override fun onItemEvent(fragmentsType: FragmentType, tabIndex: Int?) {
            val mainActivity = this@MainActivity
            when (fragmentsType) {
                FragmentType.FRAGMENT_DOCS -> {
                    val fragment: BaseFileFragment? = mainActivity.currentFragment
                    // Choosing documents while the list is already shown reloads it with a null
                    // key instead of switching.
                    if (fragment is DocumentsFragment) {
                        fragment.updateItemView(null, true)
                        return
                    }
                    mainActivity.showDocumentsFragment(true)
                    return
                }

                FragmentType.FRAGMENT_TRASH -> {
                    mainActivity.switchFragment(FragmentType.FRAGMENT_TRASH, true)
                    mainActivity.updateNavigationUi()
                    return
                }

                FragmentType.FRAGMENT_RECENT_FAVORITE -> {
                    mainActivity.switchFragment(FragmentType.FRAGMENT_RECENT_FAVORITE, true)
                    // A given tab is applied after the switch, and the tab buttons and content are
                    // refreshed for it.
                    if (tabIndex != null) {
                        val fragment: BaseFileFragment? = mainActivity.currentFragment
                        val recentFragment = fragment as? RecentFavoriteFragment
                        recentFragment?.currentTab = tabIndex
                        recentFragment?.updateTabButtons()
                        recentFragment?.refreshContent()
                    }
                    mainActivity.updateNavigationUi()
                    return
                }

                FragmentType.FRAGMENT_EDU_DIGITALCONTENTDOWNLOAD -> {
                    openElveTiaDownload(mainActivity)
                    return
                }

                FragmentType.FRAGMENT_FILES -> {
                    // The files entry imports PDFs through the same listener as the FAB.
                    mainActivity.showPopup(mainActivity.drawerListener, true)
                    return
                }

                FragmentType.FRAGMENT_MYPAGE -> {
                    mainActivity.switchFragment(FragmentType.FRAGMENT_MYPAGE, true)
                    mainActivity.updateNavigationUi()
                    return
                }

                else -> return
            }
        }

        override fun onMessage(fileKey: String) {
            val mainActivity = this@MainActivity
            // Switches to the documents list first, then opens the file as if its row had been
            // clicked.
            mainActivity.showDocumentsFragment(true)
            val fragment: BaseFileFragment? = mainActivity.currentFragment
            (fragment as? DocumentsFragment)?.onFileItemClicked(fileKey)
        }

        override fun onRefresh() {
            openElveTiaDownload(this@MainActivity)
        }

        /**
         * Builds the settings panel and wires its listeners; its fragment buttons get a fresh
         * FragmentsTypeListener, and the panel is shown without slide animation.
         */
        override fun onReset() {
            val mainActivity = this@MainActivity
            mainActivity.getSlideUpView(R.layout.filem_setting_layout)?.let { view1: View ->
                (view1 as? SettingLayout)?.apply {
                    this.setFragmenetButtonListener(FragmentsTypeListener())
                    this.setAccountActionListener(MainSettingsActions(mainActivity))
                    this.setCloudStorageActionListener(
                        CloudSyncPromptCallbacks(
                            mainActivity
                        )
                    )
                    this.setSettingBackupActionListener(MainSyncCallbacks(mainActivity))
                    this.setElveTiaActionListener(SlideUpEventHandler(mainActivity))
                    this.setSlideActionController(mainActivity.slideUpContainer)
                    this.setModalPopupContainer(WeakReference(mainActivity.modalPopupContainer))
                    mainActivity.slideUpContainer?.setContentContainerBackgroundResource(
                        R.color.colorTransparent
                    )
                    mainActivity.slideUpContainer?.setSlideUpUIStatusListener(
                        MainActivityVisibilityListener(mainActivity)
                    )
                    mainActivity.showSlideUpView(this, false)
                }
            }
        }

        override fun onShow() {
            val mainActivity = this@MainActivity
            SupportLinks.openSupportSite(mainActivity)
        }
    }

    /** The files entry of the side menu imports PDFs through the same listener as the FAB. */
    val drawerListener: FileImportListener get() = importListener

    /**
     * Handles the my-page panel's requests: opening the download screen with a chosen item,
     * editing the D-day and setting the study time target.
     */
    inner class EducationPopupListener : MyPageListener {

        override fun addListener(item: DDayItem) {
            val mainActivity = this@MainActivity
            mainActivity.switchFragment(FragmentType.FRAGMENT_EDU_DIGITALCONTENTDOWNLOAD, true)
            val fragment = mainActivity.currentFragment as EduElveTiaDownloadFragment
            // The chosen item is set after the switch, once the download fragment is current.
            fragment.initialSelection = item
        }

        override fun onEvent(examName: String, message: String, enabled: Boolean, examDate: Long) {
            val mainActivity = this@MainActivity
            mainActivity.getModalPopupView(R.layout.popupmenu_mypage_d_day_setting)?.let { group: ViewGroup ->
                (group as? DDaySettingPopupContentsLayout)?.apply {
                    this.examNameEdit?.text = examName
                    this.encouragementEdit?.text = message
                    this.showEncouragementCheck?.isChecked = enabled
                    this.showEncouragement = enabled
                    // A date of 0 or less leaves the popup's own date unchanged.
                    if (examDate > 0) {
                        this.setExamDate(examDate)
                    }
                    this.setDDaySettingListener(DatePickerPopupBinder(mainActivity, this))
                    this.layoutParams.width = DrawingResources.dDaySettingSize.width.toInt()
                    this.layoutParams.height = DrawingResources.dDaySettingSize.height.toInt()
                    mainActivity.showModalPopup(this, DrawingResources.dDaySettingSize)
                }
            }
        }

        override fun refresh() {
            val mainActivity = this@MainActivity
            mainActivity.getModalPopupView(R.layout.popupmenu_time_picker)?.let { view: ViewGroup ->
                (view as? TimePickerConfirmPopupContentsLayout)?.apply {
                    this.setTimePickerListener(TargetStudyTimeListener(mainActivity))
                    this.layoutParams.width = DrawingResources.timePickerConfirmSize.width.toInt()
                    this.layoutParams.height = DrawingResources.timePickerConfirmSize.height.toInt()
                    // An open modal is dismissed first, when it allows it, so the time picker
                    // takes its place.
                    mainActivity.modalPopupContainer?.dismissIfAllowed()
                    mainActivity.showModalPopup(this, DrawingResources.timePickerConfirmSize)
                }
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // The reference is cleared only while it still points at this activity, so a newer
        // instance that registered itself keeps its registration.
        if (IoCloser.listenerRef?.get() == this) {
            IoCloser.listenerRef = WeakReference(null)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Downloads are cancelled when the window goes away; openElveTiaDownload reattaches the
        // listener when the screen is opened again.
        cancelElveTiaDownloads()
    }

    override fun onPostResume() {
        super.onPostResume()
        // The retry set by requestRetry_services runs once on the main thread, and the flag is
        // cleared whether or not a retry was due.
        if (this.isLocked) {
            Preconditions.checkMainThread("Must be called on the UI thread")
            ProviderInstaller.installIfNeededAsync(this, this)
        }
        this.isLocked = false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveCreateDocumentEvent(taskEvent: TaskEvent?) {
        if (this.isSearchShown) {
            this.createDocumentNotificationBar?.updateState(taskEvent)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both pickers get every permission result and decide by request code.
        this.activityResultListener?.onPermissionResult(requestCode)
        this.activityResultHandler?.handlePermissionResult(requestCode)
    }

    override fun onResume() {
        super.onResume()
        // The document list is saved, the cache emptied and the FAB state refreshed each time the
        // library returns to the front.
        DocumentManager.saveDocumentList(true)
        val cache = JaldeToState.cache
        if (cache != null && !cache.isEmpty()) {
            cache.clear()
        }
        val fragment: BaseFileFragment? = this.currentFragment
        if (fragment is DocumentsFragment) {
            fragment.onFabStateRefreshed()
        }
        observeNetworkState()
        // Registered here on resume and cleared in onDestroy only if still this activity.
        IoCloser.listenerRef = WeakReference(this)
        if (SharedListHolder.isHuawei && resources.configuration.locales[0].country != "CN") {
            val products: List<String> = SharedListHolder.productIdentifiers
        }
        // Study monitoring runs only for edu accounts with monitoring on; onStop reports the
        // background state and removes the observer.
        if (EduClient.isEduAccount() && StudyMonitoringManager.isEnabled(this)) {
            StudyMonitoringManager.tracker.onForeground(false, this)
        }
        StudyMonitoringManager.checkDayChange(this)
        // Unless note list reload is disabled, the create-document notification bar is hidden on
        // resume.
        if (!NoteListState.isNoteListReloadDisabled) {
            this.createDocumentNotificationBar?.visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        // The keep-screen-on setting is applied each time the activity starts, and isSearchShown
        // turns on until onStop.
        updateKeepScreenOnStatus()
        if (DownloadListManager.factory.get(this) != null) {
            ActionHolder()
        }
        this.isSearchShown = true
    }

    override fun onStop() {
        super.onStop()
        if (EduClient.isEduAccount() && StudyMonitoringManager.isEnabled(this)) {
            StudyMonitoringManager.tracker.onBackground(false)
            StudyMonitoringManager.tracker.removeObserver(this)
        }
        this.isSearchShown = false
    }

    /**
     * The title bar's menu button. Each call flips hasPendingRefresh: true targets the closed
     * side-menu width, false the open width.
     */
    fun onTogglePane(view: View) {
        this.hasPendingRefresh = !this.hasPendingRefresh
        val intValue = if (this.hasPendingRefresh) {
            resources.getDimension(R.dimen.close_sidemenu_size).toInt()
        } else {
            resources.getDimension(R.dimen.open_sidemenu_size).toInt()
        }
        // Animate the side menu container from its current width to the target width
        findViewById<LinearLayout>(R.id.sidemenu_container)?.let { view: LinearLayout ->
            this.currentFragment?.onProgressUpdated(window.decorView.width, intValue.toInt())
            WidthAnimation().apply {
                this.targetView = view
                this.duration = 400
                // The animation starts from the container's current width, so a toggle in
                // mid-animation continues from where it is: 300 px toward a closed 80 px over 400
                // ms, for example.
                this.startWidth = view.width
                this.endWidth = intValue.toInt()
                view.startAnimation(this)
            }
        }
    }

    /**
     * Clears the queued downloads, reports the manager's processing as completed and detaches the
     * listener, so no progress reaches a list that is gone.
     */
    fun cancelElveTiaDownloads() {
        DownloadListManager.factory.get(this)?.let { manager ->
            manager.downloadQueue.clear()
            DownloadListManager.downloadManager.processCompleted()
            manager.listener = null
        }
    }

    fun observeNetworkState() {
        // The state is read before loading so the callback can compare the old and new states and
        // update the disconnect caution view.
        val state = EduClient.cache.state()
        EduClient.cache.load(
            this,
            UiThreadResultCallback(
                state,
                findViewById<ViewGroup>(R.id.id_network_disconnect_caustion),
                this
            )
        )
    }

    fun handleIncomingUri(uri: Uri?) {
        // The import starts 250 ms later, after the window has had time to lay out.
        window.decorView.postDelayed(ViewPostRunnable(this, 6, uri), 250)
    }

    /**
     * Reports whether the current fragment is in selection mode. For the download screen the
     * list's pendingRefresh is used, missing layout counting as false, and any other fragment or
     * none gives false.
     */
    fun hasUnsavedChanges(): Boolean {
        val fragment: BaseFileFragment? = this.currentFragment
        if (fragment is DocumentsFragment) {
            return (fragment as DocumentsFragment).isSelectionMode
        }
        if (fragment is TrashFragment) {
            return (fragment as TrashFragment).selectionMode
        }
        if (fragment is RecentFavoriteFragment) {
            return (fragment as RecentFavoriteFragment).isSelectionMode
        }
        if (fragment is EduElveTiaDownloadFragment) {
            return ((fragment as? EduElveTiaDownloadFragment)?.downloadListLayout?.pendingRefresh ?: false) as Boolean
        }
        return false
    }
}
