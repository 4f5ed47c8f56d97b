package com.belvirix.flexcilnote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.SparseArray
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import background.BackgroundTasks
import billing.ProductStore
import app.education2.EduClient
import clipboard.PageClipboard
import com.belvirix.androidpdfium.PdfLibrary
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.FabMenuLayout
import com.belvirix.flexcilnote.filemanager.sidemenu.SideMenuLayout
import com.belvirix.flexcilnote.ui.CreateDocumentNotificationBar
import com.belvirix.flexcilnote.ui.DefaultProcessingProgressLayout
import com.belvirix.flexcilnote.ui.PackageUpdateProcessingProgressLayout
import com.belvirix.flexcilnote.ui.ballonpopup.BallonPopupContainer
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout
import com.belvirix.flexcilnote.ui.publicdata.CoverDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateSubCategoryDataController
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout
import com.belvirix.flexcilnote.ui.sync.SyncAnimatingView
import com.belvirix.flexcilnote.ui.sync.SyncProcessingProgressLayout
import com.google.android.gms.security.ProviderInstaller
import com.google.android.material.floatingactionbutton.FloatingActionButton
import core.ActivityHost
import core.AppDataUpdater
import display.DeviceInfo
import display.GraphicsSetup
import display.ScreenMetrics
import draw.AnnotationMetrics
import draw.Units
import editor.EditorConfig
import events.EventHandler
import files.FolderFragment
import filter.DocumentFilter
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mainui.CrashHandler
import mainui.DeferredTask
import mainui.DocumentClickListener
import mainui.FabHoverListener
import mainui.LimitUpdateCallback
import mainui.MainClickListener
import mainui.MainTask
import mainui.MenuTask
import mainui.NavigationStateObserver
import mainui.OpenDocumentTask
import mainui.SelectionClickListener
import mainui.TokenRefreshCallback
import mainui.TokenUpdateCallback
import mainui.ToolsetClickListener
import navigation.NavigationHost
import notes.NoteManager
import org.greenrobot.eventbus.EventBus
import screen.BaseFragment
import app.callback.FabMenuListener
import screen.FragmentListener
import session.SessionState
import settings.PenSettings
import storage.DocumentType
import storage.FileStore

class MainActivity : AppCompatActivity(), ActivityHost, EventHandler, ProviderInstaller.ProviderInstallListener, NavigationHost {

    interface ActionCallback {
        fun onComplete()
        fun onCancel()
    }

    var fabMenu: FabMenuLayout? = null
    var ballonPopup: BallonPopupContainer? = null
    var slideUpContainer: SlideUpContainerLayout? = null
    var modalPopupContainer: ModalPopupContainerLayout? = null

    var addFab: FloatingActionButton? = null // [+] FAB

    // Toolbar
    var actionButton: Button? = null
    var actionButton2: Button? = null
    var backButton: ImageButton? = null
    var copyButton: ImageButton? = null
    var moreButton: ImageButton? = null
    var menuButton: ImageButton? = null
    var closeButton: ImageButton? = null
    var defaultToolbarView: View? = null
    var contentView: View? = null
    var docRenameButton: ImageButton? = null // Rename
    var docMergeContainer: View? = null // Merge
    var docDuplicateButton: ImageButton? = null // Duplicate
    var docTrashRestoreButton: ImageButton? = null // Restore
    var backButton2: ImageButton? = null // Trash > Restore all
    var docTrash2Button: ImageButton? = null
    var logoImage: ImageView? = null
    var downloadAllItemsButton: ImageButton? = null
    var syncAnimatingView: SyncAnimatingView? = null // show sync status

    var syncProgressLayout: SyncProcessingProgressLayout? = null
    var currentSession: SessionState? = null
    var processingProgressLayout: DefaultProcessingProgressLayout? = null

    var hasPendingRefresh = false

    var sideMenuLayout: SideMenuLayout? = null

    var createDocumentNotificationBar: CreateDocumentNotificationBar? = null

    /**
     * This stays null until onCreate creates it. The keys are ints, so it is a SparseArray and not
     * a map.
     */
    var fragmentCache: SparseArray<BaseFragment>? = null
    var currentFragment: BaseFragment? = null

    var isPendingRestart: Boolean = false // notification permission already requested
    var pendingCount = 0

    val navigationState = NavigationStateObserver()
    /**
     * registerForActivityResult has to be called while the activity is being initialised, before
     * it reaches STARTED, which is why the launcher is a property initialiser. The result callback
     * is empty, so the grant or denial is not acted on here.
     */
    val documentPickerLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    val stateHolder: StateHolder = StateHolder()

    /**
     * The theme is set before super.onCreate so that it is already in place when the window and
     * its decor are created; setting it later would not restyle them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppThemeNoActionBar)
        super.onCreate(savedInstanceState)

        // Update the security provider if needed.
        ProviderInstaller.installIfNeededAsync(this, this)

        ProductStore.loadProducts(this)

        androidx.appcompat.app.u_2.g = false

        EduClient.initialize()
        lifecycle.addObserver(navigationState)
        EduClient.loadSettings(this)

        FileStore.checkOnLaunch(this, EduClient.getAccountState(this))

        ScreenMetrics.init(this)
        DeviceInfo.init(this)

        try {
            resources.getString(R.string.default_record_noti_channel_name)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        EditorConfig.enabled = true
        PdfLibrary.initialize()

        GraphicsSetup.initialize()

        AppDataUpdater.checkAndUpdate(this)

        CoverDataController.load()

        // Load Template Information.
        CoroutineScope(Dispatchers.Default).launch {
            val templateDataController = TemplateDataController
            val sharedPref = getSharedPreferences("belvirix_settings", Context.MODE_PRIVATE)
            templateDataController.load(sharedPref)
        }

        // Each call launches a new coroutine, so the load never blocks the caller, even when it is
        // invoked from the refresh.
        val templeteLoadFunc: () -> Unit = {
            CoroutineScope(Dispatchers.Default).launch {
                val templateSubCategoryDataController = TemplateSubCategoryDataController
                val sharedPref = getSharedPreferences("belvirix_settings", Context.MODE_PRIVATE)
                templateSubCategoryDataController.load(sharedPref)
            }
        }

        val templateSubCategoryDataController = TemplateSubCategoryDataController
        val sharedPref = getSharedPreferences("belvirix_settings", Context.MODE_PRIVATE)

        // check localized-template categories are expired.
        if (templateSubCategoryDataController.checkDataNeedRefresh(sharedPref)) {
            CoroutineScope(Dispatchers.Default).launch {
                templateSubCategoryDataController.refresh(sharedPref, templeteLoadFunc)
            }
        } else {
            templeteLoadFunc()
        }

        PenSettings.initialize(this)

        NoteManager.initialize(this)
        NoteManager.toolSettings.load()
        NoteManager.layoutSettings.load()

        // These values depend on the Context display metrics and are set before any layout is
        // inflated. If dpToPx scales by density, 24 dp on a 2.0-density screen gives 48 px.
        AnnotationMetrics.iconSize = Units.dpToPx(this, 24)
        AnnotationMetrics.handleSize = Units.dpToPx(this, 24)
        AnnotationMetrics.iconMargin = Units.dpToPx(this, 15)
        AnnotationMetrics.iconPadding = Units.dpToPx(this, 9)
        AnnotationMetrics.textSize = resources.getDimension(R.dimen.standard_annotation_text_size)

        // All findViewById calls below depend on this layout being set first; before it they
        // return null.
        setContentView(R.layout.activity_main)
        syncAnimatingView = findViewById<View>(R.id.id_sync_status) as? SyncAnimatingView
        addFab = findViewById<View>(R.id.fab) as? FloatingActionButton

        addFab?.apply {
            setOnClickListener(MainClickListener(this@MainActivity, 0))
            setOnHoverListener(FabHoverListener())
        }

        val activationKey = EduClient.getActivationKey(this)
        // A null key and an empty key are treated the same way.
        if (activationKey == null || activationKey.isEmpty()) {
            onActivationMissing()
        }

        // add Error-Handling.
        val exceptionHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(exceptionHandler));

        BackgroundTasks.start();

        fragmentCache = SparseArray()

        findViewById<View>(R.id.sidemenu_fragmentContainer) as? LinearLayout

        // Required - [SideMenuLayout]
        sideMenuLayout = findViewById<View>(R.id.sidemenu_layout) as? SideMenuLayout
        sideMenuLayout?.setFragmenetButtonListener(SideMenuButtonListener())

        modalPopupContainer = findViewById<View>(R.id.id_modalpopup_container) as? ModalPopupContainerLayout

        // Required - [BallonPopupContainer]
        ballonPopup = findViewById<View>(R.id.id_ballon_popup_container) as? BallonPopupContainer
        ballonPopup?.apply {
            // This uses ScreenMetrics.dp, so ScreenMetrics.init must already have run.
            setMinScreenMarginHorz(ScreenMetrics.dp * 10)
            setNavbarSize(ScreenMetrics.getNavigationBarHeight(this@MainActivity))
        }

        // SlideUpContainerLayout
        slideUpContainer = findViewById<View>(R.id.id_slideup_container) as? SlideUpContainerLayout
        slideUpContainer?.setOwnerActivity(this)

        // [FAB Menu]
        fabMenu = findViewById<View>(R.id.id_fab_menu) as? FabMenuLayout
        fabMenu?.apply {
            setMenuListener(object : FabMenuListener {
                override fun onBackToFiles() {
                    showFabMenu(false) // Hide Fab-Menu.
                }

                override fun onCreateBook() {
                    showFabMenu(false) // Hide Fab-Menu.
                    fabMenu?.post(DeferredTask(this@MainActivity, 3))
                }

                override fun onCreateImageBook() {
                    showFabMenu(false) // Hide Fab-Menu.
                    fabMenu?.post(MainTask(this@MainActivity, 4))
                }

                override fun onCreateFromTemplate() { // create new note from template.
                    val newDoc = NoteManager.createDocument(
                        this@MainActivity,
                        null,
                        null,
                        FolderFragment.FOLDER_ID,
                        "Template",
                        TemplateDataController.getRecentItem()?.getFileName() ?: "StandardPortraitYellowCornell.pdf",
                        DocumentType.type_note,
                        getString(R.string.untitled_note),
                        CoverDataController.getRecentItem(),
                        null
                    )

                    showFabMenu(false) // Hide Fab-Menu.
                    val folderFrag = currentFragment as? FolderFragment
                    folderFrag?.moveToFolder(FolderFragment.FOLDER_ID, false)
                    folderFrag?.setFilter(DocumentFilter.ALL)

                    // open the new note once the fab menu has been hidden.
                    fabMenu?.apply {
                        // The delay equals the menu's hide animation, so the editor opens only
                        // after the menu has finished closing.
                        postDelayed(OpenDocumentTask(this@MainActivity, newDoc), getAnimationDuration())
                    }
                }

                override fun onCreateFolder() {
                    showFabMenu(false) // Hide Fab-Menu.
                    fabMenu?.post(MenuTask(this@MainActivity, 1))
                }

                override fun onImportPdf() {
                    // Unlike the other actions, the import is started before the menu is hidden.
                    importPdf(null)
                    showFabMenu(false) // Hide Fab-Menu.
                }

                override fun onImportImage() {
                    showFabMenu(false)
                    fabMenu?.post(MainTask(this@MainActivity, 5))
                }

                override fun onOpenSampleBook() {
                    showFabMenu(false)
                }
            })
        }

        // Required - [ProcessingProgressLayout]
        processingProgressLayout = findViewById<View>(R.id.id_default_processing_progress) as? DefaultProcessingProgressLayout
        syncProgressLayout = findViewById<View>(R.id.id_sync_processing_progress) as? SyncProcessingProgressLayout

        findViewById<View>(R.id.id_update_processing_progress) as? PackageUpdateProcessingProgressLayout

        showProcessingProgress(false)

        updateNavigationUi()

        actionButton2 = findViewById<View>(R.id.id_allselect_helper_btn) as? Button
        actionButton2?.setOnClickListener(SelectionClickListener(this, 2))

        backButton2 = findViewById<View>(R.id.id_trash_restore_all_btn) as? ImageButton
        backButton2?.setOnClickListener(MainClickListener(this, 4))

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
        // The listener is attached only when the layout provides an ImageButton. Any other view,
        // or a missing one, is skipped without error.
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
            // Share is forced visible whenever its button exists.
            docShareButton.visibility = View.VISIBLE
        }

        // Required - Button - [Restore]
        docTrashRestoreButton = findViewById<View>(R.id.id_doc_trash_restore) as? ImageButton
        docTrashRestoreButton?.setOnClickListener(DocumentClickListener(this, 1))

        downloadAllItemsButton = findViewById<View>(R.id.id_download_allitems) as? ImageButton
        downloadAllItemsButton?.setOnClickListener(SelectionClickListener(this, 1))

        backButton = findViewById<View>(R.id.id_doc_trash) as? ImageButton
        backButton?.setOnClickListener(MainClickListener(this, 2))

        docTrash2Button = findViewById<View>(R.id.id_doc_trash2) as? ImageButton
        docTrash2Button?.setOnClickListener(ToolsetClickListener(this, 2))

        logoImage = findViewById(R.id.id_doc_seperator_trash)

        defaultToolbarView = findViewById<View>(R.id.id_toolset_unsel)
        contentView = findViewById<View>(R.id.id_toolset_selected)

        // The key is read again rather than reused, so this check sees any value stored by
        // onActivationMissing. Posting to the decor view defers MainTask until after onCreate
        // returns and the view is attached.
        val activationKey2 = EduClient.getActivationKey(this)
        if (!(activationKey2 == null || activationKey2.isEmpty())) {
            val activity: MainActivity = this
            window.decorView.post(MainTask(activity, 0))
        }

        // "Don't keep activities" developer option is on.
        val closeAlwaysOdSetting = Settings.Global.getInt(contentResolver, Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0
        if (closeAlwaysOdSetting) {
            window.decorView.post(DeferredTask(this, 0))
        }

        (findViewById<View>(R.id.id_close_disconnect_caustion) as? ImageButton)?.let { closeButton ->
            closeButton.setOnClickListener(MainClickListener(this, 3))
        }

        updateSyncStatus()

        // network broadcast receiver
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                updateNetworkState()
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        updateNetworkState()

        // notification permission
        if (!isPendingRestart && Build.VERSION.SDK_INT >= 33) { // SDK_INT이 TIRAMISU이면서
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != 0) { // 권한이 없을 경우
                if (!shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
                    isPendingRestart = true
                    documentPickerLauncher.launch("android.permission.POST_NOTIFICATIONS")
                }
            }
        }

        // refresh the token when the network is connected
        try {
            val connectivityManager =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val network = connectivityManager.getActiveNetwork()
            val networkCapabilities = if (network != null) connectivityManager.getNetworkCapabilities(network) else null

            // Only Wi-Fi, cellular and Ethernet count as connected. A network with other
            // transports alone, such as Bluetooth, is treated as offline.
            val connected = networkCapabilities != null && (
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    )

            if(connected) {
                val curToken = EduClient.getToken(this)
                // With no stored token nothing is refreshed, and only the network state is updated
                // on the main thread.
                if(curToken != null) {
                    EduClient.refreshToken(this, curToken, TokenRefreshCallback(this), TokenUpdateCallback, LimitUpdateCallback)
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        updateNetworkState()
                    }
                }
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
        // Check jumping for notification-push.
        if (intent.getBooleanExtra("openeditnote", false)) {
            openNoteEditor(null, true)
        }

        // Don't resize window into smaller view when soft keyboard is on.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        sideMenuLayout?.updateMenu()

        createDocumentNotificationBar = findViewById(R.id.id_notification_bar_create_document)

        // EventBus throws if the same subscriber is registered twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    /**
     * This is an inner class so the callbacks can update this activity's toolbar. Only a change of
     * current file also refreshes the navigation UI.
     */
    inner class FragmentCallbacks : FragmentListener {

        override fun onCurrentFileChanged() {
            updateToolbarForMode()
            updateNavigationUi()
        }

        override fun onLoadFileFailed() {
            updateToolbarForMode()
        }

        override fun onFileOpenProgressStarted() {
            updateToolbarForMode()
        }
    }

    /**
     * Animates a LinearLayout's width from startWidth to endWidth. For example, start 100 and end
     * 300 give a delta of 200, so at t = 0.5 the width is 100 + 100 = 200.
     */
    class WidthAnimation : Animation() {
        var startWidth = 0
        var endWidth = 0
        var widthDelta = 0
        var targetView: LinearLayout? = null

        public override fun applyTransformation( interpolatedTime: Float, t: Transformation?) {
            // The product is truncated toward zero by toInt, so intermediate widths can lag by
            // under a pixel. The end width is reached at t = 1.
            val curRectWidth = this.startWidth + ((this.widthDelta * interpolatedTime).toInt())
            this.targetView?.let { view ->
                view.layoutParams.width = curRectWidth
                // A layout pass is requested on every frame so the new width is applied.
                view.requestLayout()
            }
        }

        public override fun finalize() {
            super.finalize()

            targetView!!.forceLayout()
        }

        /**
         * widthDelta is computed only here, so startWidth and endWidth must be set before the
         * animation starts; changing them afterwards has no effect.
         */
        override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
            super.initialize(width, height, parentWidth, parentHeight)
            widthDelta = this.endWidth - this.startWidth
        }
    }

    /**
     * Receives document lifecycle events. onProcessorReady hands over a WeakReference, so the
     * receiver must not rely on the processor staying alive.
     */
    interface DocumentCallback {
        fun onOpened()
        fun onClosed()
        fun isReady(): Boolean

        fun onUpdated(updateResult: PageClipboard.Result)

        fun onProcessorReady(processor: WeakReference<PdfProcessor>)

        fun onFilesDeleted(lastDeletedFileName: String, intermediatePath: String)
    }

}
